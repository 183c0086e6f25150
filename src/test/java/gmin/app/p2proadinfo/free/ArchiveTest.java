/*
 * Robolectric tests for the map archive screens, reached the way a user reaches them. AppLauncher
 * starts the map, its menu opens ScanListAct, a map row opens the map in mode 2 (ways) or 3
 * (areas), and that map opens SelZipArchiveAct. Helpers create SQLite tile archives in the
 * osmdroid folder and fill them with ways from the KML and GPX samples and with areas. Tests then
 * click rows, menu items and dialog buttons, and check files, config values and result intents.
 * TreeProvider serves a cache folder as a document tree for import, copy and move. Two tests check
 * the tile key and the way parsers directly.
 */
package gmin.app.p2proadinfo.free;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.modules.DatabaseFileArchive;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import app.backup.AppConfigDb;
import app.backup.MapZipTable;
import app.backup.DbHelper;
import app.download.KmlHandler;
import app.download.PointListStore;
import app.download.SqliteTileCache;
import app.download.TrackLoader;
import app.download.TrackPoint;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ArchiveTest {

    /**
     * Three lon,lat,alt points forming a right angle: 0.001 degrees east, then 0.001 degrees
     * north; the indented lines check that surrounding whitespace is ignored.
     */
    static final String KML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>"
            + "<Placemark><name>r</name><LineString><coordinates>\n  13.4000,52.5000,0\n  13.4010,52.5000,0\n13.4010,52.5010,0\n"
            + "</coordinates></LineString></Placemark></Document></kml>";
    /**
     * The same three points as KML in GPX lat and lon attributes, so both formats must parse to
     * identical lists.
     */
    static final String GPX = "<?xml version=\"1.0\"?>\n<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" version=\"1.1\"><trk><trkseg>\n"
            + "<trkpt lat=\"52.5\" lon=\"13.4\"/>\n<trkpt lat=\"52.5\" lon=\"13.401\"/>\n<trkpt lat=\"52.501\" lon=\"13.401\"/>\n</trkseg></trk></gpx>";

    Context app = RuntimeEnvironment.getApplication();
    /**
     * The map opened from ScanListAct; it is kept so aWayIsUsedOnTheMap can hand it the list's
     * result.
     */
    Activity map2;

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // builds the activity that `from` started last
    public static Activity next(Activity from) throws Exception {
        // 150 ms of looper time lets posted click work start the activity; it is then built from
        // the recorded intent with its extras.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        Intent i = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
    }

    // the archive screen as the app opens it: map menu -> ScanListAct -> the map in mode am -> SelZipArchiveAct
    SelZipArchiveAct openList(int am, String current) throws Exception {
        Activity map = AppLauncher.start();
        // Stored before the menu is opened, so the list can preselect that archive.
        if (current != null) setCfg(R.string.appCfg_currZipPath4download, current);
        map.findViewById(R.id.menu_btn_ll).performClick();
        idle();
        // The menu opens as a dialog, and its settings button starts ScanListAct.
        ShadowDialog.getLatestDialog().findViewById(R.id.app_settings_btn).performClick();
        Activity scan = next(map);
        scan.findViewById(am == 2 ? R.id.map4route_row : R.id.map4area_row).performClick();
        map2 = next(scan);
        // In these modes the map starts the archive list by itself, so the list is the next
        // started activity.
        return (SelZipArchiveAct) next(map2);
    }

    String cfg(int id) {
        return AppConfigDb.getConfigValue(app, app.getString(id));
    }

    void setCfg(int id, String value) {
        AppConfigDb.setConfigValue(app, app.getString(id), value);
    }

    File file(String name) {
        return new File(StorageUtils.getOsmdroidDir(app), name);
    }

    SqliteTileCache archive(String name) {
        // The tests read each archive back as file(name), so the osmdroid folder must exist before
        // SqliteTileCache opens the file by name.
        file(name).getParentFile().mkdirs();
        return new SqliteTileCache(app, name);
    }

    void way(SqliteTileCache c, String name, String data) throws IOException {
        // insertWayFile takes a file path, so the text is first written to a cache file of the
        // same name, which the list rows then show.
        File f = new File(app.getCacheDir(), name);
        Files.write(f.toPath(), data.getBytes());
        c.insertWayFile(f.getPath(), "Mapnik", 1);
    }

    // the list row whose text starts with `start`
    public static TextView row(Activity list, String start) {
        ArrayList<View> views = new ArrayList<>();
        // findViewsWithText matches substrings without regard to case, so the loop keeps only the
        // first row whose trimmed text starts with start, or null when none does.
        list.findViewById(R.id.list_rows_ll).findViewsWithText(views, start, View.FIND_VIEWS_WITH_TEXT);
        for (View v : views) if (((TextView) v).getText().toString().trim().startsWith(start)) return (TextView) v;
        return null;
    }

    public static void menuItem(int index) {
        // Clicks a row of the latest AlertDialog list; in these tests add-menu item 0 creates and
        // 1 imports, and row-menu items 0, 1 and 2 copy, move and edit.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        idle();
    }

    static void dialogButton(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        idle();
    }

    static void waitFinishing(Activity a) throws Exception {
        // Polls for up to 200 × 50 ms, about 10 s, because these actions finish the activity only
        // after the click has returned; the assert fails if it never finishes.
        for (int i = 0; i < 200 && !a.isFinishing(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(a.isFinishing());
    }

    @Test
    public void listsArchivesWithWaysAndAreasAndStoresTheCurrentOne() throws Exception {
        SqliteTileCache a = archive("a.sqlite");
        way(a, "r1.kml", KML);
        a.insertArea(52.6, 13.5, 52.5, 13.4, "Home", "Mapnik", 1);
        a.closeAndDeleteJournals();
        archive("b.sqlite").closeAndDeleteJournals();
        // A file that is not an archive; the row count of three below shows that it is not listed.
        Files.write(file("notes.txt").toPath(), new byte[]{1});
        SelZipArchiveAct list = openList(3, "b.sqlite");

        ViewGroup rows = (ViewGroup) list.findViewById(R.id.list_rows_ll);
        assertEquals(3, rows.getChildCount()); // a, b and the app's test1.sqlite
        // The row ends with the file size in Android's short format, and the next check expects
        // the same byte count in the map zip table.
        assertTrue(row(list, "a.sqlite").getText().toString().endsWith(android.text.format.Formatter.formatShortFileSize(app, file("a.sqlite").length())));
        DbHelper db = new DbHelper(app);
        assertEquals(file("a.sqlite").length(), (long) MapZipTable.getAllEntries(app, db).get(0).getValues().getAsLong(app.getString(R.string.tc_fsize_bytes)));
        db.close();
        assertTrue(row(list, "r1.kml").getText().toString().contains("Mapnik"));
        assertTrue(row(list, "\"Home\"").getText().toString().contains("LAT: "));
        // Row 0 is a and row 1 is b; each row's first child is its checkbox, and only b starts
        // checked because it was set as current.
        CheckBox boxA = (CheckBox) ((ViewGroup) rows.getChildAt(0)).getChildAt(0);
        assertFalse(boxA.isChecked());
        assertTrue(((CheckBox) ((ViewGroup) rows.getChildAt(1)).getChildAt(0)).isChecked());

        ((EditText) list.findViewById(R.id.name_filter_et)).setText("hom");
        assertNull(row(list, "r1.kml"));
        assertNotNull(row(list, "\"Home\""));

        boxA = (CheckBox) ((ViewGroup) rows.getChildAt(0)).getChildAt(0);
        boxA.setChecked(true);
        list.findViewById(R.id.ok_btn).performClick();
        assertEquals("a.sqlite", cfg(R.string.appCfg_currZipPath4download));
        assertTrue(list.isFinishing());
        // sdm carries the id of the action that closed the list; OK on a checked archive reports
        // add_extend_btn.
        assertEquals(R.id.add_extend_btn, shadowOf(list).getResultIntent().getIntExtra("sdm", -1));
    }

    @Test
    public void createsRenamesErasesAndDeletesArchives() throws Exception {
        SelZipArchiveAct list = openList(2, null);
        list.findViewById(R.id.add_btn).performClick();
        idle();
        // Add-menu item 0 opens AddEditMapZip for a new archive.
        menuItem(0);
        AddEditMapZip add = (AddEditMapZip) next(list);
        add.findViewById(R.id.fname_ico_dt).performClick();
        String name = ((EditText) add.findViewById(R.id.name_et)).getText().toString();
        // The date icon fills a name made from the tile source and the date, e.g.
        // Mapnik_2024-01-31.sqlite.
        assertTrue(name, name.matches("Mapnik_\\d{4}-\\d\\d-\\d\\d\\.sqlite"));
        ((EditText) add.findViewById(R.id.desc_et)).setText("Tatry, zima");
        add.findViewById(R.id.desc_ico_dt).performClick();
        // The description icon changes the text, so the final value is read back rather than
        // assumed.
        String desc = ((EditText) add.findViewById(R.id.desc_et)).getText().toString();
        add.findViewById(R.id.ok_btn).performClick();
        assertTrue(add.isFinishing());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file(name).getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // A newly created archive is a readable SQLite file whose tiles table is empty.
        assertEquals(0, db.rawQuery("SELECT key FROM tiles", null).getCount());
        db.close();
        shadowOf(list).receiveResult(add.getIntent(), Activity.RESULT_OK, null);
        // After the result, the list starts a new copy of itself, which next builds.
        list = (SelZipArchiveAct) next(list);
        assertNotNull(row(list, name));

        // Making the archive current first lets the rename show that the current-archive setting
        // follows the new name.
        setCfg(R.string.appCfg_currZipPath4download, name);
        row(list, name).performClick();
        idle();
        // Row-menu item 2 opens the editor prefilled with the archive's name and description.
        menuItem(2);
        AddEditMapZip edit = (AddEditMapZip) next(list);
        assertEquals(name, ((EditText) edit.findViewById(R.id.name_et)).getText().toString());
        assertEquals(desc, ((EditText) edit.findViewById(R.id.desc_et)).getText().toString());
        ((EditText) edit.findViewById(R.id.name_et)).setText("c.sqlite");
        edit.findViewById(R.id.ok_btn).performClick();
        // Renaming moves the file, so the old name no longer exists.
        assertFalse(file(name).exists());
        assertEquals("c.sqlite", cfg(R.string.appCfg_currZipPath4download));

        SqliteTileCache c = new SqliteTileCache(app, "c.sqlite");
        way(c, "r1.kml", KML);
        // The last argument is the tile key from the formula used in tileKeyIsTheOneOsmdroidReads:
        // for z 1, x 0, y 0 it is ((1<<1)+0)<<1 + 0 = 4.
        c.saveTile(new byte[]{1}, "1/0/0", "Mapnik", 1, 0, 0, true, false, 4);
        c.closeAndDeleteJournals();
        edit = (AddEditMapZip) Robolectric.buildActivity(AddEditMapZip.class, new Intent(app, AddEditMapZip.class).putExtra("fn", "c.sqlite")).setup().get();
        // Opened directly by file name, the editor still shows the description, so it moved with
        // the rename.
        assertEquals(desc, ((EditText) edit.findViewById(R.id.desc_et)).getText().toString());
        edit.findViewById(R.id.erase_iv).performClick();
        dialogButton(R.id.ok_btn);
        c = new SqliteTileCache(app, "c.sqlite");
        // The tile is polled for up to 100 × 50 ms, because erasing may finish after the click
        // returns.
        for (int i = 0; i < 100 && c.tileExists("Mapnik", new MapTile(1, 0, 0)); i++) Thread.sleep(50);
        assertFalse(c.tileExists("Mapnik", new MapTile(1, 0, 0)));
        // Erasing keeps the way but resets its updt_ts to -1.
        assertEquals(-1L, (long) c.getAllWays().get(0).getAsLong("updt_ts"));
        c.closeAndDeleteJournals();

        edit.findViewById(R.id.del_btn).performClick();
        dialogButton(R.id.ok_btn);
        assertFalse(file("c.sqlite").exists());
        // Deleting the current archive removes its file and sets the current-archive setting to an
        // empty string.
        assertEquals("", cfg(R.string.appCfg_currZipPath4download));
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
    }

    // a granted document tree: the folder `root` served as the documents "t" (itself) and "t/<name>"
    public static class TreeProvider extends ContentProvider {
        /**
         * Static, so that each test can point the provider at a folder before Robolectric creates
         * it.
         */
        static File root;

        static File doc(Uri uri) {
            String id = DocumentsContract.getDocumentId(uri);
            // Document ids are "t" for the root or "t/" plus a file name; substring(2) drops the
            // "t/", so "t/imp.sqlite" maps to root/imp.sqlite.
            return id.equals("t") ? root : new File(root, id.substring(2));
        }

        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID, OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            // A path ending in /children is a listing of the tree, with one row of id, name and
            // size per file in root; any other query describes a single document.
            if (uri.getPath().endsWith("/children")) for (String n : root.list()) c.addRow(new Object[]{"t/" + n, n, new File(root, n).length()});
            else c.addRow(new Object[]{DocumentsContract.getDocumentId(uri), doc(uri).getName(), doc(uri).length()});
            return c;
        }

        /**
         * DocumentsContract's create and delete helpers reach the provider through call with these
         * method names, and the target Uri arrives in the bundle under "uri".
         */
        @Override public Bundle call(String method, String arg, Bundle in) {
            Uri uri = in.getParcelable("uri");
            Bundle out = new Bundle();
            if (method.equals("android:createDocument")) {
                // The new document gets the id "t/" plus its display name in the same tree; the
                // empty file is created so that later writes through openFile find it.
                Uri created = DocumentsContract.buildDocumentUriUsingTree(uri, "t/" + in.getString(OpenableColumns.DISPLAY_NAME));
                try { doc(created).createNewFile(); } catch (IOException e) { throw new RuntimeException(e); }
                out.putParcelable("uri", created);
            } else if (method.equals("android:deleteDocument")) doc(uri).delete();
            return out;
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // The backing file is opened in the requested mode, so reads and writes go directly to
            // root.
            return ParcelFileDescriptor.open(doc(uri), ParcelFileDescriptor.parseMode(mode));
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void importsCopiesAndMovesArchivesThroughTheDocumentTree() throws Exception {
        TreeProvider.root = new File(app.getCacheDir(), "tree");
        TreeProvider.root.mkdirs();
        // Registered under the authority "docs", which the document and tree Uris below use.
        Robolectric.setupContentProvider(TreeProvider.class, "docs");
        // Three known bytes let the import be checked byte for byte.
        Files.write(new File(TreeProvider.root, "imp.sqlite").toPath(), new byte[]{4, 5, 6});
        way(archive("a.sqlite"), "r1.kml", KML);
        archive("b.sqlite").closeAndDeleteJournals();
        // Both archives' bytes are captured before the list opens, for comparison with the copies
        // in the tree.
        byte[] a = Files.readAllBytes(file("a.sqlite").toPath()), b = Files.readAllBytes(file("b.sqlite").toPath());
        SelZipArchiveAct list = openList(2, null);

        list.findViewById(R.id.add_btn).performClick();
        idle();
        menuItem(1);
        Intent pick = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // Add-menu item 1 asks for ACTION_OPEN_DOCUMENT, and the picked document is copied into
        // the osmdroid folder under its own name.
        shadowOf(list).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(DocumentsContract.buildDocumentUri("docs", "t/imp.sqlite")));
        assertArrayEquals(new byte[]{4, 5, 6}, Files.readAllBytes(file("imp.sqlite").toPath()));
        list = (SelZipArchiveAct) next(list);
        assertNotNull(row(list, "imp.sqlite"));

        // One tree Uri serves as the grant result for both the copy and the move.
        Intent tree = new Intent().setData(DocumentsContract.buildTreeDocumentUri("docs", "t"));
        row(list, "a.sqlite").performClick();
        idle();
        menuItem(0);
        Intent grant = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, grant.getAction());
        shadowOf(list).receiveResult(grant, Activity.RESULT_OK, tree);
        assertArrayEquals(a, Files.readAllBytes(new File(TreeProvider.root, "a.sqlite").toPath()));
        // Copy (item 0) puts identical bytes into the tree and keeps the original file.
        assertTrue(file("a.sqlite").exists());
        list = (SelZipArchiveAct) next(list);

        row(list, "b.sqlite").performClick();
        idle();
        menuItem(1);
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivity(), Activity.RESULT_OK, tree);
        assertArrayEquals(b, Files.readAllBytes(new File(TreeProvider.root, "b.sqlite").toPath()));
        // Move (item 1) puts identical bytes into the tree and removes the file from the osmdroid
        // folder.
        assertFalse(file("b.sqlite").exists());
        list = (SelZipArchiveAct) next(list);
        assertNull(row(list, "b.sqlite"));
        // The rebuilt list starts no further activity on its own.
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void areaRowsAreRenamedDeletedOrChosenForDownload() throws Exception {
        SqliteTileCache a = archive("a.sqlite");
        way(a, "r1.kml", KML);
        a.insertArea(52.6, 13.5, 52.5, 13.4, "Home", "Mapnik", 1);
        // An area with an empty name, which the list shows only by its LAT text.
        a.insertArea(51.6, 12.5, 51.5, 12.4, "", "Mapnik", 1);
        a.closeAndDeleteJournals();
        SelZipArchiveAct list = openList(3, null);
        // In area mode the list leaves way rows without a click listener.
        assertFalse(row(list, "r1.kml").hasOnClickListeners());

        row(list, "\"Home\"").performClick();
        idle();
        // The area dialog hides use_on_map_btn.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.use_on_map_btn).getVisibility());
        dialogButton(R.id.edit_name_btn);
        Activity dlg = next(list);
        assertTrue(dlg instanceof EditNameDlg);
        EditText name = (EditText) dlg.findViewById(R.id.name_et);
        assertEquals("Home", name.getText().toString());
        name.setText("Lake");
        dlg.findViewById(R.id.dlg_ok_btn).performClick();
        a = new SqliteTileCache(app, "a.sqlite");
        // Here the renamed area is at index 1 of getAllAreas; its id is kept for the download
        // check below.
        assertEquals("Lake", a.getAllAreas().get(1).getAsString("arnme"));
        long lakeId = a.getAllAreas().get(1).getAsLong("_id");
        a.closeAndDeleteJournals();

        row(list, "LAT: 51.6").performClick();
        idle();
        dialogButton(R.id.delete_btn);
        // Delete asks for a second confirmation, given with OK.
        dialogButton(R.id.ok_btn);
        assertNull(row(list, "LAT: 51.6"));
        a = new SqliteTileCache(app, "a.sqlite");
        assertEquals(1, a.getAllAreas().size());
        a.closeAndDeleteJournals();

        row(list, "\"Lake\"").performClick();
        idle();
        // Download closes the list with sdm set to download_btn and the area id in ari, and makes
        // a.sqlite the current archive.
        dialogButton(R.id.download_btn);
        assertTrue(list.isFinishing());
        Intent result = shadowOf(list).getResultIntent();
        assertEquals(R.id.download_btn, result.getIntExtra("sdm", -1));
        assertEquals(lakeId, result.getLongExtra("ari", -1));
        assertEquals("a.sqlite", cfg(R.string.appCfg_currZipPath4download));
    }

    @Test
    public void wayRowsAreDeletedOrChosenForReload() throws Exception {
        SqliteTileCache a = archive("a.sqlite");
        way(a, "r1.kml", KML);
        way(a, "r2.gpx", GPX);
        a.insertArea(52.6, 13.5, 52.5, 13.4, "Home", "Mapnik", 1);
        // The second way added, r2.gpx; its id is expected later in the reload result.
        long r2 = a.getAllWays().get(1).getAsLong("_id");
        a.closeAndDeleteJournals();
        SelZipArchiveAct list = openList(2, null);
        // In way mode the list leaves area rows without a click listener.
        assertFalse(row(list, "\"Home\"").hasOnClickListeners());

        row(list, "r1.kml").performClick();
        idle();
        // The way dialog hides edit_name_btn.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.edit_name_btn).getVisibility());
        dialogButton(R.id.delete_btn);
        dialogButton(R.id.ok_btn);
        assertNull(row(list, "r1.kml"));

        row(list, "r2.gpx").performClick();
        idle();
        dialogButton(R.id.reload_btn);
        waitFinishing(list);
        Intent result = shadowOf(list).getResultIntent();
        assertEquals(R.id.reload_btn, result.getIntExtra("sdm", -1));
        // The reload result carries the way's id in wai.
        assertEquals(r2, result.getLongExtra("wai", -1));
        assertEquals("a.sqlite", cfg(R.string.appCfg_currZipPath4download));
        a = new SqliteTileCache(app, "a.sqlite");
        // Only r2 remains after r1 was deleted.
        assertEquals(1, a.getAllWays().size());
        a.closeAndDeleteJournals();
    }

    @Test
    public void aWayIsUsedOnTheMap() throws Exception {
        SqliteTileCache a = archive("a.sqlite");
        // The replacement lengthens the legs to 0.01 degrees east, then 0.005 degrees north, so
        // the route ends at latitude 52.505.
        way(a, "r1.kml", KML.replace("13.4010,52.5000,0\n13.4010,52.5010", "13.4100,52.5000,0\n13.4100,52.5050"));
        a.closeAndDeleteJournals();
        SelZipArchiveAct list = openList(2, null);

        row(list, "r1.kml").performClick();
        idle();
        dialogButton(R.id.use_on_map_btn);
        waitFinishing(list);
        assertEquals(1, shadowOf(list).getResultIntent().getIntExtra("cla", -1));
        ArrayList<TrackPoint> route = new PointListStore().loadPoints(app, app.getString(R.string.serKML1_fileName));
        // More than the three input points come back from the stored route.
        assertTrue(route.size() > 3);
        assertEquals(52.505, route.get(route.size() - 1).lat, 1e-9);
        int turns = 0;
        // Points with index 2 are counted as turns, and the right-angled route must give at least
        // one.
        for (TrackPoint p : route) if (p.index == 2) turns++;
        assertTrue(turns > 0);
        // The route setting holds the way name followed by its archive in parentheses.
        assertEquals("r1.kml ( a.sqlite )", cfg(R.string.appCfg_kmlFilePath1));

        // Handing the list's result to map2 makes the map finish as well and pass cla on to its
        // caller.
        shadowOf(map2).receiveResult(list.getIntent(), Activity.RESULT_OK, shadowOf(list).getResultIntent());
        assertTrue(map2.isFinishing());
        assertEquals(1, shadowOf(map2).getResultIntent().getIntExtra("cla", -1));
    }

    @Test
    public void tileKeyIsTheOneOsmdroidReads() throws Exception {
        SqliteTileCache c = archive("k.sqlite");
        long z = 12, x = 2200, y = 1343;
        // Key for z 12, x 2200, y 1343: 12<<12 = 49152, plus 2200 gives 51352, shifted by 12 gives
        // 210337792, plus 1343 gives 210339135.
        c.saveTile(new byte[]{7}, "12/2200/1343", "Mapnik", 12, 2200, 1343, true, false, (((z << z) + x) << z) + y);
        assertTrue(c.tileExists("Mapnik", new MapTile(12, 2200, 1343)));
        // Swapping x and y, or lowering the zoom, must miss, so the key depends on each part in
        // its place.
        assertFalse(c.tileExists("Mapnik", new MapTile(12, 1343, 2200)));
        assertFalse(c.tileExists("Mapnik", new MapTile(11, 2200, 1343)));
        c.closeAndDeleteJournals();
        DatabaseFileArchive osmdroid = DatabaseFileArchive.getDatabaseFileArchive(file("k.sqlite"));
        // osmdroid's own archive reader returns the same bytes for the tile, so the stored key
        // matches its lookup.
        assertArrayEquals(new byte[]{7}, osmdroid.getImage(TileSourceFactory.MAPNIK, new MapTile(12, 2200, 1343)));
        osmdroid.close();
    }

    @Test
    public void kmlAndGpxWaysGiveAllTheirPoints() throws Exception {
        SqliteTileCache c = archive("w.sqlite");
        way(c, "a.kml", KML);
        way(c, "b.gpx", GPX);
        long kml = c.getAllWays().get(0).getAsLong("_id"), gpx = c.getAllWays().get(1).getAsLong("_id");
        c.closeAndDeleteJournals();
        for (long id : new long[]{kml, gpx}) {
            // Each way is loaded back from the archive by id, and both formats must yield the same
            // three points.
            ArrayList<TrackPoint> pts = TrackLoader.loadFromCache(id, id == kml ? "x/a.kml" : "x/b.gpx", "w.sqlite", app);
            assertEquals(3, pts.size());
            assertEquals(52.5, pts.get(0).lat, 1e-9);
            assertEquals(13.401, pts.get(1).lon, 1e-9);
            assertEquals(52.501, pts.get(2).lat, 1e-9);
        }

        // Android's parser hands the text over line by line
        KmlHandler h = new KmlHandler();
        h.startDocument();
        for (String e : new String[]{"Placemark", "LineString", "coordinates"}) h.startElement("", e, e, null);
        // The newline arrives as its own chunk between two coordinate tuples, and both points must
        // still be produced.
        for (String s : new String[]{"13.4,52.5,0", "\n", "13.401,52.5,0"}) h.characters(s.toCharArray(), 0, s.length());
        h.endDocument();
        assertEquals(2, h.getPoints().size());
    }
}
