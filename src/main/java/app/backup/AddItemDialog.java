/*
 * Shows a styled dialog of options for a given location and handles the chosen one in
 * onDialogOptionClicked, which either saves the location as the map target and redraws the map, or
 * opens an event or POI activity with the coordinates. After any option, including cancel, the
 * caller's callback gets a message whose arg1 is the clicked view id, and the dialog is dismissed.
 */
package app.backup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import gmin.app.p2proadinfo.free.FireEventAct;
import gmin.app.p2proadinfo.free.FirePOIAct;
import gmin.app.p2proadinfo.free.R;
import gmin.app.p2proadinfo.free.map.Map4TrackOSM;
import ui.StyledDialog;

public class AddItemDialog
{
	/**
	 * Shared by all calls; the click listeners read this field when clicked, so they act on the
	 * dialog most recently shown.
	 */
	static StyledDialog dialog;
	
	
	public static boolean onDialogOptionClicked(Location l, Activity m, View v, Dialog dialog, Handler.Callback callback)
	{
		// The handler uses the calling thread's looper, so the callback runs later from the queue,
		// after this method has dismissed the dialog.
		Handler h = new Handler(callback);
		Message msg = new Message();

		/*
		  This is add poi dialog. Goes to either new event add dialog or to new poi dialog
		 */
		switch(v.getId()) 
		{
			case R.id.cancel_btn:
				break;
			case R.id.add_target_btn:
				 // Coordinates are stored as "lat,lon" text, e.g. 52.1 and 21.0 give "52.1,21.0".
				 AppConfigDb.setConfigValue(m, m.getString(R.string.appCfg_targetLocation), "" +
								 l.getLatitude() + "," + l.getLongitude());

				AppConfigDb.setConfigValue(m, m.getString(R.string.appCfg_lastKnownLocation), "" +
						l.getLatitude() + "," + l.getLongitude());

				AppConfigDb.setConfigValue(m, m.getString(R.string.appCfg_targetOnMapEnabled), "1");
				((Map4TrackOSM)m).setTargetOnMap(1);
				
				((Map4TrackOSM)m).redrawMap();

				break;
			case R.id.add_road_evt_btn:
				Intent newPOI4UserIntent = new Intent(m, FireEventAct.class);
				// The target activities read the coordinates as doubles under these keys.
				newPOI4UserIntent.putExtra("npla", l.getLatitude());
				newPOI4UserIntent.putExtra("nplo", l.getLongitude());
				m.startActivity(newPOI4UserIntent);
				break;
			case R.id.add_poi_btn:
				newPOI4UserIntent = new Intent(m, FirePOIAct.class);
				newPOI4UserIntent.putExtra("npla", l.getLatitude());
				newPOI4UserIntent.putExtra("nplo", l.getLongitude());
				m.startActivity(newPOI4UserIntent);
				break;
		}

	    // Cancel also reaches this point, so the callback is told of every button.
	    msg.arg1 = v.getId();

	    h.sendMessage(msg);
		
	    dialog.dismiss();	 
	    return true;
		
	}

	
	// менюшный пункт - Добавить пои
	public  static void showAddMenuDialog(final Location l, final Activity m, 
			Handler.Callback callback) 
	{
		// custom dialog
		dialog = new StyledDialog(m);
		dialog.setContentView(R.layout.add_poi_dlg);

        try {
            // The title view may be absent, so any exception is ignored.
            dialog.findViewById(android.R.id.title).setVisibility(View.GONE);
        }catch(Exception ex){}

		ThemeUtil.applyTheme (dialog);
		
		// Closing with back skips onDialogOptionClicked, so the callback gets no message.
		dialog.setCancelable(true);
		
		dialog.findViewById(R.id.add_road_evt_btn).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				onDialogOptionClicked(l, m, v, dialog, callback);

			}	    	
	    });
		
	    dialog.findViewById(R.id.add_target_btn).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				onDialogOptionClicked(l, m, v, dialog, callback);

			}	    	
	    });	 


	    dialog.findViewById(R.id.add_poi_btn).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				onDialogOptionClicked(l, m, v, dialog, callback);

			}	    	
	    });	 

	    dialog.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				onDialogOptionClicked(l, m, v, dialog, callback);

			}	    	
	    });
	    
	    dialog.show();
	}
}
