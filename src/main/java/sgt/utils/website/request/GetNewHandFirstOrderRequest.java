/*
 * Sends a parameterless POST for the new-hand first-order check and reports the parsed result
 * number and message to a listener held by a strong reference. The response and error callbacks
 * store their outcome and call dispatchResult. parserAndTellListener then chooses onError,
 * onResult or no call. If the facade is unavailable, send only logs, so no callback follows.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

import api.NewHandFirstOrderParser;
import app.util.Logger;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

/**
 * 初登入 判斷是否是新手.
 */
public class GetNewHandFirstOrderRequest extends NativeRequest {
    public interface NewHandFirstOrderListener {
        void onResult(int result, final String message);
        void onError(final String errorMessage);
    }

	
	/**
	 * Strong reference. The null check in parserAndTellListener only catches a null passed to the
	 * constructor.
	 */
	private NewHandFirstOrderListener listener = null;

    private FormPostRequest request = null;

    private JSONObject response = null;
    private String error = null;
	
	public GetNewHandFirstOrderRequest(NewHandFirstOrderListener listener) {
		super(false);
		this.listener = listener;
	}
	
	@Override
    protected void parserAndTellListener() {
		if(this.listener == null) {
			Logger.warn("GetNewHandFirstOrderRequest::parserAndTellListener listener no longer existed.");
    		return;
		}
		
		// An error is reported first. A null response with no error produces no callback.
		if(error != null && error.length() > 0) {
			listener.onError(error);
		} else if (this.response != null) {
			try {
				NewHandFirstOrderParser.NewHandFirstOrder data = new NewHandFirstOrderParser.NewHandFirstOrder();
		    	NewHandFirstOrderParser.parse(this.response, data);
				// Only the result and message of the parsed object are passed on.
				this.listener.onResult(data.result, data.message);
			} catch (JSONException e) {
				listener.onError("got an exception during parsing json object in response:\n" + this.response.toString());
				this.response = null;
			}
		}
	}

    private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        public void onResponse(JSONObject response) {
    		Logger.debug("GetNewHandFirstOrderRequest response :\n" + response.toString());
    		GetNewHandFirstOrderRequest.this.response = response;
    		GetNewHandFirstOrderRequest.this.dispatchResult();
        }
    };

    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        public void onErrorResponse(VolleyError error) {
        	// Uses Volley's message, or "Http error code: " plus the status when the message is
        	// empty and an HTTP reply exists.
        	GetNewHandFirstOrderRequest.this.error = error.getMessage();
            if ((GetNewHandFirstOrderRequest.this.error == null || GetNewHandFirstOrderRequest.this
                    .error.isEmpty()) && error.networkResponse != null) {
            	GetNewHandFirstOrderRequest.this.error = "Http error code: "
                        + error.networkResponse.statusCode;
            }
            GetNewHandFirstOrderRequest.this.response = null;
            GetNewHandFirstOrderRequest.this.dispatchResult();
        }
    };
    
    public void send() {
		WebsiteFacade webFacade = WebsiteFacade.getInstance();
    	// No error is dispatched here, so the listener waits without a callback.
    	if(webFacade == null) {
    		Logger.warn("website is not ready yet at GetNewHandFirstOrderRequest.send().");
    	} else {
			// Send API.
	        final String url = webFacade.getUrl(1) + "/MobileApp/GetNewHandFirstOrder.ashx";
	        // No params map is passed, so the POST carries no form fields from this class.
	        this.request = new FormPostRequest(Request.Method.POST, url, responseListener, errorListener);
	        RequestQueueManager.getInstance().add(this.request);
    	}
    }
    
    /** You can call this to cancel this request if desired. */
    public void terminate() {
        // Does nothing until send has created the request.
        if (this.request != null) {
            this.request.cancel();
        }
    }
}
