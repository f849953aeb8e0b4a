package sgt.utils.loader;

import java.io.File;

import app.util.Logger;

/**
 * Loads a game module's native library (the path comes from GameFileManager: getSoPath for 32-bit,
 * getSoPath64 for 64-bit, as the caller chooses). The library binds GameActivity's and
 * GameMenuFragment's native methods.
 */
public final class GameLoader {
    private static String loadedPath = null;

    private GameLoader() {
    }

    /** False when the file is missing or the system refuses to load it. */
    public static synchronized boolean load(String path) {
        if (path.equals(loadedPath)) {
            return true;
        }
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
        loadedPath = path;
        return true;
    }

    /** Forgets the loaded game once its activity is gone; the next game is loaded by its own path. */
    public static synchronized void unload() {
        loadedPath = null;
    }
}
