/*
 * Completes a road-event deletion once the confirm dialog answers OK: it copies the event row,
 * saves its coordinates as the last known location, deletes the row and redraws the map, reading
 * idMap, activity and dbHelper from the listener that created it.
 */
package gmin.app.p2proadinfo.free.map;

import android.content.ContentValues;
import android.os.Handler;
import android.os.Message;

import gmin.app.p2proadinfo.free.R;

import app.backup.AppConfigDb;
import app.backup.EventTable;

class RoadActionCallback implements Handler.Callback {
    final int index;
    final RoadItemTapListener listener;

    RoadActionCallback(RoadItemTapListener listener, int index) {
        this.listener = listener;
        this.index = index;
    }

    @Override
    public boolean handleMessage(Message msg) {
        int code = msg.arg1;

        switch (code) {
            case R.id.ok_btn:
                long evtId = (long) listener.idMap.get(index);
                //take a copy of event values
                ContentValues values = EventTable.getValuesById(evtId, listener.activity, listener.dbHelper);
                // The row is copied before deletion so its coordinates outlive it; a missing row
                // stops here and nothing is deleted.
                if (values == null)
                    return false;

                // Latitude is stored with longitude as "lat,lon", e.g. 52.1 and 21.0 give
                // "52.1,21.0".
                if (values.getAsDouble(listener.activity.getString(R.string.tc_event_gpsLat)) == null)
                    return false;

                //save as last known positon
                AppConfigDb.setConfigValue(listener.activity, listener.activity.getString(R.string.appCfg_lastKnownLocation),
                        values.getAsDouble(listener.activity.getString(R.string.tc_event_gpsLat)) + "," +
                                values.getAsDouble(listener.activity.getString(R.string.tc_event_gpsLon)));

                evtId = (long) listener.idMap.get(index);
                EventTable.deleteById(evtId, listener.activity, listener.dbHelper);
                ((Map4TrackOSM) listener.activity).redrawMap();
                break;
        }

        return false;
    }
}
