/*
 * Fetches a bulletin item from GetGameLoadingBulletin.ashx with a form POST carrying paging values
 * and hands the parsed BulletinModel.BulletinItem to a callback. setParams stores page and
 * pageSize, and send builds the parameters through BulletinModel and queues a FormPostRequest. The
 * Volley listeners store either the JSON reply or an error before calling dispatchResult.
 * parserAndTellListener then reports the error or parses the reply into a new BulletinItem. The
 * reply arrives as a JSONObject and is not decrypted.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import protocol.BulletinModel;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;
import app.util.Logger;

public class GetGameLoadingBulletinRequest extends NativeRequest {
    public interface GetGameLoadingBulletinCallback {
        void onSuccess(BulletinModel.BulletinItem bulletinItem);

        void onError(String errorMessage);
    }

    /**
     * Weak and final: a collected callback makes parserAndTellListener log and return without
     * reporting.
     */
    private final WeakReference<GetGameLoadingBulletinCallback> listener;
    private FormPostRequest request = null;
    private JSONObject response = null;
    private String error = null;

    /**
     * Both are 0 until setParams is called.
     */
    private int page;
    private int pageSize;

    public GetGameLoadingBulletinRequest(GetGameLoadingBulletinCallback callback) {
        super(false);
        listener = new WeakReference<>(callback);
    }

    /**
     * An error takes precedence; otherwise a non-null reply is parsed. When neither an error nor a
     * reply is stored, no callback is made.
     */
    @Override
    protected void parserAndTellListener() {
        GetGameLoadingBulletinCallback _listener = listener.get();
        if (_listener == null) {
            Logger.warn("GetGameLoadingBulletinRequest:parserAndTellListener listener no longer existed.");
            return;
        }
        if ((error != null) && error.length() > 0) {
            _listener.onError(error);
        } else if (response != null) {
            try {

                Logger.debug("Response : " + response.toString());
                BulletinModel.BulletinItem result = new BulletinModel.BulletinItem();
                BulletinModel.parseResponse(response, result);
                _listener.onSuccess(result);
            } catch (JSONException e) {
                // The reply text goes into the error message, and response is cleared.
                _listener.onError("got an exception during parsing json object in response:\n" + response.toString());
                response = null;
            }
        }
    }

    public void send() {
        WebsiteFacade ref = WebsiteFacade.getInstance();
        // A missing facade only logs a warning here, so no callback follows.
        if (ref == null) {
            Logger.warn("website is not ready yet at GetGameLoadingBulletinRequest.send().");
            return;
        }

        String url = ref.getUrl(1) + "/MobileApp/GetGameLoadingBulletin.ashx";

        HashMap<String, Object> parameters = new HashMap<>();
        BulletinModel.fillParameters(parameters, page, pageSize);

        request = new FormPostRequest(Request.Method.POST, url, responseListener, errorListener, parameters, null);
        // The queue manager is checked for null, so without a queue the request is built but never
        // queued and no callback fires.
        if (RequestQueueManager.getInstance() != null) {
            RequestQueueManager.getInstance().add(request);
        }
    }

    /**
     * Call this before send; the values are read only when send fills the parameters.
     */
    public void setParams(int page, int pageSize) {
        this.page = page;
        this.pageSize = pageSize;
    }

    /**
     * Has an effect only after send has created the request.
     */
    public void terminate() {
        if (request != null) {
            request.cancel();
        }
    }

    private final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Logger.debug("GetGameLoadingBulletinRequest response :\n" + response);

            GetGameLoadingBulletinRequest.this.response = response;
            // Clearing error lets a success that follows an earlier failure on this same object
            // reach onSuccess instead of repeating the old error.
            error = null;
            GetGameLoadingBulletinRequest.this.dispatchResult();
        }
    };
    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            // With no Volley message, a status of 503 becomes "Http error code: 503".
            error = volleyError.getMessage();
            if ((error == null || error.isEmpty()) && volleyError.networkResponse != null) {
                error = "Http error code: " + volleyError.networkResponse.statusCode;
            }
            response = null;
            GetGameLoadingBulletinRequest.this.dispatchResult();
        }
    };
}
