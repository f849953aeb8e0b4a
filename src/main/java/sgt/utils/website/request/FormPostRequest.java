/*
 * Volley request that posts a form and turns the reply body into a JSONObject. The content type,
 * the body encoding, the decoding of the reply text and the renaming of errors are all done by
 * static helpers of EncryptedPostRequest. Plain and encrypted posts therefore share one wire
 * format, and a null cipher selects the plain one.
 */
package sgt.utils.website.request;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Map;

import org.json.JSONObject;
import org.json.JSONException;

import crypto.AesCipher;

/**
 * Form post: the form (plain, or encrypted as in EncryptedPostRequest when a cipher is given);
 * the reply is a plain JSONObject.
 */
public class FormPostRequest extends Request<JSONObject> {
    private final Response.Listener<JSONObject> listener;
    private final Map<String, ?> params;
    private final AesCipher cipher;

    public FormPostRequest(int method, String url, Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        // Convenience form with no parameters and no cipher.
        this(method, url, listener, errorListener, null, null);
    }

    public FormPostRequest(int method, String url, Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener, Map<String, ?> params, AesCipher cipher) {
        super(method, url, errorListener);
        this.listener = listener;
        this.params = params;
        this.cipher = cipher;
    }

    @Override
    public String getBodyContentType() {
        return EncryptedPostRequest.FORM_CONTENT_TYPE;
    }

    @Override
    public byte[] getBody() {
        return EncryptedPostRequest.encodeForm(params, cipher);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // A body that is not JSON object text becomes a ParseError, which Volley delivers to
            // the error listener rather than to listener.
            return Response.success(new JSONObject(EncryptedPostRequest.bodyText(response)),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        // listener is called without a null check, so callers must supply one.
        listener.onResponse(response);
    }

    @Override
    public void deliverError(VolleyError error) {
        // The error passes through EncryptedPostRequest.named before the base class hands it to
        // the error listener.
        super.deliverError(EncryptedPostRequest.named(error));
    }
}
