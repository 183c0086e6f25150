/*
 * Shows a centered, cancelable options dialog titled with a set name and reports which button the
 * user pressed. showDownloadOptions builds the dialog into the shared static field, hides buttons
 * according to the mode, and wires each action button to dispatchClick. dispatchClick posts a
 * Message whose arg1 is the clicked view's id to the caller's Handler.Callback, then dismisses the
 * dialog. The cancel button only dismisses, so the callback gets no message.
 */
package app.download;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import app.backup.ThemeUtil;
import ui.StyledDialog;
import gmin.app.p2proadinfo.free.R;

public class DownloadOptionsDialog
{
	public static int MODE_NEW = 0;
	public static int MODE_EDIT = 1;
	/**
	 * Holds the dialog most recently built by showDownloadOptions; the click listeners read this
	 * field when a button is pressed.
	 */
	static StyledDialog dlg;
	
	/**
	 * The Handler binds to the calling thread's looper, so the message is queued and the callback
	 * runs after this method has dismissed the dialog; the result is always true.
	 */
	public static boolean dispatchClick(View v, final Dialog dlg, Handler.Callback response)
	{
		Handler h = new Handler(response);
		Message msg = new Message();
		msg.arg1 = v.getId();
		h.sendMessage(msg);
		dlg.dismiss();
		return true;
	}	

	public static void showDownloadOptions(Context ctx, String set_name, Handler.Callback response, int mode)
	{
		dlg = new StyledDialog(ctx, R.style.custom_dialog_style);
		dlg.setContentView(R.layout.scr_download_opts_dlg);
		dlg.setTitle(set_name);
		// set theme-dependent display attributes
		ThemeUtil.applyTheme(dlg);
		
		dlg.setCancelable(true);
		Window window = dlg.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.gravity = Gravity.CENTER;
		wlp.flags &= ~WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
		window.setAttributes(wlp);
		dlg.show();
		
		// The extend button and its separator are hidden in every mode, and the next line strips
		// any colons from the rename button's label.
		dlg.findViewById(R.id.add_extend_btn).setVisibility(View.GONE);
		dlg.findViewById(R.id.add_extend_btn_sepln).setVisibility(View.GONE);
		((Button)dlg.findViewById(R.id.edit_name_btn)).setText(((Button)dlg.findViewById(R.id.edit_name_btn)).getText().toString().replace(":", ""));
		
		// Edit mode wires the rename button and hides the use-on-map button with its separator.
		if(mode == MODE_EDIT)
		{
			dlg.findViewById(R.id.edit_name_btn).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dispatchClick(v, dlg, response);
				}
			});
			dlg.findViewById(R.id.use_on_map_btn).setVisibility(View.GONE);
			dlg.findViewById(R.id.use_on_map_btn_sepln).setVisibility(View.GONE);
		}
		else if(mode == MODE_NEW)
		{
			// New mode hides the rename button and leaves it without a listener; any other mode
			// value leaves both buttons visible, with rename unwired.
			dlg.findViewById(R.id.edit_name_btn).setVisibility(View.GONE);
			dlg.findViewById(R.id.edit_name_btn_sepln).setVisibility(View.GONE);
		}
		
		dlg.findViewById(R.id.use_on_map_btn).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dispatchClick(v, dlg, response);
			}
		});

		dlg.findViewById(R.id.reload_btn).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dispatchClick(v, dlg, response);
			}
		});

		dlg.findViewById(R.id.download_btn).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dispatchClick(v, dlg, response);
			}
		});
		
		dlg.findViewById(R.id.delete_btn).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dispatchClick(v, dlg, response);
			}
		});
		
		// Cancel dismisses directly instead of going through dispatchClick, so no id is reported.
		dlg.findViewById(R.id.dlg_cancel_btn).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dlg.dismiss();
			}
		});
	}	
	
}
