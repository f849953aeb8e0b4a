/*
 * Looks up one room through the GetRoomInfo endpoint and hands the parsed RoomInfo to a weakly
 * held listener. setParameter stores the room id, send() puts it into form fields through
 * RoomInfoData.fillParameters and queues a FormPostRequest on the WebsiteFacade base URL. Volley's
 * success or error callback stores the JSON object or a message in the shared fields and calls the
 * inherited dispatchResult. parserAndTellListener then reports the error, or parses the object
 * with RoomInfoData.parse and calls onSuccess. terminate() cancels the request that send() built.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import data.RoomInfoData;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;


import org.json.JSONException;
import org.json.JSONObject;

import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;
import sgt.utils.website.model.RoomInfo;

import app.util.Logger;

public final class GetRoomInfoRequest extends NativeRequest
{
    public interface GetRoomInfoListener
    {
        public void onSuccess(RoomInfo roomInfo);

        public void onError(String errMsg);
    }

    private WeakReference<GetRoomInfoListener> listener = null;

    private FormPostRequest request = null;

    private JSONObject result = null;
    private String error = null;

    /**
     * Null until setParameter is called; send() passes whatever value it holds to fillParameters.
     */
    private String roomId = null;

    public GetRoomInfoRequest(GetRoomInfoListener listener)
    {
        super(false);
        this.listener = new WeakReference<GetRoomInfoListener>(listener);
    }

    @Override
    protected void parserAndTellListener()
    {
        GetRoomInfoListener listener = this.listener.get();

        if (listener == null)
        {
            Logger.warn("GetRoomInfoRequest::parserAndTellListener listener no longer existed.");
            return;
        }

        // A non-empty error wins over any response; if both fields are empty, no callback is made.
        if (this.error != null && this.error.length() > 0)
        {
            listener.onError(this.error);
        }
        else if (this.result != null)
        {
            try
            {
                // RoomInfoData.parse returns the model directly; a JSONException from it becomes
                // onError carrying the raw response text.
                RoomInfo roomInfo = RoomInfoData.parse(this.result);
                listener.onSuccess(roomInfo);
            }
            catch (JSONException e)
            {
                listener.onError("got an exception during parsing json object in response:\n" + this.result.toString());
                // Clearing result leaves neither field set, so a repeated pass here makes no
                // further callback.
                this.result = null;
            }
        }
    }

    public void send()
    {
        WebsiteFacade website = WebsiteFacade.getInstance();
        // With no facade the method only logs a warning and returns; no error is stored and no
        // dispatch happens, so the listener is not told.
        if (website == null)
        {
            Logger.warn("website is not ready yet at GetRoomInfoRequest.send().");
            return;
        }

        Map<String, Object> params = new HashMap<String, Object>();
        // The room id is read here, so setParameter must run before send() to affect this request.
        RoomInfoData.fillParameters(params, this.roomId);

        //
        // build the request
        //
        this.request = new FormPostRequest(Request.Method.POST,
                website.getUrl(1) + "/MobileApp/GetRoomInfo.ashx",
                this.successListener, this.errorListener, params, null);

        //
        // post it to the queue
        //
        RequestQueueManager.getInstance().add(this.request);
    }

    public void terminate()
    {
        if (this.request != null)
        {
            this.request.cancel();
        }
    }

    /**
     * The argument, named url, is stored as roomId and sent as the room identifier.
     */
    public void setParameter(String url)
    {
        this.roomId = url;
    }


    //
    // Internal callbacks
    //
    private Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>()
    {
        @Override
        public void onResponse(JSONObject response)
        {
            Logger.debug("GetRoomInfoRequest response :\n" + response.toString());
            result = response;
            dispatchResult();
        }
    };

    private Response.ErrorListener errorListener = new Response.ErrorListener()
    {
        @Override
        public void onErrorResponse(VolleyError error)
        {
            // A null or empty message is replaced by the HTTP status when a response arrived;
            // otherwise error remains null and nothing is reported.
            GetRoomInfoRequest.this.error = error.getMessage();

            if ((GetRoomInfoRequest.this.error == null || GetRoomInfoRequest.this.error.isEmpty()) && error.networkResponse != null)
            {
                GetRoomInfoRequest.this.error = "Http error code: " + error.networkResponse.statusCode;
            }

            GetRoomInfoRequest.this.result = null;

            dispatchResult();
        }
    };
}
