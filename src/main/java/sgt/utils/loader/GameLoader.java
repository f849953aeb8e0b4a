package sgt.utils.loader;

import java.io.File;

import app.util.Logger;

/**
 * Loads a game module's native library (the path comes from GameFileManager: getSoPath for 32-bit,
 * getSoPath64 for 64-bit, as the caller chooses). The library binds GameActivity's and
 * GameMenuFragment's native methods.
 */
public final class GameLoader {
    private GameLoader() {
    }

    /** False when the file is missing or the system refuses to load it. */
    public static boolean load(String path) {
        if (!new File(path).isFile()) {
            Logger.error("GameLoader", "no library at " + path);
            return false;
        }
        try {
            System.load(path);
        } catch (UnsatisfiedLinkError e) {
            Logger.error("GameLoader", "load " + path + ": " + e);
            return false;
        }
        return true;
    }

    /**
     * Called once the game's activity is gone. The JVM keeps a loaded library until its class
     * loader goes, and the next game is loaded by its own path, so there is nothing to release.
     */
    public static void unload() {
    }
}
