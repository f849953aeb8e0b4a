/*
 * Posts a delete-friend form to the website and reports the outcome to a weakly held listener.
 * setParameter stores the friend type, state and sid, and send reads those fields when it builds
 * the form, so setParameter must come first. The Volley response and error callbacks each store
 * their outcome in mResponse or mError and then call dispatchResult. parserAndTellListener turns
 * that stored state into exactly one onResult or onError call, or into none if the listener has
 * been collected. terminate cancels the request kept in mRequest.
 */
package sgt.utils.website.request;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.Logger;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

/** Request for delete friend.*/
public final class DeleteFriendRequest extends NativeRequest {

    /**
     * Callback contract: onResult receives the server's ResultCode and FriendSid fields, and
     * onError receives a readable message.
     */
    public interface DeleteFriendListener {
        void onResult(int resultCode, String friendSid);
        void onError(String errorMessage);
    }
    
    /**
     * Held weakly so a pending request doesn't keep the caller alive; once the caller is
     * collected, results are dropped with a warning.
     */
    private WeakReference<DeleteFriendListener> mListenerRef = null;

    /**
     * Kept only so terminate can cancel it; null until send runs.
     */
    private FormPostRequest mRequest = null;

    private JSONObject mResponse = null;
    private String mError = null;

    private int iFriendType = 0;
    private int iFriendState = 0;
    private String sFriendSid = null;

    public DeleteFriendRequest(DeleteFriendListener listener) {
        super(false);
        this.mListenerRef = new WeakReference<DeleteFriendListener>(listener);
    }

    @Override
    protected void parserAndTellListener() {
        final DeleteFriendListener listener = this.mListenerRef.get();
        if (listener == null) {
            Logger.warn("DeleteFriendRequest::parserAndTellListener listener no longer existed.");
            return;
        }

        // An error wins over any response. The error callback also nulls mResponse, so an error
        // with no message falls through to the empty-response branch below.
        if (mError != null && mError.length() > 0) {
             listener.onError(mError);
             return;
        }

        // JSONObject.length counts keys, so a reply of {} is treated the same as no reply at all.
        if (mResponse == null || mResponse.length() == 0) {
            listener.onError("DeleteFriend reqeust has received an empty response.");
        } else {
            try {
                // getInt and getString throw JSONException when a key is missing or has the wrong
                // type; the catch then reports the raw response.
                listener.onResult(mResponse.getInt("ResultCode"), mResponse.getString("FriendSid"));
            } catch (JSONException e) {
                listener.onError("got an exception during parsing delete friend result from a json string -\n" + this.mResponse);
            }
        }

    }

    private Response.Listener<JSONObject> mResponseListener = new Response.Listener<JSONObject>() {
        // callback when response comes back from web.
        public void onResponse(JSONObject response) {
            Logger.debug("DeleteFriend response : \n" + response);
            DeleteFriendRequest.this.mResponse = response;
            DeleteFriendRequest.this.dispatchResult();
        }
    };

    private Response.ErrorListener mErrorListener = new Response.ErrorListener() {
        // callback when an erorr occurs when calls http api.
        public void onErrorResponse(VolleyError error) {
            // Prefers Volley's message. When that is null or empty and an HTTP reply exists, the
            // status code is used instead, so a 404 gives "Http error code: 404".
            DeleteFriendRequest.this.mError = error.getMessage();
            if ((DeleteFriendRequest.this.mError == null || DeleteFriendRequest.this
                    .mError.isEmpty()) && error.networkResponse != null) {
                DeleteFriendRequest.this.mError = "Http error code: "
                        + error.networkResponse.statusCode;
            }
            // Drops any earlier response so stale data can't be reported alongside this error.
            DeleteFriendRequest.this.mResponse = null;
            DeleteFriendRequest.this.dispatchResult();
        }
    };

    /**Send this request*/
    public void send() {
        WebsiteFacade webFacade = WebsiteFacade.getInstance();
        // Without the facade nothing is sent and the listener is never called.
        if (webFacade == null) {
            Logger.warn("website is not ready yet at DeleteFriendRequest.send().");
            return;
        }
        
        Map<String,String> params = new HashMap<String,String>();
        // The friend fields come from setParameter; they are 0, 0 and null if it wasn't called.
        api.DeleteFriendParams.putParams(params, 
                this.iFriendType, 
                this.iFriendState, 
                this.sFriendSid);
        
        final String url = WebsiteFacade.getInstance().getUrl(1) + "/MobileApp/DeleteFriend.ashx";
        this.mRequest = new FormPostRequest(com.android.volley.Request.Method.POST, url,
                mResponseListener, mErrorListener, params, null);
        RequestQueueManager.getInstance().add(this.mRequest);
    }

    /**Set parameter for this request*/
    public void setParameter(final int friendType, final int friendState, final String friendSid) {
        this.iFriendType = friendType;
        this.iFriendState = friendState;
        this.sFriendSid = friendSid;
    }


    /**
     * Does nothing before send; after send it cancels the queued Volley request.
     */
    public void terminate() {
        if (this.mRequest != null) {
            this.mRequest.cancel();
        }
    }

}
