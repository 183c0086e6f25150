/*
 * Settings list in which each row uses one shared click listener that onRowClicked dispatches by
 * view id. Some rows start another screen directly. Others start a document pick or folder grant
 * whose outcome arrives later in onActivityResult and is routed by request code to loadRoute,
 * createBackup or restoreBackup. A successful change is reported to the caller with RESULT_OK. The
 * backup folder is read fresh from AppConfigDb on each use through backupPath.
 */
package gmin.app.p2proadinfo.free;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import app.backup.AppConfigDb;
import app.backup.BackupManager;
import app.backup.ConfirmDeleteDialog;
import app.backup.DbHelper;
import app.backup.ThemeUtil;

import app.download.PointListStore;
import app.download.TrackLoader;
import app.download.TrackPoint;

import gmin.app.p2proadinfo.free.map.Map4TrackOSM;
import gmin.app.p2proadinfo.free.map.RouteAnalyzer;

import storage.StorageAccessHelper;

// The settings list of the map menu: each row starts what it names
public class ScanListAct extends Activity {
    /**
     * Request codes for this screen's own startActivityForResult calls; results under 17032 and
     * 17034 are handled next to them in onActivityResult.
     */
    static final int REQ_ROUTE_FILE = 4711;
    static final int REQ_RESTORE_FILE = 4712;
    static final int REQ_MAP = 4713;

    Activity activity = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtil.applyTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.scan_list_act);

        View.OnClickListener rowListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRowClicked(v.getId());
            }
        };
        // Each of these ids must exist in scan_list_act, because a missing view makes findViewById
        // return null and the listener call then throws.
        int[] rows = {R.id.route_file_row, R.id.map4route_row, R.id.map4area_row, R.id.evt_alert_row, R.id.poi_alert_row,
                R.id.disk_space_row, R.id.files_row, R.id.route_color_row, R.id.backup_row, R.id.restore_row, R.id.cancel_btn};
        for (int id : rows) {
            findViewById(id).setOnClickListener(rowListener);
        }
    }

    private String backupPath() {
        return AppConfigDb.getConfigValue(activity, getString(R.string.app_cfg_param_bcp_path));
    }

    void onRowClicked(int id) {
        if (id == R.id.route_file_row) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            startActivityForResult(intent, REQ_ROUTE_FILE);
        } else if (id == R.id.map4route_row || id == R.id.map4area_row) {
            Intent intent = new Intent(activity, Map4TrackOSM.class);
            // The am extra is 2 for the route row and 3 for the area row; the result comes back
            // under REQ_MAP.
            intent.putExtra("am", id == R.id.map4route_row ? 2 : 3);
            startActivityForResult(intent, REQ_MAP);
        } else if (id == R.id.evt_alert_row || id == R.id.poi_alert_row) {
            Intent intent = new Intent(activity, ConfigAct.class);
            // The cn extra is 1 for the event alert row and 101 for the POI alert row.
            intent.putExtra("cn", id == R.id.evt_alert_row ? 1 : 101);
            startActivity(intent);
        } else if (id == R.id.disk_space_row) {
            startActivity(new Intent(activity, DiskSpaceInfoAct.class));
        } else if (id == R.id.files_row) {
            Intent intent = new Intent(activity, FileManagerActivity.class);
            // The extra is keyed by the config parameter name itself and carries the current
            // backup path.
            intent.putExtra(getString(R.string.app_cfg_param_bcp_path), backupPath());
            startActivity(intent);
        } else if (id == R.id.route_color_row) {
            SharedPreferences pref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
            // Mode 1 or 2, where 1 is also the default when nothing is stored, edits
            // appCfg_routeLineColor; any other mode edits appCfg_routeLineColorThDark.
            int colMode = pref.getInt(getString(R.string.appShPref_mapColorModeID), 1);
            final String key = getString((colMode == 1 || colMode == 2) ? R.string.appCfg_routeLineColor : R.string.appCfg_routeLineColorThDark);
            // The stored value must be an integer string, or parseInt throws before the picker
            // opens.
            int color = Integer.parseInt(AppConfigDb.getConfigValue(activity, key));
            new ColorPickerDialog(activity, new ColorPickerDialog.ColorPickedListener() {
                @Override
                public void onColorPicked(String tag, int color) {
                    // tag is the key passed to the dialog below, so the picked colour is saved
                    // under the same key it was read from.
                    AppConfigDb.setConfigValue(activity, tag, "" + color);
                    setResult(RESULT_OK);
                }
            }, key, color, color).show();
        } else if (id == R.id.backup_row) {
            // the zip goes to the document folder that the user granted: ask for one first
            if (new StorageAccessHelper().hasSavedUri(activity)) createBackup();
            else new StorageAccessHelper().requestWriteAccess(activity);
        } else if (id == R.id.restore_row) {
            new StorageAccessHelper().launchFilePicker(activity, null);
        } else if (id == R.id.cancel_btn) {
            finish();
        }
    }

    void createBackup() {
        DbHelper dbHelper = new DbHelper(activity);
        // The helper is closed straight after the call; the toast shows the returned zip name, or
        // the error text when the result is null.
        String zip = BackupManager.createBackup(backupPath(), activity, dbHelper);
        dbHelper.close();
        ThemeUtil.showMessage(activity, getString(R.string.text_BackupC) + " " + (zip == null ? getString(R.string.text_Error) : zip));
    }

    // reads a kml or gpx route, marks its turns and keeps it for the map
    void loadRoute(Uri uri) {
        ArrayList<TrackPoint> points = TrackLoader.loadFromUri(activity, uri);
        // A route needs at least two points; with fewer, a message is shown and the screen stays
        // open.
        if (points.size() < 2) {
            ThemeUtil.showMessage(activity, getString(R.string.text_RouteNotSelected));
            return;
        }
        // Turn analysis runs before the points are saved, so the stored list includes whatever it
        // marks.
        new RouteAnalyzer().analyzeTurns(points, activity);
        new PointListStore().savePoints(activity, points, getString(R.string.serKML1_fileName));
        // the route download stores the file itself in the archive
        File routeFile = new File(backupPath(), new File(new StorageAccessHelper().getDisplayName(activity, uri)).getName());
        try (InputStream in = getContentResolver().openInputStream(uri);
             FileOutputStream out = new FileOutputStream(routeFile)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppConfigDb.setConfigValue(activity, getString(R.string.appCfg_kmlFilePath1), routeFile.getPath());
        setResult(RESULT_OK);
        finish();
    }

    void restoreBackup(final Uri uri) {
        ConfirmDeleteDialog.showConfirmDeleteDialog(findViewById(R.id.restore_row), getString(R.string.text_Restore) + " ?", new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Only the OK button restores; any other arg1 returns without action.
                if (msg.arg1 != R.id.ok_btn) return false;
                DbHelper dbHelper = new DbHelper(activity);
                boolean ok = BackupManager.restoreBackup(false, BackupManager.formatVersion, uri, activity, dbHelper);
                dbHelper.close();
                ThemeUtil.showMessage(activity, getString(ok ? R.string.text_Done : R.string.text_Error));
                if (ok) setResult(RESULT_OK);
                return false;
            }
        }, false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or grant is ignored before any request code is checked.
        if (resultCode != RESULT_OK) return;
        if (requestCode == REQ_ROUTE_FILE && data != null && data.getData() != null) {
            loadRoute(data.getData());
        } else if (requestCode == 17032 && data != null && data.getData() != null) {
            new StorageAccessHelper().saveGrantedUri(activity, data);
            createBackup();
        } else if (requestCode == 17034 && data != null && data.getData() != null) {
            restoreBackup(data.getData());
        } else if (requestCode == REQ_MAP && data != null && data.hasExtra("cla")) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
