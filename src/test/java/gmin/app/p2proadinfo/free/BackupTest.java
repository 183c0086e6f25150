/*
 * Robolectric tests for backups of the database and photos, and for the files and permissions the
 * app keeps beside them. The tests cover restoring across format versions, deleting groups, photos
 * whose copy fails, archives moved to a missing folder, sample assets copied late, the permission
 * request at start, and scaling a photo after an OutOfMemoryError. setUp borrows SettingsTest's
 * setup, and backup() drives the settings screen through the folder picker to a finished zip.
 * LowMemoryBitmap is a Bitmap shadow whose static counter decides how many createBitmap calls
 * fail. Only the test that sets that counter runs with the shadow installed.
 */
package gmin.app.p2proadinfo.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.DocumentsContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLegacyBitmap;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import app.backup.AppConfigDb;
import app.backup.AssetCopier;
import app.backup.BackupManager;
import app.backup.CuPhotoDao;
import app.backup.DbHelper;
import app.backup.PhotoStore;
import app.backup.PoiGroupDao;

import static android.Manifest.permission.*;
import static android.app.Activity.RESULT_OK;
import static gmin.app.p2proadinfo.free.SettingsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

// backups of the database and photos, and the files and permissions the app keeps beside them
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    @Before
    public void setUp() throws Exception {
        // Reuses SettingsTest's setup so the folder picker that backup() answers has a document
        // tree to write the zip into.
        new SettingsTest().setUp();   // the system's document folders
    }

    // settings -> backup: the folder is granted, the zip made and exported; returns its document
    static Uri backup(ScanListAct settings) {
        click(settings, R.id.backup_row);
        // The backup row first shows a confirmation dialog; only its positive button leads on to
        // the folder picker, and the looper must run before the picker's request exists to be
        // answered.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        answer(settings, RESULT_OK, new Intent().setData(DocumentsContract.buildTreeDocumentUri(Docs.AUTHORITY, "granted")));
        // The zip is taken as the first name listed in the granted folder, so that folder must
        // hold only the backup just written.
        return Docs.document("granted/" + new File(Docs.root, "granted").list()[0]);
    }

    @Test
    public void backupOfAnotherFormatVersionIsNotReportedRestored() throws Exception {
        ScanListAct settings = openSettings();
        Uri zip = backup(settings);
        DbHelper db = new DbHelper(settings);
        // The same zip is restored twice with only the format version changed: one version below
        // the current one must give false, the current one true.
        assertFalse(BackupManager.restoreBackup(false, BackupManager.formatVersion - 1, zip, settings, db));
        assertTrue(BackupManager.restoreBackup(false, BackupManager.formatVersion, zip, settings, db));
    }

    @Test
    public void deletingAllGroupsReportsSuccess() {
        new AppConfigDb(app()).initDatabase();   // two groups
        assertTrue(PoiGroupDao.deleteAll(app(), new DbHelper(app())));
    }

    @Test
    public void photoNotCopiedIntoTheBackupFolderIsKeptAndNotRecorded() throws Exception {
        Activity map = AppLauncher.start();
        File photoDir = new File(config(R.string.app_cfg_param_bcp_path), map.getString(R.string.photo_dir));
        // delete() removes the folder only if it is empty or absent; write() then puts a plain
        // file at its path, so the photo has nowhere to be copied.
        photoDir.delete();
        write(photoDir, "");   // the folder cannot be written
        File shot = PoiEditTest.jpeg(new File(map.getCacheDir(), "shot.jpg"));
        DbHelper db = new DbHelper(map);
        new PhotoStore(map, db).savePhoto(4, shot.getPath());
        // With no copy there is no row: getAllByCuId answers null, not an empty list, when POI 4
        // has no photos, and the source file must still exist.
        assertNull(CuPhotoDao.getAllByCuId(4, map, db));
        assertTrue(shot.exists());
    }

    @Test
    public void mapArchiveMovedToAFolderThatFailsStaysOnTheDevice() throws Exception {
        ArchiveTest archives = new ArchiveTest();
        // The static root is set before the provider is registered under the authority "docs", so
        // the move targets a tree that does not exist on disk.
        ArchiveTest.TreeProvider.root = new File(app().getCacheDir(), "removed");   // the granted folder is gone
        Robolectric.setupContentProvider(ArchiveTest.TreeProvider.class, "docs");
        archives.archive("b.sqlite").closeAndDeleteJournals();
        SelZipArchiveAct list = archives.openList(2, null);
        ArchiveTest.row(list, "b.sqlite").performClick();
        idle();
        ArchiveTest.menuItem(1);   // move
        // The folder pick of the move is answered with tree "t" of that provider; the archive must
        // remain where it was.
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivity(), RESULT_OK,
                new Intent().setData(DocumentsContract.buildTreeDocumentUri("docs", "t")));
        assertTrue(archives.file("b.sqlite").exists());
    }

    @Test
    public void sampleArchiveNotCopiedIsCopiedOnTheNextStart() {
        File maps = new File(app().getCacheDir(), "maps");   // not made yet
        // This first copy runs while the maps folder is missing and cannot succeed; the second
        // one, after mkdirs, must still copy, so the failed attempt is not remembered as done.
        new AssetCopier().copyAssetOnce(app(), "test1.sqlite", maps + "/test1.sqlite");
        maps.mkdirs();
        new AssetCopier().copyAssetOnce(app(), "test1.sqlite", maps + "/test1.sqlite");
        assertTrue(new File(maps, "test1.sqlite").length() > 0);
    }

    @Test
    public void permissionsAskedForAreThoseTheCheckFoundMissing() throws Exception {
        // Entries from index 2 on are granted except CAMERA, leaving the first two entries and
        // CAMERA ungranted; the request must still name CAMERA alone.
        List<String> granted = Arrays.asList(AppLauncher.PERMISSIONS).subList(2, AppLauncher.PERMISSIONS.length);
        shadowOf(app()).grantPermissions(granted.stream().filter(p -> !p.equals(CAMERA)).toArray(String[]::new));
        Activity start = Robolectric.buildActivity(CsAppStartActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(start).getLastRequestedPermission();
        assertEquals(Arrays.asList(CAMERA), Arrays.asList(asked.requestedPermissions));   // storage is not checked on SDK 30+
    }

    // a device short of memory: the first bitmap made from a photo does not fit
    @Implements(Bitmap.class)
    public static class LowMemoryBitmap extends ShadowLegacyBitmap {
        /**
         * The post-decrement in createBitmap means a value of 1 fails exactly the first call, then
         * drops to 0 and -1 and lets every later call through.
         */
        static int failures;

        @Implementation
        protected static Bitmap createBitmap(Bitmap src, int x, int y, int width, int height, Matrix matrix, boolean filter) {
            if (failures-- > 0) throw new OutOfMemoryError();
            return ShadowLegacyBitmap.createBitmap(src, x, y, width, height, matrix, filter);
        }
    }

    @Test
    @Config(shadows = LowMemoryBitmap.class)
    public void photoTooLargeForMemoryIsMadeSmaller() throws Exception {
        File photo = PoiEditTest.jpeg(new File(app().getCacheDir(), "big.jpg"));   // 64 x 48
        // Set right before decoding so the first scaled bitmap fails; for a 32 x 24 request the
        // asserts expect one retry at half size, 16 x 12.
        LowMemoryBitmap.failures = 1;
        Bitmap thumb = PhotoStore.decodeScaledBitmap(photo.getPath(), 32, 24, PhotoStore.SCALE_FIT);
        assertEquals(16, thumb.getWidth());
        assertEquals(12, thumb.getHeight());
    }
}
