package helper;

import android.content.Context;
import android.os.Environment;

import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;

import gmin.app.p2proadinfo.free.StorageUtils;

/**
 * Storage checks that differ between Android versions
 */
public class StorageCheck {

    // osmdroid already reads its offline maps from the app's osmdroid folder
    public boolean isConfigured(Context context) {
        // The path strings are compared exactly, so an equivalent path written differently (e.g.
        // with a trailing slash) counts as not configured.
        return OpenStreetMapTileProviderConstants.getBasePath().getPath().equals(StorageUtils.getOsmdroidDir(context));
    }

    // the shared external storage may be used (no scoped storage)
    public boolean useExternalStorage(Context context) {
        // Decided by whether the external storage root can be written to.
        return Environment.getExternalStorageDirectory().canWrite();
    }
}
