/*
 * Fetches one member's detail from SearchSingleMemberDetail.ashx with a form POST and passes the
 * parsed SingleMemberModel.SingleMemberDetail to a callback. setParameter stores the member id,
 * and send fills the parameters with MemberModel.fillParameters and queues a FormPostRequest. The
 * Volley listeners store the JSON reply or an error and call dispatchResult. parserAndTellListener
 * then reports the error or parses the reply into a new SingleMemberDetail.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import protocol.MemberModel;
import protocol.SingleMemberModel;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;
import app.util.Logger;

/**
 * SearchSingleMemberDetail.ashx by sgt.utils.website.request.SearchSingleMemberDetailRequest
 */
public final class SearchSingleMemberDetailRequest  extends NativeRequest {
  public interface SearchSingleMemberDetailCallback {
    void onSuccess(SingleMemberModel.SingleMemberDetail data);
    void onError(String message);
  }
  /**
   * Held weakly, so a collected callback causes the result to be logged and skipped.
   */
  private WeakReference<SearchSingleMemberDetailCallback> listener = null;
  private FormPostRequest request = null;
  private JSONObject response = null;
  private String error = null;

  /**
   * Null until setParameter is called, and read only in send.
   */
  private String memberId = null;
  
  public SearchSingleMemberDetailRequest(SearchSingleMemberDetailCallback listener) {
    super(false);

    this.listener = new WeakReference<SearchSingleMemberDetailCallback>(listener);
  }

  /**
   * A stored error takes precedence; otherwise a non-null reply is parsed. When neither is
   * present, no callback is made.
   */
  @Override
  protected void parserAndTellListener() {
    SearchSingleMemberDetailCallback currentListener = listener.get();
    if(currentListener == null) {
      Logger.warn("SearchSingleMemberDetailRequest::parserAndTellListener listener no longer existed.");
      return;
    }

    if(error!=null&&error.length()>0) {
      currentListener.onError(error);
    } else {
      if (response != null) {
        try {
          //parsing response object
          SingleMemberModel.SingleMemberDetail currResult = new SingleMemberModel.SingleMemberDetail();
          // parseResponse fills the freshly created object, which is then handed to onSuccess.
          SingleMemberModel.parseResponse(response, currResult);
          currentListener.onSuccess(currResult);
        } catch (JSONException e) {
          // The message includes the reply's JSON text, and response is cleared afterwards.
          currentListener.onError("got an exception during parsing json object in response:\n" + response.toString());
          response = null;
        }
      }
    }
  }

  /**
   * With no facade send only logs, and the callback is never invoked.
   */
  public void send() {
    WebsiteFacade ref = WebsiteFacade.getInstance();
    if(ref==null) {
      Logger.warn("website is not ready yet at SearchSingleMemberDetailRequest.send().");
      return;
    }
    
    HashMap<String, Object> parameters = new HashMap<String, Object>();
    // The parameters are filled by MemberModel, the same helper SearchSingleMemberDataRequest uses
    // for its member id, while the reply is parsed by SingleMemberModel.
    MemberModel.fillParameters(parameters, memberId);

    request = new FormPostRequest(
            Request.Method.POST,
            ref.getUrl(1)+"/MobileApp/SearchSingleMemberDetail.ashx",
            this.responseListener,
            this.errorListener,
            parameters,
            null);
    RequestQueueManager.getInstance().add(this.request);
  }

  /**
   * Does nothing until send has created a request.
   */
  public void terminate() {
    if(request!=null)
      request.cancel();
  }

  /**
   * Call this before send so the id is included in the parameters.
   */
  public void setParameter(String value) {
    memberId = value;
  }

  private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
    @Override
    public void onResponse(JSONObject response) {
      Logger.debug("SearchSingleMemberDetailRequest response :\n" + response.toString());
      // Stores the reply for parserAndTellListener.
      SearchSingleMemberDetailRequest.this.response = response;
      SearchSingleMemberDetailRequest.this.dispatchResult();
    }
  };

  private Response.ErrorListener errorListener=new Response.ErrorListener(){
    @Override
    public void onErrorResponse(VolleyError volleyError){
      // When Volley has no message, the HTTP status is used instead, so 403 gives "Http error
      // code: 403".
      error=volleyError.getMessage();
      if((error==null||error.isEmpty())&&volleyError.networkResponse!=null)
        error="Http error code: "+volleyError.networkResponse.statusCode;
      response=null;
      SearchSingleMemberDetailRequest.this.dispatchResult();
    }
  };
}
