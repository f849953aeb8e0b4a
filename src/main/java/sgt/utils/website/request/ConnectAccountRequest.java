/*
 * Posts the user's account name and password as form fields to ConnectAccount.ashx through the
 * shared Volley request queue and reports the outcome to a listener. The caller sets the
 * parameters with setParameter before calling send. The Volley success and error callbacks store
 * either the JSON reply or an error text in fields and then call dispatchResult.
 * parserAndTellListener reads those fields to choose the listener's success or error callback. The
 * listener is held weakly, so if it has been collected the result is only logged and dropped.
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

/** 连接帐户 (ConnectAccount.ashx) */
public class ConnectAccountRequest extends NativeRequest
{
    /**
     * Held weakly so that a pending request does not keep its caller alive; every delivery first
     * checks that the listener is still reachable.
     */
    private WeakReference<ConnectAccountListener> listenerRef = null;
    
    /** 向 Server 発出的 request */
    private FormPostRequest request = null;

    /** Server 回応的資料 */
    private JSONObject response = null;

    /** Server 回応或其他的 error 資料 */
    private String errorMessage = null;

    /** 参数 - 使用者输入的帐户资料 */
    private String accountName = null;

    /** 参数 - 使用者输入的密码 */
    private String accountPassword = null;

    public ConnectAccountRequest(ConnectAccountListener listener)
    {
        super(false);
        listenerRef = new WeakReference<>(listener);
    }

    /**
     * Volley success callback: it stores the JSON body for parserAndTellListener and leaves
     * errorMessage as it is.
     */
    private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Logger.debug("ConnectAccountRequest response :\n" + response);
            ConnectAccountRequest.this.response = response;
            dispatchResult();
        }
    };

    /**
     * Volley error callback: it prefers the exception message, and when that is null or empty it
     * falls back to the HTTP status, so a 404 reply becomes "Http error code: 404". With neither a
     * message nor a network response, errorMessage stays null or empty, and the nulled response
     * then sends the listener to the empty-response error.
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            ConnectAccountRequest.this.errorMessage = volleyError.getMessage();
            if (ConnectAccountRequest.this.errorMessage == null || ConnectAccountRequest.this.errorMessage.isEmpty()) {
                if (volleyError.networkResponse != null)
                    errorMessage = "Http error code: " + volleyError.networkResponse.statusCode;
            }

            ConnectAccountRequest.this.response = null;
            dispatchResult();
        }
    };


    /**
     * The checks run in order: any non-empty error text wins, then a null or key-less JSON object
     * is reported as an empty response, and only then is the body parsed into a
     * ConnectAccountData.Result. A JSONException becomes an error callback carrying the raw body,
     * after which the stored response is cleared.
     */
    @Override
    protected void parserAndTellListener()
    {
        ConnectAccountListener l = listenerRef.get();
        if (l == null)
        {
            Logger.warn("ConnectAccountRequest::parserAndTellListener listener no longer existed.");
            return;
        }

        if (errorMessage != null && errorMessage.length() > 0)
            l.onConnectAccountError(errorMessage);
        else if (response == null || response.length() == 0)
        {
            l.onConnectAccountError("ConnectAccountRequest reqeust has received an empty response.");
        }
        else
        {
            try
            {
                websitedata.ConnectAccountData.Result result = new websitedata.ConnectAccountData.Result();
                websitedata.ConnectAccountData.parse(response, result);
                l.onConnectAccountSuccess(result);
            }
            catch (JSONException ex)
            {
                l.onConnectAccountError("got an exception during parsing json object in response:\n" + response.toString());
                response = null;
            }
        }
    }

    /** 设置参数
     * @param accountName - 使用者输入的帐户资料
     * @param accountPassword - 使用者输入的密码 */
    public void setParameter(String accountName, String accountPassword)
    {
        this.accountName = accountName;
        this.accountPassword = accountPassword;
    }

    /** 发送请求 */
    public void send()
    {
        // If the facade singleton is not available, the method only logs a warning and the
        // listener hears nothing.
        final WebsiteFacade site = WebsiteFacade.getInstance();
        if (site == null)
        {
            Logger.warn("website is not ready yet at ConnectAccountRequest.send().");
            return;
        }

        // 组合参数
        HashMap<String, String> params = new HashMap<>();
        websitedata.ConnectAccountData.putParams(params, accountName, accountPassword);

        String url = site.getUrl(1);
        // The endpoint path is appended to the base address from the facade, and the request is
        // kept in a field so that terminate can cancel it.
        request = new FormPostRequest(Request.Method.POST, url + "/MobileApp/ConnectAccount.ashx", responseListener, errorListener, params, null);

        RequestQueueManager.getInstance().add(request);
    }

    /** 终止未完成的请求 */
    public void terminate()
    {
        // This does nothing before send, because request is only assigned there.
        if (request != null)
            request.cancel();
    }

    public interface ConnectAccountListener
    {
        void onConnectAccountSuccess(websitedata.ConnectAccountData.Result result);
        void onConnectAccountError(String errMessage);
    }
}
