package sgt.o8app.ui.game;

import android.app.Activity;

/**
 * Hands lobby commands to a web game: a command code goes to the command listener, which passes
 * it into the page, and the status listener hears that the game's state changed.
 */
public class WebGameHelper {
    private final Activity activity;
    private StatusListener statusListener = null;
    private CommandListener commandListener = null;

    public WebGameHelper(Activity activity) {
        this.activity = activity;
    }

    public void setStatusListener(StatusListener listener) {
        this.statusListener = listener;
    }

    public void setCommandListener(CommandListener listener) {
        this.commandListener = listener;
    }

    public void sendCode(int code) {
        if (activity.isFinishing()) {
            return;
        }
        if (commandListener != null) {
            commandListener.onCommand(String.valueOf(code));
        }
        if (statusListener != null) {
            statusListener.onStatusChanged();
        }
    }

    public interface StatusListener {
        void onStatusChanged();
    }

    public interface CommandListener {
        void onMessage(String title, boolean dynamic);

        void onCommand(String command);
    }
}
