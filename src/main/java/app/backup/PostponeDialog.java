/*
 * Shows a dialog with three postpone buttons and one cancel button, and reports which one was
 * pressed through a Handler.Callback. Every button uses dispatchChoice, which puts the clicked
 * view's id into a Message's arg1, sends it to the callback and dismisses the dialog; the caller
 * tells the choices apart by that id.
 */
package app.backup;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import gmin.app.p2proadinfo.free.R;

public class PostponeDialog {
    /**
     * Holds the most recently shown dialog; each listener uses its own captured reference, so
     * replacing this field with a newer dialog does not change which dialog a click dismisses.
     */
    static Dialog dialog;

    public static void enlargeTitleOnXlargeScreen(Dialog dialog){ // enlarge size of a text
        // The size bits of screenLayout are masked out and compared with XLARGE; on any other size
        // the title keeps its default text size.
        if((dialog.getContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            TextView tx = (TextView) dialog.findViewById(android.R.id.title);
            tx.setTextSize(TypedValue.COMPLEX_UNIT_SP, 29);
        } // xlarge device layout
    } // enlarge title on xlarge screens

    public static boolean dispatchChoice(View view, Dialog dialog, Handler.Callback callbackThis){
        // pass the id of the clicked button to the callback
        Handler handler = new Handler(callbackThis);
        Message msg = new Message();
        
        msg.arg1 = view.getId(); 
        
        handler.sendMessage(msg);
        dialog.dismiss();

        return true;
    } // dispatchChoice

    public static void showPostponeDialog(Context context, final Handler.Callback callbackThis){
        final Dialog dialog = PostponeDialog.dialog = new Dialog(context, R.style.custom_dialog_style); // each listener dismisses its own dialog
        dialog.setContentView(R.layout.postpone_alert_dlg);
        dialog.setTitle(context.getString(R.string.text_postponeCancelAlertC));
        PostponeDialog.enlargeTitleOnXlargeScreen(dialog);
        dialog.setCancelable(true);

        ImageView btn = (ImageView) dialog.findViewById(R.id.postpone_1_btn);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dispatchChoice(view, dialog, callbackThis);

            }
        });
        
        btn = (ImageView) dialog.findViewById(R.id.postpone_5_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dispatchChoice(view, dialog, callbackThis);
            }
        });
        
        btn = (ImageView) dialog.findViewById(R.id.postpone_10_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dispatchChoice(view, dialog, callbackThis);
            }
        });

        btn = (ImageView) dialog.findViewById(R.id.cancel_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dispatchChoice(view, dialog, callbackThis);
            }
        });

        dialog.show();

    } // showPostponeDialog

} // PostponeDialog
