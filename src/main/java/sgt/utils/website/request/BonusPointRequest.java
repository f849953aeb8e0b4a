/*
 * Posts one event flag to claim its bonus and reports the parsed balance or an error message.
 * setParameter stores the flag, send turns it into the form and queues the request, and the Volley
 * callbacks store the reply or error before dispatchResult. parserAndTellListener prefers the
 * error and otherwise parses the reply with BalanceResponse.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import df.BalanceResponse;
import app.util.Logger;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

/** Claims the event bonus of one BONUS_FLAGS bit (slot 1 /MobileApp/GetEventBonusPoint.ashx). */
public class BonusPointRequest extends NativeRequest {

    public interface BonusPointListener {
        void onSuccess(BalanceResponse.BalanceResult result);
        void onError(String message);
    }

    private final BonusPointListener listener;
    /**
     * Zero until setParameter runs. send reads it, so a flag set after send does not reach the
     * server.
     */
    private long flag;
    private FormPostRequest request = null;
    private JSONObject response = null;
    private String error = null;

    public BonusPointRequest(BonusPointListener listener) {
        super(false);
        this.listener = listener;
    }

    /** flag: the bit of MemberFields.BONUS_FLAGS whose bonus is claimed. */
    public void setParameter(long flag) {
        this.flag = flag;
    }

    @Override
    protected void parserAndTellListener() {
        if (error != null && !error.isEmpty()) {
            listener.onError(error);
            return;
        }
        listener.onSuccess(BalanceResponse.parse(response));
    }

    public void send() {
        WebsiteFacade facade = WebsiteFacade.getInstance();
        if (facade == null) {
            Logger.warn("website is not ready yet at BonusPointRequest.send().");
            return;
        }
        Map<String, String> params = new HashMap<>();
        // The flag is sent as a decimal string, so setParameter(4) gives EventFlag "4". The form
        // is rebuilt on each send.
        params.put("EventFlag", String.valueOf(flag));
        request = new FormPostRequest(Request.Method.POST, facade.getUrl(1) + "/MobileApp/GetEventBonusPoint.ashx",
                responseListener, errorListener, params, null);
        RequestQueueManager.getInstance().add(request);
    }

    public void terminate() {
        // Before send the request is null and nothing happens. Once it is canceled, Volley
        // delivers neither reply nor error, so no listener call follows.
        if (request != null) {
            request.cancel();
        }
    }

    private final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject json) {
            Logger.debug("BonusPointRequest response :\n" + json);
            response = json;
            // Clearing the error lets a reply that follows an earlier failure count as a success.
            error = null;
            dispatchResult();
        }
    };

    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            error = volleyError.getMessage();
            // Falls back to the HTTP status, as in "Http error code: 503". The response is cleared
            // so this failure cannot report a previous reply as a balance.
            if ((error == null || error.isEmpty()) && volleyError.networkResponse != null) {
                error = "Http error code: " + volleyError.networkResponse.statusCode;
            }
            response = null;
            dispatchResult();
        }
    };
}
