package com.dorbefen.locationmanager.logger;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

import com.dorbefen.locationmanager.adapter.TSConfig;

/** Plays a short tone for an SDK event while the config's debug is on. */
public class TSMediaPlayer {
    private static final TSMediaPlayer instance = new TSMediaPlayer();
    private ToneGenerator toneGenerator;

    public static TSMediaPlayer getInstance() {
        return instance;
    }

    public synchronized void debug(Context context, String sound) {
        if (!TSConfig.getInstance(context).getDebug()) {
            return;
        }
        // Made on first use and then kept. The lock ensures only one generator is ever created.
        if (toneGenerator == null) {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80);
        }
        // A 150 ms beep at volume 80 of ToneGenerator's 0 to 100 range.
        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
    }
}
