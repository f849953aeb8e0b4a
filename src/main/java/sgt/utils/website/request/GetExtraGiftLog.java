/*
 * Fetches the extra-gift log for one seat of a game's group by form-POSTing four integer fields,
 * then hands the parsed list to a strongly held Callback. The caller builds the object, calls
 * setParameter, then send. The Volley listeners store either the JSON reply or an error text in
 * shared fields and call the inherited dispatchResult. parserAndTellListener then reads those
 * fields to choose onError or onSuccess; each listener leaves only one of the two fields set.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.Logger;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.api.ExtraGift;
import sgt.utils.website.internal.RequestQueueManager;

/** The latest extra gifts won at a seat of a game's group (slot 1 /MobileApp/GetExtraGiftLog.ashx), at most topRows. */
public class GetExtraGiftLog extends NativeRequest {

    public interface Callback {
        void onSuccess(ArrayList<ExtraGift.GetExtraGiftLog.Data> data);
        void onError(String message);
    }

    private final Callback listener;
    private FormPostRequest request = null;
    private JSONObject response = null;
    private String error = null;
    /**
     * Unset ids stay 0, so calling send() before setParameter posts "0" for each field.
     */
    private int gameId;
    private int groupId;
    private int seatNo;
    private int topRows;

    public GetExtraGiftLog(Callback listener) {
        super(false);
        this.listener = listener;
    }

    public void setParameter(int gameId, int groupId, int seatNo, int topRows) {
        this.gameId = gameId;
        this.groupId = groupId;
        this.seatNo = seatNo;
        this.topRows = topRows;
    }

    @Override
    protected void parserAndTellListener() {
        if (error != null && !error.isEmpty()) {
            listener.onError(error);
            return;
        }
        try {
            // A reply whose Code is not 1 is a refusal: its Message, or "" when absent, goes to
            // onError and Items is never read.
            if (response.getInt("Code") != 1) {
                listener.onError(response.optString("Message"));
                return;
            }
            listener.onSuccess(ExtraGift.GetExtraGiftLog.parse(response.getJSONArray("Items")));
        } catch (JSONException e) {
            // A missing Code or Items, or a failure while parsing Items, lands here; the stored
            // response is dropped afterwards.
            listener.onError("got an exception during parsing json object in response:\n" + response);
            response = null;
        }
    }

    public void send() {
        WebsiteFacade facade = WebsiteFacade.getInstance();
        if (facade == null) {
            Logger.warn("website is not ready yet at GetExtraGiftLog.send().");
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("GameID", Integer.toString(gameId));
        params.put("GroupID", Integer.toString(groupId));
        params.put("SeatNo", Integer.toString(seatNo));
        params.put("TopRows", Integer.toString(topRows));
        request = new FormPostRequest(Request.Method.POST, facade.getUrl(1) + "/MobileApp/GetExtraGiftLog.ashx",
                responseListener, errorListener, params, null);
        RequestQueueManager.getInstance().add(request);
    }

    private final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject json) {
            Logger.debug("GetExtraGiftLog response :\n" + json);
            response = json;
            // Clearing error means a success after an earlier failure on the same object is not
            // reported as that old failure.
            error = null;
            dispatchResult();
        }
    };

    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            error = volleyError.getMessage();
            // Volley gives no message for some failures, so the HTTP status is used when a reply
            // arrived; for example, a 503 with no message yields "Http error code: 503".
            if ((error == null || error.isEmpty()) && volleyError.networkResponse != null) {
                error = "Http error code: " + volleyError.networkResponse.statusCode;
            }
            response = null;
            dispatchResult();
        }
    };
}
