/*
 * Uploads a list of friend entries to ImportFriendList.ashx with a form POST and reports the
 * server's result code and message to a callback. setParameter stores the list, and send turns it
 * into parameters through FriendListModel and queues a FormPostRequest. The Volley listeners store
 * the JSON reply or an error before calling dispatchResult. parserAndTellListener then reports the
 * error or parses the reply into a FriendListModel.FriendListResult.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import protocol.FriendListModel;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;
import app.util.Logger;

/**
 * ImportFriendList.ashx => ImportFriendListRequest request
 * ImportFriendListRequest request class
 */
public class ImportFriendListRequest extends NativeRequest {
  public interface ImportFriendListCallback {
    void onSuccess(int resultCode, String resultMessage);
    void onError(String message);
  }

  /**
   * A weak reference, so a callback whose owner was collected is skipped with a warning.
   */
  private WeakReference<ImportFriendListCallback> listener = null;
  private FormPostRequest request = null;
  private JSONObject response = null;
  private String error = null;

  /**
   * Holds the list given to setParameter and is read only when send builds the parameters; it is
   * null if setParameter was never called.
   */
  private List<FriendListModel.FriendEntry> friends = null;

  public ImportFriendListRequest(ImportFriendListCallback listener) {
    super(false);

    this.listener = new WeakReference<ImportFriendListCallback>(listener);
  }

  /**
   * A stored error takes precedence; otherwise a non-null reply is parsed. When neither is
   * present, no callback is made.
   */
  @Override
  protected void parserAndTellListener() {
    ImportFriendListCallback currListener = listener.get();
    if(currListener == null) {
      Logger.warn("ImportFriendListRequest::parserAndTellListener listener no longer existed.");
      return;
    }

    if(error != null && error.length()>0) {
      currListener.onError(error);
    } else {
      if (response != null) {
        try {
          //parsing response object
          FriendListModel.FriendListResult currResult = new FriendListModel.FriendListResult();
          FriendListModel.parseResponse(response, currResult);
          currListener.onSuccess(currResult.resultCode, currResult.resultMessage);
        } catch (JSONException e) {
          // The message includes the reply's JSON text, and response is cleared afterwards.
          currListener.onError("got an exception during parsing json object in response:\n" + response.toString());
          response = null;
        }
      }
    }
  }

  /**
   * A missing facade is only logged, so the caller's callback never fires.
   */
  public void send() {
    WebsiteFacade ref = WebsiteFacade.getInstance();
    if (ref == null) {
      Logger.warn("website is not ready yet at ImportFriendListRequest.send().");
      return;
    }

    HashMap<String, Object> parameters = new HashMap<String, Object>();
    FriendListModel.fillParameters(parameters, friends);

    request = new FormPostRequest(
            Request.Method.POST,
            ref.getUrl(1) + "/MobileApp/ImportFriendList.ashx",
            responseListener,
            errorListener,
            parameters,
            null
    );
    RequestQueueManager.getInstance().add(request);
  }

  public void terminate() {
    if (request != null) {
      request.cancel();
    }
  }

  /**
   * Call this before send, since the list is read only when send runs.
   */
  public void setParameter(List<FriendListModel.FriendEntry> value) {
    friends = value;
  }

  private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
    @Override
    public void onResponse(JSONObject o) {
      Logger.debug("ImportFriendListRequest response :\n" + o);
      // Stores the reply; parsing waits for parserAndTellListener.
      response = o;
      ImportFriendListRequest.this.dispatchResult();
    }
  };

  private Response.ErrorListener errorListener = new Response.ErrorListener(){
    @Override
    public void onErrorResponse(VolleyError volleyError) {
      // Falls back to the status code when there is no message, so 500 gives "Http error code:
      // 500".
      error=volleyError.getMessage();
      if((error==null||error.isEmpty())&&volleyError.networkResponse!=null)
        error="Http error code: "+volleyError.networkResponse.statusCode;
      response=null;
      ImportFriendListRequest.this.dispatchResult();
    }

  };
}
