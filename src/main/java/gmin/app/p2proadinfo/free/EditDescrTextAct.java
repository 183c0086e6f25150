/*
 * Lets the user edit the title and description of one database record picked by intent extras: the
 * record id, the table name and the two column names. onCreate reads those extras and wires the
 * buttons. onStart fills both fields from the record once, and OK writes the trimmed text back
 * through CuPhotoDao and closes. Only the table whose name equals the db_tbl_cuphoto string
 * resource is read or written. For any other table the fields are not filled and OK saves nothing.
 * Helper buttons append a separator line or the current date and time to a field.
 */
package gmin.app.p2proadinfo.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

import app.backup.CuPhotoDao;
import app.backup.DbHelper;
import app.backup.ThemeUtil;

/**
 * A dialog to edit the title and description text of a record.
 */
public class EditDescrTextAct extends Activity {

	/**
	 * Kept so the anonymous listeners and DAO calls can reach the activity, where `this` would
	 * mean the listener.
	 */
	Activity activity = this;
	
	/**
	 * A value of -1 means no record was passed, so onStart loads nothing and saveChanges writes
	 * nothing.
	 */
	private long recordId;
	private String tableName;
    private String titleColumn;
    private String descrColumn;
	private DbHelper dbHelper;
	private boolean loaded = false;

	// ---------------------------------------------------------------------------------------

	private void saveChanges(View v){
		Intent data = new Intent();
		
		// With no record id there is nothing to update, so the caller gets RESULT_CANCELED.
		if ( recordId > -1){
			ContentValues values = new ContentValues();
			values.put(titleColumn, ((EditText)findViewById(R.id.title_etv)).getText().toString().trim());
			values.put(descrColumn, ((EditText)findViewById(R.id.descr_etv)).getText().toString().trim());
			// Other table names fall through: the values are built but never written, and the
			// activity still finishes.
			if ( tableName.equals( getResources().getString(R.string.db_tbl_cuphoto )) ){
				CuPhotoDao.updateById(recordId, values, activity, dbHelper);
			}
		} else {
			setResult(Activity.RESULT_CANCELED, data);
		}
		finish();
	}
	 
	@Override
	protected void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);
		ThemeUtil.applyTheme(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		setContentView(R.layout.edit_desc_act);
		((TextView)findViewById(R.id.hdr_label)).setText(getIntent().getStringExtra("tl"));

		// init
		dbHelper = new DbHelper(getApplicationContext());
		// A missing "rid" extra yields -1, which turns both loading and saving into no-ops.
		recordId = getIntent().getLongExtra( "rid", -1 );
		tableName = getIntent().getStringExtra("tn") ;
	    titleColumn = getIntent().getStringExtra("dcn1") ;
	    descrColumn = getIntent().getStringExtra("dcn2") ;
	    
		// listeners
		findViewById( R.id.ico_hrsep ).setOnClickListener( new View.OnClickListener(){ public void onClick(View v){
			((EditText) findViewById(R.id.descr_etv) ).append( "\n------\n" );
		}});	 
		
		// Appends the current date and time to the end of the title. Each uses the device's locale
		// format, and the text is wrapped as " * date  time *  ".
		findViewById( R.id.ico_dt_title ).setOnClickListener( new View.OnClickListener(){ public void onClick(View v){
	        java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat( activity.getApplicationContext());
	        java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat( activity.getApplicationContext());
			((EditText) findViewById(R.id.title_etv) ).append( " * " + dateFormat.format( new Date() ) + "  " + timeFormat.format( new Date() ) + " *  ");
		}});
		
		// The same stamp as the title button, but appended to the description field.
		findViewById( R.id.ico_dt ).setOnClickListener( new View.OnClickListener(){ public void onClick(View v){
	        java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat( activity.getApplicationContext());
	        java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat( activity.getApplicationContext());
			((EditText) findViewById(R.id.descr_etv) ).append( " * " + dateFormat.format( new Date() ) + "  " + timeFormat.format( new Date() ) + " *  ");
		}});
		
		findViewById( R.id.ok_btn ).setOnClickListener( new View.OnClickListener(){ public void onClick(View v){
			saveChanges( v );
		}});
		findViewById( R.id.cancel_btn ).setOnClickListener( new View.OnClickListener(){ public void onClick(View v){
			finish();
		}});
		
	}
	
	@Override
	protected void onDestroy() {
		// Closes the helper opened in onCreate.
		if(dbHelper != null) dbHelper.close();
	    super.onDestroy();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
	}
	
	@Override
	protected void onStart(){
		super.onStart();
	    if ( recordId > -1 && !loaded ){ // once: coming back, the typed text stays
	    	loaded = true;
	    	ContentValues values =null;
	        // getValuesById may return null, and so does any other table name. The fields then
	        // keep their current text.
	        values =  tableName.equals( getResources().getString(R.string.db_tbl_cuphoto)) ?
	        	      CuPhotoDao.getValuesById(recordId, activity, dbHelper) :
	     	 	      null;
	     	if ( values!=null ){
	     		((EditText)findViewById(R.id.title_etv)).setText( values.getAsString(titleColumn));
	     		((EditText)findViewById(R.id.descr_etv)).setText( values.getAsString(descrColumn));
	     	}
	       }	
	}

}
