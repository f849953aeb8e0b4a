package app.message;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import sgt.o8app.xmpp.XmppManager;

/**
 * Body of a FIRST_RESERVE_ADVERTISE message: title, text and the name of the app's drawable to
 * show.
 */
public class ReserveHelper {
    public static class ReserveInfo {
        public String title;
        public String text;
        public int imageRes;
    }

    /** Null when the body is not such JSON. */
    public static ReserveInfo parse(String body) {
        try {
            JSONObject json = new JSONObject(body);
            ReserveInfo reserve = new ReserveInfo();
            reserve.title = json.optString("title");
            reserve.text = json.optString("text");
            Context context = XmppManager.getInstance().getContext();
            reserve.imageRes = context.getResources().getIdentifier(json.optString("image"), "drawable", context.getPackageName());
            return reserve;
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }
}
