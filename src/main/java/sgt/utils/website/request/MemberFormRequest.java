/*
 * Shared flow for simple member form posts. A subclass supplies the path and handles the reply and
 * the failure; send builds the URL from slot 1 and queues a FormPostRequest with the params map.
 * The listeners store the reply or error and call dispatchResult, which runs parserAndTellListener
 * on the main thread. That method routes an error to onFailure and otherwise passes the reply to
 * onReply, turning a JSONException thrown there into onFailure.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.Logger;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

/**
 * A form post to slot 1 for the logged-in member with a plain JSON reply: the reply reaches
 * {@link #onReply(JSONObject)}, a failure {@link #onFailure(String)} (main thread).
 */
abstract class MemberFormRequest extends NativeRequest {
    /**
     * Protected so subclasses can put form fields in it before send; neither
     * GetUpgradeVipLevelRequest nor GetVipPointRequest adds any.
     */
    protected final Map<String, String> params = new HashMap<String, String>();
    private FormPostRequest request = null;
    private JSONObject response = null;
    private String error = null;

    MemberFormRequest() {
        super(false);
    }

    /** The endpoint under slot 1, e.g. "/MobileApp/GetVipPoint.ashx". */
    abstract String path();

    abstract void onReply(JSONObject json) throws JSONException;

    abstract void onFailure(String message);

    @Override
    protected void parserAndTellListener() {
        // Here any non-null error counts, even an empty one; the error listener makes sure it is
        // non-null after every failure.
        if (error != null) {
            onFailure(error);
            return;
        }
        try {
            onReply(response);
        } catch (JSONException e) {
            // Covers a JSONException thrown anywhere in a subclass's onReply, such as a missing
            // "Code".
            onFailure("got an exception during parsing json object in response:\n" + response);
        }
    }

    public void send() {
        WebsiteFacade facade = WebsiteFacade.getInstance();
        if (facade == null) {
            // getSimpleName puts the concrete subclass, e.g. GetVipPointRequest, in the log line.
            Logger.warn("website is not ready yet at " + getClass().getSimpleName() + ".send().");
            return;
        }
        request = new FormPostRequest(Request.Method.POST, facade.getUrl(1) + path(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject json) {
                        Logger.debug(MemberFormRequest.this.getClass().getSimpleName() + " response :\n" + json);
                        response = json;
                        dispatchResult();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        error = volleyError.getMessage();
                        if ((error == null || error.isEmpty()) && volleyError.networkResponse != null) {
                            error = "Http error code: " + volleyError.networkResponse.statusCode;
                        }
                        // As a last resort the VolleyError's own string is used, so each failure
                        // reaches onFailure rather than onReply.
                        if (error == null) {
                            error = String.valueOf(volleyError);
                        }
                        dispatchResult();
                    }
                }, params, null);
        RequestQueueManager.getInstance().add(request);
    }

    /**
     * Cancels the request from the latest send; before any send it does nothing.
     */
    public void terminate() {
        if (request != null) {
            request.cancel();
        }
    }
}
