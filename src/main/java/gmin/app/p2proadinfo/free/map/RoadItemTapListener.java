/*
 * Lets the user delete a road event by tapping its marker: a single tap with an index below the
 * map size opens a confirmation dialog anchored on the menu image view, and a RoadActionCallback
 * holding this listener and the index carries out the deletion. Long presses are consumed without
 * action.
 */
package gmin.app.p2proadinfo.free.map;

import android.app.Activity;
import android.widget.ImageView;

import gmin.app.p2proadinfo.free.R;

import java.util.HashMap;

import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

import app.backup.ConfirmDeleteDialog;
import app.backup.DbHelper;

class RoadItemTapListener implements ItemizedIconOverlay.OnItemGestureListener<OverlayItem> {
    /**
     * Package-visible so that RoadActionCallback can read the index-to-id mapping, the activity
     * and the database helper.
     */
    final HashMap idMap;
    final Activity activity;
    final DbHelper dbHelper;

    RoadItemTapListener(HashMap _idMap, Activity activity, DbHelper dbHelper) {
        idMap = _idMap;
        this.activity = activity;
        this.dbHelper = dbHelper;
    }

    @Override
    public boolean onItemSingleTapUp(int index, OverlayItem item) {
        if (idMap == null)
            return true;

        if (index >= idMap.size())
            return true;

        ConfirmDeleteDialog.showConfirmDeleteDialog((ImageView) activity.findViewById(R.id.menu_iv), "?", new RoadActionCallback(this, index), false);

        return true;
    }

    @Override
    public boolean onItemLongPress(int i, OverlayItem item) {
        return true;
    }
}
