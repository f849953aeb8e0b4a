/*
 * Tells UploadPhoto.ashx which already uploaded file to use and hands the reply's Result and
 * UploadTime, or an error text, to a listener. setParameter writes FileName into the params map
 * that send passes to the form post, so it must come first. The Volley listeners store the JSON
 * body or an error message and call dispatchResult. parserAndTellListener reports the error when
 * there is one and otherwise parses the body.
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

/** Sets the member's avatar to a file already uploaded (its path under the media address); result 0 is success. */
public class UploadPhotoRequest extends NativeRequest {

    public interface UploadPhotoCallback {
        void onSuccess(int result, String uploadTime);

        void onError(String message);
    }

    private final WeakReference<UploadPhotoCallback> listenerRef;
    private FormPostRequest request = null;
    private JSONObject response = null;
    private String errorMessage = null;
    /**
     * One map per request, so calling setParameter twice keeps only the last file name.
     */
    private final Map<String, Object> params = new HashMap<>();

    public UploadPhotoRequest(UploadPhotoCallback listener) {
        super(false);
        this.listenerRef = new WeakReference<>(listener);
    }

    /** The uploaded file's path, as the upload address answered it. */
    public void setParameter(String fileName) {
        params.put("FileName", fileName);
    }

    private final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Logger.debug("UploadPhotoRequest response :\n" + response);
            UploadPhotoRequest.this.response = response;
            dispatchResult();
        }
    };

    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            errorMessage = error.getMessage();
            // When Volley has no message, the HTTP status is used, e.g. "Http error code: 500".
            if ((errorMessage == null || errorMessage.isEmpty()) && error.networkResponse != null) {
                errorMessage = "Http error code: " + error.networkResponse.statusCode;
            }
            dispatchResult();
        }
    };

    @Override
    protected void parserAndTellListener() {
        UploadPhotoCallback listener = this.listenerRef.get();
        if (listener == null) {
            Logger.warn("UploadPhotoRequest::parserAndTellListener listener no longer existed.");
            return;
        }
        // The error check comes first, so a stored error is reported even if a body was also
        // stored.
        if (this.errorMessage != null && this.errorMessage.length() > 0) {
            listener.onError(this.errorMessage);
        } else if (this.response != null) {
            try {
                // getInt throws when Result is missing or not numeric, which routes the reply to
                // onError; a missing UploadTime becomes an empty string.
                listener.onSuccess(this.response.getInt("Result"), this.response.optString("UploadTime"));
            } catch (JSONException ex) {
                listener.onError("got an exception during parsing json object in response:\n" + this.response);
            }
        }
    }

    public void send() {
        WebsiteFacade website = WebsiteFacade.getInstance();
        if (website == null) {
            Logger.warn("website is not ready yet at UploadPhotoRequest.send().");
            return;
        }
        String url = website.getUrl(1) + "/MobileApp/UploadPhoto.ashx";
        this.request = new FormPostRequest(Request.Method.POST, url, this.responseListener, this.errorListener, this.params, null);
        RequestQueueManager.getInstance().add(this.request);
    }
}
