package stats;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the usage-statistics (analytics) service, which is not rebuilt here:
 * it only logs what would be tracked.
 */
public class StatsTracker {
    private static StatsTracker instance;
    private int category;

    public static StatsTracker getInstance(Context context) {
        if (instance == null) instance = new StatsTracker();
        return instance;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public void track(String event) {
        Log.i("StatsTracker", category + ": " + event);
    }
}
