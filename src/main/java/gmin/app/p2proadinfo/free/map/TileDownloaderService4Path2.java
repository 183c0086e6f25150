/*
 * Android service that runs one TileDownloader thread on command. onStartCommand shows a
 * notification, records the latest action and queues a clone of the intent to a handler on its own
 * background looper. CommandHandler then creates (init), runs or pauses the downloader, or stops
 * the service. onDestroy stops a live downloader, ends the looper and reports a stats event.
 */
package gmin.app.p2proadinfo.free.map;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import gmin.app.p2proadinfo.free.R;

import stats.StatsTracker;

import app.download.DownloadNotifications;
import app.download.MapTileOverlay;
import app.download.TileDownloader;

public class TileDownloaderService4Path2 extends  Service  {
    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; it is driven only by start commands.
        return null;
    }

    @Override
    public void onCreate() {
        HandlerThread thread = new HandlerThread("ServiceStartArguments", 5);
        thread.start();
        // Get the HandlerThread's Looper and use it for our Handler
        looper = thread.getLooper();
        // All commands run in order on this background thread rather than the main thread.
        handler = new CommandHandler(looper);
    }

    @Override
    public void onDestroy() {
        // Failure, such as when the receiver is not registered, is ignored.
        try { unregisterReceiver(downloadReceiver);  }
        catch(Exception e) {}
        if (downloader!=null && downloader.isAlive() ) downloader.setState(3); // stop
        // Ends the command thread; messages still queued are dropped.
        looper.quit();
        try{
            StatsTracker sTrack = StatsTracker.getInstance(getApplicationContext());
            sTrack.setCategory(8);
            sTrack.track("Map4Trip download4path");
        } catch (Exception e) {}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or null action is ignored, apart from the return value.
        if (intent != null && intent.getAction()!=null) {
            Context context = getApplicationContext();
            String title = this.getString(R.string.text_mapDownload4path);
            DownloadNotifications.createNotification(this, context, title, " ... ", true);

            action = intent.getAction();

            Message msg = handler.obtainMessage();
            // A clone is queued, so the handler reads this command's extras even if later commands
            // arrive first.
            msg.obj = intent.clone();
            if (intent.hasExtra("stp")) msg.arg1 = intent.getIntExtra("stp",-1);

            handler.sendMessage(msg);

        }
        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    private final class CommandHandler extends Handler {
        public CommandHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage( final Message msg) {
            int stp = msg.arg1;
            Object messageObj = msg.obj;
            Intent intent;
            if (messageObj instanceof Intent) intent = (Intent)messageObj;
            else return;
            String action = intent.getAction(); // the command of this message, not the latest one

            if (action==null) return;
            // state queries need no handling
            if (action.equals(ACTION_GET_STATE)) return;

            if (action.equals(ACTION_INIT)) {
                // Any current downloader is told to stop before a new one replaces it; extras
                // missing from the intent reach the constructor as -1.
                if (downloader!=null) downloader.setState(3); // stop
                downloader = new TileDownloader(getApplicationContext(), intent.getIntExtra("mpi",-1), intent.getLongExtra("wai",-1), intent.getIntExtra("mddm", -1));
                downloader.setDaemon(false);
                downloader.start();
            }
            if (action.equals(ACTION_RUN)) {
                if (downloader!=null) downloader.setState(1); // run
            }
            if (action.equals(ACTION_PAUSE)) {
                if (downloader!=null) downloader.setState(2); // pause
            }
            if (action.equals(ACTION_STOP)) {
                // Stopping leads to onDestroy, which stops the downloader and the looper.
                stopService(intent);
                stopSelf();
            }

        }
    }

    // -----------------------------------------
    class DownloadActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String stateStr = intent.getStringExtra(Map4TrackOSM.INTENT_MAPTRIP_STATE);
            // Acts only while the action last stored by onStartCommand is the map-trip path action
            // and the broadcast carries a state.
            if (action==null || !action.equals(MapTileOverlay.ACTION_MAPTRIP_PATH)) return;
            if (stateStr == null) return;

            // A run state records run as the action and stops this service.
            if (stateStr.equals(ACTION_RUN)) {
                action = ACTION_RUN;
                TileDownloaderService4Path2.this.stopSelf(); // stop downloader service
            }

        }
    }

    // ----------------------- variables
    public static final String ACTION_INIT = "Tdl4Path2:init";
    public static final String ACTION_GET_STATE = "Tdl4Path2:gst";
    public static final String ACTION_RUN = "Tdl4Path2:run";
    public static final String ACTION_PAUSE = "Tdl4Path2:pause";
    public static final String ACTION_STOP = "Tdl4Path2:stop";

    private TileDownloader downloader;
    private Looper looper;
    private CommandHandler handler;
    private String action;
    /**
     * Static, so all instances of this service share it.
     */
    private static DownloadActionReceiver downloadReceiver;

}
