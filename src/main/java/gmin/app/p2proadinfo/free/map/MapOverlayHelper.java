/*
 * Rebuilds the map's POI and road-event marker overlays from the local database and config flags,
 * and formats the speed, target-distance and route-progress readouts shown beside the map.
 * updateMapMarkers reads stored POIs and events, filters them by enabled groups and per-type
 * flags, scales a themed icon for each, and adds one overlay per kind whose tap listener resolves
 * an item's list position through the index-to-id map it fills. formatDistance, distanceToTarget
 * and findClosestTrackIndex feed the readouts: updateSpeedDisplay and updateRouteProgress both
 * write into the same speed text view, so whichever runs last sets what is shown. The two
 * tile-source factories map an integer map mode to a new tile source object.
 */
package gmin.app.p2proadinfo.free.map;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import gmin.app.p2proadinfo.free.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.Overlay;

import app.backup.AppConfigDb;
import app.backup.DbHelper;
import app.backup.EventTable;
import app.backup.PoiGroupDao;
import app.backup.PoiTable;
import app.backup.ThemeUtil;

import app.download.CustomSource1;
import app.download.FourUMapsSource;
import app.download.FreemapSkSource;
import app.download.MapaTurPlSource;
import app.download.MapnikTileSource;
import app.download.MapquestOsmTileSource;
import app.download.OpenTopoAltTileSource;
import app.download.OpenTopoTileSource;
import app.download.TileSourceInfo;
import app.download.TrackPoint;

/**
 * Holds no state; every method works only on the objects passed in and on values read from the
 * config store.
 */
public class MapOverlayHelper {

    /**
     * Markers are only rebuilt when this is called; the caller's lists and id maps are emptied and
     * refilled, and each new overlay is added to the map's overlay list before a redraw is posted.
     */
    public static void updateMapMarkers(Activity activity, DbHelper dbHelper, Handler mapRefreshHandler,
                                        final MapView map, org.osmdroid.ResourceProxy resourceProxy,
                                        ArrayList<OverlayItem> poiItems,
                                        ItemizedIconOverlay<OverlayItem> poiOverlay,
                                        HashMap<Integer, Long> poiMarkersIdsMap,
                                        ArrayList<OverlayItem> roadItems,
                                        ItemizedIconOverlay<OverlayItem> roadOverlay,
                                        HashMap<Integer, Long> roadMarkersIdsMap,
                                        Overlay gestureOverlay,
                                        float mapScale,
                                        ArrayList<TrackPoint> kmlRoute) {
        if (poiItems == null)
            poiItems = new ArrayList<OverlayItem>();
        if (roadItems == null)
            roadItems = new ArrayList<OverlayItem>();

        // The lists and id maps are emptied first because the maps are keyed by list position, so
        // a rebuild has to start both at index 0 to keep keys and positions matched.
        poiItems.clear();
        roadItems.clear();
        poiMarkersIdsMap.clear();
        roadMarkersIdsMap.clear();

        if (poiOverlay != null)
            poiOverlay.removeAllItems();

        if (roadOverlay != null)
            roadOverlay.removeAllItems();

        // Only POIs in these enabled groups, or in no group at all, get a marker.
        ArrayList<Long> grpIds = PoiGroupDao.getEnabledIds(activity, dbHelper);
        int poiTypeIconId = R.drawable.pinez_ico_map;

        // The stored flag must be "1" for any POI marker to be built; with any other number the
        // POI overlay is not built at all.
        if (Integer.parseInt(AppConfigDb.getConfigValue(activity, activity.getString(R.string.appCfg_AllPoiGrpMarkersEnabled))) == 1) {
            //load POIs
            ArrayList<ContentValues> poiValuesList = PoiTable.getPrivatePois(activity, dbHelper);

            int poiIndex = 0;

            for (ContentValues values : poiValuesList) {
                Long poiId = values.getAsLong("_id");
                // A POI with no group value always passes; one with a group passes only when that
                // group id is in the enabled list.
                if (values.getAsLong(activity.getString(R.string.tc_poi_grp)) == null ||
                        (values.getAsLong(activity.getString(R.string.tc_poi_grp)) != null && grpIds.contains(values.getAsLong(activity.getString(R.string.tc_poi_grp))))) {
                    org.osmdroid.util.GeoPoint poiLoc = new org.osmdroid.util.GeoPoint(values.getAsDouble(activity.getString(R.string.tc_poi_gpsLat)),
                            values.getAsDouble(activity.getString(R.string.tc_poi_gpsLon)));

                    // Maps the stored POI type to its icon; types outside 101 to 112 fall back to
                    // the generic pin.
                    switch (values.getAsInteger(activity.getString(R.string.tc_poi_type))) {
                        case 101:
                            poiTypeIconId = R.drawable.map_ic_coffee;
                            break;
                        case 102:
                            poiTypeIconId = R.drawable.map_ic_tree_sit;
                            break;
                        case 103:
                            poiTypeIconId = R.drawable.map_ic_viewpoint;
                            break;
                        case 104:
                            poiTypeIconId = R.drawable.map_ic_petrol1;
                            break;
                        case 105:
                            poiTypeIconId = R.drawable.map_ic_sleep;
                            break;
                        case 106:
                            poiTypeIconId = R.drawable.map_ic_pinez;
                            break;
                        case 107:
                            poiTypeIconId = R.drawable.map_ic_camping;
                            break;
                        case 108:
                            poiTypeIconId = R.drawable.map_ic_sunbeach;
                            break;
                        case 109:
                            poiTypeIconId = R.drawable.map_ic_muschrooms;
                            break;
                        case 110:
                            poiTypeIconId = R.drawable.map_ic_fruits;
                            break;
                        case 111:
                            poiTypeIconId = R.drawable.map_ic_fish;
                            break;
                        case 112:
                            poiTypeIconId = R.drawable.map_ic_castle;
                            break;
                        default:
                            poiTypeIconId = R.drawable.pinez_ico_map;
                            break;
                    }

                    // Marker size follows the map scale: 1 picks the base width, 2 the medium
                    // width, anything else the large width, and height is always 0.75 of width, so
                    // a 40 px width gives a 40×30 marker.
                    int markerWidth = 0, markerHeight = 0;
                    if (mapScale == 1.0) {
                        markerWidth = activity.getResources().getDimensionPixelSize(R.dimen.poiMarker_width);
                        markerHeight = (int) (activity.getResources().getDimensionPixelSize(R.dimen.poiMarker_width) * 0.75);
                    }

                    else if (mapScale == 2.0) {
                        markerWidth = activity.getResources().getDimensionPixelSize(R.dimen.poiMarker_width_m);
                        markerHeight = (int) (activity.getResources().getDimensionPixelSize(R.dimen.poiMarker_width_m) * 0.75);
                    } else {
                        markerWidth =  activity.getResources().getDimensionPixelSize(R.dimen.poiMarker_width_l);
                        markerHeight =   (int) (activity.getResources().getDimensionPixelSize (R.dimen.poiMarker_width_l) * 0.75);
                    }

                    Bitmap poiTypeIconOrig = ThemeUtil.getBitmap(activity, poiTypeIconId);

                    // A POI whose icon bitmap can't be loaded gets no marker and does not advance
                    // poiIndex, so positions stay contiguous.
                    if (poiTypeIconOrig != null) {
                        Bitmap poiTypeIconResized = Bitmap.createScaledBitmap(poiTypeIconOrig, markerWidth, markerHeight, true);
                        Drawable picDr = new BitmapDrawable(activity.getResources(), poiTypeIconResized);
                        OverlayItem item = new OverlayItem("a", "n", poiLoc);
                        item.setMarker(picDr);

                        poiItems.add(poiIndex, item);
                        // Records which database row the item at this list position came from; the
                        // tap listener uses this map to turn a tapped position back into a POI id.
                        poiMarkersIdsMap.put(poiIndex, values.getAsLong("_id"));
                        poiIndex++;
                    }
                }
            }

            // The overlay takes the filled item list and a tap listener sharing the same id map,
            // so the list and map must not be changed independently afterwards.
            poiOverlay = new ItemizedIconOverlay<OverlayItem>(poiItems,
                    new PoiItemTapListener(poiMarkersIdsMap, activity, dbHelper),
                    resourceProxy);

            map.getOverlays().add(poiOverlay);
        }

        // Each per-type flag is read once here and only counts as enabled when stored exactly as
        // "1".
        boolean mapEvtPoliceEnabled = (AppConfigDb.getConfigValue(activity, activity.getString(R.string.appCfg_mapEvtPoliceEnabled)).equals("1"));
        boolean kmlRouteLoadEnabled = (AppConfigDb.getConfigValue(activity, activity.getString(R.string.appCfg_showKmlRoute1)).equals("1"));
        boolean mapEvtClosedRoadEnabled = (AppConfigDb.getConfigValue(activity, activity.getString(R.string.appCfg_mapEvtClosedRoadEnabled)).equals("1"));
        boolean mapEvtLightsEnabled = (AppConfigDb.getConfigValue(activity, activity.getString(R.string.appCfg_mapEvtLightsEnabled)).equals("1"));
        boolean mapEvtBulletrEnabled = (AppConfigDb.getConfigValue(activity, activity.getString(R.string.appCfg_mapEvtBulletrEnabled)).equals("1"));
        boolean mapEvtBulletgEnabled = (AppConfigDb.getConfigValue(activity, activity.getString(R.string.appCfg_mapEvtBulletgEnabled)).equals("1"));
        boolean mapEvtBulletbEnabled = (AppConfigDb.getConfigValue(activity, activity.getString(R.string.appCfg_mapEvtBulletbEnabled)).equals("1"));
        boolean mapEvtBulletyEnabled = (AppConfigDb.getConfigValue(activity, activity.getString(R.string.appCfg_mapEvtBulletyEnabled)).equals("1"));

        // Same gate as for POIs: the road-event overlay is only built when this flag parses to 1.
        if (Integer.parseInt(AppConfigDb.getConfigValue(activity, activity.getString(R.string.appCfg_AllRoadMarkersEnabled))) == 1) {

            //load Road events
            ArrayList<ContentValues> eventValuesList = EventTable.loadAllValues(activity, dbHelper);

            int roadMarkerIndex = 0;

            // Events use short column keys: "ei" for id, "la"/"lo" for position and "et" for event
            // type.
            for (ContentValues values : eventValuesList) {
                Long evtId = values.getAsLong("ei");
                org.osmdroid.util.GeoPoint poiLoc = new org.osmdroid.util.GeoPoint(values.getAsDouble("la"), values.getAsDouble("lo"));

                // Types 2 and 3 are always drawn; types 1, 4, 6, 7, 8, 9 and 10 each need their
                // own flag; every other type, including 5, is skipped by continue before any
                // bitmap work.
                switch (values.getAsInteger("et")) {
                    case 1:
                        if (! mapEvtPoliceEnabled)
                            continue;
                        //if map route enabled and route not near police marker, skip
                        if (kmlRouteLoadEnabled) {
                            //now check if trackpoints exist near evt position
                            boolean evtPositionNearTrack = false;
                            // With route display on, a type 1 event is shown only if at least one
                            // track point lies within 400 m; a null route or one with fewer than
                            // two points hides every such event.
                            if (kmlRoute != null && kmlRoute.size() > 1) {
                                // loop trackpoints
                                for (TrackPoint tp : kmlRoute) {
                                    org.osmdroid.util.GeoPoint trackPointLoc = new org.osmdroid.util.GeoPoint(tp.lat, tp.lon);
                                    // Distance is truncated to whole metres before the check, so
                                    // 399.9 m counts as near and 400.2 m does not.
                                    if ((int) poiLoc.distanceTo(trackPointLoc) < 400) {
                                        evtPositionNearTrack = true;
                                        break;
                                    }
                                }
                            }

                            if (!evtPositionNearTrack) {
                                continue;
                            }
                        }
                        poiTypeIconId = R.drawable.map_ic_police;
                        break;
                    case 2:
                        poiTypeIconId = R.drawable.map_ic_tjam;
                        break;
                    case 3:
                        poiTypeIconId = R.drawable.map_ic_accident;
                        break;
                    case 4:
                        if (! mapEvtLightsEnabled)
                            continue;
                        poiTypeIconId = R.drawable.ic_map_ic_roadworks;
                        break;
                    case 6:
                        if (! mapEvtClosedRoadEnabled)
                            continue;
                        poiTypeIconId = R.drawable.map_ic_closed_road;
                        break;
                    case 7:
                        if (! mapEvtBulletgEnabled)
                            continue;
                        poiTypeIconId = R.drawable.map_ic_bullet_g;
                        break;
                    case 8:
                        if (! mapEvtBulletyEnabled)
                            continue;
                        poiTypeIconId = R.drawable.map_ic_bullet_y;
                        break;
                    case 9:
                        if (! mapEvtBulletrEnabled)
                            continue;
                        poiTypeIconId = R.drawable.map_ic_bullet_r;
                        break;
                    case 10:
                        if (! mapEvtBulletbEnabled)
                            continue;
                        poiTypeIconId = R.drawable.map_ic_bullet_b;
                        break;
                    // Unknown event types produce no marker and use no index slot.
                    default:
                        continue;
                }

                int markerWidth, markerHeight;

                // Types 7 to 10 get a small square marker of 0.4 times the scale width instead of
                // the 4:3 POI shape.
                if (values.getAsInteger("et") == 9 || values.getAsInteger("et") == 7 || values.getAsInteger("et") == 10 || values.getAsInteger("et") == 8) {
                    if (mapScale == 1.0) {
                        markerWidth = activity.getResources().getDimensionPixelSize(R.dimen.poiMarker_width);
                        markerHeight = markerWidth;
                        // With a 40 px base width, (int)(40 × 0.4) gives 16, so the marker is
                        // 16×16; the height set just above is overwritten.
                        markerWidth = (int) (markerWidth * 0.4);
                        markerHeight = markerWidth;
                    } else if (mapScale == 2) {
                        markerWidth = ( activity.getResources().getDimensionPixelSize(R.dimen.poiMarker_width_m));
                        markerWidth = (int) (markerWidth * 0.4);
                        markerHeight = markerWidth;
                    } else {
                        markerWidth =  (activity.getResources().getDimensionPixelSize(R.dimen.poiMarker_width_l));
                        markerWidth = (int) (markerWidth * 0.4);
                        markerHeight = markerWidth;
                    }
                } else {
                    if (mapScale == 1.0) {
                        markerWidth = activity.getResources().getDimensionPixelSize(R.dimen.poiMarker_width);
                        markerHeight = (int) (activity.getResources().getDimensionPixelSize(R.dimen.poiMarker_width) * 0.75);
                    } else if (mapScale == 2.0) {
                        markerWidth = activity.getResources().getDimensionPixelSize(R.dimen.poiMarker_width_m);
                        markerHeight =  (int) (activity.getResources().getDimensionPixelSize(R.dimen.poiMarker_width_m) * 0.75);
                    } else {
                        markerWidth =  activity.getResources().getDimensionPixelSize(R.dimen.poiMarker_width_l);
                        markerHeight =   (int)  (activity.getResources().getDimensionPixelSize (R.dimen.poiMarker_width_l) * 0.75);
                    }
                }

                Bitmap poiTypeIconOrig = ThemeUtil.getBitmap(activity, poiTypeIconId);

                if (poiTypeIconOrig != null) {
                    Bitmap poiTypeIconResized = Bitmap.createScaledBitmap(poiTypeIconOrig, markerWidth, markerHeight, true);
                    Drawable picDr = new BitmapDrawable(activity.getResources(), poiTypeIconResized);
                    OverlayItem item = new OverlayItem("a", "n", poiLoc);
                    item.setMarker(picDr);
                    // Road markers are anchored at their centre so the small square sits on the
                    // event position; POI markers keep the overlay's default anchor.
                    item.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
                    roadItems.add(roadMarkerIndex, item);
                    // Maps position to the event's "ei" value for the road tap listener, mirroring
                    // the POI map.
                    roadMarkersIdsMap.put(roadMarkerIndex, values.getAsLong("ei"));
                    roadMarkerIndex++;
                }
            }

            roadOverlay = new ItemizedIconOverlay<OverlayItem>(roadItems, new RoadItemTapListener(roadMarkersIdsMap, activity, dbHelper), resourceProxy);
            map.getOverlays().add(roadOverlay);
        }

        // The redraw is posted to the handler rather than called directly, so invalidate runs on
        // the handler's thread after the overlay list has been changed.
        mapRefreshHandler.post(new Runnable() {
            @Override
            public void run() {
                 map.invalidate();
            }
        });
    }

    /**
     * @param meters    - distance
     * @param distUnits - 0 - metric, else non-metric
     * @return value and unit strings to be displayed on screen
     */
    public static String[] formatDistance(double meters, int distUnits) {
        String d = null;
        String u = null;

        // Negative input, such as the -1 that distanceToTarget returns when no target is known,
        // yields two empty strings so the readout is blanked.
        if (meters < 0)
            return new String[]{"", ""};
        // Metric: below 1000 m the value is cut down to tens, so 567 m shows "560" "m"; from 1000
        // m it switches to km.
        if (distUnits == 0) {
            u = "m";
            if (meters < 1000)
                d = String.format("%d", (int) (meters / 10) * 10);
            else {
                meters /= 1000;
                // Whole kilometres print with no decimal (3000 m gives "3"); any fraction prints
                // one decimal, so 1234 m gives "1.2" "km".
                if (meters % 1.0 > 0)
                    d = String.format("%.1f", meters);
                else {
                    d = String.format("%d", (int) meters);
                }
                u = "k" + u;
            }
        } else {
            // Imperial: below 1610 m the distance is shown in yards cut down to tens, e.g. 1000 m
            // → 1093.6 yd → "1090".
            if (meters < 1610) {
                d = String.format("%d", (int) (meters / 0.9144 / 10) * 10);
                u = "yd";
            } else {
                // From 1610 m it divides by 1609 to get miles, e.g. 3218 m gives exactly 2.0 and
                // prints "2" "mi", while 2000 m gives "1.2".
                meters /= 1609;
                if (meters % 1.0 > 0)
                    d = String.format("%.1f", meters);
                else
                    d = String.format("%d", (int) meters);
                u = "mi";
            }
        }

        return new String[]{d, u};
    }

    /**
     * Returns straight-line metres from currLoc to the stored target, truncated to int, or -1 when
     * the activity, location or target is missing.
     */
    static int distanceToTarget(Activity activity, Location currLoc) {
        int distanceToTarget = -1;
        if (activity != null && currLoc != null) {
            Location targetLoc = new Location("gps");
            //get target coordinates string (lat,lon)
            String target = AppConfigDb.getConfigValue(activity, activity.getString(R.string.appCfg_targetLocation));

            // The target is stored as "lat,lon" text and must split into exactly two parts; a part
            // that isn't a number makes parseDouble throw NumberFormatException.
            if (target != null && target.split(",").length == 2) {
                targetLoc.setLatitude(Double.parseDouble(target.split(",")[0]));
                targetLoc.setLongitude(Double.parseDouble(target.split(",")[1]));
                distanceToTarget = (int) currLoc.distanceTo(targetLoc);
            }
        }
        return distanceToTarget;
    }

    // tile source for the given map mode, or null for an unknown mode
    public static TileSourceInfo createTileSourceInfo(int md) {
        // Modes 1 to 8 each map to their own tile source class, and each call returns a new
        // instance.
        return md == 1 ? new MapnikTileSource() :
                md == 4 ? new OpenTopoTileSource() :
                        md == 5 ? new OpenTopoAltTileSource() :
                                md == 8 ? new MapaTurPlSource() :
                                        md == 3 ? new FourUMapsSource() :
                                                md == 6 ? new CustomSource1() :
                                                        md == 7 ?
                                                                new FreemapSkSource() : md == 2 ?
                                                                new MapquestOsmTileSource() : null;
    }

    // tile source for the given map mode, partly chosen by a stored preference; Mapnik for other modes
    public static TileSourceInfo createTileSourceInfoFromPrefs(Context context, int md) {
        // The preference is read from the app's private preferences file named after the package,
        // with 0 when unset.
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        int showSatDefId = prefs.getInt(context.getString(R.string.shPref_saf_kp1), 0);

        // Mode 1 yields OpenTopo; mode 4 yields MapaTurPl only when the stored preference is 1,
        // else Mapnik; every other mode yields Mapnik.
        return md == 1 ?
                new OpenTopoTileSource() : md == 4 ?
                showSatDefId == 1 ?
                        new MapaTurPlSource() : new MapnikTileSource() :
                new MapnikTileSource();
    }

    /**
     * Writes the current speed and unit into the speed views and, when showTarget is positive, the
     * distance to target into the distance views; speedUnit 0 means metric for both.
     */
    public static void updateSpeedDisplay(Activity activity, Location currLocation, int showTarget, int speedUnit) {
        if (activity == null)
            return;

        if (showTarget > 0) {
            int distToTarget = distanceToTarget(activity, currLocation);

            // When no target is stored the -1 distance formats to empty strings, so the distance
            // views are blanked rather than showing a value.
            String[] distToTargetS = formatDistance(distToTarget, speedUnit);

            if (distToTargetS != null && distToTargetS.length == 2) {
                ((TextView) activity.findViewById(R.id.targetDistance_tv)).setText(distToTargetS[0]);
                ((TextView) activity.findViewById(R.id.distanceUnit_tv)).setText(distToTargetS[1]);
            }
        }

        double speedInUnit = 0;
        int speed = 0;

        if (currLocation != null && currLocation.hasSpeed()) {
            // Location speed is in m/s: ×3.6 gives km/h, ×2.23694 gives mph, so 10 m/s shows "36"
            // or "22"; with no speed reading it shows "0".
            speedInUnit = speedUnit == 0 ? currLocation.getSpeed() * 3.6 : currLocation.getSpeed() * 2.23694;
            speed = (int) Math.round(speedInUnit);
        }

        ((TextView) activity.findViewById(R.id.currSpeed_tv)).setText("" + speed);
        ((TextView) activity.findViewById(R.id.currSpeedKmh_tv)).setText(speedUnit == 0 ? "km/h" : "mph");
        ((TextView) activity.findViewById(R.id.currSpeedKmh_tv)).setVisibility(View.VISIBLE);
    }

    /**
     * Shows the share of the route already covered as a percentage in the speed view and hides its
     * unit label; if the user is not near the route the view is left showing "? %".
     */
    public static void updateRouteProgress(Activity activity, Handler handler, Location currLocation, ArrayList<TrackPoint> mKmlRoute) {
        Location curPointLoc = new Location("gps");
        Location prevPointLoc = new Location("gps");

        int completionPercent = 0;
        ((TextView) activity.findViewById(R.id.currSpeed_tv)).setText("? %");

        // Searches the whole route from index 0; -1 means no track point lies within 200 m, so the
        // percentage stays unknown.
        int closestTrackIndex = findClosestTrackIndex(currLocation, mKmlRoute, 0);

        if (closestTrackIndex != -1) {
            int totalRouteLength = 0;
            int coveredRouteLength = 0;

            prevPointLoc.setLatitude(mKmlRoute.get(0).lat);
            prevPointLoc.setLongitude(mKmlRoute.get(0).lon);

            // Sums each segment's truncated length into the total, and into the covered length
            // only when the segment ends at or before the closest index.
            for (int i = 1; i < mKmlRoute.size(); i++) {
                TrackPoint p = mKmlRoute.get(i);
                curPointLoc.setLatitude(p.lat);
                curPointLoc.setLongitude((p.lon));

                totalRouteLength += (int) curPointLoc.distanceTo(prevPointLoc);

                //add distance to covered if index of trkpoint smaller or equal to closest index
                if (i <= closestTrackIndex)
                    coveredRouteLength += (int) curPointLoc.distanceTo(prevPointLoc);

                prevPointLoc.setLatitude(mKmlRoute.get(i).lat);
                prevPointLoc.setLongitude(mKmlRoute.get(i).lon);
            }

            if (totalRouteLength > 0) {
                // Integer arithmetic, so with segments of 100, 200 and 300 m and closest index 2
                // the covered 300 of 600 m gives 50 %; a route whose points are all at one place
                // keeps "? %".
                completionPercent = coveredRouteLength * 100 / totalRouteLength;
                ((TextView) activity.findViewById(R.id.currSpeed_tv)).setText(completionPercent + " %");
                ((TextView) activity.findViewById(R.id.currSpeedKmh_tv)).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Finds the first track point, from startIndex on, within 200 m of the location.
     *
     * @return the index before that point when above 1, else its index; -1 if none
     */
    public static int findClosestTrackIndex(Location currentUserLocation, ArrayList<TrackPoint> mKmlRoute, int startIndex) {
        Location curPointLoc = new Location("gps");
        int closestPointIndex = -1;

        // A null route or a start index past the end returns -1 without searching.
        if (mKmlRoute == null || startIndex >= mKmlRoute.size()) {
            return closestPointIndex;
        }

        for (int i = startIndex; i < mKmlRoute.size(); i++) {
            TrackPoint p = mKmlRoute.get(i);

            curPointLoc.setLatitude(p.lat);
            curPointLoc.setLongitude(p.lon);

            // When a point is more than 5 km away the next point checked is 20 further on, as long
            // as at least 20 points remain from i; near the end each point is checked.
            if (curPointLoc.distanceTo(currentUserLocation) > 5000) {
                //optimizing - skip 19 tkr pnt of 20 if no match
                if (i + 20 <= mKmlRoute.size())
                    i += 19;
            }

            int distDiff = (int) curPointLoc.distanceTo(currentUserLocation);

            if (distDiff <= 200) {
                closestPointIndex = i;
                break;
            }
        }

        // A point found at index 5 returns 4, while one found at 0 or 1 is returned unchanged.
        if (closestPointIndex > 1)
            closestPointIndex--;
        return closestPointIndex;
    }
}
