/*
 * Posts a reconnection login request and reports the parsed result code, sid and game room list to
 * a listener held by a strong reference. The response and error callbacks store their outcome and
 * call dispatchResult. parserAndTellListener then picks onError, onResult or no call. send takes
 * no parameters and only logs when the facade is missing.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import api.ReconnectionParser;
import app.util.Logger;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

/**
 * 斷線重連登入.
 */
public class ReconnectionRequest extends NativeRequest {
	
    public interface ReconnectionListener {
        void onResult(int ResultCode, String Sid, List<ReconnectionParser.ReconnectionInfo> GameRoomList);
        void onError(final String errorMessage);
    }

	
	/**
	 * Strong reference; the null check below only guards against a null constructor argument.
	 */
	private ReconnectionListener mListener = null;

    private FormPostRequest mRequest = null;

    private JSONObject mResponse = null;
    private String mError = null;
	
	public ReconnectionRequest(ReconnectionListener listener) {
		super(false);
		this.mListener = listener;
	}
	
	@Override
    protected void parserAndTellListener() {
		if(this.mListener == null) {
			Logger.warn("ReconnectionRequest::parserAndTellListener listener no longer existed.");
    		return;
		}
		
		// An error is reported first. A null response with no error leads to no callback.
		if(mError != null && mError.length() > 0) {
			mListener.onError(mError);
		} else if (this.mResponse != null) {
			try {
				ReconnectionParser.ReconnectionResult data = new ReconnectionParser.ReconnectionResult();
				ReconnectionParser.parse(this.mResponse, data);
				// ReconnectionParser.parse fills data in place, and its three fields map directly
				// onto onResult's arguments.
				this.mListener.onResult(data.resultCode, data.sid, data.gameRoomList);
			} catch (JSONException e) {
				mListener.onError("got an exception during parsing json object in response:\n" + this.mResponse.toString());
				this.mResponse = null;
			}
		}
	}

    private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        public void onResponse(JSONObject response) {
    		Logger.debug("ReconnectionRequest response :\n" + response);
    		ReconnectionRequest.this.mResponse = response;
    		ReconnectionRequest.this.dispatchResult();
        }
    };

    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        public void onErrorResponse(VolleyError error) {
        	// An empty Volley message is replaced by the HTTP status, for example "Http error
        	// code: 500", when a reply exists.
        	ReconnectionRequest.this.mError = error.getMessage();
            if ((ReconnectionRequest.this.mError == null || ReconnectionRequest.this
                    .mError.isEmpty()) && error.networkResponse != null) {
            	ReconnectionRequest.this.mError = "Http error code: "
                        + error.networkResponse.statusCode;
            }
            ReconnectionRequest.this.mResponse = null;
            ReconnectionRequest.this.dispatchResult();
        }
    };
    
    public void send() {
		WebsiteFacade webFacade = WebsiteFacade.getInstance();
    	// Nothing is dispatched here, so the listener gets no callback when the facade is missing.
    	if(webFacade == null) {
    		Logger.warn("website is not ready yet at ReconnectionRequest.send().");
    	} else {
			// Send API.
	        final String url = webFacade.getUrl(1) + "/MobileApp/ReconnectionAPI.ashx";
	        // No params map is passed, so the request carries no form fields from this class.
	        this.mRequest = new FormPostRequest(Request.Method.POST, url, responseListener, errorListener);
	        RequestQueueManager.getInstance().add(this.mRequest);
    	}
    }
    
    /** You can call this to cancel this request if desired. */
    public void terminate() {
        // Does nothing until send has created the request.
        if (this.mRequest != null) {
            this.mRequest.cancel();
        }
    }
}
