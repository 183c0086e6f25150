/*
 * A screen for creating, renaming, describing, emptying or deleting one tile-cache database file
 * in the directory given by StorageUtils.getOsmdroidDir. With an "fn" extra it edits that file;
 * without one, fileName stays empty, the OK button creates a new ".sqlite" cache, and the delete
 * and erase controls are hidden. onStart fills the name and description fields from disk, and two
 * icon buttons insert generated text into those fields. Delete and erase each go through a confirm
 * dialog: delete removes the file and finishes, while erase runs MapZipTask to clear tiles off the
 * UI thread behind a modal progress dialog.
 */
package gmin.app.p2proadinfo.free;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.util.Date;

import app.backup.AppConfigDb;
import app.backup.BackupFiles;
import app.backup.ConfirmDeleteDialog;
import app.backup.DbHelper;
import app.backup.ThemeUtil;

import app.download.FourUMapsSource;
import app.download.MapnikTileSource;
import app.download.MapquestOsmTileSource;
import app.download.OpenTopoAltTileSource;
import app.download.OpenTopoTileSource;
import app.download.SqliteTileCache;

public class AddEditMapZip extends Activity {

    /**
     * Lets the anonymous listeners and the task reach the activity without qualifying this.
     */
    Activity activity = this;
    /**
     * Opened in onCreate and closed in onDestroy.
     */
    DbHelper mapDb = null;
    /**
     * Shared by MapZipTask: it is created in onPreExecute and dismissed in onPostExecute.
     */
    ProgressDialog progressDialog = null;

    private String fileName = "";               // session fileName or "" -> creates new mapzip
    private String mapDir;

    public AddEditMapZip() {
        mapDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        mapDir = "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        ThemeUtil.applyTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.add_edit_mapzip);

        // The instance is not kept; only its construction is needed here.
        new AppConfigDb(getApplicationContext());
        mapDb = new DbHelper(getApplicationContext());
        // This needs a Context, so it is set here; the values from the constructor are replaced.
        mapDir = StorageUtils.getOsmdroidDir(activity);

        // Without the extra, fileName stays "", which selects new-file mode for every handler
        // below.
        if (getIntent().hasExtra("fn")) fileName = getIntent().getStringExtra("fn");
        // A new file has nothing to delete or erase yet.
        if (fileName.isEmpty()) {
            findViewById(R.id.del_btn).setVisibility(View.GONE);
            findViewById(R.id.erase_rl).setVisibility(View.GONE);
        }

        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String newName = ((EditText) findViewById(R.id.name_et)).getText().toString();
                // An empty name does nothing, and the screen stays open.
                if (newName == null || newName.isEmpty()) return;
                if (!fileName.isEmpty()) {
                    // In edit mode the file is renamed only when the name changed, and no
                    // ".sqlite" suffix is added.
                    if (!newName.equals(fileName)) BackupFiles.renameBackupFile(activity, mapDir, fileName, newName);
                }
                else {
                    // New-file mode, for example "alps" becomes "alps.sqlite". The cache is opened
                    // under that name and closed at once, and no tiles are written.
                    if (!newName.endsWith(".sqlite")) newName += ".sqlite";
                    new SqliteTileCache(activity, newName).closeAndDeleteJournals();
                }
                // The description is saved only when non-empty, under the final name, so clearing
                // the field leaves any stored description as it was.
                if (((EditText) findViewById(R.id.desc_et)).getText().toString() != null && !((EditText) findViewById(R.id.desc_et)).getText().toString().isEmpty()) {
                    BackupFiles.saveDescription(mapDir, newName, ((EditText) findViewById(R.id.desc_et)).getText().toString());
                }
                activity.setResult(RESULT_OK);
                finish();
            }
        });

        findViewById(R.id.del_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The actual delete happens in the callback field, and only after the user
                // confirms.
                ConfirmDeleteDialog.showConfirmDeleteDialog(view, "?", callback, false);
            }
        });

        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.setResult(RESULT_CANCELED);
                finish();
            }
        });

        ImageView fnameImgBtn = (ImageView) findViewById(R.id.fname_ico_dt);
        fnameImgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String fname = ((EditText) findViewById(R.id.name_et)).getText().toString();
                String mapName = "";
                try {
                    // The map profile id comes from app config. A parse failure or an id outside
                    // 1–5 leaves mapName empty.
                    int mapId = Integer.parseInt(AppConfigDb.getConfigValue(activity, activity.getString(R.string.appCfg_currMapProfileID)));
                    if (mapId == 1) mapName = new MapnikTileSource().getName();
                    else if (mapId == 2) mapName = new MapquestOsmTileSource().getName();
                    else if (mapId == 3) mapName = new FourUMapsSource().getName();
                    else if (mapId == 4) mapName = new OpenTopoTileSource().getName();
                    else if (mapId == 5) mapName = new OpenTopoAltTileSource().getName();
                } catch (Exception ex) { /* nothing */ }
                // %tF gives yyyy-MM-dd. An empty field becomes mapName + "_<yyyy-MM-dd>.sqlite",
                // and "trip.sqlite" becomes "trip_" + mapName + "_<yyyy-MM-dd>.sqlite".
                if (fname == null || fname.isEmpty()) fname = mapName + String.format("_%tF.sqlite", new Date());
                else {
                    if (fname.endsWith(".sqlite")) fname = fname.replace(".sqlite", "_" + mapName + String.format("_%tF.sqlite", new Date()));
                    else fname += "_" + mapName + String.format("_%tF.sqlite", new Date());
                }
                EditText et = (EditText) findViewById(R.id.name_et);
                et.setText(fname);
            }
        });

        ImageView descImgBtn = (ImageView) findViewById(R.id.desc_ico_dt);
        descImgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the device's locale date and time formats. The stamp is appended to the
                // existing description rather than replacing it.
                String dateFormat = android.text.format.DateFormat.getDateFormat(activity.getApplicationContext()).format(new Date());
                String timeFormat = android.text.format.DateFormat.getTimeFormat(activity.getApplicationContext()).format(new Date());
                ((EditText) findViewById(R.id.desc_et)).append(" * " + dateFormat + "  " + timeFormat + " *  ");
            }
        });

        findViewById(R.id.erase_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View anchor = activity.findViewById(R.id.ok_btn);
                ConfirmDeleteDialog.showConfirmDeleteDialog(anchor, "?", new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        // Only the confirm button, reported as arg1 == ok_btn id, proceeds.
                        if (msg.arg1 != R.id.ok_btn) return false;
                        // Erase clears the tiles but keeps the file, and the screen stays open.
                        new MapZipTask(fileName).execute();
                        return false;
                    }
                }, false);
            }
        });

    }

    @Override
    protected void onDestroy() {
        if (mapDb != null) mapDb.close();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs each time the screen becomes visible, so both fields are reloaded from disk
        // and any unsaved edits are overwritten.
        if (fileName != null && !fileName.isEmpty()) {
            EditText et = (EditText) findViewById(R.id.name_et);
            et.setText(fileName);
            File checkFile = new File(mapDir + File.separator + fileName);
            // For a missing file the description field shows a not-exists message instead.
            if (checkFile.isFile()) {
                et = (EditText) findViewById(R.id.desc_et);
                et.setText(BackupFiles.readDescription(mapDir, fileName));
            }
            else ((EditText) findViewById(R.id.desc_et)).setText(activity.getString(R.string.text_FileNotExistsEx));
        }
    }

    /**
     * The constructor argument is not stored; doInBackground reads the activity's fileName field.
     */
    class MapZipTask extends AsyncTask<Void, Void, Integer> {
        public MapZipTask(String fileName) {
        }

        @Override
        protected Integer doInBackground(Void... params) {
            if (fileName != null && !fileName.isEmpty()) {
                try {
                    // Any exception while clearing is swallowed, so a failure just ends with the
                    // dialog dismissed.
                    SqliteTileCache cache = new SqliteTileCache(activity, fileName);
                    cache.clearTiles();
                    cache.closeAndDeleteJournals();
                }
                catch(Exception e) { /* nothing */ }
            }
            // The result is not used by onPostExecute.
            return null;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage("...");
            progressDialog.setIndeterminate(true);
            // The dialog can't be dismissed by the user while tiles are being cleared.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (activity == null) return;
            try {
                // Any exception from dismiss is ignored.
                if (progressDialog != null)
                    progressDialog.dismiss();
            } catch (Exception ex) {}
        }
    }

    /**
     * Confirm callback for the delete button. It deletes the file, returns RESULT_OK and closes
     * the screen; with an empty fileName it does nothing.
     */
    Handler.Callback callback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.arg1 != R.id.ok_btn) return false;
            if (fileName != null && !fileName.isEmpty()) {
                BackupFiles.deleteBackupFile(activity, mapDir, fileName);
                activity.setResult(RESULT_OK);
                finish();
            }
            return false;
        }
    };

}
