/*
 * One Robolectric test that starts the app through AppLauncher.start and checks the first screen
 * it reaches. The screen must be the route map, and the database must hold exactly one default POI
 * group. The map view must use the expected tile source, with a MapTileOverlay and at least one
 * marker. The sample archive must have been copied, non-empty, into the osmdroid folder.
 */
package gmin.app.p2proadinfo.free;

import android.app.Activity;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RobolectricTestRunner;

import app.backup.DbHelper;
import app.download.MapTileOverlay;
import gmin.app.p2proadinfo.free.map.Map4TrackOSM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherCreatesDatabaseAndOpensMap() throws Exception {
        Activity map = AppLauncher.start();
        assertTrue(map instanceof Map4TrackOSM);

        DbHelper db = new DbHelper(map);
        Cursor c = db.getReadableDatabase().query(map.getString(R.string.db_tbl_poigrp), null,
                map.getString(R.string.tc_is_default) + "=1", null, null, null, null);
        // Exactly one row has the default flag set to 1; zero rows or a duplicate both fail.
        assertEquals(1, c.getCount());
        c.close();
        db.close();

        MapView mapView = (MapView) map.findViewById(R.id.map);
        assertEquals("Mapnik", mapView.getTileProvider().getTileSource().name());
        int markers = 0;
        boolean tiles = false;
        // Markers are summed over every itemized overlay, because they may be spread across
        // several overlays.
        for (Overlay o : mapView.getOverlays()) {
            if (o instanceof MapTileOverlay) tiles = true;
            if (o instanceof ItemizedIconOverlay) markers += ((ItemizedIconOverlay<?>) o).size();
        }
        assertTrue(tiles);
        assertTrue(markers > 0);
        // the app's sample archive is put into the osmdroid folder
        assertTrue(new java.io.File(StorageUtils.getOsmdroidDir(map), "test1.sqlite").length() > 0);
    }
}
