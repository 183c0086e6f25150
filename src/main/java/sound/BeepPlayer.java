/*
 * Plays a short beep on the alarm stream when the target is near, creating one shared
 * ToneGenerator on first use.
 */
package sound;

import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * Beeps while the target is near
 */
public class BeepPlayer {
    public static final int NEAR_METRES = 200;

    // one generator for every beep
    private static ToneGenerator toneGenerator;

    public static void play(int metresToTarget) {
        // Both limits are inclusive: 0 and 200 metres beep, -1 and 201 do not.
        if (metresToTarget < 0 || metresToTarget > NEAR_METRES) return;
        // Any failure to create or start the tone is swallowed, so the caller is never
        // interrupted.
        try {
            if (toneGenerator == null) toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, 60);
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
        } catch (Exception e) {
        }
    }
}
