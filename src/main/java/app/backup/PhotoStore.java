/*
 * Copies camera photos into a photo folder under the configured backup path, records each copy in
 * the photo table under a location id, builds thumbnail files and views for them, and deletes
 * files and records again. Every operation first reads the backup path from AppConfigDb and does
 * nothing when it is null or empty; the photo folder is that path plus the photo_dir string.
 * Thumbnails sit beside each photo with a "t" prefix, so photo a.jpg has thumbnail ta.jpg.
 * loadThumbnails posts its work to a handler and adds click listeners that open PhotoViewAct.
 */
package app.backup;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import gmin.app.p2proadinfo.free.PhotoViewAct;
import gmin.app.p2proadinfo.free.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class PhotoStore {
    /**
     * Database helper that the instance methods pass on to every CuPhotoDao call.
     */
    DbHelper            records;
    Activity            activity;

    public PhotoStore(Activity act, DbHelper dbh){
        // handler for the delete button: removes photo files, record and thumbnail view (created but not kept)
        new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Messages whose arg1 is not the delete button id are ignored; msg.obj must hold
                // the photo id as a Long, or the cast below fails.
                if (msg.arg1 != R.id.delete_btn) return false;

                new AppConfigDb(activity);
                String bcpPath = AppConfigDb.loadConfig(activity).getAsString(activity.getResources().getString(R.string.app_cfg_param_bcp_path));

                if(bcpPath == null) return false; // not set
                else if(bcpPath.equals("")) return false; // never set

                String photoDir = bcpPath+"/"+activity.getResources().getString(R.string.photo_dir);

                long photoId = (Long) msg.obj;
                ContentValues row = CuPhotoDao.getValuesById(photoId, activity, records);
                if (row == null) return false;

                String fn = row.getAsString(activity.getResources().getString(R.string.tc_cuphoto_fname));
                try {
                    // The photo file is deleted before its record, and the thumbnail only if it
                    // exists; if a deletion throws, the method returns without deleting the
                    // record.
                    new File(photoDir + "/" + fn).delete();
                    if (new File(photoDir + "/t" + fn).exists()) {
                        new File(photoDir + "/t" + fn).delete();
                    }
                } catch (Exception e) {
                    return false;
                }
                CuPhotoDao.deleteById(photoId, activity, records);

                // remove the thumbnail of the deleted photo
                LinearLayout photoList = (LinearLayout) activity.findViewById(R.id.photo_list);
                // Removes only the first child whose stored tag equals the photo id, which is the
                // id each TaggedImageView gets in loadThumbnails.
                for (int i = 0; i < photoList.getChildCount(); i++) {
                    View child = photoList.getChildAt(i);
                    if (child instanceof TaggedImageView && ((TaggedImageView) child).tag == photoId) {
                        photoList.removeViewAt(i);
                        break;
                    }
                }
                return false;
            }
        };
        activity                = act;
        records                 = dbh;
    }
    
/// deal with photos
    private String queryLastImagePath() {

        // Form an array specifying which columns to return.
        String[] projection = new String[]{
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
        };
        // Get the base URI for the images on external storage.
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Sorting by _id descending puts the most recently added image first, so only the first
        // row is read.
        Cursor cursor = activity.getContentResolver().query(images, projection, null,null, "_id DESC");
        // newest image first
        if (cursor.moveToFirst()) {
            int     imageId         = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
            String  imageLocation   = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            // close Cursor
            cursor.close();
            return imageLocation;
        } // no images 

        // Reached only when the query returned no rows; the cursor is closed, and null tells the
        // caller that there is no image.
        try{
            cursor.close();
        } catch (Exception e){ e.printStackTrace(); }
        return null; // no images in the cursor
    } // returns the path of the most recent image

    /**
     * Maps the EXIF orientation tag to a clockwise angle: 90, 180 or 270 for the matching tags,
     * and 0 for normal, for any other value, or when the file cannot be read.
     */
    private static int readExifRotation(String imagePath) {
        int degree = 0;
        ExifInterface exif;

        try {
            File imgFile = new File(imagePath);
            exif = new ExifInterface(imgFile.getAbsolutePath());

            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return degree;
    } // readExifRotation

    /**
     * When passed as mode_flag, the width factor is used for both axes, which keeps the aspect
     * ratio; any other value scales width and height separately.
     */
    public static int SCALE_FIT  = 1;
    public static Bitmap decodeScaledBitmap(String decodePath, int newWidth, int newHeight, int mode_flag){
        System.gc();
        Bitmap thumb = BitmapFactory.decodeFile(decodePath);
        if(thumb == null) return null; // file missing or not decodable
        boolean     recalc = true;

        int origWidth  = thumb.getWidth();
        int origHeight = thumb.getHeight();  
        float scaleWidth    = 1, scaleHeight = 1;

        // A newWidth of -1 means no scaling, so an existing thumbnail is decoded at its stored
        // size. With SCALE_FIT, a 4000x3000 photo and newWidth 200 give a factor of 0.05 on both
        // axes, so the result is 200x150 before rotation.
        if (newWidth != -1) {
            scaleWidth = ((float) newWidth) / origWidth;

            if(mode_flag == SCALE_FIT) scaleHeight = scaleWidth;
            else scaleHeight = ((float) newHeight) / origHeight;
        }

        Matrix matrix = new Matrix();

        if (newWidth != -1) matrix.postScale(scaleWidth, scaleHeight);

        // Rotation is applied after scaling, so width and height swap for 90 or 270 degrees; the
        // 4000x3000 photo rotated 90 degrees at factor 0.05 becomes 150x200.
        matrix.postRotate(readExifRotation(decodePath)); // apply EXIF orientation
        Bitmap resizedBitmap = null;
        // At most two attempts are made: if the first createBitmap throws or runs out of memory,
        // the matrix is halved (200x150 becomes 100x75) and tried again; if both fail, null is
        // returned.
        int tryCount = 2;  // retry once with halved size if creation fails
        while(recalc == true && tryCount > 0){
            System.gc();
            try{ resizedBitmap = Bitmap.createBitmap(thumb, 0, 0, origWidth, origHeight,matrix, false);
                recalc = false;
            } catch (Exception | OutOfMemoryError e){
                matrix.postScale(0.5f, 0.5f);
            }
            tryCount--;
        } // recalc

        return resizedBitmap;
    } // decodeScaledBitmap

    /**
     * Deletes the photo and thumbnail files of every record for the location id, but leaves the
     * records in place; deletion errors are swallowed so one missing file does not stop the loop.
     */
    public static void deletePhotoFiles(long locId, Context context, DbHelper record){
        File        photoFile;
        File        photoThumb;
        String      fn = "";

        /// get backup path from DB
        new AppConfigDb(context);
        ContentValues aconf = AppConfigDb.loadConfig(context);

        String bcpPath = aconf.getAsString(context.getResources().getString(R.string.app_cfg_param_bcp_path));

        if(bcpPath == null) return; // not set
        else if(bcpPath.equals("")) return; // never set
        String photoDir = bcpPath+"/"+context.getResources().getString(R.string.photo_dir);

        ArrayList<DbRow> rows = CuPhotoDao.getAllByCuId(locId, context, record);

        if (rows == null) return;

        for (DbRow row : rows) {
            fn = row.getValues().getAsString(context.getResources().getString(R.string.tc_cuphoto_fname));
            photoFile = new File(photoDir + "/" + fn);
            try {
                photoFile.delete();
            } catch (Exception e) {
            }

            photoThumb  = new File(photoDir + "/t" + fn);
            try {
                photoThumb.delete();
            } catch (Exception e) {
            }
        } // delete all files
    } // deletePhotoFiles

    /**
     * Unlike deletePhotoFiles, the id is looked up as a single photo record id, and only that
     * photo's file and thumbnail are removed; the record stays.
     */
    public static void deletePhotoFile(long locId, Activity activity, DbHelper record) {
        File        photoFile;
        File        photoThumb;
        String      fn = "";

        /// get backup path from DB
        new AppConfigDb(activity);
        ContentValues aconf = AppConfigDb.loadConfig(activity);

        String bcpPath = aconf.getAsString(activity.getResources().getString(R.string.app_cfg_param_bcp_path));

        if(bcpPath == null) return; // not set
        else if(bcpPath.equals("")) return; // never set
        
        String photoDir = bcpPath+"/"+activity.getResources().getString(R.string.photo_dir);

        ContentValues row = CuPhotoDao.getValuesById(locId, activity, record);
        if (row == null) return;
        
            fn = row.getAsString(activity.getResources().getString(R.string.tc_cuphoto_fname));
            photoFile = new File(photoDir + "/" + fn);
            try {
                photoFile.delete();
            } catch (Exception e) {
            }

            // From here photoDir holds the thumbnail path, so code after this point must not use
            // it as the folder.
            photoDir    = photoDir + "/t" + fn;
            photoThumb  = new File(photoDir);
            try {
                photoThumb.delete();
            } catch (Exception e) {
            }
    } // delete single photo file

    /**
     * Moves a photo into the photo folder and records it under locId. Below API 23 the path
     * argument is replaced by the newest MediaStore image; from API 23 on, the given pathname is
     * used.
     */
    public void savePhoto(long locId, String pathname){
        InputStream         in = null;
        OutputStream        out = null;
        File                cameraFile;
        String              fn          = "";
        String              path        = "";

        String photoPath = pathname;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M ) photoPath = queryLastImagePath();

        if(photoPath == null) return;
        if(photoPath.equals("")) return;

        try{
            cameraFile  = new File(photoPath);
            // Only the file name is kept for both the copy and the record, so a photo with the
            // same name as an earlier one overwrites that file.
            fn          = cameraFile.getName();
            path        = (cameraFile.getAbsolutePath()).replace(cameraFile.getName(), "");
        } catch (Exception e){
            return; 
        }
        
        /// get backup path from DB

        new AppConfigDb(activity);
        ContentValues aconf = AppConfigDb.loadConfig(activity);

        String bcpPath = aconf.getAsString(activity.getResources().getString(R.string.app_cfg_param_bcp_path));

        if(bcpPath == null) return; // not set
        else if(bcpPath.equals("")) return; // never set

        String photoDir = bcpPath+"/"+activity.getResources().getString(R.string.photo_dir);

        try {
            byte[] buffer = new byte[1024];
            File _file = new File(photoDir);
            // mkdirs creates the backup path and the photo folder together on first use.
            if (!_file.exists()) _file.mkdirs();

            in = new FileInputStream(photoPath);
            out = new FileOutputStream(photoDir + "/" + fn);

            int readBytes;
            while ((readBytes = in.read(buffer)) != -1) out.write(buffer, 0, readBytes);
            in.close();
            out.flush(); out.close(); out = null;

            // The source is deleted only after the copy has been flushed and closed; the insert
            // below runs only when this try block completes.
            new File(photoPath).delete();
        }
        catch (Exception e){
            try { if (in != null) in.close(); } catch (Exception e2) { }
            try { if (out != null) out.close(); } catch (Exception e2) { }
            return; // not copied: no record, the photo stays
        }

        ContentValues fdata = new ContentValues();
        fdata.put(activity.getResources().getString(R.string.tc_cuphoto_cuId), locId);
        fdata.put(activity.getResources().getString(R.string.tc_cuphoto_fname), fn);
        CuPhotoDao.insert(fdata, activity, records);


        // The passed pathname is deleted as well; from API 23 on it is the same file already
        // deleted above.
        new File(pathname).delete();
    } // save photo

    /**
     * Clears the list at once, then after 500 ms rebuilds it on the handler's thread from the
     * photo records of cuId. Both runnables go to the same handler, so the clear always runs
     * before the rebuild.
     */
    public void loadThumbnails(Handler handler, final LinearLayout photoList, final long cuId, final String cn){
        handler.post(new Runnable() {
            @Override
            public void run() {
                photoList.removeAllViews();
            }
        });
        
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
            new AppConfigDb(activity);
            ContentValues aconf = AppConfigDb.loadConfig(activity);

        String bcpPath = aconf.getAsString(activity.getResources().getString(R.string.app_cfg_param_bcp_path));

        if(bcpPath == null) return; // not set
        else if(bcpPath.equals("")) return; // never set

        String photoDir = bcpPath+"/"+activity.getResources().getString(R.string.photo_dir);

        ArrayList<DbRow> rows = CuPhotoDao.getAllByCuId(cuId, activity, records);
        String  fn;
        File    photoFile;
        File    photoThumb;
        if(rows == null) return;
        for(DbRow row: rows){
            fn = row.getValues().getAsString(activity.getResources().getString(R.string.tc_cuphoto_fname));

                photoFile = new File(photoDir + "/" + fn);

                String thumbPath = photoDir + "/t" + fn;
                photoThumb  = new File(thumbPath);

                Bitmap thumb  = null;
            // A missing thumbnail is generated from the full photo at the landscape thumbnail size
            // and written as JPEG at quality 100, so later loads decode the small file unscaled;
            // if the write fails, the decoded bitmap is still shown.
            if(!photoThumb.exists()) { 
                thumb = PhotoStore.decodeScaledBitmap(photoDir + "/" + fn, 
                                activity.getResources().getDimensionPixelSize(R.dimen.photoThumb_landWidth), 
                                activity.getResources().getDimensionPixelSize(R.dimen.photoThumb_landHeight),
                                                        PhotoStore.SCALE_FIT);

                if(thumb == null) continue ; // no file

                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(photoThumb);
                    thumb.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.flush(); out.close();
                } catch (Exception e) {
                    try { if (out != null) out.close(); } catch (Exception e2) { }
                }
            } else {
                    thumb = PhotoStore.decodeScaledBitmap(thumbPath, -1, -1, PhotoStore.SCALE_FIT);

                    if(thumb == null) continue ; // no file
            } // use existing thumbnail

            if(thumb == null) continue;

                // The record id stored in the view lets the delete handler find this thumbnail
                // again.
                final ImageView thumbImg = new TaggedImageView(activity, row.getId()); // keeps the photo id
                thumbImg.setImageBitmap(thumb);
                
                LinearLayout.LayoutParams lparams;
                    lparams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                lparams.leftMargin  = activity.getResources().getDimensionPixelSize(R.dimen.formInputEntries_marginH);
                lparams.rightMargin = 0;
                
                photoList.addView(thumbImg, lparams);

                thumbImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // show progress and open the photo viewer

                        activity.findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);

                        // create a Handler
                        Handler handler = new Handler();
                        // create a Runnable
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // create an Intent instance
                                Intent nextPreview = new Intent(activity, PhotoViewAct.class);
                                // The viewer receives the record id, the photo folder and cn;
                                // 21091 is the request code the activity gets back in
                                // onActivityResult.
                                nextPreview.putExtra("id", row.getId());
                                nextPreview.putExtra("pfd", photoDir);
                                nextPreview.putExtra("cn", cn);

                                // start the new activity
                                activity.startActivityForResult(nextPreview, 21091);

                            }
                        });
                    }
                });
                
            } // for each photo record
            photoList.invalidate();
            }
        },500);
    } // Load Thumbnails

} // PhotoStore class
