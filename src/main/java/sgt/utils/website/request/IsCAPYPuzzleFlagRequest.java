/*
 * Posts two string values to IsCAPYPuzzleFlag.ashx as a form request and passes the server's
 * result code and message to a callback. setParameter stores the values, and send turns them into
 * parameters through CapyPuzzleModel and queues a FormPostRequest. The Volley listeners store the
 * JSON reply or an error and call dispatchResult. parserAndTellListener then reports the error or
 * parses the reply into a CapyPuzzleModel.CapyPuzzleResult.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import protocol.CapyPuzzleModel;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;
import app.util.Logger;

/**
 * IsCAPYPuzzleFlag.ashx by sgt.utils.website.request.IsCAPYPuzzleFlagRequest
 */
public class IsCAPYPuzzleFlagRequest extends NativeRequest {
	
  public interface IsCAPYPuzzleFlagCallback {
    void onSuccess(int resultCode, String resultMessage);
    void onError(String message);
  }
  //private fields
  private WeakReference<IsCAPYPuzzleFlagCallback> listener = null;
  /**
   * Kept so that terminate can cancel the queued request.
   */
  private FormPostRequest request = null;
  private JSONObject response = null;
  private String error = null;

  /**
   * Passed to CapyPuzzleModel.fillParameters in this order; both stay null until setParameter is
   * called.
   */
  private String value1 = null;
  private String value2 = null;

  public IsCAPYPuzzleFlagRequest(IsCAPYPuzzleFlagCallback listener) {
	    super(false);

	    this.listener = new WeakReference<IsCAPYPuzzleFlagCallback>(listener);
  }

  /**
   * A stored error takes precedence; otherwise a non-null reply is parsed. With neither present,
   * no callback is made.
   */
  @Override
  protected void parserAndTellListener() 
  {
    IsCAPYPuzzleFlagCallback currListener = listener.get();
    if(currListener == null) {
      Logger.warn("IsCAPYPuzzleFlagRequest::parserAndTellListener listener no longer existed.");
      return;
    }

    if(error != null && error.length()>0) {
      currListener.onError(error);
    } else {
      if (response != null) {
        try {
          //parsing response object
          CapyPuzzleModel.CapyPuzzleResult currResult = new CapyPuzzleModel.CapyPuzzleResult();
          CapyPuzzleModel.parseResponse(response, currResult);
          currListener.onSuccess(currResult.resultCode, currResult.resultMessage);
        } catch (JSONException e) {
          // The reply text goes into the error message, and response is cleared.
          currListener.onError("got an exception during parsing json object in response:\n" + response.toString());
          response = null;
        }
      }
    }
  }

  /**
   * With no facade this logs and returns without any callback.
   */
  public void send() {
    WebsiteFacade ref = WebsiteFacade.getInstance();
    if(ref ==null) {
      Logger.warn("website is not ready yet at IsCAPYPuzzleFlagRequest.send().");
      return;
    }

    HashMap<String, Object> parameters = new HashMap<String, Object>();
    CapyPuzzleModel.fillParameters(parameters, value1, value2);

    request = new FormPostRequest(
      Request.Method.POST,
      ref.getUrl(1) + "/MobileApp/IsCAPYPuzzleFlag.ashx",  
      this.responseListener, 
      this.errorListener,   
      parameters, 
      null);

    RequestQueueManager.getInstance().add(this.request);
  }

  /**
   * Call this before send; the values are read only when send fills the parameters.
   */
  public void setParameter(String value1, String value2){
	  this.value1 = value1;
	  this.value2 = value2;
  }

  /**
   * Cancels the request only if send has created one.
   */
  public void terminate() {
	  if(request != null)
	  	request.cancel();
  }

	private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			Logger.debug("IsCAPYPuzzleFlagRequest response :\n" + response.toString());
			// Stores the reply for parserAndTellListener.
			IsCAPYPuzzleFlagRequest.this.response = response;
			IsCAPYPuzzleFlagRequest.this.dispatchResult();
		}
	};

	private Response.ErrorListener errorListener=new Response.ErrorListener(){
		@Override
		public void onErrorResponse(VolleyError volleyError){
			// An empty Volley message is replaced by the HTTP status when one exists, so 404 gives
			// "Http error code: 404".
			error=volleyError.getMessage();
			if((error==null||error.isEmpty())&&volleyError.networkResponse!=null)
				error="Http error code: "+volleyError.networkResponse.statusCode;
			response=null;
			IsCAPYPuzzleFlagRequest.this.dispatchResult();
		}
	};


  
  
}
