/*
 * Runs on its own thread to pre-fetch map tiles along a stored route, for each zoom level from the
 * tile source's minimum to its maximum. For each route point it broadcasts centre and zoom intents
 * inside the app, then worker threads poll the tile directory under the StorageUtils base path
 * until the expected tile file appears, check its tail bytes, copy it into a SqliteTileCache and
 * delete the file. checkRouteLimit advances through points that lie close together and adds up the
 * route distance. setState lets another thread hold the walk (2), let it run (1) or stop it (3).
 * Progress goes out through a notification and through local broadcasts of point index, distance
 * and failure count.
 */
package app.download;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.util.Log;

import gmin.app.p2proadinfo.free.R;
import gmin.app.p2proadinfo.free.StorageUtils;
import gmin.app.p2proadinfo.free.map.MapOverlayHelper;

import app.backup.AppConfigDb;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.views.MapView;

public class TileDownloader extends Thread {
    MapView mapView;

    int distanceUnit = 0;
    /**
     * Written from other threads through setState and read in the loops of run, hence volatile; it
     * starts at 2, so run holds until another thread sets 1, and checkRouteLimit also sets 3 when
     * the distance limit is exceeded.
     */
    volatile int state = 2;

    int tileCount = 0;

    ArrayList<TrackPoint> points = new ArrayList<TrackPoint>();

    /**
     * Number of tiles whose three download attempts all failed; worker threads increment it and
     * run broadcasts it as the fi extra.
     */
    int errorCount = 0;

    Context context;

    Handler handler;

    SqliteTileCache tileCache;

    TileSourceInfo tileSource = null;

    /**
     * Milliseconds downloadTile keeps polling for one tile file; the constructor lowers it for
     * source ids 1, 4 and 8.
     */
    private int downloadTimeout = 16000;
    private int connectTimeout = 20000;

    /**
     * -1 means no session was given; otherwise run updates that session's timestamp at the end
     * unless stopped.
     */
    long sessionId = -1;

    /**
     * overwriteTiles equal to 1 makes copyTileToCache replace tiles already in the cache; the
     * distance unit stays 0 when the config value is missing or not a number.
     */
    public TileDownloader(Context context, int srcId, long sesId, int overwriteTiles) {
        try {
            distanceUnit = Integer.parseInt(
                    AppConfigDb.getConfigValue(context, context.getString(R.string.appCfg_distanceUnit)));
        } catch(Exception fe) {
            // keep default 0
        }
        tileCache = new SqliteTileCache(context, AppConfigDb.getConfigValue(context, context.getString(R.string.appCfg_currZipPath4download)));
        this.context = context;
        // new Handler() binds to the looper of the constructing thread, so the constructor must
        // run on a thread that has a Looper, such as the main thread, and the MapView below is
        // built there rather than on this worker thread.
        handler = new Handler();

        sessionId = sesId;

        tileSource = MapOverlayHelper.createTileSourceInfo(srcId);
        // Per-source polling timeouts: source 1 waits 4000 ms, source 4 waits 15000 ms, source 8
        // waits 5000 ms, and any other source keeps 16000 ms.
        if (srcId == 1) {
            downloadTimeout = 4000;
        } else if (srcId == 4) {
            downloadTimeout = 15000;
        } else if (srcId == 8) {
            downloadTimeout = 5000;
        }

        overwrite = overwriteTiles==1;

        handler.post(new Runnable() {
            @Override
            public void run() {
                mapView = new MapView(context);
                mapView.setTileSource(tileSource.createTileSource());
            }
        });
        state = 2;
    }

    /**
     * Called from other threads; see the state field for the values that run reacts to.
     */
    public void setState(int state) {
        this.state = state;
    }

    /**
     * Appends a square of tiles centred on the location's tile, with radius 1 (3×3 = 9 tiles) up
     * to zoom 10 and radius 2 (5×5 = 25 tiles) above it; neighbour indices are not clamped, so
     * near the map edge they can fall outside 0..2^zoom-1.
     */
    private void collectTiles(ArrayList<MapTile> tiles, int zoom, Location location) {
        TileCoord tcenter = toTileCoord(location.getLatitude(), location.getLongitude(), zoom);

        long n0 = System.currentTimeMillis();

        int zs = 1;
        if(zoom>10) zs = 2;
        for(int i=tcenter.x-zs; i<=tcenter.x+zs; i++) {
            for(int j=tcenter.y-zs; j<=tcenter.y+zs;j++) {
                tiles.add(new MapTile(zoom,i,j));
                tileCount++;
            }
        }
    }

    class TileCoord {
        public int x;
        public int y;

        public TileCoord(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }
    /**
     * Slippy-map tile formula: x grows linearly with longitude and y follows the Mercator
     * projection of latitude, both scaled by 2^zoom. Example: lat 0, lon 0 at zoom 2 gives x =
     * floor(180/360*4) = 2 and y = floor((1 - ln(0+1)/π)/2*4) = 2. The clamping keeps latitudes
     * beyond the projection's range inside 0..2^zoom-1.
     */
    private TileCoord toTileCoord(double lat, double lon, int zoom) {
        int fullTiles = (1 << zoom);

        int x = (int) Math.floor((lon + 180) / 360 * (1 << zoom));
        int y = (int) Math.floor((1 - Math.log(Math.tan(Math.toRadians(lat)) + 1 / Math.cos(Math.toRadians(lat))) / Math.PI) / 2 * (fullTiles));
        if (x < 0) x = 0;
        if (x >= fullTiles) x = fullTiles - 1;
        if (y < 0) y = 0;
        if (y >= fullTiles) y = fullTiles - 1;
        return new TileCoord(x, y);
    }

    /**
     * A tile file counts as complete when File.length matches the bytes the stream reports
     * available and its last ten bytes match a fixed pattern for the current source; the zoom and
     * tile arguments are not used, and any exception or unknown source id gives false.
     */
    private boolean isTileFileComplete(String fileName, int zoom, int tileX, int tileY) {
        long t1 = System.currentTimeMillis();

        byte[] buffTail = new byte[10];
        try {
            File cTileFile = new File(fileName);
            if(!cTileFile.exists()) {
                Log.d("XXX", "isTileFileComplete() ERR 1");
                return false;
            }

            int fileBytesAvailable = 0;
            try (FileInputStream cTileIS = new FileInputStream(fileName)) {
                fileBytesAvailable = cTileIS.available();
                cTileIS.close();
                // On a freshly opened regular file available() returns the remaining byte count,
                // so a difference from length() is treated as an incomplete file.
                if(cTileFile.length()!=fileBytesAvailable) {
                    Log.d("XXX", "FATAL_BYTES: cTileFile.length() != fileBytesAvailable");
                    return false;
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
                return false;
            }
            RandomAccessFile raf = new RandomAccessFile(cTileFile, "r");
            // A file shorter than 10 bytes makes this offset negative; seek then throws and the
            // outer catch returns false.
            raf.seek(cTileFile.length() - 10);
            int totalBytesRead = raf.read(buffTail, 0, 10);
            raf.close();

            // Source 1 needs exact bytes at tail positions 0–5 and 7, while sources 4 and 8 accept
            // either of two values at position 3 and skip positions 0–2; positions 6, 8 and 9 are
            // not compared for any source.
            if(tileSource.getSourceId()==1) {
                return (
                        buffTail[0] == 0 &&
                        buffTail[1] == 0 &&
                        buffTail[2] == 73 &&
                        buffTail[3] == 69 &&
                        buffTail[4] == 78 &&
                        buffTail[5] == 68 &&
                        buffTail[7] == 66

                );
            } else if(tileSource.getSourceId()==4) {
                    return (
                            (buffTail[3] == 69 || buffTail[3] == 68) &&
                            buffTail[4] == 78 &&
                            buffTail[5] == 68 &&
                            buffTail[7] == 66
                    );
            } else if(tileSource.getSourceId()==8) {
                    return (
                            (buffTail[3] == 69 || buffTail[3] == 68) &&
                            buffTail[4] == 78 &&
                            buffTail[5] == 68 &&
                            buffTail[7] == 66
                    );
            } else if(tileSource.getSourceId()==8) {
                    return (
                            (buffTail[3] == 69 || buffTail[3] == 68) &&
                            buffTail[4] == 78 &&
                            buffTail[5] == 68 &&
                            buffTail[7] == 66
                    );
            }
        } catch(Exception fe) {
            fe.printStackTrace();
            return false;
        }
        return false;
    }

    /**
     * Route-walk state shared by run and checkRouteLimit: pointIndex is the next point to process
     * and routeDistance the whole metres added so far; run resets both for each zoom and raises
     * maxRouteDistance to 999000.
     */
    int maxRouteDistance = 20000;
    /**
     * Metres a point must lie from the anchor point before checkRouteLimit stops advancing.
     */
    int distanceThreshold = 150;
    int routeDistance = 0;
    int pointIndex = 0;

    /**
     * Needs pointIndex < points.size() on entry. The anchor is the point before pointIndex, or
     * point 0 on the first call. Each pass adds the segment to the previous point, advances
     * pointIndex and repeats while that point is under 150 m from the anchor. Example: pointIndex
     * 5, anchor points[4]; points[5] lies 40 m away so the loop repeats; points[6] lies 200 m
     * away, so pointIndex ends at 7 and the next call anchors on points[6].
     */
    private boolean checkRouteLimit() {
        Location loc1 = new Location("gps");
        Location loc2 = new Location("gps");
        Location loc3 = new Location("gps");

        if(pointIndex>0) {
            loc1.setLatitude(points.get(pointIndex - 1).lat);
            loc1.setLongitude(points.get(pointIndex - 1).lon);
        } else {
            loc1.setLatitude(points.get(pointIndex).lat);
            loc1.setLongitude(points.get(pointIndex).lon);
        }

        do {
            loc2.setLatitude(points.get(pointIndex).lat);
            loc2.setLongitude(points.get(pointIndex).lon);

            if(pointIndex > 0) {
                loc3.setLatitude(points.get(pointIndex-1).lat);
                loc3.setLongitude(points.get(pointIndex-1).lon);

                // routeDistance is an int, so the compound assignment drops the fractional metres
                // of each segment.
                routeDistance+=loc2.distanceTo(loc3);
            }
            // Exceeding the limit stops the whole download by setting state 3 and sounds a short
            // alarm tone (volume 60 of 100, 30 ms).
            if(routeDistance>maxRouteDistance) {
                state = 3;
                ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, 60);
                toneGenerator.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 30);
                return true;
            }
            pointIndex++;
        } while((loc2.distanceTo(loc1) < distanceThreshold) && (pointIndex<points.size()));
        return false;
    }


    /**
     * Passes this thread as client; it is not a Service, so only the notification is posted, on
     * the path channel.
     */
    private void showProgress(Context context, String appTitle, String progressMessage) {
        DownloadNotifications.createNotification(this, context, appTitle, progressMessage, true);
    }

    private boolean overwrite = false;

    /**
     * Returns false only when the file fails the completeness check or cannot be read; a tile
     * already cached with overwrite off counts as success, and downloadTile then deletes the
     * source file.
     */
    private boolean copyTileToCache(String fileName, int zoom, int x, int y) {

        // Packs zoom, x and y into one long as (((zoom<<zoom)+x)<<zoom)+y; with zoom 2, x 1, y 3:
        // (8+1)<<2 = 36, plus 3 gives 39.
        long key = ((((long)zoom<<zoom)+(long)x<<zoom)+(long)y);

        boolean tileExists = tileCache.tileExists(tileSource.getName(), new MapTile(zoom,x,y));

        // Equivalent to !tileExists || overwrite.
        if(!tileExists || (tileExists && overwrite)) {
            if (!isTileFileComplete(fileName, zoom, x, y)) {
                return false;
            }

            byte[] cTileBytes = null;
            try (FileInputStream cTileIS = new FileInputStream(fileName)) {
                int fileBytesAvailable = cTileIS.available();
                cTileBytes = new byte[fileBytesAvailable];
                int bytesRead = cTileIS.read(cTileBytes);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                return false;
            }
            tileCache.saveTile(cTileBytes, tileSource.getName(), tileSource.getName(), zoom, x, y, overwrite,
                    tileExists, key);
        }

        return true;
    }

    /**
     * Returns true when the tile is already cached, or when its file appeared and was copied
     * before downloadTimeout ran out; worker threads call it up to three times per tile.
     */
    boolean downloadTile(int zoom, int x, int y) {
        Log.d("XXX", "downloadTileFile( z="+zoom+",x="+x+",y="+y+" )");

        boolean tileExists = tileCache.tileExists(tileSource.getName(), new MapTile(zoom, x, y));

        File basePath = new File(StorageUtils.getOsmdroidDirAlt(context));
        Log.d("XXX", "basePath: "+basePath);

        // Converts the tile index to its north-west corner: lon = x/2^z*360-180, lat = atan(sinh(π
        // - 2πy/2^z)); for z 1, x 1, y 1 both are 0. That corner is broadcast as the dl.center
        // position.
        double scale = Math.pow(2.0, zoom);
        double minLon = (x / scale) * 360.0 - 180.0;
        double maxLatRad = Math.atan(Math.sinh(Math.PI - 2 * y * Math.PI / scale));
        double maxLat = maxLatRad * 180.0 / Math.PI;

        Intent intent = new Intent(context.getPackageName()+".dl.center");
        intent.putExtra("lat", maxLat);
        intent.putExtra("lon", minLon);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        // The centre broadcast above goes out even for tiles already cached.
        if(tileExists) {
            return true;
        }

        long downLoadStartTime = System.currentTimeMillis();

        boolean sourceCacheHit = false;

        // wait until the map view has written the tile file, then move it into the cache
        while(!sourceCacheHit && System.currentTimeMillis()-downLoadStartTime < downloadTimeout) {

            File fcheck = null;
            // Each source id maps to its own subdirectory by zoom and x; any other id leaves
            // fcheck null, so nothing is found and the call returns false after the timeout.
            if (tileSource.getSourceId() == 1) {
                fcheck = new File(basePath + "/tiles/Mapnik" + "/" + zoom + "/" + x);
            }
            else if (tileSource.getSourceId() == 4) {
                fcheck = new File(basePath + "/tiles/OpenTopo" + "/" + zoom + "/" + x);
            }
            else if (tileSource.getSourceId() == 8) {
                fcheck = new File(basePath + "/tiles/MapaTurPL" + "/" + zoom + "/" + x);
            }
            else if (tileSource.getSourceId() == 8) {
                fcheck = new File(basePath + "/tiles/MapyCZ" + "/" + zoom + "/" + x);
            }
            if (fcheck != null) {
                if (fcheck.exists()) {
                    try {
                        // Looks for the y.png.tile entry in the x directory; a null listing throws
                        // inside this try and is ignored, so polling goes on.
                        String[] fcont = fcheck.list();
                        for (String tF : fcont) {
                            if(tF.equals(y+".png.tile")) {
                                Log.d("XXX", "downloadTileFile() exists-> "+zoom+"/"+x+"/"+y+" : TF: "+tF);
                                sourceCacheHit = true;
                                break;
                            }
                        }
                    } catch (Exception fe) {
                    }
                    try {
                        Thread.sleep(50);
                    } catch(Exception fe) {
                    }
                    if (sourceCacheHit) {
                        // A failed copy, for instance a tail check that does not match yet, sets
                        // sourceCacheHit back to false and the loop polls the same file again
                        // until the timeout.
                        sourceCacheHit = copyTileToCache(fcheck.getPath() + "/" + y + ".png.tile", zoom, x, y);
                        if(sourceCacheHit) {
                            File fd = new File(fcheck.getPath() + "/" + y + ".png.tile");
                            Log.d("XXX", "DELETING: "+fd.getPath());
                            // The source file is removed only after a successful copy, so a later
                            // request for this tile finds it in the cache.
                            fd.delete();
                        }
                    }
                }
            }
        }

        if (!sourceCacheHit) {
            Log.d("XXX", "downloadTileFile() TIMEOUT "+zoom+"/"+x+"/"+y);
        }
        return sourceCacheHit;
    }

    /**
     * Worker slots whose length (one here) caps how many tiles are fetched at the same time; the
     * initial Thread is never started, so isAlive is false and the slot counts as free.
     */
    Thread[] workers = new Thread[]{new Thread()};


    @Override
    public void run() {
        ArrayList<MapTile> tiles = new ArrayList<MapTile>();
        ArrayList<MapTile> lastTiles = new ArrayList<MapTile>();

        long t1 = System.currentTimeMillis();
        long t2 = System.currentTimeMillis();
        long t3 = System.currentTimeMillis();

        PointListStore pls = new PointListStore();
        if(points==null) {
            points = new ArrayList<TrackPoint>();
        }
        points.clear();

        // An empty or unreadable route file ends the thread here, before the cache is updated or
        // its journals are closed.
        points = pls.loadPoints(context, context.getString(R.string.serKML1_fileName));
        if(points.size()==0) return;

        for(int zoom = tileSource.getMinZoom(); zoom <= tileSource.getMaxZoom(); zoom++) {

            Log.d("XXX", "downloadScreenTiles4zoom( "+zoom);

            Intent intent = new Intent(context.getPackageName()+".dl.center");
            intent.putExtra("lat", points.get(0).lat);
            intent.putExtra("lon", points.get(0).lon);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

            Intent intent2 = new Intent(context.getPackageName()+".dl.zoom");
            intent2.putExtra("zoom", zoom);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent2);

            try {
                // After each zoom change the thread waits 4 s before requesting tiles.
                Thread.sleep(4000);
            } catch(Exception fe) {
            }

            pointIndex = 0;
            routeDistance = 0;
            maxRouteDistance = 999000;

            Intent intent3 = new Intent(context.getPackageName()+".dl.pi");
            intent3.putExtra("pi", pointIndex);
            intent3.putExtra("di", routeDistance);
            intent3.putExtra("fi", errorCount);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent3);

            long m1 = System.currentTimeMillis();
            int perc = 0;
            // Runs while not stopped and points remain; with state 2 the inner loop refreshes the
            // progress notification every 200 ms until another thread changes the state.
            while((state==1 || state==2) && pointIndex<points.size()) {
                while(state==2) {
                    perc = pointIndex * 100 / points.size();
                    String[] sa = MapOverlayHelper.formatDistance(routeDistance, distanceUnit);
                    if((sa!=null) && sa.length==2){
                        showProgress(context, context.getString(R.string.text_mapDownload4path), ""+sa[0]+sa[1]+" : "+perc+"% ... ");
                    }
                    try {
                        Thread.sleep(200);
                    } catch(Exception fe) {
                    }
                    if(state==3) break;
                }
                if(state!=3) {
                    // locr is read at the current index before checkRouteLimit advances it, so
                    // tiles are collected around the first point of each stretch of close points.
                    Location locr = new Location("gps");
                    locr.setLatitude(points.get(pointIndex).lat);
                    locr.setLongitude(points.get(pointIndex).lon);

                    if (!checkRouteLimit()) {

                        t2 = System.currentTimeMillis();
                        tiles.clear();

                        // State 3 can arrive from another thread at any time; running workers are
                        // interrupted and their slots cleared before the point loop is left.
                        if (state == 3) {
                            for(int i=0; i<workers.length; i++) {
                                if (workers[i] != null) {
                                    workers[i].interrupt();
                                    workers[i] = null;
                                }
                            }
                            break;
                        }
                        t2 = System.currentTimeMillis();

                        collectTiles(tiles, zoom, locr);

                        Intent intent4 = new Intent(context.getPackageName()+".dl.zoom");
                        intent4.putExtra("zoom", zoom);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent4);

                        for (MapTile tzf: tiles) {
                            // Only the previous point's tile set is remembered, so a tile from two
                            // points back is queued again and then found in the cache by
                            // downloadTile.
                            if(lastTiles.contains(tzf)) continue;
                            final MapTile tile = tzf;
                            final int tileX = tile.getX();
                            final int tileY = tile.getY();

                            boolean started = false;
                            // Spins over the slots until one is free or state becomes 3; with a
                            // single slot, tiles are fetched one after another.
                            while(!started && state!=3) {
                                for(int i=0; i<workers.length; i++) {
                                    if(workers[i]==null ||!workers[i].isAlive()) {
                                        workers[i] = new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                int tryCount = 0;
                                                boolean failed=false;
                                                // Up to three attempts with 20 ms between them;
                                                // errorCount grows only when all three fail.
                                                while(tryCount<3) {
                                                    if(downloadTile(tile.getZoomLevel(), tileX, tileY)) {
                                                        break;
                                                    }
                                                    tryCount++;
                                                    try {
                                                        Thread.sleep(20);
                                                    } catch(Exception fe) {
                                                    }
                                                }
                                                if(tryCount>=3) failed = true;

                                                if(failed) errorCount++;
                                            }
                                        });
                                        workers[i].start();
                                        started = true;
                                        break;
                                    }
                                }
                            }
                        }

                        lastTiles.clear();
                        lastTiles.addAll(tiles);
                        tiles.clear();

                        // The progress notification is refreshed at most once every 3 s.
                        if ((System.currentTimeMillis() - m1) > 3000) {
                            m1 = System.currentTimeMillis();
                            perc = pointIndex * 100 / points.size();
                            String[] sa = MapOverlayHelper.formatDistance(routeDistance, distanceUnit);
                            if ((sa != null) && sa.length == 2) {
                                showProgress(context, context.getString(R.string.text_mapDownload4path),
                                        "" + sa[0] + sa[1] + " : " + perc + "%");
                            }
                        }

                        // dl.pi broadcasts carry the point index (pi), route distance in metres
                        // (di) and failed-tile count (fi).
                        Intent intent5 = new Intent(context.getPackageName() + ".dl.pi");
                        intent5.putExtra("pi", pointIndex);
                        intent5.putExtra("di", routeDistance);
                        intent5.putExtra("fi", errorCount);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent5);

                        // The done notification and the final broadcast with st = 3 go out only on
                        // the last zoom, once the point index has reached the end of the route.
                        if(zoom<tileSource.getMaxZoom() || pointIndex<points.size()) continue;
                        perc = pointIndex * 100 / points.size();
                        String[] sa = MapOverlayHelper.formatDistance(routeDistance, distanceUnit);
                        if((sa!=null) && sa.length==2){
                            showProgress(context, context.getString(R.string.text_mapDownload4path),
                                    ""+sa[0]+sa[1]+" : "+perc+"%  "+context.getString(R.string.text_Done));
                        }
                        Intent intent6 = new Intent(context.getPackageName()+".dl.pi");
                        intent6.putExtra("st", 3);
                        intent6.putExtra("pi", points.size()-1);
                        intent6.putExtra("di", routeDistance);
                        intent6.putExtra("fi", errorCount);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent6);

                    } else {
                        // checkRouteLimit returned true and set state 3, so later zoom iterations
                        // still broadcast and sleep but walk no points.
                        break;
                    }
                }

            } // point loop
        } // zoom loop

        try {
            Thread.sleep(50);
        } catch(Exception fe) {
        }
        // the last tile's worker may still wait for its file
        for(int i=0; i<workers.length; i++) {
            // Waits for running workers to finish unless stopped; slots cleared by a stop are
            // skipped.
            while(workers[i] != null && workers[i].isAlive() && state != 3) {
                try {
                    Thread.sleep(50);
                } catch(Exception fe) {
                }
            }
        }

        // Records the route file in the cache when the walk reached at least the last point;
        // failed tiles do not prevent this.
        if(pointIndex>=points.size()-1) {
            String kmlFile1 = AppConfigDb.getConfigValue(context,
                        context.getString(R.string.appCfg_kmlFilePath1));

            tileCache.insertWayFile(kmlFile1, tileSource.getName(),
                        tileSource.getSourceId());
        }
        // The session timestamp changes only when a session id was given and the run was not
        // stopped.
        if(sessionId!=-1 && state!=3) {
            tileCache.updateWayTimestamp(sessionId, System.currentTimeMillis());
        }
        // Reached after every walk, including stopped ones; only the early return on an empty
        // route skips it.
        tileCache.closeAndDeleteJournals();

    }
}
