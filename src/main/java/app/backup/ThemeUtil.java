/*
 * Small UI helpers: they set the app or dialog theme on an activity, colour a dialog's title view,
 * resolve theme colour attributes, decode drawables and show toasts. The two menu helpers pass
 * matching arrays of view ids and label resources to showMenu. showMenu builds an AlertDialog list
 * and reports the tapped row to the caller's Handler.Callback as a Message whose arg1 is that
 * row's id.
 */
package app.backup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import gmin.app.p2proadinfo.free.R;

/**
 * The app's themes, text styles, icons and small menus
 */
public class ThemeUtil {

    public static void applyTheme(Activity activity) {
        // Android applies a theme to views inflated after setTheme, so callers run this before
        // setContentView.
        activity.setTheme(R.style.AppTheme);
    }

    public static void applyDialogTheme(Activity activity) {
        activity.setTheme(R.style.AppTheme_Dialog);
    }

    /**
     * Returns the same dialog style whatever activity is passed; the argument is not read.
     */
    public static int getDialogTheme(Activity activity) {
        return R.style.AppTheme_Dialog;
    }

    // set theme-dependent display attributes of a dialog
    public static void applyTheme(Dialog dialog) {
        // A dialog without a title view gets null here and is left unchanged.
        View title = dialog.findViewById(android.R.id.title);
        if (title != null) {
            title.setBackgroundColor(dialog.getContext().getResources().getColor(R.color.dialog_title_bgColor));
        }
    }

    public static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        // A non-zero resourceId means the attribute refers to a colour resource, which is looked
        // up; otherwise data already holds the literal colour value.
        if (value.resourceId != 0) return context.getResources().getColor(value.resourceId);
        return value.data;
    }

    public static void applyTextStyle(Activity activity, TextView textView, int style) {
        textView.setTextAppearance(activity, style);
    }

    public static Bitmap getBitmap(Context context, int drawableId) {
        return BitmapFactory.decodeResource(context.getResources(), drawableId);
    }

    public static void showMessage(Activity activity, String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    // file menu: arg1 = R.id.copy_map, move_map or edit_map
    public static void showItemMenu(Activity activity, String title, Handler.Callback callback) {
        showMenu(activity, title, callback,
                new int[]{R.id.copy_map, R.id.move_map, R.id.edit_map},
                new int[]{R.string.text_Copy, R.string.text_Move, R.string.text_Edit});
    }

    // add menu: arg1 = R.id.create_map or import_map
    public static void showAddMenu(Activity activity, String title, Handler.Callback callback) {
        showMenu(activity, title, callback,
                new int[]{R.id.create_map, R.id.import_map},
                new int[]{R.string.text_Create, R.string.text_Import});
    }

    private static void showMenu(Activity activity, String title, final Handler.Callback callback, final int[] ids, int[] labels) {
        // Labels are turned from resource ids into text; ids and labels must have the same order,
        // because which indexes into both arrays.
        String[] items = new String[labels.length];
        for (int i = 0; i < labels.length; i++) items[i] = activity.getString(labels[i]);
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Message msg = new Message();
                        msg.arg1 = ids[which];
                        // The message goes through a new Handler on the thread running onClick, so
                        // the callback runs after the click handling returns, not inside it.
                        new Handler(callback).sendMessage(msg);
                    }
                })
                .show();
    }
}
