/*
 * Asks PaymentEnable.ashx whether payment of a given type is enabled by posting the type as a form
 * field. It passes the parsed PaymentEnableData.Result, or an error text, to a weakly held
 * listener. setParameter stores the type, which defaults to 0. send queues a FormPostRequest whose
 * callbacks store the JSON reply or the error and call dispatchResult, and parserAndTellListener
 * chooses the listener method from those fields. A missing facade is both logged and dispatched as
 * an error.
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

/** 查询付款功能是否开放 (PaymentEnable.ashx) */
public final class PaymentEnableRequest extends NativeRequest
{
    /**
     * Held weakly so that a pending request does not keep its caller reachable.
     */
    private WeakReference<PaymentEnableListener> listenerRef = null;
    
    /** 向 Server 発出的 request */
    private FormPostRequest request = null;

    /** Server 回応的資料 */
    private JSONObject response = null;

    /** Server 回応或其他的 error 資料 */
    private String errorMessage = null;

    /** 参数 - 欲使用此支援的类型 */
    private int paymentType = 0;

    public PaymentEnableRequest(PaymentEnableListener listener)
    {
        super(false);
        listenerRef = new WeakReference<>(listener);
    }

    /**
     * Stores the JSON body for parsing; errorMessage is not reset here.
     */
    private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Logger.debug("PaymentEnableRequest response :\n" + response.toString());
            PaymentEnableRequest.this.response = response;
            dispatchResult();
        }
    };

    /**
     * Falls back from an empty exception message to the HTTP status code, then nulls the body.
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            PaymentEnableRequest.this.errorMessage = volleyError.getMessage();
            if (PaymentEnableRequest.this.errorMessage == null || PaymentEnableRequest.this.errorMessage.isEmpty()) {
                if (volleyError.networkResponse != null)
                    PaymentEnableRequest.this.errorMessage = "Http error code: " + volleyError.networkResponse.statusCode;
            }

            PaymentEnableRequest.this.response = null;
            dispatchResult();
        }
    };


    /**
     * Error text is checked first, then any non-null response is parsed; a null response with no
     * error text produces no callback. A JSONException yields an error holding the raw body and
     * clears the stored response.
     */
    @Override
    protected void parserAndTellListener()
    {
        PaymentEnableListener l = listenerRef.get();
        if (l == null)
        {
            Logger.warn("PaymentEnableRequest::parserAndTellListener listener no longer existed.");
            return;
        }

        if (errorMessage != null && errorMessage.length() > 0)
            l.onPaymentEnableError(errorMessage);
        else if (response != null)
        {
            try
            {
                websitedata.PaymentEnableData.Result result = new websitedata.PaymentEnableData.Result();
                websitedata.PaymentEnableData.parse(response, result);
                l.onPaymentEnableSuccess(result);
            }
            catch (JSONException ex)
            {
                l.onPaymentEnableError("got an exception during parsing json object in response:\n" + response.toString());
                response = null;
            }
        }
    }

    /** 设置参数
     * @param paymentType - 欲使用此支援的类型 */
    public void setParameter(int paymentType)
    {
        this.paymentType = paymentType;
    }

    public void send()
    {
        final WebsiteFacade site = WebsiteFacade.getInstance();
        if (site == null)
        {
            Logger.warn("website is not ready yet at PaymentEnableRequest.send().");
            // The logged text and the text sent to the listener differ; the listener receives the
            // shorter message through the normal dispatch path.
            errorMessage = "website is not ready yet.";
            dispatchResult();
            return;
        }

        // 组合参数
        HashMap<String, String> params = new HashMap<>();
        websitedata.PaymentEnableData.putParams(params, paymentType);

        String url = site.getUrl(1);
        request = new FormPostRequest(Request.Method.POST, url + "/MobileApp/PaymentEnable.ashx", responseListener, errorListener, params, null);

        RequestQueueManager.getInstance().add(request);
    }

    /** 终止未完成的请求 */
    public void terminate()
    {
        // This does nothing before send, because request is only assigned there.
        if (request != null)
            request.cancel();
    }

    public interface PaymentEnableListener
    {
        void onPaymentEnableSuccess(websitedata.PaymentEnableData.Result result);
        void onPaymentEnableError(String errMessage);
    }
}
