package gmin.app.p2proadinfo.free.map;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.modules.DatabaseFileArchive;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.PathOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.function.BooleanSupplier;

import app.backup.AppConfigDb;
import app.download.AreaBounds;
import app.download.PointListStore;
import app.download.SqliteTileCache;
import app.download.TileDownloader;
import app.download.TileDownloader2;
import app.download.TrackPoint;
import gmin.app.p2proadinfo.free.AddEditMapZip;
import gmin.app.p2proadinfo.free.AppLauncher;
import gmin.app.p2proadinfo.free.ArchiveTest;
import gmin.app.p2proadinfo.free.R;
import gmin.app.p2proadinfo.free.SelZipArchiveAct;
import gmin.app.p2proadinfo.free.StorageUtils;
import tileserver.TileServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

// map tiles downloaded into an archive by the download map (modes 2 and 3), its services and downloaders
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")   // a phone's screen: the map, centred at a tile's corner, shows the tiles around it
public class DownloadTest {
    Application app = RuntimeEnvironment.getApplication();
    TileServer tileServer = new TileServer();
    Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    ActivityController<Map4TrackOSM> mapCtl;
    /**
     * Threads alive before each test; thread() and picked() skip these, so they only find threads
     * the test started.
     */
    Set<Thread> threadsBefore;

    @Before
    public void startTileServer() throws Exception {
        tileServer.startAsProxy();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Taken after the tile server starts, so the server's own threads count as existing and
        // never match thread().
        threadsBefore = Thread.getAllStackTraces().keySet();
        // The archive folder and the config database exist before any archive is opened or any
        // config value is set.
        new File(StorageUtils.getOsmdroidDir(app)).mkdirs();
        new AppConfigDb(app).initDatabase();
    }

    @After
    public void stopTileServer() {
        tileServer.stop();
    }

    static void idle() {
        // Runs what is queued on the main looper up to the current clock; posts delayed past it
        // stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // the system's part: started services get their commands; a service that stopped itself is destroyed
    void serve() throws Exception {
        Intent i;
        // Drains every start request the app has made since the last call, in order. A service is
        // built on its first request and reused later, so each command reaches the same instance.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            String name = i.getComponent().getClassName();
            if (!services.containsKey(name)) services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create());
            services.get(name).withIntent(i).startCommand(0, 1);
        }
        // Iterates a copy of the keys because entries are removed inside the loop; removing
        // through the live keySet while iterating it would throw ConcurrentModificationException.
        for (String name : services.keySet().toArray(new String[0])) {
            if (shadowOf(services.get(name).get()).isStoppedBySelf()) services.remove(name).destroy();
        }
    }

    Canvas canvas;

    void draw(MapView map) {
        // One bitmap the map's size, made on the first draw and reused; the map's size is read
        // only then.
        if (canvas == null) canvas = new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888));
        map.draw(canvas);
    }

    // the app runs and its map is drawn (osmdroid fetches what it shows) until `done`
    void runUntil(MapView map, BooleanSupplier done, int seconds) throws Exception {
        // The long literal keeps the product in long arithmetic, e.g. 150 s gives 150000 ms.
        long end = System.currentTimeMillis() + seconds * 1000L;
        // Each round handles pending service commands, then main-looper work, then a draw so
        // osmdroid requests the tiles it shows. The 50 ms sleep lets the downloaders and tile
        // loaders move on in real time.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            serve();
            idle();
            draw(map);
            Thread.sleep(50);
        }
        // Checked again after the loop, so a condition first met on the last round still passes.
        assertTrue("timed out", done.getAsBoolean());
    }

    // the app's own thread of the given class, started during this test (an ended one if none runs)
    Thread thread(Class<?> c) {
        for (Thread t : Thread.getAllStackTraces().keySet()) if (c.isInstance(t) && !threadsBefore.contains(t)) return t;
        // An unstarted thread is never alive, so join() on it returns at once. A downloader that
        // never started and one that already ended look the same to callers.
        return new Thread();
    }

    SqliteTileCache archive(String name) {
        // The file becomes the current download archive before it is opened, so the download map
        // picks this one.
        AppConfigDb.setConfigValue(app, app.getString(R.string.appCfg_currZipPath4download), name);
        return new SqliteTileCache(app, name);
    }

    // settings list -> the map in mode am, which opens the archive picker and is stopped behind it
    SelZipArchiveAct openPicker(int am) throws Exception {
        Activity map = AppLauncher.start();
        map.findViewById(R.id.menu_btn_ll).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.app_settings_btn).performClick();
        Activity settings = ArchiveTest.next(map);
        // am 2 opens the route row; any other value opens the area row.
        settings.findViewById(am == 2 ? R.id.map4route_row : R.id.map4area_row).performClick();
        idle();
        mapCtl = Robolectric.buildActivity(Map4TrackOSM.class, shadowOf(settings).getNextStartedActivity()).setup();
        SelZipArchiveAct picker = (SelZipArchiveAct) ArchiveTest.next(mapCtl.get());
        // Paused and stopped as it sits behind the picker; picked() restarts it.
        mapCtl.pause().stop();
        return picker;
    }

    // the picker closes: the map restarts, gets its result and resumes (the order of targetSdk 30);
    // the result of a picker that a picker restarted is forwarded under the map's request
    Map4TrackOSM picked(SelZipArchiveAct picker) throws Exception {
        assertTrue(picker.isFinishing());
        mapCtl.restart();
        // The result arrives under the map's request code with the picker's code and intent,
        // whether this picker is the first one or a restarted one.
        shadowOf(mapCtl.get()).callOnActivityResult(78928899, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        mapCtl.resume();
        // A picked archive leaves the map open; a cancelled pick finishes it (see
        // pickerClosedWithoutArchiveClosesTheDownloadMap).
        assertFalse(mapCtl.get().isFinishing());
        serve();
        // the services' threads handle their commands, the map gets what they send
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t instanceof HandlerThread && !threadsBefore.contains(t)) shadowOf(((HandlerThread) t).getLooper()).idle();
        idle();
        return mapCtl.get();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    // the slippy map tile of a point (x, y at zoom z)
    static int[] tileOf(double lat, double lon, int z) {
        // Example: lat 52.1, lon 13.5 at zoom 7 gives x = floor(193.5 / 360 * 128) = 68 and y =
        // floor(0.3299 * 128) = 42.
        double r = Math.toRadians(lat);
        return new int[]{(int) Math.floor((lon + 180) / 360 * (1 << z)),
                (int) Math.floor((1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * (1 << z))};
    }

    // the tiles from the tile of (lat1, lon1) to the tile of (lat2, lon2), widened by `more` tiles, at zoom z
    static void addTiles(Set<String> tiles, int z, double lat1, double lon1, double lat2, double lon2, int more) {
        int[] a = tileOf(lat1, lon1, z), b = tileOf(lat2, lon2, z);
        // Corners are ordered by min/max, so they may come in any order. more = 0 gives only the
        // covered tiles; for a single point, more = 1 gives a 3x3 block and more = 2 a 5x5 block.
        // Repeated tiles collapse in the set.
        for (int x = Math.min(a[0], b[0]) - more; x <= Math.max(a[0], b[0]) + more; x++)
            for (int y = Math.min(a[1], b[1]) - more; y <= Math.max(a[1], b[1]) + more; y++) tiles.add(z + "/" + x + "/" + y);
    }

    static int[] zxy(String tile) {
        // "z/x/y" back to {z, x, y}.
        return Arrays.stream(tile.split("/")).mapToInt(Integer::parseInt).toArray();
    }

    long stored(String archive) {
        // Counted straight from the tiles table, apart from SqliteTileCache, and closed at once,
        // so no handle stays open between polls.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(StorageUtils.getOsmdroidDir(app), archive).getPath(), null, SQLiteDatabase.OPEN_READONLY);
        long n = DatabaseUtils.queryNumEntries(db, "tiles");
        db.close();
        return n;
    }

    // the archive holds these tiles and no others, each as osmdroid reads it: the PNG that the tile server made for it
    void holds(String archive, Set<String> tiles) throws Exception {
        // The row count comes first, so an extra tile fails even when every expected tile matches.
        assertEquals(tiles.size(), stored(archive));
        DatabaseFileArchive a = DatabaseFileArchive.getDatabaseFileArchive(new File(StorageUtils.getOsmdroidDir(app), archive));
        for (String tile : tiles) {
            int[] t = zxy(tile);
            // Bytes as osmdroid's own archive reader returns them for Mapnik, so the stored source
            // name and tile key must be the ones osmdroid looks up.
            assertArrayEquals(tile, TileServer.png(TileServer.colorOf(t[0], t[1], t[2])), a.getImage(TileSourceFactory.MAPNIK, new MapTile(t[0], t[1], t[2])));
        }
        a.close();
    }

    // a tile that a new map shows with the tile server stopped and the tile file cache cleared: from the archive
    void shownOffline(String tile) throws Exception {
        // The server stops and its count is kept; any tile fetched over the network during the
        // check would change the count.
        tileServer.stop();
        int served = tileServer.served().size();
        int[] t = zxy(tile);
        // Deletes the tile file cache deepest first (reverse order puts children before their
        // folders), so the tile can only come from the archive.
        Files.walk(new File(StorageUtils.getOsmdroidDirAlt(app), "tiles").toPath()).sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        MapView map = (MapView) Robolectric.buildActivity(Map4TrackOSM.class).setup().get().findViewById(R.id.map);
        BitmapDrawable d = null;
        // Up to 100 tries, 50 ms apart (5 s), for osmdroid's loader threads.
        for (int i = 0; i < 100 && d == null; i++, Thread.sleep(50)) {
            idle();
            d = (BitmapDrawable) map.getTileProvider().getMapTile(new MapTile(t[0], t[1], t[2]));
        }
        // The colour of the centre pixel, with alpha masked off.
        assertEquals(TileServer.colorOf(t[0], t[1], t[2]), d.getBitmap().getPixel(128, 128) & 0xFFFFFF);
        assertEquals(served, tileServer.served().size());
    }

    @Test
    public void screenAreaIsDownloadedIntoTheArchiveAndShownOffline() throws Exception {
        // An empty a.sqlite, made current; it is closed before the app opens it.
        archive("a.sqlite").closeAndDeleteJournals();
        SelZipArchiveAct picker = openPicker(3);
        picker.findViewById(R.id.ok_btn).performClick();
        Map4TrackOSM map = picked(picker);
        MapView mapView = (MapView) map.findViewById(R.id.map);
        // the service reads the archive's areas (none) and closes the wait dialog; it runs in the foreground
        assertSame(map.waitDialog, ShadowDialog.getLatestDialog());
        assertFalse(map.waitDialog.isShowing());
        Service service = services.get(TileDownloaderService4Screen2.class.getName()).get();
        assertEquals(map.getString(R.string.text_mapDownload4area), shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle());

        // the box on the screen at the greatest zoom, every tile of it at each zoom of the source (Mapnik 7..18)
        for (int i = 0; i < 5; i++) map.findViewById(R.id.zoom_plus_iv).performClick();
        IGeoPoint ne = mapView.getProjection().getNorthEast(), sw = mapView.getProjection().getSouthWest();
        Set<String> expected = new TreeSet<>();
        for (int z = 7; z <= 18; z++) addTiles(expected, z, ne.getLatitude(), ne.getLongitude(), sw.getLatitude(), sw.getLongitude(), 0);
        map.findViewById(R.id.prepare_progress_ll).performClick();
        View running = map.findViewById(R.id.running_circle_progress);
        // The circle hides when the download ends; up to 150 s is allowed.
        runUntil(mapView, () -> running.getVisibility() == View.GONE, 150);
        // Up to 10 s for the downloader thread to end before the archive is read.
        thread(TileDownloader2.class).join(10000);

        holds("a.sqlite", expected);
        // The progress text reads "done / total" in tiles.
        assertEquals(expected.size() + " / " + expected.size(), text(map, R.id.progres_text_tv));
        assertEquals(expected.size(), ((ProgressBar) map.findViewById(R.id.prepare_h_progress)).getProgress());
        assertEquals(View.GONE, map.findViewById(R.id.errors_text_tv).getVisibility());
        ContentValues area = new SqliteTileCache(app, "a.sqlite").getAllAreas().get(0);
        // artrla and arblln of the stored area hold the screen's north-east latitude and
        // south-west longitude.
        assertEquals(ne.getLatitude(), area.getAsDouble("artrla"), 1e-9);
        assertEquals(sw.getLongitude(), area.getAsDouble("arblln"), 1e-9);
        // The last key in string order: "9/..." sorts after "18/...", so this is a zoom-9 tile.
        shownOffline(expected.toArray(new String[0])[expected.size() - 1]);
    }

    @Test
    public void storedAreaIsReloadedUntilStopped() throws Exception {
        SqliteTileCache a = archive("a.sqlite");
        a.insertArea(48.8600, 2.3500, 48.8590, 2.3480, "Paris", "Mapnik", 1);
        // A stopped reload must leave this time unchanged.
        long downloaded = a.getAllAreas().get(0).getAsLong("updt_ts");
        a.closeAndDeleteJournals();
        SelZipArchiveAct picker = openPicker(3);
        ArrayList<View> rows = new ArrayList<>();
        // The picker's row shows the area's name in quotes.
        picker.findViewById(R.id.list_rows_ll).findViewsWithText(rows, "\"Paris\"", View.FIND_VIEWS_WITH_TEXT);
        rows.get(0).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.reload_btn).performClick();
        idle();
        Map4TrackOSM map = picked(picker);
        MapView mapView = (MapView) map.findViewById(R.id.map);
        // the stored area is drawn
        assertEquals(1, mapView.getOverlays().stream().filter(o -> o instanceof PathOverlay).count());

        // play downloads it again, from its first tile; stop stops the service and its downloader
        map.findViewById(R.id.prepare_progress_ll).performClick();
        int[] t = tileOf(48.86, 2.35, 7);
        SqliteTileCache archive = new SqliteTileCache(app, "a.sqlite");
        // Waits until that tile is stored, so the stop below comes in the middle of the download.
        runUntil(mapView, () -> archive.tileExists("Mapnik", new MapTile(7, t[0], t[1])), 20);
        map.findViewById(R.id.prepare_progress_ll).performClick();
        // serve() drops a service once it has stopped itself.
        runUntil(mapView, () -> !services.containsKey(TileDownloaderService4Screen2.class.getName()), 5);
        Thread downloader = thread(TileDownloader2.class);
        downloader.join(10000);
        assertFalse(downloader.isAlive());
        idle();
        // Fewer stored tiles than the total in "n / total" shows the download was cut short.
        assertTrue(stored("a.sqlite") < Integer.parseInt(text(map, R.id.progres_text_tv).split(" / ")[1]));
        // the area keeps the time of its last download, and the status does not say done
        assertEquals(downloaded, (long) new SqliteTileCache(app, "a.sqlite").getAllAreas().get(0).getAsLong("updt_ts"));
        Notification status = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(8);
        assertFalse(status.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains(map.getString(R.string.text_Done)));
    }

    @Test
    public void archiveCreatedInTheAreaPickerIsDownloadedInto() throws Exception {
        SelZipArchiveAct picker = openPicker(3);
        picker.findViewById(R.id.add_btn).performClick();
        idle();
        ArchiveTest.menuItem(0);
        AddEditMapZip add = (AddEditMapZip) ArchiveTest.next(picker);
        ((EditText) add.findViewById(R.id.name_et)).setText("new.sqlite");
        add.findViewById(R.id.ok_btn).performClick();
        // The picker receives the add screen's OK as if that activity had returned it.
        shadowOf(picker).receiveResult(add.getIntent(), Activity.RESULT_OK, null);
        // the picker restarts as the same area picker, which answers the map in its place
        SelZipArchiveAct again = (SelZipArchiveAct) ArchiveTest.next(picker);
        assertTrue(picker.isFinishing());
        // FLAG_ACTIVITY_FORWARD_RESULT sends the new picker's result to the map that started the
        // first picker.
        assertNotEquals(0, again.getIntent().getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        View name = ArchiveTest.row(again, "new.sqlite");
        ((CheckBox) ((ViewGroup) name.getParent().getParent().getParent()).getChildAt(0)).setChecked(true);
        again.findViewById(R.id.ok_btn).performClick();
        Map4TrackOSM map = picked(again);
        // The archive picked in the restarted picker becomes the current download archive.
        assertEquals("new.sqlite", AppConfigDb.getConfigValue(app, app.getString(R.string.appCfg_currZipPath4download)));
        assertTrue(services.containsKey(TileDownloaderService4Screen2.class.getName()));
        assertFalse(map.waitDialog.isShowing());
    }

    @Test
    public void pickerClosedWithoutArchiveClosesTheDownloadMap() throws Exception {
        SelZipArchiveAct picker = openPicker(3);
        // Finished with no result set.
        picker.finish();
        mapCtl.restart();
        // Restarting alone leaves the map open; only the cancel result closes it.
        assertFalse(mapCtl.get().isFinishing());
        shadowOf(mapCtl.get()).receiveResult(picker.getIntent(), Activity.RESULT_CANCELED, null);
        assertTrue(mapCtl.get().isFinishing());
    }

    // a route as the settings list leaves it: the copy of its file, and its points in the route cache
    File route(double[][] points) throws Exception {
        ArrayList<TrackPoint> route = new ArrayList<>();
        for (double[] p : points) route.add(new TrackPoint(p[0], p[1]));
        File f = new File(app.getFilesDir(), "route.kml");
        Files.write(f.toPath(), "<kml/>".getBytes());
        AppConfigDb.setConfigValue(app, app.getString(R.string.appCfg_kmlFilePath1), f.getPath());
        // With no points nothing is saved for the route.
        if (points.length > 0) new PointListStore().savePoints(app, route, app.getString(R.string.serKML1_fileName));
        return f;
    }

    @Test
    public void routeIsDownloadedIntoTheArchiveAndShownOffline() throws Exception {
        // steps at the first point and at the third (400 m on); 3x3 tiles around each up to zoom 10, 5x5 above
        File routeFile = route(new double[][]{{52.1, 13.5}, {52.1018, 13.5}, {52.1036, 13.5}});
        Set<String> expected = new TreeSet<>();
        // For each of the 12 zooms, both step blocks are added; tiles where the blocks overlap at
        // low zooms count once.
        for (int z = 7; z <= 18; z++) {
            addTiles(expected, z, 52.1, 13.5, 52.1, 13.5, z > 10 ? 2 : 1);
            addTiles(expected, z, 52.1036, 13.5, 52.1036, 13.5, z > 10 ? 2 : 1);
        }
        archive("r.sqlite").closeAndDeleteJournals();
        SelZipArchiveAct picker = openPicker(2);
        picker.findViewById(R.id.ok_btn).performClick();
        Map4TrackOSM map = picked(picker);
        MapView mapView = (MapView) map.findViewById(R.id.map);
        Service service = services.get(TileDownloaderService4Path2.class.getName()).get();
        assertEquals(map.getString(R.string.text_mapDownload4path), shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle());

        map.findViewById(R.id.prepare_progress_ll).performClick();
        View running = map.findViewById(R.id.running_circle_progress);
        // the end is reported once, after the walk at the last zoom
        runUntil(mapView, () -> running.getVisibility() == View.GONE, 200);
        SqliteTileCache archive = new SqliteTileCache(app, "r.sqlite");
        // Zoom-18 tiles may still be in flight when the end is reported; every other tile must
        // already be stored.
        for (String tile : expected) assertTrue(tile, tile.startsWith("18/") || archive.tileExists("Mapnik", new MapTile(zxy(tile)[0], zxy(tile)[1], zxy(tile)[2])));
        thread(TileDownloader.class).join(10000);
        // the last tile's worker may still wait for the map
        runUntil(mapView, () -> stored("r.sqlite") == expected.size(), 10);
        holds("r.sqlite", expected);
        assertEquals(2, ((ProgressBar) map.findViewById(R.id.prepare_h_progress)).getProgress());
        ContentValues way = new SqliteTileCache(app, "r.sqlite").getAllWays().get(0);
        // The route is stored as a way under the path of its file.
        assertEquals(routeFile.getPath(), way.getAsString("way_fname"));
        // The first key in string order, a zoom-10 tile.
        shownOffline(expected.toArray(new String[0])[0]);
    }

    @Test
    public void routeDownloadWithoutRoutePointsDoesNotCrash() throws Exception {
        route(new double[0][]);
        archive("r.sqlite").closeAndDeleteJournals();
        // Crashes on any thread are collected here. The previous handler comes back in finally, so
        // later tests run with it.
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            SelZipArchiveAct picker = openPicker(2);
            picker.findViewById(R.id.ok_btn).performClick();
            Map4TrackOSM map = picked(picker);
            // Up to 5 s for the downloader to end; a crash on its thread lands in crashes.
            thread(TileDownloader.class).join(5000);
            assertEquals(Arrays.asList(), crashes);
            map.findViewById(R.id.prepare_progress_ll).performClick();
            // Play on a route without points shows the route-not-selected text.
            assertEquals(map.getString(R.string.text_RouteNotSelected), text(map, R.id.progres_text_tv));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    List<Intent> broadcasts(String... actions) {
        List<Intent> got = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        // Each action is prefixed with the package name.
        for (String a : actions) filter.addAction(app.getPackageName() + a);
        // Delivery goes through the main looper, so callers read the list after idle(). The
        // receiver stays registered for the rest of the test.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
        return got;
    }

    @Test
    public void areaTilesAreCountedAndATileNotWrittenInTimeIsAskedForAgain() throws Exception {
        archive("m.sqlite").closeAndDeleteJournals();
        List<Intent> seen = broadcasts(".dl.si", ".dl.center");
        // Two boxes, one north and one south of the equator; their tiles are counted together.
        TileDownloader2 downloader = new TileDownloader2(app, 1, -1, new ArrayList<>(Arrays.asList(
                new AreaBounds(52.34, 13.45, 52.30, 13.35), new AreaBounds(-33.85, 151.25, -33.9, 151.2))), 2);
        downloader.start();
        downloader.setState(1);
        // the map (played by the test) writes the first tile only when asked for it the second time
        int[] t = tileOf(52.34, 13.45, 7);
        // The downloader stores the tile from this file: the test writes it, and the archive then
        // holds it.
        File file = new File(StorageUtils.getOsmdroidDirAlt(app) + "/tiles/Mapnik/7/" + t[0] + "/" + t[1] + ".png.tile");
        // Up to 300 rounds of 50 ms (15 s), ending as soon as one tile is stored.
        for (int i = 0; i < 300 && stored("m.sqlite") == 0; i++) {
            Thread.sleep(50);
            idle();
            // mkdirs() is true only when it creates the folders, so the file is written once,
            // after the second request.
            if (seen.stream().filter(in -> in.hasExtra("lat")).count() == 2 && file.getParentFile().mkdirs())
                Files.write(file.toPath(), TileServer.png(TileServer.colorOf(7, t[0], t[1])));
        }
        downloader.setState(3);
        for (int i = 0; i < 100 && downloader.isAlive(); i++, downloader.join(50)) downloader.interrupt();   // out of its waits
        // first the tiles of both boxes at each zoom of the source are counted
        Set<String> tiles = new TreeSet<>();
        for (int z = 7; z <= 18; z++) {
            addTiles(tiles, z, 52.34, 13.45, 52.30, 13.35, 0);
            addTiles(tiles, z, -33.85, 151.25, -33.9, 151.2, 0);
        }
        // The first .dl.si broadcast carries the total under mx.
        assertEquals(tiles.size(), seen.get(0).getIntExtra("mx", -1));
        holds("m.sqlite", new TreeSet<>(Arrays.asList("7/" + t[0] + "/" + t[1])));
        // stopped midway: the boxes are not stored as downloaded areas
        assertEquals(0, new SqliteTileCache(app, "m.sqlite").getAllAreas().size());
    }

    @Test
    public void routeIsWalkedInStepsOfAtLeast150mAndTilesAroundEachStep() throws Exception {
        // 7 points, 100 m apart, a stored way reloaded; the tiles at zoom 7 are already in the archive
        double[][] points = new double[7][];
        // 0.0009 degrees of latitude is about 100 m.
        for (int i = 0; i < 7; i++) points[i] = new double[]{52.1 + i * 0.0009, 13.5};
        File routeFile = route(points);
        SqliteTileCache a = archive("m.sqlite");
        a.insertWayFile(routeFile.getPath(), "Mapnik", 1);
        ContentValues way = a.getAllWays().get(0);
        int[] t = tileOf(52.1, 13.5, 7);
        // The 5x5 block around the first point's zoom-7 tile gets a one-byte tile. Its key is (((7
        // << 7) + x) << 7) + y; e.g. 68/42 gives 964 * 128 + 42 = 123434.
        for (int x = t[0] - 2; x <= t[0] + 2; x++)
            for (int y = t[1] - 2; y <= t[1] + 2; y++) a.saveTile(new byte[]{1}, "", "Mapnik", 7, x, y, false, false, (((7L << 7) + x) << 7) + y);
        List<Intent> seen = broadcasts(".dl.pi", ".dl.center");
        TileDownloader downloader = new TileDownloader(app, 1, way.getAsLong("_id"), 2);
        downloader.start();
        downloader.setState(1);
        List<String> steps = new ArrayList<>();
        Set<String> centers = new TreeSet<>();
        // the walk of zoom 7, then half a second for its last tile (the next zoom first waits 4 s)
        for (int i = 0, end = 200; i < end; i++) {
            Thread.sleep(50);
            idle();
            while (!seen.isEmpty()) {
                Intent in = seen.remove(0);
                // Entries read "pi di", with " stopped" when st is present.
                if (in.getAction().endsWith(".dl.pi")) steps.add(in.getIntExtra("pi", -1) + " " + in.getIntExtra("di", -1) + (in.hasExtra("st") ? " stopped" : ""));
                else if (!steps.isEmpty()) centers.add(String.format(Locale.US, "%.6f,%.6f", in.getDoubleExtra("lat", 0), in.getDoubleExtra("lon", 0)));
            }
            // After "7 600" is seen, at most 10 more rounds (0.5 s) run; otherwise the loop runs
            // 200 rounds (10 s).
            if (steps.contains("7 600")) end = Math.min(end, i + 10);
        }
        downloader.setState(3);
        centers.remove("52.100000,13.500000");   // the next zoom starts at the route's first point
        for (int i = 0; i < 100 && downloader.isAlive(); i++, downloader.join(50)) downloader.interrupt();   // out of its waits
        // steps end at points 3, 5 and 7 (from 0, 200 m, 400 m); nothing is reported done before the last zoom
        assertEquals(Arrays.asList("0 0", "3 200", "5 400", "7 600"), steps);
        // the tiles around the first step, each asked for at its north-west corner
        Set<String> corners = new TreeSet<>();
        for (int x = t[0] - 1; x <= t[0] + 1; x++)
            for (int y = t[1] - 1; y <= t[1] + 1; y++)
                corners.add(String.format(Locale.US, "%.6f,%.6f", Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2.0 * y / 128)))), x / 128.0 * 360 - 180));
        assertEquals(corners, centers);
        // stopped midway: the way keeps the time of its last download
        assertEquals(way.getAsLong("updt_ts"), new SqliteTileCache(app, "m.sqlite").getAllWays().get(0).getAsLong("updt_ts"));
    }

    @Test
    public void routesLastTileWrittenLateIsAskedForAgainAndStored() throws Exception {
        // one point; its tiles are in the archive but the last one (zoom 18, south-east)
        route(new double[][]{{52.1, 13.5}});
        SqliteTileCache a = archive("l.sqlite");
        int[] last = null;
        for (int z = 7; z <= 18; z++) {
            int[] t = tileOf(52.1, 13.5, z);
            // 3x3 blocks up to zoom 10 and 5x5 above, the same blocks as the route download. Only
            // zoom 18's south-east tile is left out.
            int zs = z > 10 ? 2 : 1;
            last = new int[]{t[0] + zs, t[1] + zs};
            for (int x = t[0] - zs; x <= last[0]; x++)
                for (int y = t[1] - zs; y <= last[1]; y++)
                    if (z < 18 || x < last[0] || y < last[1]) a.saveTile(new byte[]{1}, "", "Mapnik", z, x, y, false, false, ((((long) z << z) + x) << z) + y);
        }
        a.closeAndDeleteJournals();
        List<Intent> seen = broadcasts(".dl.center");
        TileDownloader downloader = new TileDownloader(app, 1, -1, 2);
        downloader.start();
        downloader.setState(1);
        // the map (played by the test) writes it only when asked for it the second time, after the walk's end is reported
        int n = 1 << 18, x = last[0], y = last[1];
        // The north-west corner of the missing tile, where the downloader centres the map to ask
        // for it.
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2.0 * y / n)))), lon = x * 360.0 / n - 180;
        File file = new File(StorageUtils.getOsmdroidDirAlt(app) + "/tiles/Mapnik/18/" + x + "/" + y + ".png.tile");
        // Up to 1400 rounds of 50 ms (70 s) for the walk through every zoom.
        for (int i = 0; i < 1400 && downloader.isAlive(); i++) {
            Thread.sleep(50);
            idle();
            // A centre matches when its lat and lon differences sum below 1e-9. The tile is
            // written on the second match, once, because mkdirs() succeeds only the first time.
            if (seen.stream().filter(in -> Math.abs(in.getDoubleExtra("lat", 0) - lat) + Math.abs(in.getDoubleExtra("lon", 0) - lon) < 1e-9).count() == 2
                    && file.getParentFile().mkdirs()) Files.write(file.toPath(), TileServer.png(TileServer.colorOf(18, x, y)));
        }
        // The downloader ends by itself once the last tile is stored.
        assertFalse(downloader.isAlive());
        assertTrue(new SqliteTileCache(app, "l.sqlite").tileExists("Mapnik", new MapTile(18, x, y)));
    }

    @Test
    public void storedTileIsUpdatedInPlace() throws Exception {
        SqliteTileCache a = archive("u.sqlite");
        // (((z << z) + x) << z) + y; for 7/68/41 this is (896 + 68) * 128 + 41 = 123433.
        long key = (((7L << 7) + 68) << 7) + 41;
        a.saveTile(new byte[]{1}, "7/68/41", "Mapnik", 7, 68, 41, false, false, key);
        // Saving under the same key returns 0 and replaces the one-byte tile, so holds() finds one
        // row holding the server's PNG.
        assertEquals(0, a.saveTile(TileServer.png(TileServer.colorOf(7, 68, 41)), "7/68/41", "Mapnik", 7, 68, 41, true, true, key));
        a.closeAndDeleteJournals();
        holds("u.sqlite", Collections.singleton("7/68/41"));
    }

    @Test
    public void freemapSkMapAsksItsServerForTheTilesOnTheScreen() throws Exception {
        // Profile 7 selects FreemapSk, as the next assertion shows.
        AppConfigDb.setConfigValue(app, app.getString(R.string.appCfg_currMapProfileID), "7");
        MapView map = (MapView) Robolectric.buildActivity(Map4TrackOSM.class).setup().get().findViewById(R.id.map);
        assertEquals("FreemapSk", map.getTileProvider().getTileSource().name());
        // Its tiles still pass through the tile server as proxy; 13/4402/2701 is the tile at the
        // start centre.
        runUntil(map, () -> tileServer.served().contains("13/4402/2701"), 10);
    }

    // a service made, its thread held while init and pause reach it, then let go
    ServiceController<? extends Service> initAndPause(Class<? extends Service> c, String prefix) throws Exception {
        // The service's HandlerThread is the thread that is new after create(). A task posted to
        // it first blocks on the latch, so init and pause are both queued before either runs.
        // Releasing the latch and idling the looper then handles them back to back.
        Set<Thread> others = Thread.getAllStackTraces().keySet();
        ServiceController<? extends Service> s = Robolectric.buildService(c).create();
        HandlerThread t = null;
        for (Thread th : Thread.getAllStackTraces().keySet()) if (th instanceof HandlerThread && !others.contains(th)) t = (HandlerThread) th;
        java.util.concurrent.CountDownLatch hold = new java.util.concurrent.CountDownLatch(1);
        new android.os.Handler(t.getLooper()).post(() -> { try { hold.await(); } catch (InterruptedException e) { } });
        s.withIntent(new Intent(prefix + "init").putExtra("mpi", 1).putExtra("dssm", 2)).startCommand(0, 1);
        s.withIntent(new Intent(prefix + "pause")).startCommand(0, 2);
        hold.countDown();
        shadowOf(t.getLooper()).idle();
        return s;
    }

    @Test
    public void commandsSentTogetherAreEachHandledAsSent() throws Exception {
        route(new double[][]{{52.1, 13.5}});
        archive("q.sqlite").closeAndDeleteJournals();
        List<Intent> seen = broadcasts(".cwd", ".dl.center");
        // the area service reads the archive's areas (none) and says it is done
        initAndPause(TileDownloaderService4Screen2.class, "Tdl4Scr2:").destroy();
        idle();
        // Exactly one broadcast: init's answer, with nothing more after pause.
        assertEquals(1, seen.size());
        // the route service makes its downloader, which moves the map to the route's start
        ServiceController<? extends Service> path = initAndPause(TileDownloaderService4Path2.class, "Tdl4Path2:");
        // Up to 5 s for the downloader's centre broadcast.
        for (int i = 0; i < 100 && seen.size() < 2; i++, Thread.sleep(50)) idle();
        path.destroy();
        Thread downloader = thread(TileDownloader.class);
        for (int i = 0; i < 100 && downloader.isAlive(); i++, downloader.join(50)) downloader.interrupt();   // out of its waits
        // The last centre is the route's single point.
        assertEquals(52.1, seen.get(seen.size() - 1).getDoubleExtra("lat", 0), 0);
    }
}
