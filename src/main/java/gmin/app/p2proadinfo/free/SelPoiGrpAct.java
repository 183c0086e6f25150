/*
 * Lists the POI groups as checkboxes with Edit buttons and returns the chosen group's id as the
 * extra "gid". The selection is kept through PoiGroupDao, not in the views. onCreate clears it,
 * then preselects the incoming "gid" when one is given. Each checkbox click or edit result stores
 * the selection and rebuilds the list with populateList. OK reads the stored selection back, and
 * Cancel returns RESULT_CANCELED. The DbHelper opened in onCreate is closed in onDestroy.
 */
package gmin.app.p2proadinfo.free;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import java.util.ArrayList;

import app.backup.DbHelper;
import app.backup.DbRow;
import app.backup.PoiGroupDao;
import app.backup.ThemeUtil;

// Picks a POI group (result "gid"); groups are added and edited in EditGroupAct
public class SelPoiGrpAct extends Activity {
    /**
     * The add and edit launches share this request code, so onActivityResult treats both alike.
     */
    static final int REQ_EDIT_GROUP = 323455;

    Activity activity = this;
    DbHelper dbHelper = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtil.applyTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sel_poi_grp_act);
        dbHelper = new DbHelper(getApplicationContext());

        // Clearing first drops any stored selection, so only the caller's "gid" extra, when
        // present, starts selected.
        PoiGroupDao.clearSelected(activity, dbHelper);
        if (getIntent().hasExtra("gid")) PoiGroupDao.setSelected(getIntent().getLongExtra("gid", -1), activity, dbHelper);

        findViewById(R.id.add_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivityForResult(new Intent(activity, EditGroupAct.class), REQ_EDIT_GROUP);
            }
        });
        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                long gid = PoiGroupDao.getSelectedId(activity, dbHelper);
                // A stored id of -1 leaves the screen open with no result set.
                if (gid == -1) return;
                setResult(RESULT_OK, new Intent().putExtra("gid", gid));
                finish();
            }
        });
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        populateList();
    }

    void populateList() {
        LinearLayout rows = (LinearLayout) findViewById(R.id.list_rows_ll);
        rows.removeAllViews();
        ArrayList<DbRow> groups = PoiGroupDao.getAll(activity, dbHelper);
        // A null list leaves the container empty, because removeAllViews has already run.
        if (groups == null) return;
        long selectedId = PoiGroupDao.getSelectedId(activity, dbHelper);
        for (final DbRow group : groups) {
            LinearLayout row = new LinearLayout(activity);
            CheckBox cb = new CheckBox(activity);
            cb.setText(group.getValues().getAsString(getString(R.string.tc_grp_name)));
            // The checked state is rebuilt from the stored selection on each rebuild, not kept
            // from the clicked view.
            cb.setChecked(group.getId() == selectedId);
            // Width 0 with weight 1 lets the checkbox take the space the Edit button leaves.
            cb.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            cb.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    PoiGroupDao.setSelected(group.getId(), activity, dbHelper);
                    // Rebuilding redraws every checkbox from the stored selection, so the list
                    // shows exactly what setSelected stored.
                    populateList();
                }
            });
            Button edit = new Button(activity);
            edit.setText(R.string.text_Edit);
            edit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Unlike the add button, this launch passes the group's row id as "id".
                    startActivityForResult(new Intent(activity, EditGroupAct.class).putExtra("id", group.getId()), REQ_EDIT_GROUP);
                }
            });
            row.addView(cb);
            row.addView(edit);
            rows.addView(row);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result carrying "id" selects that group. The list is rebuilt after any result,
        // including a cancel, so edits show either way.
        if (requestCode == REQ_EDIT_GROUP && resultCode == RESULT_OK && data != null && data.hasExtra("id")) {
            PoiGroupDao.setSelected(data.getLongExtra("id", -1), activity, dbHelper);
        }
        populateList();
    }

    @Override
    protected void onDestroy() {
        if (dbHelper != null) dbHelper.close();
        super.onDestroy();
    }
}
