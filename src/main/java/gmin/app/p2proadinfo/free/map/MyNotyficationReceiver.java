/*
 * A broadcast receiver that accepts delivered intents but takes no action on them.
 */
package gmin.app.p2proadinfo.free.map;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyNotyficationReceiver extends BroadcastReceiver {
    /**
     * Context and intent go unused, so each broadcast returns at once.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
