/*
 * Fetches float button data for a page from the website and passes the parsed FloatButtonData to a
 * listener. setParameter stores a page key and value, and send hands them to
 * FloatButtonInfoParser.putParams as form fields, so setParameter must run first. The response and
 * error callbacks record their outcome and call dispatchResult, and parserAndTellListener turns
 * that state into one onResult or onError call. The listener is held by a strong reference.
 */
package sgt.utils.website.request;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import api.FloatButtonInfoParser;
import app.util.Logger;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

/**Request for get the information of the float button.*/
public class GetFloatButtonInfoRequest extends NativeRequest {

	public interface FloatButtonInfoListener {
		void onResult(FloatButtonInfoParser.FloatButtonData floatButtonData);
		void onError(String errorMessage);
	}
	
	/**
	 * Held strongly, so it stays reachable as long as this request is. parserAndTellListener calls
	 * it without a null check, so pass a non-null listener.
	 */
	private FloatButtonInfoListener listener = null;

    private FormPostRequest request = null;

    private JSONObject response = null;
    private String error = null;

    private String pageKey = null;
    private String pageValue = null;
    
	public GetFloatButtonInfoRequest(FloatButtonInfoListener listener) {
		super(false);
		this.listener = listener;
	}
	
	@Override
    protected void parserAndTellListener() {
		// Any stored error wins. Otherwise parsing always runs, even when response is null. Any
		// exception during parse, not only a JSONException, becomes an onError that carries the
		// raw response.
		if(error != null && error.length() > 0) {
			listener.onError(error);
		} else  {
			try {
				FloatButtonInfoParser.FloatButtonData floatButtonData = new FloatButtonInfoParser.FloatButtonData();
				FloatButtonInfoParser.parse(response, floatButtonData);
				listener.onResult(floatButtonData);
			} catch (Exception e) {
				listener.onError("got an exception during parsing json object in response:\n" + response);
				response = null;
			}
		}
	}

    Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        public void onResponse(JSONObject response) {
    		Logger.debug("GetFloatButtonInfoRequest response : \n" + response);
    		GetFloatButtonInfoRequest.this.response = response;
    		// Clears an error left by an earlier failure so this success isn't reported as that
    		// error.
    		GetFloatButtonInfoRequest.this.error = null;
    		
    		GetFloatButtonInfoRequest.this.dispatchResult();
        }
    };

    Response.ErrorListener errorListener = new Response.ErrorListener() {
        public void onErrorResponse(VolleyError error) {
        	// Volley's message is used first. If it is empty and an HTTP reply exists, the status
        	// code is used instead, for example "Http error code: 503".
        	GetFloatButtonInfoRequest.this.error = error.getMessage();
            if ((GetFloatButtonInfoRequest.this.error == null || GetFloatButtonInfoRequest.this
                    .error.isEmpty()) && error.networkResponse != null) {
            	GetFloatButtonInfoRequest.this.error = "Http error code: "
                        + error.networkResponse.statusCode;
            }
            GetFloatButtonInfoRequest.this.response = null;
            GetFloatButtonInfoRequest.this.dispatchResult();
        }
    };
    
    public void send() {
		WebsiteFacade webFacade = WebsiteFacade.getInstance();
    	// With no facade, the failure is still reported to the listener as an error through
    	// dispatchResult.
    	if(webFacade == null) {
    		String message = "website is not ready yet at GetFloatButtonInfoRequest.send().";
    		this.error = message;
    		this.dispatchResult();
    	} else {
            final Map<String,String> params = new HashMap<String,String>();
            FloatButtonInfoParser.putParams(params, this.pageKey, this.pageValue);
			
			// Send API.
	        final String url = webFacade.getUrl(8) + "/FloatingButton.ashx";
	        this.request = new FormPostRequest(com.android.volley.Request.Method.POST, url, responseListener, errorListener, params, null);
	        RequestQueueManager.getInstance().add(this.request);
    	}
    }
    
    public void setParameter(final String pageKey, final String pageValue) {
		this.pageKey = pageKey;
		this.pageValue = pageValue;
	}
    
    /** You can call this to cancel this request if desired. */
    public void terminate() {
        // Does nothing until send has created the request.
        if (this.request != null) {
            this.request.cancel();
        }
    }
    
}
