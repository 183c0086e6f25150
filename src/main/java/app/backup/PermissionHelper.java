/*
 * Checks a fixed list of permissions the app needs, asks the user for any not yet granted, and
 * handles the answer. requestMissingPermissions sends its request under code 3892, and
 * handlePermissionResult reacts only to that same code, so the two values must stay in step. When
 * any requested permission is refused, the user sees a message and the activity closes four
 * seconds later.
 */
package app.backup;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import gmin.app.p2proadinfo.free.R;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class PermissionHelper {
    /**
     * On API 30 and above the two storage entries are skipped during the check, so they are never
     * requested there.
     */
    static final String[] PERMISSIONS = new String[]{
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.INTERNET,
            android.Manifest.permission.ACCESS_NETWORK_STATE,
            android.Manifest.permission.ACCESS_WIFI_STATE,
            android.Manifest.permission.CAMERA,
            android.Manifest.permission.VIBRATE,
            android.Manifest.permission.WAKE_LOCK,
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.ACCESS_FINE_LOCATION};

    // Handle the results from the permission request; returns 1 if any permission was denied
    public static int handlePermissionResult(final Activity activity, Handler handler, int requestCode, String[] permissions, int[] grantResults) {
        // Stays 0 when the request code is not ours or every permission was granted, and becomes 1
        // if at least one was refused; for example, grantResults {GRANTED, DENIED, GRANTED} yields
        // 1. The loop reads grantResults at each permissions index, so both arrays must have the
        // same length.
        int permissionCheck     = 0; // default to no result
        switch(requestCode){
            case 3892:
                for (int i = 0; i < permissions.length; i++) { // go over all permissions requested 
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        permissionCheck = 1;
                    } // permission was not granted
                } // requested all

                if(permissionCheck == 1) { // did not get required permission
                    ThemeUtil.showMessage(activity, activity.getString(R.string.text_PermissionRequired));
                    // The delay keeps the message readable before finish() closes the screen; the
                    // return value is available at once, while the close happens later on the
                    // handler's thread.
                    handler.postDelayed(new Runnable() { // close the activity after the message was shown
                        @Override
                        public void run() {
                            activity.finish();
                        }
                    }, 4000);
                }

                break;

            default:
                break;
        } // switch(requestCode)
        
        return permissionCheck;
    } // handle permission request results

    // query permissions and issue request for the missing ones
    public static boolean requestMissingPermissions(Activity activity, Handler handler, int requestCode){
        boolean permissionsMissing  = false;
        boolean showRationale   = false;
        ArrayList<String> missing = new ArrayList<String>();
        
        for (int i = 0; i < PERMISSIONS.length; i++) {
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q){ // 30+
                if(PERMISSIONS[i].equals(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                 ||PERMISSIONS[i].equals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                    continue; // storage permissions are not checked on 30+
                }
            }
            if(ContextCompat.checkSelfPermission(activity, PERMISSIONS[i]) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, PERMISSIONS[i])) {
                    showRationale = true;
                }
                permissionsMissing = true;
                missing.add(PERMISSIONS[i]);
            }
        }
        // showRationale is only set for a permission already counted as missing, so a request goes
        // out exactly when at least one permission is missing; the answer comes back through the
        // activity's permission callback with code 3892.
        if(showRationale == true || permissionsMissing == true){
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), 3892);
        }
        return permissionsMissing;
    } // check permissions was granted
}
