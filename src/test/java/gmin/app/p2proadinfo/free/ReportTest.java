/*
 * Robolectric tests that drive the map screen, the road-event and POI report screens and the alert
 * card, then check the stored rows, the card's icon, text and sound, and the map's marker
 * overlays. A report flows from a map tap or a known place, through a dialog, to a report screen
 * and a button that stores a row. The button then starts the card, which closes itself after a few
 * seconds, and resuming the map shows the new marker. The tests start their own next screens from
 * the intents that `nextStarted()` pops, and call `idle()` after clicks so posted work runs before
 * the checks. Counts in the checks imply that a started app holds two road events and four POIs.
 */
package gmin.app.p2proadinfo.free;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.backup.AppConfigDb;
import app.backup.CuPhotoDao;
import app.backup.DbHelper;
import app.backup.EventTable;
import app.backup.PoiGroupDao;
import app.backup.PoiTable;
import app.download.LocationProvider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue #5: road events and POIs are reported, alerted and shown. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    /**
     * Clears the static last fix before every test, so that a fix simulated in one test cannot
     * give a place to the report screens of a later test that expects none.
     */
    @Before
    public void forgetLastFix() throws Exception {
        // the last fix is static: the sandbox keeps it from one test to the next
        Field f = LocationProvider.class.getDeclaredField("lastLocation");
        // `getDeclaredField` plus `setAccessible` allow the write whatever the field's access
        // modifier is. The `null` receiver in the next line is valid only because the field is
        // static.
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * Runs every task that is due now on the main looper. Clicks and broadcasts post their work,
     * so checks made without this call would see the state from before that work.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Pops the next intent that the app started. Each call consumes one intent, and the call
     * returns null when none is left.
     */
    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Both down time and event time are now, and meta state is 0. The event goes straight to an
     * overlay's `onSingleTapConfirmed` and is never dispatched through the view.
     */
    static MotionEvent tap(float x, float y) {
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0);
    }

    // a tap in the middle of the map, through the map's gesture overlay; returns the tapped place
    static IGeoPoint tapMapCentre(MapView mapView) {
        // The place is read from the centre pixel before the tap, using integer halves; a 480 by
        // 800 view gives pixel (240, 400).
        IGeoPoint place = mapView.getProjection().fromPixels(mapView.getWidth() / 2, mapView.getHeight() / 2);
        // The tap reaches only overlays of anonymous classes. This picks the map's gesture overlay
        // and skips the `ItemizedIconOverlay` marker layers.
        for (Overlay o : mapView.getOverlays()) {
            if (o.getClass().isAnonymousClass()) o.onSingleTapConfirmed(tap(mapView.getWidth() / 2, mapView.getHeight() / 2), mapView);
        }
        return place;
    }

    // the map comes back to the front after a screen opened over it
    static void backToMap(Activity map) {
        // A pause followed by a resume through Instrumentation, then an idle. The marker counts in
        // the tests are read only after this.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(map);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(map);
        idle();
    }

    // item overlays of the map: [0] POIs, [1] road events
    static List<ItemizedIconOverlay<OverlayItem>> markers(MapView mapView) {
        // Order follows `getOverlays()`, so the [0]/[1] meaning depends on the order in which the
        // map adds its item overlays.
        List<ItemizedIconOverlay<OverlayItem>> list = new ArrayList<>();
        // The cast is unchecked; the item type is assumed from how the map fills these overlays.
        for (Overlay o : mapView.getOverlays()) if (o instanceof ItemizedIconOverlay) list.add((ItemizedIconOverlay<OverlayItem>) o);
        return list;
    }

    static int iconOf(OverlayItem item) {
        // Takes state 0 of the marker and goes two shadow hops back: the scaled bitmap, to the
        // bitmap it was made from, to the resource id that bitmap was decoded from.
        Bitmap scaled = ((BitmapDrawable) item.getMarker(0)).getBitmap();
        return shadowOf(shadowOf(scaled).getCreatedFromBitmap()).getCreatedFromResId();
    }

    // taps an item on its icon (dy above its point), after the map is drawn at it
    static boolean tapItem(MapView mapView, ItemizedIconOverlay<OverlayItem> overlay, int index, int dy) {
        // Centring and then drawing once makes the projection current for the item, so `toPixels`
        // gives on-screen coordinates.
        mapView.getController().setCenter(overlay.getItem(index).getPoint());
        // The canvas is off-screen and sized to the view; only the drawing pass matters, not the
        // pixels.
        mapView.draw(new Canvas(Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888)));
        // Passing null makes `toPixels` allocate a new `Point`.
        Point p = mapView.getProjection().toPixels(overlay.getItem(index).getPoint(), null);
        // A tap at (p.x, p.y - dy) lands `dy` pixels above the item's anchor; the POI tests use
        // 10. The result tells whether the overlay took the tap.
        return overlay.onSingleTapConfirmed(tap(p.x, p.y - dy), mapView);
    }

    /**
     * Overload chosen by argument type: reads the resource id behind the card's main icon.
     */
    static int iconOf(Activity alert) {
        return shadowOf(((ImageView) alert.findViewById(R.id.alert_main_ico_iv)).getDrawable()).getCreatedFromResId();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Only the key-down event is sent, straight to the activity's `onKeyDown`, with no key-up.
     */
    static void back(Activity a) {
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Full road path: map tap, add dialog, report screen, police button, stored row, alert card,
     * then a third marker on the road overlay.
     */
    @Test
    public void roadEventFromMapTapIsStoredAlertedAndShown() throws Exception {
        Activity map = AppLauncher.start();
        MapView mapView = (MapView) map.findViewById(R.id.map);
        IGeoPoint place = tapMapCentre(mapView);
        ShadowDialog.getLatestDialog().findViewById(R.id.add_road_evt_btn).performClick();
        // Robolectric does not launch started activities, so the report screen is built from the
        // intent the dialog started.
        Activity fire = Robolectric.buildActivity(FireEventAct.class, nextStarted()).setup().get();

        fire.findViewById(R.id.police_btn).performClick();
        assertTrue(fire.isFinishing());
        // The police click finished the report screen and started the card; its "ei" extra is the
        // new event's id.
        Intent alertIntent = nextStarted();
        long id = alertIntent.getLongExtra("ei", -1);
        ContentValues event = EventTable.getValuesById(id, map, new DbHelper(map));
        // Police is stored as type 1, at the tapped place within 1e-6 degrees.
        assertEquals(1, (int) event.getAsInteger(map.getString(R.string.tc_event_type)));
        assertEquals(place.getLatitude(), event.getAsDouble(map.getString(R.string.tc_event_gpsLat)), 1e-6);
        assertEquals(place.getLongitude(), event.getAsDouble(map.getString(R.string.tc_event_gpsLon)), 1e-6);

        Activity alert = Robolectric.buildActivity(P2PMatchAlertAct.class, alertIntent).setup().get();
        assertEquals(R.drawable.police_ico, iconOf(alert));
        assertEquals(map.getString(R.string.text_Saved), text(alert, R.id.distance_tv));
        // Advances the looper clock by 3 s and runs the delayed tasks, which include the card
        // closing itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(alert.isFinishing());

        backToMap(map);
        ItemizedIconOverlay<OverlayItem> road = markers(mapView).get(1);
        // Two seeded events plus the new one; the new event is expected at the end, index 2.
        assertEquals(3, road.size());
        assertEquals(R.drawable.map_ic_police, iconOf(road.getItem(2)));
        assertEquals(place.getLatitude(), road.getItem(2).getPoint().getLatitude(), 1e-6);
    }

    // opens the screen as the map's add menu does, once per button, and returns the type each button stored
    static int[] typesStored(Activity map, Class<? extends Activity> screen, int[] buttons) {
        // The same intent, with a place under "npla"/"nplo", is reused for every button. A fresh
        // screen is built for each button because each click finishes its screen.
        Intent intent = new Intent(map, screen).putExtra("npla", 52.3).putExtra("nplo", 13.1);
        DbHelper db = new DbHelper(map);
        int[] types = new int[buttons.length];
        for (int i = 0; i < buttons.length; i++) {
            Robolectric.buildActivity(screen, intent).setup().get().findViewById(buttons[i]).performClick();
            Intent alert = nextStarted();
            // Event screens report their row under "ei" and POI screens under "pi". Any class
            // other than `FireEventAct` takes the POI branch.
            types[i] = screen == FireEventAct.class
                    ? EventTable.getValuesById(alert.getLongExtra("ei", -1), map, db).getAsInteger(map.getString(R.string.tc_event_type))
                    : PoiTable.getPoi(alert.getLongExtra("pi", -1), map, db).getAsInteger(map.getString(R.string.tc_poi_type));
        }
        return types;
    }

    @Test
    public void eachRoadEventButtonStoresItsTypeInLandscape() throws Exception {
        Activity map = AppLauncher.start();
        // The qualifier is set after the map starts, so only the screens built later in
        // `typesStored` get the landscape setup.
        RuntimeEnvironment.setQualifiers("+land");
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, RuntimeEnvironment.getApplication().getResources().getConfiguration().orientation);
        // Button to type: police 1, roadworks 4, closed road 6, then the green, yellow, red and
        // blue bullets 7 to 10.
        assertArrayEquals(new int[]{1, 4, 6, 7, 8, 9, 10}, typesStored(map, FireEventAct.class, new int[]{R.id.police_btn,
                R.id.roadworks_btn, R.id.closed_road_btn, R.id.bullet_green_btn, R.id.bullet_yellow_btn, R.id.bullet_red_btn, R.id.bullet_blue_btn}));
    }

    @Test
    public void withoutKnownPlaceTheScreensStillCloseAndWarn() throws Exception {
        Activity map = AppLauncher.start();
        // No extras, and `@Before` cleared the last fix, so the screen has no place.
        Activity fire = Robolectric.buildActivity(FireEventAct.class).setup().get();
        fire.findViewById(R.id.police_btn).performClick();
        // Without a place the button shows the no-GPS warning instead of storing a row.
        assertEquals(map.getString(R.string.text_NoGpsPositionYet), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Null here means no card was started.
        assertNull(nextStarted());
        fire.findViewById(R.id.exit_btn).performClick();
        assertTrue(fire.isFinishing());

        Activity firePoi = Robolectric.buildActivity(FirePOIAct.class).setup().get();
        // For the POI screen only the exit button is checked.
        firePoi.findViewById(R.id.exit_btn).performClick();
        assertTrue(firePoi.isFinishing());
    }

    @Test
    public void poiFromMapTapIsStoredInDefaultGroupAlertedAndShown() throws Exception {
        Activity map = AppLauncher.start();
        MapView mapView = (MapView) map.findViewById(R.id.map);
        IGeoPoint place = tapMapCentre(mapView);
        // The same map tap opens the same dialog; this time the POI button is pressed.
        ShadowDialog.getLatestDialog().findViewById(R.id.add_poi_btn).performClick();
        Activity fire = Robolectric.buildActivity(FirePOIAct.class, nextStarted()).setup().get();

        fire.findViewById(R.id.coffee_btn).performClick();
        assertTrue(fire.isFinishing());
        Intent alertIntent = nextStarted();
        DbHelper db = new DbHelper(map);
        ContentValues poi = PoiTable.getPoi(alertIntent.getLongExtra("pi", -1), map, db);
        // Coffee is stored as type 101.
        assertEquals(101, (int) poi.getAsInteger(map.getString(R.string.tc_poi_type)));
        // The group column holds the `_id` of the default POI group row.
        assertEquals(PoiGroupDao.getDefaultValues(map, db).getAsLong("_id"), poi.getAsLong(map.getString(R.string.tc_poi_grp)));
        assertEquals(place.getLatitude(), poi.getAsDouble(map.getString(R.string.tc_poi_gpsLat)), 1e-6);

        Activity alert = Robolectric.buildActivity(P2PMatchAlertAct.class, alertIntent).setup().get();
        assertEquals(R.drawable.coffee_ico, iconOf(alert));
        assertEquals(map.getString(R.string.text_Saved), text(alert, R.id.distance_tv));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(alert.isFinishing());

        backToMap(map);
        ItemizedIconOverlay<OverlayItem> pois = markers(mapView).get(0);
        // Four seeded POIs plus the new one, which is expected at index 4.
        assertEquals(5, pois.size());
        assertEquals(R.drawable.map_ic_coffee, iconOf(pois.getItem(4)));
        assertEquals(place.getLongitude(), pois.getItem(4).getPoint().getLongitude(), 1e-6);
    }

    @Test
    public void eachPoiButtonStoresItsType() throws Exception {
        Activity map = AppLauncher.start();
        // Button to type, in button order, from coffee 101 to castle 112.
        assertArrayEquals(new int[]{101, 102, 104, 105, 106, 107, 108, 109, 110, 111, 112}, typesStored(map, FirePOIAct.class, new int[]{
                R.id.coffee_btn, R.id.tree_sit_btn, R.id.petrol1_btn, R.id.sleep_btn, R.id.misc_poi_btn, R.id.camping_btn,
                R.id.sunbeach_btn, R.id.muschrooms_btn, R.id.fruit_btn, R.id.fish_btn, R.id.castle_btn}));
    }

    @Test
    public void roadMarkerTapAsksAndDeletesOnOk() throws Exception {
        Activity map = AppLauncher.start();
        MapView mapView = (MapView) map.findViewById(R.id.map);
        ItemizedIconOverlay<OverlayItem> road = markers(mapView).get(1);
        assertEquals(2, road.size());

        // Road markers are tapped on their anchor point (dy 0); the tap opens a confirm dialog.
        assertTrue(tapItem(mapView, road, 0, 0));
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_btn).performClick();
        // After cancel both rows remain.
        idle();
        assertEquals(2, EventTable.loadAllValues(map, new DbHelper(map)).size());

        assertTrue(tapItem(mapView, road, 0, 0));
        Dialog confirm = ShadowDialog.getLatestDialog();
        // OK deletes the tapped event and closes the dialog.
        confirm.findViewById(R.id.ok_btn).performClick();
        idle();
        assertFalse(confirm.isShowing());
        ArrayList<ContentValues> left = EventTable.loadAllValues(map, new DbHelper(map));
        assertEquals(1, left.size());
        // The row left has "ei" 2, which shows that marker 0 was event 1.
        assertEquals(2L, (long) left.get(0).getAsLong("ei"));
        // The overlay is read again after the delete and now holds one marker.
        assertEquals(1, markers(mapView).get(1).size());
    }

    @Test
    public void poiMarkerTapShowsInfoAndOpensEditAndPhoto() throws Exception {
        Activity map = AppLauncher.start();
        MapView mapView = (MapView) map.findViewById(R.id.map);
        DbHelper db = new DbHelper(map);
        ContentValues photo = new ContentValues();
        // A photo row for POI 1. The file written below has the stored name with a leading "t",
        // placed in the photo folder under the backup path from the config.
        photo.put(map.getString(R.string.tc_cuphoto_cuId), 1L);
        photo.put(map.getString(R.string.tc_cuphoto_fname), "p1.jpg");
        long photoId = CuPhotoDao.insert(photo, map, db);
        String photoDir = AppConfigDb.getConfigValue(map, map.getString(R.string.app_cfg_param_bcp_path)) + "/" + map.getString(R.string.photo_dir);
        new File(photoDir).mkdirs();
        try (FileOutputStream out = new FileOutputStream(photoDir + "/tp1.jpg")) {
            // An 8 by 8 JPEG at quality 90 gives the dialog a real image file to load.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        ItemizedIconOverlay<OverlayItem> pois = markers(mapView).get(0);
        assertTrue(tapItem(mapView, pois, 0, 10)); // the seeded cafe, 1 star
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Cafe \"Best Cofe\"", ((TextView) info.findViewById(R.id.name_tv)).getText().toString());
        // One filled star and four gray ones, five in total.
        assertEquals("*", ((TextView) info.findViewById(R.id.stars_tv)).getText().toString());
        assertEquals("****", ((TextView) info.findViewById(R.id.stars_gray_tv)).getText().toString());
        assertEquals(View.VISIBLE, info.findViewById(R.id.photo_iv).getVisibility());

        // Edit closes the info dialog and starts `EditPOIAct` for a result, with the POI id under
        // "pid".
        info.findViewById(R.id.edit_btn_iv).performClick();
        idle();
        assertFalse(info.isShowing());
        // Read from the map's shadow because the edit screen is started for a result from the map.
        ShadowActivity.IntentForResult edit = shadowOf(map).getNextStartedActivityForResult();
        assertEquals(EditPOIAct.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals(1L, edit.intent.getLongExtra("pid", -1));

        // A second tap is needed because edit closed the first dialog.
        assertTrue(tapItem(mapView, pois, 0, 10));
        ShadowDialog.getLatestDialog().findViewById(R.id.photo_iv).performClick();
        idle();
        // The photo opens the viewer with the photo row id under "id" and the folder under "pfd".
        Intent view = nextStarted();
        assertEquals(PhotoViewAct.class.getName(), view.getComponent().getClassName());
        assertEquals(photoId, view.getLongExtra("id", -1));
        assertEquals(photoDir, view.getStringExtra("pfd"));
    }

    @Test
    public void backOnCardOfPoiReportedWithoutPlacePostponesIt() throws Exception {
        Activity map = AppLauncher.start();
        map.findViewById(R.id.my_location_ll).performClick(); // follow my location
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.2);
        fix.setLongitude(13.4);
        fix.setTime(System.currentTimeMillis());
        // The shadow location manager passes the fix to its listeners, and the idle delivers it.
        // The report screen below, built with no extras, then takes its place from this fix.
        shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();

        Activity fire = Robolectric.buildActivity(FirePOIAct.class).setup().get();
        fire.findViewById(R.id.sleep_btn).performClick();
        Intent alertIntent = nextStarted();
        long id = alertIntent.getLongExtra("pi", -1);
        // Sleep is stored exactly at the fix's latitude.
        assertEquals(52.2, PoiTable.getPoi(id, map, new DbHelper(map)).getAsDouble(map.getString(R.string.tc_poi_gpsLat)), 1e-9);

        Activity alert = Robolectric.buildActivity(P2PMatchAlertAct.class, alertIntent).setup().get();
        // Back on the card opens a postpone dialog instead of closing at once.
        back(alert);
        Dialog postpone = ShadowDialog.getLatestDialog();
        assertTrue(postpone.isShowing());
        // The stored time is taken between `before` and `after`, so it must fall in that window
        // shifted by 5 min. With before 1000 and after 1010 it must lie in [301000, 301010].
        long before = Calendar.getInstance().getTimeInMillis();
        postpone.findViewById(R.id.postpone_5_btn).performClick();
        idle();
        long after = Calendar.getInstance().getTimeInMillis();
        assertTrue(alert.isFinishing());
        // The next-show column is read with a raw query; the id is a long concatenated into the
        // SQL.
        Cursor next = new DbHelper(map).getReadableDatabase().rawQuery("SELECT " + map.getString(R.string.tc_poi_nextshow_min_ts)
                + " FROM " + map.getString(R.string.db_tbl_poi) + " WHERE _id=" + id, null);
        next.moveToFirst();
        long shown = next.getLong(0);
        next.close();
        assertTrue(shown >= before + 5 * 60000 && shown <= after + 5 * 60000);
    }

    @Test
    public void backOnEventCardPostponesItOrCancelCloses() throws Exception {
        Activity map = AppLauncher.start();
        DbHelper db = new DbHelper(map);
        // an alert of a stored event (event 1), as the card reads it without "fec"
        Intent intent = new Intent(map, P2PMatchAlertAct.class).putExtra("et", 3).putExtra("ei", 1L)
                .putExtra("la", 51.713342).putExtra("lo", 12.806481);
        Activity alert = Robolectric.buildActivity(P2PMatchAlertAct.class, intent).setup().get();
        assertEquals(R.drawable.accident_ico, iconOf(alert));
        back(alert);
        long before = Calendar.getInstance().getTimeInMillis();
        // Postpone 10 puts the event's next show 10 min (600000 ms) after the press.
        ShadowDialog.getLatestDialog().findViewById(R.id.postpone_10_btn).performClick();
        idle();
        assertTrue(alert.isFinishing());
        long shown = nextShowOfEvent(map, db, 1);
        assertTrue(shown >= before + 10 * 60000 && shown <= Calendar.getInstance().getTimeInMillis() + 10 * 60000);

        // `putExtra` changes the same intent, so the second card is event 2 with the same type and
        // place.
        alert = Robolectric.buildActivity(P2PMatchAlertAct.class, intent.putExtra("ei", 2L)).setup().get();
        back(alert);
        // Cancel on the postpone dialog still closes the card and sets event 2's next show.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_btn).performClick();
        idle();
        assertTrue(alert.isFinishing());
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.setTimeInMillis(nextShowOfEvent(map, db, 2));
        // Hour 0 and later than now means a midnight after the present; only the hour field is
        // checked.
        assertEquals(0, tomorrow.get(Calendar.HOUR_OF_DAY));
        assertTrue(tomorrow.getTimeInMillis() > Calendar.getInstance().getTimeInMillis());
    }

    static long nextShowOfEvent(Activity map, DbHelper db, long id) {
        // Linear scan of all events by "ei", returning the "nst" value; -1 when no event has that
        // id.
        for (ContentValues v : EventTable.loadAllValues(map, db)) if (v.getAsLong("ei") == id) return v.getAsLong("nst");
        return -1;
    }

    // an alert sound chosen for road events
    static String enableEventSound(Activity map) {
        String sound = "content://media/internal/audio/media/7";
        // Registers a 1000 ms duration with no preparation delay for the URI, so the shadow media
        // player can load this source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(map, Uri.parse(sound)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The event sound is enabled with "1", and the URI is stored as its source.
        AppConfigDb.setConfigValue(map, map.getString(R.string.appCfg_eventAlertAudioEnabled), "1");
        AppConfigDb.setConfigValue(map, map.getString(R.string.appCfg_eventAlertAudioUriStr), sound);
        return sound;
    }

    @Test
    public void alertSoundPlaysOnlyWhenEnabledAtConfiguredVolume() throws Exception {
        Activity map = AppLauncher.start();
        String sound = enableEventSound(map);
        AppConfigDb.setConfigValue(map, map.getString(R.string.appCfg_eventAlertAudioVolume), "3");
        AppConfigDb.setConfigValue(map, map.getString(R.string.appCfg_poiAlertAudioUriStr), sound);

        // Event alert with "fec" set, as a report screen starts it.
        Intent event = new Intent(map, P2PMatchAlertAct.class).putExtra("et", 1).putExtra("ei", 1L).putExtra("fec", 1L);
        P2PMatchAlertAct alert = Robolectric.buildActivity(P2PMatchAlertAct.class, event).setup().get();
        // The card's `player` field is read directly; it is started on the configured URI.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(alert.player).getState());
        assertEquals(Uri.parse(sound), shadowOf(alert.player).getSourceUri());
        // The configured volume 3 is applied to the music stream.
        assertEquals(3, ((AudioManager) map.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));

        // POI sound left disabled, as seeded
        Intent poi = new Intent(map, P2PMatchAlertAct.class).putExtra("et", 101).putExtra("pi", 1L).putExtra("fec", 1L);
        alert = Robolectric.buildActivity(P2PMatchAlertAct.class, poi).setup().get();
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(alert.player).getState());
    }

    // counts the tone generators made and not yet released
    @Implements(ToneGenerator.class)
    public static class OpenTones {
        /**
         * Static, so the count lives on across tests in the same sandbox, as the note in the test
         * below says.
         */
        static int open;
        /**
         * Replaces the constructor body: every `ToneGenerator` made counts as open.
         */
        @Implementation protected void __constructor__(int streamType, int volume) { open++; }
        /**
         * Each release lowers the count by one.
         */
        @Implementation protected void release() { open--; }
    }

    @Test
    @Config(shadows = OpenTones.class)
    public void eventCardBeepsOnFixesAndReleasesItsSoundsWhenClosed() throws Exception {
        Activity map = AppLauncher.start();
        enableEventSound(map);
        Intent intent = new Intent(map, P2PMatchAlertAct.class).putExtra("et", 3).putExtra("ei", 1L).putExtra("la", 51.7).putExtra("lo", 12.8);
        ActivityController<P2PMatchAlertAct> c = Robolectric.buildActivity(P2PMatchAlertAct.class, intent).setup();
        int open = 0;
        for (int i = 0; i < 3; i++) {
            // Each broadcast on this action acts as a fix update that the card listens for.
            LocalBroadcastManager.getInstance(map).sendBroadcast(new Intent("gmin.app.p2proadinfo.LOCUPDT"));
            idle();
            if (i == 0) open = OpenTones.open;   // the cards listening (the sandbox keeps those of earlier tests)
        }
        // The count after the later broadcasts equals the count after the first, so repeated beeps
        // leave no extra generators open.
        assertEquals(open, OpenTones.open);
        // Drives the card through pause, stop and destroy.
        c.pause().stop().destroy();
        // Closing releases one generator, the card's own, and the media player ends.
        assertEquals(open - 1, OpenTones.open);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(c.get().player).getState());
    }

    @Test
    public void upsertEventUpdatesSameTypeWithin5mAndSetsNextShowInAnHour() throws Exception {
        Activity map = AppLauncher.start();
        DbHelper db = new DbHelper(map);
        // Arguments are type, longitude, latitude and time, as the latitude checks below show.
        long first = EventTable.upsertEvent(map, db, 6, 13.0, 52.0, 1000);
        // 0.00003 deg of latitude is about 3.3 m, 0.0001 about 11 m
        long before = System.currentTimeMillis();
        // The same type about 3.3 m away returns the same id and updates that row's latitude and
        // time.
        assertEquals(first, EventTable.upsertEvent(map, db, 6, 13.0, 52.00003, 2000));
        ContentValues updated = EventTable.getValuesById(first, map, db);
        assertEquals(52.00003, updated.getAsDouble(map.getString(R.string.tc_event_gpsLat)), 1e-9);
        assertEquals(2000L, (long) updated.getAsLong(map.getString(R.string.tc_event_ts)));
        long shown = nextShowOfEvent(map, db, first);
        // Next show is set one hour (3600000 ms) after the upsert, bracketed by the two clock
        // reads.
        assertTrue(shown >= before + 3600000 && shown <= System.currentTimeMillis() + 3600000);

        // About 11 m away, or a different type, gives a new row each time.
        long farther = EventTable.upsertEvent(map, db, 6, 13.0, 52.0001, 3000);
        long otherType = EventTable.upsertEvent(map, db, 7, 13.0, 52.00003, 4000);
        assertTrue(farther != first && otherType != first && otherType != farther);
        // Two seeded events plus three rows made here: `first`, `farther` and `otherType`.
        assertEquals(2 + 3, EventTable.loadAllValues(map, db).size());
    }
}
