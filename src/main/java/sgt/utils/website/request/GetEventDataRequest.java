/*
 * Fetches event data for a channel by posting the channel name to GetEventData.ashx on the shared
 * Volley queue. It hands the parsed EventData.Result, or an error text, to a weakly held listener.
 * setParameter stores the channel name, and send builds and queues the form post. The two Volley
 * callbacks record the reply or the error before calling dispatchResult, and parserAndTellListener
 * then picks the listener method from those fields. When the facade is not available, send records
 * an error and dispatches it, so the listener still hears about the failure.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.Logger;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

/** Event/GetData/ChannelStoredGift/GetEventData.ashx */
public class GetEventDataRequest extends NativeRequest 
{
    private WeakReference<GetEventDataListener> listenerRef = null;

    /** 解密工具 */
    private crypto.AesCipher cipher = null;

    /** 已建立的 request 不被 Garbage Collection */
    private FormPostRequest request = null;

    /** Server 回応的资料 */
    private JSONObject response = null;

    /** Server 回応或其他的 error 资料 */
    private String errorMessage = null;

    /**
     * Defaults to an empty string, which is what send passes to EventData.putParams if
     * setParameter was never called.
     */
    private String channelName = "";

    public GetEventDataRequest(GetEventDataListener listener)
    {
        super(false);
        listenerRef = new WeakReference<>(listener);
    }



    /**
     * Clears any earlier error on success, so a previous failure on this instance cannot hide this
     * reply in parserAndTellListener.
     */
    Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>()
    {
        @Override
        public void onResponse(JSONObject response)
        {
            Logger.debug("GetEventDataRequest response : \n" + response);

            GetEventDataRequest.this.response = response;
            GetEventDataRequest.this.errorMessage = null;
            dispatchResult();
        }
    };

    /**
     * Falls back to the HTTP status code when the exception has no message; the body is nulled so
     * that only the error is considered.
     */
    Response.ErrorListener errorListener = new Response.ErrorListener()
    {
        @Override
        public void onErrorResponse(VolleyError volleyError)
        {
            GetEventDataRequest.this.errorMessage = volleyError.getMessage();
            if (GetEventDataRequest.this.errorMessage == null || GetEventDataRequest.this.errorMessage.isEmpty())
            {
                if (volleyError.networkResponse != null)
                    GetEventDataRequest.this.errorMessage = "Http error code: " + volleyError.networkResponse.statusCode;
            }

            GetEventDataRequest.this.response = null;
            dispatchResult();
        }
    };

    /** 向 Server 送出 request */
    public void send()
    {
        final WebsiteFacade site = WebsiteFacade.getInstance();
        if (site == null)
        {
            // The error text is set before dispatchResult so that parserAndTellListener takes its
            // error branch.
            errorMessage = "website is not ready yet at GetEventDataRequest.send().";
            dispatchResult();
            return;
        }

        // 组合参数
        HashMap<String, String> prms = new HashMap<>();
        websitedata.EventData.putParams(prms, channelName);

        String url = site.getUrl(8);
        request = new FormPostRequest(Request.Method.POST, url + "/Event/GetData/ChannelStoredGift/GetEventData.ashx", responseListener, errorListener, prms, null);

        RequestQueueManager.getInstance().add(request);
    }

    /**
     * Any non-empty error text goes to onGetEventDataError. Otherwise the stored response is
     * handed as is to EventData.parse, and a JSONException is forwarded with only its message.
     */
    @Override
    protected void parserAndTellListener()
    {
        GetEventDataListener l = listenerRef.get();
        if (l == null)
        {
            Logger.warn("GetEventDataRequest::parserAndTellListener listener no longer existed.");
            return;
        }

        if (errorMessage != null && errorMessage.length() > 0)
            l.onGetEventDataError(errorMessage);
        else
        {
            try 
            {
                websitedata.EventData.Result result = new websitedata.EventData.Result();
                websitedata.EventData.parse(response, result);
                l.onGetEventDataSuccess(result);
            }
            catch (JSONException ex)
            {
                l.onGetEventDataError(ex.getMessage());
            }
        }
    }

    /** 终止未到达的 request */
    public void terminate()
    {
        // This does nothing before send, because request is only assigned there.
        if (request != null)
            request.cancel();
    }

    /** 设置参数
     * @param channelName - 频道名称 */
    public void setParameter(String channelName)
    {
        this.channelName = channelName;
    }

    /** GetEventData.ashx 的返回资料界面 */
    public interface GetEventDataListener
    {
        /** 成功接收 EventData */
        void onGetEventDataSuccess(websitedata.EventData.Result data);

        /** error 回应 */
        void onGetEventDataError(String errMessage);
    }
}
