/*
 * Lets the user browse writable folders under /mnt and return a chosen path to the calling
 * activity. onCreate sets up the shared layout params, takes the start folder from an intent extra
 * and calls browseTo. browseTo clears rowsContainer and builds one row per entry, and tapping a
 * folder row calls browseTo again, so navigation is a chain of rebuilds driven by currentPath. In
 * select mode (intent extra "md" equal to selectMode, plus an "sf" suffix list) only matching
 * files are shown, and tapping one returns its full path. Otherwise the OK button returns the
 * folder being shown, under the same app_cfg_param_bcp_path key that supplies the start folder.
 */
package gmin.app.p2proadinfo.free;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import app.backup.FileMenuDialog;
import app.backup.ThemeUtil;

import helper.StorageCheck;
import helper.TextInputDialog;

import androidx.core.content.ContextCompat;

public class FileManagerActivity extends Activity {
	Activity activity = this;
	/**
	 * The "md" intent extra must equal this value to turn on file selection; the same match also
	 * hides the add-folder button.
	 */
	public static int selectMode = 2;
	/**
	 * Top of browsing: the path label is shown relative to it, and at this folder browseTo adds no
	 * Default, separator or parent rows.
	 */
	private String rootPath = "/mnt";
	/**
	 * Folder currently listed. The refresh callbacks and the add-folder handler reread it, so
	 * browseTo sets it before building any rows.
	 */
	private String currentPath = rootPath;
	private LinearLayout rowsContainer = null;
	

	private final LayoutParams rowParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	private final LayoutParams subRowParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	private final LayoutParams iconParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	private final LayoutParams separatorParams = new LayoutParams (LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	
	/**
	 * Top and bottom padding of each row icon; zero keeps icons at their natural height.
	 */
	private int rowPadding = 0;
	
	/**
	 * Shows the current folder relative to rootPath. Its content description holds the full path,
	 * and both result paths are built from it.
	 */
	private TextView pathView;
	

	/**
	 * Rebuilds the list for path: optional Default, separator and parent rows come first, then the
	 * sorted entries, skipping any that are not writable. If the folder is missing or cannot be
	 * listed, it returns early and leaves only the header rows.
	 */
	private void browseTo(String path) {
		currentPath = path;
		int widthPixels = getWindowManager().getDefaultDisplay().getWidth() - 2;
		// The label is the path with rootPath removed, so /mnt/sdcard/maps shows as /sdcard/maps.
		// rootPath itself gives an empty label, which is replaced by the separator below.
		String pathLabel = "" + path.replace(rootPath, "");
		if (pathLabel.equals("")) {
			pathLabel = File.separator; 
		}
		List<String> dirList = new ArrayList<String>();
		List<String> fileList = new ArrayList<String>();
		File file = new File(path);
		pathView.setText(pathLabel);
		pathView.setContentDescription(file.getPath());
		// Old rows must be removed first, since every row below is appended to the same container.
		rowsContainer.removeAllViews();
		
		// default files folder row, separator and parent directory row
		boolean addDefaultRow = !path.equals(rootPath);
		// The external storage root always gets the Default row, even when it equals rootPath.
		addDefaultRow = addDefaultRow || path.equals(  Environment.getExternalStorageDirectory().getAbsolutePath() );
		if (addDefaultRow){
			final LinearLayout folderRow0 = new LinearLayout(getApplicationContext());
			final TextView textView0 = new TextView(getApplicationContext());
			
			// The Default folder sits under the external storage root when StorageCheck allows it,
			// otherwise under the first app-specific external files directory. It is created if
			// missing, and creation errors are ignored.
			File f0 = new StorageCheck().useExternalStorage(getApplicationContext()) ? Environment.getExternalStorageDirectory() : ContextCompat.getExternalFilesDirs(getApplicationContext(),null)[0];
			String tmp = f0.getAbsolutePath() + File.separator + getString(R.string.app_defaultFilesDirName); 
			f0 = new File(tmp);
			if (!f0.isDirectory()){try{f0.mkdirs();}catch(Exception e){}}
			// Each row carries its target path in its content description, and the click handlers
			// read it back to navigate.
			folderRow0.setContentDescription(tmp);
			addRow(folderRow0,textView0, getString(R.string.text_Default), widthPixels, R.drawable.ic_folder );
			
			textView0.setTextColor(ThemeUtil.getThemeColor(this.activity, R.attr.textOrangeColor));
			folderRow0.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String name = v.getContentDescription().toString();
					browseTo(name);
				}
			});
			
			// separator line
			final TextView sepa = new TextView(getApplicationContext());
			sepa.setBackgroundColor(0x88AFAFAF);
			sepa.setMaxHeight(getResources().getDimensionPixelSize(R.dimen.form_Hseparator_line));
			rowsContainer.addView(sepa, separatorParams);
			
			// There is no ".." row at the external storage root or where the folder has no parent,
			// so upward browsing by row stops there.
			if (!path.equals( Environment.getExternalStorageDirectory().getAbsolutePath()) && file.getParent() != null ){
				// parent directory row
				final LinearLayout folderRow = new LinearLayout(getApplicationContext());
				final TextView textView = new TextView(getApplicationContext());
				folderRow.setContentDescription(file.getParent());
				addRow(folderRow,textView, ".." , widthPixels, R.drawable.ic_folder );
				folderRow.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						String name = v.getContentDescription().toString();
						browseTo(name);
					}
				});
			}
		}
		
		if (!file.exists()){
			return;
		}
		
		// listFiles gives null on an I/O error or when the path is not a directory.
		File[] files = file.listFiles();		
		if (files == null) {
			return;
		}
		
		// All entries share the folder prefix, so this case-insensitive path order is effectively
		// name order, with folders and files mixed together.
		Arrays.sort(files,new FileNameComparator());
		
		String []specialFiles = null;
		
		// Select mode needs both extras, with md equal to selectMode. "sf" is a |-separated suffix
		// list, so "db|bak" gives {"db", "bak"}.
		if (getIntent().hasExtra("md") && getIntent().hasExtra("sf") ){
			if ( getIntent().getIntExtra("md",-1)  == selectMode){
				String tmp = getIntent().getStringExtra("sf");
				if (tmp!=null){
					specialFiles = tmp.split("\\|");
				}
			}
		}
		
		for (int i=0;i<files.length;i++) {
			File sf = files[i];
			if (sf == null){
				continue;
			}else if ( sf.isDirectory() && sf.canWrite()) {
				final LinearLayout folderRow1 = new LinearLayout(getApplicationContext());
				final TextView textView1 = new TextView(getApplicationContext());
				folderRow1.setContentDescription(sf.getPath());
				String r = ""+sf.getName();
				// A folder named osmdroid gets the text_theMapC string appended in brackets, with
				// colons removed.
				if ( sf.getName() != null && sf.getName().equals("osmdroid")){
					r += " ( " +  getString(R.string.text_theMapC).replace(":", "")  + " )";
				}
				addRow(folderRow1,textView1, r , widthPixels, R.drawable.ic_folder );
				folderRow1.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						String name = v.getContentDescription().toString();
						browseTo(name);
					}
				});
				final File folder = sf;
				folderRow1.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						// The menu reports back through this callback. When arg1 is 1, the current
						// folder is rebuilt, but only if its path is longer than two characters.
						FileMenuDialog.showFileMenu(activity,folder,new Handler.Callback(){
							@Override
							public boolean handleMessage(Message msg) {
								if (msg.arg1==1 && currentPath!=null && currentPath.length() > 2){
									browseTo(currentPath);
								}
								return false;
							}
						},ThemeUtil.getDialogTheme(activity));
						return true;
					}
				});
				
			}else if (sf.canWrite()) {

				
				boolean valid = false;
				
				// With both extras present, a file is kept only if its lower-cased name ends with
				// one of the suffixes. So Backup.BAK matches "bak" but not "BAK". If md differs
				// from selectMode, valid stays false and every file is skipped.
				if (getIntent().hasExtra("md") && getIntent().hasExtra("sf")){
					
					if (  getIntent().getIntExtra("md",-1) == selectMode && specialFiles!=null ){
						for (String cs : specialFiles){
							if ( sf.getName().toLowerCase().endsWith(cs)){
								valid = true;break;
							}
						}
					}
					
					if (!valid){
						continue;
					}
				}
				
				final LinearLayout folderRow2 = new LinearLayout(getApplicationContext());
				final TextView textView2 = new TextView(getApplicationContext());
				
				folderRow2.setContentDescription(sf.getPath());
				addRow(folderRow2,textView2,  sf.getName() , widthPixels, R.drawable.ic_file );
				
				final File listedFile = sf;
				folderRow2.setOnLongClickListener( new OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						FileMenuDialog.showFileMenu(activity,listedFile,new Handler.Callback(){
							@Override
							public boolean handleMessage(Message msg) {
								if (msg.arg1==1 && currentPath!=null && currentPath.length() > 2){
									browseTo(currentPath);
								}
								return false;
							}
						},ThemeUtil.getDialogTheme(activity));
						return true;
					}
				});
				// By default a tap does nothing; the listener is replaced below only for files
				// accepted in select mode.
				folderRow2.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
				
							
				if ( getIntent().hasExtra("md") && getIntent().hasExtra("sf")){
					if (  getIntent().getIntExtra("md",-1) == selectMode ){
						if (valid){
							folderRow2.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent resultData = new Intent();
									String stringBcp = FileManagerActivity.this.getResources().getString(R.string.app_cfg_param_bcp_path);
									// The result is the shown folder's path joined with the file
									// name, returned under the same key that supplies the start
									// folder.
									String selectedPath = pathView.getContentDescription().toString() + File.separator + listedFile.getName();
							        resultData.putExtra( stringBcp, selectedPath );
							        setResult(Activity.RESULT_OK, resultData);
							        FileManagerActivity.this.finish();
								}
							});
						}
					}
				}
						
				
			}
		}
		
		
		
	}

	/**
	 * Appends one icon-and-label row to rowsContainer using iconParams and rowParams, so onCreate
	 * must set their margins before the first browseTo.
	 */
	private void addRow(LinearLayout folderRow, final TextView textView,  String name,
			int widthPixels, int iconimage) {
		final ImageView imageView = new ImageView(getApplicationContext());
		imageView.setImageResource(iconimage);
		int pad = rowPadding;
		imageView.setPadding(0, pad, 0, pad);
		
		folderRow.setBackgroundResource(R.drawable.td_row_selector);
		textView.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding)*2,getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding));
		ThemeUtil.applyTextStyle(activity, textView, R.style.fc_fileName_style);
		textView.setTextColor(  ThemeUtil.getThemeColor(this,R.attr.textWhiteColor));
		// The label's minimum width is the full display width, read on every call, so a rebuild
		// after rotation resizes the rows.
		textView.setMinWidth(getWindowManager().getDefaultDisplay().getWidth() );
		textView.setText(name);
		folderRow.addView(imageView, iconParams);
		folderRow.addView(textView, iconParams);
		rowsContainer.addView(folderRow, rowParams);
		
	}

	/**
	 * OK returns the folder currently shown, read from pathView's content description. Any other
	 * button cancels with an empty intent. Both paths finish the activity.
	 */
	public boolean onButtonClicked(View view) {
		if (view.getId()==R.id.ok_btn){
			Intent resultData = new Intent();
	        resultData.putExtra( getResources().getString(R.string.app_cfg_param_bcp_path), pathView.getContentDescription().toString() );
	        setResult(Activity.RESULT_OK, resultData);
		}else{
			setResult(Activity.RESULT_CANCELED, new Intent());
		}
		finish();
		return false;
	}
	
	  @Override
	  public void onConfigurationChanged(Configuration newConfig) {
	      super.onConfigurationChanged(newConfig);
	      // Rebuilds the rows for the current folder, since their widths come from the display,
	      // which a configuration change can alter.
	      browseTo(currentPath);
	    }
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ThemeUtil.applyTheme(this);
		
		requestWindowFeature( Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fm_layout);

		
		pathView = (TextView) findViewById(R.id.fm_path);
		rowsContainer = (LinearLayout) findViewById(R.id.data_rows);

		// These params are configured before the first browseTo, which hands them to every row.
		rowParams.setMargins(0, 0, 0, 0);
		rowParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;

		subRowParams.setMargins(getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding)*2, 0, 0, 0);
		subRowParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		
		iconParams.setMargins(getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding)*3, 0, 0, 0);		
		iconParams.height = LayoutParams.WRAP_CONTENT;
		iconParams.width = LayoutParams.WRAP_CONTENT;
		iconParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		
		separatorParams.setMargins(getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding));		
		

		findViewById(R.id.ok_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				 onButtonClicked(v);
			}
		});
		
		findViewById(R.id.cancel_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onButtonClicked(v);
			}
		});
		
		// The caller may pass a starting folder under the same key the result uses.
		if (getIntent().hasExtra(getResources().getString(R.string.app_cfg_param_bcp_path))){
			currentPath = getIntent().getStringExtra(  getResources().getString(R.string.app_cfg_param_bcp_path) ) ;
		}
		
		// Folder creation is offered only when StorageCheck allows external storage and the
		// activity is not in select mode.
		if (new StorageCheck().useExternalStorage(getApplicationContext()) && getIntent().getIntExtra("md",-1) != selectMode ){
			findViewById(R.id.add_btn).setVisibility(View.VISIBLE);
			findViewById(R.id.add_btn).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (currentPath == null || currentPath.isEmpty()){return;}
					TextInputDialog.showInputDialog(activity,
							getString(R.string.text_Create) + " ?",
							getString(R.string.app_defaultFilesDirName),
							new Handler.Callback() {
						@Override
						public boolean handleMessage(Message msg) {
							// Goes on only when the dialog returns the OK id and a non-empty
							// String; the name is trimmed after the empty check.
							if (msg.arg1!=R.id.ok_btn){return false;}
							if (!(msg.obj instanceof String)){return false;}
							String folderName = (String)msg.obj;
							if (folderName.isEmpty()){return false;}
							File f = new File(currentPath + File.separator + ((String)msg.obj).trim() );
							try{
								// mkdir creates a single level, and its result is ignored; the
								// list is rebuilt either way.
								f.mkdir();
							}catch(Exception e){}
							browseTo(currentPath);
							return false;
						}
					});
				}
			});
		}

		// A null path or one of two characters or fewer falls back to rootPath.
		if (currentPath == null || currentPath.length() <= 2){
			currentPath = rootPath;
		}
		browseTo(currentPath);
		
		
		
	}

	/**
	 * Orders files by absolute path, ignoring case, so "a.txt" comes before "B.txt".
	 */
	static public class FileNameComparator implements Comparator<File>{
		@Override
		public int compare(File object1, File object2) {
			return object1.getAbsolutePath().compareToIgnoreCase( object2.getAbsolutePath());
		}
	}
}
