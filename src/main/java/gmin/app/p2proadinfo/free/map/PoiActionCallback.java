/*
 * Handles messages from the POI tap listener, reading a POI id from obj and the tapped control's
 * view id from arg1. The edit control opens the POI editor for that id, while the photo control
 * opens the viewer on the POI's first stored photo, read from the photo folder under the
 * configured backup path.
 */
package gmin.app.p2proadinfo.free.map;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import gmin.app.p2proadinfo.free.EditPOIAct;
import gmin.app.p2proadinfo.free.PhotoViewAct;
import gmin.app.p2proadinfo.free.R;

import java.util.ArrayList;

import app.backup.AppConfigDb;
import app.backup.CuPhotoDao;
import app.backup.DbRow;

class PoiActionCallback implements Handler.Callback {

    final PoiItemTapListener listener;

    PoiActionCallback(PoiItemTapListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // obj must hold a boxed Long; any other type fails the cast.
        long poiId = (long) msg.obj;
        int code = msg.arg1;

        switch (code) {
            case R.id.edit_btn_iv:
                Intent intent = new Intent(listener.activity, EditPOIAct.class);
                intent.putExtra("pid", poiId);
                // Started for a result so the calling activity gets a callback when editing ends.
                listener.activity.startActivityForResult(intent, 938920);
                break;

            case R.id.photo_iv:
                String pfd = AppConfigDb.getConfigValue( listener.activity,  listener.activity.getResources().getString(R.string.app_cfg_param_bcp_path));

                // Without a configured backup path there is no photo folder, so nothing opens.
                if (pfd == null || pfd.isEmpty())
                    return false;

                if (pfd.equals(""))
                    return false;

                pfd = pfd + "/" + listener.activity.getResources().getString(R.string.photo_dir);

                // Photos are looked up by POI id; a POI with none opens nothing.
                ArrayList<DbRow> olist = CuPhotoDao.getAllByCuId(poiId,  listener.activity,  listener.dbHelper);
                if (olist == null)
                    return false;

                if (olist.size() == 0)
                    return false;

                DbRow photo = olist.get(0);
                Intent photoIntent = new Intent( listener.activity, PhotoViewAct.class);
                photoIntent.putExtra("id", photo.getId());
                photoIntent.putExtra("pfd", pfd);
                photoIntent.putExtra("cn", "");
                listener.activity.startActivity(photoIntent);
        }

        // Always returns false, so the handler's own handleMessage also runs after this callback.
        return false;
    }
}
