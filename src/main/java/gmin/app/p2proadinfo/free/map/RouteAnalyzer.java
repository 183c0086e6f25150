/*
 * Marks sharp turns in a list of track points and uses those marks while navigating. analyzeTurns
 * walks each pair of consecutive points. It stores each segment's length in the later point's
 * distance field and sets index 2 on points where the heading bends enough. findNearestPointIndex
 * uses those stored lengths to find which segment a live location lies on. zoomToTurnAngle looks
 * ahead from an index for the next marked point and posts a map zoom that frames the location
 * together with that turn; clockwiseDelta, angleDifference and destinationPoint are the bearing
 * and spherical helpers behind these steps.
 */
package gmin.app.p2proadinfo.free.map;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Locale;

import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

import app.backup.DbHelper;

import app.download.TrackPoint;

public class RouteAnalyzer {
    /**
     * Returns how far a1 lies clockwise ahead of a2; for inputs in [0,360) the result is in
     * [0,360). E.g. a1=10, a2=350 gives 10+360-350=20, while a1=350, a2=10 gives 340.
     */
    public static double clockwiseDelta(double a1, double a2) {
        if (a1 >= a2) return a1 - a2;
        return a1 + 360 - a2;
    }
    /**
     * Smallest angle between two bearings in [0,360), so the result is 0..180. E.g. 350 and 10:
     * the forward gap is 340 and the wrap gap is 10+360-350=20, so 20 is returned.
     */
    public static double angleDifference(double a1, double a2) {
        double larger = Math.max(a1, a2);
        double smaller = Math.min(a1, a2);

        // Case 1: difference going forward (within 360)
        double forwardDiff = larger - smaller;
        // Case 2: wrap-around difference around 360
        double wrapDiff = (smaller + 360f) - larger;

        return Math.min(forwardDiff, wrapDiff);
    }

    /**
     * With fewer than two points nothing happens. Each pass takes segment x to x+1, compares its
     * bearing with the previous segment's and decides whether point x, the vertex joining them, is
     * a turn. Bends in one direction add up, so a gradual curve can be marked too. After 34
     * seconds the loop stops and later points get neither marks nor distances.
     */
    public void analyzeTurns(ArrayList<TrackPoint> routePoints, Activity activity) {
        // marks the points where the route turns sharply
        long startTime = System.currentTimeMillis();
        Location currUserLoc = new Location("gps");

        Location nextUserLoc = new Location("gps");

        DbHelper dbHelper;

        if (routePoints != null && routePoints.size() >= 2) {
            dbHelper = new DbHelper(activity);
            int turnDir = 0;
            int prevTurnDir = 0;
            BearingSample prevBearingSample = null;
            double turnAngles = 0;
            float turnDistance = 0;
            for (int x = 0; x < routePoints.size() - 1; x++){
                // gives up after 34 seconds
                if (System.currentTimeMillis() - startTime > 34000) break;

                currUserLoc.setLatitude(routePoints.get(x).lat);
                currUserLoc.setLongitude(routePoints.get(x).lon);

                int nextUserIndex = x + 1;
                nextUserLoc.setLatitude(routePoints.get(nextUserIndex).lat);
                nextUserLoc.setLongitude(routePoints.get(nextUserIndex).lon);

                float distance = currUserLoc.distanceTo(nextUserLoc);
                // The segment length is stored on its end point, and findNearestPointIndex
                // compares against it; point 0 is not written here.
                routePoints.get(x + 1).distance = distance;
                float bearing = currUserLoc.bearingTo(nextUserLoc);
                // bearingTo gives -180..180, so it is shifted into 0..360, the range the helpers
                // above expect.
                if (bearing < 0) bearing +=360;

                String nS = "%.5f";
                String stpLat = String.format(Locale.getDefault(), nS, currUserLoc.getLatitude()).replace(",",".");
                String stpLng = String.format(Locale.getDefault(), nS, currUserLoc.getLongitude()).replace(",",".");
                if (prevBearingSample != null) {
                    double goodAngleDiff = angleDifference(bearing, prevBearingSample.bearing);
                    double clockwiseBearingDiff = clockwiseDelta(prevBearingSample.bearing, bearing);

                    String sGoodAngleDiff = String.format(Locale.getDefault(), "%.2f", goodAngleDiff );
                    String sClockwiseBearingDiff = String.format(Locale.getDefault(), "%.2f", clockwiseBearingDiff );
                    String sbNow = String.format(Locale.getDefault(), "%.2f", bearing );
                    String sbThen = String.format(Locale.getDefault(), "%.2f", prevBearingSample.bearing );
                    // clockwiseDelta(prev, now) is below 180 when the bearing decreased (100 after
                    // 110 gives 10), so 2 means counter-clockwise and 1 clockwise (100 after 90
                    // gives 350). A reversal or no change gives 0.
                    if (clockwiseBearingDiff==180 || clockwiseBearingDiff==-180 || goodAngleDiff == 0 ) turnDir = 0;
                    else if (clockwiseBearingDiff < 180) turnDir = 2;
                    else if (clockwiseBearingDiff > 180) turnDir =1;
                    // If the direction matches the last bend, angle and length accumulate, with
                    // length capped at 150, so the < 155 test below passes whenever the direction
                    // repeats. If the direction changes, both restart at 0, so the first bend in a
                    // new direction adds nothing.
                    if (prevTurnDir == turnDir) {
                        turnAngles+=goodAngleDiff;
                        turnDistance+=distance;
                        if (turnDistance>150) turnDistance=150;
                    } else {
                        turnAngles = 0;  // reset on change
                        turnDistance = 0;
                    }
                    // Point x is marked for a single bend over 25 degrees, or for same-direction
                    // bends summing over 25. E.g. bearings 90, 100, 112, 125, 139 give bends of 10
                    // (a new direction, so reset), then 12, 13 and 14, summing to 12, 25 and 39,
                    // so point 4 is marked.
                    if ( ( (prevTurnDir == turnDir && turnAngles > 25 && turnDistance < 155) || goodAngleDiff > 25) ) {
                        double dLati = currUserLoc.getLatitude();
                        double dLongi = currUserLoc.getLongitude();
                        routePoints.get(x).setIndex(2); // mark the turn point
                        prevTurnDir = turnDir;
                        turnAngles=0; // reset on save, to detect next turn/s after
                        turnDistance=0; // reset on save, to detect next turn/s after
                    } else {
                        prevTurnDir = turnDir;
                    }
                }
                else {
                    prevTurnDir = turnDir;
                }

                // Only this segment's bearing is carried to the next pass.
                prevBearingSample = new BearingSample(distance, bearing, currUserLoc.getLatitude(), currUserLoc.getLongitude());
            } // for {

            dbHelper.close();

        }
    } // analyzeTurns

    /**
     * Keeps only the bearing; the constructor ignores distance and coordinates.
     */
    class BearingSample {
        float bearing;

        public BearingSample(float distance, float bearing, double lat, double lng) {
            this.bearing = bearing;
        }

    }

    /**
     * Great-circle destination on a sphere of radius 6371 km. It takes a start point, a bearing in
     * degrees clockwise from north and a distance in meters, and returns the end point in degrees.
     */
    static TrackPoint destinationPoint(double gpsLat, double gpsLng, double distMeters, double bearingDegrees) {
        double R = 6371000; // Earth's radius in meters
        double brng = Math.toRadians(bearingDegrees);
        double lat1 = Math.toRadians(gpsLat);
        double lon1 = Math.toRadians(gpsLng);

        double lat2 = Math.asin(Math.sin(lat1) * Math.cos(distMeters / R) +
                Math.cos(lat1) * Math.sin(distMeters / R) * Math.cos(brng));

        double lon2 = lon1 + Math.atan2(Math.sin(brng) * Math.sin(distMeters / R) * Math.cos(lat1),
                Math.cos(distMeters / R) - Math.sin(lat1) * Math.sin(lat2));
        // Normalize longitude to [-PI, PI)
        lon2 = (lon2 + 3 * Math.PI) % (2 * Math.PI) - Math.PI;

        // Longitude was wrapped into [-π, π) above; e.g. 3.3 rad becomes (3.3+3π) mod 2π - π ≈
        // -2.98 rad.
        return new TrackPoint(Math.toDegrees(lat2), Math.toDegrees(lon2));
    } //

    /**
     * A location on segment m-1 to m has distances to the two ends that sum to about that
     * segment's length, which is stored in point m's distance; a sum within 80% to 120% counts as
     * a match. E.g. length 100 m with distances 45 and 60 gives 105, which lies in 80..120, so m-1
     * is returned. The scan starts one point before previousIndex. Returns -1 for fewer than two
     * points, no match, or a match before previousIndex.
     */
    static int findNearestPointIndex(Context ctx, DbHelper trackDb, ArrayList<TrackPoint> trackPoints, int previousIndex, Location currLocation) {
        long startTime2 = System.currentTimeMillis();

        int resultIndex = -1;
        if (trackPoints.size()<2) return resultIndex;
        int algoIndex = previousIndex;
        if (previousIndex == -1) algoIndex = 0;
        if (algoIndex>1) algoIndex--;

        Location lineEnd = new Location("gps");
        float overlapDistance, totalDistance = -1f;
        boolean found = false;

        for (int m = algoIndex; m < trackPoints.size(); m++) {
            lineEnd.setLatitude(trackPoints.get(m).lat);
            lineEnd.setLongitude(trackPoints.get(m).lon);
            float currentDist = currLocation.distanceTo(lineEnd);
            // totalDistance is -1 only on the first pass; after that it holds the distance to the
            // last point checked, which after a skip is not point m-1.
            if (totalDistance!=-1f) {
                totalDistance += currentDist;
                overlapDistance = (totalDistance );
                if (overlapDistance > trackPoints.get(m).distance * 0.8f && overlapDistance < trackPoints.get(m).distance * 1.2f) {
                    algoIndex = m;
                    if (algoIndex>0) algoIndex--;
                    found = true;
                    break; // found
                }
            }
            // far points are skipped faster; the loop adds one more step
            if (currentDist > 12500) {
                // Together with the loop's m++, a point over 12.5 km away skips ahead 21 points,
                // one over 5 km 11 and one over 2.5 km 6.
                m = m + 20;
            } else if (currentDist > 5000) {
                m = m + 10;
            } else if (currentDist > 2500) {
                m = m + 5;
            }
            totalDistance = currentDist;
        }
        if (!found) algoIndex = -1;
        if (algoIndex < previousIndex) resultIndex = -1;
        else resultIndex = algoIndex;

        return resultIndex;
    }

    /**
     * Finds the first point after fromIndex with a non-zero index, such as a turn mark from
     * analyzeTurns. It projects one point beyond that turn along the bearing from the location and
     * one point behind the location, away from the turn, then zooms the map to their box on the
     * handler's thread. Returns the turn's index, or -1 with the map untouched if no marked point
     * lies ahead.
     */
    static int zoomToTurnAngle(Context ctx, Handler handler, Location currLocation, int fromIndex, ArrayList<TrackPoint> trackPoints, MapView osmMap, float mapScale) {
        GeoPoint turnPoint2 = null;
        GeoPoint gpsPoint = null;
        int m = fromIndex;
        // At the last index there is nothing after it, so that point itself is checked.
        if (m < trackPoints.size()-1) m++;
        Location lineEnd = new Location("gps");

        // takes the first marked point after fromIndex
        for (; m < trackPoints.size(); m++) {
            if (trackPoints.get(m).index == 0) continue;
            lineEnd.setLatitude(trackPoints.get(m).lat );
            lineEnd.setLongitude(trackPoints.get(m).lon );
            double bearing = currLocation.bearingTo(lineEnd);

            float multip = 1.15f;
            float multip2;
            // Stretch factors by mapScale: 1 gives 1.15 on both sides, 2 gives 1.7 ahead and 1.5
            // behind, and any other value gives 2.4 and 2.
            if (mapScale == 1) {
                multip2 = 1.15f;
            } else if (mapScale == 2) {
                multip = 1.7f;
                multip2 = 1.5f;
            } else {
                multip = 2.4f;
                multip2 = 2f;
            }

            TrackPoint turnPoint = destinationPoint(currLocation.getLatitude(), currLocation.getLongitude(), currLocation.distanceTo(lineEnd)*multip, bearing);
            turnPoint2 = new GeoPoint(turnPoint.lat, turnPoint.lon);
            String turnPoint2info = " ANGLE-loc " + String.format(Locale.getDefault(), "%.5f", lineEnd.getLatitude()).replace(",",".") + " " + String.format(Locale.getDefault(), "%.5f", lineEnd.getLongitude()).replace(",",".");
            turnPoint2info += " ANGLE-loc 15% " + String.format(Locale.getDefault(), "%.5f", turnPoint.lat).replace(",",".") + " " + String.format(Locale.getDefault(), "%.5f", turnPoint.lon).replace(",",".");
            turnPoint2info += "  gps.bearingTo(angle)"+currLocation.bearingTo(lineEnd);
            float distXXX = currLocation.distanceTo(lineEnd);

            // Measured from the turn toward the location at 1.2 times multip2 times their gap.
            // E.g. a 200 m gap at mapScale 2 gives 360 m, which is 160 m behind the location,
            // while the forward point lies 200×1.7=340 m ahead.
            TrackPoint turnPointGps = destinationPoint(lineEnd.getLatitude(), lineEnd.getLongitude(), lineEnd.distanceTo(currLocation)*multip2*1.2, lineEnd.bearingTo(currLocation));
            gpsPoint = new GeoPoint(turnPointGps.lat, turnPointGps.lon);
            String gpsPoint2info = "";
            gpsPoint2info += " GPS-loc " + String.format(Locale.getDefault(), "%.5f", currLocation.getLatitude()).replace(",",".") + " " + String.format(Locale.getDefault(), "%.5f", currLocation.getLongitude()).replace(",",".");
            String.format(Locale.getDefault(), "%.5f", turnPointGps.lat).replace(",",".");
            String.format(Locale.getDefault(), "%.5f", turnPointGps.lon).replace(",",".");
            break;
        } // for
        // m reaches the list size only when no marked point was found.
        if (m >= trackPoints.size()) m = -1;

        if (gpsPoint != null && turnPoint2 != null) {
            BoundingBoxE6 bounds = new BoundingBoxE6(Math.max(gpsPoint.getLatitudeE6(), turnPoint2.getLatitudeE6()), Math.max(gpsPoint.getLongitudeE6(), turnPoint2.getLongitudeE6()),
                    Math.min(gpsPoint.getLatitudeE6(), turnPoint2.getLatitudeE6()), Math.min(gpsPoint.getLongitudeE6(), turnPoint2.getLongitudeE6() ) );
            // The centre is the midpoint of the location and the forward point, not of the box.
            double latmid = (currLocation.getLatitude()+turnPoint2.getLatitude())/ 2;
            double longmid = (currLocation.getLongitude()+ turnPoint2.getLongitude()) / 2;

            // Map calls run on the handler's thread; bounds, latmid and longmid are captured as
            // effectively final values.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    osmMap.getZoomLevel();
                    osmMap.getController().setCenter(new GeoPoint(latmid, longmid));
                    osmMap.zoomToBoundingBox(bounds, false);
                    osmMap.zoomToBoundingBox(bounds, false);
                }
            });
        }

        return m;
    } // zoomToTurnAngle


}
