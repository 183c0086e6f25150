/*
 * Lets the user report a road event at the current position with one button tap. onCreate picks
 * the layout for the screen orientation, opens the database and fixes the position. The position
 * comes from the caller extras "npla"/"nplo" (also saved as the last known location) or, failing
 * that, from LocationProvider. Each button calls fireEvent with its own type code. fireEvent
 * stores the event with that position and this screen's start time, then opens P2PMatchAlertAct
 * with the new id and closes.
 */
package gmin.app.p2proadinfo.free;

import android.app.Activity;
import android.app.AlertDialog;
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
import app.backup.EventTable;
import app.backup.ThemeUtil;

import app.download.LocationProvider;

public class FireEventAct extends Activity{
	Activity activity = this;
	
	DbHelper    db                 = null; 
	Handler   handler   = new Handler();  
	/**
	 * Time this screen was created. Every event stored here uses this time, not the moment of the
	 * tap.
	 */
	long startTime;
	Location lastLocation = null;
	ToneGenerator tg = null;
	
	
	
	
	/**
	 * Without a position it beeps, shows a message and stays open; -1 for both coordinates counts
	 * as no position, matching the defaults used when reading the extras. A type of -1 stores
	 * nothing and sends id -1.
	 */
	private void fireEvent(int fireEventType){
		if ( lastLocation == null || (lastLocation.getLongitude() == -1 && lastLocation.getLatitude() == -1 )){
			showMessage( activity.getString(R.string.text_NoGpsPositionYet));
			return;
		}
		
		long eventId = -1;
		if (fireEventType != -1){ 
			eventId = EventTable.upsertEvent(activity, db, fireEventType, lastLocation.getLongitude(), lastLocation.getLatitude(), startTime);
		}
		
		Intent intent = new Intent(activity, P2PMatchAlertAct.class);
		intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		intent.putExtra("et", fireEventType);
		intent.putExtra("ei", eventId);
		// The same id goes out as both "ei" and "fec".
		intent.putExtra("fec", eventId);
		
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
			setContentView(R.layout.fire_event_act_h);
		}else{
			setContentView(R.layout.fire_event_act_v);
		}
		
		final AppConfigDb appConfigDb = new AppConfigDb(getApplicationContext()); 
    	
    	db = new DbHelper(getApplicationContext());
    	
		
		// use the location passed by the caller, else the last known one
		if (getIntent().hasExtra("npla") && getIntent().hasExtra("nplo")){
			lastLocation = new Location("gps");
			lastLocation.setLatitude(getIntent().getDoubleExtra("npla", -1));
			lastLocation.setLongitude(getIntent().getDoubleExtra("nplo", -1));
			String tmp = "" + lastLocation.getLatitude() +"," + lastLocation.getLongitude();
			// The position is saved as "latitude,longitude", for example "52.1,21.0".
			AppConfigDb.setConfigValue(getApplicationContext(), getString(R.string.appCfg_lastKnownLocation), tmp);		
		}else{
			lastLocation = LocationProvider.getLastLocation();
		}
		
		
		startTime = System.currentTimeMillis();
		
		// Each button passes a fixed event type code. The screen closes only after the position
		// check in fireEvent passes.
		findViewById(R.id.police_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				fireEvent(1);
			}
		});
		
		findViewById(R.id.closed_road_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				fireEvent(6);
			}
		});
		
		findViewById(R.id.roadworks_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				fireEvent(4);
			}
		});
		
		
		findViewById(R.id.bullet_red_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				fireEvent(9);
			}
		});
		
		
		findViewById(R.id.bullet_green_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				fireEvent(7);
			}
		});
		
		findViewById(R.id.bullet_blue_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				fireEvent(10);
			}
		});
		
		findViewById(R.id.bullet_yellow_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				fireEvent(8);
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
