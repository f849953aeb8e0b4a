/*
 * Posts an empty form to GetProfile.ashx and hands the member's profile fields to a weakly held
 * callback. send builds the request on WebsiteFacade.getUrl(1) and queues it. The Volley callbacks
 * store the reply or an error text and then call dispatchResult. parserAndTellListener reports the
 * error first. Otherwise it checks Code and unpacks the profile fields into one onSuccess call.
 */
package sgt.utils.website.request;

import app.util.Logger;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

/** Asks for the member's profile and passes its fields to a weakly held callback. */
public class GetProfileRequest extends NativeRequest {

    public interface GetProfileCallback {
        void onSuccess(String account, String nickName, String referral, int level, String avatarUrl, String birthday,
                String address, String status, String tel, String description);

        void onError(String message);
    }

    /**
     * Weak, so a discarded callback is not kept alive by a pending request; a collected callback
     * means the result is only logged.
     */
    private final WeakReference<GetProfileCallback> listenerRef;
    private FormPostRequest request = null;
    private JSONObject response = null;
    private String errorMessage = null;
    /**
     * Never filled, so the form is empty; it is typed to Object values as FormPostRequest is given
     * it here.
     */
    private final Map<String, Object> params = new HashMap<>();

    public GetProfileRequest(GetProfileCallback listener) {
        super(false);
        this.listenerRef = new WeakReference<>(listener);
    }

    private final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Logger.debug("GetProfileRequest response :\n" + response);
            GetProfileRequest.this.response = response;
            dispatchResult();
        }
    };

    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Falls back to the HTTP status text when Volley gives no message, e.g. "Http error
            // code: 404".
            errorMessage = error.getMessage();
            if ((errorMessage == null || errorMessage.isEmpty()) && error.networkResponse != null) {
                errorMessage = "Http error code: " + error.networkResponse.statusCode;
            }
            dispatchResult();
        }
    };

    @Override
    protected void parserAndTellListener() {
        GetProfileCallback listener = this.listenerRef.get();
        if (listener == null) {
            Logger.warn("GetProfileRequest::parserAndTellListener listener no longer existed.");
            return;
        }
        // A non-empty error text wins; if neither an error nor a reply is stored, no callback
        // fires.
        if (this.errorMessage != null && this.errorMessage.length() > 0) {
            listener.onError(this.errorMessage);
        } else if (this.response != null) {
            try {
                JSONObject json = this.response;
                // Any Code other than 1 is a refusal, and the server's Message goes to onError; a
                // missing Code throws and lands in the catch below.
                if (json.getInt("Code") != 1) {
                    listener.onError(json.optString("Message"));
                    return;
                }
                // Account is read with getString, so its absence throws and becomes onError; every
                // other field uses an opt reader and falls back to an empty string, or 0 for
                // Level.
                listener.onSuccess(json.getString("Account"), json.optString("NickName"), json.optString("Referral"),
                        json.optInt("Level"), json.optString("AvatarUrl"), json.optString("Birthday"),
                        json.optString("Address"), json.optString("Status"), json.optString("Tel"),
                        json.optString("Description"));
            } catch (JSONException ex) {
                // Reports the whole raw reply so the malformed content can be seen in the error
                // text.
                listener.onError("got an exception during parsing json object in response:\n" + this.response);
            }
        }
    }

    public void send() {
        WebsiteFacade website = WebsiteFacade.getInstance();
        if (website == null) {
            Logger.warn("website is not ready yet at GetProfileRequest.send().");
            return;
        }
        // The endpoint path is appended to the base URL from getUrl(1).
        String url = website.getUrl(1) + "/MobileApp/GetProfile.ashx";
        this.request = new FormPostRequest(Request.Method.POST, url, this.responseListener, this.errorListener, this.params, null);
        RequestQueueManager.getInstance().add(this.request);
    }
}
