/*
 * Android service that downloads map tiles for one or more rectangular areas using
 * TileDownloader2. Commands arrive through onStartCommand and run in order on a background looper.
 * Init loads a provider's stored areas into the shared areas list and broadcasts them. Run builds
 * an area from the intent and starts a new downloader for that area alone or for the stored list,
 * while pause and stop control the downloader or the service. onDestroy stops a live downloader,
 * quits the looper and reports a stats event.
 */
package gmin.app.p2proadinfo.free.map;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import gmin.app.p2proadinfo.free.R;

import java.util.ArrayList;
import java.util.Iterator;

import stats.StatsTracker;

import app.backup.AppConfigDb;

import app.download.AreaBounds;
import app.download.DownloadNotifications;
import app.download.SqliteTileCache;
import app.download.TileDownloader2;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class TileDownloaderService4Screen2 extends  Service  {

    /**
     * Empty, so every trace call in this class does nothing.
     */
    private void trace(String s) {
    }
    // ---------------------- loads the stored map areas and broadcasts them for display
    private void populateAreasFromDb(Context context,
                                     int mode, // 1 = whole trip, 2 = screen
                                     int providerIndex,
                                     long areaId // -1 - for all map areas display, id (!=-1) for specific one
    ) {
        // The list is rebuilt on every init, dropping areas that earlier run commands appended.
        areas.clear();
        SqliteTileCache dbHelper = new SqliteTileCache(context,
                AppConfigDb.getConfigValue(context, context.getString(R.string.appCfg_currZipPath4download))
        );
        // Stored area rows for the provider, each read below for its _id and four corner values.
        ArrayList <ContentValues> contentValuesList = dbHelper.getAreasForProvider(providerIndex);
        boolean putItem = false;
        for (ContentValues cValues : contentValuesList) {
            // screen mode with id -1 takes all areas, else the area is matched by id
            putItem = false;
            // Mode 2 with areaId -1 takes every row, while mode 2 or mode 1 with an id takes only
            // the row with that _id; any other mode takes none.
            if (mode==2 && areaId==-1) putItem = true;
            if (mode==2 && areaId!=-1 && areaId == cValues.getAsLong("_id")) putItem = true;
            if (mode==1 && areaId == cValues.getAsLong("_id")) putItem = true;
            // add if asked
            if (putItem) {
                AreaBounds areaBounds = new AreaBounds(cValues.getAsDouble("artrla"),
                        cValues.getAsDouble("artrln"),
                        cValues.getAsDouble("arblla"),
                        cValues.getAsDouble("arblln")
                );
                areas.add(areaBounds);
            }

        } // for
        trace("initPopulateMapAreasFromDb() P7");
        // The area list is broadcast only when something matched, e.g. an id with no row sends
        // nothing here.
        if (areas.size()>0) { // if there are any to show display
            Intent  intent = new Intent( getApplicationContext().getPackageName() + ".dl" + ".dar");
            intent.putParcelableArrayListExtra("dar", areas);
            LocalBroadcastManager.getInstance(context
            ).sendBroadcast(intent);
        } // if


        // This second broadcast is sent every time, even when no area matched.
        Intent  intent = new Intent( getApplicationContext().getPackageName() + ".cwd");
        LocalBroadcastManager.getInstance(context
        ).sendBroadcast(intent);
    } // populateAreasFromDb() ----------------------------------------------

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        HandlerThread thread = new HandlerThread("ServiceStartArguments", 5);
        thread.start();

        // Get the HandlerThread's Looper and use it for our Handler
        looper = thread.getLooper();
        handler = new CommandHandler(looper);

    }

    @Override
    public void onDestroy() {
        try { unregisterReceiver(areaReceiver);  }
        catch(Exception e) {}
        if (downloader!=null && downloader.isAlive() ) downloader.setState(3); // stop
        looper.quit();
        try{
            StatsTracker sTrack = StatsTracker.getInstance(getApplicationContext());
            sTrack.setCategory(8);
            sTrack.track("Map4Trip download4area");
        } catch (Exception e) {}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction()!=null) {
            Context context = getApplicationContext();
            String title = this.getString(R.string.text_mapDownload4area);
            DownloadNotifications.createNotification(this, context, title, " ... ", true);

            action = intent.getAction();

            Message msg = handler.obtainMessage();
            // A clone is queued, so each command keeps its own extras.
            msg.obj = intent.clone();
            if (intent.hasExtra("stp")) msg.arg1 = intent.getIntExtra("stp",-1);

            handler.sendMessage(msg);
        }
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

            // Provider index, or -1 when the intent lacks mpi.
            int providerIndex = (intent.hasExtra("mpi") ? intent.getIntExtra("mpi",-1) : -1);
            if (action==null) return;
            // state queries need no handling
            if (action.equals(ACTION_GET_STATE)) return;

            if (action.equals(ACTION_INIT)) {
                boolean modeIsDeclared = intent.hasExtra("dssm");
                // Mode defaults to 1, a single area by id, when dssm is absent; the area id
                // defaults to -1.
                populateAreasFromDb(getApplicationContext(), (!modeIsDeclared ? 1 : intent.getIntExtra("dssm", 2)), providerIndex,  intent.getLongExtra("ari", -1));
            }
            if (action.equals(ACTION_RUN)) {
                // The previous downloader is stopped first; corner extras that are missing become
                // -1.0.
                if (downloader!=null) downloader.setState(3); // stop

                AreaBounds area = new AreaBounds(intent.getDoubleExtra("trga",-1.0d) ,
                        intent.getDoubleExtra("trgo",-1.0d)  ,
                        intent.getDoubleExtra("blga",-1.0d)  ,
                        intent.getDoubleExtra("blgo",-1.0d)  );
                // A new downloader is built only when dssm is present. Screen mode with no area id
                // downloads only this area, and every other case hands over the shared list that
                // init filled.
                if (intent.hasExtra("dssm")) {
                    if (intent.getIntExtra("dssm", -1) == 2 &&
                            intent.getLongExtra("ari", -1) == -1
                    ) {
                        ArrayList<AreaBounds> areas4download = new ArrayList<AreaBounds>();
                        areas4download.add(area);
                        downloader = new TileDownloader2(getApplicationContext(), providerIndex, intent.getLongExtra("ari", -1), areas4download, intent.getIntExtra("dssm", -1));
                    }
                    else
                        downloader = new TileDownloader2(getApplicationContext(), providerIndex, intent.getLongExtra("ari", -1), areas, intent.getIntExtra("dssm", -1));
                } // if
                trace("P3");
                // In screen mode with no id, the area is appended to the shared list unless one
                // with exactly equal corners is already there, so repeated runs on one view add no
                // duplicates.
                if (intent.getIntExtra("dssm", -1) == 2 &&
                        intent.getLongExtra("ari", -1) == -1
                ) { // if area not already in the areas list adds it
                    boolean areaFound = false;
                    Iterator<AreaBounds> it = areas.iterator();
                    while (it.hasNext()) {
                        AreaBounds item = it.next();
                        if (item.topRightLat==intent.getDoubleExtra("trga",-1.0d ) &&
                                item.topRightLon==intent.getDoubleExtra("trgo",-1.0d ) &&
                                item.bottomLeftLat==intent.getDoubleExtra("blga",-1.0d ) &&
                                item.bottomLeftLon==intent.getDoubleExtra("blgo",-1.0d ) ) {
                            areaFound = true;
                            break;
                        }

                    }
                    if (!areaFound) { areas.add(area);
                    trace("P4.add");}
                } // if
                // The thread is started and then set to run after a 100 ms sleep on the handler
                // thread; an interrupted sleep is ignored.
                downloader.start();
                try {Thread.sleep(100);
                } catch (Exception e){}
                downloader.setState(1); // run
            }
            if (action.equals(ACTION_PAUSE)) {
                // Pause before any downloader exists is ignored.
                if (downloader==null) return;
                downloader.setState(2); // pause
            }
            if (action.equals(ACTION_STOP)) {
                // Stopping leads to onDestroy, which stops the downloader and quits the looper.
                stopService(intent);
                stopSelf();
            }

        }
    } // private final class CommandHandler extends Handler

    // -----------------------------------------
    class AreaActionReceiver extends BroadcastReceiver {
        /**
         * Receives broadcasts but does nothing with them.
         */
        @Override
        public void onReceive(Context context, Intent intent) {}
    } // class AreaActionReceiver() -----------------


    // ----------------------- variables
    public static final String ACTION_INIT = "Tdl4Scr2:init";
    public static final String ACTION_GET_STATE = "Tdl4Scr2:gst";
    public static final String ACTION_RUN = "Tdl4Scr2:run";
    public static final String ACTION_PAUSE = "Tdl4Scr2:pause";
    public static final String ACTION_STOP = "Tdl4Scr2:stop";

    private TileDownloader2 downloader;
    private Looper looper;
    private CommandHandler handler;
    private String action;
    /**
     * Static, so all instances of this service share it.
     */
    private static AreaActionReceiver areaReceiver;
    /**
     * Shared by init, which refills it, and run, which may append to it or pass it to the
     * downloader.
     */
    private ArrayList<AreaBounds> areas = new ArrayList<AreaBounds>();
}
