/*
 * Reads, writes, deletes, backs up and restores rows of the photo table named by the
 * db_tbl_cuphoto string resource, with each row tied to a parent through its cuId column. Every
 * method is static, looks up table and column names from resources at call time, and works through
 * the DbHelper it is passed. The listing and backup methods first query only ids, then fetch each
 * row's columns through getValuesById. serializeAll writes the tagged Base64 text that
 * parseAndInsert reads back, so field numbers 0 to 3 must map to the same columns on both sides.
 */
package app.backup;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;

import gmin.app.p2proadinfo.free.R;

import java.util.ArrayList;

public class CuPhotoDao
{
	/**
	 * Primary key column used by every id-based query, update and delete here.
	 */
	static String idColumn = BaseColumns._ID;

	public static boolean deleteAll (Activity activity, DbHelper	dbHelper)
	{
		int deleted = 0;
		String tbl = activity.getResources().getString(R.string.db_tbl_cuphoto);
		deleted = dbHelper.getWritableDatabase().delete(tbl, null, null);
		// delete returns the count of removed rows, so this is true even for an already empty
		// table; a database error surfaces as an exception rather than false.
		return (deleted>=0);
	}

	
	public static void deleteByCuId(long cuid, Context context, DbHelper dbHelper)
	{
		// The files are removed first, while the rows still exist; PhotoStore is handed the
		// DbHelper, and the table delete only follows it.
		PhotoStore.deletePhotoFiles(cuid, context, dbHelper);
		String tbl = context.getResources().getString(R.string.db_tbl_cuphoto);
		String whereClause = context.getResources().getString(R.string.tc_cuphoto_cuId)+" = ?";
		String[] whereArgs = { "" + cuid };
		dbHelper.getWritableDatabase().delete(tbl, whereClause, whereArgs);
	}

	
	public static boolean deleteById (long id, Activity activity, DbHelper dbHelper)
	{
		String tbl = activity.getResources().getString(R.string.db_tbl_cuphoto);
		String whereClause = idColumn+" = ?";
		String[] whereArgs = { "" + id };
		// The single photo file goes before its row; the method returns true whether or not a row
		// matched.
		PhotoStore.deletePhotoFile(id, activity, dbHelper);
		dbHelper.getWritableDatabase().delete(tbl, whereClause, whereArgs);
		return true;
	}


	/**
	 * Returns one string per row, or null rather than an empty list when the table has no rows.
	 */
	public static ArrayList<String> serializeAll (Activity activity, DbHelper dbHelper)
	{
		ArrayList<String> serials = new ArrayList<String>();
		String tbl = activity.getResources().getString(R.string.db_tbl_cuphoto);
		String cuphotoTable = activity.getResources().getString(R.string.a16f);
		String[] whatcolumns = { idColumn };
		Cursor cursor = dbHelper.getReadableDatabase().query(tbl, whatcolumns, null, null, null, null, null, null);

		String lt = activity.getResources().getString(R.string.lt);
		String nlt = activity.getResources().getString(R.string.nlt);
		String gt = activity.getResources().getString(R.string.gt);
		String dr = activity.getResources().getString(R.string.dr);
		String ndr = activity.getResources().getString(R.string.ndr);
		// Table marker that the loop puts in front of the first record and then clears.
		String rsrtag = activity.getResources().getString(R.string.ltt)+cuphotoTable+activity.getResources().getString(R.string.nltt);

		if (cursor != null  &&  cursor.moveToFirst())
		{
			int i = 0;
			do
			{
				Long tmprid = cursor.getLong(cursor.getColumnIndex(idColumn));
				String s = rsrtag;
				//dr
				s += dr + tmprid + gt;
				//-----------------------
				//data columns:
				ContentValues vals = getValuesById(tmprid, activity, dbHelper);
				DbRow poirec = new DbRow(tmprid, vals);
				// Each field is framed as lt+n+gt, the Base64 of the value's text, then nlt+n+gt;
				// string concatenation turns a missing value into the text "null", so a cuId of 12
				// is stored as the Base64 of "12" and a null title as the Base64 of "null".
				s += lt + "0" + gt + BackupManager.encodeBase64(""+poirec.getValues().getAsLong(activity.getResources().getString(R.string.tc_cuphoto_cuId))) + nlt + "0" + gt;
				s += lt + "1" + gt + BackupManager.encodeBase64(""+poirec.getValues().getAsString(activity.getResources().getString(R.string.tc_cuphoto_fname))) + nlt + "1" + gt;
				s += lt + "2" + gt + BackupManager.encodeBase64(""+poirec.getValues().getAsString(activity.getResources().getString(R.string.tc_cuphoto_title))) + nlt + "2" + gt;
				s += lt + "3" + gt + BackupManager.encodeBase64(""+poirec.getValues().getAsString(activity.getResources().getString(R.string.tc_cuphoto_descr))) + nlt + "3" + gt;
				//-----------------------
				s += ndr;
				// Records follow cursor order, which is unspecified because the query passes no
				// ORDER BY.
				serials.add((i++), s);
				// only the first record carries the table tag
				rsrtag = "";
			} while (cursor.moveToNext());
		}
		else
		{
			serials = null;
		}
		if (cursor != null)
			cursor.close();

		return serials;
	}

	
	/**
	 * Returns cuId, fname, title and descr of one row, without the id column, or null when no row
	 * has this id.
	 */
	public static ContentValues getValuesById(long id, Context context, DbHelper dbHelper)
	{
		ContentValues vals = new ContentValues();
		String tbl = context.getResources().getString(R.string.db_tbl_cuphoto);
		String[] whatcolumns = { "*" };
		String whereClause = idColumn+" = ?";
		String[] whereArgs = { "" + id };
		Cursor cursor = dbHelper.getReadableDatabase().query(tbl, whatcolumns, whereClause, whereArgs, null, null, null, null);
		if (cursor != null  &&  cursor.moveToFirst())
		{
			vals.put(context.getResources().getString(R.string.tc_cuphoto_cuId), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_cuphoto_cuId))));
			vals.put(context.getResources().getString(R.string.tc_cuphoto_fname), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_cuphoto_fname))));
			vals.put(context.getResources().getString(R.string.tc_cuphoto_title), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_cuphoto_title))));
			vals.put(context.getResources().getString(R.string.tc_cuphoto_descr), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_cuphoto_descr))));
		}
		else
		{
			vals = null;
		}
		if (cursor != null)
			cursor.close();

		return vals;
	}


	public static ArrayList<DbRow> getAllByCuId (long whichcu, Context context, DbHelper dbHelper)
	{
		ArrayList<DbRow> cuphoto = new ArrayList<DbRow>();
		String tbl = context.getResources().getString(R.string.db_tbl_cuphoto);
		String whatcolumns[] = { idColumn, context.getResources().getString(R.string.tc_cuphoto_cuId) };
		String whereClause = context.getResources().getString(R.string.tc_cuphoto_cuId)+" = ?";
		String[] whereArgs = { "" + whichcu };
		// -9999 selects the photos of all records
		if (whichcu == -9999L)
		{
			whereClause = null;
			whereArgs = null;
		}

		// Only the id column is read from this cursor; each row's values come from a separate
		// getValuesById query.
		Cursor cursor = dbHelper.getReadableDatabase().query(tbl, whatcolumns, whereClause, whereArgs, null, null, null, null);
		if (cursor != null  &&  cursor.moveToFirst())
		{
			int i = 0;
			do
			{
				Long tmprid = cursor.getLong(cursor.getColumnIndex(idColumn));
				ContentValues vals = getValuesById(tmprid, context, dbHelper);
				DbRow poirec = new DbRow(tmprid, vals);
				cuphoto.add((i++), poirec);
			} while (cursor.moveToNext());
		}
		else
		{
			// No matching photos yields null, not an empty list, so callers must check for null.
			cuphoto = null;
		}
		if (cursor != null)
			cursor.close();

		return cuphoto;
	}


	public static long insert (ContentValues vals, Activity activity, DbHelper dbHelper)
	{
		String tbl = activity.getResources().getString(R.string.db_tbl_cuphoto);
		// insertOrThrow raises an SQLException on failure instead of returning -1, and nothing
		// here catches it.
		long insertedId = dbHelper.getWritableDatabase().insertOrThrow(tbl, null, vals);
		return insertedId;
	}
	

	//minimal health checks: a corrupt serialization fails the restore before any DB insertion
	public static void parseAndInsert(Activity activity, DbHelper poidb, long uniqueId, String []oneRecord, boolean dryRun)
	{
		ContentValues vals = new ContentValues();

		String lt = activity.getResources().getString(R.string.lt);
		String gt = activity.getResources().getString(R.string.gt);

		try
		{
			// The restored row's primary key is the caller's uniqueId.
			vals.put(idColumn, uniqueId);
			for (String oneDataLine : oneRecord)
			{
				String colName = null;
				Object colVal = null;

				// Lines are matched by their field prefix; a line that matches none leaves colName
				// null and is skipped.
				if (oneDataLine.startsWith(lt+"0"+gt))
				{
					colName = activity.getResources().getString(R.string.tc_cuphoto_cuId);
					// The value is the text after the first '>' in the line; decoding the Base64
					// of "12" gives "12" and so a cuId of 12, while non-numeric text such as
					// "null" throws NumberFormatException.
					colVal = new Long(BackupManager.decodeBase64(oneDataLine.substring(oneDataLine.indexOf(">")+1, oneDataLine.length())));
				}
				else if (oneDataLine.startsWith(lt+"1"+gt))
				{
					colName = activity.getResources().getString(R.string.tc_cuphoto_fname);
					colVal = oneDataLine.substring(oneDataLine.indexOf(">")+1, oneDataLine.length());
					colVal = BackupManager.decodeBase64((String)colVal);
				}
				else if (oneDataLine.startsWith(lt+"2"+gt))
				{
					colName = activity.getResources().getString(R.string.tc_cuphoto_title);
					colVal = oneDataLine.substring(oneDataLine.indexOf(">")+1, oneDataLine.length());
					colVal = BackupManager.decodeBase64((String)colVal);
				}
				else if (oneDataLine.startsWith(lt+"3"+gt))
				{
					colName = activity.getResources().getString(R.string.tc_cuphoto_descr);
					colVal = oneDataLine.substring(oneDataLine.indexOf(">")+1, oneDataLine.length());
					colVal = BackupManager.decodeBase64((String)colVal);
				}

				if (colName != null)
				{
					if (colVal instanceof Long)
						vals.put(colName, (Long)colVal);
					else
						vals.put(colName, (String)colVal);
				}
			}
		}
		catch (Exception exc)
		{
			throw new IllegalArgumentException(exc); // the restore fails, not the row alone
		}

		// With dryRun set the record is only parsed and checked; the insert sits outside the try,
		// so its SQLException propagates unwrapped.
		if (vals != null && !dryRun)
			CuPhotoDao.insert(vals, activity, poidb);
	}



	/**
 	 * Updates the database record with the given id; always returns 'true'
	 */
	public static boolean updateById(long id, ContentValues vals, Activity activity, DbHelper dbHelper)
	{
		String tbl = activity.getResources().getString(R.string.db_tbl_cuphoto);
		String whereClause = idColumn+" = ?";
		String[] whereArgs = { "" + id };
		// The count of updated rows is ignored; an id with no row changes nothing.
		dbHelper.getWritableDatabase().update(tbl, vals, whereClause, whereArgs);
		return true;
	}


}
