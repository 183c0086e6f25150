package app.backup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import gmin.app.p2proadinfo.free.R;

import java.util.ArrayList;

/**
 * Static helpers for the map zip table. Each row carries a tmp_selected flag, and at most one row
 * should have it set to 1.
 */
public class MapZipTable {
	static String idColumn = "_id";
	
	/**
	 * Clears the selected flag on every row.
	 */
	public static void clearSelection(Context c, DbHelper dbHelper) {
	    String tableName = c.getResources().getString(R.string.db_tbl_mapzip);
	    ContentValues dataRow = new ContentValues();
		dataRow.put(c.getResources().getString(R.string.tc_tmp_selected), 0);
		dbHelper.getWritableDatabase().update(
		      tableName,
		      dataRow,
		      null,
		      null);
		return;
	}

	public static boolean deleteAll(Context c, DbHelper dbHelper) {
	    String tableName = c.getResources().getString(R.string.db_tbl_mapzip);
		int deletedCount = 0;
	    deletedCount = dbHelper.getWritableDatabase().delete(tableName, null, null);
	    boolean ret = (deletedCount >= 0);
	    return ret;
	}
	
	/**
	 * Returns file name, directory, size in bytes, enabled flag and selected flag for one id, or
	 * null when no row matches.
	 */
	public static ContentValues getValuesById(long eid, Context c, DbHelper dbHelper) {
		ContentValues dbRow = new ContentValues();
	    String tableName = c.getResources().getString(R.string.db_tbl_mapzip);
	    Cursor cursor = null;
	    String[] projection = {
	    		"*"
			};
	    String selection = idColumn + " = ?";
		String[] selectionArgs = { eid + "" };
		cursor = dbHelper.getWritableDatabase().query(
		    tableName,  // The table to query
		    projection,             // The columns to return
		    selection,              // The columns for the WHERE clause
		    selectionArgs,          // The values for the WHERE clause
		    null,                   // don't group the rows
		    null,                   // don't filter by row groups
		    null,                   // The sort order
		    null
		    );
	    if (cursor != null) {
			if (cursor.moveToFirst()) {
				dbRow.put(c.getResources().getString(R.string.tc_fname),
						cursor.getString(cursor.getColumnIndex(c.getResources().getString(R.string.tc_fname))));
				dbRow.put(c.getResources().getString(R.string.tc_directory),
						cursor.getString(cursor.getColumnIndex(c.getResources().getString(R.string.tc_directory))));
				dbRow.put(c.getResources().getString(R.string.tc_fsize_bytes),
						cursor.getLong(cursor.getColumnIndex(c.getResources().getString(R.string.tc_fsize_bytes))));
				dbRow.put(c.getResources().getString(R.string.tc_is_enabled),
						cursor.getInt(cursor.getColumnIndex(c.getResources().getString(R.string.tc_is_enabled))));
				dbRow.put(c.getResources().getString(R.string.tc_tmp_selected),
						cursor.getInt(cursor.getColumnIndex(c.getResources().getString(R.string.tc_tmp_selected))));
			} else {
				dbRow = null;
			}
	    } else {
	    	dbRow = null;
	    }
	    if (cursor != null) {
	    	cursor.close();
	    }
	    return dbRow;
	}
	
	/**
	 * Lists all entries sorted by file name, ignoring case. Each entry is loaded with a separate
	 * query, and an empty table gives an empty list.
	 */
	public static ArrayList<DbRow> getAllEntries(Context c, DbHelper dbHelper) {
	    ArrayList<DbRow> cList = new ArrayList<DbRow>();
	    String tableName = c.getResources().getString(R.string.db_tbl_mapzip);
	    Cursor cursor = null;
	    String[] projection = { idColumn };
	    String orderBy = c.getResources().getString(R.string.tc_fname) +
	    		" COLLATE NOCASE";
		cursor = dbHelper.getWritableDatabase().query(
		    tableName,  // The table to query
		    projection,             // The columns to return
		    null,              // The columns for the WHERE clause
		    null,          // The values for the WHERE clause
		    null,                   // don't group the rows
		    null,                   // don't filter by row groups
		    orderBy,                   // The sort order
		    null
		    );
		long eid = 0;
	    int i = 0;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
			    do {
				    eid = cursor.getLong(cursor.getColumnIndex(idColumn));
				    DbRow dbRow = new DbRow(eid, MapZipTable.getValuesById(eid, c, dbHelper));
					cList.add(i++, dbRow);
			    } while (cursor.moveToNext());
			}
		}
	    if (cursor != null) {
	    	cursor.close();
	    }
	    return cList;
	}
	
	/**
	 * Returns the id of a selected row, or -1 when none is selected.
	 */
	public static long getSelectedId(Context c, DbHelper dbHelper) {
		long selectedId = -1;
	    String tableName = c.getResources().getString(R.string.db_tbl_mapzip);
	    // choose the selected elements
		String selection =
				c.getResources().getString(R.string.tc_tmp_selected) + " = ?";
		String[] selectionArgs = { "1" };
	    Cursor cursor = null;
	    String[] projection = {
	    		idColumn
			};
		cursor = dbHelper.getWritableDatabase().query(
		    tableName,  // The table to query
		    projection,             // The columns to return
		    selection,              // The columns for the WHERE clause
		    selectionArgs,          // The values for the WHERE clause
		    null,                   // don't group the rows
		    null,                   // don't filter by row groups
		    null,                   // The sort order
		    null
		    );
		if (cursor != null) {
			if (cursor.moveToFirst()) {
			    // If several rows were flagged, the first one returned wins, and no sort order is
			    // set.
			    selectedId = cursor.getLong(cursor.getColumnIndex(MapZipTable.idColumn));
			}
		}
	    if (cursor != null) {
	    	cursor.close();
	    }
	    return selectedId;
	}
	
	/**
	 * Returns -1 on any insert failure, so callers get no exception to handle.
	 */
	public static long insert(ContentValues dbRow, Context c, DbHelper dbHelper) {
	    String tableName = c.getResources().getString(R.string.db_tbl_mapzip);
	    // Insert the new row, returning the primary key value of the new row
		long newRowId = -1;
		try {
		    newRowId = dbHelper.getWritableDatabase().insertOrThrow(tableName, null, dbRow);
		} catch (Exception e) {
			newRowId = -1;
		}
	    return newRowId;
	}
	
	/**
	 * Clears every selection and then flags the given id, so afterwards at most that one row is
	 * selected. An unknown id leaves nothing selected.
	 */
	public static void selectById(long id, Context c, DbHelper dbHelper) {
	    String tableName = c.getResources().getString(R.string.db_tbl_mapzip);
	    // clear any previous selection
	    ContentValues dbRow = new ContentValues();
	    dbRow.put(c.getResources().getString(R.string.tc_tmp_selected), 0);
	    dbHelper.getWritableDatabase().update(
	    		tableName,
	    		dbRow,
	    		null,
		    null);
		// filter by id
		String selection =
				idColumn + " = ?";
		String[] selectionArgs = { id+"" };
		// mark the selected element
		dbRow.clear();
	    dbRow.put(c.getResources().getString(R.string.tc_tmp_selected), 1);
		// The two updates are separate statements, so a failure here leaves no row selected.
		dbHelper.getWritableDatabase().update(
				tableName,
				dbRow,
				selection,
				selectionArgs);
		return;
	}
	
	/**
	 * Returns true only when at least one row was changed.
	 */
	public static boolean updateById(long id, ContentValues dbRow, Context c, DbHelper dbHelper) {
	    String tableName = c.getResources().getString(R.string.db_tbl_mapzip);
		String whereClause = idColumn + " = ?";
		String[] whereArgs = { id + "" };
		int updated = dbHelper.getWritableDatabase().update(
				tableName,
				dbRow,
				whereClause,
		        whereArgs);
		return (updated > 0);
	}
}
