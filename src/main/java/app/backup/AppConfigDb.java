/*
 * Keeps the app's SQLite data through DbHelper. Its core is a key/value config table in which each
 * row pairs a parameter name with a text value. It also creates the event, POI group, POI, photo,
 * peer group, peer, map-zip and waitlist tables and fills some of them with demo rows.
 * initDatabase probes each table with a query, and when that query throws it creates the table and
 * seeds it. It then calls seedDefaultConfig, which back-fills config names and table columns and
 * calls updateBackupPath to relocate the backup directory. The constructor stores a context in a
 * static field that initDatabase and addColumnIfMissing read, so an instance must be built before
 * either runs. The public static getters and setters take their own context instead.
 */
package app.backup;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;

import gmin.app.p2proadinfo.free.R;

import helper.StorageCheck;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.Locale;

/**
 * Static helpers over the config table, plus one instance entry point, initDatabase, that builds
 * or upgrades the schema. Methods open their own DbHelper rather than sharing one.
 */
public class AppConfigDb {

    /**
     * Shared by every instance and set only by the constructor. initDatabase and
     * addColumnIfMissing read it, so they fail with a NullPointerException if no instance was ever
     * created. A later instance replaces the context for all callers.
     */
    private static Context ctx;

    /**
     * Only records the context. No database work happens until initDatabase is called on the
     * instance.
     */
    public AppConfigDb(Context appCtx){
        AppConfigDb.ctx = appCtx;
    }

    /**
     * Reads the whole config table through loadConfig and inserts the pair only when no row
     * already has that name, so an existing value is never overwritten. It returns true whether or
     * not a row was written.
     */
    private static boolean insertConfigIfMissing(final Context ctx, final String paramName, final String paramVal) {
        // The full-table read runs once per call, so seedDefaultConfig's sixteen calls read the
        // table sixteen times.
        ContentValues cfgVals = AppConfigDb.loadConfig(ctx);
        if (!cfgVals.containsKey(paramName)) {
            DbHelper dbHelp_local = new DbHelper(ctx);
            String p2pCfgTblName = ctx.getResources().getString(R.string.db_tbl_config);
            // The map returned by loadConfig is reused as the insert row. Clearing it first leaves
            // exactly the two columns for the new name and value.
            cfgVals.clear();
            cfgVals.put(ctx.getResources().getString(R.string.tc_cfg_param_name), paramName);
            cfgVals.put(ctx.getResources().getString(R.string.tc_cfg_param_value), paramVal);
            // The name column is the table's primary key, so insertOrThrow would throw on a
            // duplicate name. The containsKey check above keeps that from happening here.
            dbHelp_local.getWritableDatabase().insertOrThrow(p2pCfgTblName, null, cfgVals);
            dbHelp_local.close();
        }
        return true;
    }

    /** Adds the column if the table has columns and none of them has this name. */
    private static boolean addColumnIfMissing(final String tbName, final String columnName, final String colType, final String colDefVal){
        // This uses the static ctx, not a parameter, so the constructor must have run.
        // seedDefaultConfig's own ctx argument is not passed through.
        DbHelper dbHelp_local = new DbHelper(ctx);
        Cursor cursor = dbHelp_local.getWritableDatabase().rawQuery("PRAGMA table_info("+ tbName + ")", null);
        boolean columnExists = false;
        // A table that does not exist yields no rows. hasColumns is then false and no ALTER is
        // issued, so this never creates a table.
        boolean hasColumns = cursor.moveToFirst();
        if ( hasColumns )
            do { if (cursor.getString(1).equals(columnName)) { columnExists = true; break; } } while ( cursor.moveToNext() );
        // Existing rows get colDefVal as their value for the new column. Example: adding the POI
        // group column with type INTEGER and default 1 runs ALTER TABLE <table> ADD COLUMN <col>
        // INTEGER DEFAULT 1.
        if ( hasColumns && !columnExists ) dbHelp_local.getWritableDatabase().execSQL("ALTER TABLE " + tbName + " ADD COLUMN " + columnName + " " + colType + " DEFAULT " + colDefVal );
        cursor.close();
        dbHelp_local.close();
        return true;
    }

    /**
     * Returns contentValues with all app config parameters
     */
    public static ContentValues loadConfig(final Context ctx) {
        // The flag records whether the query threw. When the config table is missing, the method
        // returns an empty map instead of propagating the error.
        boolean dbQueryIsOk = true;
        final ContentValues cfgVals = new ContentValues();
        final String tblName = ctx.getResources().getString(R.string.db_tbl_config);
        final DbHelper dbHelp_local = new DbHelper(ctx);
        // Only the name and value columns are fetched. Each row becomes one entry in the returned
        // map.
        final String[] queryCols = new String[]{ctx.getString(R.string.tc_cfg_param_name), ctx.getString(R.string.tc_cfg_param_value)};
        Cursor mCursor = null;
        try {
            mCursor = dbHelp_local.getWritableDatabase().query(tblName, queryCols, null, null, null, null, null, null);
        } catch (Exception e1) {
            dbQueryIsOk = false;
        }
        // mCursor is non-null only when the query succeeded, so checking the flag first keeps
        // moveToFirst from running on null.
        if (dbQueryIsOk == true) {
            if (mCursor.moveToFirst()) {
                do {
                    // Column indexes are looked up by name on every row. Because names are the
                    // primary key, each name appears once, and a repeated put would simply keep
                    // the last value.
                    cfgVals.put(mCursor.getString(mCursor.getColumnIndex(ctx.getResources().getString(R.string.tc_cfg_param_name))), mCursor.getString(mCursor.getColumnIndex(ctx.getResources().getString(R.string.tc_cfg_param_value))));
                } while (mCursor.moveToNext());
            }
        }
        // The null check covers the failed-query path, where no cursor was ever created.
        if (mCursor != null) {
            mCursor.close();
        }
        dbHelp_local.close();
        // The map holds every name-to-value pair in the config table as strings. It is empty when
        // the table is empty or missing.
        return cfgVals;
    }

    /**
     * Returns the config value or null if the value does not exist
     */
    public static String getConfigValue(final Context ctx, final String paramName) {
        // null is the return value both when no row matches and when the query throws, because the
        // catch below swallows every exception.
        String vRet = null;
        final DbHelper dbHelp_local = new DbHelper(ctx);
        final ContentValues cfgVals_local = new ContentValues();
        final String[] queryCols = new String[]{ctx.getString(R.string.tc_cfg_param_name), ctx.getString(R.string.tc_cfg_param_value)};
        final String[] wArgs = new String[]{paramName};
        // The name is bound as a selection argument rather than concatenated into the SQL, so any
        // text is accepted as a parameter name.
        final String wClause = ctx.getString(R.string.tc_cfg_param_name) + " = ?";
        final String p2pCfgTblName = ctx.getResources().getString(R.string.db_tbl_config);
        Cursor mCursor = null;
        try {
            mCursor = dbHelp_local.getWritableDatabase().query(p2pCfgTblName, queryCols, wClause, wArgs, null, null, null, null);
            // Only the first matching row is read. With the name as primary key, at most one row
            // can match in a table built by initDatabase.
            if (mCursor.moveToFirst()) vRet = (mCursor.getString(mCursor.getColumnIndex(ctx.getResources().getString(R.string.tc_cfg_param_value))));
        } catch (Exception e1) { }
        if (mCursor != null) mCursor.close();
        dbHelp_local.close();
        return vRet;
    }

    /**
     * Moves a file or directory tree by renaming each file to the matching path under destination,
     * creating parent directories as needed. Directories are deleted bottom-up once emptied. Any
     * failed mkdirs, rename or delete throws RuntimeException, leaving whatever was already moved
     * in its new place.
     */
    private static void moveRecursively(File source, File destination) {
        if (source.isDirectory()) {
            // Each child keeps its name under the destination. Example: source /a/x holding f and
            // sub/g moves f to /b/x/f, then g to /b/x/sub/g, then deletes /a/x/sub.
            for (File child : source.listFiles()) moveRecursively(child, new File(destination, child.getName()));
            // A directory is deleted only after all its children have been moved out. A leftover
            // child would make delete fail and throw.
            if (!source.delete()) throw new RuntimeException();
        } else {
            // Parent directories are created first because renameTo does not create them.
            if (!destination.getParentFile().exists()) { if (!destination.getParentFile().mkdirs()) throw new RuntimeException(); }
            // renameTo is a single rename. When it returns false the method throws, for example
            // when the source file is missing.
            if (!source.renameTo(destination)) throw new RuntimeException();
        }
    }

    /**
     * Updates the value of an existing row only. When no row has this name, zero rows change and
     * nothing is inserted, so new names must be added through the insert paths in this class.
     */
    public static void setConfigValue(final Context ctx, final String paramName, final String paramValue) {
        final DbHelper dbHelp_local = new DbHelper(ctx);
        final ContentValues cfgVals_local = new ContentValues();
        final String[] wArgs = new String[]{paramName};
        final String wClause = ctx.getString(R.string.tc_cfg_param_name) + " = ?";
        final String p2pCfgTblName = ctx.getResources().getString(R.string.db_tbl_config);
        cfgVals_local.clear();
        // String concatenation turns a null paramValue into the text "null" rather than a SQL
        // NULL.
        cfgVals_local.put(ctx.getString(R.string.tc_cfg_param_value), "" + paramValue);
        dbHelp_local.getWritableDatabase().update(p2pCfgTblName, cfgVals_local, wClause, wArgs);
        dbHelp_local.close();
    }

    /**
     * Makes the stored backup path equal to a directory named by appSafSubDirName_prefix inside
     * the first app-specific external files directory. When the stored path differs, the old tree
     * is moved there first. The config row is rewritten only if the move succeeded or the old
     * directory no longer exists.
     */
    public static void updateBackupPath(final Context ctx_this) {
       final DbHelper dbHelp_local = new DbHelper(ctx_this);
       final ContentValues cfgVals_local = new ContentValues();
       final String wClause = ctx_this.getString(R.string.tc_cfg_param_name) + " = ?";
       final String[] wClauseArgs = new String[]{ctx_this.getString(R.string.app_cfg_param_bcp_path)};
       final String p2pCfgTblName = ctx_this.getResources().getString(R.string.db_tbl_config);
       // The path row is expected to exist, as initDatabase inserts it when creating the config
       // table.
       String currBckPath = AppConfigDb.getConfigValue(ctx_this,ctx_this.getString(R.string.app_cfg_param_bcp_path));
       // Example: if the first external files directory is /X/files and the prefix string is P,
       // the desired path is /X/files/P.
       String desiredBckPath = ContextCompat.getExternalFilesDirs(ctx_this,null)[0] + File.separator +  ctx_this.getString(R.string.appSafSubDirName_prefix);
       // When the paths already match, nothing is moved and the update below rewrites the same
       // value.
       if(!currBckPath.equals(desiredBckPath)){
           File curDir = new File(currBckPath);
           File newDir = new File(desiredBckPath);
            // On a failed move, the method returns without touching the config only if the old
            // directory still exists, so the stored path keeps pointing at real data. If the old
            // directory was missing, its rename fails and throws, yet curDir.exists() is false, so
            // the method falls through and records the new path.
            try { AppConfigDb.moveRecursively(curDir,newDir); }catch(Exception e0){ e0.printStackTrace(); if (curDir.exists()) { dbHelp_local.close(); return; } }
       }
       cfgVals_local.clear();
       // The name column is set to the same name used in the where clause, so only the value
       // actually changes.
       cfgVals_local.put(ctx_this.getString(R.string.tc_cfg_param_name), ctx_this.getString(R.string.app_cfg_param_bcp_path));
       cfgVals_local.put(ctx_this.getString(R.string.tc_cfg_param_value), desiredBckPath);
       dbHelp_local.getWritableDatabase().update(p2pCfgTblName, cfgVals_local, wClause, wClauseArgs);
       dbHelp_local.close();
    }

    /** Adds config params and table columns missing in databases created by older versions. */
    private static void seedDefaultConfig(final Context ctx) {
      // Back-filled values need not match initDatabase's seeds. This name gets an empty string
      // here but a non-empty name on table creation, and the target location likewise gets an
      // empty string here.
      AppConfigDb.insertConfigIfMissing(ctx, ctx.getString(R.string.appCfg_thisDevName),"");
      AppConfigDb.insertConfigIfMissing(ctx, ctx.getString(R.string.appCfg_useGPS),"0");
      AppConfigDb.insertConfigIfMissing(ctx, ctx.getString(R.string.appCfg_GpsTrueNortFix),"0.0");
      AppConfigDb.insertConfigIfMissing(ctx, ctx.getString(R.string.appCfg_distanceUnitMult),"1.0");
      AppConfigDb.insertConfigIfMissing(ctx, ctx.getString(R.string.appCfg_currRdrRange),"150");
      AppConfigDb.insertConfigIfMissing(ctx, ctx.getString(R.string.appCfg_drawPeerNames),"1");
      AppConfigDb.insertConfigIfMissing(ctx, ctx.getString(R.string.appCfg_lastKnownLocation),"52.516449,13.420381");
      AppConfigDb.insertConfigIfMissing(ctx, ctx.getString(R.string.appCfg_targetLocation),"");
      AppConfigDb.insertConfigIfMissing(ctx, ctx.getString(R.string.appCfg_showKmlRoute1),"0");
      AppConfigDb.insertConfigIfMissing(ctx, ctx.getString(R.string.appCfg_targetOnMapEnabled),"1");
      AppConfigDb.insertConfigIfMissing(ctx, ctx.getString(R.string.appCfg_trackMyLocation),"0");
      AppConfigDb.insertConfigIfMissing(ctx, ctx.getString(R.string.appCfg_targetDistanceBeep),"1");
      AppConfigDb.insertConfigIfMissing(ctx, ctx.getString(R.string.appCfg_AllRoadMarkersEnabled),"1");
      AppConfigDb.insertConfigIfMissing(ctx, ctx.getString(R.string.appCfg_AllPoiGrpMarkersEnabled),"1");
      AppConfigDb.insertConfigIfMissing(ctx, ctx.getString(R.string.appCfg_currZipPath4download),"");
      AppConfigDb.insertConfigIfMissing(ctx, ctx.getString(R.string.appCfg_routeLineColorThDark),"-256");
      // These calls go through addColumnIfMissing, which reads the static ctx rather than this
      // method's parameter.
      AppConfigDb.addColumnIfMissing(ctx.getString(R.string.db_tbl_peer), ctx.getString(R.string.tc_peer_gpsLon),"REAL", "-1.0");
      AppConfigDb.addColumnIfMissing(ctx.getString(R.string.db_tbl_peer), ctx.getString(R.string.tc_peer_gpsLat),"REAL", "-1.0");
      AppConfigDb.addColumnIfMissing(ctx.getString(R.string.db_tbl_peer), ctx.getString(R.string.tc_peer_gpsUpdtTs),"INTEGER", "-1");
      AppConfigDb.addColumnIfMissing(ctx.getString(R.string.db_tbl_poi), ctx.getString(R.string.tc_poi_grp),"INTEGER", "1");
      AppConfigDb.addColumnIfMissing(ctx.getString(R.string.db_tbl_poigrp), ctx.getString(R.string.tc_is_enabled),"INTEGER", "1");
      AppConfigDb.addColumnIfMissing(ctx.getString(R.string.db_tbl_poigrp), ctx.getString(R.string.tc_tmp_selected),"INTEGER", "0");
      // updateBackupPath runs last, after the config rows it reads are guaranteed.
      AppConfigDb.updateBackupPath(ctx);
    }

    /**
     * Each table is checked by a query that throws when the table is missing. A missing table is
     * created and, for some tables, filled with demo rows; existing tables are left alone. Tables
     * are handled in this order: config, event, POI group, POI, photo, peer group, peer, map-zip,
     * waitlist. After that, seedDefaultConfig applies back-fills. The method always returns true,
     * and failures of individual CREATE statements are swallowed.
     */
    public boolean initDatabase(){
        boolean exitsFlg=false;
        boolean dbQueryIsOk= true;
        ContentValues cfgVals_local;
        long insertedRecordID;
        // The static ctx set by the constructor supplies both the resources and the DbHelper, so
        // this must run on a constructed instance.
        Resources app_res=ctx.getApplicationContext().getResources();
        DbHelper dbHelp_local=new DbHelper(ctx);
        String[] queryAllCols = new String[] { "_id" };
        String queryWhereClause = "";
        // Empty where, group, having, order and limit strings serve as "no clause" for the
        // existence probes. Later probes pass "1" as the limit so at most one row is read.
        String[] queryWhereArgs = {};
        String queryOrderBy = "";
        String queryGroupBy = "";
        String queryHaving = "";
        String queryLimit = "";
        Cursor mCursor=null;
        // check if config table exists
        String p2pCfgTblName=ctx.getResources().getString(R.string.db_tbl_config);
        try {
            mCursor = dbHelp_local.getWritableDatabase().query(p2pCfgTblName, new String[]{ctx.getString(R.string.tc_cfg_param_name)}, queryWhereClause, queryWhereArgs, queryGroupBy, queryHaving, queryOrderBy, queryLimit);
            mCursor.close();
        } catch (Exception e1) { dbQueryIsOk= false; }
        // A failed probe means the config table is absent. That is treated as the first launch, so
        // the defaults below are written only once, at creation.
        if(dbQueryIsOk==false) { // create table and store default params - first launch
            // Parameter names are the primary key, so each name can occur at most once, and values
            // default to an empty string.
            String createTableSql = "CREATE TABLE " + p2pCfgTblName + "(" + app_res.getString(R.string.tc_cfg_param_name) + " TEXT PRIMARY KEY," + app_res.getString(R.string.tc_cfg_param_value) + " TEXT DEFAULT '')";
            // Defaults are written only if the CREATE succeeded, because inserting into a missing
            // table would throw.
            try { dbHelp_local.getWritableDatabase().execSQL(createTableSql); exitsFlg=true; } catch (Exception e){ exitsFlg=false; }
            if (exitsFlg == true){
                // The database version and locale are set once, when the config table is created.
                dbHelp_local.getWritableDatabase().setVersion(1);
                dbHelp_local.getWritableDatabase().setLocale(Locale.getDefault());
                cfgVals_local = new ContentValues();
                cfgVals_local.clear();
                // Each config row is built the same way: clear the shared ContentValues, put the
                // name and value, then insertOrThrow. Every value is stored as text, numbers and
                // flags included, so readers such as loadConfig and getConfigValue always get
                // strings back.
                cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_name),app_res.getString(R.string.appCfg_heartAudioEnabled));
                cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_value),"0");
                insertedRecordID = dbHelp_local.getWritableDatabase().insertOrThrow(p2pCfgTblName, null, cfgVals_local);
                // insertOrThrow aborts the rest of this block if any name repeats, because the
                // name column is the primary key.
                cfgVals_local.clear(); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_name),app_res.getString(R.string.appCfg_heartAudioName)); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_value),""); insertedRecordID = dbHelp_local.getWritableDatabase().insertOrThrow(p2pCfgTblName, null, cfgVals_local);
                cfgVals_local.clear(); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_name),app_res.getString(R.string.appCfg_heartAudioUriStr)); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_value),""); insertedRecordID = dbHelp_local.getWritableDatabase().insertOrThrow(p2pCfgTblName, null, cfgVals_local);
                cfgVals_local.clear(); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_name),app_res.getString(R.string.appCfg_heartAudioVolume)); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_value),"8"); insertedRecordID = dbHelp_local.getWritableDatabase().insertOrThrow(p2pCfgTblName, null, cfgVals_local);
                cfgVals_local.clear(); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_name),app_res.getString(R.string.appCfg_eventAlertAudioEnabled)); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_value),"0"); insertedRecordID = dbHelp_local.getWritableDatabase().insertOrThrow(p2pCfgTblName, null, cfgVals_local);
                cfgVals_local.clear(); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_name),app_res.getString(R.string.appCfg_eventAlertAudioName)); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_value),""); insertedRecordID = dbHelp_local.getWritableDatabase().insertOrThrow(p2pCfgTblName, null, cfgVals_local);
                cfgVals_local.clear(); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_name),app_res.getString(R.string.appCfg_eventAlertAudioUriStr)); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_value),""); insertedRecordID = dbHelp_local.getWritableDatabase().insertOrThrow(p2pCfgTblName, null, cfgVals_local);
                cfgVals_local.clear(); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_name),app_res.getString(R.string.appCfg_eventAlertAudioVolume)); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_value),"8"); insertedRecordID = dbHelp_local.getWritableDatabase().insertOrThrow(p2pCfgTblName, null, cfgVals_local);

                cfgVals_local.clear(); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_name),app_res.getString(R.string.appCfg_currZipPath4download)); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_value),""); insertedRecordID = dbHelp_local.getWritableDatabase().insertOrThrow(p2pCfgTblName, null, cfgVals_local);
                cfgVals_local.clear(); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_name),app_res.getString(R.string.appCfg_AllRoadMarkersEnabled)); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_value),"1"); insertedRecordID = dbHelp_local.getWritableDatabase().insertOrThrow(p2pCfgTblName, null, cfgVals_local);
                cfgVals_local.clear(); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_name),app_res.getString(R.string.appCfg_AllPoiGrpMarkersEnabled)); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_value),"1"); insertedRecordID = dbHelp_local.getWritableDatabase().insertOrThrow(p2pCfgTblName, null, cfgVals_local);

                cfgVals_local.clear(); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_name),app_res.getString(R.string.appCfg_poiAlertAudioEnabled)); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_value),"0"); insertedRecordID = dbHelp_local.getWritableDatabase().insertOrThrow(p2pCfgTblName, null, cfgVals_local);
                // The enabled POI types are stored as one comma-separated string. The demo POIs
                // created later use types 101, 104, 102 and 105, all of which appear in this list.
                cfgVals_local.clear(); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_name),app_res.getString(R.string.appCfg_poiTypesEnabled)); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_value),"101,105,104,103,102,106"); insertedRecordID = dbHelp_local.getWritableDatabase().insertOrThrow(p2pCfgTblName, null, cfgVals_local);
                cfgVals_local.clear(); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_name),app_res.getString(R.string.appCfg_poiAlertAudioName)); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_value),""); insertedRecordID = dbHelp_local.getWritableDatabase().insertOrThrow(p2pCfgTblName, null, cfgVals_local);
                cfgVals_local.clear(); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_name),app_res.getString(R.string.appCfg_poiAlertAudioUriStr)); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_value),""); insertedRecordID = dbHelp_local.getWritableDatabase().insertOrThrow(p2pCfgTblName, null, cfgVals_local);
                cfgVals_local.clear(); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_name),app_res.getString(R.string.appCfg_poiAlertAudioVolume)); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_value),"8"); insertedRecordID = dbHelp_local.getWritableDatabase().insertOrThrow(p2pCfgTblName, null, cfgVals_local);

                cfgVals_local.clear(); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_name),app_res.getString(R.string.appCfg_PoliceAudioName)); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_value),""); insertedRecordID = dbHelp_local.getWritableDatabase().insertOrThrow(p2pCfgTblName, null, cfgVals_local);
                cfgVals_local.clear(); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_name),app_res.getString(R.string.appCfg_PoliceAudioUriStr)); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_value),""); insertedRecordID = dbHelp_local.getWritableDatabase().insertOrThrow(p2pCfgTblName, null, cfgVals_local);
                cfgVals_local.clear(); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_name),app_res.getString(R.string.appCfg_PoliceAudioVolume)); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_value),"8"); insertedRecordID = dbHelp_local.getWritableDatabase().insertOrThrow(p2pCfgTblName, null, cfgVals_local);

                cfgVals_local.clear(); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_name),app_res.getString(R.string.appCfg_AccidentAudioName)); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_value),""); insertedRecordID = dbHelp_local.getWritableDatabase().insertOrThrow(p2pCfgTblName, null, cfgVals_local);
                cfgVals_local.clear(); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_name),app_res.getString(R.string.appCfg_AccidentAudioUriStr)); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_value),""); insertedRecordID = dbHelp_local.getWritableDatabase().insertOrThrow(p2pCfgTblName, null, cfgVals_local);
                cfgVals_local.clear(); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_name),app_res.getString(R.string.appCfg_AccidentAudioVolume)); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_value),"8"); insertedRecordID = dbHelp_local.getWritableDatabase().insertOrThrow(p2pCfgTblName, null, cfgVals_local);

                cfgVals_local.clear(); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_name),app_res.getString(R.string.appCfg_TrafficJamAudioName)); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_value),""); insertedRecordID = dbHelp_local.getWritableDatabase().insertOrThrow(p2pCfgTblName, null, cfgVals_local);
                cfgVals_local.clear(); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_name),app_res.getString(R.string.appCfg_TrafficJamAudioUriStr)); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_value),""); insertedRecordID = dbHelp_local.getWritableDatabase().insertOrThrow(p2pCfgTblName, null, cfgVals_local);
                cfgVals_local.clear(); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_name),app_res.getString(R.string.appCfg_TrafficJamAudioVolume)); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_value),"8"); insertedRecordID = dbHelp_local.getWritableDatabase().insertOrThrow(p2pCfgTblName, null, cfgVals_local);

                cfgVals_local.clear(); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_name),app_res.getString(R.string.appCfg_HumanAudioName)); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_value),""); insertedRecordID = dbHelp_local.getWritableDatabase().insertOrThrow(p2pCfgTblName, null, cfgVals_local);
                cfgVals_local.clear(); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_name),app_res.getString(R.string.appCfg_HumanAudioUriStr)); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_value),""); insertedRecordID = dbHelp_local.getWritableDatabase().insertOrThrow(p2pCfgTblName, null, cfgVals_local);
                cfgVals_local.clear(); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_name),app_res.getString(R.string.appCfg_HumanAudioVolume)); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_value),"8"); insertedRecordID = dbHelp_local.getWritableDatabase().insertOrThrow(p2pCfgTblName, null, cfgVals_local);

                cfgVals_local.clear(); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_name),app_res.getString(R.string.appCfg_PmotionAudioName)); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_value),""); insertedRecordID = dbHelp_local.getWritableDatabase().insertOrThrow(p2pCfgTblName, null, cfgVals_local);
                cfgVals_local.clear(); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_name),app_res.getString(R.string.appCfg_PmotionAudioUriStr)); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_value),""); insertedRecordID = dbHelp_local.getWritableDatabase().insertOrThrow(p2pCfgTblName, null, cfgVals_local);
                cfgVals_local.clear(); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_name),app_res.getString(R.string.appCfg_PmotionAudioVolume)); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_value),"8"); insertedRecordID = dbHelp_local.getWritableDatabase().insertOrThrow(p2pCfgTblName, null, cfgVals_local);

                cfgVals_local.clear(); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_name),app_res.getString(R.string.appCfg_driveMode)); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_value),"0"); insertedRecordID = dbHelp_local.getWritableDatabase().insertOrThrow(p2pCfgTblName, null, cfgVals_local);
                cfgVals_local.clear(); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_name),app_res.getString(R.string.appCfg_autoZoomEnabled)); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_value),"1"); insertedRecordID = dbHelp_local.getWritableDatabase().insertOrThrow(p2pCfgTblName, null, cfgVals_local);
                cfgVals_local.clear(); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_name),app_res.getString(R.string.appCfg_showSpeedInfo)); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_value),"1"); insertedRecordID = dbHelp_local.getWritableDatabase().insertOrThrow(p2pCfgTblName, null, cfgVals_local);
                // Coordinates are stored as a single "latitude,longitude" style string. The
                // target-location default below also contains a space after the comma, so parsers
                // must tolerate both forms.
                cfgVals_local.clear(); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_name),app_res.getString(R.string.appCfg_lastKnownLocation)); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_value),"52.516449,13.420381"); insertedRecordID = dbHelp_local.getWritableDatabase().insertOrThrow(p2pCfgTblName, null, cfgVals_local);
                cfgVals_local.clear(); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_name),app_res.getString(R.string.appCfg_targetLocation)); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_value),"52.515703, 13.423432"); insertedRecordID = dbHelp_local.getWritableDatabase().insertOrThrow(p2pCfgTblName, null, cfgVals_local);
                cfgVals_local.clear(); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_name),app_res.getString(R.string.appCfg_targetOnMapEnabled)); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_value),"1"); insertedRecordID = dbHelp_local.getWritableDatabase().insertOrThrow(p2pCfgTblName, null, cfgVals_local);
                cfgVals_local.clear(); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_name),app_res.getString(R.string.appCfg_targetDistanceBeep)); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_value),"1"); insertedRecordID = dbHelp_local.getWritableDatabase().insertOrThrow(p2pCfgTblName, null, cfgVals_local);
                cfgVals_local.clear(); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_name),app_res.getString(R.string.appCfg_showKmlRoute1)); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_value),"0"); insertedRecordID = dbHelp_local.getWritableDatabase().insertOrThrow(p2pCfgTblName, null, cfgVals_local);
                cfgVals_local.clear(); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_name),app_res.getString(R.string.appCfg_trackMyLocation)); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_value),"0"); insertedRecordID = dbHelp_local.getWritableDatabase().insertOrThrow(p2pCfgTblName, null, cfgVals_local);
                cfgVals_local.clear(); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_name),app_res.getString(R.string.appCfg_currMapProfileID)); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_value),"1"); insertedRecordID = dbHelp_local.getWritableDatabase().insertOrThrow(p2pCfgTblName, null, cfgVals_local);
                cfgVals_local.clear(); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_name),app_res.getString(R.string.appCfg_routeLineWidth)); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_value),"12"); insertedRecordID = dbHelp_local.getWritableDatabase().insertOrThrow(p2pCfgTblName, null, cfgVals_local);
                cfgVals_local.clear(); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_name),app_res.getString(R.string.appCfg_routeLineColor)); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_value),"-16776961"); insertedRecordID = dbHelp_local.getWritableDatabase().insertOrThrow(p2pCfgTblName, null, cfgVals_local);
                cfgVals_local.clear(); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_name),app_res.getString(R.string.appCfg_routeLineColorThDark)); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_value),"-256"); insertedRecordID = dbHelp_local.getWritableDatabase().insertOrThrow(p2pCfgTblName, null, cfgVals_local);
                cfgVals_local.clear(); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_name),app_res.getString(R.string.appCfg_kmlFilePath1)); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_value),""); insertedRecordID = dbHelp_local.getWritableDatabase().insertOrThrow(p2pCfgTblName, null, cfgVals_local);
                cfgVals_local.clear(); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_name),app_res.getString(R.string.appCfg_kmlFilePath2)); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_value),""); insertedRecordID = dbHelp_local.getWritableDatabase().insertOrThrow(p2pCfgTblName, null, cfgVals_local);
                cfgVals_local.clear(); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_name),app_res.getString(R.string.appCfg_kmlFilePath3)); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_value),""); insertedRecordID = dbHelp_local.getWritableDatabase().insertOrThrow(p2pCfgTblName, null, cfgVals_local);
                cfgVals_local.clear(); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_name),app_res.getString(R.string.appCfg_alertInRange)); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_value),"1"); insertedRecordID = dbHelp_local.getWritableDatabase().insertOrThrow(p2pCfgTblName, null, cfgVals_local);
                cfgVals_local.clear(); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_name),app_res.getString(R.string.appCfg_alertOutOfRange)); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_value),"1"); insertedRecordID = dbHelp_local.getWritableDatabase().insertOrThrow(p2pCfgTblName, null, cfgVals_local);
                cfgVals_local.clear(); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_name),app_res.getString(R.string.appCfg_thisDevName)); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_value),"d2dvc"); insertedRecordID = dbHelp_local.getWritableDatabase().insertOrThrow(p2pCfgTblName, null, cfgVals_local);
                cfgVals_local.clear(); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_name),app_res.getString(R.string.appCfg_useGPS)); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_value),"0"); insertedRecordID = dbHelp_local.getWritableDatabase().insertOrThrow(p2pCfgTblName, null, cfgVals_local);
                cfgVals_local.clear(); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_name),app_res.getString(R.string.appCfg_GpsTrueNortFix)); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_value),"0.0"); insertedRecordID = dbHelp_local.getWritableDatabase().insertOrThrow(p2pCfgTblName, null, cfgVals_local);
                cfgVals_local.clear(); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_name),app_res.getString(R.string.appCfg_distanceUnitMult)); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_value),"1.0"); insertedRecordID = dbHelp_local.getWritableDatabase().insertOrThrow(p2pCfgTblName, null, cfgVals_local);
                cfgVals_local.clear(); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_name),app_res.getString(R.string.appCfg_distanceUnit)); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_value),"0"); insertedRecordID = dbHelp_local.getWritableDatabase().insertOrThrow(p2pCfgTblName, null, cfgVals_local);
                cfgVals_local.clear(); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_name),app_res.getString(R.string.appCfg_currRdrRange)); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_value),"150"); insertedRecordID = dbHelp_local.getWritableDatabase().insertOrThrow(p2pCfgTblName, null, cfgVals_local);
                cfgVals_local.clear(); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_name),app_res.getString(R.string.appCfg_currPOIalertRange)); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_value),"2500"); insertedRecordID = dbHelp_local.getWritableDatabase().insertOrThrow(p2pCfgTblName, null, cfgVals_local);
                cfgVals_local.clear(); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_name),app_res.getString(R.string.appCfg_drawPeerNames)); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_value),"1"); insertedRecordID = dbHelp_local.getWritableDatabase().insertOrThrow(p2pCfgTblName, null, cfgVals_local);
                cfgVals_local.clear(); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_name),app_res.getString(R.string.appCfg_mapPrepStepTimeFactor)); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_value),"1.5"); insertedRecordID = dbHelp_local.getWritableDatabase().insertOrThrow(p2pCfgTblName, null, cfgVals_local);
                StorageCheck compat=new StorageCheck();
                // This builds the same path that updateBackupPath computes, so on a fresh install
                // that method finds the paths equal and moves nothing.
                String init_bck_path = ContextCompat.getExternalFilesDirs(ctx,null)[0] + File.separator +  ctx.getString(R.string.appSafSubDirName_prefix);
                cfgVals_local.clear(); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_name),app_res.getString(R.string.app_cfg_param_bcp_path)); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_value),init_bck_path); insertedRecordID = dbHelp_local.getWritableDatabase().insertOrThrow(p2pCfgTblName, null, cfgVals_local);
                // A directory creation failure is ignored. The path is stored in config whether or
                // not the directory exists.
                File imgsDir=new File(init_bck_path); if(!imgsDir.isDirectory()){ try {imgsDir.mkdirs();} catch (Exception e) {}}
                cfgVals_local.clear(); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_name),app_res.getString(R.string.appCfg_displayNightMode)); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_value),"0"); insertedRecordID = dbHelp_local.getWritableDatabase().insertOrThrow(p2pCfgTblName, null, cfgVals_local);
                cfgVals_local.clear(); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_name),app_res.getString(R.string.appCfg_mapEvtPoliceEnabled)); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_value),"1"); insertedRecordID = dbHelp_local.getWritableDatabase().insertOrThrow(p2pCfgTblName, null, cfgVals_local);
                cfgVals_local.clear(); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_name),app_res.getString(R.string.appCfg_mapEvtClosedRoadEnabled)); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_value),"1"); insertedRecordID = dbHelp_local.getWritableDatabase().insertOrThrow(p2pCfgTblName, null, cfgVals_local);
                cfgVals_local.clear(); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_name),app_res.getString(R.string.appCfg_mapEvtLightsEnabled)); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_value),"1"); insertedRecordID = dbHelp_local.getWritableDatabase().insertOrThrow(p2pCfgTblName, null, cfgVals_local);
                cfgVals_local.clear(); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_name),app_res.getString(R.string.appCfg_mapEvtBulletgEnabled)); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_value),"1"); insertedRecordID = dbHelp_local.getWritableDatabase().insertOrThrow(p2pCfgTblName, null, cfgVals_local);
                cfgVals_local.clear(); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_name),app_res.getString(R.string.appCfg_mapEvtBulletrEnabled)); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_value),"1"); insertedRecordID = dbHelp_local.getWritableDatabase().insertOrThrow(p2pCfgTblName, null, cfgVals_local);
                cfgVals_local.clear(); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_name),app_res.getString(R.string.appCfg_mapEvtBulletbEnabled)); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_value),"1"); insertedRecordID = dbHelp_local.getWritableDatabase().insertOrThrow(p2pCfgTblName, null, cfgVals_local);
                cfgVals_local.clear(); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_name),app_res.getString(R.string.appCfg_mapEvtBulletyEnabled)); cfgVals_local.put(app_res.getString(R.string.tc_cfg_param_value),"1"); insertedRecordID = dbHelp_local.getWritableDatabase().insertOrThrow(p2pCfgTblName, null, cfgVals_local);
                // Two float values are also kept in private shared preferences named after the
                // package, outside the database. commit writes them synchronously before the
                // method continues.
                SharedPreferences ssp = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE); SharedPreferences.Editor ssp_edt = ssp.edit();
               ssp_edt.putFloat("lkmca",52.114044f);
               ssp_edt.putFloat("lkmco",13.487142f);
               ssp_edt.commit();
            }
        }
        // check if event table exists
        String eventTableName=ctx.getResources().getString(R.string.db_tbl_event);
        // exitsFlg is reused for every later table: true when the probe succeeds, then overwritten
        // by the result of the CREATE.
        try { mCursor = dbHelp_local.getWritableDatabase().query(eventTableName, queryAllCols, queryWhereClause, queryWhereArgs, queryGroupBy, queryHaving, queryOrderBy, "1");
            mCursor.close(); exitsFlg=true; }catch (Exception e2){ exitsFlg=false; }
        if(exitsFlg==false) { // create event table and fill with demo records
            // Timestamps are declared DATE but filled with millisecond longs, with -1 as the
            // "unset" default.
            String createTableSql = "CREATE TABLE " + eventTableName + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + app_res.getString(R.string.tc_event_persistance) + " INTEGER DEFAULT 1,"
                    + app_res.getString(R.string.tc_event_type) + " INTEGER DEFAULT 1,"
                    + app_res.getString(R.string.tc_event_gpsLon) + " REAL DEFAULT -1.0,"
                    + app_res.getString(R.string.tc_event_gpsLat) + " REAL DEFAULT -1.0,"
                    + app_res.getString(R.string.tc_event_ts) + " DATE DEFAULT -1,"
                    + app_res.getString(R.string.tc_event_nextshow_min_ts) + " DATE DEFAULT -1 );";
            try { dbHelp_local.getWritableDatabase().execSQL(createTableSql); exitsFlg=true; } catch (Exception e){ exitsFlg=false; }
            cfgVals_local = new ContentValues();
            int id_index = 1;
            // Demo events get explicit ids 1 and 2, which go into the AUTOINCREMENT key. Each
            // event's ContentValues is passed with this method's open DbHelper to
            // EventTable.insertEvent.
            cfgVals_local.put("_id", id_index);
            cfgVals_local.put(app_res.getString(R.string.tc_event_persistance), 1);
            cfgVals_local.put(app_res.getString(R.string.tc_event_type), 3);
            cfgVals_local.put(app_res.getString(R.string.tc_event_gpsLat), 51.7133420);
            cfgVals_local.put(app_res.getString(R.string.tc_event_gpsLon), 12.8064810);
            // The first event's timestamp is set 5 ms before the second one's, so the two never
            // share a timestamp.
            cfgVals_local.put(app_res.getString(R.string.tc_event_ts), System.currentTimeMillis()-5);
            cfgVals_local.put(app_res.getString(R.string.tc_event_nextshow_min_ts), -1);
            EventTable.insertEvent(cfgVals_local,ctx,dbHelp_local);
            // Clearing the values before reuse keeps fields from the first event out of the
            // second.
            id_index++; cfgVals_local.clear();
            cfgVals_local.put("_id", id_index);
            cfgVals_local.put(app_res.getString(R.string.tc_event_persistance), 1);
            cfgVals_local.put(app_res.getString(R.string.tc_event_type), 1);
            cfgVals_local.put(app_res.getString(R.string.tc_event_gpsLat), 51.7056840);
            cfgVals_local.put(app_res.getString(R.string.tc_event_gpsLon), 12.8133470);
            cfgVals_local.put(app_res.getString(R.string.tc_event_ts), System.currentTimeMillis());
            cfgVals_local.put(app_res.getString(R.string.tc_event_nextshow_min_ts), -1);
            EventTable.insertEvent(cfgVals_local,ctx,dbHelp_local);
        }
        // check if poi groups exists
        String poiGroupTableName=ctx.getResources().getString(R.string.db_tbl_poigrp);
        try { mCursor = dbHelp_local.getWritableDatabase().query(poiGroupTableName, queryAllCols, queryWhereClause, queryWhereArgs, queryGroupBy, queryHaving, queryOrderBy, "1");
            mCursor.close(); exitsFlg=true; }catch (Exception e0){ exitsFlg=false; }
        if(exitsFlg==false) { // create poi group table and fill with some values
            // Each POI group row has enabled and default flags, plus a scratch selection flag that
            // defaults to 0.
            String createTableSql = "CREATE TABLE " + poiGroupTableName + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + app_res.getString(R.string.tc_grp_name) + " STRING DEFAULT '',"
                    + app_res.getString(R.string.tc_grp_desc) + " STRING DEFAULT '',"
                    + app_res.getString(R.string.tc_is_enabled) + " INTEGER DEFAULT 1,"
                    + app_res.getString(R.string.tc_is_default) + " INTEGER DEFAULT 0,"
                    + app_res.getString(R.string.tc_tmp_selected) + " INTEGER DEFAULT 0 )";
            try { dbHelp_local.getWritableDatabase().execSQL(createTableSql); exitsFlg=true; } catch (Exception e){ exitsFlg=false; }
            // fill poi group table with some values
            cfgVals_local = new ContentValues();
            int id_index = 1;
            // Group ids are fixed at 1 and 2 so the demo POIs below can point at them. Group 1 is
            // marked as the default group.
            cfgVals_local.put("_id", id_index);
            cfgVals_local.put(app_res.getString(R.string.tc_grp_name), app_res.getString(R.string.text_DefaultGroup));
            cfgVals_local.put(app_res.getString(R.string.tc_grp_desc), app_res.getString(R.string.text_DefaultGroup));
            cfgVals_local.put(app_res.getString(R.string.tc_is_default), 1);
            PoiGroupDao.insert(cfgVals_local,ctx,dbHelp_local);
            ++id_index;
            // A new ContentValues is used here rather than clear(). Either way, no field from
            // group 1 carries over.
            cfgVals_local = new ContentValues();
            cfgVals_local.put("_id", id_index);
            cfgVals_local.put(app_res.getString(R.string.tc_grp_name), app_res.getString(R.string.text_GrpDriverGastronomy));
            cfgVals_local.put(app_res.getString(R.string.tc_grp_desc), app_res.getString(R.string.text_GrpDriverGastronomy));
            cfgVals_local.put(app_res.getString(R.string.tc_is_default), 0);
            PoiGroupDao.insert(cfgVals_local,ctx,dbHelp_local);
        }
        // check if POI table exists
        String poiTableName=ctx.getResources().getString(R.string.db_tbl_poi);
        try { mCursor = dbHelp_local.getWritableDatabase().query(poiTableName, queryAllCols, queryWhereClause, queryWhereArgs, queryGroupBy, queryHaving, queryOrderBy, "1");
            mCursor.close(); exitsFlg=true; }catch (Exception e2){ exitsFlg=false; }
        if(exitsFlg==false) { // create poi table and fill with some values
            String createTableSql;
            // The group column has no default, so every POI insert should set it explicitly, as
            // the demo rows below do.
            createTableSql="CREATE TABLE " + poiTableName + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + app_res.getString(R.string.tc_poi_type) + " INTEGER DEFAULT -1,"
                        + app_res.getString(R.string.tc_poi_is_private) + " INTEGER DEFAULT 1,"
                        + app_res.getString(R.string.tc_poi_name) + " STRING DEFAULT '',"
                        + app_res.getString(R.string.tc_poi_address) + " STRING DEFAULT '',"
                        + app_res.getString(R.string.tc_poi_desc) + " STRING DEFAULT '',"
                        + app_res.getString(R.string.tc_poi_stars) + " INTEGER DEFAULT 1,"
                        + app_res.getString(R.string.tc_poi_gpsLon) + " REAL DEFAULT -1.0,"
                        + app_res.getString(R.string.tc_poi_gpsLat) + " REAL DEFAULT -1.0,"
                        + app_res.getString(R.string.tc_poi_nextshow_min_ts) + " DATE DEFAULT -1,"
                        + app_res.getString(R.string.tc_poi_grp) + " INTEGER)";
            try { dbHelp_local.getWritableDatabase().execSQL(createTableSql); exitsFlg=true; } catch (Exception e){ exitsFlg=false; }
            // fill poi table with some values
            cfgVals_local = new ContentValues();
            // Demo POIs get ids 1 to 4. Their group values 1 and 2 refer to the POI groups seeded
            // just above, so the POI group table must be created before this one.
            int id_index=1;
            cfgVals_local.put("_id", id_index);
            cfgVals_local.put(app_res.getString(R.string.tc_poi_type), 101);
            cfgVals_local.put(app_res.getString(R.string.tc_poi_is_private), 1); // default private record
            cfgVals_local.put(app_res.getString(R.string.tc_poi_name), "Cafe \"Best Cofe\"");
            cfgVals_local.put(app_res.getString(R.string.tc_poi_address), "Baker Str. 16");
            cfgVals_local.put(app_res.getString(R.string.tc_poi_desc), "Open: 8am - 7pm\nsuper icecream !");
            cfgVals_local.put(app_res.getString(R.string.tc_poi_stars),1);
            cfgVals_local.put(app_res.getString(R.string.tc_poi_gpsLat),52.145026);
            cfgVals_local.put(app_res.getString(R.string.tc_poi_gpsLon),13.485083);
            cfgVals_local.put(app_res.getString(R.string.tc_poi_grp),1);
            // Each POI's ContentValues is passed along with this method's open DbHelper to
            // PoiTable.insertPoi.
            PoiTable.insertPoi(cfgVals_local,ctx,dbHelp_local);

            ++id_index; cfgVals_local.clear();
            cfgVals_local.put("_id", id_index);
            cfgVals_local.put(app_res.getString(R.string.tc_poi_type), 104);
            cfgVals_local.put(app_res.getString(R.string.tc_poi_is_private), 1); // default private record
            cfgVals_local.put(app_res.getString(R.string.tc_poi_name), "BP");
            cfgVals_local.put(app_res.getString(R.string.tc_poi_address), "Street 17a");
            cfgVals_local.put(app_res.getString(R.string.tc_poi_desc), "Verified oil quality.");
            cfgVals_local.put(app_res.getString(R.string.tc_poi_stars),2);
            cfgVals_local.put(app_res.getString(R.string.tc_poi_gpsLat),51.720787);
            cfgVals_local.put(app_res.getString(R.string.tc_poi_gpsLon),12.794121);
            // This is the only demo POI placed in group 2. The other three use group 1.
            cfgVals_local.put(app_res.getString(R.string.tc_poi_grp),2);

            PoiTable.insertPoi(cfgVals_local,ctx,dbHelp_local);
            ++id_index; cfgVals_local.clear();
            cfgVals_local.put("_id", id_index);
            cfgVals_local.put(app_res.getString(R.string.tc_poi_type), 102);
            cfgVals_local.put(app_res.getString(R.string.tc_poi_is_private), 1); // default private record
            // An empty name is a valid value. The column default is also an empty string.
            cfgVals_local.put(app_res.getString(R.string.tc_poi_name), "");
            cfgVals_local.put(app_res.getString(R.string.tc_poi_address), "In forest );");
            cfgVals_local.put(app_res.getString(R.string.tc_poi_desc), "Open: all-day );");
            cfgVals_local.put(app_res.getString(R.string.tc_poi_stars),3);
            cfgVals_local.put(app_res.getString(R.string.tc_poi_gpsLat),51.669181);
            cfgVals_local.put(app_res.getString(R.string.tc_poi_gpsLon),12.812832);
            cfgVals_local.put(app_res.getString(R.string.tc_poi_grp),1);
            PoiTable.insertPoi(cfgVals_local,ctx,dbHelp_local);

            ++id_index; cfgVals_local.clear();
            cfgVals_local.put("_id", id_index);
            cfgVals_local.put(app_res.getString(R.string.tc_poi_type), 105);
            cfgVals_local.put(app_res.getString(R.string.tc_poi_is_private), 1); // default private record
            cfgVals_local.put(app_res.getString(R.string.tc_poi_name), "Motel X1");
            cfgVals_local.put(app_res.getString(R.string.tc_poi_address), "AaaCity 11");
            cfgVals_local.put(app_res.getString(R.string.tc_poi_desc), "Upstars rooms are renewed.");
            cfgVals_local.put(app_res.getString(R.string.tc_poi_stars),5);
            cfgVals_local.put(app_res.getString(R.string.tc_poi_gpsLat),51.697492);
            cfgVals_local.put(app_res.getString(R.string.tc_poi_gpsLon),12.778843);
            cfgVals_local.put(app_res.getString(R.string.tc_poi_grp),1);
            PoiTable.insertPoi(cfgVals_local,ctx,dbHelp_local);
        }
        // check if CUPHOTO table exists
        String cuphotoTableName=ctx.getResources().getString(R.string.db_tbl_cuphoto);
        try { mCursor = dbHelp_local.getWritableDatabase().query(cuphotoTableName, queryAllCols, queryWhereClause, queryWhereArgs, queryGroupBy, queryHaving, queryOrderBy, "1");
            mCursor.close(); exitsFlg=true; }catch (Exception e2c){ exitsFlg=false; }
        if(exitsFlg==false) { // create cuphoto table
            // The photo table is only created, never seeded. A CREATE failure here is silently
            // ignored and leaves exitsFlg unchanged.
            String createTableSql = "CREATE TABLE " + cuphotoTableName + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + app_res.getString(R.string.tc_cuphoto_cuId) + " INTEGER DEFAULT -1,"
                    + app_res.getString(R.string.tc_cuphoto_fname) + " TEXT DEFAULT '',"
                    + app_res.getString(R.string.tc_cuphoto_title) + " TEXT DEFAULT '',"
                    + app_res.getString(R.string.tc_cuphoto_descr) + " TEXT DEFAULT '',"
                    + app_res.getString(R.string.tc_rdb_id) + " INTEGER DEFAULT -1 )";

            try { dbHelp_local.getWritableDatabase().execSQL(createTableSql); } catch (Exception e){ }
        }
        // check if peer group exists
        String peerGroupTableName=ctx.getResources().getString(R.string.db_tbl_peer_group);
        try { mCursor = dbHelp_local.getWritableDatabase().query(peerGroupTableName, queryAllCols, queryWhereClause, queryWhereArgs, queryGroupBy, queryHaving, queryOrderBy, "1");
            mCursor.close(); exitsFlg=true; }catch (Exception e0){ exitsFlg=false; }
        if(exitsFlg==false) { // create peer group table
            // The default flag column is TEXT here, while the POI group table declares the same
            // column as INTEGER.
            String createTableSql = "CREATE TABLE " + peerGroupTableName + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," + app_res.getString(R.string.tc_grp_name) + " TEXT DEFAULT '',"
                    + app_res.getString(R.string.tc_grp_desc) + " TEXT DEFAULT ''," + app_res.getString(R.string.tc_is_default) + " TEXT DEFAULT ''," + app_res.getString(R.string.tc_grp_const_id) + " INTEGER DEFAULT -1," +
                    app_res.getString(R.string.tc_rdb_id) + " INTEGER DEFAULT -1 )";
            try { dbHelp_local.getWritableDatabase().execSQL(createTableSql); exitsFlg=true; } catch (Exception e){ exitsFlg=false; }
        }

        // check if peer table exists
        String peerTableName=ctx.getResources().getString(R.string.db_tbl_peer);
        try { mCursor = dbHelp_local.getWritableDatabase().query(peerTableName, queryAllCols, queryWhereClause, queryWhereArgs, queryGroupBy, queryHaving, queryOrderBy, "1");
            mCursor.close(); exitsFlg=true; }catch (Exception e2){ exitsFlg=false; }
        if(exitsFlg==false) { // create peer table and fill with some values
            // The three GPS columns are part of the CREATE here. seedDefaultConfig's
            // addColumnIfMissing calls for them only alter peer tables that lack them.
            String createTableSql = "CREATE TABLE " + peerTableName + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                     + app_res.getString(R.string.tc_peer_devid) + " TEXT DEFAULT '',"
                     + app_res.getString(R.string.tc_peer_pass) + " TEXT DEFAULT ''," + app_res.getString(R.string.tc_peer_grp_id) + " INTEGER,"
                     + app_res.getString(R.string.tc_peer_name) + " TEXT DEFAULT ''," + app_res.getString(R.string.tc_peer_tel_no) + " TEXT DEFAULT '', " +
                    app_res.getString(R.string.tc_peer_email) + " TEXT DEFAULT '', " + app_res.getString(R.string.tc_peer_desc) + " TEXT DEFAULT ''," + app_res.getString(R.string.tc_peer_selected_flag) + " INTEGER DEFAULT 1," +
                    app_res.getString(R.string.tc_peer_found_flag) + " INTEGER DEFAULT 0," + app_res.getString(R.string.tc_peer_notfound_cnt) + " INTEGER DEFAULT 0," + app_res.getString(R.string.tc_rdb_id) + " INTEGER DEFAULT -1," +
                    app_res.getString(R.string.tc_peer_gpsLon) + " REAL DEFAULT -1.0," + app_res.getString(R.string.tc_peer_gpsLat) + " REAL DEFAULT -1.0," + app_res.getString(R.string.tc_peer_gpsUpdtTs) + " DATE DEFAULT -1 )";
            try { dbHelp_local.getWritableDatabase().execSQL(createTableSql); exitsFlg=true; } catch (Exception e){ exitsFlg=false; }
            // Version and locale are set again here, independently of the config-table branch.
            dbHelp_local.getWritableDatabase().setVersion(1);
            dbHelp_local.getWritableDatabase().setLocale(Locale.getDefault());
            //  fill peer table with some values
            cfgVals_local = new ContentValues();
            cfgVals_local.clear(); cfgVals_local.put(app_res.getString(R.string.tc_peer_devid),app_res.getString(R.string.test_peer1_mac)); cfgVals_local.put(app_res.getString(R.string.tc_peer_pass),app_res.getString(R.string.test_peer1_pass));
            // Demo peers are given a group id of -1 and have no explicit _id, so AUTOINCREMENT
            // assigns their ids.
            cfgVals_local.put(app_res.getString(R.string.tc_peer_grp_id),-1);
            cfgVals_local.put(app_res.getString(R.string.tc_peer_name), app_res.getString(R.string.test_peer1_name));
            cfgVals_local.put(app_res.getString(R.string.tc_peer_tel_no), "+41601601601");
            cfgVals_local.put(app_res.getString(R.string.tc_peer_email), "ema@ema1.example");
            cfgVals_local.put(app_res.getString(R.string.tc_peer_desc),app_res.getString(R.string.test_peer1_desc));
            // Peers are inserted directly with insertOrThrow, unlike events and POIs, which go
            // through their table helpers.
            insertedRecordID = dbHelp_local.getWritableDatabase().insertOrThrow(peerTableName, null, cfgVals_local);
            cfgVals_local.clear(); cfgVals_local.put(app_res.getString(R.string.tc_peer_devid),app_res.getString(R.string.test_peer2_mac)); cfgVals_local.put(app_res.getString(R.string.tc_peer_pass),app_res.getString(R.string.test_peer2_pass));
            cfgVals_local.put(app_res.getString(R.string.tc_peer_grp_id),-1);
            cfgVals_local.put(app_res.getString(R.string.tc_peer_name), app_res.getString(R.string.test_peer2_name));
            cfgVals_local.put(app_res.getString(R.string.tc_peer_tel_no), "+41602602602");
            cfgVals_local.put(app_res.getString(R.string.tc_peer_email), "ema@ema2.example");
            cfgVals_local.put(app_res.getString(R.string.tc_peer_desc),app_res.getString(R.string.test_peer2_desc));
            insertedRecordID = dbHelp_local.getWritableDatabase().insertOrThrow(peerTableName, null, cfgVals_local);
            cfgVals_local.clear(); cfgVals_local.put(app_res.getString(R.string.tc_peer_devid),app_res.getString(R.string.test_peer3_mac)); cfgVals_local.put(app_res.getString(R.string.tc_peer_pass),app_res.getString(R.string.test_peer3_pass));
            cfgVals_local.put(app_res.getString(R.string.tc_peer_grp_id),-1);
            cfgVals_local.put(app_res.getString(R.string.tc_peer_name), app_res.getString(R.string.test_peer3_name));
            cfgVals_local.put(app_res.getString(R.string.tc_peer_tel_no), "+41603603603");
            cfgVals_local.put(app_res.getString(R.string.tc_peer_email), "ema@ema3.example");
            cfgVals_local.put(app_res.getString(R.string.tc_peer_desc),app_res.getString(R.string.test_peer3_desc));
            insertedRecordID = dbHelp_local.getWritableDatabase().insertOrThrow(peerTableName, null, cfgVals_local);
        }
        // check if mapzip table exists
        String mapzipTableName=ctx.getResources().getString(R.string.db_tbl_mapzip);
        try { mCursor = dbHelp_local.getWritableDatabase().query(mapzipTableName, queryAllCols, queryWhereClause, queryWhereArgs, queryGroupBy, queryHaving, queryOrderBy, "1");
            mCursor.close(); exitsFlg=true; }catch (Exception e4){ exitsFlg=false; }
        if(exitsFlg==false) { // create mapzip table
            // The map-zip table is only created. Enabled and selected flags default to 0 here,
            // unlike the POI group's enabled default of 1.
            String createTableSql="CREATE TABLE " + mapzipTableName + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + app_res.getString(R.string.tc_fname) + " TEXT DEFAULT '',"
                    + app_res.getString(R.string.tc_directory) + " TEXT DEFAULT '',"
                    + app_res.getString(R.string.tc_fsize_bytes) + " INTEGER DEFAULT 0,"
                    + app_res.getString(R.string.tc_is_enabled) + " INTEGER DEFAULT 0,"
                    + app_res.getString(R.string.tc_tmp_selected) + " INTEGER DEFAULT 0 )";
            try {
                dbHelp_local.getWritableDatabase().execSQL(createTableSql);
            } catch (Exception e){

            }
        }
        // check if waitlist table exists
        String waitlistTableName=ctx.getResources().getString(R.string.db_tbl_waitlist);
        try { mCursor = dbHelp_local.getWritableDatabase().query(waitlistTableName, queryAllCols, queryWhereClause, queryWhereArgs, queryGroupBy, queryHaving, queryOrderBy, "1");
            mCursor.close(); exitsFlg=true; }catch (Exception e2){ exitsFlg=false; }
        if(exitsFlg==false) { // create waitlist table
            // Waitlist rows reference a peer id and default to -1 when none is given.
            String createTableSql="CREATE TABLE " + waitlistTableName + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + app_res.getString(R.string.tc_wlist_peer_id) + " INTEGER DEFAULT -1,"
                    + app_res.getString(R.string.tc_wlist_found_flag) + " INTEGER DEFAULT 0,"
                    + app_res.getString(R.string.tc_rdb_id) + " INTEGER DEFAULT -1 )";
            try { dbHelp_local.getWritableDatabase().execSQL(createTableSql); exitsFlg=true; } catch (Exception e){ exitsFlg=false; }
        }

        // mCursor holds the last probe's cursor, which its try block already closed.
        if(mCursor!=null) {mCursor.close();}
        // The helper is closed before the back-fill because seedDefaultConfig and its callees open
        // their own DbHelper instances.
        dbHelp_local.close();
        // The back-fill runs on every call, not only on first launch. Calling initDatabase on an
        // existing database thus brings missing config names and columns up to date and may
        // relocate the backup directory.
        AppConfigDb.seedDefaultConfig(ctx);
        return true;
    }



}
