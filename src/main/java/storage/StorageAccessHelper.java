/*
 * Manages access to a user-chosen Storage Access Framework folder whose tree URI is kept as a
 * string under savedUriPrefKey in the preferences named after the package. The request methods
 * either open the system folder picker at once or first ask through a yes/no dialog, using request
 * code 17032 for write and 17033 for read; 17034 opens a single file. Results arrive in the
 * activity's onActivityResult, and saveGrantedUri stores a returned folder. copyFileToSaf then
 * moves a local file into the saved folder, and resolveVolumeInfo splits an absolute path into a
 * volume-relative path and a storage label.
 */
package storage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;

import gmin.app.p2proadinfo.free.R;
import common.YesNoDialog;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

public class StorageAccessHelper
{
	/**
	 * Returns true only if the persistable read/write grant can be taken and the tree exists and
	 * is readable and writable; a SecurityException from a grant that was never given, or any
	 * other exception, yields false.
	 */
	public  boolean verifyUriAccess(Context act, Uri uri, String objectNamePart)
	{
		boolean okUriSet = false;
		
		try{
			act.getContentResolver()
					  .takePersistableUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
									Intent.FLAG_GRANT_READ_URI_PERMISSION);
			
			DocumentFile singleDocFile = DocumentFile.fromTreeUri(act, uri);

			if (!singleDocFile.exists())
				return false;
			if (!singleDocFile.canRead ())
				return false;

			if (!singleDocFile.canWrite ())
				return false;

			okUriSet = true;
		}
		catch(Exception se)
		{
			return false;
		}

		return okUriSet;
	}

	/**
	 * Reads the display name from the first row of the provider's metadata query; returns null
	 * only when the provider gives no cursor.
	 */
	public String getDisplayName(Context act, Uri uri)
	{
		Cursor returnCursor = act.getContentResolver().query(uri, null, null, null, null);
		if (null != returnCursor)
		{
			int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
			int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
			returnCursor.moveToFirst();
			String name = (returnCursor.getString(nameIndex));
			return name;
		}
		return null;
	}

	/**
	 * Returns the SIZE column of the first row, or 0 when there is no cursor, so 0 can mean either
	 * an empty file or no metadata.
	 */
	public long 
	getFileSize(Context act, Uri uri)
	{
		Cursor returnCursor = act.getContentResolver().query(uri, null, null, null, null);
		if (null != returnCursor)
		{
			int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
			int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
			returnCursor.moveToFirst();
			return (returnCursor.getLong(sizeIndex));
		}
		return 0;
	}

	public Uri getSavedUri(Context act)
	{
		String selUriStr = act.getSharedPreferences(act.getPackageName(), Context.MODE_PRIVATE)
						.getString(act.getString(R.string.savedUriPrefKey), "");

		if (selUriStr.isEmpty ())
			return null;


		Uri uriToUse = Uri.parse(selUriStr);

		return uriToUse;
	}

	
	/**
	 * An empty stored string means no folder is saved. From KitKat on, the stored URI must also
	 * pass verifyUriAccess, so a folder whose grant is gone or that no longer allows read and
	 * write counts as not saved; below KitKat any non-empty string counts.
	 */
	public boolean hasSavedUri(Context act)
	{
		String selUriStr =	act.getSharedPreferences(act.getPackageName(), Context.MODE_PRIVATE)
						.getString(act.getString(R.string.savedUriPrefKey), "");

		if (selUriStr.isEmpty ())
		{
			return false;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			return verifyUriAccess(act, Uri.parse(selUriStr), "XXX_SafFsUtils");
		}
		return true;
	}

	/**
	 * Moves volRelPath/pureFileName into the saved folder: a document with the same name is
	 * deleted first, the bytes are copied in 1 KB chunks, and the local source is deleted only
	 * after the output is closed. Returns the new document's URI, or null when no folder is saved
	 * or a step throws, in which case the source file is kept.
	 */
	public Uri
	copyFileToSaf (Context act, String volRelPath, String pureFileName)
	{
		try {
			FileInputStream sourceFis = new FileInputStream (volRelPath + File.separator + pureFileName);
			Uri takenUri = new StorageAccessHelper().getSavedUri (act);
			if (null != takenUri) {
				Uri backupTreeUri = takenUri;

				DocumentFile docFile = DocumentFile.fromTreeUri(act, backupTreeUri);

				// replace an existing file of the same name
				DocumentFile targetFile = docFile.findFile(pureFileName);
				if (null != targetFile) {
					targetFile.delete();
				}

				// createFile returns null if the provider refuses, so the next line then throws
				// and the method returns null.
				targetFile = docFile.createFile("application/*", pureFileName);

				OutputStream out = act.getContentResolver().openOutputStream(targetFile.getUri());

				byte[] buffer = new byte[1024];

				int curBufCount = 0;
				while ((curBufCount = sourceFis.read (buffer)) > 0) {
					out.write (buffer, 0, curBufCount);
				}
				out.flush ();
				out.close ();

				sourceFis.close ();
				File srcFileItself = new File (volRelPath + File.separator + pureFileName);
				srcFileItself.delete ();

				return targetFile.getUri();
			}
		}
		catch (Exception ex)
		{}
		return null;
	}

	/**
	 * Takes the read/write grant before storing the URI; if the grant fails, takeUriPermission
	 * ignores it and the URI is still stored, and hasSavedUri then rejects it on KitKat and later.
	 */
	public void saveGrantedUri(Activity act, Intent resultData)
	{
		if (null != resultData) {
			Uri selUri = resultData.getData();
			this.takeUriPermission(act, selUri, "XXX_SafFsUtils");

			SharedPreferences prefs = act.getSharedPreferences(act.getPackageName(), Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(act.getString(R.string.savedUriPrefKey), selUri.toString());
			editor.commit();

		}
	}
	
	/**
	 * Takes only a persistable read grant and stores nothing; returns null when there is no Intent
	 * or the Intent has no data URI.
	 */
	public Uri takeUriFromIntent (Activity act, Intent resultData)
	{
		Uri backupTreeUri = null;
		if (null != resultData) {
			backupTreeUri = resultData.getData();
			if (null == backupTreeUri)
				return backupTreeUri;

			act.getContentResolver().takePersistableUriPermission(backupTreeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

		}
		return backupTreeUri;
	}
	
	
	
/**
 * When a valid saved folder exists, the picker opens at once; otherwise the user is asked first,
 * and the picker opens only when the dialog reports arg1 equal to 1. The result comes back with
 * request code 17032.
 */
public void requestWriteAccess(final Activity act)
{
	if (this.hasSavedUri (act))
	{

		Intent intent4ExtSD = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		intent4ExtSD.setFlags(
						//get persistable rights
						Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION |
								//get read and write rights
								Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

		act.startActivityForResult(intent4ExtSD, 17032);
	}
	else
	{
		//yes/no cancel	
		Handler.Callback yesNoDlgMsgPipe = new Handler.Callback()
		{
			@Override
			public boolean handleMessage(Message msg) 
			{
				if(msg == null)
					return false;
				if(1 != msg.arg1)
					return false;
				
				
				Intent intent4ExtSD = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
				intent4ExtSD.setFlags(
								//get persistable rights
								Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION |
										//get read and write rights
										Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);					
					
					act.startActivityForResult(intent4ExtSD, 17032);
				
				return false;
			}			
		};
		
		
		YesNoDialog.showYesNoDialog(act, act.getString(R.string.accessDialogTitle),												
								act.getString(R.string.accessDialogMessage),
								yesNoDlgMsgPipe);
			
	}
}
 
	
	
/**
 * Same flow as requestWriteAccess but with request code 17033; the picker still asks for write as
 * well as read rights.
 */
public  void requestReadAccess(final Activity act)
{
	if (this.hasSavedUri (act))
	{
		Intent intent4ExtSD = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		intent4ExtSD.setFlags(
						//get persistable rights
						Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION |
								//get read and write rights
								Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);					
						
				act.startActivityForResult(intent4ExtSD, 17033);
			
	}
	else
	{
		//yes/no cancel	
		Handler.Callback yesNoDlgMsgPipe = new Handler.Callback()
		{
			@Override
			public boolean handleMessage(Message msg) 
			{
				if(msg == null)
					return false;
				if(1 != msg.arg1)
					return false;
				
				
				Intent intent4ExtSD = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
				intent4ExtSD.setFlags(
						//get persistable rights
						Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION |
						//get read and write rights
						Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
					
					act.startActivityForResult(intent4ExtSD, 17033);
				
				return false;
			}			
		};
		
		
		YesNoDialog.showYesNoDialog(act, act.getString(R.string.accessDialogTitle),												
								act.getString(R.string.accessDialogMessage),
								yesNoDlgMsgPipe);
			
	}
}	


public void
launchFilePicker (Activity act, Uri startDlgAtDir)
{
	String savedUriStr = act.getSharedPreferences(act.getPackageName(), Context.MODE_PRIVATE)
					.getString(act.getString(R.string.savedUriPrefKey), "");

	Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

	intent.addCategory(Intent.CATEGORY_OPENABLE);
	intent.setType("application/*");

	if ((null != savedUriStr) && (!savedUriStr.isEmpty()))
	{
		intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, startDlgAtDir);
	}

	act.startActivityForResult(intent, 17034);

}

/**
 * A SecurityException, raised when the Intent gave no persistable access, is swallowed, so callers
 * cannot tell whether the grant was taken.
 */
public void takeUriPermission(Context act, Uri selUri, String objectNamePart)
{
	try
	{
		act.getContentResolver()
				  .takePersistableUriPermission(selUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
					    Intent.FLAG_GRANT_READ_URI_PERMISSION);
	}
	catch(SecurityException se)
	{

	}

}

/**
 * For each app-specific external files dir that contains storageDirMarker, the text before the
 * marker, without the separator in front of it, is that volume's root. The root is removed from
 * the path, and when fullPath contains it the label becomes the internal label for index 0 or the
 * external label otherwise, with colons removed. For example, a dir of /storage/sd/ followed by
 * the marker gives the root /storage/sd, and /storage/sd/backup/a.db becomes /backup/a.db. With no
 * match, the path is unchanged and the label stays empty.
 */
public  PathInfo	resolveVolumeInfo(Context act, String fullPath)
{
	PathInfo resPath = new PathInfo(fullPath, "");

	   // getExternalFilesDirs is queried again for the bound and for each element; a null entry
	   // for an unavailable volume becomes the text "null", which fails the marker check.
	   for(int si=0;si<ContextCompat.getExternalFilesDirs(act, null).length;si++)
	{
		String 	
				curStoragePathName = ""+ ContextCompat.getExternalFilesDirs(act, null)[si];

		if (!curStoragePathName.contains (act.getString(R.string.storageDirMarker)))
			continue;

		// volume root: the part before the marker, without the separator in front of it
		curStoragePathName = curStoragePathName.substring(0, curStoragePathName.indexOf(act.getString(R.string.storageDirMarker)) - 1);

		resPath.setPath(resPath.getPath().replace(curStoragePathName, ""));


		if(si == 0)	//internal storage comes first
		{
			if(fullPath.contains(curStoragePathName))
			{

				resPath.setLabel(act.getString(R.string.internalStorageLabel).replace(":", ""));
			}
		}
		else
		{
			if(fullPath.contains(curStoragePathName))
			{
				resPath.setLabel(act.getString(R.string.externalStorageLabel).replace(":", ""));
			}
		}
	}
	return resPath;
}


/**
 * A non-static inner class, so instances need an enclosing StorageAccessHelper; it holds the
 * mutable path and label pair that resolveVolumeInfo fills in.
 */
public  class PathInfo
{
	String path;
	String label;

	public String getPath()
	{
		return path;
	}

	public String getLabel()
	{
		return label;
	}

	public PathInfo(String path, String label)
	{
		this.path = path;
		this.label = label;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}
}
}
