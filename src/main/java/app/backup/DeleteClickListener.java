/*
 * Click handler for a backup file's delete control. It holds the activity, the file, the
 * surrounding dialog and a result callback.
 */
package app.backup;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import gmin.app.p2proadinfo.free.R;

import java.io.File;

import ui.StyledDialog;

class DeleteClickListener implements View.OnClickListener {
    final StyledDialog dialog;
    final Activity activity;
    final Handler.Callback callback;
    final File file;

    DeleteClickListener(Activity activity, File file, StyledDialog dialog, Handler.Callback callback) {
        this.activity = activity;
        this.file = file;
        this.dialog = dialog;
        this.callback = callback;
    }

    @Override
    public void onClick(View view) {
        // Asks for confirmation first; the confirm callback receives this listener, which gives it
        // the file, dialog and callback.
        ConfirmDeleteDialog.showConfirmDeleteDialog(view, activity.getString(R.string.text_confirm2delete), (new DeleteConfirmCallback(this)), false
        );
    }
}
