/*
 * Lets the user save a point of interest at the current position with one button tap. onCreate
 * picks the layout for the screen orientation, opens the database and fixes the position. It takes
 * the position from the "npla"/"nplo" extras (saving it as the last known location) or else from
 * LocationProvider. Each button calls firePoi with its type code. firePoi inserts a private POI
 * row, linked to the default group when one exists, then opens P2PMatchAlertAct with the new id
 * and closes this screen.
 */
package gmin.app.p2proadinfo.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;

import app.backup.AppConfigDb;
import app.backup.DbHelper;
import app.backup.PoiGroupDao;
import app.backup.PoiTable;
import app.backup.ThemeUtil;

import app.download.LocationProvider;

public class FirePOIAct extends Activity{
	Activity activity = this;
	
	DbHelper    db                 = null; 
	Handler   handler   = new Handler();  
	Location lastLocation = null;
	ToneGenerator tg = null;
	
	
	
	
	private void firePoi(int fireEventType){
		// Without a position it beeps, shows a message and stays open; -1 for both coordinates
		// counts as no position, matching the defaults used when reading the extras.
		if ( lastLocation == null || (lastLocation.getLongitude() == -1 && lastLocation.getLatitude() == -1 )){
			showMessage( activity.getString(R.string.text_NoGpsPositionYet));
			return;
		}
		
		long poiId = -1;
		// A type of -1 skips the insert and sends id -1.
		if (fireEventType != -1){ 
			// Column names come from string resources. The row holds the type, private flag 1,
			// stars -1 and the current longitude and latitude.
			ContentValues cv = new ContentValues();
			cv.put(activity.getString(R.string.tc_poi_type), fireEventType);
			cv.put(activity.getString(R.string.tc_poi_is_private), 1);// own poi 
			cv.put(activity.getString(R.string.tc_poi_stars), -1);
			cv.put(activity.getString(R.string.tc_poi_gpsLon), lastLocation.getLongitude() );
			cv.put(activity.getString(R.string.tc_poi_gpsLat), lastLocation.getLatitude() );
			
			// The group column is filled only when a default group exists; otherwise it is left
			// out of the row.
			ContentValues defaultGroup = PoiGroupDao.getDefaultValues(activity, db);
			if (defaultGroup != null){ cv.put(activity.getString(R.string.tc_poi_grp), defaultGroup.getAsLong("_id")); }
			
			poiId = PoiTable.insertPoi(cv,activity,db);
		}
		
		// The id from insertPoi is sent as both "pi" and "fec".
		Intent intent = new Intent(activity, P2PMatchAlertAct.class);
		intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		intent.putExtra("et", fireEventType);
		intent.putExtra("pi", poiId);
		intent.putExtra("fec", poiId);
		
		// "npd" is set to 1 when the position came from the caller's extras rather than from
		// LocationProvider.
		if (getIntent().hasExtra("npla") && getIntent().hasExtra("nplo")){
			intent.putExtra("npd", 1);
		}
		
		activity.startActivity(intent);
		finish();
	}
	
	public void showMessage(String text){
		// The tone generator is built on first use and released in onDestroy. It plays an error
		// tone for 300 ms on the alarm stream at volume 40 of 100.
		if (tg == null){ tg = new ToneGenerator(AudioManager.STREAM_ALARM, 40); }
		tg.startTone(ToneGenerator.TONE_SUP_ERROR, 300);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("!");
		builder.setMessage(text);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * Closes the database opened in onCreate and frees the tone generator if one was made.
	 */
	protected void onDestroy() {
		if (db!=null){db.close();}
		if (tg!=null){tg.release();}
		super.onDestroy();
	}
	
	protected void onPause() {
		super.onPause();
	}


	protected void onStart() {
		super.onStart();
	}


	protected void onStop() {
		super.onStop();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ThemeUtil.applyDialogTheme(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		int curOrientation = getResources().getConfiguration().orientation;
		if (curOrientation == Configuration.ORIENTATION_LANDSCAPE){
			setContentView(R.layout.fire_poi_act_h);
		}else{
			setContentView(R.layout.fire_poi_act_v);
		}
		
		final AppConfigDb appConfigDb = new AppConfigDb(getApplicationContext()); 
    	
    	db = new DbHelper(getApplicationContext());
    	
		
		// use the location passed by the caller, else the last known one
		if (getIntent().hasExtra("npla") && getIntent().hasExtra("nplo")){
			// The Location is tagged with the gps provider name. A coordinate read as the -1
			// default counts toward the no-position check in firePoi.
			lastLocation = new Location("gps");
			lastLocation.setLatitude(getIntent().getDoubleExtra("npla", -1));
			lastLocation.setLongitude(getIntent().getDoubleExtra("nplo", -1));
			// The position is saved as "latitude,longitude", for example "52.1,21.0".
			String tmp = "" + lastLocation.getLatitude() +"," + lastLocation.getLongitude();
			AppConfigDb.setConfigValue(getApplicationContext(), getString(R.string.appCfg_lastKnownLocation), tmp);		
		}else{
			lastLocation = LocationProvider.getLastLocation();
		}
		
		
		
		// Each button passes a fixed POI type code, all in the range 101 to 112.
		findViewById(R.id.coffee_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				firePoi(101);
			}
		});
		
		findViewById(R.id.tree_sit_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				firePoi(102);
			}
		});
		
		findViewById(R.id.misc_poi_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				firePoi(106);
			}
		});
		
		findViewById(R.id.petrol1_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				firePoi(104);
			}
			
		});

		findViewById(R.id.sleep_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				firePoi(105);
			}
		});
		
		findViewById(R.id.camping_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				firePoi(107);
			}
		});

		findViewById(R.id.castle_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				firePoi(112);
			}
		});

		findViewById(R.id.fish_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				firePoi(111);
			}
		});
		
		findViewById(R.id.fruit_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				firePoi(110);
			}
		});
		
		findViewById(R.id.muschrooms_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				firePoi(109);
			}
		});
		
		findViewById(R.id.sunbeach_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				firePoi(108);
			}
		});
		
		
		
		findViewById(R.id.exit_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		
	
		
	}
}
