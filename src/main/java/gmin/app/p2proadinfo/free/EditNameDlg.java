/*
 * A dialog to rename one area stored in a tile archive. The "ari" extra gives the area row id and
 * is required. The "sqn" extra gives the archive name passed to SqliteTileCache. onStart finds the
 * area whose _id matches and shows its name and coordinate bounds. OK stores the trimmed name
 * through renameArea and returns RESULT_OK. Each load or save opens its own SqliteTileCache and
 * closes it with closeAndDeleteJournals.
 */
package gmin.app.p2proadinfo.free;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import app.backup.ThemeUtil;

import app.download.SqliteTileCache;

/**
 * A dialog to edit a area name in list for download.
 */
public class EditNameDlg extends Activity {

	// set in extra when onCreate()
	private final Activity activity = this;
	/**
	 * Stays empty when the intent has no "sqn" extra.
	 */
	String archiveName = "";
	/**
	 * Set from "ari" in onCreate and used to find and rename the area.
	 */
	long rowId = -1;

	// methods ---------------------------------------------------------------------------------------
	
	private void loadRecord(){
		SqliteTileCache tileCache  = new SqliteTileCache( activity, archiveName );
		List<ContentValues> areas = tileCache.getAllAreas();
		for ( ContentValues v : areas ){
			// Scans every area and fills the fields only for the matching _id. Each bound is
			// printed with five decimals in the default locale, so 50.1 shows as "50.10000" on a
			// dot-decimal locale. The LAT line pairs artrla with arblla, and the LON line pairs
			// artrln with arblln.
			if ( v.getAsLong("_id")==rowId ) {
				((EditText)activity.findViewById( R.id.name_et)).setText( v.getAsString("arnme"));
				String area = "LAT: " + String.format( Locale.getDefault(),"%.5f", v.getAsDouble("artrla")) + " - " + String.format( Locale.getDefault(),"%.5f", v.getAsDouble("arblla")) + "\n" +
							  "LON: " + String.format( Locale.getDefault(),"%.5f", v.getAsDouble("artrln")) + " - " + String.format( Locale.getDefault(),"%.5f", v.getAsDouble("arblln"));
							
				((TextView)activity.findViewById( R.id.desc_tv)).setText( area );
			}
		}
		// Closed only after the full scan, since the loop reads from the list returned by
		// getAllAreas.
		tileCache.closeAndDeleteJournals();
	}

	// --------- BUTTONS
	
	public void saveAreaName( View v ){
		// The text is trimmed, so an entry of only spaces is passed to renameArea as an empty
		// string.
		String name = ((EditText)activity.findViewById( R.id.name_et)).getText().toString() != null ?
					  ((EditText)activity.findViewById( R.id.name_et)).getText().toString().trim() :
					  "";
		SqliteTileCache tileCache  = new SqliteTileCache( activity, archiveName );
		tileCache.renameArea(rowId, name);
		tileCache.closeAndDeleteJournals();
		// back to caller
		setResult(Activity.RESULT_OK);
		finish();		
	}
	
	// --------------------------------------------------------------------------------------------------------
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);      
		ThemeUtil.applyDialogTheme( activity );  
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView( R.layout.edit_name_dlg );
        // get opener & initial values if exist       
		if ( getIntent().hasExtra( "ari" ) ) 
			 rowId = getIntent().getLongExtra( "ari", -1 );
		else {
			// finish() only schedules closing, so the rest of onCreate still runs and the
			// listeners are still set.
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
		if ( getIntent().hasExtra( "sqn" ) )  
			 archiveName = getIntent().getStringExtra( "sqn" );
		// set event listeners for DIALOG buttons
		findViewById(R.id.dlg_ok_btn).setOnClickListener( new View.OnClickListener(){ public void onClick(View v){
			saveAreaName( v );
		}});
		findViewById(R.id.dlg_cancel_btn).setOnClickListener( new View.OnClickListener(){ public void onClick(View v){
			setResult(Activity.RESULT_CANCELED);
			finish();
		}});
		
	}
	
    @Override
    protected void onDestroy() {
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
        // Runs on every start, so the name field is refilled from the archive each time the dialog
        // becomes visible.
        loadRecord();
    }

}
