/*
 * Moves app configuration rows between the config database table and a tagged text format.
 * loadConfigList reads every row and turns each into one string that holds the Base64-encoded
 * parameter name and value in numbered tags. applyConfigEntries parses such tags back and, through
 * updateConfigValue, writes the value over the row with the same name. The tag pieces come from
 * string resources, so both directions must use the same resources for a round trip to work.
 */
package app.backup;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gmin.app.p2proadinfo.free.R;

import java.util.ArrayList;

public class ConfigTable
{
	/**
	 * Returns one entry per table row, in cursor order, or null when the table is empty or the
	 * query gives no cursor, so callers must handle null as well as a list.
	 */
	public static ArrayList<String>
	 loadConfigList(Activity acr, DbHelper dbH)
	{
	//app config
		int TC_ID = 0;
		ArrayList<String> configRowsList = new ArrayList<String>();
		String 
				configTableName = acr.getResources().getString(R.string.db_tbl_config);
		
		SQLiteDatabase db1 = dbH.getReadableDatabase();
		// Запрос всех данных из таблицы
		String allColumns = "*";
		String[] projection = {allColumns};

		Cursor cur = db1.query(configTableName, projection, null, null, null, null, null, null);
		

		String  a1f = 
				acr.getResources().getString(R.string.a1f);

		String  lt = 
					acr.getResources().getString(R.string.lt);

		String  nlt = 
					acr.getResources().getString(R.string.nlt);

		String  gt = 
					acr.getResources().getString(R.string.gt);
		
		
		String  dr = 
						acr.getResources().getString(R.string.dr);
		
		String  ndr = 
						acr.getResources().getString(R.string.ndr);	
		
		
		String  ltt = 
				acr.getResources().getString(R.string.ltt);

		String  nltt = 
				acr.getResources().getString(R.string.nltt);
		
		// ищем на первую запись
		 String cfLineStr = 
				 ltt + 
				 a1f + 
				 nltt;
		 
		if (cur != null &&
				cur.moveToFirst() 
				) 
		{
			do {
				
				// Each row becomes dr, the row position and gt, then field 0 with the encoded name
				// and field 1 with the encoded value, each opened as lt+index+gt and closed as
				// nlt+index+gt, then ndr. A null column is encoded as the text "null" because of
				// the "" + concatenation.
				cfLineStr+=
						dr + cur.getPosition() + 
								gt + lt + 0 + gt + BackupManager.encodeBase64("" + cur.getString(cur.getColumnIndex(acr.getResources().getString(R.string.tc_cfg_param_name)))) + nlt + "0" + gt + 
								lt + 1 + gt + BackupManager.encodeBase64("" + cur.getString(cur.getColumnIndex(acr.getResources().getString(R.string.tc_cfg_param_value)))) + nlt + "1" + gt + 
						ndr; 
			
				// TC_ID always equals the current list size here, so this add appends.
				configRowsList.add (TC_ID, cfLineStr);
				++TC_ID;
								

				// Only the first row's string carries the ltt+a1f+nltt prefix, because the string
				// is reset to empty after each row is added.
				cfLineStr = ""; 		
			} 
			while (cur.moveToNext()); 
		}
		else
		{
			configRowsList = null;
		}

		if(cur != null)
		{
			cur.close();		
		}
		
		return configRowsList;
	}

	

	/**
	 * Sets the value column of the row whose name column matches name; no row is inserted when
	 * none matches, and the result is true whatever the affected row count.
	 */
	public static boolean 
	updateConfigValue(String name, String value, Context m, DbHelper dbH)
	{

        String 
				       configTableName = m.getResources().getString(R.string.db_tbl_config);
		
		 ContentValues newValues = null;
		 int retAffectedRows = 0;
		 newValues = new ContentValues();	


           String whereClause = m.getResources().getString(R.string.tc_cfg_param_name) + " = ?"; // WHERE clause for table
           String[] whereArgs= {name}; // Parameters of WHERE clause for table
           newValues.put(m.getResources().getString(R.string.tc_cfg_param_value), value);
           retAffectedRows = dbH.getWritableDatabase().update (configTableName, newValues, whereClause, whereArgs ); // update database table
             
           return true;		
		
	}
	
	/**
	 * Scans the fields for the tag 0 and tag 1 prefixes written by loadConfigList and
	 * Base64-decodes the text after the first '>'; if a tag appears more than once, the last one
	 * wins, and fields with other prefixes are ignored.
	 */
	public static void
	applyConfigEntries(Activity acr, DbHelper dbH, long rId, String[] rFields, boolean dryRun)
	{
			String name = ""; 
			String val = "";
			ContentValues newValues = new ContentValues();
			
			String tagStartPart = 
					acr.getResources().getString(R.string.lt);

			String tagEndPart = 
					acr.getResources().getString(R.string.gt);			
			

			try {
				for(String curSimTag : rFields)
		        {
					if(curSimTag.startsWith(tagStartPart + "0" + tagEndPart))
					{			
						name = curSimTag.substring(curSimTag.indexOf(">") + 1, curSimTag.length());
						name = BackupManager.decodeBase64(name);
					}
					else if(curSimTag.startsWith(tagStartPart + "1" + tagEndPart))
						{			
						val = curSimTag.substring(curSimTag.indexOf(">") + 1, curSimTag.length());
						val = BackupManager.decodeBase64(val);
							

						}
					
		        }
			}
			catch (Exception ex)
			{
				throw new IllegalArgumentException(ex); // a value that does not decode is not stored
			}
	        
	        // If we test we do not want to touch configTbl
	        if(null != name && (!name.isEmpty()))
	        {
				// A dry run writes nothing, and the backup path parameter is never overwritten, so
				// its stored value stays as it is. Input without tag 0 leaves name empty and skips
				// the write; input without tag 1 writes an empty value.
				if(!dryRun 
				    && (false == name.equals(acr.getResources().getString(R.string.app_cfg_param_bcp_path)))
				   )
				{
					boolean okUpdate = updateConfigValue(name, val, acr, dbH);
				}
	        }
	}	
			
}
