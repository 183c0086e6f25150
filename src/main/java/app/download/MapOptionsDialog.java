/*
 * Shows a bottom-anchored options dialog over the map. While the dialog is open, the activity's
 * zoom button row is hidden, and it reappears on dismiss and on any button click. Each of the
 * twelve buttons passes its view id to the caller's callback in msg.arg1. Button icons come from
 * the flags passed in, from two config-store counters and from the saved color mode. The disabled
 * flag is applied last, so it overrides several of those icons.
 */
package app.download;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import app.backup.AppConfigDb;
import app.backup.ThemeUtil;
import gmin.app.p2proadinfo.free.R;

public class MapOptionsDialog
{
	public static boolean dispatchClick(Activity ctx, View v, final Dialog dlg, Handler.Callback response)
	{
		// This repeats the restore done in the dismiss listener. Making the row visible twice has
		// no further effect.
		View  btns = ctx.findViewById(R.id.zoom_btns_ll);
		btns.setVisibility(View.VISIBLE);
		Handler h = new Handler(response);
		Message msg = new Message();
		msg.arg1 = v.getId();
		h.sendMessage(msg);
		dlg.dismiss();
		return true;
	}	

	public static boolean showMapOptions(final Activity ctx, Handler.Callback response,
			boolean disabled, boolean poiAllOff, boolean abDistanceOn, int showTarget, int showRoutes1st, int largeTextAutoZoom)
	{
		View  btns = ctx.findViewById(R.id.zoom_btns_ll);
		// The row stays hidden for the whole life of the dialog and comes back only through
		// dispatchClick or onDismiss.
		btns.setVisibility(View.GONE);
		final Dialog dlg = new Dialog(ctx, R.style.notitle_dialog_style);
		dlg.setContentView(R.layout.map_opts_dlg_osm);
		dlg.setTitle(ctx.getApplicationContext().getText(R.string.app_options_label_text));
		// set theme-dependent display attributes
		ThemeUtil.applyTheme(dlg);
		TextView tv = (TextView)dlg.findViewById(android.R.id.title);
		// A no-title style may leave no title view, so this step only runs when the view was
		// found.
		if(tv != null) tv.setBackgroundColor(dlg.getContext().getResources().getColor(R.color.dialog_title_bgColor));
		
		dlg.setCancelable(true);
		// If the title view is missing, the NullPointerException is absorbed by the empty catch
		// and setup continues.
		try
		{
			TextView txt = (TextView)dlg.findViewById(android.R.id.title);
			txt.setVisibility(View.GONE);
		}
		catch(Exception e)
		{}	
		Window window = dlg.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.gravity = Gravity.BOTTOM;
		window.setAttributes(wlp);
		// Every id must exist in map_opts_dlg_osm, because a missing view makes setOnClickListener
		// throw.
		int[] bids = new int[]{R.id.map_src_btn, R.id.poi_quick_hide_all_btn, R.id.ab_distance_btn,
				R.id.show_target_btn, R.id.day_night_mode_btn, R.id.show_route1_btn, 
				R.id.zoom_l_btn, R.id.zoom_m_btn, R.id.zoom_h_btn,
				R.id.auto_zoom_btn, R.id.map_x2_btn,
				R.id.app_settings_btn};
		
		for(int id:bids)
		{
			dlg.findViewById(id).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dispatchClick(ctx, v, dlg, response);
				}
			});
		}
		
		// This icon may be replaced below, when no markers are visible or when disabled is set.
		if(poiAllOff)
		{
			((ImageView)dlg.findViewById(R.id.poi_quick_hide_all_btn)).setImageResource(R.drawable.map_opt_poi_off);
		}
		else
		{
			((ImageView)dlg.findViewById(R.id.poi_quick_hide_all_btn)).setImageResource(R.drawable.map_opt_poi_on);
		}
		
		// This holds the sum of two config counters. If the first parse fails, it stays 0. If only
		// the second fails, it keeps the first value: "1" plus an unparsable value gives 1, and
		// the button stays enabled.
		int poiVisible = 0;
		
		try
		{
			poiVisible = Integer.parseInt(AppConfigDb.getConfigValue(ctx, ctx.getString(R.string.appCfg_AllPoiGrpMarkersEnabled)));
			poiVisible = poiVisible + Integer.parseInt(AppConfigDb.getConfigValue(ctx, ctx.getString(R.string.appCfg_AllRoadMarkersEnabled)));
		}
		catch(Exception e) 
		{}
		
		// there is already no any POI visible to be hidden
		if(poiVisible == 0)
		{
			((ImageView)dlg.findViewById(R.id.poi_quick_hide_all_btn)).setImageResource(R.drawable.map_opt_poi_off);
			((ImageView)dlg.findViewById(R.id.poi_quick_hide_all_btn)).setEnabled(false);
		}
		
		if(abDistanceOn)
		{
			((ImageView)dlg.findViewById(R.id.ab_distance_btn)).setImageResource(R.drawable.map_opt_ab_distance_on);
		}
		else
		{
			((ImageView)dlg.findViewById(R.id.ab_distance_btn)).setImageResource(R.drawable.map_opt_ab_distance_off);
		}

		// Any nonzero value counts as on. The same holds for showRoutes1st and largeTextAutoZoom.
		if(showTarget == 0)
		{
			((ImageView)dlg.findViewById(R.id.show_target_btn)).setImageResource(R.drawable.map_opt_shtarget_off);
		}
		else
		{
			((ImageView)dlg.findViewById(R.id.show_target_btn)).setImageResource(R.drawable.map_opt_shtarget);
		}

		if(showRoutes1st == 0)
		{
			((ImageView)dlg.findViewById(R.id.show_route1_btn)).setImageResource(R.drawable.map_opt_path_off);
		}
		else
		{
			((ImageView)dlg.findViewById(R.id.show_route1_btn)).setImageResource(R.drawable.map_opt_path_on);
		}
		
		if(largeTextAutoZoom==0)
		{
			((ImageView)dlg.findViewById(R.id.auto_zoom_btn)).setImageResource(R.drawable.map_opt_azoom_off);
		}
		else
		{
			((ImageView)dlg.findViewById(R.id.auto_zoom_btn)).setImageResource(R.drawable.map_opt_azoom);
		}
		
		// The preferences file is named after the package. If the key is unset, mode 1 is used.
		SharedPreferences sharedPref = ctx.getSharedPreferences(ctx.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
		int mapColorModeID = sharedPref.getInt(ctx.getApplicationContext().getString(R.string.appShPref_mapColorModeID), 1);
		
		// A value outside 1 to 4 leaves the icon defined in the layout.
		switch(mapColorModeID)
		{
			case 1:
				((ImageView)dlg.findViewById(R.id.day_night_mode_btn)).setImageResource(R.drawable.ic_day_mode_1);
				break;
			case 2:
				((ImageView)dlg.findViewById(R.id.day_night_mode_btn)).setImageResource(R.drawable.ic_day_mode_2);
				break;
			case 3:
				((ImageView)dlg.findViewById(R.id.day_night_mode_btn)).setImageResource(R.drawable.ic_day_mode_night);
				break;
			case 4:
				((ImageView)dlg.findViewById(R.id.day_night_mode_btn)).setImageResource(R.drawable.ic_day_mode_night2);
				break;
		}
		
		// set proper icons based on disabled flag
		if(disabled)
		{
			((ImageView)dlg.findViewById(R.id.poi_quick_hide_all_btn)).setImageResource(R.drawable.map_opt_poi_off);
			((ImageView)dlg.findViewById(R.id.auto_zoom_btn)).setImageResource(R.drawable.map_opt_azoom_off);
			((ImageView)dlg.findViewById(R.id.show_route1_btn)).setImageResource(R.drawable.map_opt_path_off);
			((ImageView)dlg.findViewById(R.id.show_target_btn)).setImageResource(R.drawable.map_opt_shtarget_off);
			((ImageView)dlg.findViewById(R.id.app_settings_btn)).setImageResource(R.drawable.map_opt_cfg_off);
			// The ab_distance icon keeps its on/off image but stops responding. Hiding row1_ll
			// removes that whole row from view.
			dlg.findViewById(R.id.show_route1_btn).setEnabled(false);
			dlg.findViewById(R.id.show_target_btn).setEnabled(false);
			dlg.findViewById(R.id.poi_quick_hide_all_btn).setEnabled(false);
			dlg.findViewById(R.id.ab_distance_btn).setEnabled(false);
			dlg.findViewById(R.id.auto_zoom_btn).setEnabled(false);
			dlg.findViewById(R.id.row1_ll).setVisibility(View.GONE);
			dlg.findViewById(R.id.app_settings_btn).setEnabled(false);
		}
		
		dlg.setCanceledOnTouchOutside(true);
		
		dlg.setOnDismissListener(new Dialog.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface arg0)
			{
				// This runs for every dismissal, including a back press or a touch outside the
				// dialog.
				View  btns = ctx.findViewById(R.id.zoom_btns_ll);
				btns.setVisibility(View.VISIBLE);
			}
		});
		
		dlg.show();
		// Always returns false, whatever the user later picks.
		return false;
	}	
	
}
