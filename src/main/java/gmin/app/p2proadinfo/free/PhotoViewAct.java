/*
 * Shows one stored photo in a dialog-themed activity. The intent supplies the record id "id", the
 * folder "pfd" and a caption "cn". onCreate loads the row through CuPhotoDao, joins the folder
 * with the stored file name, shows the path relative to the shared-storage root, and puts a
 * zoomable scaled bitmap in the center layout. onResume re-reads title and description on every
 * return, so edits made in EditDescrTextAct appear. Delete goes through a confirmation dialog, and
 * dbHelper lives from onCreate until onDestroy.
 */
package gmin.app.p2proadinfo.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.File;

import app.backup.ConfirmDeleteDialog;
import app.backup.CuPhotoDao;
import app.backup.DbHelper;
import app.backup.PhotoStore;
import app.backup.ThemeUtil;
import gmin.app.lib.modcsappcommon.ZoomImageViewCL;

public class PhotoViewAct extends Activity {
	
	Activity activity = this;
	
	private DbHelper dbHelper;
	
	long photoId = -1;
	private String filePath;
	private String caption;
	/**
	 * Tracks whether the info panel is shown; it starts hidden and is flipped by the info button.
	 */
	boolean infoVisible;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtil.applyDialogTheme(activity);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.photo_view_dialog);
		
		this.dbHelper = new DbHelper(getApplicationContext());
		
		this.photoId = this.getIntent().getLongExtra("id", -1);
		this.filePath = this.getIntent().getStringExtra("pfd");
		this.caption = this.getIntent().getStringExtra("cn");
		
		final View infoViews = activity.findViewById(R.id.info_views_ll);
		infoViews.setVisibility(View.GONE);
		
		findViewById(R.id.info_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				final boolean wasVisible = infoVisible;
				
				View infoViews = activity.findViewById(R.id.info_views_ll);
				
				if (!wasVisible) {
					infoViews.setVisibility(View.VISIBLE);
					infoVisible = true;
				} else {
					infoViews.setVisibility(View.GONE);
					infoVisible = false;
				}
				
			}
		});
		
		findViewById(R.id.ico_edit_desc).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Passes the record id, table name and two column names so the text editor can
				// update this photo row's title and description. "tl" combines the caption with a
				// label.
				final Intent intent = new Intent(activity, EditDescrTextAct.class);
		    	intent.putExtra("rid", photoId);
		    	intent.putExtra("tl", caption + " / " + activity.getString(R.string.take_photo));
		    	intent.putExtra("tn", activity.getString(R.string.db_tbl_cuphoto));
		    	intent.putExtra("dcn1", activity.getString(R.string.tc_cuphoto_title));
		    	intent.putExtra("dcn2", activity.getString(R.string.tc_cuphoto_descr));
		    	startActivity(intent);
			}
		});
		
		findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				finish();
				
			}
		});
		
		findViewById(R.id.delete_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The answer arrives in deleteCallback.
				ConfirmDeleteDialog.showConfirmDeleteDialog(view, "?", deleteCallback, false);
			}
		});
		
		this.infoVisible = false;
		
		// With no id or a blank folder, the buttons are still wired but no image or path is shown.
		if (photoId==-1 || this.filePath==null || this.filePath.trim().length()==0) {
			return;
		}
		
		final ContentValues cvs = CuPhotoDao.getValuesById(photoId, activity, this.dbHelper);
		if (cvs==null) {
			return;
		}
        
		final String filePathFull = this.filePath + "/" + cvs.getAsString(activity.getString(R.string.tc_cuphoto_fname));
		
		final File filesDir = ContextCompat.getExternalFilesDirs(getApplicationContext(), null)[0]; // null: shared storage unavailable
		final String path = filesDir == null ? null : filesDir.toString();
		// Cuts the app's external files path just before "Android" to get the storage root. For
		// example, "/storage/emulated/0/Android/data/x/files" becomes "/storage/emulated/0".
		final String internalPath = path == null ? null : path.substring(0, (path.indexOf("Android") - 1));
		
		TextView tv = (TextView) findViewById(R.id.file_lbl_tv);
		
		// A folder under that root is labelled as device storage and shown relative to it, so
		// "/storage/emulated/0/Pictures" plus "a.jpg" shows as "/Pictures/a.jpg".
		if (internalPath != null && this.filePath.startsWith(internalPath)) {
    		tv.setText(activity.getString(R.string.text_File).replace(":", " ")
        			+ "( " + getString(R.string.text_DeviceStorageC).replace(":", "") + " )" + ": ");
    		
    		tv = (TextView) findViewById(R.id.file_path_tv);
    		tv.setText(this.filePath.replace(internalPath, "") + "/" +
    		cvs.getAsString(activity.getString(R.string.tc_cuphoto_fname)));

    	} else {
    		tv.setText(activity.getString(R.string.text_File) + ": ");
    		
    		tv = (TextView) findViewById(R.id.file_path_tv);
    		tv.setText((internalPath == null ? this.filePath : this.filePath.replace(internalPath, "")) + "/" +
    	    cvs.getAsString(activity.getString(R.string.tc_cuphoto_fname)));
    		}
		
        final File photoFile = new File(filePathFull);
        
        // A clock placeholder is set first and then replaced by the decoded bitmap. Zoom is
        // limited to 3.
        ZoomImageViewCL img = new ZoomImageViewCL(activity);
        img.setImageResource(R.drawable.clock_ico1);
        Bitmap bmp = PhotoStore.decodeScaledBitmap(
    			filePathFull, -1,
    			-1, PhotoStore.SCALE_FIT);
        img.setImageBitmap(bmp);
        img.setMaxZoom(3);
		
        ((LinearLayout) findViewById(R.id.center_ll)).removeAllViews();
        ((LinearLayout) findViewById(R.id.center_ll)).addView(img);
        
	}
	
	/**
	 * Only the OK button deletes the row and closes with RESULT_OK. Any other button returns false
	 * and leaves the photo open.
	 */
	Handler.Callback deleteCallback = new Handler.Callback() {
    @Override
    public boolean handleMessage(Message msg) {
    	
    	switch (msg.arg1) {
    	    case R.id.ok_btn:
    	    	CuPhotoDao.deleteById(photoId, activity, dbHelper);
    	    	
    			break;
    		default:
    			return false;
    	}
    	
    	setResult(Activity.RESULT_OK);
    	finish();
    	return false;
    }
    };
    
    protected void onDestroy() {
		if (this.dbHelper!=null) {
		    // Closes the database helper opened in onCreate, after which no more queries are made.
		    this.dbHelper.close();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
	
		super.onResume();
		
		if (this.dbHelper!=null) {
			// Reloaded on every resume so text changed in EditDescrTextAct is shown; with no
			// matching row, the fields keep their current text.
			final ContentValues cvs = CuPhotoDao.getValuesById(photoId, activity, this.dbHelper);
			if (cvs==null) {
				return;
			}
			
			((TextView) findViewById(R.id.title_tv)).setText(cvs.getAsString(
					activity.getString(R.string.tc_cuphoto_title)));
				    ((TextView) findViewById(R.id.info_tv)).setText(cvs.getAsString(
					    activity.getString(R.string.tc_cuphoto_descr)));
				    
        }
		
	}
	
	protected void onStart() {
		super.onStart();
	}
	
	protected void onStop() {
		super.onStop();
	}

}
