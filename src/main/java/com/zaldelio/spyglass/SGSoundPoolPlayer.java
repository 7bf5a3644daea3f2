/*
 * Preloads three raw sounds into one SoundPool at construction and keeps a map from each resource
 * id to the pool's sample id. Sounds play on request at near-full volume.
 */
package com.zaldelio.spyglass;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

public class SGSoundPoolPlayer {
    private SoundPool mShortPlayer= null;
    private HashMap mSounds = new HashMap();

    public SGSoundPoolPlayer(Context pContext) {
        // setup Soundpool
        this.mShortPlayer = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        mSounds.put(R.raw.shutter, this.mShortPlayer.load(pContext, R.raw.shutter, 1));
        mSounds.put(R.raw.sonar, this.mShortPlayer.load(pContext, R.raw.sonar, 1));
        mSounds.put(R.raw.zoom, this.mShortPlayer.load(pContext, R.raw.zoom, 1));
    }

    public void playShortResource(int soundResource) {
        // Only the three loaded resource ids have entries. SoundPool loads asynchronously, so a
        // play right after construction may be silent.
        int soundId = (Integer)mSounds.get(soundResource);
        this.mShortPlayer.play(soundId, 0.99f, 0.99f, 0, 0, 1);
    }

    public void release() {
        // Cleanup
        this.mShortPlayer.release();
        this.mShortPlayer = null;
    }
}
