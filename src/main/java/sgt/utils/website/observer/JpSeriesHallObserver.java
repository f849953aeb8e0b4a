package sgt.utils.website.observer;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Observer of the series halls' jackpot push (command 1030): an object whose keys are game ids,
 * each an array starting with the jackpot amount.
 */
public class JpSeriesHallObserver extends NativeObserver {
    public static final int COMMAND = 1030;

    public interface Listener {
        void onJpInfo(JSONObject jpInfo);
    }

    private final Listener listener;

    public JpSeriesHallObserver(Listener listener) {
        super(COMMAND);
        this.listener = listener;
    }

    @Override
    public boolean onPush(int cmd, byte[] data) {
        try {
            listener.onJpInfo(new JSONObject(new String(data, StandardCharsets.UTF_8)));
            return true;
        } catch (JSONException e) {
            onError(e.getMessage());
            return false;
        }
    }
}
