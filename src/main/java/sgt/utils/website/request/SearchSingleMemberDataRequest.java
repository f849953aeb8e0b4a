/*
 * Looks up one member through SearchSingleMemberData.ashx with a POST whose reply is a JSON array,
 * and passes the first parsed UserInfo, or null, to a callback. setParameter stores the member id,
 * and send fills the parameters through MemberModel and queues an ArrayPostRequest. The Volley
 * listeners store the array or an error and call dispatchResult. parserAndTellListener turns the
 * array into a list with MemberModel.parseResponse and reports only its first element.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import protocol.MemberModel;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;
import sgt.utils.website.model.UserInfo;
import app.util.Logger;

/**
 * SearchSingleMemberData.ashx by sgt.utils.website.request.SearchSingleMemberDataRequest
 */
public final class SearchSingleMemberDataRequest  extends NativeRequest {
  public interface SearchSingleMemberDataCallback {
    void onSuccess(UserInfo data);
    void onError(String message);
  }
  /**
   * A weak reference; if the callback's owner is gone, the result is dropped with a warning.
   */
  private WeakReference<SearchSingleMemberDataCallback> listener = null;
  private ArrayPostRequest request = null;
  /**
   * A JSONArray because ArrayPostRequest delivers the reply as an array.
   */
  private JSONArray response = null;
  private String error = null;
  private String memberId = null;
  
  public SearchSingleMemberDataRequest(SearchSingleMemberDataCallback listener) {
    super(false);

    this.listener = new WeakReference<SearchSingleMemberDataCallback>(listener);
  }

  /**
   * A stored error takes precedence; otherwise a non-null array is parsed. With neither present,
   * no callback is made.
   */
  @Override
  protected void parserAndTellListener() {
    SearchSingleMemberDataCallback currentListener = listener.get();
    if(currentListener == null) {
      Logger.warn("SearchSingleMemberDataRequest::parserAndTellListener listener no longer existed.");
      return;
    }

    if(error!=null&&error.length()>0) {
      currentListener.onError(error);
    } else {
      if (response != null) {
        try {
          // Only the first entry is reported, so a list of three users yields the first one. An
          // empty list yields onSuccess(null) rather than an error, so callers must treat null as
          // no match.
          List<UserInfo> currResult = MemberModel.parseResponse(response);
          if (currResult.size() > 0) {
            currentListener.onSuccess(currResult.get(0));
          } else {
            currentListener.onSuccess(null);
          }
        } catch (JSONException e) {
          currentListener.onError("got an exception during parsing json object in response:\n" + response.toString());
          response = null;
        }
      }
    }
  }

  /**
   * A missing facade is only logged, so no callback is made.
   */
  public void send() {
    WebsiteFacade ref = WebsiteFacade.getInstance();
    if(ref==null) {
      Logger.warn("website is not ready yet at SearchSingleMemberDataRequest.send().");
      return;
    }

    HashMap<String, Object> parameters = new HashMap<String, Object>();
    MemberModel.fillParameters(parameters, memberId);

    request = new ArrayPostRequest(
            Request.Method.POST,
            ref.getUrl(1)+"/MobileApp/SearchSingleMemberData.ashx",
            responseListener,
            errorListener,
            parameters,
            null
    );
    RequestQueueManager.getInstance().add(request);
  }

  public void terminate() {
    if(request!=null)
      request.cancel();
  }

  /**
   * Call this before send; the id is read only when send builds the parameters.
   */
  public void setParameter(String value) {
    memberId = value;
  }

  private Response.Listener<JSONArray> responseListener = new Response.Listener<JSONArray>() {
    @Override
    public void onResponse(JSONArray o) {
      Logger.debug("SearchSingleMemberDataRequest response :\n" + o.toString());
      // Stores the array for parserAndTellListener.
      response=o;
      SearchSingleMemberDataRequest.this.dispatchResult();
    }
  };

  private Response.ErrorListener errorListener = new Response.ErrorListener(){
    @Override
    public void onErrorResponse(VolleyError volleyError) {
      // Falls back to the status code when Volley gives no message, so 500 gives "Http error code:
      // 500".
      error=volleyError.getMessage();
      if((error==null||error.isEmpty())&&volleyError.networkResponse!=null)
        error="Http error code: "+volleyError.networkResponse.statusCode;
      response=null;
      SearchSingleMemberDataRequest.this.dispatchResult();
    }
  };
}
