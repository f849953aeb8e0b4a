package sgt.utils.website.observer;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Observer of the keep-online heartbeat (command 1001, sent by the push connection): the reply
 * {"Code", "Message"}; Code 1 = still online, otherwise Message says why not ("Clear": logged in on
 * another device, "IsMaintain": maintenance, "Logout": the session was ended elsewhere, "Kickout": removed by the
 * website, anything else: logged out).
 * A heartbeat that fails to reach the website comes as onError.
 */
public class KeepOnlineObserver extends NativeObserver {
    public static final int COMMAND = 1001;

    public interface Listener {
        void onError(String errorMessage);

        void onResponse(boolean success, String errorMessage);

        void onLogout();

        void onKickout();
    }

    private final Listener listener;

    public KeepOnlineObserver(Listener listener) {
        super(COMMAND);
        this.listener = listener;
    }

    @Override
    public boolean onPush(int cmd, byte[] data) {
        try {
            JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            String message = json.optString("Message");
            if (json.getInt("Code") == 1) {
                listener.onResponse(true, message);
            } else if ("Logout".equals(message)) {
                listener.onLogout();
            } else if ("Kickout".equals(message)) {
                listener.onKickout();
            } else {
                listener.onResponse(false, message);
            }
            return true;
        } catch (JSONException e) {
            onError(e.getMessage());
            return false;
        }
    }

    @Override
    public void onError(String reason) {
        super.onError(reason);
        listener.onError(reason);
    }
}
