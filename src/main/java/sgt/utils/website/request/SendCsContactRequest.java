/*
 * Submits a customer-service contact form and reports the parsed ContactResult. One of two
 * setParameter overloads stores the name, phone, email and message, with or without a list of
 * extra fields. send then picks the matching SendCsContactParser.fillParams overload by checking
 * whether that list is null, and queues a FormPostRequest. The Volley callbacks keep the JSON
 * reply or an error text and call dispatchResult. After that, parserAndTellListener fills a fresh
 * ContactResult for the listener. The listener is held weakly, so the caller must keep it alive.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import protocol.SendCsContactParser;
import protocol.SendCsContactParser.ContactResult;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;
import app.util.Logger;

public class SendCsContactRequest extends NativeRequest {

    public interface SendCsContactListener {
        void onError(String message);
        void onSuccess(ContactResult result);
    }

    // constructor parameter
    private WeakReference<SendCsContactListener> listenerRef = null;

    /**
     * Kept so that terminate can cancel it; it stays null until send builds it.
     */
    private FormPostRequest request = null;
    private JSONObject response = null;
    private String errorMessage = null;

    // public method setParameter();
    private String contactName = null;
    private String contactPhone = null;
    private String contactEmail = null;
    private String contactContent = null;
    /**
     * Null selects the four-field form. A non-null list, even an empty one, selects the overload
     * that also sends the extra fields.
     */
    private List<String> extraFields = null;

    public SendCsContactRequest(SendCsContactListener listener) {
        super(false);
        listenerRef = new WeakReference<SendCsContactListener>(listener);
    }

    @Override
    protected void parserAndTellListener() {
        SendCsContactListener l = listenerRef.get();
        if(l == null) {
            Logger.warn("SendCSContactRequest::parserAndTellListener listener no longer existed.");
            return;
        }

        // An error text takes priority. With neither an error nor a reply, the listener gets no
        // call.
        if(errorMessage != null && errorMessage.length() > 0) {
            l.onError(errorMessage);
        }
        else if(response != null) {
            try {
                ContactResult result = new ContactResult();
                // The parser fills result in place, and the same object is then handed to
                // onSuccess.
                SendCsContactParser.parse(response, result);
                l.onSuccess(result);
            }
            catch(JSONException e) {
                l.onError("got an exception during parsing json object in response:\n" + response.toString());
                // Cleared after a parse failure, so a repeated run of parserAndTellListener
                // reports nothing.
                response = null;
            }
        }
    }

    public void send() {
        WebsiteFacade facade = WebsiteFacade.getInstance();
        if(facade == null) {
            Logger.warn("website is not ready yet at SendCSContactRequest.send().");
            return;
        }

        Map<String, String> params = new HashMap<String, String>();
        // For example, after the four-argument setParameter on a new instance, extraFields is
        // still null, so only name, phone, email and content are filled.
        if(extraFields == null) {
            SendCsContactParser.fillParams(params, contactName, contactPhone, contactEmail, contactContent);
        }
        else {
            SendCsContactParser.fillParams(params, contactName, contactPhone, contactEmail, contactContent, extraFields);
        }

        String url = facade.getUrl(1) + "/MobileApp/SendCSContact.ashx";
        request = new FormPostRequest(Request.Method.POST, url, responseListener, errorListener, params, null);
        RequestQueueManager.getInstance().add(request);
    }

    /**
     * Leaves extraFields untouched. It therefore yields the four-field form only when no earlier
     * call set a list.
     */
    public void setParameter(String name, String phone, String email, String content) {
        contactName = name;
        contactPhone = phone;
        contactEmail = email;
        contactContent = content;
    }

    /**
     * Does nothing when send returned early, because request is still null.
     */
    public void terminate() {
        if(request != null) {
            request.cancel();
        }
    }

    private com.android.volley.Response.Listener<JSONObject> responseListener = new com.android.volley.Response.Listener<JSONObject>() {

        @Override
        public void onResponse(JSONObject jsonObject) {
            Logger.debug("SendCSContactRequest response :\n" + jsonObject);
            response = jsonObject;
            dispatchResult();
        }
    };

    private com.android.volley.Response.ErrorListener errorListener = new com.android.volley.Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            errorMessage = volleyError.getMessage();
            // Without a message but with a response, the status is reported, for example "Http
            // error code: 404".
            if((errorMessage == null || errorMessage.isEmpty()) && volleyError.networkResponse != null) {
                errorMessage = "Http error code: " + volleyError.networkResponse.statusCode;
            }
            response = null;    // just a clean up
            dispatchResult();
        }
    };

    /**
     * Stores the list itself rather than a copy, so send sees its contents as they are at the
     * moment send runs.
     */
    public void setParameter(String name, String phone, String email, String content, List<String> extraFields) {
        contactName = name;
        contactPhone = phone;
        contactEmail = email;
        contactContent = content;
        this.extraFields = extraFields;
    }
}
