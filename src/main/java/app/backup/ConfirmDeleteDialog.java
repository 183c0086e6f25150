/*
 * Shows a centered, cancelable delete confirmation dialog and reports the choice through a
 * Handler.Callback. Both buttons go through sendDialogResult, which posts a Message whose arg1 is
 * the clicked button's view id and then dismisses the dialog, so the callback tells ok from cancel
 * by comparing arg1 with R.id.ok_btn and R.id.cancel_btn. Cancelling with the back key sends no
 * message.
 */
package app.backup;

import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import gmin.app.p2proadinfo.free.R;
import ui.StyledDialog;

public class ConfirmDeleteDialog
{
	public ConfirmDeleteDialog()
	{
		
	}
	
	public static boolean 
	sendDialogResult(View choiceView, Dialog dialog, Handler.Callback callback)
	{
		// new Handler(callback) binds to the calling thread's Looper, so the callback runs on that
		// thread after the click handler returns, and this must be called on a thread that has a
		// Looper, such as the UI thread.
		Handler h = new Handler(callback);
		Message msg = new Message();
	    msg.arg1 = choiceView.getId();
	    
	    h.sendMessage(msg);
		
	    dialog.dismiss();	 
	    return true;
	}
	
	
	// менюшный пункт - Да/нет - на удаление
	public static void showConfirmDeleteDialog(View parentV, String dlgTitleStr, 
		Handler.Callback callback, boolean bIsDbMode) 
	{
	  // custom dialog
		final Dialog dialog = new StyledDialog(parentV.getContext(), R.style.custom_dialog_style);
		dialog.setContentView(R.layout.confirm_delete_dialog);
	
		dialog.setTitle(dlgTitleStr);
		ThemeUtil.applyTheme (dialog);

		dialog.setCancelable(true);
	    
		// center the dialog
		Window window = dialog.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();

		wlp.gravity = Gravity.CENTER;
		wlp.flags &= ~WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
		window.setAttributes(wlp);
		
		dialog.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				sendDialogResult(v, dialog, callback);
			}	    	
	    });
		
		dialog.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				sendDialogResult(v, dialog, callback);
			}	    	
	    });

		// The del_pbook_also_rl row is shown only when bIsDbMode is true; otherwise it is removed
		// from the layout.
		if(bIsDbMode)
			dialog.findViewById(R.id.del_pbook_also_rl).setVisibility(View.VISIBLE);
		else
			dialog.findViewById(R.id.del_pbook_also_rl).setVisibility(View.GONE);
		
	    
		dialog.show();
	}

}
