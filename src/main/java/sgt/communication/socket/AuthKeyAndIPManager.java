package sgt.communication.socket;

/**
 * The game connection's auth key and addresses, handed on to the native game, which reads them
 * when it connects. "-1" means none (reset before each join).
 */
public final class AuthKeyAndIPManager {
    private static String authKey = "-1";
    private static String ip = "-1";
    private static String port = "-1";

    private AuthKeyAndIPManager() {
    }

    public static synchronized void setData(String authKey, String ip, String port) {
        AuthKeyAndIPManager.authKey = authKey;
        AuthKeyAndIPManager.ip = ip;
        AuthKeyAndIPManager.port = port;
    }

    public static synchronized String getAuthKey() {
        return authKey;
    }

    public static synchronized String getIp() {
        return ip;
    }

    public static synchronized String getPort() {
        return port;
    }
}
