/*
 * Saves a list of TrackPoint objects to an app-private file with Java serialization and reads it
 * back. A failed load of any kind yields an empty list, and an I/O failure on save is ignored.
 */
package app.download;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class PointListStore {

    public ArrayList<TrackPoint> loadPoints(Context context, String fileName) {
        ArrayList<TrackPoint> p = new ArrayList<TrackPoint>();
        try (FileInputStream fis = context.openFileInput(fileName)) {
            ObjectInputStream ois = new ObjectInputStream(fis);
            // The unchecked cast assumes the file holds what savePoints wrote; a missing file,
            // another type or a class mismatch lands in the catch and the empty list created above
            // is returned.
            p = (ArrayList<TrackPoint>) ois.readObject();
            ois.close();
            fis.close();
        } catch(Exception e) {
        }
        return p;
    }

    public void savePoints(Context context, ArrayList<TrackPoint> points, String fileName) {
        // MODE_PRIVATE replaces any existing file of that name, so the file holds only the latest
        // saved list.
        try (FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(points);
            oos.close();
            fos.close();
        } catch(IOException e) {
        }
    }
}
