/*
 * Asks GetMemberTransferFreezePoints.ashx for member freeze-point data through a form post built
 * without a parameter map. It reports a parsed MemberTransferFreezePointsData.Result, or an error
 * text, to a weakly held listener. send builds and queues the request, and the Volley callbacks
 * store the JSON reply or error message and call dispatchResult. parserAndTellListener then turns
 * those fields into one listener callback, unless the listener has already been collected. A
 * missing facade is dispatched as an error rather than only logged.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.Logger;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

/** GetMemberTransferFreezePoints.ashx */
public class GetMemberTransferFreezePointsRequest extends NativeRequest
{
    /**
     * Held weakly so that an outstanding request does not keep the listener alive; a collected
     * listener means the result is dropped with a warning.
     */
    private WeakReference<GetMemberTransferFreezePointsListener> listenerRef = null;
    /** 向 Server 発出的 request */
    private FormPostRequest request = null;

    /** Server 回応的资料 */
    private JSONObject response = null;

    /** Server 回応或其他的 error 资料 */
    private String errorMessage = null;

    public GetMemberTransferFreezePointsRequest(GetMemberTransferFreezePointsListener listener)
    {
        super(false);
        listenerRef = new WeakReference<>(listener);
    }

    /**
     * Resets errorMessage on success, so an error left from an earlier failure cannot take
     * precedence over this reply.
     */
    Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>()
    {
        @Override
        public void onResponse(JSONObject response)
        {
            Logger.debug("GetMemberTransferFreezePointsRequest response : \n" + response);

            GetMemberTransferFreezePointsRequest.this.response = response;
            GetMemberTransferFreezePointsRequest.this.errorMessage = null;
            dispatchResult();
        }
    };

    /**
     * Uses the exception message when present, otherwise the HTTP status code (for example "Http
     * error code: 500"), and nulls the body.
     */
    Response.ErrorListener errorListener = new Response.ErrorListener()
    {
        @Override
        public void onErrorResponse(VolleyError volleyError)
        {
            GetMemberTransferFreezePointsRequest.this.errorMessage = volleyError.getMessage();
            if (GetMemberTransferFreezePointsRequest.this.errorMessage == null || GetMemberTransferFreezePointsRequest.this.errorMessage.isEmpty())
            {
                if (volleyError.networkResponse != null)
                    GetMemberTransferFreezePointsRequest.this.errorMessage = "Http error code: " + volleyError.networkResponse.statusCode;
            }

            GetMemberTransferFreezePointsRequest.this.response = null;
            dispatchResult();
        }
    };


    /**
     * The order of checks is error text first, then a null or key-less object as an empty
     * response, then parsing. A JSONException reports the raw body and clears the stored response.
     */
    @Override
    protected void parserAndTellListener()
    {
        GetMemberTransferFreezePointsListener l = listenerRef.get();
        if (l == null)
        {
            Logger.warn("GetMemberTransferFreezePointsRequest::parserAndTellListener listener no longer existed.");
            return;
        }

        if (errorMessage != null && errorMessage.length() > 0)
            l.onFreezePointsError(errorMessage);
        else if (response == null || response.length() == 0)
        {
            l.onFreezePointsError("GetMemberTransferFreezePointsRequest reqeust has received an empty response.");
        }
        else
        {
            try
            {
                websitedata.MemberTransferFreezePointsData.Result result = new websitedata.MemberTransferFreezePointsData.Result();
                websitedata.MemberTransferFreezePointsData.parse(response, result);
                l.onFreezePointsSuccess(result);
            }
            catch (JSONException ex)
            {
                l.onFreezePointsError("got an exception during parsing json object in response:\n" + response.toString());
                response = null;
            }
        }
    }

    /** 送出 request */
    public void send()
    {
        final WebsiteFacade site = WebsiteFacade.getInstance();
        if (site == null)
        {
            // Setting errorMessage before dispatchResult routes this failure to
            // onFreezePointsError.
            errorMessage = "website is not ready yet at GetMemberTransferFreezePointsRequest.send().";
            dispatchResult();
            return;
        }

        String url = site.getUrl(1);
        // This constructor form takes no parameter map, unlike the sibling requests that pass form
        // fields.
        request = new FormPostRequest(Request.Method.POST, url + "/MobileApp/GetMemberTransferFreezePoints.ashx", responseListener, errorListener);

        RequestQueueManager.getInstance().add(request);
    }

    /** 终止未到达的请求 */
    public void terminate()
    {
        // This does nothing until send has created a request.
        if (request != null)
            request.cancel();
    }

    public interface GetMemberTransferFreezePointsListener
    {
        void onFreezePointsSuccess(websitedata.MemberTransferFreezePointsData.Result result);
        void onFreezePointsError(String errMessage);
    }
}
