/*
 * Shows a small centered, cancelable dialog with five buttons and reports which one was pressed.
 * Every button click goes through dispatchClick, which passes the button's view id to the caller's
 * Handler.Callback in msg.arg1 and then closes the dialog. On devices older than Android M, the
 * brightness button and its separator are hidden.
 */
package app.download;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import gmin.app.p2proadinfo.free.R;

public class ColorsDialog
{
	public static boolean dispatchClick(View v, final Dialog dlg, Handler.Callback response)
	{
		// The Handler binds to the looper of the calling thread, so the callback runs on a later
		// pass of that loop, not inside this call.
		Handler h = new Handler(response);
		Message msg = new Message();
		msg.arg1 = v.getId();
		h.sendMessage(msg);
		dlg.dismiss();
		return true;
	}	

	public static boolean showColorsDialog(final Activity ctx, Handler.Callback response)
	{
		final Dialog dlg = new Dialog(ctx, R.style.notitle_dialog_style);
		dlg.setContentView(R.layout.map_colors_dlg);
		dlg.setCancelable(true);
		Window window = dlg.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.gravity = Gravity.CENTER;
		window.setAttributes(wlp);
		// Every id here must exist in map_colors_dlg, because findViewById would return null and
		// setOnClickListener would throw.
		int[] bids = new int[]{R.id.set_bright_btn, R.id.d1_btn, R.id.d2_btn, R.id.n1_btn, R.id.n2_btn};
		
		for(int id:bids)
		{
			dlg.findViewById(id).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dispatchClick(v, dlg, response);
				}
			});
		}
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			// The listener stays attached, but a GONE view cannot be clicked.
			dlg.findViewById(R.id.set_bright_btn).setVisibility(View.GONE);
			dlg.findViewById(R.id.brightness_sep_ln).setVisibility(View.GONE);
		}

		dlg.setCanceledOnTouchOutside(true);
		
		dlg.setOnDismissListener(new Dialog.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface arg0)
			{
			}
		});
		
		dlg.show();
		// Always returns false, whatever the user later picks.
		return false;
	}
}
