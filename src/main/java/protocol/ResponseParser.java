package protocol;

import org.json.JSONObject;

/** The maintenance check's reply: {"Status": 1} while the website is under maintenance. */
public final class ResponseParser {
    private ResponseParser() {
    }

    public static boolean parseStatus(JSONObject json) {
        return json.optInt("Status") == 1;
    }
}
