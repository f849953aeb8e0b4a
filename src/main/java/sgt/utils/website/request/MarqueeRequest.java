/*
 * Downloads the marquee template file from slot 2 with a GET and hands it to a Callback as a
 * JSONObject. The success listener stores the body text and calls dispatchResult, so parsing
 * happens on the main thread in parserAndTellListener. A body that is not a JSON object goes to
 * onFormatError. A network error is only logged, and the callback hears nothing of it.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

import app.util.Logger;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

/**
 * Fetches the marquee templates: a static JSON object (slot 2) mapping a template key (type, game
 * id, level) to a format string.
 */
public class MarqueeRequest extends NativeRequest {
    public interface Callback {
        void onResponse(JSONObject jsonObject);

        void onFormatError(String responseBody);
    }

    /**
     * Held strongly and called without a null check, so it must be non-null.
     */
    private final Callback callback;
    private EncryptedPostRequest request = null;
    private String response = null;

    public MarqueeRequest(Callback callback) {
        super(false);
        this.callback = callback;
    }

    @Override
    protected void parserAndTellListener() {
        // Catches any Exception, not only JSONException, so any failure to build the object ends
        // in onFormatError with the raw text.
        try {
            callback.onResponse(new JSONObject(response));
        } catch (Exception e) {
            callback.onFormatError(response);
        }
    }

    public void send() {
        WebsiteFacade website = WebsiteFacade.getInstance();
        if (website == null) {
            Logger.warn("website is not ready yet at MarqueeRequest.send().");
            return;
        }
        // EncryptedPostRequest is used here with the GET method, and its listener receives the
        // body as a String.
        request = new EncryptedPostRequest(Request.Method.GET,
                website.getUrl(2) + "/Html/UploadFiles/MiscData/MarqueeTemplate.json",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        response = s;
                        dispatchResult();
                    }
                }, new Response.ErrorListener() {
                    // No dispatchResult here, so parserAndTellListener does not run for a failed
                    // download.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.warn("MarqueeRequest error : " + error.getMessage());
                    }
                });
        RequestQueueManager.getInstance().add(request);
    }

    public void terminate() {
        if (request != null) {
            request.cancel();
        }
    }
}
