/*
 * Posts an empty form to the honor-list endpoint and parses the reply into a
 * HonorRankResponse.Result, whose code and two record lists are handed on. send reads the endpoint
 * base from WebsiteFacade and does nothing if it is not ready. The Volley listeners store the
 * reply or an error text and call the inherited dispatchResult, and parserAndTellListener then
 * picks onError or onSuccess.
 */
package sgt.utils.website.request;

import app.util.Logger;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import data.HonorRankResponse;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

/** Asks for the member's honor records and passes both lists to a weakly held callback. */
public class GetMemberHonorListRequest extends NativeRequest {

    public interface HonorListCallback {
        void onSuccess(int code, List<HonorRankResponse.HonorRecord> winList, List<HonorRankResponse.HonorRecord> rateList);

        void onError(String message);
    }

    /**
     * If the callback has been collected by the time the reply is handled, the reply is only
     * logged.
     */
    private final WeakReference<HonorListCallback> listenerRef;
    private FormPostRequest request = null;
    private JSONObject response = null;
    private String errorMessage = null;

    public GetMemberHonorListRequest(HonorListCallback listener) {
        super(false);
        this.listenerRef = new WeakReference<>(listener);
    }

    private final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Logger.debug("GetMemberHonorListRequest response :\n" + response);
            GetMemberHonorListRequest.this.response = response;
            dispatchResult();
        }
    };

    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            errorMessage = error.getMessage();
            // With no Volley message and an HTTP reply, for example status 401, the text becomes
            // "Http error code: 401".
            if ((errorMessage == null || errorMessage.isEmpty()) && error.networkResponse != null) {
                errorMessage = "Http error code: " + error.networkResponse.statusCode;
            }
            dispatchResult();
        }
    };

    @Override
    protected void parserAndTellListener() {
        HonorListCallback listener = this.listenerRef.get();
        if (listener == null) {
            Logger.warn("GetMemberHonorListRequest::parserAndTellListener listener no longer existed.");
            return;
        }
        // errorMessage is checked before response, so if both have been set on this object, the
        // error is what gets reported.
        if (this.errorMessage != null && this.errorMessage.length() > 0) {
            listener.onError(this.errorMessage);
        } else if (this.response != null) {
            try {
                HonorRankResponse.Result result = new HonorRankResponse.Result();
                HonorRankResponse.parse(this.response, result);
                // The Code is passed through unchecked, so the callback itself must judge it;
                // onSuccess here means only that parsing worked.
                listener.onSuccess(result.code, result.winList, result.rateList);
            } catch (JSONException ex) {
                // Only parse failures reach this branch; the raw reply is included in the message.
                listener.onError("got an exception during parsing json object in response:\n" + this.response);
            }
        }
    }

    public void send() {
        WebsiteFacade website = WebsiteFacade.getInstance();
        if (website == null) {
            Logger.warn("website is not ready yet at GetMemberHonorListRequest.send().");
            return;
        }
        // Nothing is added, so the post carries no form fields.
        Map<String, Object> params = new HashMap<>();
        String url = website.getUrl(1) + "/MobileApp/GetMemberHonorList.ashx";
        this.request = new FormPostRequest(Request.Method.POST, url, this.responseListener, this.errorListener, params, null);
        RequestQueueManager.getInstance().add(this.request);
    }
}
