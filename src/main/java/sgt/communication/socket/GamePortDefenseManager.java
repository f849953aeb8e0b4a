package sgt.communication.socket;

/**
 * The game server port handed on to the native game when port defense is enabled; "-1" otherwise.
 */
public final class GamePortDefenseManager {
    private static String port = "-1";

    private GamePortDefenseManager() {
    }

    public static synchronized void setPort(String port) {
        GamePortDefenseManager.port = port;
    }

    public static synchronized String getPort() {
        return port;
    }
}
