package sgt.o8app.main;

/**
 * Reads the start flags the login reply gives (LoginResult.flag, kept under UserKeys.START_FLAGS):
 * where the app goes once the start-up has finished. Bit 0: the tutorial; bit 1: back into a reel
 * game; bit 2: back into a web game. No bit: the lobby.
 */
public final class StartupFlags {
    public static final long TEACHING = 1;
    public static final long REEL_GAME = 1 << 1;
    public static final long WEB_GAME = 1 << 2;

    private StartupFlags() {
    }

    public static boolean isTeachingMode(long flags) {
        return (flags & TEACHING) != 0;
    }

    public static boolean isReelGameMode(long flags) {
        return (flags & REEL_GAME) != 0;
    }

    public static boolean isWebGameMode(long flags) {
        return (flags & WEB_GAME) != 0;
    }
}
