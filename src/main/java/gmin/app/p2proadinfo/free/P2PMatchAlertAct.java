/*
 * Shows an alert screen for a matched event or POI. onCreate reads the target's type, coordinates
 * and ids from the launching intent, and when a "pi" id is given it replaces them with the stored
 * POI row. It then picks an icon and an optional star rating. If the intent has "fec" it shows a
 * saved or error status and closes after 2.5 s; otherwise it shows the live distance, and
 * onResume/onPause register and unregister a local receiver that refreshes that distance on each
 * location broadcast. playAlertSound plays the configured sound, and the completion listener
 * replays it every alertDelayMs while active is true. Back opens a postpone dialog whose callback
 * stores a next-show timestamp and finishes.
 */
package gmin.app.p2proadinfo.free;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Calendar;

import app.backup.AppConfigDb;
import app.backup.DbHelper;
import app.backup.EventTable;
import app.backup.PoiTable;
import app.backup.PostponeDialog;
import app.backup.ThemeUtil;

import gmin.app.p2proadinfo.free.map.MapOverlayHelper;

import app.download.LocationProvider;

public class P2PMatchAlertAct extends Activity {
	
	Activity activity = this;

	/**
	 * Static, so it is shared by every instance; updateDistance stores the last computed distance
	 * here, in metres, since Location.distanceTo returns metres.
	 */
	static double lastDistance = 200.0;
	
	IntentFilter locationFilter;
	
	MediaPlayer player = null;
	ToneGenerator toneGenerator = null;
	/**
	 * Pause between the end of one playback and the next replay.
	 */
	private long alertDelayMs = 5000;
	
	/**
	 * Cleared in onDestroy so that completion callbacks and already queued replay runnables return
	 * instead of touching the released player.
	 */
	private boolean active = true;

	private LocationReceiver locationReceiver = null;
	
	private int eventType = -1;
	private long featureId = -1;
	private double lat = -1.0;
	private double lon = -1.0;
	
	private long eventId = -1; // used to setPostpone date in event db if user click postpone
	
	private long poiId = -1; // used for EditPOIAct
	
	/**
	 * Holds the target coordinates only when the intent or the POI row supplies them;
	 * updateDistance measures to this point.
	 */
	private Location poiLocation = new Location("gps");
	private ContentValues poiValues = null;
	

	/**
	 * Local receiver class
	 */
	private class LocationReceiver extends BroadcastReceiver {
		public LocationReceiver(Handler handler) {}

		/**
		 * On each location broadcast, refreshes the distance text and plays a 200 ms guard tone on
		 * the alarm stream at volume 50 of 100. The ToneGenerator is created once on first use and
		 * released in onDestroy.
		 */
		public void onReceive(Context context, Intent intent) {
			updateDistance();
			
			if (toneGenerator == null) {
				toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, 50);
			}
			toneGenerator.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 200);
		}
	}
	
	int volume = 4;
	Handler handler = new Handler();
	
	/**
	 * msg.arg1 carries the id of the button clicked in PostponeDialog. The 1/5/10 buttons push the
	 * next-show time that many minutes past now. Any other id leaves it at now, so the record can
	 * show again at once.
	 */
	Handler.Callback postponeCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
        	
        	Calendar postponeDate = Calendar.getInstance();
        	
        	switch (msg.arg1) {
        	    case R.id.postpone_1_btn:
        		    postponeDate.add(Calendar.MINUTE, 1);
        			break;
        		case R.id.postpone_5_btn:
        		    postponeDate.add(Calendar.MINUTE, 5);
        			break;
        		case R.id.postpone_10_btn:
        		    postponeDate.add(Calendar.MINUTE, 10);
        			break;
        		case R.id.cancel_btn:
        			// Cancel means tomorrow shortly after midnight. For example, cancel at 15:30
        			// on the 3rd gives 00:01:01 on the 4th; milliseconds keep their current value.
        			postponeDate.set(Calendar.SECOND, 1);
        			postponeDate.set(Calendar.MINUTE, 1);
        			postponeDate.set(Calendar.HOUR_OF_DAY, 0);
        			
        			postponeDate.add(Calendar.DAY_OF_MONTH, 1);
         			break;
        		default:
        	}
        	
        	ContentValues postponeValues = new ContentValues();
        	
        	// An event id takes precedence over a POI id. With neither id, nothing is written, but
        	// the activity still finishes with RESULT_OK.
        	if (eventId != -1) {
        	    postponeValues.put(P2PMatchAlertAct.this.activity.getString(R.string.tc_event_nextshow_min_ts),
        			postponeDate.getTimeInMillis());
        	    EventTable.updateById(eventId, postponeValues, P2PMatchAlertAct.this.activity, new DbHelper(P2PMatchAlertAct.this.activity));
        	} else if (poiId != -1) {
        		// POI.
        	    postponeValues.put(P2PMatchAlertAct.this.activity.getString(R.string.tc_poi_nextshow_min_ts),
        			    postponeDate.getTimeInMillis());
        	    PoiTable.updatePoi(poiId, postponeValues, P2PMatchAlertAct.this.activity, new DbHelper(P2PMatchAlertAct.this.activity));
        	}
            
        	P2PMatchAlertAct.this.setResult(Activity.RESULT_OK);
        	P2PMatchAlertAct.this.finish(); // finish here forever
        	return true;
        }

    };
    
	MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
			
		@Override
		public void onCompletion(MediaPlayer mp) {
			  // Skips scheduling a replay once the activity is being destroyed.
			  if (!active) return;
			
			  // replay the alert sound after a delay while the alert is shown
			  handler.postDelayed(new Runnable() {
			
				  public void run() {
					  try {
						  // Rechecked here because onDestroy may run during the delay, after which
						  // player is released.
						  if (!active) return;
						  
						  AudioManager audioManager =
								  (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
			
						  // Reapplies the configured music-stream volume before every replay.
						  audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume,
								  AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
						  // A MediaPlayer that has completed playback can be started again without
						  // preparing, which gives the looping alert.
						  player.start();
					  } catch (Exception ex) {ex.printStackTrace();}
				  }
			
			  }, alertDelayMs);
		}
			
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// The theme is applied before setContentView, and the no-title request must also come
		// before setContentView or Android throws.
		super.onCreate(savedInstanceState);
		ThemeUtil.applyTheme(activity);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        
		setContentView(R.layout.rmd_alert);
		// FLAG_NOT_TOUCH_MODAL lets touches outside this window reach the windows behind it.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				  WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		
		// get params
		this.eventType = getIntent().getIntExtra("et", -1);
		this.featureId = getIntent().getLongExtra("fec", -1);
		this.lat = getIntent().getDoubleExtra("la", -1.0);
		this.lon = getIntent().getDoubleExtra("lo", -1.0);
		
		getIntent().getLongExtra("ts", -1);
		
		this.stars = getIntent().getIntExtra("ev", -1);
		
		this.eventId = getIntent().getLongExtra("ei", -1); // used to setPostpone date in event db if user click postpone
		
		this.poiId = getIntent().getLongExtra("pi", -1);
		
		// -1.0 marks a missing coordinate; the point is set when either value was supplied.
		if ((this.lat != -1.0) || (this.lon != -1.0)) {
			poiLocation.setLongitude(lon);
		    poiLocation.setLatitude(lat);
		}
		
		// The POI row overrides the intent's type, stars and coordinates. If no row is found, the
		// activity closes with RESULT_CANCELED, and the return skips all remaining setup,
		// including sound.
		if (this.poiId != -1) {
			poiValues = PoiTable.getPoi(this.poiId, this.activity,
				new DbHelper(activity));
			if (poiValues==null) {
				setResult(Activity.RESULT_CANCELED);
            	finish(); // finish here forever
            	return;
			} else {
				this.eventType = poiValues.getAsInteger(activity.getString(R.string.tc_poi_type));
				poiValues.getAsInteger(activity.getString(R.string.tc_poi_is_private)).intValue();
				
				this.stars = poiValues.getAsInteger(activity.getString(R.string.tc_poi_stars));
				this.lon = poiValues.getAsDouble(activity.getString(R.string.tc_poi_gpsLon));
				this.lat = poiValues.getAsDouble(activity.getString(R.string.tc_poi_gpsLat));
				
                poiLocation.setLatitude(lat);
				poiLocation.setLongitude(lon);
				
				// The shown name falls back from POI name to address to "...".
				String infoName = poiValues.getAsString(activity.getString(R.string.tc_poi_name));
				if (infoName.isEmpty()) {
					infoName = poiValues.getAsString(activity.getString(R.string.tc_poi_address));
				}
				if (infoName.isEmpty()) {
					infoName = "...";
				}
				
				final TextView infoNameTv = (TextView) findViewById(R.id.info_lbl_r_tv);
				infoNameTv.setText(infoName);
				
			}
		}
		
		// make visible info button layout for POI types
		if (this.eventType==101 ||
				this.eventType==112 ||
				this.eventType==111 ||
				this.eventType==110 ||
				this.eventType==109 ||
				this.eventType==108 ||
				this.eventType==107 ||
				this.eventType==106 ||
				this.eventType==105 ||
				this.eventType==104 ||
				this.eventType==103 ||
				this.eventType==102) {
		
			// make visible info button
			findViewById(R.id.fotter_info_btn_ll).setVisibility(View.VISIBLE);
			// Opens EditPOIAct for this POI and posts the finish to the handler. That way this
			// alert closes on the next pass of the message loop, after startActivity has returned.
			findViewById(R.id.fotter_info_btn_ll).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// edit POI
					Intent intent = new Intent(getApplicationContext(),
							EditPOIAct.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.putExtra("pid", poiId);
					startActivity(intent);
					
					Handler handler = new Handler();
		    		handler.post(new Runnable() {
						
						@Override
						public void run() {

							P2PMatchAlertAct.this.setResult(Activity.RESULT_CANCELED);
			            	P2PMatchAlertAct.this.finish(); // finish here forever
						}
					});
				}
				
			});
			
			// set stars rating
			if (this.stars!=-1) {
				// Splits five asterisks into rated and grey parts. For example, stars=3 gives
				// "***" and "**", and stars=0 gives "" and "*****".
				findViewById(R.id.stars_lbl1_tv).setVisibility(View.VISIBLE);
				findViewById(R.id.stars_gray_tv).setVisibility(View.VISIBLE);

				String truestars = "";
				String falsestars = "";
				for (int s=0; s<5; s++) {
					if (s<this.stars) {
					    truestars += "*";
					} else {
						falsestars += "*";
					}
				}
				
				((TextView) findViewById(R.id.stars_lbl1_tv)).setText(truestars);
				((TextView) findViewById(R.id.stars_gray_tv)).setText(falsestars);
				
			}
			
		}
		
		// set alert icon
		switch (this.eventType) {
		    // Types not listed keep whatever icon the layout defines.
		    case 1:((ImageView) findViewById(R.id.alert_main_ico_iv)).setImageDrawable(activity.getResources().getDrawable(R.drawable.police_ico));break;
		    case 2:((ImageView) findViewById(R.id.alert_main_ico_iv)).setImageDrawable(activity.getResources().getDrawable(R.drawable.tjam_ico));break;
		    case 3:((ImageView) findViewById(R.id.alert_main_ico_iv)).setImageDrawable(activity.getResources().getDrawable(R.drawable.accident_ico));break;
		    case 4:((ImageView) findViewById(R.id.alert_main_ico_iv)).setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_map_ic_roadworks));break;
		    case 5:((ImageView) findViewById(R.id.alert_main_ico_iv)).setImageDrawable(activity.getResources().getDrawable(R.drawable.human_ico));break;
		    case 6:((ImageView) findViewById(R.id.alert_main_ico_iv)).setImageDrawable(activity.getResources().getDrawable(R.drawable.closed_road_ico));break;

		    case 7:((ImageView) findViewById(R.id.alert_main_ico_iv)).setImageDrawable(activity.getResources().getDrawable(R.drawable.bullet_green_ico));break;
		    case 8:((ImageView) findViewById(R.id.alert_main_ico_iv)).setImageDrawable(activity.getResources().getDrawable(R.drawable.bullet_yellow_ico));break;
		    case 9:((ImageView) findViewById(R.id.alert_main_ico_iv)).setImageDrawable(activity.getResources().getDrawable(R.drawable.bullet_red_ico));break;
		    case 10:((ImageView) findViewById(R.id.alert_main_ico_iv)).setImageDrawable(activity.getResources().getDrawable(R.drawable.bullet_blue_ico));break;
		    
		    // POI
		    case 101:((ImageView) findViewById(R.id.alert_main_ico_iv)).setImageDrawable(activity.getResources().getDrawable(R.drawable.coffee_ico));break;
		    case 102:((ImageView) findViewById(R.id.alert_main_ico_iv)).setImageDrawable(activity.getResources().getDrawable(R.drawable.tree_sit_ico));break;
		    case 103:((ImageView) findViewById(R.id.alert_main_ico_iv)).setImageDrawable(activity.getResources().getDrawable(R.drawable.viewpoint_ico));break;
		    case 104:((ImageView) findViewById(R.id.alert_main_ico_iv)).setImageDrawable(activity.getResources().getDrawable(R.drawable.petrol1_ico));break;
		    case 105:((ImageView) findViewById(R.id.alert_main_ico_iv)).setImageDrawable(activity.getResources().getDrawable(R.drawable.sleep_ico));break;
		    case 106:((ImageView) findViewById(R.id.alert_main_ico_iv)).setImageDrawable(activity.getResources().getDrawable(R.drawable.pinez_ico));break;
		    case 107:((ImageView) findViewById(R.id.alert_main_ico_iv)).setImageDrawable(activity.getResources().getDrawable(R.drawable.camping_ico));break;
		    case 108:((ImageView) findViewById(R.id.alert_main_ico_iv)).setImageDrawable(activity.getResources().getDrawable(R.drawable.sunbeach_ico));break;
		    case 109:((ImageView) findViewById(R.id.alert_main_ico_iv)).setImageDrawable(activity.getResources().getDrawable(R.drawable.muschrooms_ico));break;
		    case 110:((ImageView) findViewById(R.id.alert_main_ico_iv)).setImageDrawable(activity.getResources().getDrawable(R.drawable.fruits_ico));break;
		    case 111:((ImageView) findViewById(R.id.alert_main_ico_iv)).setImageDrawable(activity.getResources().getDrawable(R.drawable.fish_ico));break;
		    case 112:((ImageView) findViewById(R.id.alert_main_ico_iv)).setImageDrawable(activity.getResources().getDrawable(R.drawable.castle_ico));break;
		}
		
		// A feature alert is a status popup. featureId -1 shows the error icon and red error text;
		// any other id shows the saved status. In both cases the popup closes itself after 2500
		// ms, and onResume never registers the location receiver for it.
		if (isFeatureAlert()) {
		    	     if (this.featureId==-1) {
		    	    	 ((ImageView) findViewById(R.id.topleft_ico_iv)).setImageDrawable(activity.getResources().getDrawable(R.drawable.exclam_ico));
		    	    	 ((TextView) findViewById(R.id.distance_tv)).setTextColor((ThemeUtil.getThemeColor(activity,
		    	    			 R.attr.textRedColor)));
		    	    	 ((TextView) findViewById(R.id.distance_tv)).setText(activity.getString(R.string.text_Error));
		    	     } else {
		    	    	 ((ImageView) findViewById(R.id.topleft_ico_iv)).setImageDrawable(activity.getResources().getDrawable(R.drawable.checked_ico));
		    	    	 ((TextView) findViewById(R.id.distance_tv)).setText(activity.getString(R.string.text_Saved));
		    	     }
		    	     
		    	     Handler handler = new Handler();
		    		
		    		 handler.postDelayed(new Runnable() {
		    			    @Override
		    			    public void run() {
		    			        // close now alert
		    			    	try {
		    			    	    P2PMatchAlertAct.this.setResult(Activity.RESULT_CANCELED);
		    			    	    P2PMatchAlertAct.this.finish();
		    			    	} catch (Exception ex) {}
		    			    	
		    				} 
		    			}, 2500);
		} else {
			// Gives an initial distance before the first location broadcast arrives.
			this.updateDistance();
		}
		
		this.active = true;
		
		// The player must exist before playAlertSound, which sets its listener and data source.
		// The sound also plays for feature alerts.
		this.player = new MediaPlayer();
		this.playAlertSound();
	}
	
	@Override
	protected void onDestroy() {
		// active is cleared before the player is released so that a queued replay sees it and
		// returns.
		this.active = false;
		if (this.player != null) {
			this.player.release();
		}
		if (this.toneGenerator != null) {
			this.toneGenerator.release();
		}
		
		super.onDestroy();
		
	}
	
	/**
	 * Shows "?" when there is no last fix, when the fix is exactly 0,0, or when the target is
	 * -1,-1. Otherwise it measures from the last fix to poiLocation and formats the result with
	 * the configured unit. A result that is not a two-element value/unit array leaves the text
	 * empty. The text is set through handler.
	 */
	private void updateDistance() {
		
		final String noDistanceText = LocationProvider.getLastLocation() == null ? "?" :
			(LocationProvider.getLastLocation().getLongitude() == 0.0) &&
			(LocationProvider.getLastLocation().getLatitude() == 0.0) ? "?" :
				this.poiLocation.getLatitude() == -1.0 && this.poiLocation.getLongitude() == -1.0 ? "?" : "";
		
		String distanceStr = "";
		
		if (noDistanceText.isEmpty()) {
		
			if (((LocationProvider.getLastLocation() == null) || (LocationProvider.getLastLocation().getLongitude() == 0.0)) ||
					((LocationProvider.getLastLocation() == null) || (LocationProvider.getLastLocation().getLatitude() == 0.0))) {
				distanceStr = "";// not found
			} else {
	        Activity hostAct = P2PMatchAlertAct.this.activity;
				// The distance-unit setting is stored as text and parsed here; a non-numeric value
				// throws NumberFormatException.
				final int distUnit = Integer.parseInt(AppConfigDb.getConfigValue(hostAct,
						hostAct.getString(R.string.appCfg_distanceUnit)));
	
				lastDistance = LocationProvider.getLastLocation().distanceTo(this.poiLocation);
				
				final String[] distanceA =
						MapOverlayHelper.formatDistance(lastDistance, distUnit);
				if (distanceA==null || distanceA.length!=2) {
					distanceStr = "";// not found
				} else {
				    distanceStr = distanceA[0] + " " + distanceA[1];
				}
			}
			
		} else {
			distanceStr = noDistanceText;
		}
		
		final TextView distanceTv = (TextView) findViewById(R.id.distance_tv);
		final String distanceStrF = distanceStr;

		// Posted to the activity's handler, which was created with the activity on the main
		// thread, so the TextView is updated on that thread.
		handler.post(new Runnable() {
		    public void run() {
		    	distanceTv.setText(distanceStrF);
	    	}
		});
	}
	
	/**
	 * Only the presence of the "fec" extra counts, not its value, so a featureId of -1 is still a
	 * feature alert.
	 */
	private boolean isFeatureAlert() {
		return activity.getIntent().hasExtra("fec");
	}
	
	/**
	 * -1 means no rating is shown.
	 */
	private int stars;
	/**
	 * Plays the configured alert sound for the current event or POI type.
	 */
	public void playAlertSound() {
		
		// Types 1–10 use the event audio settings and 101–112 use the POI settings. An enabled
		// flag of 0 returns silently, and any other type leaves the URI null and also returns, so
		// no sound plays.
		ContentValues cvs = AppConfigDb.loadConfig(getApplicationContext());
		
		String custAudioUriStr = null;
		switch (this.eventType) {
		    case 1:
		    case 2:
		    case 3:
		    case 4:
		    case 5:
		    case 6:
		    case 7:
		    case 8:
		    case 9:
		    case 10:
		    	if (cvs.getAsInteger(getApplicationContext().
		    			getString(R.string.appCfg_eventAlertAudioEnabled)).intValue()==0) {
		    		return;
		    	} else {
		    	    custAudioUriStr = cvs.getAsString(getApplicationContext().
		    			getString(R.string.appCfg_eventAlertAudioUriStr));
		    	    volume = (cvs.getAsInteger(getApplicationContext().
			    			getString(R.string.appCfg_eventAlertAudioVolume)).intValue());
		    	}break;
		    	
		    // POI
		    case 101:
		    case 102:
		    case 103:
		    case 104:
		    case 105:
		    case 106:
		    case 107:
		    case 108:
		    case 109:
		    case 110:
		    case 111:
		    case 112:
		    	
		    	if (cvs.getAsInteger(getApplicationContext().
		    			getString(R.string.appCfg_poiAlertAudioEnabled)).intValue()==0) {
		    		return;
		    	} else {
		    	    custAudioUriStr = cvs.getAsString(getApplicationContext().
		    			getString(R.string.appCfg_poiAlertAudioUriStr));
		    	    volume = (cvs.getAsInteger(getApplicationContext().
			    			getString(R.string.appCfg_poiAlertAudioVolume)).intValue());
		    	}
		    	
		    	break;
		}
		
		if (custAudioUriStr==null) {
			return;
		}
		
		Uri alertUri = Uri.parse(custAudioUriStr);

		// The listener is set before start so the first completion already triggers the replay
		// cycle.
		player.setOnCompletionListener(completionListener);
		AudioManager audioManager =
				  (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume,
				  AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		
		// Any failure to load or play the sound is only printed, and the alert stays on screen
		// without sound.
		try {
		    this.player.setDataSource(getApplicationContext(), alertUri);
		    
		    this.player.setVolume(volume, volume);
		    this.player.prepare();
		    this.player.start();
		} catch (Exception ex) {ex.printStackTrace();}
		 
	} // end playAlertSound()
	
	/**
	 * User click back
	 */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes at once for a feature alert without a POI, or when "npd" is 1. Otherwise it
		// shows the postpone dialog, whose callback finishes the activity. Back never reaches
		// super.onKeyDown, so only these paths close the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			int npcondition = -1; // !
			
			if (this.getIntent().hasExtra("npd")) {
			    npcondition = this.getIntent().getIntExtra("npd", -1);
			}
			
			if (((this.isFeatureAlert()) && (this.poiId==-1)) ||
					(npcondition==1)) {
				// no postpone
				this.setResult(Activity.RESULT_CANCELED);
            	this.finish(); // finish here forever
            	
            	return false;
			}
			
			PostponeDialog.showPostponeDialog(activity, postponeCallback);
			
		    return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		// Mirrors onResume, which registers the receiver only for non-feature alerts.
		if (!isFeatureAlert()) {
            if (locationReceiver != null)
                LocalBroadcastManager.getInstance(this).unregisterReceiver(locationReceiver);
		}
		
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		if (isFeatureAlert()) {
			// no additional info for feature alert
			return;
		}
	
		// Wire up the location receiver and register it for location updates
        if (locationReceiver == null) {
            // The receiver instance is reused across resumes; the filter is rebuilt each time
            // before registering.
            locationReceiver = new LocationReceiver(handler);
        }

        locationFilter = new IntentFilter();
        // This action must match the one the location broadcasts are sent with;
        // LocalBroadcastManager delivers only within this app's process.
        locationFilter.addAction("gmin.app.p2proadinfo.LOCUPDT");

        LocalBroadcastManager.getInstance(this).registerReceiver(locationReceiver, locationFilter);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
	    this.getIntent().getStringExtra("di");
	    this.getIntent().getStringExtra("pn");
	    int isRecurent = this.getIntent().getIntExtra("ir", -1);
	    
	    if (isRecurent==1 || isRecurent == -1) {
	    	Calendar.getInstance();
	    }
		
	}

}
