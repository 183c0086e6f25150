/*
 * Shows an AlertDialog with one EditText prefilled with initial and, when OK is pressed, posts the
 * typed text to the callback through a Handler.
 */
package helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.widget.EditText;

import gmin.app.p2proadinfo.free.R;

/**
 * Text input dialog; OK sends arg1 = R.id.ok_btn and obj = the text
 */
public class TextInputDialog {

    public static void showInputDialog(Activity activity, String title, String initial, final Handler.Callback callback) {
        final EditText input = new EditText(activity);
        input.setText(initial);
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(input)
                .setPositiveButton(R.string.text_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Message msg = new Message();
                        msg.arg1 = R.id.ok_btn;
                        // The text is read at click time, so it includes the user's edits; Cancel
                        // has no listener, so the callback only ever receives the OK message.
                        msg.obj = input.getText().toString();
                        new Handler(callback).sendMessage(msg);
                    }
                })
                .setNegativeButton(R.string.text_Cancel, null)
                .show();
    }
}
