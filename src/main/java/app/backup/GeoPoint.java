/*
 * Holds one latitude and longitude pair as public, mutable doubles.
 */
package app.backup;

public class GeoPoint {
    public double latitude = 0;
    public double longitude = 0;

    public GeoPoint(double lat, double lon) {
        this.latitude = lat;
        this.longitude = lon;
    }

}
