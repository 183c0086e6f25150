/*
 * Shows a popup of actions for one file or folder and carries them out. For files, showFileMenu
 * picks a viewer activity by extension (or hides View) and shares through a FileProvider URI;
 * folders get neither button. Delete goes to DeleteClickListener. DeleteConfirmCallback, whose
 * owner is that listener, calls deleteTree and sendResult, so the caller's callback gets 1 after a
 * delete or 0 when it is declined.
 */
package app.backup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import androidx.core.content.FileProvider;

import gmin.app.lib.modcsappcommon.ActHtmlViewerCL;
import gmin.app.lib.modcsappcommon.PhotoView2ActCL;
import gmin.app.p2proadinfo.free.R;

import java.io.File;
import java.util.Calendar;

import ui.StyledDialog;

public class FileMenuDialog {

    /**
     * reqCode reaches either viewer unchanged as the "thx" extra, and callback is used only on the
     * delete path.
     */
    public static void showFileMenu(Activity activity, File file, Handler.Callback callback, int reqCode) {
        final StyledDialog dialog = new StyledDialog(activity ,R.style.custom_dialog_style);
        dialog.setContentView(R.layout.dlg_file_menu);
        dialog.setTitle("?");

        ThemeUtil.applyTheme(dialog);
        dialog.setCancelable(true);

        // Folders can't be viewed or shared, so both buttons and their separators are set to GONE.
        if(file.isDirectory()){
            dialog.findViewById(R.id.view_btn).setVisibility(View.GONE);
            dialog.findViewById(R.id.view_btn_sepln).setVisibility(View.GONE);
            dialog.findViewById(R.id.share_btn).setVisibility(View.GONE);
            dialog.findViewById(R.id.share_btn_sepln).setVisibility(View.GONE);
        }else {
            // Takes the text after the last dot, so "route.GPX" gives "GPX"; with no dot,
            // lastIndexOf gives -1 and the whole name is used, so "notes" hides View.
            String fileExtension = file.getName().substring(file.getName().lastIndexOf(".") + 1, file.getName().length());
            // The lower-cased text is matched with endsWith, so "GPX" opens the HTML/text viewer
            // and "xhtml" also matches html.
            if (fileExtension.toLowerCase().endsWith("html")
                    || fileExtension.toLowerCase().endsWith("gpx")
                    || fileExtension.toLowerCase().endsWith("kml")
                    || fileExtension.toLowerCase().endsWith("txt")
                    ) {
                dialog.findViewById(R.id.view_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, ActHtmlViewerCL.class);
                        intent.putExtra("thx", reqCode);
                        intent.putExtra("fp", file.getPath());
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // REORDER_TO_FRONT brings an already running viewer forward instead of
                        // stacking another copy.
                        intent.addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
                        activity.startActivity(intent);
                        dialog.dismiss();
                    }
                });
            } else if (fileExtension.toLowerCase().endsWith("jpg")
                    || fileExtension.toLowerCase().endsWith("jpeg")
                    || fileExtension.toLowerCase().endsWith("gif")
                    || fileExtension.toLowerCase().endsWith("tile")
                    || fileExtension.toLowerCase().endsWith("tiff")
                    ) {
                dialog.findViewById(R.id.view_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, PhotoView2ActCL.class);
                        intent.putExtra("thx", reqCode);
                        intent.putExtra("ifp", file.getPath());
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
                        activity.startActivity(intent);
                        dialog.dismiss();
                    }
                });
            } else {
                dialog.findViewById(R.id.view_btn).setVisibility(View.GONE);
                dialog.findViewById(R.id.view_btn_sepln).setVisibility(View.GONE);
            }
            dialog.findViewById(R.id.share_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    // The URI comes from the provider registered as the package name plus
                    // ".provider"; the type is always declared as application/zip.
                    intent.setDataAndType(
                            FileProvider.getUriForFile(
                                    activity,
                                    activity.getPackageName() + ".provider",
                                    file),
                            "application/zip");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The same content URI also goes into EXTRA_STREAM, where ACTION_SEND
                    // receivers look for the attachment.
                    intent.putExtra(Intent.EXTRA_STREAM, intent.getData());
                    intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + " - " + activity.getString(R.string.text_BackupC) + "  "
                            + DateFormatHelper.formatDate(activity, Calendar.getInstance()));
                    activity.startActivity(Intent.createChooser(intent, activity.getResources().getText(R.string.text_Send)));
                    dialog.dismiss();
                }
            });
        }
        // The listener holds the file, this dialog and the caller's callback, which
        // DeleteConfirmCallback reads back through its owner.
        dialog.findViewById(R.id.delete_btn).setOnClickListener(new DeleteClickListener(activity, file, dialog, callback));

        // Cancel only closes the menu and never calls sendResult, so the callback is not told.
        dialog.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Clears each child depth-first before deleting the target; a plain file skips the loop.
     */
    static void deleteTree(File target) {
        // listFiles returns null for an unreadable folder, so its contents are skipped and the
        // final delete returns false.
        if(target.isDirectory() && target.listFiles() != null && target.listFiles().length > 0){
            for(File file: target.listFiles()){
                deleteRecursive(file);
            }
        }
        // A false return from delete is ignored, and the catch only absorbs thrown errors, so
        // partial deletes go unreported.
        try{
            target.delete();
        }catch (Exception e){
        }
    }

    private static void deleteRecursive(File folderOrFile){
        if(folderOrFile.isDirectory() && folderOrFile.listFiles() != null && folderOrFile.listFiles().length > 0){
            for(File file: folderOrFile.listFiles()){
                deleteRecursive(file);
            }
        }
        try{
            folderOrFile.delete();
        }catch (Exception e){
        }
    }

    public static boolean sendResult(int button, Dialog dialog, Handler.Callback callback) {
        // Handler(Callback) binds to the calling thread's Looper, so this must run on a thread
        // that has one, such as the UI thread.
        Handler handler = new Handler(callback);
        Message msg = new Message();
        msg.arg1 = button;
        // The message is only queued, so the callback runs later, after the dialog is dismissed
        // and true is returned.
        handler.sendMessage(msg);
        dialog.dismiss();
        return true;
    }
}
