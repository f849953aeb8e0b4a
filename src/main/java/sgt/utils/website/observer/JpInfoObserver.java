/*
 * Several instances can listen on command 1005, each constructed with one jackpot kind. matches
 * lets through only the pushes whose Kind equals that value, and onPush then parses the push's
 * List array with GetJpInfo.parse for the listener.
 */
package sgt.utils.website.observer;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import sgt.utils.website.api.GetJpInfo;

/**
 * Observer of the jackpot push (command 1005): {"Kind": k, "List": [{"GameID", "Data"}]}. Each
 * observer takes the jackpots of one kind.
 */
public class JpInfoObserver extends NativeObserver {
    public static final int COMMAND = 1005;

    public interface Listener {
        void onSuccess(List<GetJpInfo.ResponseData> responseData);
    }

    private final int kind;
    private final Listener listener;

    public JpInfoObserver(int kind, Listener listener) {
        super(COMMAND);
        this.kind = kind;
        this.listener = listener;
    }

    @Override
    public boolean matches(int cmd, byte[] data) {
        if (!super.matches(cmd, data)) {
            return false;
        }
        // The body is parsed here and again in onPush. optInt reads a missing Kind as 0, so an
        // observer of kind 0 also takes pushes without a Kind. A body that is not a JSON object
        // simply does not match, and no error is reported.
        try {
            return new JSONObject(new String(data, StandardCharsets.UTF_8)).optInt("Kind") == kind;
        } catch (JSONException e) {
            return false;
        }
    }

    @Override
    public boolean onPush(int cmd, byte[] data) {
        try {
            // getJSONArray throws when List is missing or is not an array. In that case the
            // listener is skipped, onError gets the message and false is returned.
            listener.onSuccess(GetJpInfo.parse(new JSONObject(new String(data, StandardCharsets.UTF_8)).getJSONArray("List")));
            return true;
        } catch (JSONException e) {
            onError(e.getMessage());
            return false;
        }
    }
}
