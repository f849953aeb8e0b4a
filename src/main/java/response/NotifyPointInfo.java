/*
 * Reads the point notification reply into a new NotifyPointResult through its static parse. Both
 * fields use opt getters, so a missing Code gives 0 and a missing Message the empty string.
 */
package response;

import org.json.JSONObject;

/** The reply of NotifyUpdatePointForInterfaceGame.ashx. */
public final class NotifyPointInfo {
    private NotifyPointInfo() {
    }

    public static final class NotifyPointResult {
        public int resultCode;
        public String resultMessage = "";

        public static NotifyPointResult parse(JSONObject json) {
            NotifyPointResult result = new NotifyPointResult();
            result.resultCode = json.optInt("Code");
            result.resultMessage = json.optString("Message");
            return result;
        }
    }
}
