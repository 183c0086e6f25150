/*
 * Shows an osmdroid MapView in one of three modes picked once in onCreate from the "am" extra: 1
 * is a live map that follows GPS fixes and draws a target, a loaded route, POI and road markers
 * and a distance meter, while 2 and 3 drive tile downloads for a route or for the visible screen
 * area through TileDownloaderService4Path2 and TileDownloaderService4Screen2. In modes 2 and 3
 * onStart first gets an archive from SelZipArchiveAct and then sends the matching service an INIT
 * intent. After that, the play/stop panel sends RUN, PAUSE or STOP, and progress comes back as
 * local broadcasts handled by pathReceiver and screenReceiver. In mode 1 redrawMap rebuilds the
 * overlays in a fixed order, and the location listener refreshes markers on each fix while
 * tracking is on. Many fields are shared between these callbacks, notably mode, mapScale,
 * zoomHoldUntil, the static routePoints and trackPoints lists, and overlayMarkers, which backs the
 * current marker overlay.
 */
package gmin.app.p2proadinfo.free.map;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.backup.AddItemDialog;
import app.backup.AppConfigDb;
import app.backup.AssetCopier;
import app.backup.ConfirmDeleteDialog;
import app.backup.DbHelper;
import app.backup.PermissionHelper;
import app.backup.ThemeUtil;

import helper.StorageCheck;
import ui.StyledDialog;

import org.osmdroid.api.IGeoPoint;

import app.download.AreaBounds;
import app.download.ColorsDialog;
import app.download.LocationProvider;
import app.download.MapOptionsDialog;
import app.download.TileSourceInfo;
import app.download.MapTileOverlay;
import app.download.MapnikTileSource;
import app.download.PointListStore;
import app.download.RotatedImageView;
import app.download.SqliteTileCache;
import app.download.TrackPoint;

import gmin.app.p2proadinfo.free.R;
import gmin.app.p2proadinfo.free.ScanListAct;
import gmin.app.p2proadinfo.free.SelZipArchiveAct;
import gmin.app.p2proadinfo.free.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.events.MapAdapter;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.PathOverlay;

import androidx.core.content.ContextCompat;
import sound.BeepPlayer;
import storage.StorageAccessHelper;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;

public class Map4TrackOSM extends Activity {
    public static final String INTENT_MAPTRIP_STATE = "mts";

    /**
     * Target display switch: 1 shows the target marker, bearing arrow and distance bar, 0 hides
     * them. It is toggled from the options dialog, persisted as appCfg_targetOnMapEnabled,
     * reloaded from there in mode 1 by onCreate, and set to 0 when the user confirms deleting the
     * target.
     */
    private int targetOnMap = 1;
    Activity activity = this;
    Handler handler = new Handler();

    int stashedIndex = 0;
    /**
     * Preset zoom levels behind the zoom_l, zoom_m and zoom_h option buttons; the low level is
     * also the starting zoom set in onCreate and by setupModeUi in mode 1.
     */
    int zoomLowLevel = 13;
    int zoomMidLevel = 15;
    int zoomHighLevel = 17;
    int currentZoom = zoomLowLevel;
    /**
     * 1 is the live map, 2 the route download and 3 the screen-area download. It is read from the
     * "am" extra in onCreate, where any value other than 2 or 3 leaves 1, and most handlers test
     * it to decide which views and overlays apply.
     */
    private int mode = 1;
    private boolean trackMyLocation = false;
    TileSourceInfo mapProfile = null;
    /**
     * True while a download runs. The play/stop panel flips it, and while it is set the map has
     * multi-touch, clicks, long clicks and its touch delegate turned off, so the view cannot be
     * moved.
     */
    boolean touchLocked = false;
    /**
     * Index into trackPoints of the route point the path downloader last reported in the "pi"
     * extra; pathReceiver skips -1 and any value past the end of trackPoints before placing the
     * progress marker there.
     */
    int currentTrackIndex = 0;
    /**
     * Progress value from the "di" extra, shown through MapOverlayHelper.formatDistance as a
     * number with a unit; -1 is shown as " ?".
     */
    int doneCount = 0;
    /**
     * When 1 and a target is shown, each GPS fix plays BeepPlayer with the current target
     * distance. It is persisted as appCfg_targetDistanceBeep and toggled by tapping the target bar
     * while the meter is off.
     */
    private int targetBeepEnabled = 1;
    /**
     * Unit code handed to every formatDistance and updateSpeedDisplay call; 1 makes the speed
     * label read "mph", any other value "km/h". StartupTask and onResume reload it from config.
     */
    int distanceUnit = 0;

    /**
     * Set once the archive picker returns RESULT_OK; until it is true and an archive path is
     * stored, onStart in modes 2 and 3 sends the user to the picker instead of starting a service.
     */
    boolean zipSelected = false;
    /**
     * Archive id from the picker's "ari" or "wai" extra, -1 for none. It is passed to the services
     * and used by StartupTask to center on the archive area. When it is -1 and downloadSetting is
     * 2, a newly started screen download draws its own outline.
     */
    long archiveId = -1;
    /**
     * Keeps the archive picker from being opened twice: onStart tests it before launching the
     * picker and sets it just before startActivityForResult.
     */
    private boolean zipPickerOpen = false;

    /**
     * Last rectangle drawn by drawBoundingBox; earlier rectangles stay on the map as separate
     * PathOverlay objects until drawRoute or the route toggle removes every PathOverlay.
     */
    PathOverlay areaOutline = null;
    /**
     * Backing list of markerOverlay. updateLocationMarkers and updateTrackPositionMarker empty it
     * through markerOverlay.removeAllItems, because the overlay is built on this same list, and
     * then add markers so that the target ends at index 0, the bearing arrow at 1 and the current
     * location after them.
     */
    ArrayList<OverlayItem> overlayMarkers = new ArrayList<OverlayItem>();

    OverlayItem currentMarker = null;
    OverlayItem targetBearingMarker = null;
    OverlayItem targetMarker = null;
    /**
     * Position of the target marker inside overlayMarkers: 0 when the last rebuild added a target,
     * -1 otherwise. The tap listener compares the tapped index with it to choose between the
     * delete-target dialog and the add-item dialog.
     */
    int targetMarkerIndex = -1;
    /**
     * Copy of the newest GPS fix, filled with set() so the same object is reused. It is null until
     * the first fix, and in that case redrawMap places markers at the map center saved by onPause
     * instead.
     */
    Location lastLocation = null;

    /**
     * Route loaded from the serKML1_fileName file by PointListStore. Because it is static, the
     * list outlives a single activity instance within the process, including the
     * finish-and-restart that follows the settings screen.
     */
    static ArrayList<TrackPoint> routePoints = new ArrayList<TrackPoint>();
    /**
     * Rebuilt by drawRoute with one entry per route point in the same order, so the "pi" index
     * reported by the path downloader and the progress bar maximum both count these entries.
     */
    static ArrayList<app.backup.GeoPoint> trackPoints = new ArrayList<app.backup.GeoPoint>();

    ItemizedIconOverlay<OverlayItem> markerOverlay;
    ItemizedIconOverlay<OverlayItem> poiOverlay;

    /**
     * 1 lets each GPS fix call RouteAnalyzer.zoomToTurnAngle; persisted as appCfg_autoZoomEnabled
     * and read in onCreate and StartupTask.
     */
    int autoZoomEnabled = 0;

    /**
     * Touch delegate taken off the MapView when a download locks the map and put back when it is
     * unlocked; being static, it is shared by all instances.
     */
    static TouchDelegate savedTouchDelegate = null;
    float bearing;

    /**
     * Route index found nearest to the previous fix. It is fed back as the start of the next
     * RouteAnalyzer.findNearestPointIndex search, and -1 means no match, which skips auto zoom.
     */
    static int nearestIndex = 0;
    static long speedTapHoldUntil = 0;
    /**
     * Stays -1 unless zoomToTurnAngle adjusted the zoom on the latest fix. updateLocationMarkers
     * recenters on the fix only when it is -1 or auto zoom is off, so the view chosen by
     * zoomToTurnAngle is left alone.
     */
    static int zoomMatchIndex = -1;

    /**
     * Makes onStart send the INIT intent and the first progress broadcast only once per instance,
     * although onStart runs on every return to the screen and is also called from
     * onActivityResult.
     */
    boolean zipLoaded = false;

    /**
     * Id maps and item lists handed to MapOverlayHelper.updateMapMarkers together with a DbHelper,
     * which fill the POI and road overlays.
     */
    HashMap<Integer, Long> poiMarkerIds = new HashMap<Integer, Long>();

    ArrayList<OverlayItem> roadItems = null;
    ItemizedIconOverlay<OverlayItem> roadOverlay = null;

    ArrayList<OverlayItem> poiItems;
    HashMap<Integer, Long> roadMarkerIds = new HashMap<Integer, Long>();

    DefaultResourceProxyImpl resourceProxy;
    /**
     * Overlay that draws nothing and only reacts to gestures. It is created in mode 1 only, and
     * redrawMap adds it again right after the tile overlay each time it rebuilds the overlay list.
     */
    Overlay gestureOverlay = null;
    private MapView mapView;
    private MapController mapController;

    private int routeVisible = 0;
    LocationManager locationManager = null;
    /**
     * Time in milliseconds before which GPS fixes neither recenter the map nor auto zoom.
     * Scrolling, the zoom buttons and the preset zoom buttons push it 10000 ms ahead, so the
     * user's own view is kept for ten seconds.
     */
    long zoomHoldUntil = 0;
    /**
     * Scale applied to the MapView with setScaleX/Y; the options button cycles 1 to 2, 2 to 4 and
     * anything else back to 2. Marker sizes use the plain, _m or _l dimension for 1, 2 or other
     * values, and the route width is divided by 1.6 at scale 2 and by 2.3 at other scales above 1.
     */
    float mapScale = 2;
    private static AppConfigDb configDb;

    /**
     * Download choice from the picker: -1 none, 1 reload, 2 download or extend. It is sent as
     * "mddm" to the route service and as "dssm" to the screen service.
     */
    private int downloadSetting = -1;
    /**
     * While true, redrawMap skips updateMapMarkers; StartupTask resets it to false on every start.
     */
    private boolean poiHidden = false;

    /**
     * Distance meter. While it is on, the target bar shows measuredDistance, built from
     * Location.distanceTo (meters) and truncated to int at each addition by the compound +=, in
     * place of the target distance. measureStart holds the previous fix, and null means the next
     * fix becomes the new start.
     */
    private boolean distanceMeasuring = false;
    private int measuredDistance = 0;
    Location measureStart = new Location(LocationManager.GPS_PROVIDER);

    public Map4TrackOSM() {
        System.currentTimeMillis();
    }

    /**
     * Modal spinner shown in mode 3 after an archive is chosen. It is created on first need;
     * ".uwdt" broadcasts set its text and color, and ".cwd" dismisses it.
     */
    StyledDialog waitDialog = null;
    Handler mainHandler = new Handler();
    /**
     * Set when a ".dl.si" broadcast reports status 3; onDestroy then sends the screen service one
     * more ACTION_STOP.
     */
    boolean downloadStopped = false;

    /**
     * Returns true when, on API 23 or later, the app may not write system settings; it then opens
     * the system screen that grants this, and callers skip their brightness change. false means
     * Settings.System writes may go ahead now.
     */
    private boolean ensureWriteSettingsPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(getApplicationContext())) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                        Uri.parse("package:" + getPackageName()));
                startActivity(intent);
                return true;
            }
        }
        return false;
    }

    /**
     * Shows "Auto" with a check icon when the system brightness mode is automatic; otherwise it
     * shows the manual level as a percentage of 255 with no icon.
     */
    private void updateBrightnessLabel() {
        if (Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
            ((TextView) findViewById(R.id.br_auto_lbl)).setText("Auto");
            ((ImageView) findViewById(R.id.br_auto_cb)).setImageResource(R.drawable.ic_ok);
        } else {
            int level = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 1);
            // Integer division truncates: a level of 128 gives 12800 / 255 = 50, shown as "50%",
            // and 255 gives 100.
            int percent = (level * 100) / 255;
            ((TextView) findViewById(R.id.br_auto_lbl)).setText(percent + "%");
            ((ImageView) findViewById(R.id.br_auto_cb)).setImageResource(0);
        }
    }

    /**
     * These views are styled only in mode 1. Night colors use grey text on a faint white backing
     * (alpha 0x27); day colors use white text on a darker black backing (alpha 0x52).
     */
    private void applyDayNightColors(boolean isNightMode) {
        if (mode != 1) return;
        if (isNightMode) {
            ((TextView) findViewById(R.id.currSpeed_tv)).setTextColor(0xFFBBBBBB);
            ((TextView) findViewById(R.id.currSpeedKmh_tv)).setTextColor(0xFFBBBBBB);
            ((TextView) findViewById(R.id.targetDistance_tv)).setTextColor(0xFFBBBBBB);
            ((TextView) findViewById(R.id.distanceUnit_tv)).setTextColor(0xFFBBBBBB);
            ((ImageView) findViewById(R.id.distanceBeep_iv)).setImageResource(R.drawable.ic_audio_gray);
            ((LinearLayout) findViewById(R.id.speedInfo_ll)).setBackgroundColor(0x27FFFFFF);
            ((LinearLayout) findViewById(R.id.targetDistanceInfo_ll)).setBackgroundColor(0x27FFFFFF);
            ((LinearLayout) findViewById(R.id.menu_btn_ll)).setBackgroundColor(0x27FFFFFF);
            ((ImageView) findViewById(R.id.zoom_minus_iv)).setBackgroundColor(0x27FFFFFF);
            ((ImageView) findViewById(R.id.zoom_plus_iv)).setBackgroundColor(0x27FFFFFF);
        } else {
            ((TextView) findViewById(R.id.currSpeed_tv)).setTextColor(Color.WHITE);
            ((TextView) findViewById(R.id.currSpeedKmh_tv)).setTextColor(Color.WHITE);
            ((TextView) findViewById(R.id.targetDistance_tv)).setTextColor(Color.WHITE);
            ((TextView) findViewById(R.id.distanceUnit_tv)).setTextColor(Color.WHITE);
            ((ImageView) findViewById(R.id.distanceBeep_iv)).setImageResource(R.drawable.ic_audio);
            ((LinearLayout) findViewById(R.id.speedInfo_ll)).setBackgroundColor(0x52000000);
            ((LinearLayout) findViewById(R.id.targetDistanceInfo_ll)).setBackgroundColor(0x52000000);
            ((LinearLayout) findViewById(R.id.menu_btn_ll)).setBackgroundColor(0x52000000);
            ((ImageView) findViewById(R.id.zoom_minus_iv)).setBackgroundColor(0x52000000);
            ((ImageView) findViewById(R.id.zoom_plus_iv)).setBackgroundColor(0x52000000);
        }
    }

    /**
     * Switches the download panel between running and idle. While running, the archive name is
     * disabled and the spinner shows, and the button shows pause in mode 2, whose unlock branch
     * sends ACTION_PAUSE, or stop in mode 3, whose unlock branch sends ACTION_STOP. When idle it
     * goes back to play.
     */
    private void setDownloadRunning(boolean running) {
        onDownloadStateChange();
        if (running) {
            ((TextView) findViewById(R.id.mapzip_name_tv)).setEnabled(false);
            ((ProgressBar) findViewById(R.id.running_circle_progress)).setVisibility(View.VISIBLE);
            if (mode == 2) {
                ((ImageView) findViewById(R.id.playStop_iv)).setImageResource(R.drawable.ic_pause_white);
            } else if (mode == 3) {
                ((ImageView) findViewById(R.id.playStop_iv)).setImageResource(R.drawable.ic_stop_white);
            }
        } else {
            ((TextView) findViewById(R.id.mapzip_name_tv)).setEnabled(true);
            ((ProgressBar) findViewById(R.id.running_circle_progress)).setVisibility(View.GONE);
            if (mode == 2 || mode == 3) {
                ((ImageView) findViewById(R.id.playStop_iv)).setImageResource(R.drawable.ic_play_white);
            }
        }
    }

    private void onDownloadStateChange() {
    }

    // receives progress of the screen area download (mode 3) and zoom/center requests
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each action is the package name plus a suffix. The zoom and center branches have no
            // return and fall through to the later tests, which cannot match the same action.
            if (intent.getAction().equals(getApplicationContext().getPackageName() + ".dl.zoom")) {
                if (intent.hasExtra("zoom")) {
                    currentZoom = intent.getIntExtra("zoom", 10);
                    mapView.getController().setZoom(currentZoom);
                }
            }
            if (intent.getAction().equals(getApplicationContext().getPackageName() + ".dl.center")) {
                if (intent.hasExtra("lat") && intent.hasExtra("lon")) {
                    // A Location is built only to use the GeoPoint(Location) constructor for the
                    // new center.
                    Location centerPoint = new Location(LocationManager.GPS_PROVIDER);
                    centerPoint.setLatitude(intent.getDoubleExtra("lat", 0));
                    centerPoint.setLongitude(intent.getDoubleExtra("lon", 0));
                    mapView.getController().setCenter(new GeoPoint(centerPoint));
                }
            }
            // Updates the wait dialog's text and color. When the text equals the
            // not-enough-free-space message, the spinner is hidden, an OK button appears and the
            // dialog becomes cancelable, because it was created non-cancelable and would otherwise
            // stay on screen.
            if (intent.getAction().equals(getApplicationContext().getPackageName() + ".uwdt")) {
                if (waitDialog != null && waitDialog.isShowing()) {
                    if (intent.hasExtra("tc")) {
                        ((TextView) waitDialog.findViewById(R.id.msg_tv)).setTextColor(intent.getIntExtra("tc", 0xFFEEEEEE));
                    }
                    if (intent.hasExtra("ut")) {
                        ((TextView) waitDialog.findViewById(R.id.msg_tv)).setText(intent.getStringExtra("ut"));
                        if (intent.getStringExtra("ut").equals(context.getString(R.string.text_Error_NotEnoughtFreespaceSD))) {
                            ((ProgressBar) waitDialog.findViewById(R.id.pb1)).setVisibility(View.GONE);
                            waitDialog.findViewById(R.id.ok_btn).setVisibility(View.VISIBLE);
                            waitDialog.setCancelable(true);
                            waitDialog.findViewById(R.id.ok_btn).setOnClickListener(
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            waitDialog.dismiss();
                                        }
                                    });
                        }
                    }
                }
                return;
            }
            if (intent.getAction().equals(getApplicationContext().getPackageName() + ".cwd")) {
                if (waitDialog != null && waitDialog.isShowing()) {
                    waitDialog.dismiss();
                }
                return;
            }
            // Draws one outline per AreaBounds, passing the top-right corner first and the
            // bottom-left second, the order drawBoundingBox expects.
            if (intent.getAction().equals(getApplicationContext().getPackageName() + ".dl.dar")) {
                if (intent.hasExtra("dar")) {
                    ArrayList<AreaBounds> areaBoundsList = intent.getParcelableArrayListExtra("dar");
                    for (AreaBounds bounds : areaBoundsList) {
                        drawBoundingBox(
                                new GeoPoint(bounds.topRightLat, bounds.topRightLon),
                                new GeoPoint(bounds.bottomLeftLat, bounds.bottomLeftLon));
                    }
                }
                return;
            }
            // Screen-download status: "mx" is the bar maximum, "di" the progress, "fi" the failure
            // count and "st" the state. The UI work is posted to handler. State 3 marks the
            // download stopped and idle; any other state, including a missing one, marks it
            // running.
            if (intent.getAction().equals(getApplicationContext().getPackageName() + ".dl.si")) {
                if (intent.hasExtra("mx") && intent.hasExtra("di")) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ((ProgressBar) findViewById(R.id.prepare_h_progress)).setMax(intent.getIntExtra("mx", 99999));
                            ((ProgressBar) findViewById(R.id.prepare_h_progress)).setProgress(intent.getIntExtra("di", -1));
                            ((TextView) findViewById(R.id.progres_text_tv)).setText(intent.getIntExtra("di", 0) + " / " + intent.getIntExtra("mx", 0));
                            // The failure line is shown only for a positive count and hidden
                            // otherwise.
                            int fi = intent.getIntExtra("fi", 0);
                            if (fi > 0) {
                                ((TextView) findViewById(R.id.errors_text_tv)).setText(activity.getString(R.string.text_Error) + ":  " + fi);
                                ((TextView) findViewById(R.id.errors_text_tv)).setVisibility(View.VISIBLE);
                            } else {
                                ((TextView) findViewById(R.id.errors_text_tv)).setVisibility(View.GONE);
                            }
                            if (intent.getIntExtra("st", -1) == 3) {
                                downloadStopped = true;
                                setDownloadRunning(false);
                            } else {
                                setDownloadRunning(true);
                            }
                            // update size info
                            Environment.getExternalStorageDirectory().getAbsolutePath();
                            // The archive label is refreshed with the file's current size, read
                            // again on each broadcast from the osmdroid base path; a missing file
                            // shows size 0.
                            String currZipName = AppConfigDb.getConfigValue(activity, activity.getString(R.string.appCfg_currZipPath4download));
                            File zipFile = new File(OpenStreetMapTileProviderConstants.getBasePath().getPath() + File.separator + currZipName);
                            long zipSize = 0;
                            if (zipFile.exists()) {
                                zipSize = zipFile.length();
                            }
                            ((TextView) findViewById(R.id.mapzip_name_tv)).setText(currZipName + " " + Formatter.formatShortFileSize(activity, zipSize));
                        }
                    });
                }
            }
        }
    };

    // receives progress of the route download (mode 2) and zoom/center requests
    private BroadcastReceiver pathReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(getApplicationContext().getPackageName() + ".dl.zoom")) {
                if (intent.hasExtra("zoom")) {
                    currentZoom = intent.getIntExtra("zoom", 10);
                    mapView.getController().setZoom(currentZoom);
                }
            }
            if (intent.getAction().equals(getApplicationContext().getPackageName() + ".dl.center")) {
                if (intent.hasExtra("lat") && intent.hasExtra("lon")) {
                    Location centerPoint = new Location(LocationManager.GPS_PROVIDER);
                    centerPoint.setLatitude(intent.getDoubleExtra("lat", 0));
                    centerPoint.setLongitude(intent.getDoubleExtra("lon", 0));
                    mapView.getController().setCenter(new GeoPoint(centerPoint));
                }
            }
            // Only route-progress broadcasts go past this point. "pi" is the current track index
            // and "di" the progress value; a missing extra keeps the previous field value.
            if (!intent.getAction().equals(getApplicationContext().getPackageName() + ".dl.pi")) return;
            if (intent.hasExtra("pi")) {
                currentTrackIndex = intent.getIntExtra("pi", -1);
            }
            if (intent.hasExtra("di")) {
                doneCount = intent.getIntExtra("di", -1);
            }
            // Both guards keep updateTrackPositionMarker, which indexes trackPoints directly,
            // inside the list. Before drawRoute has filled trackPoints every index fails the
            // second test.
            if (currentTrackIndex == -1) return;
            if (currentTrackIndex >= trackPoints.size()) return;
            updateTrackPositionMarker();
            // Copied into finals because the posted runnable runs later, when the fields may
            // already hold the next broadcast's values.
            final int pi = currentTrackIndex;
            String doneText = " ?";
            if (doneCount != -1) {
                // A doneCount of -1 keeps " ?"; any other value is formatted as a number and a
                // unit joined by a space, and a malformed result also keeps " ?".
                final String[] ds = MapOverlayHelper.formatDistance(doneCount, distanceUnit);
                if (ds != null && ds.length == 2) {
                    doneText = ds[0] + " " + ds[1];
                }
            }
            final String doneTextFinal = doneText;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    mapView.invalidate();
                    ((ProgressBar) findViewById(R.id.prepare_h_progress)).setProgress(pi);
                    ((TextView) findViewById(R.id.progres_text_tv)).setText(" " + doneTextFinal);
                    int fi = intent.getIntExtra("fi", 0);
                    if (fi > 0) {
                        ((TextView) findViewById(R.id.errors_text_tv)).setText(activity.getString(R.string.text_Error) + ":  " + fi);
                        ((TextView) findViewById(R.id.errors_text_tv)).setVisibility(View.VISIBLE);
                    } else {
                        ((TextView) findViewById(R.id.errors_text_tv)).setVisibility(View.GONE);
                    }
                    // State 3 means the service has stopped, so the panel returns to idle; other
                    // states leave it as the play/stop click set it.
                    if (intent.hasExtra("st")) {
                        if (intent.getIntExtra("st", -1) == 3) {
                            setDownloadRunning(false);
                        }
                    }
                    // At index 0 the size line is not refreshed; the first broadcast, sent by
                    // onStart after INIT, carries index 0 unless "sfi" chose another start.
                    if (currentTrackIndex == 0) return;
                    Environment.getExternalStorageDirectory().getAbsolutePath();
                    String currZipName = AppConfigDb.getConfigValue(activity, activity.getString(R.string.appCfg_currZipPath4download));
                    File zipFile = new File(OpenStreetMapTileProviderConstants.getBasePath().getPath() + File.separator + currZipName);
                    long zipSize = 0;
                    if (zipFile.exists()) {
                        zipSize = zipFile.length();
                    }
                    ((TextView) findViewById(R.id.mapzip_name_tv)).setText(currZipName.substring(currZipName.lastIndexOf("/") + 1) + " " + Formatter.formatShortFileSize(activity, zipSize));
                }
            });
        }
    };

    /**
     * Draws a closed rectangle from two opposite corners, where gpRectTop is the north-east corner
     * and gpRectBottom the south-west one. Each call adds a new PathOverlay with a 9 px blue
     * stroke at alpha 65 and posts a repaint.
     */
    private void drawBoundingBox(IGeoPoint gpRectTop, IGeoPoint gpRectBottom) {
        if (mapView == null) return;
        areaOutline = new PathOverlay(Color.BLUE, this);
        Paint paint = areaOutline.getPaint();
        float strokeSize = 9;
        paint.setStrokeWidth(strokeSize);
        paint.setAlpha(65);
        paint.setStyle(Paint.Style.STROKE);
        areaOutline.setPaint(paint);

        // The two missing corners mix the coordinates: top-left takes the top latitude with the
        // west longitude, and bottom-right the bottom latitude with the east longitude. Adding
        // top-left again at the end closes the path.
        GeoPoint topLeft = new GeoPoint(gpRectTop.getLatitude(), gpRectBottom.getLongitude());
        areaOutline.addPoint(topLeft);
        GeoPoint topRight = new GeoPoint(gpRectTop.getLatitude(), gpRectTop.getLongitude());
        areaOutline.addPoint(topRight);
        GeoPoint bottomRight = new GeoPoint(gpRectBottom.getLatitude(), gpRectTop.getLongitude());
        areaOutline.addPoint(bottomRight);
        GeoPoint bottomLeft = new GeoPoint(gpRectBottom.getLatitude(), gpRectBottom.getLongitude());
        areaOutline.addPoint(bottomLeft);
        areaOutline.addPoint(topLeft);

        mapView.getOverlays().add(areaOutline);
        handler.post(new Runnable() {
            @Override
            public void run() {
                mapView.invalidate();
            }
        });
    }

    /**
     * Draws the route as PathOverlay segments and rebuilds trackPoints from it. In mode 1 nothing
     * happens while the route is hidden. Every existing PathOverlay is removed first, and that
     * includes outlines from drawBoundingBox.
     */
    private void drawRoute(ArrayList<TrackPoint> route) {
        if (mode == 1) {
            if (routeVisible == 0) return;
        }

        if (mapView == null) return;

        if (route == null) return;

        // remove old routes
        Object[] ovrlArr = mapView.getOverlays().toArray();
        for (Object f : ovrlArr) {
            if (f instanceof PathOverlay) {
                mapView.getOverlays().remove(f);
            }
        }

        SharedPreferences pref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        int currColMode = pref.getInt(getString(R.string.appShPref_mapColorModeID), 1);
        // Line color is red by default and yellow for the night color modes 3 and 4. It is then
        // replaced by the configured day or dark color, and if that setting is missing or not a
        // number the exception is caught and the default stays.
        int currentLineColor = Color.RED;
        if (currColMode == 3 || currColMode == 4) {
            currentLineColor = Color.YELLOW;
        }
        try {
            if (currColMode == 1 || currColMode == 2) {
                currentLineColor = Integer.parseInt(AppConfigDb.getConfigValue(activity, activity.getString(R.string.appCfg_routeLineColor)));
            } else {
                currentLineColor = Integer.parseInt(AppConfigDb.getConfigValue(activity, activity.getString(R.string.appCfg_routeLineColorThDark)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Width example: a configured 5 stays 5 at scale 1, becomes (int)(5 / 1.6) = 3 at scale 2
        // and (int)(5 / 2.3) = 2 at scale 4. A result of 0 is raised to 1 so the line stays
        // visible, and an unreadable setting keeps 5.
        int routeLineWidth = 5;
        try {
            routeLineWidth = Integer.parseInt(AppConfigDb.getConfigValue(activity, activity.getString(R.string.appCfg_routeLineWidth)));
        } catch (Exception e) {
        }
        // adjust size
        if (mapScale != 1f) {
            if (mapScale == 2f) {
                routeLineWidth = (int) (routeLineWidth / 1.6f);
            } else {
                routeLineWidth = (int) (routeLineWidth / 2.3f);
            }
        }
        if (routeLineWidth == 0) {
            routeLineWidth = 1;
        }

        Location startP = new Location(LocationManager.GPS_PROVIDER);
        Location endP = new Location(LocationManager.GPS_PROVIDER);

        // trackPoints is cleared even for an empty route, which leaves no track for the progress
        // marker; the early return then also skips the repaint.
        trackPoints.clear();
        if (route.size() == 0) return;
        PathOverlay segment = null;
        for (int i = 0; i < route.size(); i++) {
            // A new overlay starts at index 0 and at every 50th point, and each later segment
            // first repeats the previous point so that segments join without gaps. For 120 points
            // the segments cover 0-49, 49-99 and 99-119.
            if (i == 0 || i % 50 == 0) {
                // add a new segment
                segment = new PathOverlay(currentLineColor, this);
                Paint paint = segment.getPaint();
                paint.setStrokeWidth(routeLineWidth);
                paint.setStyle(Paint.Style.STROKE);
                segment.setPaint(paint);
                mapView.getOverlays().add(segment);
                if (i > 0) {
                    segment.addPoint(new GeoPoint(route.get(i - 1).lat, route.get(i - 1).lon));
                }
            }

            trackPoints.add(new app.backup.GeoPoint(route.get(i).lat, route.get(i).lon));

            GeoPoint gp = new GeoPoint(route.get(i).lat, route.get(i).lon);
            segment.addPoint(gp);

            startP.setLatitude(route.get(i).lat);
            startP.setLongitude(route.get(i).lon);
            if (i > 0) {
                startP.distanceTo(endP);
            }
            endP.setLatitude(route.get(i).lat);
            endP.setLongitude(route.get(i).lon);
        }
        // In mode 2 the progress bar maximum becomes the track point count, matching the "pi"
        // index it later shows.
        if (mode == 2) {
            if (trackPoints != null && trackPoints.size() > 1) {
                (((ProgressBar) findViewById(R.id.prepare_h_progress))).setMax(trackPoints.size());
            }
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                mapView.invalidate();
            }
        });
    }

    /**
     * Prepares the controls for the current mode. Mode 1 resets the download counters, restores
     * the follow-location state from config, starts or stops GPS updates and makes the speed box
     * trigger a route progress check. Modes 2 and 3 show the download panel in its idle state.
     */
    private void setupModeUi() {
        if (mode == 1) {
            currentTrackIndex = 0;
            stashedIndex = 0;
            doneCount = 0;
            currentZoom = zoomLowLevel;

            ((LinearLayout) findViewById(R.id.my_location_ll)).setVisibility(View.VISIBLE);
            ((LinearLayout) findViewById(R.id.prepare_progress_ll)).setVisibility(View.GONE);

            // Only the text "1" turns tracking on; a missing setting leaves the field as it was.
            if (AppConfigDb.getConfigValue(activity, activity.getString(R.string.appCfg_trackMyLocation)) != null) {
                if (AppConfigDb.getConfigValue(activity, activity.getString(R.string.appCfg_trackMyLocation)).equals("1")) {
                    trackMyLocation = true;
                } else {
                    trackMyLocation = false;
                }
            }
            if (trackMyLocation) {
                ((ImageView) findViewById(R.id.my_location_iv)).setImageResource(R.drawable.my_loc_on);
                setLocationUpdates(true);
            } else {
                ((ImageView) findViewById(R.id.my_location_iv)).setImageResource(R.drawable.my_loc_off);
                setLocationUpdates(false);
            }
            touchLocked = false;

            updateLocationMarkers(null, -1);

            ((LinearLayout) findViewById(R.id.speedInfo_ll)).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // In mode 1 a tap does nothing while the route is hidden.
                            if (mode == 1) {
                                if (routeVisible == 0) return;
                            }
                            Location loc = new Location(LocationManager.GPS_PROVIDER);
                            String l = AppConfigDb.getConfigValue(activity, activity.getString(R.string.appCfg_lastKnownLocation));
                            // The last known location is stored as "lat,lon" and is parsed only
                            // when it splits into exactly two parts; otherwise loc keeps latitude
                            // and longitude 0.
                            if (l != null && !l.isEmpty() && l.contains(",") && l.split(",").length == 2) {
                                loc.setLatitude(Double.parseDouble(l.split(",")[0]));
                                loc.setLongitude(Double.parseDouble(l.split(",")[1]));
                            }
                            MapOverlayHelper.updateRouteProgress(activity, handler, loc, routePoints);
                            speedTapHoldUntil = System.currentTimeMillis() + 5000;
                        }
                    });

        } else if ((mode == 2) || mode == 3) {
            ((LinearLayout) findViewById(R.id.my_location_ll)).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.prepare_progress_ll)).setVisibility(View.VISIBLE);
            ((ImageView) findViewById(R.id.playStop_iv)).setImageResource(R.drawable.ic_play_white);
            ((ProgressBar) findViewById(R.id.running_circle_progress)).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.speedInfo_ll)).setVisibility(View.GONE);

            // Mode 2 scales the bar to the track length and shows the marker at the current index.
            // Mode 3 uses 99999 until a ".dl.si" broadcast supplies "mx".
            if (mode == 2) {
                if (trackPoints != null && trackPoints.size() > 1) {
                    (((ProgressBar) findViewById(R.id.prepare_h_progress))).setMax(trackPoints.size());
                }
                updateTrackPositionMarker();
            } else if (mode == 3) {
                (((ProgressBar) findViewById(R.id.prepare_h_progress))).setMax(99999);
            }
        }
    }

    private void updateDialogMetrics() {
        int screenHeight = 0;
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        screenHeight = metrics.heightPixels;
        int lastButPx = (screenHeight / 10);
        if ((getResources().getDimensionPixelSize(R.dimen.optionsDialog_btnHeight) * 4.5F) > screenHeight) {
            lastButPx = (screenHeight / 5);
        } else {
            lastButPx = getResources().getDimensionPixelSize(R.dimen.optionsDialog_btnHeight);
        }
        lastButPx = getResources().getDimensionPixelSize(R.dimen.optionsDialog_btnHeight);
    }

    // handles the buttons of the map options and colors dialogs
    final Handler.Callback menuCallback = new Handler.Callback() {
        // Handles buttons from MapOptionsDialog and ColorsDialog, with message.arg1 holding the
        // clicked view id. Cases that return true end here. Cases that break (scale in mode 1, the
        // four color modes, map source, POI toggle) finish in redrawMap, which rebuilds the
        // overlays in mode 1 and does nothing in the other modes.
        @Override
        public boolean handleMessage(Message message) {
            SharedPreferences pref = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = pref.edit();
            pref.getInt(getString(R.string.appShPref_mapColorModeID), 2);
            switch (message.arg1) {
                // Turning the meter off hides the bar unless a target is shown and brings back the
                // beep icon if beeping is on. Turning it on shows the bar at 0, hides the beep
                // icon and clears measureStart, so the next fix starts the measurement.
                case R.id.ab_distance_btn:
                    // toggle
                    if (distanceMeasuring) {
                        distanceMeasuring = false;

                        if (targetOnMap == 0) {
                            ((LinearLayout) findViewById(R.id.targetDistanceInfo_ll)).setVisibility(View.GONE);
                        }
                        if (targetBeepEnabled == 1) {
                            ((ImageView) findViewById(R.id.distanceBeep_iv)).setVisibility(View.VISIBLE);
                        }
                        measuredDistance = 0;
                    } else {
                        // show bar
                        distanceMeasuring = true;
                        ((LinearLayout) findViewById(R.id.targetDistanceInfo_ll)).setVisibility(View.VISIBLE);
                        ((ImageView) findViewById(R.id.distanceBeep_iv)).setVisibility(View.GONE);
                        measuredDistance = 0;
                        measureStart = null;
                        String[] ds = MapOverlayHelper.formatDistance(measuredDistance, distanceUnit);
                        if (ds != null && ds.length == 2) {
                            ((TextView) findViewById(R.id.targetDistance_tv)).setText(ds[0]);
                            ((TextView) findViewById(R.id.distanceUnit_tv)).setText(ds[1]);
                        }
                        MapOverlayHelper.updateSpeedDisplay(activity, lastLocation, 0, distanceUnit);
                    }
                    return true;
                case R.id.set_bright_btn:
                    // When the permission is missing, the system screen opens and the brightness
                    // panel stays hidden.
                    boolean needSettingsWriteDialog = ensureWriteSettingsPermission(getApplicationContext());
                    if (!needSettingsWriteDialog) {
                        updateBrightnessLabel();
                        findViewById(R.id.brightness_dlg).setVisibility(View.VISIBLE);
                    }
                    return true;
                case R.id.app_settings_btn:
                    // catch current location , to open settings with
                    try {
                        // The view center is the midpoint of its NE and SW corners; for example,
                        // latitudes 52.2 and 52.0 give 52.1. It is stored with the zoom in the
                        // "cmvp" preferences for the settings screen, and any failure is ignored
                        // so that the screen still opens.
                        IGeoPoint northeast = mapView.getProjection().getNorthEast();
                        IGeoPoint southwest = mapView.getProjection().getSouthWest();
                        int currZoom = mapView.getProjection().getZoomLevel();
                        Location cl = new Location("GPS");
                        cl.setLatitude((northeast.getLatitude() + southwest.getLatitude()) / 2);
                        cl.setLongitude((northeast.getLongitude() + southwest.getLongitude()) / 2);

                        SharedPreferences sh = getSharedPreferences("cmvp", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sh.edit();
                        editor.putFloat("mcla", (float) cl.getLatitude());
                        editor.putFloat("mcln", (float) cl.getLongitude());
                        editor.putInt("mczm", currZoom);
                        editor.commit();
                    } catch (Exception ex) {
                    }
                    Intent editProfile = new Intent();
                    editProfile.setClass(activity, ScanListAct.class);
                    // onActivityResult handles this request code by reloading the route and
                    // restarting this activity.
                    activity.startActivityForResult(editProfile, 9389203);
                    return true;
                case R.id.day_night_mode_btn:
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Delayed by 200 ms. The dialog reports its buttons back to this same
                            // callback, which handles them in the d1_btn to n2_btn cases.
                            ColorsDialog.showColorsDialog(activity, Map4TrackOSM.this.menuCallback);
                        }
                    }, 200);
                    return true;
                case R.id.map_x2_btn:
                    // Scale cycle: 1 goes to 2, 2 to 4 and 4 back to 2. In modes 2 and 3 only the
                    // progress marker is rebuilt for the new size, since redrawMap does nothing
                    // there.
                    if (mapScale == 1) {
                        mapScale = 2;
                    } else {
                        if (mapScale == 2) {
                            mapScale = 4;
                        } else {
                            mapScale = 2;
                        }
                    }
                    mapView.setScaleX(mapScale);
                    mapView.setScaleY(mapScale);
                    if (mode == 1) {
                    } else {
                        updateTrackPositionMarker();
                        return true;
                    }
                    break;
                case R.id.show_target_btn:
                    // Toggles and persists the target display, then rebuilds the markers with the
                    // current map center as the location.
                    if (targetOnMap == 0) {
                        targetOnMap = 1;
                        ((LinearLayout) findViewById(R.id.targetDistanceInfo_ll)).setVisibility(View.VISIBLE);
                        MapOverlayHelper.updateSpeedDisplay(activity, lastLocation, targetOnMap, distanceUnit);
                    } else {
                        targetOnMap = 0;
                        ((LinearLayout) findViewById(R.id.targetDistanceInfo_ll)).setVisibility(View.GONE);
                    }
                    AppConfigDb.setConfigValue(activity, activity.getString(R.string.appCfg_targetOnMapEnabled), "" + targetOnMap);
                    mapView.getProjection().getNorthEast();
                    mapView.getProjection().getSouthWest();

                    Location center = new Location("GPS");
                    center.setLatitude(mapView.getMapCenter().getLatitude());
                    center.setLongitude(mapView.getMapCenter().getLongitude());
                    updateLocationMarkers(center, 0);
                    return true;
                case R.id.show_route1_btn:
                    // Toggles and persists the route. Hiding it removes every PathOverlay at once;
                    // showing it redraws the route when it has at least two points. The view is
                    // repainted after 20 ms.
                    if (routeVisible == 0) {
                        routeVisible = 1;
                    } else {
                        routeVisible = 0;
                    }
                    AppConfigDb.setConfigValue(activity, activity.getString(R.string.appCfg_showKmlRoute1), "" + routeVisible);
                    if (routeVisible == 0) {
                        // clear all routes
                        Object[] ovrlArr = mapView.getOverlays().toArray();
                        for (Object f : ovrlArr) {
                            if (f instanceof PathOverlay) {
                                mapView.getOverlays().remove(f);
                            }
                        }
                    } else {
                        if (routePoints != null && routePoints.size() > 1) {
                            drawRoute(routePoints);
                        }
                    }
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mapView.invalidate();
                        }
                    }, 20);
                    return true;
                case R.id.auto_zoom_btn:
                    if (autoZoomEnabled == 0) {
                        autoZoomEnabled = 1;
                    } else {
                        autoZoomEnabled = 0;
                    }
                    AppConfigDb.setConfigValue(activity, activity.getString(R.string.appCfg_autoZoomEnabled), "" + autoZoomEnabled);
                    return true;
                case R.id.d1_btn:
                    // Color modes 1 and 2 are day styles and 3 and 4 night styles. The mode is
                    // stored in shared preferences, where redrawMap reads it to configure the tile
                    // overlay.
                    ed.putInt(getString(R.string.appShPref_mapColorModeID), 1);
                    ed.commit();
                    applyDayNightColors(false);
                    break;
                case R.id.d2_btn:
                    ed.putInt(getString(R.string.appShPref_mapColorModeID), 2);
                    ed.commit();
                    applyDayNightColors(false);
                    break;
                case R.id.n1_btn:
                    ed.putInt(getString(R.string.appShPref_mapColorModeID), 3);
                    ed.commit();
                    applyDayNightColors(true);
                    break;
                case R.id.n2_btn:
                    ed.putInt(getString(R.string.appShPref_mapColorModeID), 4);
                    ed.commit();
                    applyDayNightColors(true);
                    break;
                case R.id.map_src_btn:
                    // Reloads the selected source's settings from preferences, saves its id,
                    // restyles the controls and applies the tile source and zoom limits. A current
                    // zoom above the new maximum is lowered to that maximum, and the play button
                    // and spinner return to idle.
                    mapProfile = MapOverlayHelper.createTileSourceInfoFromPrefs(getApplicationContext(), mapProfile.getSourceId());
                    AppConfigDb.setConfigValue(activity, activity.getString(R.string.appCfg_currMapProfileID), mapProfile.getSourceId() + "");
                    applyStoredColorMode();
                    mapView.setTileSource(mapProfile.createTileSource());
                    mapView.setMinZoomLevel(mapProfile.getMinZoom());
                    mapView.setMaxZoomLevel(mapProfile.getMaxZoom());
                    if (mapView.getZoomLevel() > mapProfile.getMaxZoom()) {
                        currentZoom = mapProfile.getMaxZoom();
                        mapView.getController().setZoom(currentZoom);
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            mapView.invalidate();
                        }
                    });
                    ((ImageView) findViewById(R.id.playStop_iv)).setImageResource(R.drawable.ic_play_white);
                    ((ProgressBar) findViewById(R.id.running_circle_progress)).setVisibility(View.GONE);
                    break;
                case R.id.poi_quick_hide_all_btn:
                    if (poiHidden) {
                        poiHidden = false;
                    } else {
                        poiHidden = true;
                    }
                    break;
                case R.id.zoom_h_btn:
                    // Each preset zoom also holds the view for 10 s, so the next fixes neither
                    // recenter nor auto zoom it.
                    mapController.setZoom(zoomHighLevel);
                    zoomHoldUntil = System.currentTimeMillis() + 10000;
                    return true;
                case R.id.zoom_m_btn:
                    mapController.setZoom(zoomMidLevel);
                    zoomHoldUntil = System.currentTimeMillis() + 10000;
                    return true;
                case R.id.zoom_l_btn:
                    mapController.setZoom(zoomLowLevel);
                    zoomHoldUntil = System.currentTimeMillis() + 10000;
                    return true;
                default:
                    return true;
            }
            redrawMap();
            return true;
        }
    };

    /**
     * Counter moved by the zoom buttons in steps of 3. Minus lowers it only while it is above 2
     * and plus raises it only while it is below 90, so from 70 it stays between 1 and 91.
     */
    int zoomSteps = 70;

    /**
     * Starts or stops GPS updates, and does nothing before onCreate has set locationManager. When
     * the GPS provider is off, the location settings screen opens after 100 ms. Updates are
     * requested with a minimum interval of 3 ms and a minimum distance of 5 m. A SecurityException
     * from a missing permission is swallowed, which leaves no updates running.
     */
    private void setLocationUpdates(boolean needUpdates) {

        if (locationManager == null) return;

        if (needUpdates) {
            LocationManager mlocManager = (LocationManager) this.activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            try {
                boolean gpsProviderEnabled = mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                if (!gpsProviderEnabled) {
                    final Handler han = new Handler();
                    han.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(intent);
                        }
                    }, 100);
                }
            } catch (Exception ex) {
            }

            try {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        3,
                        5,
                        locationListener);
            } catch (SecurityException se) {
            }
        } else {
            locationManager.removeUpdates(locationListener);
        }

    }

    /**
     * Sets only the field; views and markers change on the next marker update.
     */
    public void setTargetOnMap(int setOn) {
        targetOnMap = setOn;
    }


    /**
     * Handles fixes only in mode 1 with tracking on. It stores the fix in lastLocation, in
     * LocationProvider and as a "lat,lon" config value, optionally auto zooms along the route, and
     * then posts the UI work: target distance and beep, the distance meter, and a marker rebuild.
     */
    final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (mode != 1) return;
            if (!trackMyLocation) return;
            if (lastLocation == null) {
                lastLocation = new Location(LocationManager.GPS_PROVIDER);
            }
            lastLocation.set(location);
            LocationProvider.setLastLocation(location);
            AppConfigDb.setConfigValue(activity, activity.getString(R.string.appCfg_lastKnownLocation), location.getLatitude() + "," + location.getLongitude());

            if (autoZoomEnabled == 1) {
                // A DbHelper is opened and closed on each fix around the nearest-point search,
                // which starts from the previous nearestIndex.
                DbHelper db = new DbHelper(activity);
                nearestIndex = RouteAnalyzer.findNearestPointIndex(activity, db, routePoints, nearestIndex, location);
                db.close();

                zoomMatchIndex = -1;

                if (nearestIndex != -1) {
                    // Auto zoom is skipped while the user's hold is running; when it does act,
                    // currentZoom follows the map's new level.
                    if (System.currentTimeMillis() > zoomHoldUntil) {
                        zoomMatchIndex = RouteAnalyzer.zoomToTurnAngle(activity, handler, location, nearestIndex, routePoints, mapView, mapScale);
                        if (zoomMatchIndex != -1) {
                            currentZoom = mapView.getZoomLevel();
                        }
                    }
                }
                if (zoomMatchIndex == -1) {
                    if (nearestIndex == -1) {
                        System.currentTimeMillis();
                        long holdUntil = zoomHoldUntil;
                    }
                }
            }
            final Location locationFinal = location;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (locationFinal == null) return;
                    // Fixes at -1,-1 or 0,0 are treated as invalid and ignored.
                    if (locationFinal.getLatitude() == -1 && locationFinal.getLongitude() == -1) return;
                    if (locationFinal.getLatitude() == 0 && locationFinal.getLongitude() == 0) return;
                    if (locationFinal.hasBearing()) {
                        float bearing = locationFinal.getBearing();
                        Map4TrackOSM.this.bearing = bearing;
                    }
                    if (targetOnMap > 0) {
                        // The target distance text is replaced only while the meter is off, but
                        // the beep still plays during measuring.
                        int targetDistance = MapOverlayHelper.distanceToTarget(activity, locationFinal);
                        String[] ds = MapOverlayHelper.formatDistance(targetDistance, distanceUnit);
                        if (ds != null && ds.length == 2 && !distanceMeasuring) {
                            ((TextView) findViewById(R.id.targetDistance_tv)).setText(ds[0]);
                            ((TextView) findViewById(R.id.distanceUnit_tv)).setText(ds[1]);
                        }
                        if (targetBeepEnabled == 1) {
                            BeepPlayer.play(targetDistance);
                        }
                    }
                    // The first fix after a reset only sets the start. Each later fix adds its
                    // distance from the previous one only when it carries a bearing, and it moves
                    // the start either way. Fixes 12.7 m and 8.4 m apart give (int)(0 + 12.7) = 12
                    // and then (int)(12 + 8.4) = 20.
                    if (distanceMeasuring) {
                        if (measureStart == null) {
                            measureStart = new Location(LocationManager.GPS_PROVIDER);
                            measureStart.set(locationFinal);
                        } else {
                            ((LinearLayout) findViewById(R.id.targetDistanceInfo_ll)).setVisibility(View.VISIBLE);
                            if (locationFinal.hasBearing()) {
                                measuredDistance += locationFinal.distanceTo(measureStart);
                            }
                            measureStart.set(locationFinal);
                            String[] ds = MapOverlayHelper.formatDistance(measuredDistance, distanceUnit);
                            if (ds != null && ds.length == 2) {
                                ((TextView) findViewById(R.id.targetDistance_tv)).setText(ds[0]);
                                ((TextView) findViewById(R.id.distanceUnit_tv)).setText(ds[1]);
                            }
                        }
                    }
                    // lastLocation cannot be null here, because the listener assigns it before
                    // posting this runnable.
                    updateLocationMarkers(lastLocation, lastLocation.getBearing());
                    mapView.invalidate();
                }
            });
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * Rebuilds the current-location, target and target-bearing markers, and ignores null and the
     * coordinate pairs -1,-1 and 0,0. While tracking, and once any hold has expired, it recenters
     * on loc unless auto zoom has just acted.
     */
    private void updateLocationMarkers(Location loc, float bearing) {
        Log.d("XXX", "setAllLocationMarkers()");

        if (loc == null) return;
        if (loc.getLatitude() == -1 && loc.getLongitude() == -1) return;
        if (loc.getLatitude() == 0 && loc.getLongitude() == 0) return;

        Location targetLocation = new Location(LocationManager.GPS_PROVIDER);

        // Emptying the overlay also empties overlayMarkers, which the overlay wraps, before new
        // markers are added.
        if (markerOverlay != null) {
            markerOverlay.removeAllItems();
        }
        if (markerOverlay != null) {
            mapView.getOverlays().remove(markerOverlay);
        }

        int tIndex = -1;
        targetMarkerIndex = -1;
        GeoPoint myCurrentLocation = null;
        if (trackMyLocation) {
            myCurrentLocation = new GeoPoint(loc.getLatitude(), loc.getLongitude());
            if ((System.currentTimeMillis() > zoomHoldUntil)) {
                if ((zoomMatchIndex == -1) || autoZoomEnabled == 0) {
                    mapController.setCenter(myCurrentLocation);
                }
            }
            // The direction arrow is drawn only in mode 1 after at least one fix, rotated by the
            // given bearing and sized for mapScale.
            currentMarker = new OverlayItem("a", "n", myCurrentLocation);
            if (mode == 1 && lastLocation != null) {
                currentMarker.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
                Bitmap bitmapOrg = null;
                int markerWidth = 0;
                int markerHeight = 0;
                if (mapScale == 1f) {
                    markerWidth = activity.getResources().getDimensionPixelSize(R.dimen.currLocMarker_size);
                    markerHeight = activity.getResources().getDimensionPixelSize(R.dimen.currLocMarker_size);
                } else if (mapScale == 2f) {
                    markerWidth = activity.getResources().getDimensionPixelSize(R.dimen.currLocMarker_size_m);
                    markerHeight = activity.getResources().getDimensionPixelSize(R.dimen.currLocMarker_size_m);
                } else {
                    markerWidth = activity.getResources().getDimensionPixelSize(R.dimen.currLocMarker_size_l);
                    markerHeight = activity.getResources().getDimensionPixelSize(R.dimen.currLocMarker_size_l);
                }
                bitmapOrg = ThemeUtil.getBitmap(activity, R.drawable.map_ic_nav_arrow_r);
                Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmapOrg, markerWidth, markerHeight, true);
                RotatedImageView imgRot = new RotatedImageView(activity, bearing);
                imgRot.setImageBitmap(resizedBitmap);

                currentMarker.setMarker(imgRot.getDrawable());
                overlayMarkers.add(currentMarker);
            }
        }

        // The target is stored as "lat,lon"; any other content leaves both values at -1, and the
        // target is drawn only when at least one coordinate differs from -1.
        String target = AppConfigDb.getConfigValue(activity, activity.getString(R.string.appCfg_targetLocation));
        double targetLat = -1, targetLon = -1;
        if (target != null && target.split(",").length == 2) {
            targetLat = Double.parseDouble(target.split(",")[0]);
            targetLon = Double.parseDouble(target.split(",")[1]);
        }
        // target
        if (targetOnMap == 1 && (targetLat != -1 || targetLon != -1)) {
            targetLocation.setLatitude(targetLat);
            targetLocation.setLongitude(targetLon);

            GeoPoint targetPoint = new GeoPoint(targetLat, targetLon);
            targetMarker = new OverlayItem("t", "t", targetPoint);
            if (mode == 1) {
                targetMarker.setMarkerHotspot(OverlayItem.HotspotPlace.BOTTOM_CENTER);
            }
            Bitmap bitmapOrg = null;
            int markerWidth = 0;
            int markerHeight = 0;

            if (mapScale == 1f) {
                markerWidth = activity.getResources().getDimensionPixelSize(R.dimen.targetMarker_size);
                markerHeight = activity.getResources().getDimensionPixelSize(R.dimen.targetMarker_size);
            } else if (mapScale == 2f) {
                markerWidth = activity.getResources().getDimensionPixelSize(R.dimen.targetMarker_size_m);
                markerHeight = activity.getResources().getDimensionPixelSize(R.dimen.targetMarker_size_m);
            } else {
                markerWidth = activity.getResources().getDimensionPixelSize(R.dimen.targetMarker_size_l);
                markerHeight = activity.getResources().getDimensionPixelSize(R.dimen.targetMarker_size_l);
            }
            // The target icon is 60% as wide as it is tall; for example, a 50 px size gives 30 x
            // 50.
            markerWidth = (int) (markerWidth * 0.6);
            bitmapOrg = ThemeUtil.getBitmap(activity, R.drawable.map_ic_target);
            Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmapOrg, markerWidth, markerHeight, true);
            BitmapDrawable targetIcon = new BitmapDrawable(activity.getResources(), resizedBitmap);
            targetMarker.setMarker(targetIcon);
            // Inserted at index 0, so targetMarkerIndex and tIndex become 0 and the bearing arrow
            // below goes to index 1.
            overlayMarkers.add(0, targetMarker);
            targetMarkerIndex = 0;
            tIndex = 0;
        }

        // The bearing arrow sits at the current position and points toward the target through
        // loc.bearingTo. It needs tracking, a shown target and at least one fix.
        if (trackMyLocation) {
            if (targetOnMap == 1) {
                if (lastLocation != null) {
                    if (targetLat != -1 || targetLon != -1) {
                        Bitmap bitmapOrg = null;
                        targetBearingMarker = new OverlayItem("t", "n", myCurrentLocation);
                        if (mode == 1) {
                            targetBearingMarker.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
                        }
                        RotatedImageView imgRot = new RotatedImageView(activity, loc.bearingTo(targetLocation));

                        int markerWidth = 0;
                        int markerHeight = 0;

                        if (mapScale == 1f) {
                            markerWidth = activity.getResources().getDimensionPixelSize(R.dimen.cLoc2TargetMarker_size);
                            markerHeight = activity.getResources().getDimensionPixelSize(R.dimen.cLoc2TargetMarker_size);
                        } else if (mapScale == 2f) {
                            markerWidth = activity.getResources().getDimensionPixelSize(R.dimen.cLoc2TargetMarker_size_m);
                            markerHeight = activity.getResources().getDimensionPixelSize(R.dimen.cLoc2TargetMarker_size_m);
                        } else {
                            markerWidth = activity.getResources().getDimensionPixelSize(R.dimen.cLoc2TargetMarker_size_l);
                            markerHeight = activity.getResources().getDimensionPixelSize(R.dimen.cLoc2TargetMarker_size_l);
                        }
                        bitmapOrg = ThemeUtil.getBitmap(activity, R.drawable.map_ic_nav_arrow_target);
                        Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmapOrg, markerWidth, markerHeight, true);
                        imgRot.setImageBitmap(resizedBitmap);
                        targetBearingMarker.setMarker(imgRot.getDrawable());

                        overlayMarkers.add(tIndex + 1, targetBearingMarker);
                    }
                }
            }
        }
        if (!overlayMarkers.isEmpty()) {
            markerOverlay = new ItemizedIconOverlay<OverlayItem>(overlayMarkers, new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
                @Override
                public boolean onItemSingleTapUp(int index, OverlayItem item) {
                    // Tapping the target asks for confirmation; on OK the stored target is
                    // cleared, the target display is disabled and the map is redrawn. Tapping any
                    // other marker opens the add-item dialog for loc.
                    if (index == targetMarkerIndex) {

                        ConfirmDeleteDialog.showConfirmDeleteDialog((ImageView) activity.findViewById(R.id.menu_iv), "?", new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message message) {
                                switch (message.arg1) {
                                    case R.id.ok_btn:
                                        // confirmed - remove the target
                                        AppConfigDb.setConfigValue(activity, activity.getString(R.string.appCfg_targetLocation), "");
                                        targetOnMap = 0;
                                        AppConfigDb.setConfigValue(activity, activity.getString(R.string.appCfg_targetOnMapEnabled), "0");
                                        ((LinearLayout) findViewById(R.id.targetDistanceInfo_ll)).setVisibility(View.GONE);
                                        redrawMap();
                                        return false;
                                    default:
                                        return false;
                                }
                            }
                        }, false);
                    } else {
                        AddItemDialog.showAddMenuDialog(loc, activity, new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message message) {
                                return false;
                            }
                        });

                    }
                    return true;
                }

                @Override
                public boolean onItemLongPress(int i, OverlayItem item) {
                    return true;
                }
            }, resourceProxy);
        }
        if (markerOverlay != null) {
            mapView.getOverlays().add(markerOverlay);
        }

        MapOverlayHelper.updateSpeedDisplay(activity, lastLocation, distanceMeasuring ? 0 : targetOnMap, distanceUnit);

        handler.post(new Runnable() {
            @Override
            public void run() {
                mapView.invalidate();
            }
        });

    }

    /**
     * Handles results from two screens. 78928899 is the archive picker, and any non-OK result from
     * it finishes this activity as cancelled. 9389203 is ScanListAct: the route is reloaded, and
     * after 200 ms the activity finishes and starts a fresh instance with a fade.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 78928899 && resultCode != RESULT_OK) {
            setResult(RESULT_CANCELED);
            finish();
        }
        // Non-OK results from other screens are ignored.
        if (resultCode != RESULT_OK) return;

        if (requestCode == 9389203) {
            PointListStore a = new PointListStore();
            routePoints = a.loadPoints(activity, activity.getString(R.string.serKML1_fileName));
            Integer.parseInt(AppConfigDb.getConfigValue(activity, getString(R.string.appCfg_driveMode)));
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.setResult(RESULT_OK);
                    activity.finish();
                    activity.startActivity(new Intent(activity, activity.getClass()).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            }, 200);
        }

        // A "cla" extra in the picker result reloads the route and closes this activity, passing
        // cla=1 back to its caller.
        if (requestCode == 78928899) {
            if (data != null && data.hasExtra("cla")) {
                PointListStore a = new PointListStore();
                routePoints = a.loadPoints(activity, activity.getString(R.string.serKML1_fileName));
                Intent res = new Intent();
                res.putExtra("cla", 1);
                setResult(RESULT_OK, res);
                finish();
                return;
            }
            zipSelected = true;
            archiveId = -1;
            // "sdm" holds the id of the picker button that was used. With an archive id,
            // reload_btn sets downloadSetting to 1, download_btn sets it to 2, and any other
            // button returns without further setup. When both "ari" and "wai" are present, "wai"
            // wins because it is read last. Without an id, only add_extend_btn sets 2.
            if (data != null && data.hasExtra("sdm")) {
                if (data.hasExtra("ari") || data.hasExtra("wai")) {
                    if (data.getIntExtra("sdm", -1) == R.id.reload_btn) {
                        downloadSetting = 1;
                    } else if (data.getIntExtra("sdm", -1) == R.id.download_btn) {
                        downloadSetting = 2;
                    } else {
                        return;
                    }
                    if (data.hasExtra("ari")) {
                        archiveId = data.getLongExtra("ari", -1);
                    }
                    if (data.hasExtra("wai")) {
                        archiveId = data.getLongExtra("wai", -1);
                    }
                    // The map source is reloaded from config and applied to the map; a "wai"
                    // result also reloads the route.
                    mapProfile = MapOverlayHelper.createTileSourceInfo(Integer.parseInt(AppConfigDb.getConfigValue(activity, activity.getString(R.string.appCfg_currMapProfileID))));
                    if (data.hasExtra("wai")) {
                        PointListStore a = new PointListStore();
                        routePoints = a.loadPoints(activity, activity.getString(R.string.serKML1_fileName));
                    }
                    if (mapView != null) {
                        mapView.setTileSource(mapProfile.createTileSource());
                        mapView.setMinZoomLevel(mapProfile.getMinZoom());
                        mapView.setMaxZoomLevel(mapProfile.getMaxZoom());
                        mapView.invalidate();
                    }
                } else {
                    if (data.getIntExtra("sdm", -1) == R.id.add_extend_btn) {
                        downloadSetting = 2;
                    }
                }
            }
            // Mode 3 shows a non-cancelable spinner with the analyzing text, which screenReceiver
            // later updates or dismisses.
            if (mode == 3) {
                if (waitDialog == null) {
                    waitDialog = new StyledDialog(activity, R.style.custom_dialog_style);
                    waitDialog.setContentView(R.layout.wait_spinner_dlg);
                    waitDialog.setCancelable(false);
                    Window window = waitDialog.getWindow();
                    WindowManager.LayoutParams wlp = window.getAttributes();
                    wlp.gravity = Gravity.CENTER;
                    wlp.flags &= ~WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
                    window.setAttributes(wlp);
                }
                ((TextView) waitDialog.findViewById(R.id.msg_tv)).setText(activity.getString(R.string.text_AnalyzingMapData));
                waitDialog.show();
            }
            // onStart is called directly so that, with zipSelected now true, the INIT intent goes
            // out at once.
            onStart();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionHelper.handlePermissionResult(activity, mainHandler, requestCode, permissions, grantResults);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateDialogMetrics();
    }

    /**
     * Builds the screen: picks the mode, prepares config and storage, and sets up the MapView, its
     * overlays and all button handlers. It then loads the route, registers the download receivers
     * for modes 2 and 3, and asks for missing permissions.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeUtil.applyTheme(activity);

        mode = 1;
        // An "am" of 2 or 3 selects a download mode; any other value, or no extra, keeps mode 1.
        if (getIntent().hasExtra("am")) {
            if (getIntent().getIntExtra("am", -1) == 2) {
                this.mode = 2;
            } else {
                if (getIntent().getIntExtra("am", -1) == 3) {
                    this.mode = 3;
                }
            }
        }
        configDb = new AppConfigDb(activity);
        configDb.initDatabase();
        String lastKnown = AppConfigDb.getConfigValue(activity, activity.getString(R.string.appCfg_lastKnownLocation));
        // Seeds a default last-known location so that later "lat,lon" parsing has a value.
        if (lastKnown == null || lastKnown.isEmpty()) {
            AppConfigDb.setConfigValue(activity, activity.getString(R.string.appCfg_lastKnownLocation), "52.114044,13.487142");
        }

        if (mode != 1) {
            zipPickerOpen = false;
        }

        mapProfile = new MapnikTileSource();
        // Falls back to MapnikTileSource when the stored profile id is missing or cannot be
        // parsed.
        try {
            mapProfile = MapOverlayHelper.createTileSourceInfo(Integer.parseInt(AppConfigDb.getConfigValue(activity, activity.getString(R.string.appCfg_currMapProfileID))));
        } catch (Exception ex) {
        }

        try {
            OpenStreetMapTileProviderConstants.setUserAgentValue("gmin.app.p2proadinfo.free");
        } catch (Exception ex) {
        }

        StorageCheck storageCheck = new StorageCheck();
        new StorageAccessHelper();
        // When no storage location is configured, the osmdroid tile cache goes into a "tiles"
        // folder under the getOsmdroidDirAlt directory, and offline maps point to getOsmdroidDir.
        // Each step is wrapped on its own, so one failure does not stop the others.
        if (!storageCheck.isConfigured(getApplicationContext())) {
            String cashDirOld = StorageUtils.getOsmdroidDirAlt(activity);
            File cacheDir = new File(cashDirOld);
            try {
                cacheDir.mkdir();
            } catch (Exception ex) {
            }
            try {
                new File(cacheDir.getPath() + "/tiles").mkdirs();
            } catch (Exception ex) {
            }
            try {
                OpenStreetMapTileProviderConstants.setCachePath(cacheDir.getPath() + "/tiles");
            } catch (Exception ex) {
            }
            try {
                new File(StorageUtils.getOsmdroidDir(activity)).mkdirs();
            } catch (Exception ex) {
            }
            try {
                OpenStreetMapTileProviderConstants.setOfflineMapsPath(StorageUtils.getOsmdroidDir(activity));
            } catch (Exception ex) {
            }
        }

        setContentView(R.layout.mapv_osm_act);

        mapView = (MapView) this.findViewById(R.id.map);
        if (mapProfile == null) {
            mapProfile = new MapnikTileSource();
        }
        mapView.setTileSource(mapProfile.createTileSource());
        mapView.setBuiltInZoomControls(false);
        mapView.setMultiTouchControls(true);
        (mapController = (MapController) mapView.getController()).setZoom(currentZoom = zoomLowLevel);
        mapView.setMaxZoomLevel(mapProfile.getMaxZoom());
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mapView.setHasTransientState(true);
        }

        SharedPreferences pref;
        pref = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        int currColMode = pref.getInt(getString(R.string.appShPref_mapColorModeID), 1);
        applyDayNightColors(currColMode == 3 || currColMode == 4);

        // The tile overlay, configured with the source id, color mode and zoom, is added first so
        // that it draws beneath every later overlay.
        mapView.getOverlays().clear();
        MapTileOverlay mapOverlay = new MapTileOverlay(mapView.getTileProvider(), getApplicationContext());
        mapOverlay.configure(mapProfile.getSourceId(), pref.getInt(getString(R.string.appShPref_mapColorModeID), 1), mapView.getZoomLevel());
        mapView.getOverlays().add(mapOverlay);

        resourceProxy = new DefaultResourceProxyImpl(getApplicationContext());

        mapView.setMinZoomLevel(mapProfile.getMinZoom());
        mapView.setMaxZoomLevel(mapProfile.getMaxZoom());

        // Every zoom change rebuilds the overlays through redrawMap, which acts only in mode 1.
        mapView.setMapListener(new MapAdapter() {
            @Override
            public boolean onZoom(ZoomEvent event) {
                redrawMap();
                return super.onZoom(event);
            }
        });

        currentTrackIndex = 0;

        // These settings must hold integers, because Integer.parseInt throws on null or
        // non-numeric text and is not caught here.
        Integer.parseInt(AppConfigDb.getConfigValue(activity, getString(R.string.appCfg_driveMode)));
        autoZoomEnabled = Integer.parseInt(AppConfigDb.getConfigValue(activity, getString(R.string.appCfg_autoZoomEnabled)));

        locationManager = (LocationManager) activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

        if (mode == 1) {
            // The gesture overlay draws nothing. Scrolling holds automatic recentering and zoom
            // for 10 s. A confirmed single tap hides the brightness panel and opens the add-item
            // dialog at the tapped position. Both handlers return false, so the map still handles
            // the gesture.
            gestureOverlay = new Overlay(resourceProxy) {
                @Override
                protected void draw(Canvas c, MapView osmv, boolean shadow) {
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY, MapView mapView) {
                    super.onScroll(e1, e2, distanceX, distanceY, mapView);
                    zoomHoldUntil = System.currentTimeMillis() + 10000;
                    return false;
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView) {
                    super.onSingleTapConfirmed(e, mapView);
                    activity.findViewById(R.id.brightness_dlg).setVisibility(View.GONE);
                    GeoPoint loc2 = (GeoPoint) mapView.getProjection().fromPixels((int) e.getX(), (int) e.getY());
                    Location loc = new Location(LocationManager.GPS_PROVIDER);
                    loc.setLatitude(loc2.getLatitude());
                    loc.setLongitude(loc2.getLongitude());
                    AddItemDialog.showAddMenuDialog(loc, activity, new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message message) {
                            return false;
                        }
                    });
                    return false;
                }

            };
            mapView.getOverlays().add(gestureOverlay);
        }

        if (mode == 1) {
            // Target and beep settings are applied to the bar and the icon; like the other
            // settings read here, they must parse as integers.
            targetOnMap = Integer.parseInt(AppConfigDb.getConfigValue(activity, activity.getString(R.string.appCfg_targetOnMapEnabled)));
            if (targetOnMap == 1) {
                ((LinearLayout) findViewById(R.id.targetDistanceInfo_ll)).setVisibility(View.VISIBLE);
            } else {
                ((LinearLayout) findViewById(R.id.targetDistanceInfo_ll)).setVisibility(View.GONE);
            }
            targetBeepEnabled = Integer.parseInt(AppConfigDb.getConfigValue(activity, activity.getString(R.string.appCfg_targetDistanceBeep)));
            if (targetBeepEnabled == 0) {
                ((ImageView) findViewById(R.id.distanceBeep_iv)).setVisibility(View.GONE);
            } else {
                ((ImageView) findViewById(R.id.distanceBeep_iv)).setVisibility(View.VISIBLE);
            }
            // While measuring, tapping the bar restarts the meter at 0; otherwise it toggles and
            // persists the target beep.
            findViewById(R.id.targetDistanceInfo_ll).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (distanceMeasuring) {
                        // restart the measurement
                        measuredDistance = 0;
                        measureStart = null;
                        String[] ds = MapOverlayHelper.formatDistance(measuredDistance, distanceUnit);
                        if (ds != null && ds.length == 2) {
                            ((TextView) findViewById(R.id.targetDistance_tv)).setText(ds[0]);
                            ((TextView) findViewById(R.id.distanceUnit_tv)).setText(ds[1]);
                        }
                    } else {
                        // toggle beep
                        if (targetBeepEnabled == 0) {
                            targetBeepEnabled = 1;
                            ((ImageView) findViewById(R.id.distanceBeep_iv)).setVisibility(View.VISIBLE);
                        } else {
                            targetBeepEnabled = 0;
                            ((ImageView) findViewById(R.id.distanceBeep_iv)).setVisibility(View.GONE);
                        }
                        AppConfigDb.setConfigValue(activity, activity.getString(R.string.appCfg_targetDistanceBeep), "" + targetBeepEnabled);
                    }
                }
            });
            // The archive label is hidden in mode 1 and shown in the download modes.
            routeVisible = Integer.parseInt(AppConfigDb.getConfigValue(activity, activity.getString(R.string.appCfg_showKmlRoute1)));
            ((TextView) findViewById(R.id.mapzip_name_tv)).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.mapzip_name_tv)).setVisibility(View.VISIBLE);
        }

        ((LinearLayout) findViewById(R.id.menu_btn_ll)).setOnClickListener(new View.OnClickListener() {
            // The options dialog receives the current toggles so it can show their state, and it
            // reports clicks to menuCallback.
            @Override
            public void onClick(View view) {
                findViewById(R.id.brightness_dlg).setVisibility(View.GONE);
                MapOptionsDialog.showMapOptions(activity, menuCallback, mode != 1, poiHidden, distanceMeasuring, targetOnMap, routeVisible, autoZoomEnabled);
            }
        });

        ((ImageView) findViewById(R.id.playStop_iv)).setImageResource(R.drawable.ic_play_white);
        ((ProgressBar) findViewById(R.id.running_circle_progress)).setVisibility(View.GONE);

        ((LinearLayout) findViewById(R.id.prepare_progress_ll)).setOnClickListener(new View.OnClickListener() {
            // Play/stop for the download modes. When locked, it unlocks the map and tells the
            // service to pause (route) or stop (screen). When unlocked, it refuses a route
            // download with fewer than two points, then locks the map and sends RUN.
            @Override
            public void onClick(View view) {
                if (touchLocked) {
                    touchLocked = false;
                    mapView.setMultiTouchControls(true);
                    mapView.setTouchDelegate(savedTouchDelegate);
                    mapView.setClickable(true);
                    mapView.setLongClickable(true);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            mapView.invalidate();
                        }
                    });
                    if (mode == 2) {
                        Intent intent = new Intent(activity, TileDownloaderService4Path2.class);
                        intent.setAction(TileDownloaderService4Path2.ACTION_PAUSE);
                        ContextCompat.startForegroundService(activity, intent);
                        ContextCompat.startForegroundService(activity, intent);
                        setDownloadRunning(false);
                    } else if (mode == 3) {
                        Intent intent = new Intent(activity, TileDownloaderService4Screen2.class);
                        intent.setAction(TileDownloaderService4Screen2.ACTION_STOP);
                        ContextCompat.startForegroundService(activity, intent);
                    }
                    ((ImageView) findViewById(R.id.playStop_iv)).setImageResource(R.drawable.ic_play_white);
                    ((ProgressBar) findViewById(R.id.running_circle_progress)).setVisibility(View.GONE);
                } else {
                    if (mode == 2) {
                        if (routePoints == null || routePoints.size() < 2) {
                            ((TextView) findViewById(R.id.progres_text_tv)).setText(activity.getString(R.string.text_RouteNotSelected));
                            return;
                        }
                    }


                    // The touch delegate is saved before it is cleared, so the unlock branch can
                    // restore it.
                    touchLocked = true;
                    mapView.setMultiTouchControls(false);
                    savedTouchDelegate = mapView.getTouchDelegate();
                    mapView.setTouchDelegate(null);
                    mapView.setClickable(false);
                    mapView.setLongClickable(false);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            mapView.invalidate();
                        }
                    });
                    if (mode == 2) {
                        Intent intent = new Intent(activity, TileDownloaderService4Path2.class);
                        intent.setAction(TileDownloaderService4Path2.ACTION_RUN);
                        intent.putExtra("mpi", mapProfile.getSourceId());
                        ContextCompat.startForegroundService(activity, intent);
                        ((ImageView) findViewById(R.id.playStop_iv)).setImageResource(R.drawable.ic_pause_white);
                        setDownloadRunning(true);
                    } else if (mode == 3) {
                        // The screen download receives the visible area as north-east (trga, trgo)
                        // and south-west (blga, blgo) corners, plus the archive id and the
                        // download choice. A new area download without an archive also draws the
                        // area's outline.
                        Intent intent = new Intent(activity, TileDownloaderService4Screen2.class);
                        intent.setAction(TileDownloaderService4Screen2.ACTION_RUN);
                        intent.putExtra("mpi", mapProfile.getSourceId());
                        intent.putExtra("ari", archiveId);
                        IGeoPoint topRight = mapView.getProjection().getNorthEast();
                        IGeoPoint bottomLeft = mapView.getProjection().getSouthWest();
                        intent.putExtra("trga", topRight.getLatitude());
                        intent.putExtra("trgo", topRight.getLongitude());
                        intent.putExtra("blga", bottomLeft.getLatitude());
                        intent.putExtra("blgo", bottomLeft.getLongitude());

                        intent.putExtra("dssm", downloadSetting);

                        ContextCompat.startForegroundService(activity, intent);
                        ((ImageView) findViewById(R.id.playStop_iv)).setImageResource(R.drawable.ic_stop_white);
                        if (downloadSetting == 2) {
                            if (archiveId == -1) {
                                drawBoundingBox(mapView.getProjection().getNorthEast(), mapView.getProjection().getSouthWest());
                            }
                        }
                    }
                    ((ProgressBar) findViewById(R.id.running_circle_progress)).setVisibility(View.VISIBLE);
                }
            }
        });
        ((LinearLayout) findViewById(R.id.my_location_ll)).setOnClickListener(new View.OnClickListener() {
            // Toggles and persists following the GPS position. Turning it off stops updates and
            // redraws the markers at the map center; turning it on starts updates, and the markers
            // follow with the next fix.
            @Override
            public void onClick(View view) {

                if (trackMyLocation) {
                    trackMyLocation = false;
                    AppConfigDb.setConfigValue(activity, activity.getString(R.string.appCfg_trackMyLocation), "0");
                    ((ImageView) findViewById(R.id.my_location_iv)).setImageResource(R.drawable.my_loc_off);
                    setLocationUpdates(false);
                    Location center = new Location(LocationManager.GPS_PROVIDER);
                    center.setLatitude(mapView.getMapCenter().getLatitude());
                    center.setLongitude(mapView.getMapCenter().getLongitude());
                    updateLocationMarkers(center, 0);
                } else {
                    trackMyLocation = true;
                    AppConfigDb.setConfigValue(activity, activity.getString(R.string.appCfg_trackMyLocation), "1");
                    ((ImageView) findViewById(R.id.my_location_iv)).setImageResource(R.drawable.my_loc_on);
                    setLocationUpdates(true);
                }

            }
        });

        // Switches the system brightness between automatic and manual, but only once settings may
        // be written.
        findViewById(R.id.br_auto_cb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean needSettingsWriteDialog = ensureWriteSettingsPermission(getApplicationContext());
                if (!needSettingsWriteDialog) {
                    Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL ? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC : Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                    updateBrightnessLabel();
                }
            }
        });

        // Raises brightness in growing steps: +5 up to 70, +15 from 71 to 150 and +25 above 150,
        // after which anything over 240 becomes 255. For example, 60 gives 65, 100 gives 115 and
        // 230 gives 255. Manual mode is then set.
        findViewById(R.id.br_plus_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean needSettingsWriteDialog = ensureWriteSettingsPermission(getApplicationContext());
                if (!needSettingsWriteDialog) {
                    int level = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 1);
                    if (level > 70) {
                        if (level > 150) level += 25; else level += 15;
                        if (level > 240) level = 255;
                    } else {
                        level += 5;
                    }
                    Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, level);
                    Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                    updateBrightnessLabel();
                }
            }
        });

        // Lowers brightness: -25 above 150, -15 from 71 to 150, and -5 up to 70 with a floor of 2.
        // For example, 200 gives 175, 100 gives 85 and 4 gives 2.
        findViewById(R.id.br_minus_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean needSettingsWriteDialog = ensureWriteSettingsPermission(getApplicationContext());
                if (!needSettingsWriteDialog) {
                    int level = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 1);
                    if (level > 70) {
                        if (level > 150) level -= 25; else level -= 15;
                    } else {
                        if ((level -= 5) < 2) level = 2;
                    }
                    Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, level);
                    Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                    updateBrightnessLabel();
                }
            }
        });

        // The zoom buttons hold automatic zoom and recentering for 10 s and change the zoom by one
        // level, staying within the profile's limits.
        findViewById(R.id.zoom_minus_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mapProfile == null) return;
                if (mapView == null) return;
                if (mapController == null) return;
                zoomHoldUntil = System.currentTimeMillis() + 10000;
                if (zoomSteps > 2) zoomSteps -= 3;
                if (mapView.getZoomLevel() > mapProfile.getMinZoom()) {
                    mapController.setZoom(mapView.getZoomLevel() - 1);
                }
            }
        });
        findViewById(R.id.zoom_plus_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mapProfile == null) return;
                if (mapView == null) return;
                if (mapController == null) return;
                zoomHoldUntil = System.currentTimeMillis() + 10000;
                if (zoomSteps < 90) zoomSteps += 3;
                if (mapView.getZoomLevel() < mapProfile.getMaxZoom()) {
                    mapController.setZoom(mapView.getZoomLevel() + 1);
                }
            }
        });

        // Loads the route and resets the counters. "sfi" gives a starting route index: the map
        // centers on that route point and the location button is hidden, and the index must lie
        // inside routePoints.
        PointListStore a = new PointListStore();
        routePoints = a.loadPoints(activity, activity.getString(R.string.serKML1_fileName));
        currentTrackIndex = 0;
        stashedIndex = 0;
        doneCount = 0;
        if (getIntent().hasExtra("sfi")) {
            ((ImageView) findViewById(R.id.my_location_iv)).setVisibility(View.GONE);
            currentTrackIndex = getIntent().getIntExtra("sfi", 0);
            doneCount = stashedIndex;

            GeoPoint gp = new GeoPoint(routePoints.get(currentTrackIndex).lat, routePoints.get(currentTrackIndex).lon);
            GeoPoint centerPoint = new GeoPoint(gp);
            mapController.setCenter(centerPoint);
        }
        // "zl" overrides the starting zoom. A "ten" of true starts with the play button and
        // spinner in their running look.
        if (getIntent().hasExtra("zl")) {
            currentZoom = getIntent().getIntExtra("zl", 12);
            mapController.setZoom(currentZoom);
        }
        if (getIntent().hasExtra("ten")) {
            touchLocked = getIntent().getBooleanExtra("ten", false);
            if (touchLocked) {
                ((ImageView) findViewById(R.id.playStop_iv)).setImageResource(R.drawable.ic_pause_white);
                ((ProgressBar) findViewById(R.id.running_circle_progress)).setVisibility(View.VISIBLE);
            }
        }

        onMapReady();

        setupModeUi();

        // Mode 2 listens for route progress plus zoom and center requests. Mode 3 listens for
        // zoom, center, status, area outlines and the wait-dialog updates. onDestroy unregisters
        // them.
        if (mode == 2) {
            LocalBroadcastManager.getInstance(this).registerReceiver(pathReceiver, new IntentFilter(getApplicationContext().getPackageName() + ".dl.pi"));
            LocalBroadcastManager.getInstance(this).registerReceiver(screenReceiver, new IntentFilter(getApplicationContext().getPackageName() + ".dl.zoom"));
            LocalBroadcastManager.getInstance(this).registerReceiver(screenReceiver, new IntentFilter(getApplicationContext().getPackageName() + ".dl.center"));
        } else if (mode == 3) {
            LocalBroadcastManager.getInstance(this).registerReceiver(screenReceiver, new IntentFilter(getApplicationContext().getPackageName() + ".dl.zoom"));
            LocalBroadcastManager.getInstance(this).registerReceiver(screenReceiver, new IntentFilter(getApplicationContext().getPackageName() + ".dl.center"));
            LocalBroadcastManager.getInstance(this).registerReceiver(screenReceiver, new IntentFilter(getApplicationContext().getPackageName() + ".dl.si"));
            LocalBroadcastManager.getInstance(this).registerReceiver(screenReceiver, new IntentFilter(getApplicationContext().getPackageName() + ".dl.dar"));
            LocalBroadcastManager.getInstance(this).registerReceiver(screenReceiver, new IntentFilter(getApplicationContext().getPackageName() + ".uwdt"));
            LocalBroadcastManager.getInstance(this).registerReceiver(screenReceiver, new IntentFilter(getApplicationContext().getPackageName() + ".cwd"));
        }
        mapView.setScaleX(mapScale);
        mapView.setScaleY(mapScale);

        // Copies the bundled test1.sqlite into the osmdroid base directory; copyAssetOnce is
        // called on every create.
        AssetCopier ac = new AssetCopier();
        ac.copyAssetOnce(activity, "test1.sqlite", OpenStreetMapTileProviderConstants.getBasePath().getPath().toString() + File.separator + "test1.sqlite");

        PermissionHelper.requestMissingPermissions(activity, mainHandler, 0);
    }


    /**
     * In the download modes it first makes sure an archive has been chosen, opening the picker
     * otherwise. It then sends INIT to the matching service once per instance and shows the
     * archive name. Each start that gets this far then clears the tile cache, repaints and runs
     * StartupTask.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (mode != 1) {
            String currZipFileName = AppConfigDb.getConfigValue(activity, activity.getString(R.string.appCfg_currZipPath4download));
            // Without a chosen archive, the picker is launched with "md" 0, plus "d4s" for the
            // screen download, and the rest of onStart is skipped.
            if (!zipSelected || currZipFileName == null || currZipFileName.isEmpty()) {
                if (!zipPickerOpen) {
                    Intent selZip1 = new Intent(activity, SelZipArchiveAct.class);
                    selZip1.putExtra("md", 0);
                    if (mode == 3) {
                        selZip1.putExtra("d4s", true);
                    }
                    zipPickerOpen = true;
                    activity.startActivityForResult(selZip1, 78928899);
                }
                return;
            } else {
                if (!zipLoaded) {
                    if (zipSelected) {
                        Intent intent = null;
                        // The route service takes the archive as "wai" and the choice as "mddm";
                        // the screen service takes them as "ari" and "dssm".
                        if (mode == 2) {
                            intent = new Intent(activity, TileDownloaderService4Path2.class);
                            intent.setAction(TileDownloaderService4Path2.ACTION_INIT);
                            intent.putExtra("mpi", mapProfile.getSourceId());
                            if (archiveId != -1) {
                                intent.putExtra("wai", archiveId);
                            }
                            intent.putExtra("mddm", downloadSetting);
                            ContextCompat.startForegroundService(activity, intent);
                        } else if (mode == 3) {
                            intent = new Intent(activity, TileDownloaderService4Screen2.class);
                            intent.setAction(TileDownloaderService4Screen2.ACTION_INIT);
                            intent.putExtra("mpi", mapProfile.getSourceId());
                            if (archiveId != -1) {
                                intent.putExtra("ari", archiveId);
                            }
                            intent.putExtra("dssm", downloadSetting);
                            ContextCompat.startForegroundService(activity, intent);
                        }

                        ((TextView) findViewById(R.id.mapzip_name_tv)).setText(currZipFileName.substring(currZipFileName.lastIndexOf("/") + 1));

                        // 300 ms later, a local ".dl.pi" broadcast with the current index and
                        // progress value lets pathReceiver place the marker before the service
                        // reports anything.
                        if (mode == 2) {
                            this.handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(getApplicationContext().getPackageName() + ".dl.pi");
                                    intent.putExtra("pi", currentTrackIndex);
                                    intent.putExtra("di", doneCount);
                                    LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                                }
                            }, 300);
                        }

                        zipLoaded = true;
                    }
                }
            }
        }

        if (mode == 1) {
            routePoints.size();
        }
        this.mapView.getTileProvider().clearTileCache();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                mapView.invalidate();
            }
        });

        new StartupTask().execute();
    }

    /**
     * Reapplies the day or night control colors for the color mode stored in shared preferences,
     * where 3 and 4 are the night modes.
     */
    private void applyStoredColorMode() {
        Activity act = activity;
        SharedPreferences pref = act.getSharedPreferences(act.getPackageName(), Context.MODE_PRIVATE);
        pref.edit();
        int currColMode = pref.getInt(getString(R.string.appShPref_mapColorModeID), 1);
        applyDayNightColors(currColMode == 3 || currColMode == 4);
    }

    /**
     * Startup work run on a background thread at every onStart. It reloads the distance unit, auto
     * zoom and speed box settings, and posts the view changes and the route drawing (skipped in
     * mode 3) to handler. Modes 1 and 3 then center on the middle of the chosen archive area or,
     * without one, on the map center saved by onPause. restoreZoom of -1 leaves the zoom
     * unchanged.
     */
    class StartupTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... params) {
            poiHidden = false;
            distanceUnit = Integer.parseInt(AppConfigDb.getConfigValue(activity, activity.getString(R.string.appCfg_distanceUnit)));
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ((TextView) findViewById(R.id.currSpeedKmh_tv)).setText(distanceUnit == 1 ? "mph" : "km/h");
                }
            });
            autoZoomEnabled = Integer.parseInt(AppConfigDb.getConfigValue(activity, getString(R.string.appCfg_autoZoomEnabled)));
            final int showSpeed = Integer.parseInt(AppConfigDb.getConfigValue(activity, getString(R.string.appCfg_showSpeedInfo)));
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (mode == 1) {
                        if (showSpeed == 1) {
                            ((LinearLayout) findViewById(R.id.speedInfo_ll)).setVisibility(View.VISIBLE);
                        }
                    }

                    if (mode != 3) {
                        PointListStore a = new PointListStore();
                        routePoints = a.loadPoints(activity, activity.getString(R.string.serKML1_fileName));
                        drawRoute(routePoints);
                    }
                }
            });

            double centerLat = -1;
            double centerLon = -1;

            if (mode == 3 || mode == 1) {
                if (archiveId != -1) {
                    // center on the selected archive area
                    SqliteTileCache archive = new SqliteTileCache(activity, AppConfigDb.getConfigValue(activity, getString(R.string.appCfg_currZipPath4download)));
                    ContentValues area = archive.getAreaInfo(archiveId);
                    if (area != null && area.size() > 0) {
                        // Midpoint of the area's top-right and bottom-left corners; for example,
                        // latitudes 52.4 and 52.0 give 52.2.
                        centerLat = (area.getAsDouble("artrla") + area.getAsDouble("arblla")) / 2;
                        centerLon = (area.getAsDouble("artrln") + area.getAsDouble("arblln")) / 2;
                    }
                } else {
                    SharedPreferences prefs = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
                    prefs.getFloat("lkmca", -1);
                    prefs.getFloat("lkmco", -1);
                    // -1 means onPause has not yet stored a center; a center is used when either
                    // coordinate differs from -1.
                    if (prefs.getFloat("lkmca", -1) != -1 || prefs.getFloat("lkmco", -1) != -1) {
                        Location center = new Location(LocationManager.GPS_PROVIDER);
                        centerLat = prefs.getFloat("lkmca", -1);
                        centerLon = prefs.getFloat("lkmco", -1);
                        updateLocationMarkers(center, 0);
                    }
                }
            }
            if (centerLat != -1 || centerLon != -1) {
                GeoPoint gp = new GeoPoint(centerLat, centerLon);
                final GeoPoint centerPoint = new GeoPoint(gp);
                // no zoom level is restored here
                final int restoreZoom = -1;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mapController.setCenter(centerPoint);
                        if (restoreZoom != -1) {
                            mapView.getController().setZoom(restoreZoom);
                        }
                    }
                });
            }
            return null;
        }

    }

    /**
     * Repaints, rebuilds the overlays in mode 1 and reloads the distance unit. Failures are
     * ignored, so resuming is not interrupted.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mapView.postInvalidate();
        if (mode == 1) {
            try {
                redrawMap();
            } catch (Exception ex) {
            }
        }
        try {
            distanceUnit = Integer.parseInt(AppConfigDb.getConfigValue(activity, activity.getString(R.string.appCfg_distanceUnit)));
            MapOverlayHelper.updateSpeedDisplay(activity, lastLocation, targetOnMap, distanceUnit);
        } catch (Exception ex) {
        }

        updateDialogMetrics();
    }

    /**
     * In mode 1 the map center is saved under lkmca and lkmco, which StartupTask and redrawMap use
     * as the fallback position; commit writes it before the pause completes.
     */
    @Override
    protected void onPause() {
        if (mode == 1 && mapView != null) {
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor prefEd = prefs.edit();
            prefEd.putFloat("lkmca", (float) mapView.getMapCenter().getLatitude());
            prefEd.putFloat("lkmco", (float) mapView.getMapCenter().getLongitude());
            prefEd.commit();
        }

        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * When the brightness panel is open, Back closes it and the press is consumed; otherwise the
     * default handling runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK){
            if (findViewById(R.id.brightness_dlg).getVisibility() == View.VISIBLE) {
                findViewById(R.id.brightness_dlg).setVisibility(View.GONE);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The menu key opens the custom options dialog instead, and returning false keeps the system
     * menu from showing.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        findViewById(R.id.brightness_dlg).setVisibility(View.GONE);
        MapOptionsDialog.showMapOptions(activity, menuCallback, mode != 1, poiHidden, distanceMeasuring, targetOnMap, routeVisible, autoZoomEnabled);
        return false;
    }

    /**
     * Stops GPS updates and the active download service and unregisters the receivers. The route
     * service is stopped with stopService and also sent an ACTION_STOP intent. In mode 3 a second
     * ACTION_STOP follows when a status broadcast had reported the download stopped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();
        }
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
        if (mode == 2) {
            stopService(new Intent(activity, TileDownloaderService4Path2.class));
            Intent intent = new Intent(activity, TileDownloaderService4Path2.class);
            intent.setAction(TileDownloaderService4Path2.ACTION_STOP);
            ContextCompat.startForegroundService(activity, intent);
            if (pathReceiver != null) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(pathReceiver);
            }
            if (screenReceiver != null) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(screenReceiver);
            }
        } else if (mode == 3) {
            Intent intent = new Intent(activity, TileDownloaderService4Screen2.class);
            intent.setAction(TileDownloaderService4Screen2.ACTION_STOP);
            ContextCompat.startForegroundService(activity, intent);
            if (screenReceiver != null) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(screenReceiver);
                if (downloadStopped) {
                    intent = new Intent(activity, TileDownloaderService4Screen2.class);
                    intent.setAction(TileDownloaderService4Screen2.ACTION_STOP);
                    ContextCompat.startForegroundService(activity, intent);
                }
            }
        }
        touchLocked = false;
    }

    private void onMapReady() {
    }


    // shows the marker at the current point of the route being downloaded
    private void updateTrackPositionMarker() {

        // Places the download progress marker at trackPoints[currentTrackIndex], so callers must
        // keep that index inside the list. The icon is 55% as wide and 85% as high as the marker
        // size chosen for mapScale; for example, 40 px gives 22 x 34. Taps on it are consumed and
        // do nothing.
        if (markerOverlay != null) {
            markerOverlay.removeAllItems();
        }
        if (markerOverlay != null) {
            mapView.getOverlays().remove(markerOverlay);
        }
        if (trackPoints != null && trackPoints.size() > 0) {

            GeoPoint loc0 = new GeoPoint(trackPoints.get(currentTrackIndex).latitude, trackPoints.get(currentTrackIndex).longitude);

            currentMarker = new OverlayItem("a", "n", loc0);
            int markerWidth = activity.getResources().getDimensionPixelSize(R.dimen.currLocMarker_size);
            int markerHeight = activity.getResources().getDimensionPixelSize(R.dimen.currLocMarker_size);
            Bitmap bitmapOrg = null;

            if (mapScale != 1f) {
                if (mapScale == 2f) {
                    markerWidth = activity.getResources().getDimensionPixelSize(R.dimen.currLocMarker_size_m);
                    markerHeight = activity.getResources().getDimensionPixelSize(R.dimen.currLocMarker_size_m);
                } else {
                    markerWidth = activity.getResources().getDimensionPixelSize(R.dimen.currLocMarker_size_l);
                    markerHeight = activity.getResources().getDimensionPixelSize(R.dimen.currLocMarker_size_l);
                }
            }
            int iconWidth = (int) (markerWidth * 0.55f);
            int iconHeight = (int) (markerHeight * 0.85f);
            bitmapOrg = ThemeUtil.getBitmap(activity, R.drawable.ic_map_robo_pos);
            Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmapOrg, iconWidth, iconHeight, true);
            BitmapDrawable tempBitmap = new BitmapDrawable(activity.getResources(), resizedBitmap);
            ImageView imgRot = new ImageView(activity);
            imgRot.setImageBitmap(resizedBitmap);
            currentMarker.setMarker(tempBitmap);
            overlayMarkers.add(currentMarker);

            markerOverlay = new ItemizedIconOverlay<OverlayItem>(overlayMarkers, new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
                @Override
                public boolean onItemSingleTapUp(int index, OverlayItem item) {
                    return true;
                }

                @Override
                public boolean onItemLongPress(int index, OverlayItem item) {
                    return true;
                }
            }, resourceProxy);

            mapView.getOverlays().add(markerOverlay);

        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                mapView.invalidate();
            }
        });
    }

    /**
     * In mode 1 it rebuilds every overlay in drawing order: the tile overlay with the stored color
     * mode and current zoom, the gesture overlay, POI and road markers unless hidden, the route
     * when shown with at least two points, and finally the location markers. Those markers use the
     * last fix, or else the center saved by onPause.
     */
    public void redrawMap() {
        if (mode != 1) return;

        mapView.getOverlays().clear();
        MapTileOverlay mapOverlay = new MapTileOverlay(mapView.getTileProvider(), getApplicationContext());
        SharedPreferences pref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        mapOverlay.configure(mapProfile.getSourceId(), pref.getInt(getString(R.string.appShPref_mapColorModeID), 1), mapView.getZoomLevel());
        mapView.getOverlays().add(mapOverlay);

        // after overlay added, add gesture
        mapView.getOverlays().add(gestureOverlay);

        if (!poiHidden) {
            DbHelper dbHelper = new DbHelper(getApplicationContext());
            MapOverlayHelper.updateMapMarkers(activity, dbHelper, handler, mapView, resourceProxy, poiItems, poiOverlay, poiMarkerIds, roadItems, roadOverlay, roadMarkerIds, gestureOverlay, mapScale, routePoints);
            dbHelper.close();
        }
        // paint route
        if (routePoints != null && routePoints.size() > 1) {
            if (routeVisible == 1) {
                drawRoute(routePoints);
            }
        }
        // refresh location
        if (lastLocation != null) {
            updateLocationMarkers(lastLocation, lastLocation.getBearing());
        } else {
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
            prefs.getFloat("lkmca", -1);
            prefs.getFloat("lkmco", -1);
            // With neither a fix nor a saved center, the marker update receives null and returns
            // at once.
            if (prefs.getFloat("lkmca", -1) != -1 || prefs.getFloat("lkmco", -1) != -1) {
                Location center = new Location(LocationManager.GPS_PROVIDER);
                center.setLatitude(prefs.getFloat("lkmca", -1));
                center.setLongitude(prefs.getFloat("lkmco", -1));
                updateLocationMarkers(center, 0);
            } else {
                updateLocationMarkers(null, 0);
            }
        }
        mapView.invalidate();
    }

}
