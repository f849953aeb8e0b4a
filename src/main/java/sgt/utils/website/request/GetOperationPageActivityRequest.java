/*
 * Requests the operation page settings from MainSetting.ashx with a form POST that carries no
 * parameters and passes the parsed OperationPageModel.OperationPage to a callback. send queues a
 * FormPostRequest, whose listeners store the JSON reply or an error and call dispatchResult.
 * parserAndTellListener then reports the error, an empty reply or the parsed page. When the facade
 * is missing, send reports this through the same error path rather than only logging.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

import protocol.OperationPageModel;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;
import app.util.Logger;

/**
 * MainSetting.ashx => GetOperationPageActivityRequest request
 * GetOperationPageActivityRequest request class
 */
public class GetOperationPageActivityRequest extends NativeRequest {
  public interface GetOperationPageActivityCallback {
    void onSuccess(OperationPageModel.OperationPage root);
    void onError(String message);
  }

  /**
   * Weakly held, so a collected callback means the result is logged and discarded.
   */
  private WeakReference<GetOperationPageActivityCallback> listener = null;
  private FormPostRequest request = null;
  private JSONObject response = null;
  private String error = null;

  public GetOperationPageActivityRequest(GetOperationPageActivityCallback listener) {
    super(false);

    this.listener = new WeakReference<GetOperationPageActivityCallback>(listener);
  }

  /**
   * Checks in order: a stored error, then a null reply or an object with no keys (for example {}),
   * then parsing. Each path ends in exactly one callback while the listener exists.
   */
  @Override
  protected void parserAndTellListener() {
    GetOperationPageActivityCallback currListener = listener.get();
    if(currListener == null) {
      Logger.warn("GetOperationPageActivityRequest::parserAndTellListener listener no longer existed.");
      return;
    }

    if(error != null && error.length()>0) {
      currListener.onError(error);
    } else {
      if(response == null || response.length() == 0) {
        currListener.onError("GetOperationPageActivityRequest request has received an empty response.");
        return;
      } else {
        try {
          //parsing response object
          OperationPageModel.OperationPage tmp = new OperationPageModel.OperationPage();
          OperationPageModel.parseResponse(response, tmp);
          currListener.onSuccess(tmp);
        } catch (JSONException e) {
          currListener.onError("got an exception during parsing json object in response:\n" +
                  response.toString());
          // The message carries the reply's JSON text, and response is then cleared.
          response = null;
        }
      }
    }
  }


  /**
   * This sets error and calls dispatchResult, so the callback can learn that the site was not
   * ready.
   */
  public void send() {
    WebsiteFacade ref = WebsiteFacade.getInstance();
    if (ref == null) {
      error = "website is not ready yet at GetOperationPageActivityRequest.send().";
      dispatchResult();
      return;
    }

    // Uses the four-argument constructor with no parameter map, and takes the base URL from
    // getUrl(8).
    request = new FormPostRequest(Request.Method.POST, ref.getUrl(8)+"/MainSetting.ashx", this.responseListener,this.errorListener);
    RequestQueueManager.getInstance().add(request);
  }

  /**
   * Does nothing until send has created a request.
   */
  public void terminate() {
    if(request != null)
      request.cancel();
  }

  private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
    @Override
    public void onResponse(JSONObject o) {
      Logger.debug("GetOperationPageActivityRequest response :\n" + o);
      // Stores the reply for parserAndTellListener to check and parse.
      response = o;
      GetOperationPageActivityRequest.this.dispatchResult();
    }
  };

  private Response.ErrorListener errorListener=new Response.ErrorListener(){
    @Override
    public void onErrorResponse(VolleyError volleyError){
      // Uses the HTTP status as the message when Volley has none; for example, status 502 gives
      // "Http error code: 502".
      error=volleyError.getMessage();
      if((error==null||error.isEmpty())&&volleyError.networkResponse!=null)
        error="Http error code: "+volleyError.networkResponse.statusCode;
      response=null;
      GetOperationPageActivityRequest.this.dispatchResult();
    }

  };
}
