/*
 * Posts an empty form to GetShieldedWord.ashx and turns the reply's Words array into a list of
 * strings for the listener. send builds the request on WebsiteFacade.getUrl(1) and queues it. The
 * Volley callbacks store the reply or an error text, clearing the other, and call dispatchResult.
 * parserAndTellListener reports the error or builds the word list. terminate cancels the queued
 * request.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import java.util.ArrayList;

import org.json.JSONArray;
import app.util.Logger;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

/** The words chat messages may not hold (slot 1 /MobileApp/GetShieldedWord.ashx). */
public class GetShieldedWordRequest extends NativeRequest {

    public interface Listener {
        void onResponse(ArrayList<String> wordList);
        void onError(String message);
    }

    /**
     * Held strongly, so the listener stays alive until the result has been handled.
     */
    private final Listener listener;
    private FormPostRequest request = null;
    private JSONObject response = null;
    private String error = null;

    public GetShieldedWordRequest(Listener listener) {
        super(false);
        this.listener = listener;
    }

    @Override
    protected void parserAndTellListener() {
        // Only a non-empty error text takes this path; an empty string falls through to the reply.
        if (error != null && !error.isEmpty()) {
            listener.onError(error);
            return;
        }
        // A missing or non-array Words gives an empty list rather than an error, because
        // optJSONArray returns null and the loop guard then stops at once.
        ArrayList<String> words = new ArrayList<>();
        JSONArray items = response.optJSONArray("Words");
        for (int i = 0; items != null && i < items.length(); i++) {
            // optString gives the text form of each item, e.g. the number 5 becomes "5".
            words.add(items.optString(i));
        }
        listener.onResponse(words);
    }

    public void send() {
        WebsiteFacade facade = WebsiteFacade.getInstance();
        if (facade == null) {
            Logger.warn("website is not ready yet at GetShieldedWordRequest.send().");
            return;
        }
        // A new empty map is built per send because the endpoint takes no fields.
        Map<String, String> params = new HashMap<>();

        request = new FormPostRequest(Request.Method.POST, facade.getUrl(1) + "/MobileApp/GetShieldedWord.ashx",
                responseListener, errorListener, params, null);
        RequestQueueManager.getInstance().add(request);
    }

    public void terminate() {
        if (request != null) {
            request.cancel();
        }
    }

    private final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject json) {
            Logger.debug("GetShieldedWordRequest response :\n" + json);
            // Clearing error keeps an earlier failure from overriding this reply, since the error
            // is checked first.
            response = json;
            error = null;
            dispatchResult();
        }
    };

    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            error = volleyError.getMessage();
            if ((error == null || error.isEmpty()) && volleyError.networkResponse != null) {
                error = "Http error code: " + volleyError.networkResponse.statusCode;
            }
            response = null;
            dispatchResult();
        }
    };
}
