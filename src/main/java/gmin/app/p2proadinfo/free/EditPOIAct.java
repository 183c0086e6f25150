/*
 * Lets the user edit or delete one stored point of interest whose row id arrives in the launching
 * intent's "pid" extra. onStart loads the row into the form once, fills the group button, text
 * fields, star rating and coordinates, and then starts a background task that fills the photo
 * list. From the form the user can pick a group or take a photo through child activities whose
 * results come back to onActivityResult by request code, fetch a live GPS fix into the coordinate
 * fields, or choose a star count in a dialog. OK writes the form back through PoiTable.updatePoi
 * and closes with RESULT_OK; delete, after confirmation, removes rows tied to the POI through
 * CuPhotoDao and then the POI itself. All database work shares one DbHelper created in onCreate
 * and closed in onDestroy.
 */
package gmin.app.p2proadinfo.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.List;

import app.backup.ConfirmDeleteDialog;
import app.backup.AppConfigDb;
import app.backup.PoiTable;
import app.backup.PoiGroupDao;
import app.backup.CuPhotoDao;
import app.backup.DbHelper;
import app.backup.PhotoStore;
import app.backup.ThemeUtil;
import ui.StyledDialog;

public class EditPOIAct extends Activity
{
    /**
     * Alias for the activity, used inside the anonymous listeners and runnables where this would
     * refer to the inner object.
     */
    Activity activity = this;
    /**
     * Row id of the edited POI, taken from the "pid" extra; the delete callback acts only when it
     * is not -1.
     */
    private long poiId = -1;
    private DbHelper dbHelper = null;
    /**
     * -1 means the rating has not been read yet; onStart loads it from the database only while it
     * is -1, so a rating picked in the dialog survives a stop and restart.
     */
    private int stars = -1;
    /**
     * Holds the stored coordinates; savePoi compares the text fields against this value at six
     * decimals to decide whether the user changed them.
     */
    private Location location = new Location(LocationManager.GPS_PROVIDER);
    /**
     * -1 until onStart loads the row, and onStart uses that value as its signal to fill the form;
     * the group button ignores clicks while it is -1.
     */
    long groupId = -1;
    /**
     * Set in onCreate; startGpsUpdates registers the listener on it and onDestroy unregisters from
     * it.
     */
    LocationManager locationManager = null;
    /**
     * Built in onCreate with the edit_stars_dlg layout; showStarsDialog only colours, wires and
     * shows it.
     */
    private static StyledDialog starsDialog;
    /**
     * Set when a capture with an output file starts, and cleared once any result arrives.
     */
    private Uri photoUri;
    private String photoPath;
    /**
     * Created with the activity on the main thread, so work posted to it runs on the UI thread
     * even when posted from PhotoLoadTask's background thread.
     */
    private Handler uiHandler = new Handler();
    /**
     * Created on the first GPS fix and released in onDestroy.
     */
    private ToneGenerator toneGenerator = null;

    /**
     * Loaded in onCreate and replayed on the GPS icon after each fix.
     */
    Animation blinkAnimation;

    /**
     * Deletes every file already in the app's external Pictures folder, then creates a new temp
     * file there named "photo-", random digits and ".jpg", so only the newest capture target
     * remains. The path is kept in photoPath so that onActivityResult can hand it to PhotoStore.
     */
    private File createPhotoFile() throws IOException {
        File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir.isDirectory()) {
            File[] tmpFiles = dir.listFiles();
            for (File f : tmpFiles) {
                f.delete();
            }
        } // if

        File file = File.createTempFile("photo-", ".jpg", dir);
        photoPath = file.getAbsolutePath();
        return file;
    } // createPhotoFile

    /**
     * Each fix plays a short tone, writes latitude and longitude at six decimals into the fields
     * and blinks the GPS icon. It leaves the location field untouched, so savePoi sees the edited
     * text as a change and stores the new coordinates.
     */
    final LocationListener gpsListener = new LocationListener()
    {
        @Override
        public void onLocationChanged(Location lctn)
        {
            // The tone generator is made once on the alarm stream at volume 40 and reused for
            // later fixes.
            if(toneGenerator == null)
                toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, 40);
            toneGenerator.startTone(ToneGenerator.TONE_SUP_ERROR, 30);

            final Location l = lctn;
            // The view updates are posted to the current thread's queue and run on a later pass,
            // not inside the callback.
            new Handler().post(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            ((EditText) findViewById(R.id.gps_lat_et)).setText(String.format("%.6f", l.getLatitude()));
                            ((EditText) findViewById(R.id.gps_lon_et)).setText(String.format("%.6f", l.getLongitude()));
                            findViewById(R.id.gps_btn_iv).startAnimation(blinkAnimation);
                        }
                    });
        }

        @Override
        public void onStatusChanged(String string, int i, Bundle bndl) {}

        @Override
        public void onProviderEnabled(String string) {}

        @Override
        public void onProviderDisabled(String string) {}
    };

    /**
     * If the GPS provider is off, the coordinate fields show "..." and the system location
     * settings open after 1200 ms. In either case the listener is then registered with a minimum
     * of 1 ms and 1 m between fixes, and it keeps running until onDestroy removes it. A
     * SecurityException, raised when location permission is missing, is printed and nothing else
     * happens.
     */
    private void startGpsUpdates()
    {
        // This local lookup is used only for the enabled check; the registration below goes
        // through the field set in onCreate.
        LocationManager locationManager = (LocationManager)activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        try
        {
            if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            {
                ((EditText) findViewById(R.id.gps_lat_et)).setText(String.format("..."));
                ((EditText) findViewById(R.id.gps_lon_et)).setText(String.format("..."));

                // The delay leaves the "..." placeholders on screen briefly before the settings
                // screen takes over.
                new Handler().postDelayed(
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // show alert for GPS
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                activity.startActivity(intent);
                            } // run
                        }
                        , 1200
                );

            } // if
        }
        catch (Exception ex)
        { }

        try
        {
            // Calling this again with the same listener, as repeated taps do, replaces the earlier
            // request rather than adding a second one.
            this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1,  1, gpsListener);
        }
        catch(SecurityException ex)
        {
            ex.printStackTrace();
        }
    } // startGpsUpdates

    /**
     * Writes the trimmed name, address and description, the current stars and groupId, and each
     * coordinate only when its field differs from the loaded value. Commas are turned into dots
     * before parsing, so a value shown with a decimal comma still parses. If parsing fails, that
     * column is left out and its stored value is kept.
     */
    private void savePoi()
    {
        ContentValues cv = new ContentValues();
        cv.put(getString(R.string.tc_poi_name), ((EditText)findViewById(R.id.name_et)).getText().toString().trim());
        cv.put(getString(R.string.tc_poi_address), ((EditText)findViewById(R.id.address_et)).getText().toString().trim());
        cv.put(getString(R.string.tc_poi_desc), ((EditText)findViewById(R.id.descr_et)).getText().toString().trim());
        cv.put(getString(R.string.tc_poi_stars), stars);
        cv.put(getString(R.string.tc_poi_grp), groupId);
        try
        {
            // Comparing with the six-decimal form keeps the full stored precision when the user
            // did not touch the field. For example, stored 52.1234564 shows as "52.123456"; if the
            // field still reads "52.123456" they are equal and no latitude is written.
            if(!String.format("%.6f", location.getLatitude()).equals(((EditText)findViewById(R.id.gps_lat_et)).getText().toString().replace(",", ".").trim()))
            {
                cv.put(getString(R.string.tc_poi_gpsLat), Double.parseDouble(((EditText) findViewById(R.id.gps_lat_et)).getText().toString().replace(",", ".").trim()));
            }
        }
        catch (Exception ex) { }        // ignore
        try
        {
            if(!String.format("%.6f", location.getLongitude()).equals(((EditText)findViewById(R.id.gps_lon_et)).getText().toString().replace(",", ".").trim()))
            {
                cv.put(getString(R.string.tc_poi_gpsLon), Double.parseDouble(((EditText) findViewById(R.id.gps_lon_et)).getText().toString().replace(",", ".").trim()));
            }
        }
        catch (Exception ex) { }        // ignore
        // The whole ContentValues set is applied to the row with id poiId.
        PoiTable.updatePoi(poiId, cv, getApplicationContext(), dbHelper);

        setResult(RESULT_OK);
        finish();
    } // savePoi

    /**
     * Builds one string of lit asterisks for the rating and one of gray asterisks for the rest of
     * five. For example, stars 3 gives "***" lit and "**" gray; -1 or 0 gives five gray, and any
     * value above 5 gives five lit.
     */
    private void updateStarRating()
    {
        String stars_lit = "";
        String stars_gray = "";
        for(int i = 0; i < 5; i++)
        {
            if(i < stars)
            {
                stars_lit = stars_lit + "*";
            }
            else
            {
                stars_gray = stars_gray + "*";
            }
        } // for
        ((TextView)findViewById(R.id.stars_tv)).setText(stars_lit);
        ((TextView)findViewById(R.id.stars_gray_tv)).setText(stars_gray);
    } // updateStarRating

    /**
     * Colours each of the five star views lit or gray by the current rating. It then gives each
     * one a click listener that sets the rating to that star's position, refreshes the row and
     * closes the dialog, and finally shows the dialog.
     */
    private void showStarsDialog()
    {
        starsDialog.setTitle(getString(R.string.text_StarsC));
        for(int i = 0; i < 5; i++)
        {
            TextView tv;
            int starId = -1;
            // Maps loop index 0 to 4 onto star1 to star5, the same order as the stn array below.
            switch (i)
            {
                case 0:
                {
                    starId = R.id.star1;
                    break;
                }
                case 1:
                {
                    starId = R.id.star2;
                    break;
                }
                case 2:
                {
                    starId = R.id.star3;
                    break;
                }
                case 3:
                {
                    starId = R.id.star4;
                    break;
                }
                case 4:
                {
                    starId = R.id.star5;
                    break;
                }
            } // switch i
            if(i < stars)
            {
                tv = (TextView)starsDialog.findViewById(starId);
                tv.setTextColor(ThemeUtil.getThemeColor(activity, R.attr.textColor_r7));
            }
            else
            {
                tv = (TextView)starsDialog.findViewById(starId);
                tv.setTextColor(ThemeUtil.getThemeColor(activity, R.attr.textGrayColor));
            }
        } // for

        // Listeners are set again each time the dialog opens and replace the ones from the last
        // opening.
        int[] stn = new int[]{ R.id.star1, R.id.star2, R.id.star3, R.id.star4, R.id.star5 };
        for(int i = 0; i < stn.length; i++)
        {
            int id = stn[i];
            TextView tv = (TextView)starsDialog.findViewById(id);
            tv.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    int vId = view.getId();
                    switch(vId)
                    {
                        case R.id.star1:
                        {
                            stars = 1;
                            break;
                        }
                        case R.id.star2:
                        {
                            stars = 2;
                            break;
                        }
                        case R.id.star3:
                        {
                            stars = 3;
                            break;
                        }
                        case R.id.star4:
                        {
                            stars = 4;
                            break;
                        }
                        case R.id.star5:
                        {
                            stars = 5;
                            break;
                        }
                    } // switch vId

                    // The refresh is posted so it runs after the click handling has finished.
                    new Handler().post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            updateStarRating();
                        } // run
                    });
                    starsDialog.dismiss();
                } // onClick
            }); // setOnClickListener

        } // for i

        new Handler().post(new Runnable()
        {
            @Override
            public void run()
            {
                starsDialog.show();
            } // run
        });
    } // showStarsDialog

    /**
     * Any result other than RESULT_OK drops a pending photo target and returns; this also covers a
     * cancelled group pick. Code 322993 comes from the photo button and 323454 from the group
     * button in onCreate.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode != RESULT_OK)
        {
            photoPath = null;
            photoUri = null;
            return; // <-- note: no action!
        }

        // Below Android M no file was created, so photoPath is null here. Any exception from
        // saving or revoking is swallowed, and the pending fields are still cleared afterwards.
        if(requestCode == 322993)
        {
            // ok button clicked - save photo (photo already taken and saved in the file, if it's returned
            try
            {
                PhotoStore store = new PhotoStore(activity, dbHelper);
                store.savePhoto(poiId, photoPath);
                // Withdraws the read and write grants given to camera apps when the capture
                // started.
                getApplicationContext().revokeUriPermission(photoUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            catch (Exception ex)
            {
            }

            photoPath = null;
            photoUri = null;
        }
        else if(requestCode == 323454)
        {
            // group selected
            if(!data.hasExtra("gid"))
                return; // additional failsafe
            // The group is looked up first, and its id is adopted only if a row is found for it.
            ContentValues cv = PoiGroupDao.getValuesById(data.getLongExtra("gid", -1), activity, dbHelper);
            if(cv == null)
                return; // additional failsafe

            groupId = data.getLongExtra("gid", -1);
            ((Button)findViewById(R.id.grp_btn)).setText(cv.getAsString(activity.getString(R.string.tc_grp_name)));
        } // else if
    } // onActivityResult

    /**
     * Applies the theme and layout, reads the POI id, opens the database helper and wires every
     * button. The form itself is filled in onStart, not here. Without a "pid" extra it calls
     * finish() but still goes on to wire the listeners.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ThemeUtil.applyTheme(activity);

        // requestWindowFeature has to come before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.edit_poi_act);

        if(getIntent().hasExtra("pid"))
        {
            poiId = getIntent().getLongExtra("pid", -1);
        }
        else
            finish();

        photoPath = null;
        photoUri = null;

        dbHelper = new DbHelper(getApplicationContext());

        locationManager = (LocationManager)activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

        blinkAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blink_text);
        // Reset so that the next onStart fills the form from the database.
        groupId = -1;

        findViewById(R.id.grp_btn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // -1 means the form has not been loaded yet, so there is no current group to start
                // the picker from.
                if(groupId == -1)
                    return; // failsafe: no category associated

                Intent selectGrpIntent = new Intent(activity, SelPoiGrpAct.class);
                selectGrpIntent.putExtra("md", 0);
                selectGrpIntent.putExtra("md2", 2);
                selectGrpIntent.putExtra("gid", groupId);
                selectGrpIntent.setAction(Intent.ACTION_PICK);
                // The chosen group returns to onActivityResult under code 323454.
                activity.startActivityForResult(selectGrpIntent, 323454);
                // see activity.onActivityResult()
            } // onClick
        }); // setOnClickListener

        findViewById(R.id.gps_btn_iv).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                startGpsUpdates();
            } // onClick
        }); // setOnClickListener

        findViewById(R.id.stars_ll).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showStarsDialog();
            } // onClick
        }); // setOnClickListener


        findViewById(R.id.add_photo_btn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent;
                // Below Android M the capture intent carries no output Uri, so no file is created
                // and no permissions are granted.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                {
                    intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // no permissions... no saving... simple quick method...
                }
                else
                {
                    intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    // resolveActivity returns null when no installed app can take a picture, and
                    // nothing is started.
                    if (intent.resolveActivity(getPackageManager()) == null)
                    {
                        // failsafe: no camera app available
                        return;
                    }

                    // to save the photo:
                    File photoFile = null;
                    try
                    {
                        photoFile = createPhotoFile();
                    }
                    catch (IOException ex)
                    {
                        ex.printStackTrace();
                        // Error occurred while creating the File

                    }
                    if (photoFile == null)
                    {
                        return; // failsafe
                    }

                    // The authority is the package name plus ".provider" and must match the
                    // FileProvider declared for this app, or getUriForFile throws.
                    photoUri = FileProvider.getUriForFile(activity
                            , activity.getApplicationContext().getPackageName() + ".provider"
                            , photoFile);
                    // Write and read access is granted to every activity that can handle the
                    // intent, so whichever camera app the user picks can fill the file.
                    List<ResolveInfo> resInfoList = activity.getPackageManager()
                            .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList)
                    {
                        String packageName = resolveInfo.activityInfo.packageName;

                        activity.grantUriPermission(packageName, photoUri
                                , Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } // for
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                }

                // The outcome returns to onActivityResult under code 322993.
                startActivityForResult(intent, 322993);

            } // onClick
        }); // add_photo_btn.setOnClickListener

        // arg1 carries the id of the pressed dialog button, and only ok_btn deletes. Rows tied to
        // the POI through CuPhotoDao go before the POI itself. It returns false in every case.
        Handler.Callback confirmCallback = new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message msg)
            {
                if(msg.arg1 != R.id.ok_btn)
                    return false; // not confirmed
                // delete poi
                if(poiId != -1)
                {
                    CuPhotoDao.deleteByCuId(poiId, activity, dbHelper);
                    PoiTable.deletePoi(poiId, getApplicationContext(), dbHelper);
                    setResult(RESULT_OK);
                    finish();
                }

                return false;
            } // handleMessage
        };


        findViewById(R.id.delete_btn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ConfirmDeleteDialog.showConfirmDeleteDialog(view, "?", confirmCallback, false);
            } // onClick
        });

        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                savePoi();
            } // onClick
        });

        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        // The title is left blank here and set in showStarsDialog just before the dialog opens.
        starsDialog = new StyledDialog(this, R.style.custom_dialog_style);
        starsDialog.setContentView(R.layout.edit_stars_dlg);
        ThemeUtil.applyTheme(starsDialog);

        starsDialog.setTitle("");
    } // onCreate

    /**
     * Shows the photo progress view, has PhotoStore load thumbnails for poiId into the photo_list
     * container, then hides the progress view. Both view changes go through uiHandler. The
     * returned 0 is not used.
     */
    class PhotoLoadTask extends AsyncTask<Void, Void, Integer>
    {
        String poiName = "";
        @Override
        protected Integer doInBackground(Void... voids)
        {
            PhotoStore store = new PhotoStore(activity, dbHelper);
            // PhotoStore gets uiHandler along with the container, the POI id and the POI name
            // passed to the constructor.
            store.loadThumbnails(uiHandler, (LinearLayout) findViewById(R.id.photo_list), poiId, poiName);
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    activity.findViewById(R.id.photo_progress).setVisibility(View.GONE);
                }
            });
            return 0;
        } // doInBackground

        @Override
        protected void onPreExecute()
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    activity.findViewById(R.id.photo_progress).setVisibility(View.VISIBLE);
                }
            });
        }

        public PhotoLoadTask(String poiName)
        {
            super();
            this.poiName = poiName;
        } // constructor
    } // class PhotoLoadTask

    /**
     * Stops GPS updates, releases the tone, hides the progress overlay, and dismisses the star
     * dialog if it is open so its window does not outlive the activity. The database helper is
     * closed last, before super.
     */
    @Override
    protected void onDestroy()
    {
        if(locationManager != null)
        {
            locationManager.removeUpdates(gpsListener);
        }
        if(toneGenerator != null)
            toneGenerator.release();
        findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
        if(starsDialog != null && starsDialog.isShowing())
            starsDialog.dismiss();
        if(dbHelper != null)
            dbHelper.close();
        super.onDestroy();
    } // onDestroy

    @Override
    protected void onPause()
    {
        super.onPause();
    } // onPause

    @Override
    protected void onResume()
    {
        super.onResume();

        // Hidden on every return to the foreground.
        findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
    } // onResume

    /**
     * Runs on every start, but the form is filled only while groupId is -1, which after onCreate
     * means the first start. Text typed before a trip to the camera or the group picker therefore
     * stays as it is. If the row is missing it returns before anything is loaded. The photo list
     * is reloaded on every start.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        ContentValues cv = PoiTable.getPoi(poiId, getApplicationContext(), dbHelper);
        if(cv == null)
            return; // this point should never be reached; failsafe

        if(groupId == -1)
        {
            // The group is read from the row; the button text changes only if the group row
            // exists.
            groupId = cv.getAsLong(getString(R.string.tc_poi_grp));
            ContentValues groupValues = PoiGroupDao.getValuesById(groupId, activity, dbHelper);
            if (groupValues != null)
            {
                ((Button) findViewById(R.id.grp_btn)).setText(groupValues.getAsString(activity.getString(R.string.tc_grp_name)));
            }

            ((EditText)findViewById(R.id.name_et)).setText(cv.getAsString(getString(R.string.tc_poi_name)));
            ((EditText)findViewById(R.id.address_et)).setText(cv.getAsString(getString(R.string.tc_poi_address)));
            ((EditText)findViewById(R.id.descr_et)).setText(cv.getAsString(getString(R.string.tc_poi_desc)));
            // Keeps the stored coordinates for savePoi's six-decimal comparison.
            location.setLatitude(cv.getAsDouble(getString(R.string.tc_poi_gpsLat)));
            location.setLongitude(cv.getAsDouble(getString(R.string.tc_poi_gpsLon)));
            // Stores the POI's coordinates as the last known location, as latitude, comma,
            // longitude, for example "52.1,21.0".
            AppConfigDb.setConfigValue(getApplicationContext(), getString(R.string.appCfg_lastKnownLocation)
                    , cv.getAsDouble(getString(R.string.tc_poi_gpsLat))
                            +
                            ","
                            +
                            cv.getAsDouble(getString(R.string.tc_poi_gpsLon))
            );

            ((EditText)findViewById(R.id.gps_lat_et)).setText(String.format("%.6f", location.getLatitude()));
            ((EditText)findViewById(R.id.gps_lon_et)).setText(String.format("%.6f", location.getLongitude()));
        }

        if(stars == -1)
        {
            // Loaded only while the rating is unset, so a choice made in the dialog is not
            // overwritten.
            stars = cv.getAsInteger(getString(R.string.tc_poi_stars));
        }

        updateStarRating();
        // The task gets the POI name as stored in the database, not the text currently in the name
        // field.
        PhotoLoadTask photoLoadTask = new PhotoLoadTask(cv.getAsString(getString(R.string.tc_poi_name)));
        photoLoadTask.execute();
    } // onStart

} // class EditPOIAct
