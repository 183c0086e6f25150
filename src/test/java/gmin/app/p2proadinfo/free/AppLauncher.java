/*
 * Robolectric helper and test that start the app through its launcher activity and report what the
 * map screen holds. start grants permissions and builds CsAppStartActivity. It then runs the main
 * looper until that activity has started another one, and builds that activity from the recorded
 * intent. launch serves tiles through a local proxy and mounts external storage. It reads the
 * database tables and default POI group and describes the map view's tile source, zoom, centre and
 * overlays. Finally it draws the map once, waits for tile requests to settle, and prints
 * everything with the visible texts.
 */
package gmin.app.p2proadinfo.free;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import app.backup.DbHelper;
import tileserver.TileServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host (Robolectric) the way a user starts it, and prints what the map screen shows.
 * Run with: mvn -B test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    /**
     * Granted before the launcher is built, so the app's permission checks pass without prompts.
     */
    static final String[] PERMISSIONS = {
            android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_NETWORK_STATE,
            android.Manifest.permission.ACCESS_WIFI_STATE, android.Manifest.permission.CAMERA,
            android.Manifest.permission.VIBRATE, android.Manifest.permission.WAKE_LOCK,
            android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION};

    // starts CsAppStartActivity and follows it into the activity it opens
    public static Activity start() throws Exception {
        Application app = org.robolectric.RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PERMISSIONS);
        ActivityController<CsAppStartActivity> launcher = Robolectric.buildActivity(CsAppStartActivity.class).setup();
        Intent next = null;
        // Up to 300 rounds of idling plus a 50 ms sleep, about 15 s, give the launcher's work time
        // to start the next screen.
        for (int i = 0; i < 300 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(app).getNextStartedActivity();
            if (next == null) Thread.sleep(50);
        }
        // The loop ran out without the launcher starting any activity.
        if (next == null) throw new IllegalStateException("the launcher opened nothing");
        // The class name is resolved by reflection, so whichever screen the launcher chose is
        // built with its own intent and extras.
        Activity map = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        // One more idle so that work posted during setup has run before the caller inspects the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
        return map;
    }

    static void printTexts(View v, StringBuilder out) {
        // Hidden and gone views are skipped together with their children; only non-blank TextView
        // texts are collected, depth first.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().toString().trim().length() > 0) {
            out.append("  text: ").append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    @Test
    public void launch() throws Exception {
        // the outside tile server's stand-in, as the JVM's HTTP proxy; the storage holding the map archives is mounted
        TileServer tileServer = new TileServer();
        // The tile server runs as the JVM's HTTP proxy, so osmdroid's tile downloads reach it;
        // mounted storage lets the app use the external map folder.
        tileServer.startAsProxy();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity map = start();
        StringBuilder out = new StringBuilder();
        DbHelper db = new DbHelper(map);
        // sqlite_master lists the tables the helper has created, sorted by name.
        Cursor c = db.getReadableDatabase().rawQuery("SELECT name FROM sqlite_master WHERE type='table' ORDER BY name", null);
        out.append("database tables:");
        while (c.moveToNext()) out.append(' ').append(c.getString(0));
        c.close();
        c = db.getReadableDatabase().rawQuery("SELECT * FROM " + map.getString(R.string.db_tbl_poigrp) + " WHERE "
                + map.getString(R.string.tc_is_default) + "=1", null);
        while (c.moveToNext()) out.append("\ndefault POI group: ").append(c.getString(c.getColumnIndex(map.getString(R.string.tc_grp_name))));
        c.close();
        db.close();
        out.append("\nscreen: ").append(map.getClass().getName()).append('\n');
        MapView mapView = (MapView) map.findViewById(R.id.map);
        out.append("tile source: ").append(mapView.getTileProvider().getTileSource().name())
                .append(", zoom ").append(mapView.getZoomLevel())
                .append(" (").append(mapView.getMinZoomLevel()).append("..").append(mapView.getMaxZoomLevel()).append(")")
                .append(", centre ").append(mapView.getMapCenter().getLatitude()).append(", ").append(mapView.getMapCenter().getLongitude()).append('\n');
        for (Overlay o : mapView.getOverlays()) {
            // Anonymous overlay classes have an empty simple name, so their superclass name is
            // printed, marked as gestures.
            out.append("overlay: ").append(o.getClass().getSimpleName().isEmpty() ? o.getClass().getSuperclass().getSimpleName() + " (gestures)" : o.getClass().getSimpleName());
            if (o instanceof ItemizedIconOverlay) out.append(" (").append(((ItemizedIconOverlay<?>) o).size()).append(" items)");
            out.append('\n');
        }
        // draw the map once: osmdroid then asks its archives, its file cache and the tile server for the tiles
        mapView.draw(new Canvas(Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888)));
        int tiles = -1;
        // The loop starts at -1 to force a first pass and ends when a pass sees the same non-zero
        // count it recorded 200 ms earlier, or after 100 rounds, about 20 s. For example, if the
        // checks see 0, 5, 8 and then 8 again, the loop stops at the second 8.
        for (int i = 0; i < 100 && (tiles == 0 || tiles != tileServer.served().size()); i++) {
            tiles = tileServer.served().size();
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
        }
        tileServer.stop();
        out.append("tiles from the tile server (stand-in): ").append(tileServer.served().size()).append('\n');
        printTexts(map.getWindow().getDecorView(), out);
        System.out.println(out);
    }
}
