/*
 * Turns command 1023 pushes into a bare call of Listener.onAppraisalChange. The constructor
 * registers the command with the base observer, and onPush handles each body.
 */
package sgt.utils.website.observer;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/** Observer of the member's appraisal change push (command 1023): a JSON object ({"MemberID"}). */
public class AppraisalObserver extends NativeObserver {
    public static final int COMMAND = 1023;

    public interface Listener {
        void onAppraisalChange();
    }

    private final Listener listener;

    public AppraisalObserver(Listener listener) {
        super(COMMAND);
        this.listener = listener;
    }

    @Override
    public boolean onPush(int cmd, byte[] data) {
        try {
            // The listener is told only when the body parses as a UTF-8 JSON object, and none of
            // its fields are passed on. A body that fails to parse goes to onError and returns
            // false.
            JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            listener.onAppraisalChange();
            return true;
        } catch (JSONException e) {
            onError(e.getMessage());
            return false;
        }
    }
}
