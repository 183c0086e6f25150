/*
 * Manages rows of the POI group table named by the db_tbl_poigrp resource: plain reads, updates
 * and deletes, flag upkeep, and the backup text that serializeAll writes and parseAndInsert reads
 * back. Each group row holds a name, a description and the flags is_enabled, is_default and
 * tmp_selected. setDefault and setSelected first clear their flag on all rows and then set it on
 * one, so after either call at most one row carries it. getDefaultValues, getSelectedId and
 * getEnabledIds find rows by those flags. The four backed-up fields are numbered 0 to 3 in the
 * same order on both sides; tmp_selected is not backed up.
 */
package app.backup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;

import gmin.app.p2proadinfo.free.R;

import java.util.ArrayList;

public class PoiGroupDao
{
	/**
	 * Primary key column used by every id-based query, update and delete here.
	 */
	static String idColumn = BaseColumns._ID;


	public static void clearSelected (Context c, DbHelper	dbHelper)
	{
		// Sets tmp_selected to 0 on every row, after which getSelectedId returns -1 until
		// setSelected is called.
		String tbl = c.getResources().getString(R.string.db_tbl_poigrp);
		ContentValues vals = new ContentValues();
		vals.put(c.getResources().getString(R.string.tc_tmp_selected), 0);
		dbHelper.getWritableDatabase().update(tbl, vals, null, null);
	}
	
	
	public static boolean deleteAll (Context c, DbHelper	dbHelper)
	{
		String tbl = c.getResources().getString(R.string.db_tbl_poigrp);
		int deleted = dbHelper.getWritableDatabase().delete(tbl, null, null);
		// True for any deleted count including zero; database errors surface as exceptions.
		return (deleted>=0);
	}


	public static boolean deleteById (long id, Context c, DbHelper dbHelper)
	{
		String tbl = c.getResources().getString(R.string.db_tbl_poigrp);
		String whereClause = idColumn+" = ?";
		String[] whereArgs = { "" + id };
		dbHelper.getWritableDatabase().delete(tbl, whereClause, whereArgs);
		// True even when no row had this id.
		return true;
	}


	/**
	 * Returns one tagged string per group in cursor order, or null when the table is empty.
	 */
	public static ArrayList<String> serializeAll (Context c, DbHelper dbHelper)
	{
		ArrayList<String> serials = new ArrayList<String>();
		String tbl = c.getResources().getString(R.string.db_tbl_poigrp);
		String grpTable = c.getResources().getString(R.string.a17f);
		String[] whatcolumns = { idColumn };
		Cursor cursor = dbHelper.getWritableDatabase().query(tbl, whatcolumns, null, null, null, null, null, null);

		String lt = c.getResources().getString(R.string.lt);
		String nlt = c.getResources().getString(R.string.nlt);
		String gt = c.getResources().getString(R.string.gt);
		String dr = c.getResources().getString(R.string.dr);
		String ndr = c.getResources().getString(R.string.ndr);
		// Table marker put before the first record only; the loop clears it after that record.
		String rsrtag = c.getResources().getString(R.string.ltt)+grpTable+c.getResources().getString(R.string.nltt);
		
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
				ContentValues vals = getValuesById(tmprid, c, dbHelper);
				DbRow poirec = new DbRow(tmprid, vals);
				// Name and description use the lt+n+gt ... nlt+n+gt framing; a null description is
				// written as the text "null" and restored as that same text.
				s += lt + "0" + gt + BackupManager.encodeBase64(""+poirec.getValues().getAsString(c.getResources().getString(R.string.tc_grp_name))) + nlt + "0" + gt;
				s += lt + "1" + gt + BackupManager.encodeBase64(""+poirec.getValues().getAsString(c.getResources().getString(R.string.tc_grp_desc))) + nlt + "1" + gt;
				// Integer flags are written through their text form, so enabled 1 becomes the
				// Base64 of "1"; a null flag becomes the Base64 of "null", which parseAndInsert
				// cannot turn back into an Integer.
				s += lt + "2" + gt + BackupManager.encodeBase64(""+poirec.getValues().getAsInteger(c.getResources().getString(R.string.tc_is_enabled))) + nlt + "2" + gt;
				s += lt + "3" + gt + BackupManager.encodeBase64(""+poirec.getValues().getAsInteger(c.getResources().getString(R.string.tc_is_default))) + nlt + "3" + gt;
				//-----------------------
				s += ndr;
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
	 * Returns the first row whose is_default is 1, including its id, or null when no row is
	 * marked; setDefault keeps at most one such row.
	 */
	public static ContentValues getDefaultValues(Context c, DbHelper dbHelper)
	{
		ContentValues vals = new ContentValues();
		String tbl = c.getResources().getString(R.string.db_tbl_poigrp);
		String[] whatcolumns = { "*" };
		String whereClause = c.getResources().getString(R.string.tc_is_default) + " = ?";
		String[] whereArgs = {"1"};
		Cursor cursor = dbHelper.getWritableDatabase().query(tbl, whatcolumns, whereClause, whereArgs, null, null, null, null);
		if (cursor != null  &&  cursor.moveToFirst())
		{
			vals.put(idColumn, cursor.getLong(cursor.getColumnIndex(idColumn)));
			vals.put(c.getResources().getString(R.string.tc_grp_name), cursor.getString(cursor.getColumnIndex(c.getResources().getString(R.string.tc_grp_name))));
			vals.put(c.getResources().getString(R.string.tc_grp_desc), cursor.getString(cursor.getColumnIndex(c.getResources().getString(R.string.tc_grp_desc))));
			vals.put(c.getResources().getString(R.string.tc_is_enabled), cursor.getInt(cursor.getColumnIndex(c.getResources().getString(R.string.tc_is_enabled))));
			vals.put(c.getResources().getString(R.string.tc_is_default), cursor.getInt(cursor.getColumnIndex(c.getResources().getString(R.string.tc_is_default))));
			vals.put(c.getResources().getString(R.string.tc_tmp_selected), cursor.getInt(cursor.getColumnIndex(c.getResources().getString(R.string.tc_tmp_selected))));
		}
		else
		{
			vals = null;
		}
		if (cursor != null)
			cursor.close();

		return vals;
	}


	/**
	 * Unlike the other list queries, this returns an empty list, never null, when no group is
	 * enabled.
	 */
	public static ArrayList<Long> getEnabledIds (Context c, DbHelper dbHelper)
	{
		ArrayList<Long> retids = new ArrayList<Long> ();
		String tbl = c.getResources().getString(R.string.db_tbl_poigrp);
		String[] whatcolumns = { idColumn };
		String whereClause = c.getResources().getString(R.string.tc_is_enabled) + " = ?";
		String[] whereArgs = {"1"};
		Cursor cursor = dbHelper.getWritableDatabase().query(tbl, whatcolumns, whereClause, whereArgs, null, null, null, null);
		if (cursor != null  &&  cursor.moveToFirst())
		{
			do
			{
				long tmpid = cursor.getLong(cursor.getColumnIndex(idColumn));
				retids.add(tmpid);
			}
			while (cursor.moveToNext());
		}
		if (cursor != null)
			cursor.close();

		return retids;
	}

	
	/**
	 * Same columns as getDefaultValues except the id, which callers already hold; null when no row
	 * has this id.
	 */
	public static ContentValues getValuesById(long id, Context c, DbHelper dbHelper)
	{
		ContentValues vals = new ContentValues();
		String tbl = c.getResources().getString(R.string.db_tbl_poigrp);
		String[] whatcolumns = { "*" };
		String whereClause = idColumn + " = ?";
		String[] whereArgs = { "" + id };
		Cursor cursor = dbHelper.getWritableDatabase().query(tbl, whatcolumns, whereClause, whereArgs, null, null, null, null);
		if (cursor != null  &&  cursor.moveToFirst())
		{
			vals.put(c.getResources().getString(R.string.tc_grp_name), cursor.getString(cursor.getColumnIndex(c.getResources().getString(R.string.tc_grp_name))));
			vals.put(c.getResources().getString(R.string.tc_grp_desc), cursor.getString(cursor.getColumnIndex(c.getResources().getString(R.string.tc_grp_desc))));
			vals.put(c.getResources().getString(R.string.tc_is_enabled), cursor.getInt(cursor.getColumnIndex(c.getResources().getString(R.string.tc_is_enabled))));
			vals.put(c.getResources().getString(R.string.tc_is_default), cursor.getInt(cursor.getColumnIndex(c.getResources().getString(R.string.tc_is_default))));
			vals.put(c.getResources().getString(R.string.tc_tmp_selected), cursor.getInt(cursor.getColumnIndex(c.getResources().getString(R.string.tc_tmp_selected))));
		}
		else
		{
			vals = null;
		}
		if (cursor != null)
			cursor.close();

		return vals;
	}
	

	public static ArrayList<DbRow> getAll(Context c, DbHelper dbHelper)
	{
		ArrayList<DbRow> grplist = new ArrayList<DbRow>();
		String tbl = c.getResources().getString(R.string.db_tbl_poigrp);
		String[] whatcolumns = { idColumn };
		// COLLATE NOCASE sorts names case-insensitively, so "alpha" comes before "Beta".
		String orderby = c.getResources().getString(R.string.tc_grp_name)+" COLLATE NOCASE";
		Cursor cursor = dbHelper.getWritableDatabase().query(tbl, whatcolumns, null, null, null, null, orderby, null);
		if (cursor != null  &&  cursor.moveToFirst())
		{
			int i = 0;
			do
			{
				Long tmprid = cursor.getLong(cursor.getColumnIndex(idColumn));
				ContentValues vals = getValuesById(tmprid, c, dbHelper);
				DbRow poirec = new DbRow(tmprid, vals);
				grplist.add((i++), poirec);
			} while (cursor.moveToNext());
		}
		else
		{
			// An empty table gives null rather than an empty list.
			grplist = null;
		}
		if (cursor != null)
			cursor.close();

		return grplist;
	}


	public static long getSelectedId(Context c, DbHelper dbHelper)
	{
		// -1 is returned when no row has tmp_selected = 1; if several do, the first one the cursor
		// yields wins.
		long retid = -1;
		String tbl = c.getResources().getString(R.string.db_tbl_poigrp);
		String whereClause = c.getResources().getString(R.string.tc_tmp_selected) + " = ?";
		String[] whereArgs = {"1"};
		String[] whatcolumns = { idColumn };
		Cursor cursor = dbHelper.getWritableDatabase().query(tbl, whatcolumns, whereClause, whereArgs, null, null, null, null);
		if (cursor != null  &&  cursor.moveToFirst())
		{
			retid = cursor.getLong(cursor.getColumnIndex(idColumn));
		}

		if (cursor != null)
			cursor.close();
	
		return retid;
	}


	public static long insert (ContentValues vals, Context c, DbHelper dbHelper)
	{
		String tbl = c.getResources().getString(R.string.db_tbl_poigrp);
		long insertedId = -1;
		try
		{
			// Any failure, such as a duplicate id, is caught and reported as -1 instead of being
			// thrown.
			insertedId = dbHelper.getWritableDatabase().insertOrThrow(tbl, null, vals);
		}
		catch (Exception exc)
		{
				insertedId = -1;
		}
		return insertedId;
	}
	

	//minimal health checks: a corrupt serialization fails the restore before any DB insertion
	public static void parseAndInsert(Context context, DbHelper poidb, long uniqueId, String []oneRecord, boolean dryRun)
	{
		ContentValues vals = new ContentValues();

		String lt = context.getResources().getString(R.string.lt);
		String gt = context.getResources().getString(R.string.gt);

		try
		{
			// The caller's uniqueId becomes the restored row's primary key.
			vals.put(idColumn, uniqueId);
			for (String oneDataLine : oneRecord)
			{
				String colName = null;
				Object colVal = null;
				
				// Each line is routed by its field prefix; lines matching none leave colName null
				// and are ignored.
				if (oneDataLine.startsWith(lt+"0"+gt))
				{
					colName = context.getResources().getString(R.string.tc_grp_name);
					colVal = oneDataLine.substring(oneDataLine.indexOf(">")+1, oneDataLine.length());
					colVal = BackupManager.decodeBase64((String)colVal);
				}
				else if (oneDataLine.startsWith(lt+"1"+gt))
				{
					colName = context.getResources().getString(R.string.tc_grp_desc);
					colVal = oneDataLine.substring(oneDataLine.indexOf(">")+1, oneDataLine.length());
					colVal = BackupManager.decodeBase64((String)colVal);
				}
				else if (oneDataLine.startsWith(lt+"2"+gt))
				{
					colName = context.getResources().getString(R.string.tc_is_enabled);
					// Flags must decode to integer text: "1" becomes 1, while "null" or other text
					// throws NumberFormatException, which the catch turns into an
					// IllegalArgumentException.
					colVal = new Integer(BackupManager.decodeBase64(oneDataLine.substring(oneDataLine.indexOf(">")+1, oneDataLine.length())));
				}
				else if (oneDataLine.startsWith(lt+"3"+gt))
				{
					colName = context.getResources().getString(R.string.tc_is_default);
					colVal = new Integer(BackupManager.decodeBase64(oneDataLine.substring(oneDataLine.indexOf(">")+1, oneDataLine.length())));
				}
				
				if (colName != null)
				{
					if (colVal instanceof Integer)
						vals.put(colName, (Integer)colVal);
					else
						vals.put(colName, (String)colVal);
				}
			}
		}
		catch (Exception exc)
		{
			throw new IllegalArgumentException(exc); // the restore fails, not the row alone
		}
		
		// The insert result is not checked, so with dryRun false a failed insert, reported by
		// insert as -1, does not stop the restore.
		if (vals != null && !dryRun)
			PoiGroupDao.insert(vals, context, poidb);
	}

	
	public static void setDefault (long theOne, Context c, DbHelper	dbHelper)
	{
		String tbl = c.getResources().getString(R.string.db_tbl_poigrp);
		ContentValues vals = new ContentValues();
		vals.put(c.getResources().getString(R.string.tc_is_default), 0);
		// First clears is_default on every row; between this update and the next, no row is the
		// default.
		dbHelper.getWritableDatabase().update(tbl, vals, null, null);

		String whereClause = idColumn+" = ?";
		String[] whereArgs = { "" + theOne };
		vals.clear();
		vals.put(c.getResources().getString(R.string.tc_is_default), 1);
		// If theOne matches no row, the table ends with no default at all and getDefaultValues
		// then returns null.
		dbHelper.getWritableDatabase().update(tbl, vals, whereClause, whereArgs);
	}
	
	
	public static void setSelected (long theOne, Context c, DbHelper	dbHelper)
	{
		String tbl = c.getResources().getString(R.string.db_tbl_poigrp);
		ContentValues vals = new ContentValues();
		vals.put(c.getResources().getString(R.string.tc_tmp_selected), 0);
		// Same clear-then-set order as setDefault, here for tmp_selected, so selection also stays
		// with at most one row.
		dbHelper.getWritableDatabase().update(tbl, vals, null, null);

		String whereClause = idColumn+" = ?";
		String[] whereArgs = { "" + theOne };
		vals.clear();
		vals.put(c.getResources().getString(R.string.tc_tmp_selected), 1);
		dbHelper.getWritableDatabase().update(tbl, vals, whereClause, whereArgs);
	}
	

	/**
 	 * Updates the database record with the given id; always returns 'true'
	 */
	public static boolean updateById(long id, ContentValues vals, Context c, DbHelper dbHelper)
	{
		String tbl = c.getResources().getString(R.string.db_tbl_poigrp);
		String whereClause = idColumn+" = ?";
		String[] whereArgs = { "" + id };
		// The number of updated rows is ignored; an id with no row leaves the table unchanged.
		dbHelper.getWritableDatabase().update(tbl, vals, whereClause, whereArgs);
		return true;
	}

	
}
