/*
 * Holds one SGSoundPoolPlayer behind static calls. initialize creates it once. playSound maps the
 * public sound codes 1 to 3 to raw resources, and does nothing before initialization, after
 * onDestroy, or for other codes. onDestroy releases the pool, so a later initialize builds a fresh
 * player.
 */
package com.zaldelio.spyglass;

import android.content.Context;

public class SGSoundManager {
    public final static int SOUND_SHUTTER = 1;
    public final static int SOUND_SONAR   = 2;
    public final static int SOUND_ZOOM    = 3;

    private static SGSoundManager sInstance = null;

    private SGSoundPoolPlayer soundPlayer;

    private SGSoundManager(Context context) {
        soundPlayer = new SGSoundPoolPlayer(context);
    }

    public static void initialize(Context context) {
        if (sInstance == null) {
            sInstance = new SGSoundManager(context);
        }
    }

    private void play(int soundResource) {
        soundPlayer.playShortResource(soundResource);
    }

    public static void playSound(int soundId) {
        if (sInstance == null) {
            return;
        }

        switch (soundId) {
            case SOUND_SHUTTER:
                sInstance.play(R.raw.shutter);
                break;
            case SOUND_SONAR:
                sInstance.play(R.raw.sonar);
                break;
            case SOUND_ZOOM:
                sInstance.play(R.raw.zoom);
                break;
        }
    }

    public static void onDestroy() {
        if (sInstance != null) {
            if (sInstance.soundPlayer != null) {
                sInstance.soundPlayer.release();
                sInstance = null;
            }
        }
    }
}
