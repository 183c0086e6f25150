/*
 * Edits the sound, volume and on/off state of one of two alert kinds, picked by the integer extra
 * "cn": 1 for the event alert and 101 for the POI alert, judged by the label each one shows.
 * onStart reads the stored name, Uri and volume once into the fields and the seek bar. The
 * ringtone picker result then overwrites the name and Uri. Moving the seek bar plays the chosen
 * sound at that volume as a preview. OK writes the values and an enabled flag back to the config
 * table and finishes with RESULT_OK, while Cancel finishes with RESULT_CANCELED and writes
 * nothing.
 */
package gmin.app.p2proadinfo.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import app.backup.AppConfigDb;
import app.backup.DbHelper;
import app.backup.ThemeUtil;

public class ConfigAct extends Activity {

    /**
     * Kept so the anonymous listeners can reach the activity without writing ConfigAct.this.
     */
    private Activity activity = this;

    /**
     * Opened in onCreate and closed in onDestroy; saveSettings runs every one of its updates
     * through it.
     */
    DbHelper dbHelper;
    AppConfigDb configStore;

    /**
     * 1 or 101 selects which set of config rows is read and written; stays -1 until onCreate reads
     * the extra.
     */
    private int configType = -1;

    /**
     * Music stream volume from before a preview, put back when the preview completes or fails to
     * start.
     */
    int savedVolume;
    MediaPlayer previewPlayer = null;   // the volume preview playing, null once it has finished
    /**
     * Set on the first onStart, so later onStart calls do not replace a freshly picked sound with
     * the stored one.
     */
    boolean loaded = false;
    /**
     * Picked ringtone Uri as text; null after the picker returns Silent, otherwise loaded from
     * config in onStart.
     */
    String audioUri  = "";
    String audioName = "";
    /**
     * Overwritten by the stored volume in onStart; the volume that gets saved is read from the
     * seek bar, not from this field.
     */
    int volume       = 8;

    /**
     * Writes the name, Uri and volume rows of the current alert kind, matching each row by the
     * param-name column, so an update only changes a row that already exists and never creates
     * one. The enabled flag is derived from the Uri: null or empty gives "0", anything else "1",
     * so choosing Silent switches the alert off. For any configType other than 1 or 101 nothing is
     * written, yet the activity still finishes with RESULT_OK.
     */
    private void saveSettings() {
        ContentValues cv = new ContentValues();
        String whereClause;
        String[] whereParams = new String[1];

        // cv is cleared and whereParams[0] replaced before each update, so every statement sets
        // only the value column of the single row named there.
        if (1 == configType) {

            //---audio alert name---
            cv.clear();
            cv.put(getResources().getString(R.string.tc_cfg_param_value), audioName);
            whereClause = getApplicationContext().getResources().getString(R.string.tc_cfg_param_name) + " = ?";
            whereParams[0] = getResources().getString(R.string.appCfg_eventAlertAudioName);
            dbHelper.getReadableDatabase().update(activity.getString(R.string.db_tbl_config), cv, whereClause, whereParams);

            //---audio alert Uri string---
            cv.clear();
            cv.put(getResources().getString(R.string.tc_cfg_param_value), audioUri);
            whereClause = getApplicationContext().getResources().getString(R.string.tc_cfg_param_name) + " = ?";
            whereParams[0] = getResources().getString(R.string.appCfg_eventAlertAudioUriStr);
            dbHelper.getReadableDatabase().update(activity.getString(R.string.db_tbl_config), cv, whereClause, whereParams);
            AppConfigDb.setConfigValue(activity, getString(R.string.appCfg_eventAlertAudioEnabled), (audioUri == null || audioUri.isEmpty()) ? "0" : "1");

            //---audio alert volume---
            cv.clear();
            // The stored volume is the seek bar position, whose range onCreate sets to the music
            // stream's 0..max, for example 0..15 on a device with 15 steps.
            cv.put(getResources().getString(R.string.tc_cfg_param_value), ((SeekBar) findViewById(R.id.vol_sb)).getProgress());
            whereClause = getApplicationContext().getResources().getString(R.string.tc_cfg_param_name) + " = ?";
            whereParams[0] = getResources().getString(R.string.appCfg_eventAlertAudioVolume);
            dbHelper.getReadableDatabase().update(activity.getString(R.string.db_tbl_config), cv, whereClause, whereParams);

        } else if (101 == configType) {

            //---audio alert name---
            cv.clear();
            cv.put(getResources().getString(R.string.tc_cfg_param_value), audioName);
            whereClause = getApplicationContext().getResources().getString(R.string.tc_cfg_param_name) + " = ?";
            whereParams[0] = getResources().getString(R.string.appCfg_poiAlertAudioName);
            dbHelper.getReadableDatabase().update(activity.getString(R.string.db_tbl_config), cv, whereClause, whereParams);

            //---audio alert Uri string---
            cv.clear();
            cv.put(getResources().getString(R.string.tc_cfg_param_value), audioUri);
            whereClause = getApplicationContext().getResources().getString(R.string.tc_cfg_param_name) + " = ?";
            whereParams[0] = getResources().getString(R.string.appCfg_poiAlertAudioUriStr);
            dbHelper.getReadableDatabase().update(activity.getString(R.string.db_tbl_config), cv, whereClause, whereParams);
            AppConfigDb.setConfigValue(activity, getString(R.string.appCfg_poiAlertAudioEnabled), (audioUri == null || audioUri.isEmpty()) ? "0" : "1");

            //---audio alert volume---
            cv.clear();
            cv.put(getResources().getString(R.string.tc_cfg_param_value), ((SeekBar) findViewById(R.id.vol_sb)).getProgress());
            whereClause = getApplicationContext().getResources().getString(R.string.tc_cfg_param_name) + " = ?";
            whereParams[0] = getResources().getString(R.string.appCfg_poiAlertAudioVolume);
            dbHelper.getReadableDatabase().update(activity.getString(R.string.db_tbl_config), cv, whereClause, whereParams);
        }

        // The reply intent is empty; the caller learns only that the settings were saved.
        Intent replyIntent = new Intent();
        setResult(RESULT_OK, replyIntent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 122 is the request code used when the ringtone picker is opened; other requests and
        // cancelled picks leave the current choice as it was.
        if ((resultCode == RESULT_OK) && (requestCode == 122)) {
            //---get the selected ringtone info---
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), uri);
            audioName = (ringtone != null ? ringtone.getTitle(getApplicationContext()) : null); // "Silent": no uri, no ringtone
            //---saves it as a String type---
            audioUri = (uri != null ? uri.toString() : null);

            // A null title, as for Silent, shows "-" on the button, the same text onStart shows
            // for an empty stored name.
            if (null != audioName) {
                ((Button)findViewById(R.id.audio_name_btn)).setText(audioName);
            } else {
                ((Button)findViewById(R.id.audio_name_btn)).setText("-");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtil.applyTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.config_act);

        configStore = new AppConfigDb(getApplicationContext());
        dbHelper = new DbHelper(getApplicationContext());

        //-------------------
        //---get the extra kv data---
        configType = getIntent().getIntExtra("cn", -1);
        // The label set here is the only visible difference between the two alert kinds; an
        // unknown type returns before OK, Cancel, the picker button and the seek bar get any
        // listener.
        if (1 == configType) {
            ((TextView)findViewById(R.id.topLabel_tv)).setText(activity.getString(R.string.text_EVT_Alert));

        } else if (101 == configType) {
            ((TextView)findViewById(R.id.topLabel_tv)).setText(activity.getString(R.string.text_POI_Alert));

        } else {
            return;
        }

        //---cancel binding---
        View.OnClickListener cancelListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent replyIntent = new Intent();
                setResult(RESULT_CANCELED, replyIntent);
                finish();
            }};
        findViewById(R.id.cancel_btn).setOnClickListener(cancelListener);

        //---ok binding---
        View.OnClickListener okListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSettings();
            }};
        findViewById(R.id.ok_btn).setOnClickListener(okListener);


        //---open ringtone picker---
        View.OnClickListener setAudioListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system ringtone picker for notification sounds; the null existing Uri
                // means no current sound is preselected, and the choice comes back through
                // onActivityResult with code 122.
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "ALARM SOUND");
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, ((Uri)null));
                startActivityForResult(intent, 122);
            }};
        Button bt = (Button) findViewById(R.id.audio_name_btn);
        bt.setOnClickListener(setAudioListener);


        //---seekbar setup---
        AudioManager audioManager =  (AudioManager) activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        ((SeekBar)findViewById(R.id.vol_sb)).setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        ((SeekBar)findViewById(R.id.vol_sb)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Runs for every progress change, including the setProgress call in onStart, since
            // fromUser is not checked. Each change stops any running preview and plays the sound
            // again with the music stream set to the new position.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                AudioManager audioManager =  (AudioManager) activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                // savedVolume is captured only between previews: with the stream at 5, moving to 9
                // and then to 12 while the first preview still plays restores 5 when the last one
                // ends.
                if (null != previewPlayer) {
                    previewPlayer.release();   // still playing: the volume saved before it stays
                } else {
                    savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                }
                try {
                    // The field is assigned before setDataSource or prepare can fail, so the catch
                    // block can release this player.
                    MediaPlayer mp  = previewPlayer = new MediaPlayer();

                    // restore the previous volume once the preview has finished
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            AudioManager audioManager =  (AudioManager) activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                            mp.release();
                            // Clearing the field makes the next progress change capture the
                            // current stream volume afresh.
                            previewPlayer = null;
                        }});
                    // The data source is set before the volume changes, so an absent or unreadable
                    // Uri fails before the stream level is touched.
                    mp.setDataSource(getApplicationContext(), Uri.parse(ConfigAct.this.audioUri));
                    // The raw seek bar position is used directly as the stream level, since both
                    // share the same 0..max range.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    // prepare() is synchronous, so the UI thread waits here until the player is
                    // ready.
                    mp.prepare();
                    mp.start();
                } catch(Exception e){
                    e.printStackTrace();
                    // Any failure puts the earlier volume back and drops the player, so the next
                    // move starts from a clean state.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    previewPlayer.release();
                    previewPlayer = null;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }});
    }

    @Override
    protected void onDestroy() {
        // dbHelper is created in onCreate before its early return, so it exists here for every
        // configType.
        if ( null != dbHelper) {
            dbHelper.close();
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (loaded) {
            return;   // back from the picker or another app: keep what the user chose
        }
        loaded = true;

        // Loads the whole config table as one key-value map; which keys are read depends on
        // configType, matching the rows saveSettings writes.
        ContentValues settings = AppConfigDb.loadConfig(activity);

        // Stays empty for an unknown configType, so the button then shows "-"; a name of only
        // spaces also shows "-".
        String customLabel = "";
        // Setting a stored volume that differs from the current position fires the seek bar
        // listener, which starts a preview as the screen opens.
        if (1 == configType) {

            volume = settings.getAsInteger(activity.getString(R.string.appCfg_eventAlertAudioVolume));
            ((SeekBar)findViewById(R.id.vol_sb)).setProgress(volume);

            audioName = settings.getAsString(activity.getString(R.string.appCfg_eventAlertAudioName));
            audioUri = settings.getAsString(activity.getString(R.string.appCfg_eventAlertAudioUriStr));

            // Reads the same key as audioName; it only decides the button text.
            customLabel = settings.getAsString(activity.getString(R.string.appCfg_eventAlertAudioName));

        } else if (101 == configType) {

            volume = settings.getAsInteger(activity.getString(R.string.appCfg_poiAlertAudioVolume));
            ((SeekBar)findViewById(R.id.vol_sb)).setProgress(volume);

            audioName = settings.getAsString(activity.getString(R.string.appCfg_poiAlertAudioName));
            audioUri = settings.getAsString(activity.getString(R.string.appCfg_poiAlertAudioUriStr));

            customLabel = settings.getAsString(activity.getString(R.string.appCfg_poiAlertAudioName));
        }

        //---show custom audio button - ringtone name / label.---
        if ( (null != customLabel) && (customLabel.trim().length() > 0) ) {
            ((Button)findViewById(R.id.audio_name_btn)).setText(customLabel);
        } else {
            ((Button)findViewById(R.id.audio_name_btn)).setText("-");
        }
    }

}
