/*
 * For one archive row, opens the download-options dialog in edit mode and acts on the chosen
 * button. Edit name starts EditNameDlg for this row. Reload and download save the row's map
 * profile and archive path to the app config, return the row to the caller as the result, and
 * close the host. Delete asks for confirmation and, on OK, removes the area info row and reloads
 * the list.
 */
package gmin.app.p2proadinfo.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import app.backup.AppConfigDb;
import app.backup.ConfirmDeleteDialog;

import app.download.DownloadOptionsDialog;
import app.download.SqliteTileCache;
import app.download.TileSourceInfo;

import gmin.app.p2proadinfo.free.map.MapOverlayHelper;

class ZipRowClickListener implements View.OnClickListener {
    final SelZipArchiveAct host;
    final long rowId;
    final String fileName;
    /**
     * Must hold "prov_id", which the reload and download actions read.
     */
    final ContentValues values;

    ZipRowClickListener(SelZipArchiveAct host, long rowId, String fileName, ContentValues values) {
        this.host = host;
        this.rowId = rowId;
        this.fileName = fileName;
        this.values = values;
    }

    @Override
    public void onClick(View view) {
        DownloadOptionsDialog.showDownloadOptions(host.activity, "?", new ZipRowActionHandler(), DownloadOptionsDialog.MODE_EDIT);
    }

    // Reacts to the button picked in the options dialog
    class ZipRowActionHandler implements Handler.Callback {

        // Deletes the entry once the user confirmed it
        class ConfirmDeleteHandler implements Handler.Callback {

            @Override
            public boolean handleMessage(Message message) {
                if (message.arg1 == R.id.ok_btn) {
                    SqliteTileCache tileCache = new SqliteTileCache(host.activity, fileName);
                    // Deletes area info here, where the new-mode listener deletes way info.
                    tileCache.deleteAreaInfo(rowId);
                    tileCache.closeAndDeleteJournals();
                    host.populateList();
                }
                return false;
            }
        }

        @Override
        public boolean handleMessage(Message message) {
            Intent data = new Intent();
            if (message.arg1 == R.id.edit_name_btn || message.arg1 == R.id.reload_btn || message.arg1 == R.id.download_btn || message.arg1 == R.id.delete_btn) {
                if (message.arg1 == R.id.edit_name_btn) {
                    Intent intent = new Intent(host.activity, EditNameDlg.class);
                    // "ari" and "sqn" carry the row id and file name, the same keys used in the
                    // result for reload and download.
                    intent.putExtra("ari", rowId);
                    intent.putExtra("sqn", fileName);
                    intent.setAction(Intent.ACTION_PICK);
                    // Request code 18392 identifies this reply when it comes back to the host.
                    host.startActivityForResult(intent, 18392);
                } else if (message.arg1 == R.id.reload_btn || message.arg1 == R.id.download_btn) {
                    // Remember the map profile and archive path, then hand the choice back to the caller
                    TileSourceInfo currentTileSource = MapOverlayHelper.createTileSourceInfo(values.getAsInteger("prov_id"));
                    AppConfigDb.setConfigValue(host.activity, host.activity.getString(R.string.appCfg_currMapProfileID), String.valueOf(currentTileSource.getSourceId()));
                    AppConfigDb.setConfigValue(host.activity, host.activity.getString(R.string.appCfg_currZipPath4download), fileName);
                    data.putExtra("ari", rowId);
                    data.putExtra("sqn", fileName);
                    // "sdm" tells the caller which of reload or download was chosen.
                    data.putExtra("sdm", message.arg1);
                    host.setResult(Activity.RESULT_OK, data);
                    host.finish();
                    return false;
                } else if (message.arg1 == R.id.delete_btn) {
                    // The dialog is anchored on the host's ok_btn view; deletion waits for its OK.
                    ConfirmDeleteDialog.showConfirmDeleteDialog(host.activity.findViewById(R.id.ok_btn), "?", new ConfirmDeleteHandler(), false);
                }
            }
            // Returns false for every button; the dialog's response does not depend on it.
            return false;
        }
    }
}
