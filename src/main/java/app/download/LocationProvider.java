package app.download;

import android.location.Location;

/**
 * The last location fix of the map, for the screens opened without a place
 */
public class LocationProvider {
    private static Location lastLocation = null;

    public static Location getLastLocation() {
        return lastLocation;
    }

    public static void setLastLocation(Location location) {
        lastLocation = new Location(location);
    }
}
