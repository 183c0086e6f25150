/*
 * Robolectric tests that edit a POI from its marker on the map: name, stars, GPS position, photos,
 * group, and deletion. Each UI test starts with openEditPoi, which runs the app, taps the first
 * POI marker, follows the edit icon of the info dialog and builds the EditPOIAct the map started.
 * That call also sets the map and pid fields, which poi() and photos() use afterwards. Results
 * between activities are handed over by hand: an intent that was started is built into the next
 * activity, and its result is delivered back with receiveResult. idle runs the main looper, while
 * settle and thumbnails also wait for background loading. The static helpers jpeg, thumbnails,
 * photoDir and editGroup are shared with other tests.
 */
package gmin.app.p2proadinfo.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

import app.backup.AppConfigDb;
import app.backup.CuPhotoDao;
import app.backup.DbHelper;
import app.backup.DbRow;
import app.backup.PhotoStore;
import app.backup.PoiGroupDao;
import app.backup.PoiTable;
import app.backup.TaggedImageView;
import gmin.app.lib.modcsappcommon.ZoomImageViewCL;
import gmin.app.p2proadinfo.free.map.Map4TrackOSM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// #6: a POI is edited, grouped and given photos, from its marker on the map
@RunWith(RobolectricTestRunner.class)
public class PoiEditTest {

    /**
     * The map activity from AppLauncher.start(), set by openEditPoi; poi() and photos() use it as
     * their context, so they need openEditPoi to have run first.
     */
    Activity map;
    /**
     * Id of the POI being edited, read from the "pid" extra of the edit intent; -1 if the extra is
     * missing.
     */
    long pid;

    static void idle() {
        // Runs only what is already due on the main looper, without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // lets background tasks post and the main looper run what they posted, a second of looper time
    static void settle() throws Exception {
        for (int i = 0; i < 10; i++) {
            // The real sleep gives background threads time to post; ten rounds give 200 ms of wall
            // time and 1000 ms of looper time in all.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    static ItemizedIconOverlay.OnItemGestureListener<OverlayItem> listener(Overlay o) throws Exception {
        // The gesture listener sits in a private field of ItemizedIconOverlay, so it is read by
        // reflection; a rename of that field in osmdroid breaks this lookup.
        java.lang.reflect.Field f = ItemizedIconOverlay.class.getDeclaredField("mOnItemGestureListener");
        f.setAccessible(true);
        return (ItemizedIconOverlay.OnItemGestureListener<OverlayItem>) f.get(o);
    }

    // the map's POI overlay: the one whose listener is the PoiItemTapListener
    ItemizedIconOverlay<OverlayItem> poiOverlay() throws Exception {
        for (Overlay o : ((MapView) map.findViewById(R.id.map)).getOverlays()) {
            // Overlays are matched by the simple name of their listener's class, so renaming
            // PoiItemTapListener makes this return null.
            if (o instanceof ItemizedIconOverlay && listener(o).getClass().getSimpleName().equals("PoiItemTapListener")) return (ItemizedIconOverlay<OverlayItem>) o;
        }
        return null;
    }

    // taps the first POI marker: its info dialog opens
    void tapPoiMarker() throws Exception {
        ItemizedIconOverlay<OverlayItem> o = poiOverlay();
        // Calls the listener directly with item 0, skipping touch handling, just as a single tap
        // on the first marker would.
        listener(o).onItemSingleTapUp(0, o.getItem(0));
    }

    // from the app's start: the marker's info dialog, its edit icon, the EditPOIAct the map starts
    ActivityController<EditPOIAct> openEditPoi() throws Exception {
        map = AppLauncher.start();
        tapPoiMarker();
        // The info dialog's edit icon starts EditPOIAct through the map; idle lets that start be
        // recorded before it is read.
        ShadowDialog.getLatestDialog().findViewById(R.id.edit_btn_iv).performClick();
        idle();
        Intent edit = shadowOf(map).getNextStartedActivity();
        assertEquals(EditPOIAct.class.getName(), edit.getComponent().getClassName());
        pid = edit.getLongExtra("pid", -1);
        ActivityController<EditPOIAct> c = Robolectric.buildActivity(EditPOIAct.class, edit).setup();
        // Waits for what EditPOIAct loads in the background after setup, such as thumbnails.
        settle();
        return c;
    }

    ContentValues poi(long id) {
        // Opens and closes its own DbHelper on each call, so the row is read fresh after every
        // save.
        DbHelper db = new DbHelper(map);
        ContentValues cv = PoiTable.getPoi(id, map, db);
        db.close();
        return cv;
    }

    @Test
    @Config(shadows = ReportTest.OpenTones.class)
    public void editPoiSavesFieldsStarsAndGpsPosition() throws Exception {
        ActivityController<EditPOIAct> c = openEditPoi();
        EditPOIAct act = c.get();
        ((EditText) act.findViewById(R.id.name_et)).setText("Cafe Nord");
        act.findViewById(R.id.stars_ll).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.star4).performClick();
        idle();

        LocationManager lm = (LocationManager) act.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        act.findViewById(R.id.gps_btn_iv).performClick();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(50.061234);
        fix.setLongitude(19.937654);
        // Reset after the GPS button is pressed and before any fix arrives, so the count covers
        // only tone generators opened for the fixes.
        ReportTest.OpenTones.open = 0;
        Location first = new Location(fix);
        // The first fix lies at 50.06 with elapsed time 0; the second is one second later at
        // 50.061234, and the saved latitude must come from the later fix.
        first.setLatitude(50.06);
        fix.setElapsedRealtimeNanos(1000000000L);   // a second later
        shadowOf(lm).simulateLocation(first);   // each fix beeps, with the one tone generator
        shadowOf(lm).simulateLocation(fix);
        idle();
        // Two fixes beeped, yet only one tone generator is open, so the beeps share it.
        assertEquals(1, ReportTest.OpenTones.open);
        act.findViewById(R.id.ok_btn).performClick();
        c.pause().stop().destroy();
        // The activity's teardown must release the tone generator, bringing the count back to
        // zero.
        assertEquals(0, ReportTest.OpenTones.open);

        assertTrue(act.isFinishing());
        ContentValues cv = poi(pid);
        assertEquals("Cafe Nord", cv.getAsString(act.getString(R.string.tc_poi_name)));
        assertEquals(4, (int) cv.getAsInteger(act.getString(R.string.tc_poi_stars)));
        // The fix's six-decimal coordinates must survive saving to within 1e-6.
        assertEquals(50.061234, cv.getAsDouble(act.getString(R.string.tc_poi_gpsLat)), 1e-6);
        assertEquals(19.937654, cv.getAsDouble(act.getString(R.string.tc_poi_gpsLon)), 1e-6);
    }

    // a small real JPEG (64x48) made by the test
    static File jpeg(File f) throws Exception {
        FileOutputStream os = new FileOutputStream(f);
        // An all-zero 64 x 48 bitmap compressed at quality 90; the width 64 is checked again in
        // the photo viewer test.
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
        os.close();
        return f;
    }

    // waits for the thumbnails that EditPOIAct loads in the background
    static LinearLayout thumbnails(Activity act, int count) throws Exception {
        LinearLayout list = (LinearLayout) act.findViewById(R.id.photo_list);
        // Up to ten settle rounds, at most ten seconds of looper time, stopping early once the
        // count matches; the assert after the loop reports the actual count on a timeout.
        for (int i = 0; i < 10 && list.getChildCount() != count; i++) settle();
        assertEquals(count, list.getChildCount());
        return list;
    }

    @Test
    public void takePhotoStoresItAndListsThumbnail() throws Exception {
        ActivityController<EditPOIAct> c = openEditPoi();
        EditPOIAct act = c.get();
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        // Registers a camera activity for ACTION_IMAGE_CAPTURE so the package manager can resolve
        // the capture intent the add button sends.
        shadowOf(act.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        act.findViewById(R.id.add_photo_btn).performClick();
        Intent cam = shadowOf(act).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
        // the camera writes its image to the file behind EXTRA_OUTPUT ("files" of file_paths.xml) and returns OK
        Uri out = cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("gmin.app.p2proadinfo.free.provider", out.getAuthority());
        // Maps the provider path onto the external files folder by stripping "/files/": a path
        // "/files/a.jpg" becomes getExternalFilesDir(null)/a.jpg, where the camera would have
        // written.
        jpeg(new File(act.getExternalFilesDir(null), out.getPath().replaceFirst("^/files/", "")));
        // The editor is stopped before the result arrives and restarted after it, in the order it
        // goes through while the camera is in front.
        c.pause().stop();
        shadowOf(act).receiveResult(cam, Activity.RESULT_OK, null);
        c.restart().resume();

        DbHelper db = new DbHelper(act);
        ArrayList<DbRow> rows = CuPhotoDao.getAllByCuId(pid, act, db);
        db.close();
        assertEquals(1, rows.size());
        String fn = rows.get(0).getValues().getAsString(act.getString(R.string.tc_cuphoto_fname));
        // The stored copy lives in the photo folder under the file name recorded in the photo row,
        // and it must not be empty.
        assertTrue(new File(photoDir(act), fn).length() > 0);
        assertTrue(thumbnails(act, 1).getChildAt(0) instanceof TaggedImageView);
    }

    // a photo of the POI stored as the camera result is (PhotoStore.savePhoto), then EditPOIAct restarted
    String seedPhoto(ActivityController<EditPOIAct> c) throws Exception {
        File f = jpeg(new File(c.get().getCacheDir(), "photo-seed.jpg"));
        DbHelper db = new DbHelper(map);
        // Uses the activity as context for PhotoStore but the map for the DbHelper; both reach the
        // same database.
        new PhotoStore(c.get(), db).savePhoto(pid, f.getAbsolutePath());
        db.close();
        // The restart makes EditPOIAct reload its photos, and the wait confirms that one thumbnail
        // appeared before the test goes on.
        c.pause().stop().restart().resume();
        thumbnails(c.get(), 1);
        // Returns the source file's name: the stored photo keeps it, and the thumbnail file
        // carries it with a "t" prefix.
        return f.getName();
    }

    static String photoDir(Activity act) {
        // The photo folder is the configured backup path plus the photo_dir name.
        return AppConfigDb.getConfigValue(act, act.getString(R.string.app_cfg_param_bcp_path)) + "/" + act.getString(R.string.photo_dir);
    }

    @Test
    public void thumbnailOpensViewerThatEditsTextAndDeletes() throws Exception {
        ActivityController<EditPOIAct> c = openEditPoi();
        String fn = seedPhoto(c);
        ((LinearLayout) c.get().findViewById(R.id.photo_list)).getChildAt(0).performClick();
        idle();
        Intent view = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(PhotoViewAct.class.getName(), view.getComponent().getClassName());
        // the photo of the marker's info dialog opens the same viewer
        tapPoiMarker();
        View infoPhoto = ShadowDialog.getLatestDialog().findViewById(R.id.photo_iv);
        assertEquals(View.VISIBLE, infoPhoto.getVisibility());
        infoPhoto.performClick();
        idle();
        Intent view2 = shadowOf(map).getNextStartedActivity();
        // The defaults -1 and -2 differ, so two intents that both lack the "id" extra cannot pass
        // as equal.
        assertEquals(view.getLongExtra("id", -1), view2.getLongExtra("id", -2));
        assertEquals(view.getStringExtra("pfd"), view2.getStringExtra("pfd"));

        ActivityController<PhotoViewAct> vc = Robolectric.buildActivity(PhotoViewAct.class, view).setup();
        PhotoViewAct pv = vc.get();
        ZoomImageViewCL img = (ZoomImageViewCL) ((LinearLayout) pv.findViewById(R.id.center_ll)).getChildAt(0);
        // The viewer shows the full-size photo: width 64, as jpeg() made it.
        assertEquals(64, ((BitmapDrawable) img.getDrawable()).getBitmap().getWidth());
        pv.findViewById(R.id.info_btn).performClick();
        assertEquals(View.VISIBLE, pv.findViewById(R.id.info_views_ll).getVisibility());
        assertTrue(((TextView) pv.findViewById(R.id.file_path_tv)).getText().toString().endsWith("/" + fn));

        pv.findViewById(R.id.ico_edit_desc).performClick();
        ActivityController<EditDescrTextAct> ec = Robolectric.buildActivity(EditDescrTextAct.class, shadowOf(pv).getNextStartedActivity()).setup();
        EditDescrTextAct ed = ec.get();
        ((EditText) ed.findViewById(R.id.title_etv)).setText("Terrace");
        ((EditText) ed.findViewById(R.id.descr_etv)).setText("view to the lake");
        // The typed title and description must outlast a stop and restart of the editor before OK
        // is pressed.
        ec.pause().stop().restart().resume();   // the user leaves the app and comes back before saving
        ed.findViewById(R.id.ok_btn).performClick();
        // Pausing and resuming the viewer makes it show the saved title and text.
        vc.pause().resume();
        assertEquals("Terrace", ((TextView) pv.findViewById(R.id.title_tv)).getText().toString());
        assertEquals("view to the lake", ((TextView) pv.findViewById(R.id.info_tv)).getText().toString());

        pv.findViewById(R.id.delete_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        idle();
        assertTrue(pv.isFinishing());
        // The viewer finishes with RESULT_OK after a confirmed delete.
        assertEquals(Activity.RESULT_OK, shadowOf(pv).getResultCode());
        // The photo row is gone, the file is gone, and after a restart the editor lists no
        // thumbnails.
        assertNull(photos(pid));
        assertFalse(new File(photoDir(pv), fn).exists());
        c.pause().stop().restart().resume();
        thumbnails(c.get(), 0);
    }

    ArrayList<DbRow> photos(long poiId) {
        // Returns null, not an empty list, when the POI has no photo rows, as the asserts on
        // deleted POIs show.
        DbHelper db = new DbHelper(map);
        ArrayList<DbRow> rows = CuPhotoDao.getAllByCuId(poiId, map, db);
        db.close();
        return rows;
    }

    @Test
    public void deleteAsksThenRemovesPoiWithItsPhotos() throws Exception {
        ActivityController<EditPOIAct> c = openEditPoi();
        EditPOIAct act = c.get();
        String fn = seedPhoto(c);
        assertTrue(new File(photoDir(act), "t" + fn).exists());

        act.findViewById(R.id.delete_btn).performClick();
        // Cancel in the confirmation dialog must leave both the activity and the POI row in place.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_btn).performClick();
        idle();
        assertFalse(act.isFinishing());
        assertNotNull(poi(pid));

        act.findViewById(R.id.delete_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        idle();
        assertTrue(act.isFinishing());
        // A confirmed delete finishes the editor with RESULT_OK and removes the POI row, its photo
        // rows, the photo and its "t" thumbnail.
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        assertNull(poi(pid));
        assertNull(photos(pid));
        assertFalse(new File(photoDir(act), fn).exists());
        assertFalse(new File(photoDir(act), "t" + fn).exists());
    }

    @Test
    public void cancelLeavesPoiUnchanged() throws Exception {
        EditPOIAct act = openEditPoi().get();
        String name = poi(pid).getAsString(act.getString(R.string.tc_poi_name));
        ((EditText) act.findViewById(R.id.name_et)).setText("changed");
        act.findViewById(R.id.cancel_btn).performClick();
        assertTrue(act.isFinishing());
        // Cancel finishes with RESULT_CANCELED, and the name typed before it never reaches the
        // database.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(act).getResultCode());
        assertEquals(name, poi(pid).getAsString(act.getString(R.string.tc_poi_name)));
    }

    // the group button of EditPOIAct opens the group picker
    ActivityController<SelPoiGrpAct> openGroupPicker(EditPOIAct act) {
        act.findViewById(R.id.grp_btn).performClick();
        Intent pick = shadowOf(act).getNextStartedActivity();
        // The group button starts an ACTION_PICK intent, and the picker is built from that very
        // intent.
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        return Robolectric.buildActivity(SelPoiGrpAct.class, pick).setup();
    }

    // runs EditGroupAct as the picker started it, enters a name, leaves the app and comes back, presses the button and hands the result back
    static EditGroupAct editGroup(SelPoiGrpAct sel, String name, int button) {
        Intent started = shadowOf(sel).getNextStartedActivity();
        ActivityController<EditGroupAct> c = Robolectric.buildActivity(EditGroupAct.class, started).setup();
        EditGroupAct eg = c.get();
        // A null name keeps the group's current name, which the delete case relies on.
        if (name != null) ((EditText) eg.findViewById(R.id.grp_name)).setText(name);
        c.pause().stop().restart().resume();
        eg.findViewById(button).performClick();
        // Delete asks first; the dialog's OK is pressed before the result is taken.
        if (button == R.id.delete_btn) ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        idle();
        // The result goes back to the picker with the same intent that started the editor, as a
        // real activity result would.
        shadowOf(sel).receiveResult(started, shadowOf(eg).getResultCode(), shadowOf(eg).getResultIntent());
        return eg;
    }

    static ArrayList<String> groupRows(SelPoiGrpAct sel) {
        ArrayList<String> names = new ArrayList<String>();
        LinearLayout rows = (LinearLayout) sel.findViewById(R.id.list_rows_ll);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Child 0 of each row is the check box holding the group name; child 1 is the view
            // clicked to edit the group.
            CheckBox cb = (CheckBox) ((LinearLayout) rows.getChildAt(i)).getChildAt(0);
            // A checked row is marked with "+": a checked "Castles" becomes "+Castles".
            names.add((cb.isChecked() ? "+" : "") + cb.getText());
        }
        return names;
    }

    @Test
    public void newGroupIsChosenAndSavedWithPoi() throws Exception {
        ActivityController<EditPOIAct> c = openEditPoi();
        // an unrated POI, as each one reported from the map is stored (stars -1)
        ContentValues unrated = new ContentValues();
        unrated.put(map.getString(R.string.tc_poi_stars), -1);
        DbHelper dbh = new DbHelper(map);
        PoiTable.updatePoi(pid, unrated, map, dbh);
        dbh.close();
        // A new EditPOIAct is built from the same intent, so it loads the row with stars -1.
        c = Robolectric.buildActivity(EditPOIAct.class, c.getIntent()).setup();
        settle();
        EditPOIAct act = c.get();
        // typed fields outlast the editor's stop behind the full-screen picker
        ((EditText) act.findViewById(R.id.name_et)).setText("Castle Inn");
        ((EditText) act.findViewById(R.id.address_et)).setText("Hill 1");
        ((EditText) act.findViewById(R.id.descr_et)).setText("Open late");
        ((EditText) act.findViewById(R.id.gps_lat_et)).setText("50.5");
        SelPoiGrpAct sel = openGroupPicker(act).get();
        // The editor is stopped while the full-screen picker is in front, as in the real app.
        c.pause().stop();
        sel.findViewById(R.id.add_btn).performClick();
        editGroup(sel, "Castles", R.id.ok_btn);
        // A group added from the picker comes back checked in its list.
        assertTrue(groupRows(sel).contains("+Castles"));
        sel.findViewById(R.id.ok_btn).performClick();
        c.restart();
        // The editor is restarted, then receives the picker's result, and only after that resumes.
        shadowOf(act).receiveResult(sel.getIntent(), shadowOf(sel).getResultCode(), shadowOf(sel).getResultIntent());
        c.resume();
        assertEquals("Castles", ((Button) act.findViewById(R.id.grp_btn)).getText().toString());
        act.findViewById(R.id.ok_btn).performClick();

        DbHelper db = new DbHelper(map);
        ContentValues saved = poi(pid);
        assertEquals("Castle Inn", saved.getAsString(act.getString(R.string.tc_poi_name)));
        assertEquals("Hill 1", saved.getAsString(act.getString(R.string.tc_poi_address)));
        assertEquals("Open late", saved.getAsString(act.getString(R.string.tc_poi_desc)));
        // The latitude typed as "50.5" is saved exactly, with no rounding.
        assertEquals(50.5, saved.getAsDouble(act.getString(R.string.tc_poi_gpsLat)), 0);
        long gid = saved.getAsLong(act.getString(R.string.tc_poi_grp));
        // The group id saved with the POI points to the row named "Castles".
        assertEquals("Castles", PoiGroupDao.getValuesById(gid, map, db).getAsString(map.getString(R.string.tc_grp_name)));
        db.close();
        // the new group is enabled: the map still draws the POI
        int markers = poiOverlay().size();
        ((Map4TrackOSM) map).redrawMap();
        assertEquals(markers, poiOverlay().size());
    }

    @Test
    public void pickerEditsAndDeletesGroupsWithConfirmation() throws Exception {
        EditPOIAct act = openEditPoi().get();
        SelPoiGrpAct sel = openGroupPicker(act).get();
        String poiGroup = ((Button) act.findViewById(R.id.grp_btn)).getText().toString();
        assertTrue(groupRows(sel).contains("+" + poiGroup));
        // Picks the row that does not hold the POI's group: index 1 if the POI's group is first,
        // else 0.
        int other = groupRows(sel).indexOf("+" + poiGroup) == 0 ? 1 : 0;

        ((LinearLayout) ((LinearLayout) sel.findViewById(R.id.list_rows_ll)).getChildAt(other)).getChildAt(1).performClick();
        editGroup(sel, "Gastro", R.id.ok_btn);
        // After renaming, the edited row is the checked one.
        assertTrue(groupRows(sel).contains("+Gastro"));

        int row = groupRows(sel).indexOf("+Gastro");
        ((LinearLayout) ((LinearLayout) sel.findViewById(R.id.list_rows_ll)).getChildAt(row)).getChildAt(1).performClick();
        EditGroupAct eg = editGroup(sel, null, R.id.delete_btn);
        // The name field still shows "Gastro", since editGroup typed no name for the delete.
        assertEquals("Gastro", ((EditText) eg.findViewById(R.id.grp_name)).getText().toString());
        assertEquals(Activity.RESULT_OK, shadowOf(eg).getResultCode());
        // Two rows were listed before the delete, so one remains.
        assertEquals(1, groupRows(sel).size());
    }

    @Test
    public void poiGroupIsShownAndHidesItsMarkersWhenDisabled() throws Exception {
        EditPOIAct act = openEditPoi().get();
        DbHelper db = new DbHelper(map);
        long gid = poi(pid).getAsLong(map.getString(R.string.tc_poi_grp));
        assertEquals(PoiGroupDao.getValuesById(gid, map, db).getAsString(map.getString(R.string.tc_grp_name)),
                ((Button) act.findViewById(R.id.grp_btn)).getText().toString());

        int inGroup = 0;
        for (ContentValues p : PoiTable.getPrivatePois(map, db)) {
            // Counts the private POIs in the POI's group; the map is expected to drop one marker
            // for each of them.
            if (p.getAsLong(map.getString(R.string.tc_poi_grp)) == gid) inGroup++;
        }
        int markers = poiOverlay().size();
        ContentValues off = new ContentValues();
        off.put(map.getString(R.string.tc_is_enabled), 0);
        // Disabling the group through its row's enabled column, followed by a redraw, must remove
        // exactly those markers.
        PoiGroupDao.updateById(gid, off, map, db);
        db.close();
        ((Map4TrackOSM) map).redrawMap();
        assertEquals(markers - inGroup, poiOverlay().size());
    }

    @Test
    public void groupDaoDefaultAndSelectionAndPoiDeleteTakesPhotos() throws Exception {
        // The activity is created but never set up; it serves only as a Context.
        Activity act = Robolectric.buildActivity(Activity.class).get();
        new AppConfigDb(act).initDatabase();
        DbHelper db = new DbHelper(act);
        // A freshly initialised database has group 1 as the default.
        assertEquals(1L, (long) PoiGroupDao.getDefaultValues(act, db).getAsLong("_id"));
        PoiGroupDao.setDefault(2, act, db);
        assertEquals(2L, (long) PoiGroupDao.getDefaultValues(act, db).getAsLong("_id"));

        PoiGroupDao.setSelected(2, act, db);
        // Only the last selection is kept: selecting 2 and then 1 leaves 1 selected, and clearing
        // the selection gives -1.
        PoiGroupDao.setSelected(1, act, db);
        assertEquals(1L, PoiGroupDao.getSelectedId(act, db));
        PoiGroupDao.clearSelected(act, db);
        assertEquals(-1L, PoiGroupDao.getSelectedId(act, db));

        File f = jpeg(new File(act.getCacheDir(), "photo-dao.jpg"));
        new PhotoStore(act, db).savePhoto(3, f.getAbsolutePath());
        assertTrue(new File(photoDir(act), f.getName()).exists());
        // Deleting POI 3 also removes its photo rows, so the query answers null, and it removes
        // the stored photo file.
        PoiTable.deletePoi(3, act, db);
        assertNull(CuPhotoDao.getAllByCuId(3, act, db));
        assertFalse(new File(photoDir(act), f.getName()).exists());
        db.close();
    }
}
