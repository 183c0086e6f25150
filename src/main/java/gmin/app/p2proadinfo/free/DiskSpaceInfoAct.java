/*
 * Shows a two-column storage table from StorageUtils.getStorageMounts, the size of the map tile
 * folder, and a button that asks ClearMapCacheService to erase that folder. onStart asks the
 * service for the size and shows a spinner until a reply arrives. The erase button disables itself
 * and sends the service the folder. The service answers through local broadcasts with action
 * "<package>.dc", which cacheReceiver turns into button and label updates posted to the main
 * thread via handler. onDestroy unregisters the receiver and sends the service a stop command.
 */
package gmin.app.p2proadinfo.free;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Map;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.backup.ThemeUtil;
import androidx.core.content.ContextCompat;
import storage.StorageAccessHelper;

public class DiskSpaceInfoAct extends Activity {

    Activity activity = this;
    Handler handler   = null;

    /**
     * Tile folder path ending in the tiles subfolder; empty when no storage path is found, and
     * sent to the service as "FD" either way.
     */
    String tilesDir = "";

    //---broadcast receiver for cache size and erase progress---
    long fileCount = 0;
    /**
     * Looks at four extras: "ds" on its own, then one of "ci", "dc" or "df" in that else-if order.
     * "ci" sets the file total that later "dc" counts are shown against as a percentage on the
     * button, and "df" returns the screen to its idle state with a size of "0 B".
     */
    private BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //unbundle the extra data from the received Intent
            if (!intent.getAction().equals(getApplicationContext().getPackageName() + ".dc")) {
                return;
            }
            // A "ds" reply ends the waiting state started by onStart or the erase button, showing
            // the size text in place of the spinner.
            if (intent.hasExtra("ds")) {
                final String sizeText = intent.getStringExtra("ds");
                handler.post(new Runnable() {public void run() {
                        ((Button)findViewById(R.id.eraseBuffer_btn)).setEnabled(true);
                        ((Button)findViewById(R.id.eraseBuffer_btn)).setTextColor(ThemeUtil.getThemeColor(activity, R.attr.formBtnTextColor));
                        ((Button)findViewById(R.id.eraseBuffer_btn)).setText(activity.getString(R.string.text_Erase));
                        ((Button)findViewById(R.id.eraseBuffer_btn)).invalidate();

                        ((ProgressBar)findViewById(R.id.calcMemSizeProgress_pb)).setVisibility(View.GONE);

                        ((TextView)findViewById(R.id.tempBufferSize_tv)).setVisibility(View.VISIBLE);
                        ((TextView)findViewById(R.id.tempBufferSize_tv)).setText(sizeText);
                        ((TextView)findViewById(R.id.tempBufferSize_tv)).invalidate();
                }});
            }
            if (intent.hasExtra("ci")) {
                // Kept in a field because the "dc" branch divides by it on later broadcasts.
                fileCount = intent.getLongExtra("ci", 0);

                handler.post(new Runnable() {public void run() {
                        String text = "0 %";
                        ((Button)findViewById(R.id.eraseBuffer_btn)).setText(text);
                }});

            } else if (intent.hasExtra("dc")) {
                // Without a "ci" total the percentage would divide by zero, so counts are ignored
                // until one arrives.
                if (fileCount == 0) {
                    return;
                }

                handler.post(new Runnable() {public void run() {
                        // Read inside the posted Runnable, from the intent captured when the
                        // broadcast was received.
                        long deleted = intent.getLongExtra("dc", -1);
                        String text;

                        // A zero count is shown as about one percent: with 400 files it becomes 4,
                        // giving "1 %"; with fewer than 100 files it stays 0.
                        if (deleted == 0) {
                            deleted = fileCount / 100;
                        }

                        // Integer division rounds down: 150 deleted of 400 gives 15000 / 400 = 37,
                        // shown as "37 %".
                        text = ((deleted * 100) / fileCount) + " %";
                        ((Button)findViewById(R.id.eraseBuffer_btn)).setText(text);
                }});

            } else if (intent.hasExtra("df")) {
                // Same idle state as after a "ds" reply, but with the size text fixed at "0 B".
                handler.post(new Runnable() {public void run() {
                        ((Button)findViewById(R.id.eraseBuffer_btn)).setEnabled(true);
                        ((Button)findViewById(R.id.eraseBuffer_btn)).setTextColor(ThemeUtil.getThemeColor(activity, R.attr.formBtnTextColor));
                        ((Button)findViewById(R.id.eraseBuffer_btn)).setText(activity.getString(R.string.text_Erase));

                        ((ProgressBar)findViewById(R.id.calcMemSizeProgress_pb)).setVisibility(View.GONE);

                        ((TextView)findViewById(R.id.tempBufferSize_tv)).setVisibility(View.VISIBLE);
                        ((TextView)findViewById(R.id.tempBufferSize_tv)).setText("0 B");
                        ((TextView)findViewById(R.id.tempBufferSize_tv)).invalidate();
                }});
            }

        }};

    /**
     * Clears the table before filling it, so calling this on every onStart does not add duplicate
     * rows; each map entry becomes one row with the key in the white text color and the value in
     * gray.
     */
    private void showMemoryTable() {
        TableRow row;
        TextView label;

        ((TableLayout)findViewById(R.id.freememTbl_tl)).removeAllViews();
        Map<String, String> mounts = StorageUtils.getStorageMounts(activity);
        for (Map.Entry<String, String> entry : mounts.entrySet()) {
            row = new TableRow(activity);

            label = new TextView(activity);
            ThemeUtil.applyTextStyle(activity, label, R.style.dataForm_labelStyle);
            label.setTextColor(ThemeUtil.getThemeColor(activity, R.attr.textWhiteColor));
            label.setText(entry.getKey());
            row.addView(label);

            label = new TextView(activity);
            ThemeUtil.applyTextStyle(activity, label, R.style.dataForm_labelStyle);
            label.setTextColor(ThemeUtil.getThemeColor(activity, R.attr.textGrayColor));
            label.setText(entry.getValue());
            row.addView(label);

            ((TableLayout)findViewById(R.id.freememTbl_tl)).addView(row);
        }
        ((TableLayout)findViewById(R.id.freememTbl_tl)).invalidate();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtil.applyTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.disk_space_act);

        handler = new Handler();
        tilesDir = StorageUtils.getOsmdroidDirAlt(activity);

        if ( (tilesDir == null)|| (tilesDir.isEmpty()) ) {
            tilesDir = "";   // no storage: nothing to measure or erase, the screen still closes

        } else {
            // Appends the tiles subfolder only once: a path like /sdcard/osmdroid becomes
            // /sdcard/osmdroid/tiles, while one already ending in /tiles is kept as it is.
            if (!tilesDir.endsWith(java.io.File.separator + "tiles")) {
                tilesDir += java.io.File.separator + "tiles";
            }

            // The volume label and path are shown only when a folder path was found.
            StorageAccessHelper.PathInfo pi = new StorageAccessHelper().resolveVolumeInfo(activity, tilesDir);
            ((TextView)findViewById(R.id.tilesDirPath_lbl)).setText("( " + pi.getLabel() + " )\n" + pi.getPath());
        }

        //---erase buffer button binding---
        View.OnClickListener resetListener = new View.OnClickListener() {
            // Keeps the button disabled and the spinner visible until a "ds" or "df" broadcast
            // restores them.
            @Override
            public void onClick(View v) {
                ((Button)findViewById(R.id.eraseBuffer_btn)).setEnabled(false);
                ((Button)findViewById(R.id.eraseBuffer_btn)).setTextColor(ThemeUtil.getThemeColor(activity, R.attr.textGrayColor));

                ((TextView)findViewById(R.id.tempBufferSize_tv)).setVisibility(View.GONE);
                ((ProgressBar)findViewById(R.id.calcMemSizeProgress_pb)).setVisibility(View.VISIBLE);

                Intent i = new Intent(activity, ClearMapCacheService.class);
                i.setAction("AER");
                // An empty tilesDir is sent unchanged; the service decides what to do with it.
                i.putExtra("FD", tilesDir);
                ContextCompat.startForegroundService(activity, i);
            }};
        activity.findViewById(R.id.eraseBuffer_btn).setOnClickListener(resetListener);

        //---ok binding---
        View.OnClickListener okListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }};
        findViewById(R.id.ok_btn).setOnClickListener(okListener);


        // Registered with the local broadcast manager, so only broadcasts sent through the same
        // manager in this process reach it; the filter action matches the check at the top of
        // onReceive.
        LocalBroadcastManager.getInstance(this).registerReceiver(cacheReceiver, new IntentFilter(getApplicationContext().getPackageName() + ".dc"));
    }

    @Override
    protected void onDestroy() {
        //---unregister the receiver---
        if (cacheReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(cacheReceiver);
        }
        //---service stop - released explicit - command---
        Intent i = new Intent(activity, ClearMapCacheService.class);
        // The stop command is sent on every destroy, even when no size or erase request is still
        // running.
        i.setAction("AST");
        ContextCompat.startForegroundService(activity, i);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on each start, so coming back to the screen re-reads the mounts and measures the
        // tile folder again.
        showMemoryTable();

        ((TextView)findViewById(R.id.tempBufferSize_tv)).setText("0 B");

        //---caching size and tmpdir size in a service - streaming task---
        ((TextView)findViewById(R.id.tempBufferSize_tv)).setVisibility(View.GONE);
        ((ProgressBar)findViewById(R.id.calcMemSizeProgress_pb)).setVisibility(View.VISIBLE);

        Intent i = new Intent(activity, ClearMapCacheService.class);
        // The spinner shown above stays until a "ds" or "df" broadcast arrives for this request.
        i.setAction("AGS");
        i.putExtra("FD", tilesDir);
        ContextCompat.startForegroundService(activity, i);
    }
}
