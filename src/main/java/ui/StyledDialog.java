/*
 * A Dialog whose one-argument constructor applies the app's custom dialog style, while the second
 * constructor accepts any theme.
 */
package ui;

import android.app.Dialog;
import android.content.Context;

import gmin.app.p2proadinfo.free.R;

/**
 * A Dialog in the app's dialog style
 */
public class StyledDialog extends Dialog {

    public StyledDialog(Context context) {
        super(context, R.style.custom_dialog_style);
    }

    public StyledDialog(Context context, int themeResId) {
        super(context, themeResId);
    }
}
