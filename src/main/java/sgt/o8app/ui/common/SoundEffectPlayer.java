/*
 * Loads asset sounds into one SoundPool, keyed by asset path, and plays them by that path. The
 * same path string must be passed to load before play will find the sound. After release the pool
 * and the map are gone, so play does nothing from then on.
 */
package sgt.o8app.ui.common;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.SoundPool;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import app.util.Logger;

/** Short sound effects from the app's assets (e.g. the sent-message sound), loaded once and played by path. */
public class SoundEffectPlayer {
    private final Context context;
    private SoundPool pool;
    private final Map<String, Integer> sounds = new HashMap<>();

    public SoundEffectPlayer(Context context) {
        this.context = context.getApplicationContext();
        pool = new SoundPool.Builder().setMaxStreams(2).setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME).build()).build();
    }

    public void load(String assetPath) {
        try (AssetFileDescriptor fd = context.getAssets().openFd(assetPath)) {
            // SoundPool decodes in the background, so a play right after this may be silent.
            // Loading the same path again stores the new sound id over the old one.
            sounds.put(assetPath, pool.load(fd, 1));
        } catch (IOException e) {
            Logger.warn("sound effect " + assetPath + " not found");
        }
    }

    /** Plays a loaded sound; an unloaded one is not played. */
    public void play(String assetPath, boolean loop) {
        Integer id = sounds.get(assetPath);
        if (pool != null && id != null) {
            // A loop value of -1 repeats the sound until it is stopped, and 0 plays it once. The
            // left and right volume and the rate are fixed at 1.
            pool.play(id, 1f, 1f, 1, loop ? -1 : 0, 1f);
        }
    }

    public void release() {
        if (pool != null) {
            pool.release();
            pool = null;
        }
        sounds.clear();
    }
}
