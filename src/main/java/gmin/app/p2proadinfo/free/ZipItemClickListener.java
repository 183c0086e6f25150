/*
 * For one row of SelZipArchiveAct's list, opens the download-options dialog in new mode and acts
 * on the chosen button. Delete first asks for confirmation; on OK it removes the way info row from
 * the archive's tile cache and reloads the host's list. The other listed buttons start the host's
 * ZipProcessTask with this row's data and the KML file name from resources.
 */
package gmin.app.p2proadinfo.free;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import app.backup.ConfirmDeleteDialog;

import app.download.DownloadOptionsDialog;
import app.download.SqliteTileCache;

class ZipItemClickListener implements View.OnClickListener {
    /**
     * The row values are captured at construction and passed unchanged to whichever action runs.
     */
    final SelZipArchiveAct host;
    final String archiveName;
    final long rowId;
    final String provider;
    final int mapType;
    final String wayFileName;

    ZipItemClickListener(SelZipArchiveAct host, String archiveName, long rowId, String provider, int mapType, String wayFileName) {
        this.host = host;
        this.archiveName = archiveName;
        this.rowId = rowId;
        this.provider = provider;
        this.mapType = mapType;
        this.wayFileName = wayFileName;
    }

    @Override
    public void onClick(View view) {
        DownloadOptionsDialog.showDownloadOptions(host.activity, "?", new ZipItemActionHandler(), DownloadOptionsDialog.MODE_NEW);
    }

    // Reacts to the button picked in the options dialog
    class ZipItemActionHandler implements Handler.Callback {

        // Deletes the entry once the user confirmed it
        class ConfirmOkHandler implements Handler.Callback {

            @Override
            public boolean handleMessage(Message message) {
                if (message.arg1 == R.id.ok_btn) {
                    SqliteTileCache tileCache = new SqliteTileCache(host.activity, archiveName);
                    tileCache.deleteWayInfo(rowId);
                    // Closes the cache and drops its journal files before the list is reloaded
                    // from it.
                    tileCache.closeAndDeleteJournals();
                    host.populateList();
                }
                return false;
            }
        }

        @Override
        public boolean handleMessage(Message message) {
            // Buttons outside this set do nothing.
            if (message.arg1 == R.id.edit_name_btn || message.arg1 == R.id.use_on_map_btn || message.arg1 == R.id.reload_btn || message.arg1 == R.id.download_btn || message.arg1 == R.id.delete_btn) {
                if (message.arg1 == R.id.delete_btn) {
                    // Returns right away, so delete never reaches ZipProcessTask.
                    ConfirmDeleteDialog.showConfirmDeleteDialog(host.activity.findViewById(R.id.ok_btn), "?", new ConfirmOkHandler(), false);
                    return false;
                }
                // An inner-class instance of the host, so the task runs with access to its
                // activity.
                host.new ZipProcessTask(message.arg1, rowId, provider, mapType, wayFileName, archiveName, host.activity.getString(R.string.serKML1_fileName)).execute();
            }
            return false;
        }
    }
}
