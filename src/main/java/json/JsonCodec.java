package json;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * The JSON form of the lobby's push-channel bodies: a seat-state query names a game and group,
 * and its reply carries them with the state in "SendBuffer".
 */
public final class JsonCodec {
    private JsonCodec() {
    }

    public static JSONObject decode(byte[] data) throws JSONException {
        return new JSONObject(new String(data, StandardCharsets.UTF_8));
    }

    public static String buildSeatRequest(int gameId, int groupId) throws JSONException {
        return new JSONObject().put("GameID", gameId).put("GroupID", groupId).toString();
    }
}
