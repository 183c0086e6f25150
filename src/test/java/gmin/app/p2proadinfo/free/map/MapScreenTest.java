/*
 * Runs the app's map screen under Robolectric, with a local tile server that a fresh @Before
 * starts as the HTTP proxy and @After stops. Small helpers turn main-looper idling, drawing onto
 * an off-screen canvas, menu and dialog clicks, simulated GPS locations and synthetic taps into
 * single calls. They read back tile colours, overlay items, stored config values and view text.
 * Order inside a test matters: dialogs, location updates, taps and draws take effect only once the
 * main looper is idled, so each helper idles before it returns. A few tests call static
 * MapOverlayHelper and RouteAnalyzer methods directly, with no activity behind them.
 */
package gmin.app.p2proadinfo.free.map;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.ToneGenerator;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.events.MapAdapter;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.PathOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import app.backup.AppConfigDb;
import app.backup.DbHelper;
import app.download.LocationProvider;
import app.download.MapTileOverlay;
import app.download.PointListStore;
import app.download.SqliteTileCache;
import app.download.TrackPoint;
import gmin.app.p2proadinfo.free.AppLauncher;
import gmin.app.p2proadinfo.free.R;
import gmin.app.p2proadinfo.free.StorageUtils;
import tileserver.TileServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// the map screen (Map4TrackOSM, mode 1) as the app opens it, with the tile server's stand-in as the HTTP proxy
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {
    /**
     * Replaced by a new server before every test, so its served() list holds only the requests
     * made during the current test.
     */
    private TileServer tileServer;

    @Before
    public void startTileServer() throws Exception {
        tileServer = new TileServer();
        // The app's tile requests go through this server; served() records them as "z/x/y"
        // strings, which the tile assertions check.
        tileServer.startAsProxy();
    }

    @After
    public void stopTileServer() {
        // @After runs whether the test passed or failed, so the server never outlives its test.
        tileServer.stop();
    }

    private static void idle() {
        // Runs only what is already due on the paused main looper; messages posted with a delay
        // wait until idleFor moves the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long ms) {
        // Moves the looper's clock forward by ms and runs every message that falls due in that
        // time, such as the colours dialog posted 200 ms later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    // the colour of a tile as the map's tile provider holds it (loaded on osmdroid's threads)
    private static int tileColor(MapView map, int z, int x, int y) throws InterruptedException {
        MapTile tile = new MapTile(z, x, y);
        BitmapDrawable d = null;
        // Polls up to 100 times, sleeping 100 ms after each miss, so a tile has about 10 s to load
        // on osmdroid's threads; idling lets their main-thread callbacks run. If the tile never
        // arrives, d stays null and getBitmap throws, which fails the test.
        for (int i = 0; i < 100 && d == null; i++) {
            idle();
            d = (BitmapDrawable) map.getTileProvider().getMapTile(tile);
            if (d == null) Thread.sleep(100);
        }
        // Pixel (128, 128) is the middle of a 256-pixel tile; the mask drops alpha so the result
        // compares with plain RGB values such as 0x00FF00.
        return d.getBitmap().getPixel(128, 128) & 0xFFFFFF;
    }

    private static MapView mapOf(Activity a) {
        return (MapView) a.findViewById(R.id.map);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static void menu(Activity a, int button) {
        // The menu is a dialog, so the latest dialog right after the click is the menu that holds
        // the button.
        click(a, R.id.menu_btn_ll);
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        idle();
    }

    // the menu's colours button opens the colours dialog (after 200 ms)
    private static void colors(Activity a, int button) {
        menu(a, R.id.day_night_mode_btn);
        // 300 ms passes the 200 ms delay, so the latest dialog is now the colours dialog.
        idleFor(300);
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        idle();
    }

    private static String config(Activity a, int key) {
        return AppConfigDb.getConfigValue(a, a.getString(key));
    }

    private static int brightness(Activity a, String name) throws Settings.SettingNotFoundException {
        // getInt throws SettingNotFoundException for an unset setting; the brightness test
        // therefore writes SCREEN_BRIGHTNESS before reading it back.
        return Settings.System.getInt(a.getContentResolver(), name);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Location loc(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        return l;
    }

    // a GPS fix, a second after the last one
    private static void gps(Activity a, double lat, double lon, float speed) {
        // The clock moves before the timestamp is read, so each location's elapsed time is one
        // second later than the previous one's.
        idleFor(1000);
        Location l = loc(lat, lon);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        l.setBearing(0);
        l.setSpeed(speed);
        l.setTime(System.currentTimeMillis());
        // The shadow hands the location to the registered listeners; the idle that follows runs
        // the screen updates they post.
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        idle();
    }

    // the drawable resource that the icon of an overlay's item was made from
    private static int icon(MapView map, int overlay, int item) {
        OverlayItem i = ((ItemizedIconOverlay<?>) map.getOverlays().get(overlay)).getItem(item);
        // Follows the marker's bitmap back to the bitmap it was copied from and then to the
        // resource that bitmap was decoded from. This assumes state 0 gives a BitmapDrawable; any
        // other drawable throws ClassCastException.
        return shadowOf(shadowOf(((BitmapDrawable) i.getMarker(0)).getBitmap()).getCreatedFromBitmap()).getCreatedFromResId();
    }

    // osmdroid requests tiles and places markers when the map is drawn
    private static void draw(MapView map) {
        // A new bitmap on every call, sized to the map's current width and height.
        map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    // a tap on a place of the map as drawn, moved to the centre
    private static void tapOn(MapView map, double lat, double lon, int dy) {
        // Centring first keeps the point on screen; the draw that follows places the overlay
        // items, so the touch can hit them.
        map.getController().setCenter(new GeoPoint(lat, lon));
        Point p = map.getProjection().toPixels(new GeoPoint(lat, lon), null);
        draw(map);
        long t = SystemClock.uptimeMillis();
        // dy shifts the touch vertically in pixels (negative is upward), for taps aimed at a
        // marker's icon rather than its exact point.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y + dy, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, p.x, p.y + dy, 0));
        // Half a second leaves room for tap handling that waits, such as the gesture detector's
        // double-tap timeout, before the dialogs are inspected.
        idleFor(500);
    }

    // title, snippet and place of the items that the marker overlays draw
    private static List<String> drawnItems(MapView map) {
        List<String> items = new ArrayList<String>();
        for (Overlay o : map.getOverlays()) {
            if (!(o instanceof ItemizedIconOverlay)) continue;
            for (int i = 0; i < ((ItemizedIconOverlay<?>) o).size(); i++) {
                try { // getItem: the list that the overlay populated
                    OverlayItem item = ((ItemizedIconOverlay<?>) o).getItem(i);
                    items.add(String.format(Locale.US, "%s%s@%.4f,%.4f", item.getTitle(), item.getSnippet(),
                            item.getPoint().getLatitude(), item.getPoint().getLongitude()));
                } catch (IndexOutOfBoundsException e) {
                }
            }
        }
        return items;
    }

    @Test
    public void mapShowsTilesFromArchiveAndTileServer() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // an archive in the app's osmdroid folder holding the tile at the first map's centre (52.114044,13.487142, zoom 13)
        new File(StorageUtils.getOsmdroidDir(RuntimeEnvironment.getApplication())).mkdirs();
        // The key is ((13 << 13) + 4402) << 13 plus 2701, that is 12594 × 8192 + 2701 = 103172749.
        // Pure green differs from the server's colour for this tile, so the colour shows which
        // source supplied it.
        new SqliteTileCache(RuntimeEnvironment.getApplication(), "area.sqlite").saveTile(TileServer.png(0x00FF00), null, "Mapnik",
                13, 4402, 2701, true, false, (((13L << 13) + 4402) << 13) + 2701);

        MapView map = mapOf(AppLauncher.start());
        draw(map);
        assertEquals(0x00FF00, tileColor(map, 13, 4402, 2701));
        // The archive tile was shown and never fetched, which proves the archive was read before
        // the network.
        assertFalse(tileServer.served().contains("13/4402/2701"));
        // the tile north of it, also on the screen, comes from the tile server
        assertEquals(TileServer.colorOf(13, 4402, 2700), tileColor(map, 13, 4402, 2700));
        assertTrue(tileServer.served().contains("13/4402/2700"));
    }

    @Test
    public void zoomButtonsMenuLevelsAndScale() throws Exception {
        Activity a = AppLauncher.start();
        MapView map = mapOf(a);
        // The map opens at zoom 13; the menu's high, medium and low buttons set 17, 15 and 13.
        assertEquals(13, map.getZoomLevel());
        click(a, R.id.zoom_plus_iv);
        assertEquals(14, map.getZoomLevel());
        menu(a, R.id.zoom_h_btn);
        assertEquals(17, map.getZoomLevel());
        menu(a, R.id.zoom_m_btn);
        assertEquals(15, map.getZoomLevel());
        menu(a, R.id.zoom_l_btn);
        assertEquals(13, map.getZoomLevel());
        // Eight presses from 13 would reach 5, but the zoom stops at 7.
        for (int i = 0; i < 8; i++) click(a, R.id.zoom_minus_iv);
        assertEquals(7, map.getZoomLevel()); // Mapnik's least zoom
        // The map starts at scale 2; the x2 button switches it to 4, and a second press switches
        // it back to 2, which is checked on Y.
        assertEquals(2f, map.getScaleX(), 0);
        menu(a, R.id.map_x2_btn);
        assertEquals(4f, map.getScaleX(), 0);
        menu(a, R.id.map_x2_btn);
        assertEquals(2f, map.getScaleY(), 0);
    }

    @Test
    public void mapSourceButtonMovesToNextSource() throws Exception {
        Activity a = AppLauncher.start();
        MapView map = mapOf(a);
        menu(a, R.id.map_src_btn);
        // From the first source, one press moves to source id 4, whose zoom range is 9 to 16; the
        // next press returns to the first source.
        assertEquals("OpenTopo", map.getTileProvider().getTileSource().name());
        assertEquals("4", config(a, R.string.appCfg_currMapProfileID));
        assertEquals(9, map.getMinZoomLevel());
        assertEquals(16, map.getMaxZoomLevel());
        menu(a, R.id.map_src_btn);
        assertEquals("Mapnik", map.getTileProvider().getTileSource().name());
        // a source outside the cycle (4UMaps, stored by the archive screens) moves to Mapnik too
        AppConfigDb.setConfigValue(a, a.getString(R.string.appCfg_currMapProfileID), "3");
        // A new activity reads the stored id 3 when it is created; the source button then moves on
        // to id 1.
        a = Robolectric.buildActivity(Map4TrackOSM.class).setup().get();
        map = mapOf(a);
        assertEquals("4UMaps", map.getTileProvider().getTileSource().name());
        menu(a, R.id.map_src_btn);
        assertEquals("Mapnik", map.getTileProvider().getTileSource().name());
        assertEquals("1", config(a, R.string.appCfg_currMapProfileID));
    }

    @Test
    public void colourModesAndBrightness() throws Exception {
        Activity a = AppLauncher.start();
        MapView map = mapOf(a);
        colors(a, R.id.n1_btn);
        // The colour mode is read with 1 as the fallback; the n1 button stores 3 and gives a black
        // tile-loading background and grey speed text.
        assertEquals(3, a.getSharedPreferences(a.getPackageName(), 0).getInt(a.getString(R.string.appShPref_mapColorModeID), 1));
        assertEquals(0xFF000000, ((MapTileOverlay) map.getOverlays().get(0)).getLoadingBackgroundColor());
        assertEquals(0xFFBBBBBB, ((TextView) a.findViewById(R.id.currSpeed_tv)).getCurrentTextColor());
        // brightness panel: plus, minus and auto change the system setting
        Settings.System.putInt(a.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
        colors(a, R.id.set_bright_btn);
        assertEquals(View.VISIBLE, a.findViewById(R.id.brightness_dlg).getVisibility());
        click(a, R.id.br_plus_btn);
        // Each plus or minus step changes brightness by 15: 100 becomes 115, then 100 again.
        assertEquals(115, brightness(a, Settings.System.SCREEN_BRIGHTNESS));
        click(a, R.id.br_minus_btn);
        assertEquals(100, brightness(a, Settings.System.SCREEN_BRIGHTNESS));
        click(a, R.id.br_auto_cb);
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, brightness(a, Settings.System.SCREEN_BRIGHTNESS_MODE));
        // without the right to write settings, the panel's buttons open the screen that grants it
        shadowOf((AppOpsManager) a.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), a.getPackageName(), AppOpsManager.MODE_ERRORED);
        click(a, R.id.br_plus_btn);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void tapOnMapSetsTargetAndTapOnTargetRemovesIt() throws Exception {
        Activity a = AppLauncher.start();
        MapView map = mapOf(a);
        // Location tracking is switched on before the first location, so the map follows it.
        click(a, R.id.my_location_ll);
        gps(a, 52.1, 13.5, 0);
        // A point at the horizontal middle, a quarter down from the top: on screen and away from
        // the own arrow at the centre.
        IGeoPoint c = map.getProjection().fromPixels(map.getWidth() / 2, map.getHeight() / 4);
        tapOn(map, c.getLatitude(), c.getLongitude(), 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.add_target_btn).performClick();
        idle();
        // Four decimals, the same format drawnItems uses, so the target marker can be found among
        // the items.
        String target = String.format(Locale.US, "%.4f,%.4f", c.getLatitude(), c.getLongitude());
        assertTrue(drawnItems(map).contains("tt@" + target));
        gps(a, 52.1, 13.5, 0);
        // The expected text comes from the same formatter in metric units (0), applied to
        // Location.distanceTo between the target and the position.
        String[] d = MapOverlayHelper.formatDistance(loc(c.getLatitude(), c.getLongitude()).distanceTo(loc(52.1, 13.5)), 0);
        assertEquals(d[0] + d[1], text(a, R.id.targetDistance_tv) + text(a, R.id.distanceUnit_tv));
        // beeps near the target; a tap on the bar turns the beep off
        gps(a, c.getLatitude() - 0.001, c.getLongitude(), 0);
        int tones = ShadowToneGenerator.getPlayedTones().size();
        assertTrue(tones > 0);
        click(a, R.id.targetDistanceInfo_ll);
        // The bar tap stores "0" for the beep setting and hides its icon; the next nearby location
        // adds no tone.
        assertEquals("0", config(a, R.string.appCfg_targetDistanceBeep));
        assertEquals(View.GONE, a.findViewById(R.id.distanceBeep_iv).getVisibility());
        gps(a, c.getLatitude() - 0.001, c.getLongitude(), 0);
        assertEquals(tones, ShadowToneGenerator.getPlayedTones().size());
        // a tap on the target marker asks, then removes it; the bar no longer measures
        tapOn(map, c.getLatitude(), c.getLongitude(), -10);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        idle();
        assertEquals("", config(a, R.string.appCfg_targetLocation));
        assertFalse(drawnItems(map).contains("tt@" + target));
        gps(a, 52.1, 13.5, 0);
        assertEquals(View.GONE, a.findViewById(R.id.targetDistanceInfo_ll).getVisibility());
        // then a tap on the own arrow opens the add menu
        tapOn(map, 52.1, 13.5, 0);
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.add_target_btn).isShown());
        // the bar shown again without a target shows no distance
        menu(a, R.id.show_target_btn);
        gps(a, 52.1, 13.5, 0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.targetDistanceInfo_ll).getVisibility());
        assertEquals("", text(a, R.id.targetDistance_tv) + text(a, R.id.distanceUnit_tv));
    }

    @Test
    public void myLocationFollowsGpsFixes() throws Exception {
        Activity a = AppLauncher.start();
        MapView map = mapOf(a);
        // The target is cleared first, so the first location draws only the own arrow.
        AppConfigDb.setConfigValue(a, a.getString(R.string.appCfg_targetLocation), "");
        click(a, R.id.my_location_ll);
        assertEquals("1", config(a, R.string.appCfg_trackMyLocation));
        // 10 m/s × 3.6 = 36 km/h, the speed the panel shows.
        gps(a, 52.2, 13.5, 10);
        assertEquals(52.2, map.getMapCenter().getLatitude(), 1e-4);
        assertTrue(drawnItems(map).contains("an@52.2000,13.5000"));
        assertEquals("36", text(a, R.id.currSpeed_tv));
        assertEquals("km/h", text(a, R.id.currSpeedKmh_tv));
        assertEquals(52.2, LocationProvider.getLastLocation().getLatitude(), 0);
        AppConfigDb.setConfigValue(a, a.getString(R.string.appCfg_targetLocation), "52.21,13.5");
        // From 52.201 to the target at 52.21 is 0.009 degree, about 1.0 km, shown as "1.0" km.
        gps(a, 52.201, 13.5, 10);
        assertTrue(drawnItems(map).containsAll(Arrays.asList("tt@52.2100,13.5000", "tn@52.2010,13.5000", "an@52.2010,13.5000")));
        assertEquals("1.0", text(a, R.id.targetDistance_tv));
        assertEquals("km", text(a, R.id.distanceUnit_tv));
        // With tracking off, the location at 52.3 no longer reaches LocationProvider, so the last
        // latitude stays 52.201.
        click(a, R.id.my_location_ll);
        assertEquals("0", config(a, R.string.appCfg_trackMyLocation));
        gps(a, 52.3, 13.5, 10);
        assertEquals(52.201, LocationProvider.getLastLocation().getLatitude(), 0);
    }

    @Test
    public void distanceMeasuringAddsUpFixes() throws Exception {
        Activity a = AppLauncher.start();
        click(a, R.id.my_location_ll);
        gps(a, 52.0, 13.0, 5);
        // the bar shows the measured distance, not the (default) target's
        menu(a, R.id.ab_distance_btn);
        assertEquals("0", text(a, R.id.targetDistance_tv));
        // The first location after the start adds nothing, as the assertion shows.
        gps(a, 52.001, 13.0, 5);
        assertEquals("0", text(a, R.id.targetDistance_tv));
        gps(a, 52.002, 13.0, 5);
        gps(a, 52.003, 13.0, 5);
        // Each 0.001 degree of latitude is about 111 m; two counted steps make about 222 m,
        // floored to tens as 220 (formatDistance(999) gives 990 in the same way).
        assertEquals("220", text(a, R.id.targetDistance_tv));
        assertEquals("m", text(a, R.id.distanceUnit_tv));
        // A bar tap resets the measurement; as at the start, the next location adds nothing and
        // the one after adds about 111 m, shown as 110.
        click(a, R.id.targetDistanceInfo_ll);
        assertEquals("0", text(a, R.id.targetDistance_tv));
        gps(a, 52.004, 13.0, 5);
        gps(a, 52.005, 13.0, 5);
        assertEquals("110", text(a, R.id.targetDistance_tv));
        // Pressing the distance button again ends measuring, and the beep icon shows again.
        menu(a, R.id.ab_distance_btn);
        assertEquals(View.VISIBLE, a.findViewById(R.id.distanceBeep_iv).getVisibility());
    }

    @Test
    public void cachedRouteIsDrawnAndAutoZoomZoomsToTheNextTurn() throws Exception {
        Activity a = AppLauncher.start();
        // the route as the route screens cache it: 2 km north, then 2 km east
        ArrayList<TrackPoint> route = new ArrayList<TrackPoint>();
        // 21 points 0.001 degree apart, 2 km north; then 20 steps of 0.0015 degree of longitude,
        // about 103 m each at latitude 52, roughly 2 km east.
        for (int i = 0; i <= 20; i++) route.add(new TrackPoint(52.0 + i * 0.001, 13.0));
        for (int i = 1; i <= 20; i++) route.add(new TrackPoint(52.02, 13.0 + i * 0.0015));
        // Turns are marked on the points before they are cached under the first route's file name;
        // the new activity below reads that cache.
        new RouteAnalyzer().analyzeTurns(route, a);
        new PointListStore().savePoints(a, route, a.getString(R.string.serKML1_fileName));
        a = Robolectric.buildActivity(Map4TrackOSM.class).setup().get();
        MapView map = mapOf(a);
        menu(a, R.id.show_route1_btn);
        assertEquals("1", config(a, R.string.appCfg_showKmlRoute1));
        PathOverlay line = null;
        for (Overlay o : map.getOverlays()) if (o instanceof PathOverlay) line = (PathOverlay) o;
        assertEquals(Integer.parseInt(config(a, R.string.appCfg_routeLineColor)), line.getPaint().getColor());
        // The stroke width is the stored width divided by 1.6 and truncated to an integer.
        assertEquals((int) (Integer.parseInt(config(a, R.string.appCfg_routeLineWidth)) / 1.6f), line.getPaint().getStrokeWidth(), 0);
        // auto-zoom (on by default) shows the way to the next turn, at 52.02,13.0
        assertEquals("1", config(a, R.string.appCfg_autoZoomEnabled));
        click(a, R.id.my_location_ll);
        // Two locations heading north at 10 m/s, about 440 m and 330 m before the turn at 52.02.
        gps(a, 52.016, 13.0, 10);
        gps(a, 52.017, 13.0, 10);
        assertTrue(map.getZoomLevel() > 13);
        // Auto-zoom has zoomed in and centred the map between the position and the turn.
        assertTrue(map.getMapCenter().getLatitude() > 52.017 && map.getMapCenter().getLatitude() < 52.02);
        // a tap on the speed panel shows the progress; the next fix the speed again
        click(a, R.id.speedInfo_ll);
        // Until the next location arrives, the speed panel shows the route progress instead of the
        // speed.
        assertEquals("39 %", text(a, R.id.currSpeed_tv));
        gps(a, 52.018, 13.0, 10);
        assertEquals("36", text(a, R.id.currSpeed_tv));
        assertEquals(View.VISIBLE, a.findViewById(R.id.currSpeedKmh_tv).getVisibility());
    }

    @Test
    public void markersFromDatabaseHideAndOpenTheirDialogs() throws Exception {
        Activity a = AppLauncher.start();
        MapView map = mapOf(a);
        // the POIs of both groups, the road events and the target, with their icons
        assertEquals(Arrays.asList("an@52.1450,13.4851", "an@51.7208,12.7941", "an@51.6692,12.8128", "an@51.6975,12.7788",
                "an@51.7133,12.8065", "an@51.7057,12.8133", "tt@52.5157,13.4234"), drawnItems(map));
        // Overlay 2 holds the POI markers and overlay 3 the road event markers.
        assertEquals(R.drawable.map_ic_coffee, icon(map, 2, 0));
        assertEquals(R.drawable.map_ic_accident, icon(map, 3, 0));
        DbHelper db = new DbHelper(a);
        // Group 2 is disabled straight in the database; the marker lists are read again only when
        // the hide-all toggle is pressed a second time.
        db.getWritableDatabase().execSQL("UPDATE " + a.getString(R.string.db_tbl_poigrp) + " SET "
                + a.getString(R.string.tc_is_enabled) + "=0 WHERE _id=2");
        db.close();
        menu(a, R.id.poi_quick_hide_all_btn);
        assertEquals(Arrays.asList("tt@52.5157,13.4234"), drawnItems(map));
        menu(a, R.id.poi_quick_hide_all_btn);
        menu(a, R.id.show_target_btn);
        assertEquals("0", config(a, R.string.appCfg_targetOnMapEnabled));
        // without the target and the POI of the disabled group 2
        assertEquals(5, drawnItems(map).size());
        assertFalse(drawnItems(map).contains("an@51.7208,12.7941"));
        // a tap on a POI shows its card, on a road event asks to delete it
        tapOn(map, 52.145026, 13.485083, -5);
        assertEquals("Cafe \"Best Cofe\"", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.name_tv)).getText().toString());
        tapOn(map, 51.7133420, 12.8064810, 0);
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).isShown());
    }

    @Test
    public void distanceFormatting() {
        // Below 1 km metres are floored to tens (999 gives 990); 1500 m gives 1.5 km. In unit 1,
        // 2000 m is about 1.24 mi, shown as 1.2; 3218 m is about 2.0 mi, shown as 2.
        assertArrayEquals(new String[]{"990", "m"}, MapOverlayHelper.formatDistance(999, 0));
        assertArrayEquals(new String[]{"1", "km"}, MapOverlayHelper.formatDistance(1000, 0));
        assertArrayEquals(new String[]{"1.5", "km"}, MapOverlayHelper.formatDistance(1500, 0));
        assertArrayEquals(new String[]{"100", "yd"}, MapOverlayHelper.formatDistance(100, 1));
        assertArrayEquals(new String[]{"1.2", "mi"}, MapOverlayHelper.formatDistance(2000, 1));
        assertArrayEquals(new String[]{"2", "mi"}, MapOverlayHelper.formatDistance(3218, 1));
    }

    @Test
    public void sourceCyclingAndSourceIds() {
        Context c = RuntimeEnvironment.getApplication();
        // The cycle runs 1 to 4 and back to 1; ids outside it, such as 8 or 5, go to 1. With
        // shPref_saf_kp1 set to 1, id 4 moves on to 8 instead.
        assertEquals(4, MapOverlayHelper.createTileSourceInfoFromPrefs(c, 1).getSourceId());
        assertEquals(1, MapOverlayHelper.createTileSourceInfoFromPrefs(c, 4).getSourceId());
        assertEquals(1, MapOverlayHelper.createTileSourceInfoFromPrefs(c, 8).getSourceId());
        assertEquals(1, MapOverlayHelper.createTileSourceInfoFromPrefs(c, 5).getSourceId());
        c.getSharedPreferences(c.getPackageName(), 0).edit().putInt(c.getString(R.string.shPref_saf_kp1), 1).commit();
        assertEquals(8, MapOverlayHelper.createTileSourceInfoFromPrefs(c, 4).getSourceId());
        // every stored id gives its own source
        for (int id = 1; id <= 8; id++) assertEquals(id, MapOverlayHelper.createTileSourceInfo(id).getSourceId());
        assertNull(MapOverlayHelper.createTileSourceInfo(9));
    }

    // 1 km north in 100 m steps, a slight bend (15 degrees) after 500 m, then 1 km east
    private static ArrayList<TrackPoint> bentRoute() {
        ArrayList<TrackPoint> route = new ArrayList<TrackPoint>();
        // 0.0009 degree of latitude is about 100 m, so these six points span 500 m.
        for (int i = 0; i <= 5; i++) route.add(new TrackPoint(52.0 + i * 0.0009, 13.0));
        for (int i = 1; i <= 5; i++) route.add(new TrackPoint(52.0045 + i * 0.00087, 13.0 + i * 0.00038));
        // 0.00146 degree of longitude is about 100 m at latitude 52.
        for (int i = 1; i <= 10; i++) route.add(new TrackPoint(52.00885, 13.0019 + i * 0.00146));
        return route;
    }

    @Test
    public void turnDetectionAndNearestPointOfRoute() {
        // The smaller angle between 350 and 10 is 20; clockwiseDelta measured with these arguments
        // gives 340.
        assertEquals(20, RouteAnalyzer.angleDifference(350, 10), 1e-9);
        assertEquals(340, RouteAnalyzer.clockwiseDelta(350, 10), 1e-9);
        ArrayList<TrackPoint> route = bentRoute();
        new RouteAnalyzer().analyzeTurns(route, Robolectric.buildActivity(Activity.class).get());
        List<Integer> turns = new ArrayList<Integer>();
        // A nonzero index marks a turn; only point 10, where the route turns east, has one, and
        // the 15-degree bend does not.
        for (int i = 0; i < route.size(); i++) if (route.get(i).index != 0) turns.add(i);
        assertEquals(Arrays.asList(10), turns);
        // Each point holds its distance from the previous one; points 0 and 1 are about 100 m
        // apart.
        assertEquals(100, route.get(1).distance, 1);
        // between points 12 and 13 (11 is the first within 200 m); not behind an index already passed
        Location l = loc(52.00885, 13.0019 + 2.5 * 0.00146);
        assertEquals(12, RouteAnalyzer.findNearestPointIndex(null, null, route, -1, l));
        // When index 14 has already been passed, no earlier point is returned.
        assertEquals(-1, RouteAnalyzer.findNearestPointIndex(null, null, route, 14, l));
        assertEquals(10, MapOverlayHelper.findClosestTrackIndex(l, route, 0));
        // At 52.1, about 10 km north, no point is near enough for either method.
        l.setLatitude(52.1);
        assertEquals(-1, RouteAnalyzer.findNearestPointIndex(null, null, route, -1, l));
        assertEquals(-1, MapOverlayHelper.findClosestTrackIndex(l, route, 0));
    }

    @Test
    public void savedCentreIsRestoredOnTheMainThread() throws Exception {
        Activity a = AppLauncher.start();
        // The screen reads its saved map centre from these two float keys when it starts.
        a.getSharedPreferences(a.getPackageName(), 0).edit().putFloat("lkmca", 48.86f).putFloat("lkmco", 2.35f).commit();
        // the start's background work waits for the map to be laid out, then runs on a thread of its own
        List<Runnable> work = new ArrayList<Runnable>();
        // Background tasks are queued in this list instead of running, so the test chooses which
        // thread runs them.
        ShadowPausedAsyncTask.overrideExecutor(work::add);
        MapView map = mapOf(Robolectric.buildActivity(Map4TrackOSM.class).setup().get());
        List<Thread> movedOn = new ArrayList<Thread>();
        map.setMapListener(new MapAdapter() {
            @Override
            public boolean onScroll(ScrollEvent event) {
                // Records the thread of every map move, so the check below can show that none
                // happened off the main thread.
                movedOn.add(Thread.currentThread());
                return false;
            }
        });
        // The queued work runs on a separate thread; the idle that follows runs whatever it posted
        // back to the main thread.
        Thread worker = new Thread(() -> work.forEach(Runnable::run));
        worker.start();
        worker.join();
        idle();
        assertEquals(48.86, map.getMapCenter().getLatitude(), 1e-3);
        for (Thread t : movedOn) assertSame(Looper.getMainLooper().getThread(), t);
    }

    // the tone generators that the app makes (their tones are recorded as usual)
    @Implements(ToneGenerator.class)
    public static class CountedToneGenerator extends ShadowToneGenerator {
        /**
         * A static count shared by every shadowed generator; the test resets it just before the
         * locations it counts.
         */
        static int made;

        @Implementation
        protected void __constructor__(int streamType, int volume) {
            // Robolectric calls this in place of the constructor, so each ToneGenerator the app
            // makes adds one.
            made++;
        }

        @Override
        @Implementation
        protected boolean startTone(int toneType, int durationMs) {
            // Delegating keeps each tone in ShadowToneGenerator's played list, which the test
            // counts.
            return super.startTone(toneType, durationMs);
        }
    }

    @Test
    @Config(shadows = CountedToneGenerator.class)
    public void beepsNearTheTargetShareOneToneGenerator() throws Exception {
        Activity a = AppLauncher.start();
        // The target lies at 52.201, about 110 m north of the first location, so every location
        // below is close enough to beep.
        AppConfigDb.setConfigValue(a, a.getString(R.string.appCfg_targetLocation), "52.201,13.5");
        click(a, R.id.my_location_ll);
        int tones = ShadowToneGenerator.getPlayedTones().size();
        CountedToneGenerator.made = 0;
        for (int i = 0; i < 3; i++) gps(a, 52.2 + i * 0.0001, 13.5, 0);
        assertEquals(tones + 3, ShadowToneGenerator.getPlayedTones().size());
        // Three locations give three tones, yet at most one generator was made for them.
        assertTrue(CountedToneGenerator.made <= 1);
    }
}
