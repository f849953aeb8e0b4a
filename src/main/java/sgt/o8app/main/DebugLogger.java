/*
 * Forwards a message unchanged to debug.DebugLog.log.
 */
package sgt.o8app.main;

public class DebugLogger {

    public static void log(String message) {
        debug.DebugLog.log(message);
    }
}
