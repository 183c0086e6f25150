/*
 * Opens a detail dialog for a tapped point-of-interest marker: the item's overlay index is looked
 * up in idMap to get a Long id, which PoiInfoDialog receives along with a PoiActionCallback
 * wrapping this listener.
 */
package gmin.app.p2proadinfo.free.map;

import android.app.Activity;

import java.util.HashMap;

import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

import app.backup.DbHelper;

import app.download.PoiInfoDialog;

class PoiItemTapListener implements ItemizedIconOverlay.OnItemGestureListener<OverlayItem> {
    final HashMap idMap;
    final Activity activity;
    final DbHelper dbHelper;

    PoiItemTapListener(HashMap _idMap, Activity activity, DbHelper dbHelper) {
        idMap = _idMap;
        this.activity = activity;
        this.dbHelper = dbHelper;
    }

    @Override
    public boolean onItemSingleTapUp(int index, OverlayItem item) {
        if (idMap == null)
            return true;

        // Indices at or past the map size have no id, so the tap is consumed without opening a
        // dialog.
        if (index >= idMap.size()) {
            return true;
        }

        PoiInfoDialog.showPoiInfo(activity, dbHelper, "t", new PoiActionCallback(this), (Long) idMap.get(index));

        return true;
    }

    @Override
    public boolean onItemLongPress(int i, OverlayItem item) {
        return true;
    }
}
