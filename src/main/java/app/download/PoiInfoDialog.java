/*
 * Shows a POI's details in a dialog and reports which control the user tapped. showPoiInfo loads
 * the POI row for its name and star rating, looks for a photo thumbnail under the configured
 * backup directory, and wires four views to sendPoiClickAndDismiss. That method posts a Message
 * carrying the tapped view's id and the POI id to the caller's Handler.Callback and closes the
 * dialog. The dialog lives in a static field that each showPoiInfo call replaces.
 */
package app.download;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.backup.AppConfigDb;
import app.backup.CuPhotoDao;
import app.backup.DbHelper;
import app.backup.DbRow;
import app.backup.PoiTable;
import app.backup.ThemeUtil;

import gmin.app.p2proadinfo.free.R;

import java.io.File;
import java.util.ArrayList;

public class PoiInfoDialog {

    /**
     * Most recently created dialog; the click listeners read this field when tapped rather than a
     * reference captured at creation.
     */
    static Dialog dialog;


    /**
     * Posts through a new Handler bound to the calling thread's Looper, so the callback runs after
     * dismiss; msg.arg1 holds the view id, which is how the receiver tells the four controls
     * apart, and msg.obj holds the POI id as a Long. Always returns true.
     */
    public static boolean sendPoiClickAndDismiss(View v, Dialog dialog
            , Handler.Callback callback
            , long poiId
    ) {
        Handler handler = new Handler(callback);
        Message msg = new Message();
        msg.arg1 = v.getId();
        msg.obj = poiId;
        handler.sendMessage(msg);
        dialog.dismiss();
        return true;
    }
    public static void showPoiInfo(Context context, DbHelper dbHelper
                , String poiName
                , Handler.Callback callback
                , long poiId
    ) {
        if (context == null || dbHelper == null || callback == null) {
            return;
        }
        dialog = new Dialog(context);
        dialog.setContentView(R.layout.marker_poi_info);
        dialog.setTitle(poiName);

        ThemeUtil.applyTheme(dialog);

        // Hides the platform title view; any failure here, such as the view not being found, is
        // ignored.
        try {
            TextView dtl = dialog.findViewById(android.R.id.title);
            dtl.setVisibility(View.GONE);
        }catch (Exception ignored){}

        dialog.setCancelable(true);
        ContentValues poiData = PoiTable.getPoi(poiId, context, dbHelper);
        int stars_num = poiData.getAsInteger(context.getString(R.string.tc_poi_stars));
        String stars = "";
        String stars_gray = "";
        // Splits five star slots into filled and gray strings: a rating of 3 gives "***" and "**",
        // and any rating above 5 fills all five.
        for (int i = 0; i < 5; i++) {
            if (i < stars_num) {
                stars = stars+"*";
            }else {
                stars_gray = stars_gray+"*";
            }
        }
        TextView tv_stars = dialog.findViewById(R.id.stars_tv);
        tv_stars.setText(stars);
        TextView tv_stars_gray = dialog.findViewById(R.id.stars_gray_tv);
        tv_stars_gray.setText(stars_gray);



        new AppConfigDb(context);
        ContentValues ac = AppConfigDb.loadConfig(context);
        String bcpPath = ac.getAsString(context.getString(R.string.app_cfg_param_bcp_path));
        // Photos are looked up only when a backup path is configured, inside its photo
        // subdirectory.
        if (bcpPath != null && !bcpPath.isEmpty()) {
            String photoDf = context.getString(R.string.photo_dir);
            String bcpPhotoPath = bcpPath + "/" + photoDf;
            ArrayList<DbRow> list = CuPhotoDao.getAllByCuId(poiId, context, dbHelper);

            if (list != null) {
                // show the thumbnail of the first photo that can be decoded
                for (DbRow photoDbRow : list) {
                    ContentValues photoData = photoDbRow.getValues();
                    String photoFName = photoData.getAsString(context.getString(R.string.tc_cuphoto_fname));
                    File f = new File(bcpPhotoPath + "/" + photoFName);
                    {
                        // Decodes the thumbnail, whose name is the photo file name prefixed with
                        // "t"; the first one that decodes is shown and made visible, otherwise the
                        // image view keeps its layout state.
                        Bitmap mBitmap = BitmapFactory.decodeFile(bcpPhotoPath + "/t" + photoFName);
                        if (mBitmap != null) {
                            ((ImageView) dialog.findViewById(R.id.photo_iv)).setImageBitmap(mBitmap);
                            ((ImageView) dialog.findViewById(R.id.photo_iv)).setVisibility(View.VISIBLE);
                            break;
                        }
                    }
                }
            }
        }
        ((TextView) dialog.findViewById(R.id.name_tv)).setText(poiData.getAsString(context.getString(R.string.tc_poi_name)));

        ((ImageView) dialog.findViewById(R.id.photo_iv)).setOnClickListener(new View.OnClickListener() {
            // All four controls route through the same path; only the view id in the message
            // differs.
            @Override
            public void onClick(View v) {
                sendPoiClickAndDismiss(v, dialog, callback, poiId);
            }
        });

        ((LinearLayout)dialog.findViewById(R.id.play_audio_btn_ll)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPoiClickAndDismiss(v, dialog, callback, poiId);
            }
        });

        ((ImageView)dialog.findViewById(R.id.edit_btn_iv)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPoiClickAndDismiss(v, dialog, callback, poiId);
            }
        });

        ((ImageView)dialog.findViewById(R.id.close_btn_iv)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPoiClickAndDismiss(v, dialog, callback, poiId);
            }
        });

        dialog.show();
    }
}
