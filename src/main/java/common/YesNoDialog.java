/*
 * Shows a two-button AlertDialog and posts the answer to the callback through a Handler, so the
 * callback runs after the click has been handled.
 */
package common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import gmin.app.p2proadinfo.free.R;

/**
 * Yes/no question; the answer goes to the callback as arg1 (1 = yes, 0 = no)
 */
public class YesNoDialog {

    public static void showYesNoDialog(Activity activity, String title, String message, final Handler.Callback callback) {
        DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Message msg = new Message();
                // One listener serves both buttons; which tells them apart. Closing the dialog
                // with back or an outside touch calls neither, so no message is sent.
                msg.arg1 = (which == DialogInterface.BUTTON_POSITIVE) ? 1 : 0;
                new Handler(callback).sendMessage(msg);
            }
        };
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.text_Yes, answer)
                .setNegativeButton(R.string.text_No, answer)
                .show();
    }
}
