/*
 * Static helpers that read and write one SQLite event table through a DbHelper, with the table and
 * column names all taken from string resources. upsertEvent checks the persistent events of the
 * same type for one lying within 5 metres of the new position, updates that row if found and
 * inserts a new row otherwise. serializeAll and importEvent form a matching pair for backup: each
 * row becomes text holding its id and five Base64-encoded fields tagged 0 to 4, and importEvent
 * reads those tags back into a row. The remaining methods count, load, update and delete rows by
 * id or by event type.
 */
package app.backup;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.provider.BaseColumns;

import gmin.app.p2proadinfo.free.R;

import java.util.ArrayList;

public class EventTable {
	/**
	 * Key column used by every id lookup here; it is the same name as BaseColumns._ID, which
	 * deleteById uses instead.
	 */
	static String idColumn = "_id";
	
	/**
	 * Returns the id of the row written, or -1 in the error branch; insertOrThrow propagates SQL
	 * failures as exceptions instead of returning -1.
	 */
	public static long upsertEvent(Context c, DbHelper dbHelper, int eventType, double gpsLon, double gpsLat, long ts) {
	    String tableName = c.getResources().getString(R.string.db_tbl_event);
	    Cursor cursor = null;
	    String[] projection = {
	    		"*"
			};
	    String selection = c.getResources().getString(
	    		R.string.tc_event_persistance) + " = ? AND " +
	    		c.getResources().getString(R.string.tc_event_type) + " = ? ";
		// Only rows with persistence 1 and the same type are candidates for merging, so
		// non-persistent rows never absorb a new event.
		String[] selectionArgs = { "1", ""+eventType };
		cursor = dbHelper.getWritableDatabase().query(
		    tableName,  // The table to query
		    projection,            // The array of columns to return (pass null to get all)
		    selection,              // The columns for the WHERE clause
		    selectionArgs,          // The values for the WHERE clause
		    null,                   // don't group the rows
		    null,                   // don't filter by row groups
		    null,                   // The sort order
		    null
		    );
	    
	    long eid = -1;
	    boolean doesExist = false;
	    // dLoc holds the new position, while cLoc is reused for each stored row so that no
	    // Location is allocated inside the loop.
	    Location cLoc = new Location(LocationManager.GPS_PROVIDER);
	    Location dLoc = new Location(LocationManager.GPS_PROVIDER);
	    dLoc.setLatitude(gpsLat);
	    dLoc.setLongitude(gpsLon);
	    if (cursor.moveToFirst()) {
	    	do {
	    		eid = cursor.getLong(cursor.getColumnIndex(idColumn));
	    		@SuppressWarnings("unused")
	    		long tmpTs =
	    				cursor.getLong(cursor.getColumnIndex(
	    				c.getResources().getString(R.string.tc_event_ts)));
	    		cLoc.setLatitude(cursor.getDouble(cursor.getColumnIndex(
	    				c.getResources().getString(R.string.tc_event_gpsLat))));
	    		cLoc.setLongitude(cursor.getDouble(cursor.getColumnIndex(
	    				c.getResources().getString(R.string.tc_event_gpsLon))));
	    		// Location.distanceTo gives metres, so a point 0.00003 degrees of latitude away
	    		// (about 3.3 m) counts as the same event, while 0.0001 degrees (about 11 m) does
	    		// not; the first match wins and its id stays in eid.
	    		double d = dLoc.distanceTo(cLoc);
	    		if (d < 5.0) {
	    			doesExist = true;
	    			break;
	    		}
	    	} while (cursor.moveToNext());
	    }
	    // The cursor is closed before any write, so the insert or update below does not run while
	    // the query is still open.
	    cursor.close();
	    
	    ContentValues dataRow = new ContentValues();
		dataRow.put(c.getResources().getString(R.string.tc_event_persistance), 1);
		dataRow.put(c.getResources().getString(R.string.tc_event_type), eventType);
		dataRow.put(c.getResources().getString(R.string.tc_event_gpsLon), gpsLon);
		dataRow.put(c.getResources().getString(R.string.tc_event_gpsLat), gpsLat);
		dataRow.put(c.getResources().getString(R.string.tc_event_ts), ts);
		// Every upsert, whether insert or update, pushes the next-show time to one hour (3,600,000
		// ms) from now, based on the wall clock rather than ts.
		dataRow.put(c.getResources().getString(R.string.tc_event_nextshow_min_ts), 
				System.currentTimeMillis() + (long) (1 * 60 * 60 * 1000) /* +1 hour */ );
	    
		// On a match the existing row is overwritten with the new coordinates and ts, so a merged
		// event moves to the latest reported position.
		if (!doesExist) {
			return dbHelper.getWritableDatabase().insertOrThrow(tableName, null, dataRow);
		} else {
			if (eid != -1) {
				// update event
				String whereClause = idColumn + " = ? AND " +
			    		c.getResources().getString(R.string.tc_event_persistance) + " = ? AND " +
			    		c.getResources().getString(R.string.tc_event_type) + " = ? ";
				// The id, persistence and type are repeated in the WHERE clause, so the update
				// only lands if the matched row still has the same persistence and type.
				String[] whereArgs = { ""+eid, "1", ""+eventType };
				dbHelper.getWritableDatabase().update(
						tableName,
						dataRow,
						whereClause,
						whereArgs);
				return eid;
			} else {
				return -1; // error
			}
		}
	}
	
	/**
	 * Deleting with a null WHERE clause removes every row of the table in a single call.
	 */
	public static boolean deleteAll(Activity a, DbHelper dbHelper) {
	    String tableName = a.getResources().getString(R.string.db_tbl_event);
		int deletedCount = 0;
	    deletedCount = dbHelper.getWritableDatabase().delete(tableName, null, null);
	    boolean ret = (deletedCount >= 0);
	    return ret;
	}
	
	/**
	 * Counts by stepping the cursor over the matching ids one at a time, and returns 0 when no row
	 * has the type.
	 */
	public static int countByType(int eventType, Context c, DbHelper dbHelper) {
		int ret = 0;
	    String tableName = c.getResources().getString(R.string.db_tbl_event);
	    String selection =	c.getResources().getString(R.string.tc_event_type) + " = ?";
		String[] selectionArgs = { eventType + "" };
		String[] projection = { "_id" };
		Cursor cursor = dbHelper.getWritableDatabase().query(
		    tableName,  // The table to query
		    projection,            // The array of columns to return (pass null to get all)
		    selection,              // The columns for the WHERE clause
		    selectionArgs,          // The values for the WHERE clause
		    null,                   // don't group the rows
		    null,                   // don't filter by row groups
		    null,                   // The sort order
		    null
		    );
	    if (cursor.moveToFirst()) {
	    	do {
	    		ret++;
	    	} while (cursor.moveToNext());
	    }
	    cursor.close();
		return ret;
	}
	
	/**
	 * Returns true whatever number of rows matched, including none.
	 */
	public static boolean deleteByType(int eventType, Context c, DbHelper dbHelper) {
	    String tableName = c.getResources().getString(R.string.db_tbl_event);
	    String selection =	c.getResources().getString(R.string.tc_event_type) + " = ?";
		String[] selectionArgs = { eventType + "" };
		dbHelper.getWritableDatabase().delete(tableName, selection, selectionArgs);
		return true;
	}
	
	/**
	 * Returns true whether or not a row with this id existed.
	 */
	public static boolean deleteById(long eid, Context c, DbHelper dbHelper) {
	    String tableName = c.getResources().getString(R.string.db_tbl_event);
	    String selection =	BaseColumns._ID + " = ?";
		String[] selectionArgs = { eid + "" };
		dbHelper.getWritableDatabase().delete(tableName, selection, selectionArgs);
		return true;
	}
	
	/**
	 * Builds one string per row in cursor order, and returns null rather than an empty list when
	 * the table is empty or the query gives no cursor.
	 */
	public static ArrayList<String> serializeAll(Activity a, DbHelper dbHelper) {
		ArrayList<String> srzList = new ArrayList<String>();
	    String tableName = a.getResources().getString(R.string.db_tbl_event);
	    String tableTag = a.getResources().getString(R.string.a10f);
	    Cursor cursor = null;
	    // Only ids are queried here; the field values of each row come from a separate
	    // getValuesById lookup for that id.
	    String[] projection = { idColumn };
		cursor = dbHelper.getReadableDatabase().query(
		    tableName,  // The table to query
		    projection,            // The array of columns to return (pass null to get all)
		    null,              // The columns for the WHERE clause
		    null,          // The values for the WHERE clause
		    null,                   // don't group the rows
		    null,                   // don't filter by row groups
		    null,                   // The sort order
		    null
		    );
	    String lt = a.getResources().getString(R.string.lt);
	    String nlt = a.getResources().getString(R.string.nlt);
	    String gt = a.getResources().getString(R.string.gt);
	    String dr = a.getResources().getString(R.string.dr);
	    String ndr = a.getResources().getString(R.string.ndr);
	    String ltt = a.getResources().getString(R.string.ltt);
	    String nltt = a.getResources().getString(R.string.nltt);
	    String tmp = "";
	    // The table tag is placed only at the start of the first row's string, so later strings
	    // carry just their own row markup.
	    tmp += ltt + tableTag + nltt;
	    long id = 0;
	    
	    int i = 0;
	    
		if (cursor != null) {
			if (cursor.moveToFirst()) {
			    // For a row with id 7 the record opens as dr, then "7", then gt, followed by the
			    // five tagged fields and a closing ndr.
			    id = cursor.getLong(cursor.getColumnIndex(idColumn));
			    tmp += dr + id + gt;
				
			    DbRow dbRow =
			    		new DbRow(id, EventTable.getValuesById(id, a, dbHelper));
			    
				String col = a.getResources().getString(R.string.tc_event_type);
				if (col != null) {
					// Field tags 0 to 4 stand for type, latitude, longitude, ts and persistence,
					// and importEvent matches on these same numbers; the next-show time is not
					// written.
					String varName = "0";
					tmp += lt + varName + gt
							+ BackupManager.encodeBase64("" + dbRow.getValues().getAsInteger(col))
							+ nlt + varName + gt;
				}

				col = a.getResources().getString(R.string.tc_event_gpsLat);
				if (col != null) {
					String varName = "1";
					tmp += lt + varName + gt
							+ BackupManager.encodeBase64("" + dbRow.getValues().getAsDouble(col))
							+ nlt + varName + gt;
				}

				col = a.getResources().getString(R.string.tc_event_gpsLon);
				if (col != null) {
					String varName = "2";
					tmp += lt + varName + gt
							+ BackupManager.encodeBase64("" + dbRow.getValues().getAsDouble(col))
							+ nlt + varName + gt;
				}

				col = a.getResources().getString(R.string.tc_event_ts);
				if (col != null) {
					String varName = "3";
					tmp += lt + varName + gt
							+ BackupManager.encodeBase64("" + dbRow.getValues().getAsLong(col))
							+ nlt + varName + gt;
				}

				col = a.getResources().getString(R.string.tc_event_persistance);
				if (col != null) {
					String varName = "4";
					tmp += lt + varName + gt
							+ BackupManager.encodeBase64("" + dbRow.getValues().getAsInteger(col))
							+ nlt + varName + gt;
				}

				tmp += ndr;
				
				// The index i grows with each row, so each add appends at the end of the list.
				srzList.add(i++, tmp);
				
				// The loop repeats the first row's encoding for every remaining row, without the
				// table header.
				while (cursor.moveToNext()) {
					tmp = "";
				    id = cursor.getLong(cursor.getColumnIndex(idColumn));
				    tmp += dr + id + gt;
				    
				    // retrieve all related data
				    dbRow = new DbRow(id, EventTable.getValuesById(id, a, dbHelper));
				    
					String col1 = a.getResources().getString(R.string.tc_event_type);
					if (col1 != null) {
						String varName = "0";
						tmp += lt + varName + gt
								+ BackupManager.encodeBase64("" + dbRow.getValues().getAsInteger(col1))
								+ nlt + varName + gt;
					}

					col1 = a.getResources().getString(R.string.tc_event_gpsLat);
					if (col1 != null) {
						String varName = "1";
						tmp += lt + varName + gt
								+ BackupManager.encodeBase64("" + dbRow.getValues().getAsDouble(col1))
								+ nlt + varName + gt;
					}

					col1 = a.getResources().getString(R.string.tc_event_gpsLon);
					if (col1 != null) {
						String varName = "2";
						tmp += lt + varName + gt
								+ BackupManager.encodeBase64("" + dbRow.getValues().getAsDouble(col1))
								+ nlt + varName + gt;
					}

					col1 = a.getResources().getString(R.string.tc_event_ts);
					if (col1 != null) {
						String varName = "3";
						tmp += lt + varName + gt
								+ BackupManager.encodeBase64("" + dbRow.getValues().getAsLong(col1))
								+ nlt + varName + gt;
					}

					col1 = a.getResources().getString(R.string.tc_event_persistance);
					if (col1 != null) {
						String varName = "4";
						tmp += lt + varName + gt
								+ BackupManager.encodeBase64("" + dbRow.getValues().getAsInteger(col1))
								+ nlt + varName + gt;
					}

					tmp += ndr;
					
					srzList.add(i++, tmp);
				}
				
			} else {
				// Empty result: null tells the caller there was nothing to back up.
				srzList = null;
			}
		} else {
			srzList = null;
		}
		if (cursor != null) {
			cursor.close();
		}
		return srzList;
	}
	
	// retrieve all values
	public static ArrayList<ContentValues> loadAllValues(Context c, DbHelper dbHelper) {
	    // Returns one map per row in query order and returns an empty list, not null, when the
	    // table is empty.
	    ArrayList<ContentValues> clist = new ArrayList<ContentValues>();
	    String tableName = c.getResources().getString(R.string.db_tbl_event);
	    Cursor cursor = null;
	    String[] projection = {
	    		"*"
			};
		
		cursor = dbHelper.getWritableDatabase().query(
		    tableName,  // The table to query
		    projection,             // The columns to return
		    null,              // The columns for the WHERE clause
		    null,          // The values for the WHERE clause
		    null,                   // don't group the rows
		    null,                   // don't filter by row groups
		    null,                   // The sort order
		    null
		    );
		
	    long eid = 0;
	    Location cLoc = new Location(LocationManager.GPS_PROVIDER);
	    if (cursor.moveToFirst()) {
	    	do {
	    		eid = cursor.getLong(cursor.getColumnIndex(idColumn));
	    		ContentValues tmpDbRow = new ContentValues();
	    		// Short keys ei, et, la, lo, ts and nst hold id, type, latitude, longitude, ts and
	    		// next-show time; persistence is not copied.
	    		tmpDbRow.put("ei", eid);
	    		
	    		tmpDbRow.put("et", cursor.getInt(cursor.getColumnIndex(
	    				c.getResources().getString(R.string.tc_event_type))));
		    	cLoc.setLatitude(cursor.getDouble(cursor.getColumnIndex(
		    			c.getResources().getString(R.string.tc_event_gpsLat))));
				tmpDbRow.put("la", cLoc.getLatitude());
				cLoc.setLongitude(cursor.getDouble(cursor.getColumnIndex(
						c.getResources().getString(R.string.tc_event_gpsLon))));
				tmpDbRow.put("lo", cLoc.getLongitude());
				tmpDbRow.put("ts", cursor.getLong(cursor.getColumnIndex(
						c.getResources().getString(R.string.tc_event_ts))));
				tmpDbRow.put("nst", cursor.getLong(cursor.getColumnIndex(
						c.getResources().getString(R.string.tc_event_nextshow_min_ts))));
				
				clist.add(tmpDbRow);
	    	} while (cursor.moveToNext());
	    }
	    cursor.close();
	    return clist;
	}
	
	/**
	 * Keys of the returned map are the resource column names, without _id; the method returns null
	 * when no row has this id.
	 */
	public static ContentValues getValuesById(long eid, Context c, DbHelper dbHelper) {
		ContentValues dbRow = new ContentValues();
	    String tableName = c.getResources().getString(R.string.db_tbl_event);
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
	    if (cursor.moveToFirst()) {
	    	// The id filter matches at most one row in the usual case; if more rows came back,
	    	// each later one would overwrite the same keys.
	    	do {
		    	dbRow.put(c.getResources().getString(R.string.tc_event_type),
		    			cursor.getInt(cursor.getColumnIndex(c.getResources().getString(R.string.tc_event_type))));
		    	dbRow.put(c.getResources().getString(R.string.tc_event_gpsLat),
		    			cursor.getDouble(cursor.getColumnIndex(c.getResources().getString(R.string.tc_event_gpsLat))));
		    	dbRow.put(c.getResources().getString(R.string.tc_event_gpsLon),
		    			cursor.getDouble(cursor.getColumnIndex(c.getResources().getString(R.string.tc_event_gpsLon))));
		    	dbRow.put(c.getResources().getString(R.string.tc_event_ts),
		    			cursor.getLong(cursor.getColumnIndex(c.getResources().getString(R.string.tc_event_ts))));
		    	dbRow.put(c.getResources().getString(R.string.tc_event_persistance),
		    			cursor.getInt(cursor.getColumnIndex(c.getResources().getString(R.string.tc_event_persistance))));
	    	} while (cursor.moveToNext());
	    } else {
	    	dbRow = null;
	    }
	    cursor.close();
	    return dbRow;
	}
	
	/**
	 * insertOrThrow raises an exception on failure instead of returning -1, so the result is
	 * always a real row id.
	 */
	public static long insertEvent(ContentValues dbRow, Context c, DbHelper dbHelper) {
	    String tableName = c.getResources().getString(R.string.db_tbl_event);
	    // Insert the new row, returning the primary key value of the new row
	    long newRowId = dbHelper.getWritableDatabase().insertOrThrow(tableName, null, dbRow);
	    return newRowId;
	}
	
	/**
	 * Rebuilds one row from the tagged strings of a backup record and inserts it under its
	 * original id unless dryRun is set; a dry run still parses every field, so bad data throws
	 * either way.
	 */
	public static void importEvent(Activity a, DbHelper dbHelper, long id,
			String rowStr[], boolean dryRun) {
		ContentValues dbRow = new ContentValues();
		String lt = a.getResources().getString(R.string.lt);
		String gt = a.getResources().getString(R.string.gt);
		
		try {
			// The stored _id is put explicitly, so restored rows keep the ids they had when
			// serialized.
			dbRow.put(idColumn, id);
			for (String rowStrElement : rowStr) {
				// The value is the text after the first '>' character up to the end of the
				// element, decoded from Base64 and parsed as the type of that column; elements
				// with an unknown tag are ignored.
				if (rowStrElement.startsWith(lt+"0"+gt)) { // tc_event_type
					dbRow.put(a.getResources().getString(R.string.tc_event_type),
							new Integer(BackupManager.decodeBase64(rowStrElement.substring(
									rowStrElement.indexOf(">") + 1, rowStrElement.length()))));
				} else if (rowStrElement.startsWith(lt+"1"+gt)) { // tc_event_gpsLat
					dbRow.put(a.getResources().getString(R.string.tc_event_gpsLat),
							new Double(BackupManager.decodeBase64(rowStrElement.substring(
									rowStrElement.indexOf(">") + 1, rowStrElement.length()))));
				} else if (rowStrElement.startsWith(lt+"2"+gt)) { // tc_event_gpsLon
					dbRow.put(a.getResources().getString(R.string.tc_event_gpsLon),
							new Double(BackupManager.decodeBase64(rowStrElement.substring(
									rowStrElement.indexOf(">") + 1, rowStrElement.length()))));
				} else if (rowStrElement.startsWith(lt+"3"+gt)) { // tc_event_ts
					dbRow.put(a.getResources().getString(R.string.tc_event_ts),
							new Long(BackupManager.decodeBase64(rowStrElement.substring(
									rowStrElement.indexOf(">") + 1, rowStrElement.length()))));
				} else if (rowStrElement.startsWith(lt+"4"+gt)) { // tc_event_persistance
					dbRow.put(a.getResources().getString(R.string.tc_event_persistance),
							new Integer(BackupManager.decodeBase64(rowStrElement.substring(
									rowStrElement.indexOf(">") + 1, rowStrElement.length()))));
				}
			}
		} catch (Exception e) {
			throw new IllegalArgumentException(e); // the restore fails, not the row alone
		}
		
		// Skipping the insert on a dry run lets a caller check a whole backup for parse errors
		// before writing anything.
		if ((dbRow != null) && (dryRun == false)) {
			insertEvent(dbRow, a, dbHelper);
		}
	}
	
	/**
	 * All columns present in dbRow overwrite the row with this id; returns true even when no row
	 * matched.
	 */
	public static boolean updateById(long eid, ContentValues dbRow, Context c, DbHelper dbHelper) {
	    String tableName = c.getResources().getString(R.string.db_tbl_event);
		String whereClause = idColumn + " = ?";
		String[] whereArgs = { eid + "" };
		dbHelper.getWritableDatabase().update(
				tableName,
				dbRow,
				whereClause,
		        whereArgs);
		return true;
	}
	
}
