/*
 * Each call creates its own MediaPlayer, starts it, and releases it when playback completes.
 */
package com.quanetia.android.app.ica.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

/**
 * Plays the prompts in res/raw, unless the voice switch is off.
 */
public class SoundHelper {
    private static final String TAG = SoundHelper.class.getSimpleName();

    public static void playSound(Context context, int rawResId) {
        if (!ICASharedPreferenceUtil.getVoiceSwitch()) {
            return;
        }
        // create returns null when the resource cannot be prepared, and the call then only logs.
        MediaPlayer player = MediaPlayer.create(context, rawResId);
        if (player == null) {
            Log.w(TAG, "cannot play sound " + rawResId);
            return;
        }
        // Releasing on completion frees each player; sounds started close together play over each
        // other.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        player.start();
    }
}
