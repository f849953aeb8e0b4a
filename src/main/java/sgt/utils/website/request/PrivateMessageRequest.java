/*
 * Posts a list of message parameter objects to api/Message/PrivateMessage and reports a parsed
 * PrivateMessageData.Result, or an error text, to a weakly held listener. setParameter stores the
 * list. send converts the list into form fields through PrivateMessageData.putParams and queues
 * the request on the shared Volley queue. The Volley callbacks store the reply or the error and
 * call dispatchResult, and parserAndTellListener picks the listener callback. If the facade is
 * missing, send dispatches an error instead of sending.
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

import app.util.Logger;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

/** 站内信息 (api/Message/PrivateMessage) */
public class PrivateMessageRequest extends NativeRequest
{
    /**
     * Stays null until setParameter is called, and send passes whatever is here to putParams.
     */
    private List<JSONObject> messageParams;
    /**
     * Held weakly so that a pending request does not keep its caller alive.
     */
    private WeakReference<PrivateMessageListener> listenerRef = null;

    /** 正在处理的请求 */
    private FormPostRequest request = null;

    /** Server response */
    private JSONObject response = null;

    /** 发生错误时的错误讯息 */
    private String errorMessage = null;


    public PrivateMessageRequest(PrivateMessageListener listener)
    {
        super(false);
        listenerRef = new WeakReference<>(listener);
    }

    private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>()
    {
        @Override
        public void onResponse(JSONObject response)
        {
            Logger.debug("PrivateMessageRequest response :\n" + response);
            PrivateMessageRequest.this.response = response;
            dispatchResult();
        }
    };

    private Response.ErrorListener errorListener = new Response.ErrorListener()
    {
        @Override
        public void onErrorResponse(VolleyError volleyError)
        {
            // Uses the exception message, or the HTTP status code when that message is empty, and
            // drops any stored body.
            PrivateMessageRequest.this.errorMessage = volleyError.getMessage();
            if (PrivateMessageRequest.this.errorMessage == null || PrivateMessageRequest.this.errorMessage.isEmpty())
            {
                if (volleyError.networkResponse != null)
                    PrivateMessageRequest.this.errorMessage = "Http error code: " + volleyError.networkResponse.statusCode;
            }

            PrivateMessageRequest.this.response = null;
            dispatchResult();
        }
    };


    /**
     * Checks are ordered as error text, then a null or key-less object as an empty response, then
     * parsing into a PrivateMessageData.Result.
     */
    @Override
    protected void parserAndTellListener()
    {
        PrivateMessageListener l = listenerRef.get();
        if (l == null)
        {
            Logger.warn("PrivateMessageRequest::parserAndTellListener listener no longer existed.");
            return;
        }

        // The local copy is used only for the emptiness test; the listener receives the field's
        // value.
        String eMessage = errorMessage;
        if (eMessage != null && eMessage.length() > 0)
            l.onPrivateMessageError(errorMessage);
        else if (response == null || response.length() == 0)
        {
            String errMessage = "PrivateMessageRequest has received an empty response.";
            l.onPrivateMessageError(errMessage);
        }
        else
        {
            // 转成 Java 数据
            try
            {
                websitedata.PrivateMessageData.Result result = new websitedata.PrivateMessageData.Result();
                websitedata.PrivateMessageData.parse(response, result);
                l.onPrivateMessageSuccess(result);
            }
            catch (JSONException ex)
            {
                // After a parse failure the stored response is kept, and the message embeds the
                // raw body.
                l.onPrivateMessageError("got an exception during parsing request from a json string -\n" + response);
            }
        }
    }

    /** 设置参数
     * @param messageParams - 信息参数列表 */
    public void setParameter(List<JSONObject> messageParams)
    {
        this.messageParams = messageParams;
    }

    /** 送出请求 */
    public void send()
    {
        final WebsiteFacade site = WebsiteFacade.getInstance();
        if (site == null)
        {
            // The error is recorded before dispatchResult so that the listener receives it through
            // onPrivateMessageError.
            errorMessage = "website is not ready yet at PrivateMessageRequest.send().";
            dispatchResult();
            return;
        }

        HashMap<String, String> prms = new HashMap<>();
        // Turning the JSON objects into string form fields happens inside
        // PrivateMessageData.putParams.
        websitedata.PrivateMessageData.putParams(prms, this.messageParams);

        String url = site.getUrl(6);
        request = new FormPostRequest(Request.Method.POST, url + "/api/Message/PrivateMessage", responseListener, errorListener, prms, null);

        RequestQueueManager.getInstance().add(request);
    }

    /** 终止未到达的 request */
    public void terminate()
    {
        // This does nothing before send, because request is only assigned there.
        if (request != null)
            request.cancel();
    }

    public interface PrivateMessageListener
    {
        /** 回传解析后的资料 */
        void onPrivateMessageSuccess(websitedata.PrivateMessageData.Result result);

        /** 回传错误讯息 */
        void onPrivateMessageError(String errMessage);
    }
}
