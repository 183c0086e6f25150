package gmin.app.p2proadinfo.free;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import app.backup.ConfirmDeleteDialog;

import app.download.DownloadOptionsDialog;
import app.download.SqliteTileCache;

class ZipItemClickListener implements View.OnClickListener {
    final SelZipArchiveAct host;
    final String fileName;
    final long rowId;
    final String dirPath;
    final int mapType;
    final String zipName;

    ZipItemClickListener(SelZipArchiveAct host, String fileName, long rowId, String dirPath, int mapType, String zipName) {
        this.host = host;
        this.fileName = fileName;
        this.rowId = rowId;
        this.dirPath = dirPath;
        this.mapType = mapType;
        this.zipName = zipName;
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
                    SqliteTileCache mdb = new SqliteTileCache(host.activity, fileName);
                    mdb.deleteWayInfo(rowId);
                    mdb.closeAndDeleteJournals();
                    host.populateList();
                }
                return false;
            }
        }

        @Override
        public boolean handleMessage(Message message) {
            if (message.arg1 == R.id.edit_name_btn || message.arg1 == R.id.use_on_map_btn || message.arg1 == R.id.reload_btn || message.arg1 == R.id.download_btn || message.arg1 == R.id.delete_btn) {
                if (message.arg1 == R.id.delete_btn) {
                    ConfirmDeleteDialog.showConfirmDeleteDialog(host.activity.findViewById(R.id.ok_btn), "?", new ConfirmOkHandler(), false);
                    return false;
                }
                host.new ZipProcessTask(message.arg1, rowId, dirPath, mapType, zipName, fileName, host.activity.getString(R.string.serKML1_fileName)).execute(new Void[0]);
            }
            return false;
        }
    }
}
