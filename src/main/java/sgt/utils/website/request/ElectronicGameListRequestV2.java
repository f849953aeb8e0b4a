/*
 * Requests one page of game names and delivers the parsed entries to a listener. setParameter
 * chooses the page. send turns it into form fields through GameNameListResult and queues an
 * ArrayPostRequest whose reply arrives as a JSON array. The Volley callbacks keep that array or an
 * error text and call dispatchResult. parserAndTellListener then converts the array into a list of
 * GameNameEntry with GameNameListResult.parse. Because the listener is held weakly, the caller has
 * to keep it alive until the result arrives.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

import protocol.GameNameListResult;
import protocol.GameNameListResult.GameNameEntry;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;
import app.util.Logger;

public class ElectronicGameListRequestV2 extends NativeRequest {


    public interface ElectronicGameListListener {
        void onError(String message);
        void onSuccess(List<GameNameEntry> entries);
    }

    // constructor parameter
    private WeakReference<ElectronicGameListListener> listenerRef = null;

    /**
     * Kept so that terminate can cancel it; it stays null until send builds it.
     */
    private ArrayPostRequest request = null;
    private JSONArray responseArray = null;
    private String errorMessage = null;

    // public method setParameter();
    private int pageIndex = 0;

    public ElectronicGameListRequestV2(ElectronicGameListListener listener) {
        super(false);
        listenerRef = new WeakReference<ElectronicGameListListener>(listener);
    }

    @Override
    protected void parserAndTellListener() {
        ElectronicGameListListener l = listenerRef.get();
        if(l == null) {
            Logger.warn("ElectronicGameListRequestV2::parserAndTellListener listener no longer existed.");
            return;
        }

        // An error text takes priority. With neither an error nor an array, the listener hears
        // nothing.
        if(errorMessage != null && errorMessage.length() > 0) {
            l.onError(errorMessage);
        }
        else if(responseArray != null) {
            try {
                l.onSuccess(GameNameListResult.parse(responseArray));
            }
            catch(JSONException e) {
                // The raw array is quoted in the message and then cleared, so a later run of
                // parserAndTellListener reports nothing instead of failing again.
                l.onError("got an exception during parsing json object in response:\n" + responseArray.toString());
                responseArray = null;
            }
        }
    }

    public void send() {
        WebsiteFacade facade = WebsiteFacade.getInstance();
        if(facade == null) {
            Logger.warn("website is not ready yet at ElectronicGameListV2Request.send().");
            return;
        }

        Map<String, String> params = new HashMap<String, String>();
        GameNameListResult.fillParams(params, pageIndex);

        String url = facade.getUrl(1) + "/MobileApp/ElectronicGameListV2.ashx";
        // A form POST carrying the page fields; responseListener receives the reply already as a
        // JSONArray.
        request = new ArrayPostRequest(Request.Method.POST, url, responseListener, errorListener, params, null);
        RequestQueueManager.getInstance().add(request);
    }

    public void terminate() {
        if(request != null) {
            request.cancel();
        }
    }

    private com.android.volley.Response.Listener<JSONArray> responseListener = new com.android.volley.Response.Listener<JSONArray>() {

        @Override
        public void onResponse(JSONArray jsonArray) {
            Logger.debug("ElectronicGameListRequestV2 response :\n" + jsonArray);
            responseArray = jsonArray;
            dispatchResult();
        }
    };

    private com.android.volley.Response.ErrorListener errorListener = new com.android.volley.Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            errorMessage = volleyError.getMessage();
            // A message-less failure that still has a response is named by its status, for example
            // "Http error code: 500".
            if((errorMessage == null || errorMessage.isEmpty()) && volleyError.networkResponse != null) {
                errorMessage = "Http error code: " + volleyError.networkResponse.statusCode;
            }
            responseArray = null;    // just a clean up
            dispatchResult();
        }
    };

    /**
     * Call this before send, because the value is read only when send builds the fields.
     */
    public void setParameter(int pageIndex) {
        this.pageIndex = pageIndex;
    }
}
