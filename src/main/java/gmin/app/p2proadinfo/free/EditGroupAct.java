/*
 * A form to create or edit a POI group's name and description. An "id" extra selects an existing
 * group. Without it groupId stays -1, and OK inserts a new row instead of updating. onStart loads
 * the stored name and description once through loadGroup. The delete button appears only for an
 * existing group and deletes only after confirmation, through confirmDeleteCallback. Saving and
 * deleting both return RESULT_OK, and saving also returns the group id in the "id" extra.
 */
package gmin.app.p2proadinfo.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import app.backup.ConfirmDeleteDialog;
import app.backup.DbHelper;
import app.backup.PoiGroupDao;
import app.backup.ThemeUtil;

/**
 * Edit poi group form.
 */
public class EditGroupAct extends Activity {

	private final Activity activity = this;
	private DbHelper dbHelper;
	/**
	 * -1 marks a new group. It is replaced in onCreate only when the intent has an "id" extra.
	 */
	private long groupId = -1;
	private boolean loaded = false;
	
	// --------------------------------------------------------------------------------------------------------
	
	private void loadGroup(){
		if ( groupId==-1 || loaded ) return; // once: coming back, the typed fields stay
		loaded = true;
		// Columns are named by the tc_grp_name and tc_grp_desc string resources. A null result
		// leaves the fields as they are.
		ContentValues   val = PoiGroupDao.getValuesById( groupId, activity, dbHelper);
		if (val==null) return;
		((EditText) activity.findViewById( R.id.grp_name )).setText( val.getAsString(  activity.getString( R.string.tc_grp_name ) ) );
		((EditText) activity.findViewById( R.id.grp_desc )).setText( val.getAsString(  activity.getString( R.string.tc_grp_desc ) ) );
	}
	
	/**
	 * Runs when the confirm dialog closes, with msg.arg1 compared against R.id.ok_btn. Any other
	 * value leaves the group in place. Every path returns false.
	 */
	Handler.Callback confirmDeleteCallback = new Handler.Callback(){ public boolean handleMessage (Message msg){
		if ( msg.arg1!=R.id.ok_btn) return false;
		if ( groupId==-1 ) return false; // should never happen
		PoiGroupDao.deleteById( groupId, activity, dbHelper );
		setResult(Activity.RESULT_OK);
		finish();
		return false;
	}};
		
	// --------- ON BUTTON CLICK
	
	public boolean handleButtonClick(View v ){

		Intent data = new Intent(); 
		
		// A blank or whitespace-only name returns false without saving or closing, so the form
		// stays open.
		if ( v.getId() ==  R.id.ok_btn ){
			String gTitle = ((EditText) activity.findViewById( R.id.grp_name )).getText().toString();
			if ( gTitle==null || gTitle.trim().length()==0 ) return false;
			ContentValues val = new ContentValues();
			val.clear();
			val.put( this.getApplicationContext().getResources().getString( R.string.tc_grp_name ), gTitle.trim() );
			val.put( this.getApplicationContext().getResources().getString( R.string.tc_grp_desc ), ((EditText) activity.findViewById( R.id.grp_desc )).getText().toString().trim() );
			long id;
			// On insert the new row id from PoiGroupDao.insert goes back to the caller. On update
			// the existing groupId is sent back instead.
			if ( groupId == -1 ) {
				id = PoiGroupDao.insert( val, activity, dbHelper );
			} else {
				PoiGroupDao.updateById( groupId, val, activity, dbHelper );
				id = groupId;
			}
			data.putExtra( "id", id );
			setResult( Activity.RESULT_OK, data);
			finish();
		}

		if ( v.getId() ==  R.id.delete_btn ){
			// Nothing is deleted here; deletion happens later in confirmDeleteCallback if the user
			// confirms.
			ConfirmDeleteDialog.showConfirmDeleteDialog(  v, "?", confirmDeleteCallback, false );
		}

		if ( v.getId() ==  R.id.cancel_btn ){
			setResult(Activity.RESULT_CANCELED, data);
			finish();
		}
		
		// Every click that passes the name check ends here with true.
		return true;
	}
	// --------- ACT stages
	
    @Override
    protected void onCreate(Bundle savedInstanceState){  
        super.onCreate(savedInstanceState);      
		ThemeUtil.applyTheme( activity );  
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView( R.layout.edit_poi_group );
        dbHelper = new DbHelper( this.getApplicationContext() );
        // read data passed over intent 
		if ( getIntent().hasExtra( "id" )) groupId = getIntent().getLongExtra( "id", -1 );
		long id = groupId;
		// delete button only for an existing group
	    View v = findViewById( R.id.delete_btn );
	    // A new group has nothing to delete, so the button is hidden and gets no listener.
	    if ( id==-1 ) { v.setVisibility( View.GONE ); } else { v.setOnClickListener( new View.OnClickListener(){ public void onClick(View v){handleButtonClick( v );}}); }
        findViewById( R.id.ok_btn ).setOnClickListener( new View.OnClickListener(){ public void onClick(View v){handleButtonClick( v );}});
        findViewById( R.id.cancel_btn ).setOnClickListener( new View.OnClickListener(){ public void onClick(View v){handleButtonClick( v );}});
    }

    @Override
    protected void onDestroy() {
    		if(dbHelper != null) dbHelper.close();
    	    super.onDestroy();
    }
 
    @Override
    protected void onPause(){
    	super.onPause();
    }
    
    @Override
    protected void onResume(){
    	super.onResume();
    }
    
    @Override
    protected void onStart(){
    	super.onStart();
        // Loading here rather than in onCreate still happens only once, because of the loaded flag
        // inside loadGroup.
        loadGroup();
    }
    
}
