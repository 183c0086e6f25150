/*
 * Reads and writes the point-of-interest table of the app's SQLite database and converts its rows
 * to and from a tagged, Base64-encoded text form used for backup. The table name and every column
 * name come from string resources, so each method needs a Context or Activity to build its query.
 * On export, exportPois reads the ids, loads each full row through getPoi and turns nine columns
 * into numbered fields. On restore, importPoi maps those numbered fields back to columns and
 * writes the row through insertPoi, first creating a default group when needed. Deleting a single
 * POI removes its photos through CuPhotoDao before the row itself.
 */
package app.backup;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import gmin.app.p2proadinfo.free.R;

import java.util.ArrayList;

public class PoiTable {
    /**
     * Key used both as the query column and as the ContentValues key for the row id; deletePoi and
     * updatePoi write the same name as a literal in their where clauses, so renaming it here alone
     * would leave them out of step.
     */
    static String idColumn = "_id";

    /**
     * Clears the POI table; a null where clause makes delete remove all rows and report how many
     * it removed. Linked photos are not touched here, unlike in deletePoi.
     */
    public static boolean deleteAll(Activity act, DbHelper dbh){
        int retval=0;
        String tblX = act.getResources().getString(R.string.db_tbl_poi);
        retval = dbh.getWritableDatabase().delete(tblX, null, null);

        // delete returns a row count, so any non-negative result, including 0 for an already empty
        // table, counts as success; database errors surface as exceptions rather than a false
        // result.
        if(retval >= 0){
            return true;
        } else {
            return false;
        }
    }

    /**
     * Removes the photos linked to the POI before the POI row itself, so no photo is left pointing
     * at a deleted id. Returns true whether or not a row with that id existed.
     */
    public static boolean deletePoi(long poiId, Context context, DbHelper dbh){
        String tblX = context.getResources().getString(R.string.db_tbl_poi);
        String[] where_args = {""+poiId};
        CuPhotoDao.deleteByCuId(poiId, context, dbh);
        dbh.getWritableDatabase().delete(tblX, "_id = ?", where_args);

        return true;
    }

    /**
     * Builds one backup line per POI, in cursor order. The result is null rather than an empty
     * list when the table has no rows or no cursor is returned, so callers must check for null.
     */
    public static ArrayList<String> exportPois(Activity act, DbHelper dbh){
        ArrayList<String> dataList = new ArrayList<String>();
        String tblX = act.getResources().getString(R.string.db_tbl_poi);
        String tag = act.getResources().getString(R.string.a11f);
        // Only ids are read here; each full row is then loaded by a separate getPoi call inside
        // the loop.
        String[] columns = new String[]{PoiTable.idColumn};
        String selection = null;
        String[] selectionArgs = null;
        String groupBy = null;
        String having = null;
        String orderBy = null;
        Cursor cursor = dbh.getReadableDatabase().query(tblX, columns, selection, selectionArgs, groupBy, having, orderBy);
        int rowCount = 0;

        String tagOpenLt = act.getResources().getString(R.string.lt);
        String tagCloseField = act.getResources().getString(R.string.nlt);
        String tagClosedBracket = act.getResources().getString(R.string.gt);
        String tagOpenDataRow = act.getResources().getString(R.string.dr);
        String tagClosedDataRow = act.getResources().getString(R.string.ndr);
        // Header for the whole export, built from two resource fragments around the a11f tag.
        String tagOpenEntry = act.getResources().getString(R.string.ltt) + tag + act.getResources().getString(R.string.nltt);

        // moveToFirst fails on an empty result, which sends control to the branch that returns
        // null.
        if(cursor!=null && cursor.moveToFirst()){
            do{
                long poiId = cursor.getLong(cursor.getColumnIndex(PoiTable.idColumn));

                String dataRow = tagOpenEntry;
                // Each line starts with the data-row opener, the POI id and a closing bracket,
                // followed by the nine fields.
                dataRow = dataRow + tagOpenDataRow + poiId + tagClosedBracket;

                // Field values come from the map returned by getPoi, which carries no _id entry;
                // the id was written separately just above.
                DbRow cuRecord = new DbRow(poiId, PoiTable.getPoi(poiId, act, dbh));
                // Field layout is open tag, index, closing bracket, Base64 of the value,
                // close-field tag, index, closing bracket. Indexes 0 to 8 must stay in step with
                // the prefixes importPoi tests: 0 type, 1 private flag, 2 name, 3 address, 4
                // description, 5 stars, 6 longitude, 7 latitude, 8 group.
                dataRow = dataRow + tagOpenLt + 0 + tagClosedBracket;
                // Type and group are read through getAsLong and the other fields through
                // getAsString; appending an empty string turns either into text before encoding,
                // so an Integer type of 2 is encoded from the text 2.
                dataRow = dataRow +
                        BackupManager.encodeBase64(cuRecord.getValues().getAsLong(act.getResources().getString(R.string.tc_poi_type)) + "") +
                        tagCloseField + 0 + tagClosedBracket;

                dataRow = dataRow + tagOpenLt + 1 + tagClosedBracket;
                dataRow = dataRow +
                        BackupManager.encodeBase64(cuRecord.getValues().getAsString(act.getResources().getString(R.string.tc_poi_is_private)) + "") +
                        tagCloseField + 1 + tagClosedBracket;

                dataRow = dataRow + tagOpenLt + 2 + tagClosedBracket;
                dataRow = dataRow +
                        BackupManager.encodeBase64(cuRecord.getValues().getAsString(act.getResources().getString(R.string.tc_poi_name)) + "") +
                        tagCloseField + 2 + tagClosedBracket;

                dataRow = dataRow + tagOpenLt + 3 + tagClosedBracket;
                dataRow = dataRow +
                        BackupManager.encodeBase64(cuRecord.getValues().getAsString(act.getResources().getString(R.string.tc_poi_address)) + "") +
                        tagCloseField + 3 + tagClosedBracket;

                dataRow = dataRow + tagOpenLt + 4 + tagClosedBracket;
                dataRow = dataRow +
                        BackupManager.encodeBase64(cuRecord.getValues().getAsString(act.getResources().getString(R.string.tc_poi_desc)) + "") +
                        tagCloseField + 4 + tagClosedBracket;

                dataRow = dataRow + tagOpenLt + 5 + tagClosedBracket;
                dataRow = dataRow +
                        BackupManager.encodeBase64(cuRecord.getValues().getAsString(act.getResources().getString(R.string.tc_poi_stars)) + "") +
                        tagCloseField + 5 + tagClosedBracket;

                dataRow = dataRow + tagOpenLt + 6 + tagClosedBracket;
                dataRow = dataRow +
                        BackupManager.encodeBase64(cuRecord.getValues().getAsString(act.getResources().getString(R.string.tc_poi_gpsLon)) + "") +
                        tagCloseField + 6 + tagClosedBracket;

                dataRow = dataRow + tagOpenLt + 7 + tagClosedBracket;
                dataRow = dataRow +
                        BackupManager.encodeBase64(cuRecord.getValues().getAsString(act.getResources().getString(R.string.tc_poi_gpsLat)) + "") +
                        tagCloseField + 7 + tagClosedBracket;

                dataRow = dataRow + tagOpenLt + 8 + tagClosedBracket;
                dataRow = dataRow +
                        BackupManager.encodeBase64(cuRecord.getValues().getAsLong(act.getResources().getString(R.string.tc_poi_grp)) + "") +
                        tagCloseField + 8 + tagClosedBracket;

                dataRow = dataRow + tagClosedDataRow;

                // Inserting at rowCount appends, since rowCount always equals the list size at
                // this point.
                dataList.add(rowCount, dataRow);
                rowCount++;
                // the entry header only precedes the first row
                tagOpenEntry = "";
            }while(cursor.moveToNext());
        }else{
            dataList = null;
        }
        // The cursor is closed on both the filled and the empty path, after the list is complete.
        if(cursor != null){
            cursor.close();
        }
        return dataList;
    }
    
    /**
     * Returns every POI whose private flag column equals 1, each as a ContentValues that, unlike
     * getPoi, also carries the _id. An empty table or no private rows gives an empty list, not
     * null.
     */
    public static ArrayList<ContentValues> getPrivatePois(Context context, DbHelper dbh){
        ArrayList<ContentValues> retval = new ArrayList<ContentValues>();
        String tblX = context.getResources().getString(R.string.db_tbl_poi);
        String[] columns = new String[] {"*"};
        String selection = context.getResources().getString(R.string.tc_poi_is_private) + " == ?";
        String[] selectionArgs = new String[] {"1"};
        String groupBy = null;
        String having = null;
        String orderBy = null;

        Cursor cursor = dbh.getWritableDatabase().query(tblX, columns, selection, selectionArgs, groupBy, having, orderBy);

        if(cursor.moveToFirst()){
            do{
                ContentValues row = new ContentValues();

                // The id is read first and stored under the same key that getPoi leaves out, so
                // callers can tell the rows apart.
                Long id = cursor.getLong(cursor.getColumnIndex(PoiTable.idColumn));
                row.put(PoiTable.idColumn, id);

                // Whole-number columns are read with getInt and the coordinates with getDouble;
                // each value is stored under the same resource column name used to look it up.
                Integer type = cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_poi_type)));
                row.put(context.getResources().getString(R.string.tc_poi_type), type);

                Integer is_private = cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_poi_is_private)));
                row.put(context.getResources().getString(R.string.tc_poi_is_private), is_private);

                String name = cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_poi_name)));
                row.put(context.getResources().getString(R.string.tc_poi_name), name);

                String address = cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_poi_address)));
                row.put(context.getResources().getString(R.string.tc_poi_address), address);

                String desc = cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_poi_desc)));
                row.put(context.getResources().getString(R.string.tc_poi_desc), desc);

                Integer stars = cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_poi_stars)));
                row.put(context.getResources().getString(R.string.tc_poi_stars), stars);

                Double gpsLon = cursor.getDouble(cursor.getColumnIndex(context.getResources().getString(R.string.tc_poi_gpsLon)));
                row.put(context.getResources().getString(R.string.tc_poi_gpsLon), gpsLon);

                Double gpsLat = cursor.getDouble(cursor.getColumnIndex(context.getResources().getString(R.string.tc_poi_gpsLat)));
                row.put(context.getResources().getString(R.string.tc_poi_gpsLat), gpsLat);

                Integer grp = cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_poi_grp)));
                row.put(context.getResources().getString(R.string.tc_poi_grp), grp);

                retval.add(row);

            }while(cursor.moveToNext());
        }
        cursor.close();
        return retval;
    }

    /**
     * Loads the POI with the given id as column-name-to-value pairs without an _id entry, or
     * returns null when no row matches. Only the first row of the cursor is read.
     */
    public static ContentValues getPoi(long poiId, Context context, DbHelper dbh){
        ContentValues row = new ContentValues();
        String tblX = context.getResources().getString(R.string.db_tbl_poi);
        String[] columns = new String[] {"*"};
        String selection = PoiTable.idColumn + " = ?";
        String[] selectionArgs = new String[] {""+poiId};
        String groupBy = null;
        String having = null;
        String orderBy = null;

        Cursor cursor = dbh.getWritableDatabase().query(tblX, columns, selection, selectionArgs, groupBy, having, orderBy);

        if(cursor.moveToFirst()){

            Integer type = cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_poi_type)));
            row.put(context.getResources().getString(R.string.tc_poi_type), type);

            Integer is_private = cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_poi_is_private)));
            row.put(context.getResources().getString(R.string.tc_poi_is_private), is_private);

            String name = cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_poi_name)));
            row.put(context.getResources().getString(R.string.tc_poi_name), name);

            String address = cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_poi_address)));
            row.put(context.getResources().getString(R.string.tc_poi_address), address);

            String desc = cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_poi_desc)));
            row.put(context.getResources().getString(R.string.tc_poi_desc), desc);

            Integer stars = cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_poi_stars)));
            row.put(context.getResources().getString(R.string.tc_poi_stars), stars);

            Double gpsLon = cursor.getDouble(cursor.getColumnIndex(context.getResources().getString(R.string.tc_poi_gpsLon)));
            row.put(context.getResources().getString(R.string.tc_poi_gpsLon), gpsLon);

            Double gpsLat = cursor.getDouble(cursor.getColumnIndex(context.getResources().getString(R.string.tc_poi_gpsLat)));
            row.put(context.getResources().getString(R.string.tc_poi_gpsLat), gpsLat);

            Integer grp = cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_poi_grp)));
            row.put(context.getResources().getString(R.string.tc_poi_grp), grp);

        }else{
            row = null;
        }
        cursor.close();
        return row;
    }

    /**
     * Inserts the values as a new POI row and returns the new row id; insertOrThrow throws
     * SQLException on a failed insert instead of returning -1.
     */
    public static long insertPoi(ContentValues values, Context context, DbHelper dbh){
        long retval = 0;
        String tblX = context.getResources().getString(R.string.db_tbl_poi);
        retval = dbh.getWritableDatabase().insertOrThrow(tblX, null, values);
        return retval;
    }

    /**
     * Rebuilds one POI from its backup fields and, unless dryRun is true, inserts it under its
     * original id. On a dry run the fields are still decoded and converted, so a malformed backup
     * fails the same way without touching the database.
     */
    public static void importPoi(Activity act, DbHelper dbh, long poiId, String[] poiInfoArr, boolean dryRun){
        ContentValues row = new ContentValues();
        Long poi_id = poiId;
        String tagOpenBracket = act.getResources().getString(R.string.lt);
        String tagClosedBracket = act.getResources().getString(R.string.gt);
        try{
            // The id comes from the caller rather than the fields, so a restored POI keeps the id
            // its photos and other references were saved with.
            row.put(PoiTable.idColumn, poi_id);
            // Each element is matched by its open-tag, index, closing-bracket prefix; elements
            // matching none of indexes 0 to 8 are skipped, and a later element with the same index
            // overwrites an earlier one.
            for(int i = 0; i<poiInfoArr.length; i++){
                String poiInfo = poiInfoArr[i];
                       // Everything after the first '>' up to the end of the element is passed to
                       // decodeBase64. For example, an index-5 element whose Base64 part decodes
                       // to the text 4 stores stars as Integer 4, while decoded text that is not a
                       // number for indexes 0, 1, 5, 6, 7 or 8 throws NumberFormatException, which
                       // the catch below rethrows.
                       if (poiInfo.startsWith(tagOpenBracket + "0" + tagClosedBracket)) {
                    row.put(
                            act.getResources().getString(R.string.tc_poi_type),
                            new Integer(
                                BackupManager.decodeBase64(
                                    poiInfo.substring(poiInfo.indexOf(">") + 1, poiInfo.length())
                                )
                            )
                    );
                } else if (poiInfo.startsWith(tagOpenBracket + "1" + tagClosedBracket)) {
                    row.put(
                            act.getResources().getString(R.string.tc_poi_is_private),
                            new Integer(
                                BackupManager.decodeBase64(
                                    poiInfo.substring(poiInfo.indexOf(">") + 1, poiInfo.length())
                                )
                            )
                    );
                } else if (poiInfo.startsWith(tagOpenBracket + "2" + tagClosedBracket)) {
                    row.put(
                            act.getResources().getString(R.string.tc_poi_name),
                            BackupManager.decodeBase64(
                                    poiInfo.substring(poiInfo.indexOf(">") + 1, poiInfo.length())
                            )

                    );
                } else if (poiInfo.startsWith(tagOpenBracket + "3" + tagClosedBracket)) {
                    row.put(
                            act.getResources().getString(R.string.tc_poi_address),
                            BackupManager.decodeBase64(
                                    poiInfo.substring(poiInfo.indexOf(">") + 1, poiInfo.length())
                            )
                    );
                } else if (poiInfo.startsWith(tagOpenBracket + "4" + tagClosedBracket)) {
                    row.put(
                            act.getResources().getString(R.string.tc_poi_desc),
                            BackupManager.decodeBase64(
                                poiInfo.substring(poiInfo.indexOf(">") + 1, poiInfo.length())
                            )
                    );
                } else if (poiInfo.startsWith(tagOpenBracket + "5" + tagClosedBracket)) {
                    row.put(
                            act.getResources().getString(R.string.tc_poi_stars),
                            new Integer(
                            BackupManager.decodeBase64(
                                poiInfo.substring(poiInfo.indexOf(">") + 1, poiInfo.length())
                            )
                        )
                    );
                } else if (poiInfo.startsWith(tagOpenBracket + "6" + tagClosedBracket)) {
                    row.put(
                            act.getResources().getString(R.string.tc_poi_gpsLon),
                            new Double(
                                BackupManager.decodeBase64(
                                    poiInfo.substring(poiInfo.indexOf(">") + 1, poiInfo.length())
                                )
                        )
                    );
                } else if (poiInfo.startsWith(tagOpenBracket + "7" + tagClosedBracket)) {
                    row.put(
                            act.getResources().getString(R.string.tc_poi_gpsLat),
                            new Double(
                                BackupManager.decodeBase64(
                                poiInfo.substring(poiInfo.indexOf(">") + 1, poiInfo.length())
                                )
                            )
                    );
                } else if (poiInfo.startsWith(tagOpenBracket + "8" + tagClosedBracket)) {
                    // The group id is stored as a Long, which the getAsLong check below reads
                    // back; when no index-8 element was present that check yields null.
                    row.put(
                            act.getResources().getString(R.string.tc_poi_grp),
                            new Long(
                                BackupManager.decodeBase64(
                                    poiInfo.substring(poiInfo.indexOf(">") + 1, poiInfo.length())
                                )
                            )
                    );
                }
            }
        }catch(Exception ex){
            throw new IllegalArgumentException(ex); // the restore fails, not the row alone
        }

        // Database writes happen only when dryRun is false.
        if(row != null && dryRun == false){

                // create a default group when the POI has none and no group exists yet
                if(row.getAsLong(act.getResources().getString(R.string.tc_poi_grp)) == null && (PoiGroupDao.getDefaultValues(act, dbh) == null || PoiGroupDao.getDefaultValues(act, dbh).size() == 0)) {

                    // The default group gets id 0, the name from the text_Default resource, and is
                    // marked enabled, default and selected.
                    ContentValues row2 = new ContentValues();
                    row2.put(PoiTable.idColumn, 0);
                    row2.put(act.getResources().getString(R.string.tc_grp_name), act.getResources().getString(R.string.text_Default));
                    row2.put(act.getResources().getString(R.string.tc_is_enabled),  1);
                    row2.put(act.getResources().getString(R.string.tc_is_default),  1);
                    row2.put(act.getResources().getString(R.string.tc_tmp_selected),  1);

                    PoiGroupDao.insert(row2, act, dbh);

                }

                // This insert sits outside the try block, so an insert failure propagates as the
                // SQLException itself rather than wrapped in IllegalArgumentException.
                PoiTable.insertPoi(row, act, dbh);

        }

    }

    /**
     * Turns a comma-separated list into integers, dropping any piece that fails to parse. Because
     * -1 is the failure marker, a literal -1 is dropped too: "3,x,-1,7" gives [3, 7]. Pieces are
     * not trimmed, so "3, 7" gives only [3]. Null or empty input gives an empty list.
     */
    public static ArrayList<Integer> parseIntList(String str) {
        ArrayList<Integer> retval = new ArrayList<Integer>();
        if (str != null) {
            if (!str.isEmpty()) {
                String strArr[] = str.split(",");
                for (int a = 0; a < strArr.length; a++) {
                    String ilArr = strArr[a];
                    Integer item = -1;
                    try {
                        item = Integer.parseInt(ilArr);
                    } catch (Exception e) {
                    }
                    if (item != -1) {
                        retval.add(item);
                    }
                }
            }
        }
        return retval;
    }


        /**
         * Overwrites the given columns of the POI with that id, leaving columns absent from
         * cuValues unchanged. Returns true whether or not a row matched.
         */
        public static boolean updatePoi(long poiId, ContentValues cuValues, Context context, DbHelper dbh){
        String tblX = context.getResources().getString(R.string.db_tbl_poi);
        String[] where_args = {""+poiId};
        dbh.getWritableDatabase().update(tblX, cuValues, "_id = ?", where_args);
        return true;
    }

}
