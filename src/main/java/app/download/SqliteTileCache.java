/*
 * Keeps downloaded map tiles and records of downloaded ways and areas in one SQLite file under the
 * osmdroid directory. The constructor opens or creates the file, creates the tiles, ways and areas
 * tables and adds prov_id to ways and areas tables that lack it; every method then uses the shared
 * database handle. Tiles are keyed by a numeric key plus provider text, ways store a
 * Base64-encoded copy of a file, and areas store a bounding box with a name. If opening fails the
 * handle stays null and most methods return empty results or do nothing. Only saveTile and
 * tileExists are synchronized.
 */
package app.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import gmin.app.p2proadinfo.free.StorageUtils;
import gmin.app.p2proadinfo.free.map.MapOverlayHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

public class SqliteTileCache {

    /**
     * Shared by all instances: each constructor overwrites it and closeAndDeleteJournals uses it
     * to name the sidecar files, so it reflects the last cache opened.
     */
    public static String databaseName = "my-map1.sqlite";
    protected File databaseFile;
    protected SQLiteDatabase database;

    /**
     * Builds the path from StorageUtils.getOsmdroidDir and the given name; any failure while
     * opening or creating tables is logged and swallowed, which can leave database null.
     */
    public SqliteTileCache(final Context aContext, String dbFileName) {
        databaseName = dbFileName;
        databaseFile = new File(StorageUtils.getOsmdroidDir(aContext)+File.separator+databaseName);
        try {
            this.database = SQLiteDatabase.openOrCreateDatabase(databaseFile, null);

            // The composite primary key allows one tile per key and provider, so inserting the
            // same pair twice fails.
            this.database.execSQL("CREATE TABLE IF NOT EXISTS tiles ("
                    + "key INTEGER , provider TEXT, tile BLOB, expires INTEGER, "
                    + " PRIMARY KEY (key, provider));");

            database.execSQL("CREATE TABLE IF NOT EXISTS ways ( "
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "way_fname TEXT DEFAULT '',"
                    + "way_data BLOB,"
                    + "provider TEXT,"
                    + "prov_id INTEGER, "
                    + "updt_ts DATE DEFAULT -1"
                    + ");"
            );
            // CREATE TABLE IF NOT EXISTS leaves an existing table without prov_id unchanged, so
            // the column is added here; existing rows get 1, the id MapnikTileSource reports.
            if (!columnExists("ways", "prov_id")) {
                database.execSQL("ALTER TABLE ways ADD COLUMN prov_id INTEGER DEFAULT 1");
            }


            database.execSQL("CREATE TABLE IF NOT EXISTS areas ( "
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "artrla REAL DEFAULT -1.0,"
                    + "artrln REAL DEFAULT -1.0,"
                    + "arblla REAL DEFAULT -1.0,"
                    + "arblln REAL DEFAULT -1.0,"
                    + "provider TEXT,"
                    + "prov_id INTEGER, "
                    + "arnme TEXT DEFAULT '',"
                    + "updt_ts DATE DEFAULT -1 "
                    +");"
            );
            // Same migration for areas: existing rows get prov_id 1.
            if (!columnExists( "areas", "prov_id")) {
                database.execSQL("ALTER TABLE areas ADD COLUMN prov_id INTEGER DEFAULT 1");
            }
        } catch (final Throwable e) {
            Log.d("XXX", "Unable to start the sqlite tile writer. Check external storage availability.", e);
            e.printStackTrace();
        }
    }


    /**
     * Saves a tile into the sqlite database, either inserting a new row or updating an existing one.
     * @return 0 if all is well or -1 to indicate an error
     */
    public synchronized int saveTile(
            final byte[] imgBuf
            , final String pTileKey
            , final String pProviderKey
            , int zoom
            , int x
            , int y
            , boolean forceSave
            , boolean updateExistingTileIfExists
            , long tKey
    ){
        Log.d("XXX","insertUpdateSqlTile() start z="+zoom+", x="+x+", y="+y);
        // rc stays -1 unless the insert returns a row id above 0 or the update changes at least
        // one row.
        int rc = -1;
        ContentValues vals = new ContentValues();
        // A null database throws inside the try, is logged, and the method returns -1.
        try {
            vals.put("provider", pProviderKey);
            vals.put("tile", imgBuf);
            // Insert mode adds a row and fails (insert returns -1) if the key and provider already
            // exist; update mode replaces the tile bytes of an existing row and gives -1 when none
            // matched. tKey is stored as passed, so it must be built like the key in tileExists or
            // the tile will not be found later.
            if (!updateExistingTileIfExists) {
                vals.put("key", tKey);
                if (database.insert("tiles", null, vals) > 0) rc = 0;
            } else {
                String upWhere = "key = ? and provider = ?";
                if (database.update("tiles", vals, upWhere, new String[] {""+tKey, pProviderKey}) > 0) rc = 0;
            }
        }catch (final Throwable e) {
            Log.d("XXX", "importFromFileCache() EX Unable to store cached tile from "+ pTileKey+" db is "+(database==null?"null":"not null"), e);
            e.printStackTrace();
        }

        return rc;
    }

    /**
     * Removes all cached tiles and resets the timestamps of all ways and areas.
     */
    public void clearTiles() {
        if (database == null || !database.isOpen()) return;
        try {
            database.delete("tiles", null, null);
            // Id -1 makes both timestamp updates cover every row, and ts -1 returns updt_ts to the
            // column default.
            updateWayTimestamp(-1, -1);
            updateAreaTimestamp(-1, -1);
        }catch (final Throwable e) {
            Log.d("XXX", "clearTiles() EX1 ",e);
            e.printStackTrace();
        }
    }

    /**
     * Removes the area with the given id.
     */
    public void deleteAreaInfo(long id) {
        // Deleting a missing id changes nothing; only the areas row is removed, and tiles for that
        // region stay in the tiles table.
        if (database == null || !database.isOpen()) return;
        try {
            String selection = "_id = ?";
            String[] selectionArgs = { ""+id };
            database.delete("areas", selection, selectionArgs);
        }catch (final Throwable e) {
            Log.d("XXX", "deleteAreaInfo() EX1 ",e);
            e.printStackTrace();
        }
    }

    /**
     * Removes the way data with the given id.
     */
    public void deleteWayInfo(long id) {
        // Removes only the stored way row and its data; a missing id changes nothing.
        if (database == null || !database.isOpen()) return;
        try {
            String selection = "_id = ?";
            String[] selectionArgs = { ""+id };
            database.delete("ways", selection, selectionArgs);
        }catch (final Throwable e) {
            Log.d("XXX", "deleteWayInfo() EX1 ",e);
            e.printStackTrace();
        }
    }

    public boolean columnExists(String table, String column) {
        Cursor cursor = database.rawQuery("PRAGMA table_info(" + table + ")", null);
        boolean columnExists = false;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndex("name"));
                if (column.equalsIgnoreCase(name)) {
                    columnExists = true;
                    break;
                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return columnExists;
    }


    /**
     * Returns the area row with this _id as a map of all its columns, or an empty map when the id
     * is missing, the database is closed or the query fails; _id is the primary key, so the loop
     * runs at most once.
     */
    public ContentValues getAreaInfo(long id){
        ContentValues map = new ContentValues();
        if (database == null || !database.isOpen()) return map;
        try {
            String[] columnsToReturn = {"*"};
            String whereClause = "_id = ?";
            String[] wherePars = { ""+id };
            Cursor cursor = database.query("areas", columnsToReturn,
                    whereClause, wherePars, null, null, null, null);

            if (cursor.moveToFirst() ) {
                do {
                    map.put("_id", cursor.getLong(cursor.getColumnIndex("_id")) );
                    map.put("artrla", cursor.getDouble(cursor.getColumnIndex("artrla")));
                    map.put("artrln", cursor.getDouble(cursor.getColumnIndex("artrln")));
                    map.put("arblla", cursor.getDouble(cursor.getColumnIndex("arblla")));
                    map.put("arblln", cursor.getDouble(cursor.getColumnIndex("arblln")));
                    map.put("provider", cursor.getString(cursor.getColumnIndex("provider")));
                    map.put("prov_id", cursor.getInt(cursor.getColumnIndex("prov_id")));
                    map.put("arnme", cursor.getString(cursor.getColumnIndex("arnme")));
                    map.put("updt_ts", cursor.getLong(cursor.getColumnIndex("updt_ts")));
                } while(cursor.moveToNext());
            }
            cursor.close();
        }catch (final Throwable e) {
            Log.d("XXX", "getWaysInfo() EX1 ? exists",e);
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Lists every area ordered by arnme, each map holding all nine columns; empty when the
     * database is unavailable or the query fails.
     */
    public ArrayList<ContentValues> getAllAreas(){
        ArrayList<ContentValues> list = new ArrayList<>();
        if (database == null || !database.isOpen()) return list;
        try {
            String[] columnsToReturn = {"*"};
            String whereClause = null;
            String[] wherePars = null;
            Cursor cursor = database.query("areas", columnsToReturn,
                    whereClause, wherePars, null, null, "arnme", null);

            if (cursor.moveToFirst() ) {
                do {
                    ContentValues map = new ContentValues();
                    map.put("_id", cursor.getLong(cursor.getColumnIndex("_id")) );
                    map.put("artrla", cursor.getDouble(cursor.getColumnIndex("artrla")));
                    map.put("artrln", cursor.getDouble(cursor.getColumnIndex("artrln")));
                    map.put("arblla", cursor.getDouble(cursor.getColumnIndex("arblla")));
                    map.put("arblln", cursor.getDouble(cursor.getColumnIndex("arblln")));
                    map.put("provider", cursor.getString(cursor.getColumnIndex("provider")));
                    map.put("prov_id", cursor.getInt(cursor.getColumnIndex("prov_id")));
                    map.put("arnme", cursor.getString(cursor.getColumnIndex("arnme")));
                    map.put("updt_ts", cursor.getLong(cursor.getColumnIndex("updt_ts")));
                    list.add(map);
                } while(cursor.moveToNext());
            }
            cursor.close();
        }catch (final Throwable e) {
            Log.d("XXX", "getWaysInfo() EX1 ? exists",e);
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Returns only _id and the four coordinate columns of areas stored with this prov_id; an id
     * for which MapOverlayHelper.createTileSourceInfo returns null yields an empty list without
     * querying.
     */
    public ArrayList<ContentValues> getAreasForProvider(int prov_id){
        ArrayList<ContentValues> list = new ArrayList<>();
        if (MapOverlayHelper.createTileSourceInfo(prov_id) == null) return list;
        if (database == null || !database.isOpen()) return list;
        try {
            String[] columnsToReturn = {"*"};
            String whereClause = "prov_id = ?";
            String[] wherePars = { "" + prov_id };
            Cursor cursor = database.query("areas", columnsToReturn,
                    whereClause, wherePars, null, null, null, null);

            if (cursor.moveToFirst() ) {
                do {
                    ContentValues map = new ContentValues();
                    map.put("_id", cursor.getLong(cursor.getColumnIndex("_id")) );
                    map.put("artrla", cursor.getDouble(cursor.getColumnIndex("artrla")));
                    map.put("artrln", cursor.getDouble(cursor.getColumnIndex("artrln")));
                    map.put("arblla", cursor.getDouble(cursor.getColumnIndex("arblla")));
                    map.put("arblln", cursor.getDouble(cursor.getColumnIndex("arblln")));
                    list.add(map);
                } while(cursor.moveToNext());
            }
            cursor.close();
        }catch (final Throwable e) {
            Log.d("XXX", "getWaysInfo() EX1 ? exists",e);
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Lists ways ordered by way_fname without the way_data blob; getWayData loads that separately
     * per id.
     */
    public ArrayList<ContentValues> getAllWays(){
        ArrayList<ContentValues> list = new ArrayList<>();
        if (database == null || !database.isOpen()) return list;
        try {
            String[] columnsToReturn = {"*"};
            String whereClause = null;
            String[] wherePars = null;
            Cursor cursor = database.query("ways", columnsToReturn,
                    whereClause, wherePars, null, null, "way_fname", null);

            if (cursor.moveToFirst() ) {
                do {
                    ContentValues map = new ContentValues();
                    map.put("_id", cursor.getLong(cursor.getColumnIndex("_id")) );
                    map.put("way_fname", cursor.getString(cursor.getColumnIndex("way_fname")));
                    map.put("provider", cursor.getString(cursor.getColumnIndex("provider")));
                    map.put("prov_id", cursor.getInt(cursor.getColumnIndex("prov_id")));
                    map.put("updt_ts", cursor.getLong(cursor.getColumnIndex("updt_ts")));
                    list.add(map);
                } while(cursor.moveToNext());
            }
            cursor.close();
        }catch (final Throwable e) {
            Log.d("XXX", "getWaysInfo() EX1 ? exists",e);
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Reverses insertWayFile's Base64 encoding and builds a String with the platform default
     * charset; returns "" when the id is absent, the database is closed or decoding throws.
     */
    public String getWayData(long id){
        String wayData = "";
        if (database == null || !database.isOpen()) return wayData;
        try {
            String[] columnsToReturn = {"_id", "way_data"};
            String whereClause = "_id = ?";
            String[] wherePars = { ""+id };
            Cursor cursor = database.query("ways", columnsToReturn,
                    whereClause, wherePars, null, null, null, null);

            if (cursor.moveToFirst() ) {
                byte[] b64mw_decoded = Base64.decode(cursor.getBlob(cursor.getColumnIndex("way_data")), Base64.DEFAULT);
                wayData = new String(b64mw_decoded);
            }
            cursor.close();
        }catch (Exception e) {
            e.printStackTrace();
            Log.d("XXX", "EX");
        }
        return wayData;
    }

    /**
     * Unlike most methods here, the update is not wrapped in try, so SQLite errors reach the
     * caller; an unknown id changes nothing.
     */
    public void renameArea(long id, String name){
        if (database == null || !database.isOpen()) return;
        String whereClause = "_id = ?";
        String[] wherePars = { ""+id };
        ContentValues cv = new ContentValues();
        cv.put("arnme", name);
        database.update("areas", cv, whereClause, wherePars);
    }

    /**
     * Stores a Base64-encoded copy of the whole file keyed by its full path and provider id; a
     * path already recorded for that provider id is skipped, so importing again adds no duplicate
     * row. updt_ts is set to the current time in milliseconds.
     */
    public void insertWayFile(String fullWayFName, String provider_name, int provider_id){
        if (fullWayFName == null || fullWayFName.isEmpty()) return;
        if (wayFileExists(fullWayFName, provider_id)) return;
        try (InputStream in = new FileInputStream(fullWayFName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int length;
            byte[] buf = new byte[1024];
            // read returns -1 at end of stream, which ends the loop; the whole file is buffered in
            // memory before encoding.
            while ((length = in.read(buf)) > 0) {
                out.write(buf, 0, length);
            }
            byte[] fData = out.toByteArray();
            fData = Base64.encode(fData, Base64.DEFAULT);
            ContentValues vals = new ContentValues();
            vals.put("way_fname", fullWayFName);
            vals.put("way_data", fData);
            vals.put("provider", provider_name);
            vals.put("prov_id", provider_id);
            vals.put("updt_ts", System.currentTimeMillis());
            database.insert("ways", null, vals);
        }catch (Exception e){
            Log.d("XXX", "EX");
            e.printStackTrace();
        }
    }

    /**
     * Adds an area unless hasArea finds one for the same provider whose coordinates are equal to
     * five decimals; updt_ts is the current time in milliseconds.
     */
    public void insertArea(double topRightLat, double topRightLng, double bottomLeftLat, double bottomLeftLng
            , String areaName, String provider, int provider_id){
        if (database == null || !database.isOpen()) return;
        if (hasArea(topRightLat, topRightLng, bottomLeftLat, bottomLeftLng, provider_id)) {
            return;
        }
        ContentValues vals = new ContentValues();
        vals.put("artrla", topRightLat);
        vals.put("artrln", topRightLng);
        vals.put("arblla", bottomLeftLat);
        vals.put("arblln", bottomLeftLng);
        vals.put("provider", provider);
        vals.put("prov_id", provider_id);
        vals.put("arnme", areaName);
        vals.put("updt_ts", System.currentTimeMillis());
        database.insert("areas", null, vals);
    }

    /**
     * Sets updt_ts on one area, or on every area when id is -1 (null where clause); clearTiles
     * uses that with ts -1 to reset all rows.
     */
    public void updateAreaTimestamp(long id, long ts) {
        if (database == null || !database.isOpen()) return;
        String whereClause = "_id = ?";
        String[] wherePars = { ""+id };
        if (id == -1) {
            whereClause = null;
            wherePars = null;
        }
        ContentValues vals = new ContentValues();
        vals.put("updt_ts", ts);
        try {
            database.update("areas", vals, whereClause, wherePars);
        }catch (Exception e){
            e.printStackTrace();
            Log.d("XXX", "EX");
        }
    }

    /**
     * Same as updateAreaTimestamp for the ways table: id -1 updates every row.
     */
    public void updateWayTimestamp(long id, long ts) {
        if (database == null || !database.isOpen()) return;
        String whereClause = "_id = ?";
        String[] wherePars = { ""+id };
        if (id == -1) {
            whereClause = null;
            wherePars = null;
        }
        ContentValues vals = new ContentValues();
        vals.put("updt_ts", ts);
        try {
            database.update("ways", vals, whereClause, wherePars);
        }catch (Exception e){
            Log.d("XXX", "EX");
            e.printStackTrace();
        }
    }


    /**
     * Closes the handle and nulls both fields, so later calls on this instance see no database and
     * return early; then deletes the "-journal" and ".back" files named after the static
     * databaseName in the osmdroid folder of external storage.
     */
    public void closeAndDeleteJournals(){
        if (database != null && database.isOpen()) {
            try {
                database.close();
            } catch (Exception e) {
                Log.d("XXX", "Database detach failed", e);
                e.printStackTrace();
            }
        }
        database = null;
        databaseFile = null;
        File journal_file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "osmdroid" + File.separator + SqliteTileCache.databaseName + "-journal");
        if (journal_file.exists()) {
            journal_file.delete();
        }
        File back_file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "osmdroid" + File.separator + SqliteTileCache.databaseName + ".back");
        if (back_file.exists()) {
            back_file.delete();
        }
    }

    /**
     * Compares coordinates as strings formatted to five decimals in the default locale, so values
     * that round alike match: 52.123456 and 52.123459 both become "52.12346". Only areas with the
     * given prov_id are scanned, one row at a time.
     */
    public boolean hasArea(double topRightLat, double topRightLng, double bottomLeftLat, double bottomLeftLng, int prov_id) {
        boolean rc = false;
        if (database == null || !database.isOpen()) {
            return rc;
        }
        String tr_lat = String.format(Locale.getDefault(), "%.5f", topRightLat);
        String tr_lng = String.format(Locale.getDefault(), "%.5f", topRightLng);
        String bl_lat = String.format(Locale.getDefault(), "%.5f", bottomLeftLat);
        String bl_lng = String.format(Locale.getDefault(), "%.5f", bottomLeftLng);

        try {
            String[] columnsToReturn = {"*"};
            String whereClause = "prov_id = ?";
            String[] wherePars = { "" + prov_id };
            Cursor cursor = database.query("areas", columnsToReturn,
                    whereClause, wherePars, null, null, null, null);

            if (cursor.moveToFirst() ) {
                do {
                    String rowTrLat = String.format(Locale.getDefault(), "%.5f", cursor.getDouble(cursor.getColumnIndex("artrla")));
                    String rowTrLng = String.format(Locale.getDefault(), "%.5f", cursor.getDouble(cursor.getColumnIndex("artrln")));
                    String rowBlLat = String.format(Locale.getDefault(), "%.5f", cursor.getDouble(cursor.getColumnIndex("arblla")));
                    String rowBlLng = String.format(Locale.getDefault(), "%.5f", cursor.getDouble(cursor.getColumnIndex("arblln")));
                    // In a do-while, continue jumps to the moveToNext condition, so a mismatching
                    // row moves on to the next one.
                    if (!rowTrLat.equals(tr_lat) || !rowTrLng.equals(tr_lng) || !rowBlLat.equals(bl_lat) || !rowBlLng.equals(bl_lng)) {
                        continue;
                    }
                    rc = true;
                    break;
                } while(cursor.moveToNext());
            }
            cursor.close();
        }catch (final Throwable e) {
            Log.d("XXX", "getWaysInfo() EX1 ? exists",e);
            e.printStackTrace();
        }
        return rc;
    }

    /**
     * True only when a row has exactly this full path and provider id; false when none does, the
     * database is closed or the query fails.
     */
    public boolean wayFileExists(String fullWayFName, int prov_id) {
        boolean rc = false;
        if (database == null || !database.isOpen()) return rc;
        try {
            String[] columnsToReturn = {"way_fname"};
            String whereClause = "way_fname = ? and prov_id = ?";
            String[] wherePars = { fullWayFName, "" + prov_id };
            Cursor cursor = database.query("ways", columnsToReturn,
                    whereClause, wherePars, null, null, null);
            // Any matching row means the file is already stored.
            if (cursor.getCount() != 0) {
                rc = true;
            }
            cursor.close();
        }catch (final Throwable e) {
            Log.d("XXX", "wayFileExistsInDb() EX1 ? exists waypoints_fname="+fullWayFName,e);
            e.printStackTrace();
        }
        return rc;
    }

    /**
     * Check to see if a certain tile exists in the database
     * @return true if it exists and false if it doesn't or database not working
     */
    public synchronized boolean tileExists(final String aProviderKey, final org.osmdroid.tileprovider.MapTile aTile) {
        boolean rc = false;
        if (database == null || !database.isOpen()) return rc;
        try {
            final String[] columnsToReturn = {"tile"};
            long z = aTile.getZoomLevel();
            long key1 = aTile.getX();
            long key2 = aTile.getY();
            // Each step shifts by the zoom level: for z=2, x=1, y=3 the key is (((2<<2)+1)<<2)+3 =
            // ((8+1)<<2)+3 = 39. saveTile stores whatever key its caller passes, so both must use
            // this formula.
            int shift = (int) z;
            // tile key combines zoom, x and y
            String selection = "key = " +((((z << shift) + key1) << shift) + key2)
                    + " and " + "provider = ?";
            String[] selectionArgs = { aProviderKey };

            Cursor cursor = database.query("tiles", columnsToReturn,
                    selection, selectionArgs, null, null, null);

            // Only the row count is checked; the tile bytes are never read.
            if (cursor.getCount() != 0) {
                cursor.close();
                return true;
            }
            cursor.close();
        }catch (final Throwable e) {
            Log.d("XXX", "Unable to store cached tile from "+ aProviderKey + " " + aTile.toString(), e);
            e.printStackTrace();
        }
        return rc;
    }
}
