/*
 * A background service that runs folder jobs on a separate worker thread, chosen by the intent
 * action. "AGS" reports a folder's size, "AER" counts and then deletes a folder, "ACF" starts a
 * worker that does nothing, and "AST" calls cancel on a live worker. A new job stops any running
 * worker first, waiting up to 3 s, then starts its own. Results are sent as local broadcasts with
 * action packageName + ".dc": "ds" carries size text, "ci" the file count and "df" completion.
 * onHandleIntent returns before the worker finishes.
 */
package gmin.app.p2proadinfo.free;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.download.DownloadNotifications;

public class ClearMapCacheService extends IntentService {
    
    /**
     * Static, so one worker is tracked across service instances.
     */
    private static CacheWorkerThread cacheWorker;

    public ClearMapCacheService() {
        super("ClearMapCacheService");
    }


    @Override
    protected void onHandleIntent(final Intent intent) {
        // A notification is posted for every intent, including "AST".
        DownloadNotifications.createNotification(this,
                this.getApplicationContext(), getString(R.string.text_MapCacheC), getString(R.string.text_Active), false);
        if (intent != null) {
            String action = intent.getAction();
            if ("AST".equals(action)) {
                if (this.cacheWorker != null && cacheWorker.isAlive()) cacheWorker.cancel();
            } else if ("ACF".equals(action)
                    || "AER".equals(action)
                    || "AGS".equals(action)) {
                // "FD" holds the folder path given to the new worker.
                String path = intent.getStringExtra("FD");
                if (this.cacheWorker != null && cacheWorker.isAlive()) {
                    // Interrupts the old worker, then polls isAlive until it ends or 3000 ms pass.
                    // After that the reference is dropped either way.
                    cacheWorker.interrupt();
                    long waitStart = System.currentTimeMillis();
                    // wait up to 3 s for the previous worker to stop
                    while (this.cacheWorker != null && this.cacheWorker.isAlive()) {
                        if (System.currentTimeMillis() - waitStart >= 3000) break;
                    }
                    this.cacheWorker = null;
                }
                this.cacheWorker = new CacheWorkerThread(path, action);
                this.cacheWorker.start();
            }
        }
    }


    class CacheWorkerThread extends Thread {

        String path = "";
        String action = "";

        public CacheWorkerThread(String path, String action) {
            this.path = path;
            this.action = action;
        }

        public void cancel() {
            try {
                StorageUtils.doNothing();
            } catch (Exception ex) {}
        }

        @Override
        public void run() {
            super.run();

            File targetPath = new File(this.path);
            // A missing path reports "0 B" for every action, including "AER".
            if (!targetPath.exists()) {
                LocalBroadcastManager.getInstance(ClearMapCacheService.this.getApplicationContext())
                        .sendBroadcast(new Intent(ClearMapCacheService.this.getApplicationContext().getPackageName() + ".dc")
                                .putExtra("ds", "0 B"));
                return;
            }

            if (this.action.equals("AGS")) {
                // get folder size
                String ds = StorageUtils.getSizeText(ClearMapCacheService.this.getApplicationContext(), path);
                LocalBroadcastManager.getInstance(ClearMapCacheService.this.getApplicationContext())
                        .sendBroadcast(new Intent(ClearMapCacheService.this.getApplicationContext().getPackageName() + ".dc")
                                .putExtra("ds", ds));
            }
            else if (this.action.equals("ACF")) {

            }
            else if (this.action.equals("AER")) {
                // delete folder
                long fileCount = StorageUtils.countFiles(targetPath);                              // files count, sent before erasing
                // Sent before deleting, so a receiver knows the total in advance.
                LocalBroadcastManager.getInstance(ClearMapCacheService.this.getApplicationContext())
                        .sendBroadcast(new Intent(ClearMapCacheService.this.getApplicationContext().getPackageName() + ".dc")
                                .putExtra("ci", fileCount));
                StorageUtils.resetCount();
                StorageUtils.deleteFolder(ClearMapCacheService.this.getApplicationContext(), targetPath);
                // "df" is sent once deleteFolder returns.
                LocalBroadcastManager.getInstance(ClearMapCacheService.this.getApplicationContext())
                        .sendBroadcast(new Intent(ClearMapCacheService.this.getApplicationContext().getPackageName() + ".dc")
                                .putExtra("df", true));

            }

        }
    }


}
