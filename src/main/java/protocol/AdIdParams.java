/*
 * Joins the ports into the CheckAdID request, and logs the reply's code and message.
 */
package protocol;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.Logger;

/** CheckAdID.ashx: the local ports connected to the ad server (slot 5); the reply is only logged. */
public final class AdIdParams {
    private AdIdParams() {
    }

    public static void putPorts(Map<String, ? super String> params, List<Integer> ports) {
        StringBuilder text = new StringBuilder();
        for (Integer port : ports) {
            // A comma goes before every port but the first: [80, 443] gives "80,443", and an empty
            // list gives "".
            if (text.length() > 0) {
                text.append(',');
            }
            text.append(port);
        }
        params.put("Ports", text.toString());
    }

    public static void parseResponse(JSONObject json) throws JSONException {
        // getInt throws when Code is missing, so such a reply is not logged.
        Logger.debug("CheckAdID result : " + json.getInt("Code") + " " + json.optString("Message"));
    }
}
