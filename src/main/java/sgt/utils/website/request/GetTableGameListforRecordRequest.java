/*
 * Requests the list of games available for game records from GetGameListforGameRecord.ashx,
 * posting the chosen record type, and expects a JSON array back. ArrayPostRequest delivers the
 * body as a JSONArray. The Volley callbacks store it, or an error text, and call dispatchResult.
 * parserAndTellListener then converts the array into a list of GameRecordData.GameRecordItem for
 * the weakly held listener. If the facade is missing, send only logs a warning.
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

import app.util.Logger;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

/** 取得游戏记录用的游戏列表 (GetGameListforGameRecord.ashx) */
public class GetTableGameListforRecordRequest extends NativeRequest 
{
    /**
     * Held weakly so that the request does not extend the caller's lifetime; it is checked before
     * every delivery.
     */
    private WeakReference<GetTableGameListforRecordListener> listenerRef = null;

    /** 向 Server 発出的 request */
    private ArrayPostRequest request = null;

    /** Server 回応的资料 */
    private JSONArray response = null;

    /** Server 回応或其他的 error 资料 */
    private String errorMessage = null;

    /** 参数 - 使用者选择的类型, 缺省值为 4 */
    private int recordType = 4;

    public GetTableGameListforRecordRequest(GetTableGameListforRecordListener listener)
    {
        super(false);
        listenerRef = new WeakReference<>(listener);
    }

    /**
     * Stores the array for parserAndTellListener and leaves the error field as it is.
     */
    private Response.Listener<JSONArray> responseListener = new Response.Listener<JSONArray>()
    {
        @Override
        public void onResponse(JSONArray response)
        {
            Logger.debug("GetTableGameListforRecordRequest response :\n" + response);
            GetTableGameListforRecordRequest.this.response = response;
            dispatchResult();
        }
    };

    /**
     * Prefers the exception message and, when that is empty, records the HTTP status code; the
     * stored array is nulled.
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener()
    {
        @Override
        public void onErrorResponse(VolleyError volleyError)
        {
            GetTableGameListforRecordRequest.this.errorMessage = volleyError.getMessage();
            if (GetTableGameListforRecordRequest.this.errorMessage == null || GetTableGameListforRecordRequest.this.errorMessage.isEmpty())
            {
                if (volleyError.networkResponse != null)
                    GetTableGameListforRecordRequest.this.errorMessage = "Http error code: " + volleyError.networkResponse.statusCode;
            }

            GetTableGameListforRecordRequest.this.response = null;
            dispatchResult();
        }
    };

    /**
     * With no error text and a null response, neither callback runs. The listener is told only on
     * an error, a parse failure or a parsed list.
     */
    @Override
    protected void parserAndTellListener()
    {
        GetTableGameListforRecordListener l = listenerRef.get();
        if (l == null)
        {
            Logger.warn("GetTableGameListforRecordRequest::parserAndTellListener listener no longer existed.");
            return;
        }

        if (errorMessage != null && errorMessage.length() > 0)
            l.onGameRecordError(errorMessage);
        else if (response != null)
        {
            try
            {
                // parse returns the list directly instead of filling a result object, because the
                // body is a top-level array.
                List<websitedata.GameRecordData.GameRecordItem> records = websitedata.GameRecordData.parse(response);
                l.onGameRecordSuccess(records);
            }
            catch (JSONException ex)
            {
                l.onGameRecordError("got an exception during parsing json object in response:\n" + response.toString());
                response = null;
            }
        }
    }

    public interface GetTableGameListforRecordListener
    {
        void onGameRecordSuccess(List<websitedata.GameRecordData.GameRecordItem> list);
        void onGameRecordError(String errMessage);
    }

    /** 向 Server 送出 request */
    public void send()
    {
        final WebsiteFacade site = WebsiteFacade.getInstance();
        if (site == null)
        {
            Logger.warn("website is not ready yet at GetTableGameListforRecordRequest.send().");
            return;
        }

        // 组合参数
        HashMap<String, String> params = new HashMap<>();
        websitedata.GameRecordData.putParams(params, recordType);

        String url = site.getUrl(1);
        // The array-returning request type matches this endpoint's top-level JSON array; params
        // carries the record type.
        request = new ArrayPostRequest(Request.Method.POST, url + "/MobileApp/GetGameListforGameRecord.ashx", responseListener, errorListener, params, null);

        RequestQueueManager.getInstance().add(request);
    }

    /** 终止未完成的请求 */
    public void terminate()
    {
        // This does nothing before send, because request is only assigned there.
        if (request != null)
            request.cancel();
    }

    /** 设置参数
     * @param type - 使用者选择的类型 */
    public void setParameter(int type)
    {
        recordType = type;
    }
}
