/*
 * Holds the two corner coordinates of a map area and can write them to, and rebuild them from, a
 * Parcel, so the area can be put into an Intent or Bundle.
 */
package app.download;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A map area: its top-right (NE) and bottom-left (SW) corners
 */
public class AreaBounds implements Parcelable {
    public double topRightLat;
    public double topRightLon;
    public double bottomLeftLat;
    public double bottomLeftLon;

    public AreaBounds(double topRightLat, double topRightLon, double bottomLeftLat, double bottomLeftLon) {
        this.topRightLat = topRightLat;
        this.topRightLon = topRightLon;
        this.bottomLeftLat = bottomLeftLat;
        this.bottomLeftLon = bottomLeftLon;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in createFromParcel: top-right lat, top-right
        // lon, bottom-left lat, bottom-left lon. Swapping any two lines would silently swap
        // corners or axes on the receiving side.
        dest.writeDouble(topRightLat);
        dest.writeDouble(topRightLon);
        dest.writeDouble(bottomLeftLat);
        dest.writeDouble(bottomLeftLon);
    }

    public static final Creator<AreaBounds> CREATOR = new Creator<AreaBounds>() {
        @Override
        public AreaBounds createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so the four reads fill the constructor
            // parameters in the order they were written.
            return new AreaBounds(in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble());
        }

        @Override
        public AreaBounds[] newArray(int size) {
            return new AreaBounds[size];
        }
    };
}
