/*
 * Handles the reply to a delete confirmation: OK deletes the owner's file, or its whole tree if it
 * is a folder, and reports 1; Cancel reports 0. Both go through FileMenuDialog.sendResult, and any
 * reply closes the menu dialog.
 */
package app.backup;

import android.app.Dialog;
import android.os.Handler;
import android.os.Message;

import gmin.app.p2proadinfo.free.R;

class DeleteConfirmCallback implements Handler.Callback {
    final DeleteClickListener owner;
    DeleteConfirmCallback(DeleteClickListener owner) {
        this.owner = owner;
    }

    @Override
    public boolean handleMessage(Message msg) {
        if(msg.arg1 == R.id.ok_btn) {
            if (!owner.file.isDirectory())
                owner.file.delete();
            else
                FileMenuDialog.deleteTree(owner.file);
            FileMenuDialog.sendResult(1, owner.dialog, owner.callback);
        }else if(msg.arg1 == R.id.cancel_btn) {
            FileMenuDialog.sendResult(0, owner.dialog, owner.callback);
        }
        Dialog dialog = owner.dialog;
        if (dialog != null)
            dialog.dismiss();
        // False leaves the message marked unhandled.
        return false;
    }
}
