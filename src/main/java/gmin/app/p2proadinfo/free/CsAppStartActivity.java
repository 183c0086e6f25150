/*
 * Splash screen that prepares the database and default settings on a background thread, then opens
 * the map activity and closes itself. The work is one Runnable run by one Thread, both created in
 * onCreate. Below Android M onCreate starts the thread at once. From M up the permission helper
 * decides the started flag, and onStart or onRequestPermissionsResult starts the thread instead.
 * Every start site first checks the thread state, and a start that still throws finishes the
 * activity. The optional "start_lang" extra is passed on to the map activity, as an empty string
 * when absent.
 */
package gmin.app.p2proadinfo.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.TextView;

import gmin.app.p2proadinfo.free.map.Map4TrackOSM;

import app.backup.AppConfigDb;
import app.backup.DbHelper;
import app.backup.PermissionHelper;
import app.backup.PoiGroupDao;

public class CsAppStartActivity extends Activity {
    AppConfigDb configStore = null;
    /**
     * Counts completed initialisations; the Runnable only sets up the database and defaults while
     * it is 0.
     */
    int launchCount = 0;
    Runnable startTask = null;
    /**
     * Created once per activity instance; a Thread can be started only once, so a second start
     * throws IllegalThreadStateException.
     */
    Thread startThread = null;
    /**
     * Created on the main thread, so it posts to the main looper; it is handed to the permission
     * helper.
     */
    Handler handler = new Handler();
    String startLang = null;

    /**
     * Inserts a config row with the default value only when the key is missing, so values the user
     * already changed survive every launch. Each call reloads the full config and opens and closes
     * its own DbHelper for the insert; insertOrThrow throws if the insert fails. The return value
     * is always true.
     */
    private boolean ensureConfigValue(String paramName, String defVal) {
        ContentValues settings = AppConfigDb.loadConfig(this);
        if (!settings.containsKey(paramName)) {
            ContentValues cv = null;
            String tableName = getResources().getString(R.string.db_tbl_config);
            cv = new ContentValues();
            cv.clear();
            cv.put(getResources().getString(R.string.tc_cfg_param_name), paramName);
            cv.put(getResources().getString(R.string.tc_cfg_param_value), defVal);
            DbHelper databaseHelper = new DbHelper(getApplicationContext());
            databaseHelper.getWritableDatabase().insertOrThrow(tableName, null, cv);
            databaseHelper.close();
        }
        return true;
    }

    /**
     * Creates a group with _id 0, marked enabled, default and selected, only when the default
     * lookup returns null or an empty result; an existing default group is left alone.
     */
    private void ensureDefaultGroup() {
        DbHelper dbHelper = new DbHelper(getApplicationContext());
        if ((PoiGroupDao.getDefaultValues(activity, dbHelper) == null) || (PoiGroupDao.getDefaultValues(activity, dbHelper).size() == 0)) {
            ContentValues vals = new ContentValues();
            vals.put("_id", 0);
            vals.put(activity.getResources().getString(R.string.tc_grp_name), activity.getString(R.string.text_Default));
            vals.put(activity.getResources().getString(R.string.tc_is_enabled), 1);
            vals.put(activity.getResources().getString(R.string.tc_is_default), 1);
            vals.put(activity.getResources().getString(R.string.tc_tmp_selected), 1);
            PoiGroupDao.insert(vals, activity, dbHelper);
        }
        dbHelper.close();
    }

    /**
     * Runs on the start thread during the first launch; the config and group steps keep existing
     * data, so they only fill in what is missing.
     */
    public boolean initDefaults() {
        // ensure default configuration
        ensureConfigValue(getResources().getString(R.string.appCfg_displayNightMode), "0");

        // event alert button state
        ensureConfigValue(getResources().getString(R.string.appCfg_mapEvtPoliceEnabled), "0");
        ensureConfigValue(getResources().getString(R.string.appCfg_mapEvtClosedRoadEnabled), "0");
        ensureConfigValue(getResources().getString(R.string.appCfg_mapEvtLightsEnabled), "0");
        ensureConfigValue(getResources().getString(R.string.appCfg_mapEvtBulletgEnabled), "0");
        ensureConfigValue(getResources().getString(R.string.appCfg_mapEvtBulletrEnabled), "0");
        ensureConfigValue(getResources().getString(R.string.appCfg_mapEvtBulletbEnabled), "0");
        ensureConfigValue(getResources().getString(R.string.appCfg_mapEvtBulletyEnabled), "0");

        // Ensure default group(s)
        ensureDefaultGroup();

        //Ensure backup path and create
        AppConfigDb.updateBackupPath(activity);
        return true;
    }

    /**
     * Field initialisers run before onCreate, so activity already refers to this when the Runnable
     * and the helpers use it.
     */
    Activity activity = this;
    /**
     * From M up holds what the permission helper returns; while it is false onStart tries to start
     * the thread itself.
     */
    private boolean started = false;    //RUNTIME NEW PERMISSIONS

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //---get the extra kv data---
        startLang = getIntent().getStringExtra("start_lang");

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //set the layout of the Activity
        setContentView(R.layout.app_start_activity);

        //---get version of the app---
        PackageManager manager = activity.getPackageManager();
        // If the package lookup fails, the version label keeps its layout text.
        PackageInfo info = null;
        if (manager != null) {
            try {
                info = manager.getPackageInfo(activity.getPackageName(), 0);
                ((TextView)findViewById(R.id.label2)).setText("v" + info.versionName);
            } catch (PackageManager.NameNotFoundException e) {
            }
        }

        configStore = new AppConfigDb(activity);

        // The null checks keep the same Runnable and Thread objects for the life of this instance.
        if (startTask == null) {
            startTask = new Runnable() {
                @Override
                public void run() {
                    long beginTs = System.currentTimeMillis();

                    if (launchCount == 0) {
                        if (startLang == null) {
                            startLang = "";
                        }

                        // Database setup runs before initDefaults, which reads and inserts into
                        // its tables.
                        configStore.initDatabase();
                        initDefaults();

                        launchCount++;
                    }

                    // Holds the splash for at least one second in total: if setup took 300 ms the
                    // thread sleeps 700 ms, and if it took 1000 ms or more it does not sleep.
                    if (System.currentTimeMillis() - beginTs < 1000) {
                        try {
                            Thread.sleep(1000 - (System.currentTimeMillis() - beginTs));
                        } catch (Exception ex) {
                        }
                    }

                    // startActivity and finish are called from the background thread; the language
                    // extra is forwarded even when empty.
                    Intent intent = new Intent(CsAppStartActivity.this, Map4TrackOSM.class);
                    intent.putExtra("start_lang", startLang);
                    startActivity(intent);
                    finish();

                }};
        }

        if (startThread == null) {
            startThread = new Thread(startTask);
        }

        // Below M there are no runtime permissions to ask for, so the thread starts at once unless
        // it is already alive.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            // Only NEW or TERMINATED threads pass this check; starting a TERMINATED one throws,
            // and the catch then finishes the activity.
            if (!(
                (startThread.getState() == Thread.State.RUNNABLE)
                || (startThread.getState() == Thread.State.WAITING)
                || (startThread.getState() == Thread.State.TIMED_WAITING)
                || (startThread.getState() == Thread.State.BLOCKED)
                   )) {
                try {
                    startThread.start();

                } catch (Exception ex) {
                    activity.finish();
                }
            }

        } else { //RUNTIME NEW PERMISSIONS
            started = PermissionHelper.requestMissingPermissions(this, handler, 0);

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    //RUNTIME NEW PERMISSIONS
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A helper result of 1 returns without starting; 0 and any other value fall through to the
        // thread start below.
        switch (PermissionHelper.handlePermissionResult(this, handler, requestCode, permissions, grantResults)) {
            case 0:
                break;
            case 1:
                return;
        }

        //start th if not started by onStart
        if (!(
            (startThread.getState() == Thread.State.RUNNABLE)
         || (startThread.getState() == Thread.State.WAITING)
         || (startThread.getState() == Thread.State.TIMED_WAITING)
         || (startThread.getState() == Thread.State.BLOCKED)
           )) {
            try {
                startThread.start();

            } catch (Exception ex) {
                activity.finish();
            }
        }

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Below M started stays false, so this also runs after onCreate has started the thread;
        // the state check skips the start while that thread is still alive.
        if (!started) {
            //start if not started by onRequestPermissionsResult
            if (!(
                (startThread.getState() == Thread.State.RUNNABLE)
             || (startThread.getState() == Thread.State.WAITING)
             || (startThread.getState() == Thread.State.TIMED_WAITING)
             || (startThread.getState() == Thread.State.BLOCKED)
               )) {
                try {
                    startThread.start();

                } catch (Exception ex) {
                    activity.finish();
                }
            }
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

}
