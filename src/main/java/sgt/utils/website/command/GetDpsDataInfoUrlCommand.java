/*
 * Fetches DPS data info with one form POST to the URL in facade slot 0, then spreads the parsed
 * result over the facade's other URL slots. execute can override the first environment's URL with
 * the value from setParameter, writes that URL to slot 0 and queues the request.
 * parserAndTellListener parses the JSON, passes the raw text to onRawResponse, stores the received
 * URLs, initializes RequestQueueManager and then calls onSuccess. The sibling commands build their
 * URLs from slot 1, which is filled here from dpsUrl.
 */
package sgt.utils.website.command;

import android.os.RemoteException;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import app.util.Logger;

import parser.DpsDataParser;

import sgt.utils.website.request.FormPostRequest;

import org.json.JSONException;
import org.json.JSONObject;

import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.internal.RequestQueueManager;

public final class GetDpsDataInfoUrlCommand extends NativeCommand {

    public interface DpsDataListener {
        void onError (String error);

        void onSuccess (String rn, String etag, String dpsUrl);

        void onRawResponse (String response);
    }

    private DpsDataListener listener = null;
    private FormPostRequest request = null;

    private JSONObject dpsDataInfo = null;
    private String errorMessage = null;

    private String url = null;

    private Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject jsonObject) {
            Logger.debug("GetDpsDataInfoUrlCommand response : \n" + jsonObject.toString());
            dpsDataInfo = jsonObject;
            dispatchResult();
        }
    };

    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            // Falls back to status text such as "Http error code: 502" only when the message is
            // empty and a response exists. Otherwise the message may stay null, and the command
            // then reports an empty response.
            errorMessage = volleyError.getMessage();
            if ((errorMessage == null || errorMessage.isEmpty()) &&
                volleyError.networkResponse != null) {
                errorMessage = "Http error code: " + volleyError.networkResponse.statusCode;
            }
            Logger.error("Error:" + errorMessage);
            dpsDataInfo = null;
            dispatchResult();
        }
    };

    public GetDpsDataInfoUrlCommand(DpsDataListener listener) {
        super(false);
        this.listener = listener;
    }

    public void execute() {
        final WebsiteFacade facade = WebsiteFacade.getInstance();
        if (facade == null) {
            Logger.warn("website is not ready yet at GetDpsDataInfoUrlCommand.execute().");
            return;
        }
        try {
            // backupUrl refers to the array held in GlobalModel.ENVIRONMENTS, not a copy, so
            // writing index 1 changes that entry for later readers as well.
            String[] backupUrl = GlobalModel.ENVIRONMENTS[0];
            // A null or empty parameter keeps the URL already stored in the entry.
            if (url != null && url.length() > 0) {
                backupUrl[1] = url;
            }
            facade.setUrl(0, backupUrl[1]);
        } catch (RemoteException err) {
            err.printStackTrace();
        }
        request = new FormPostRequest(
            Request.Method.POST,
            "" + WebsiteFacade.getInstance().getUrl(0),
            successListener,
            errorListener);
        RequestQueueManager.getInstance().add(request);
    }

    @Override
    protected void parserAndTellListener () {
        // Errors are checked first; after that, a missing object or an empty one such as {} counts
        // as an empty response.
        if (errorMessage != null && errorMessage.length() > 0) {
            listener.onError(errorMessage);
        } else if (dpsDataInfo == null || dpsDataInfo.length() == 0) {
            listener.onError("GetDpsDataInfoUrlCommand has received an empty response.");
        } else {
            try {
                final DpsDataParser.DpsDataInfo info = new DpsDataParser.DpsDataInfo();
                DpsDataParser.parse(dpsDataInfo, info);
                // The raw text is delivered before the URLs are stored, so a caller can receive
                // onRawResponse followed by onError.
                listener.onRawResponse(dpsDataInfo.toString());
                try {
                    // store the received URLs in the facade's numbered slots
                    final WebsiteFacade facade = WebsiteFacade.getInstance();
                    facade.setUrl(1, info.dpsUrl);
                    facade.setUrl(2, info.rn);
                    facade.setUrl(3, info.slot3Url);
                    facade.setUrl(4, info.slot4Url);
                    facade.setUrl(5, info.slot5Url);
                    facade.setUrl(6, info.slot6Url);
                    facade.setUrl(8, info.slot8Url);
                    // Runs only after every slot has been set. A RemoteException skips the
                    // remaining slots and init, and the listener gets onError instead of onSuccess.
                    RequestQueueManager.getInstance().init();
                    listener.onSuccess(info.rn, info.etag, info.dpsUrl);
                } catch (RemoteException err1) {
                    err1.printStackTrace();
                    listener.onError("GetDpsDataInfoUrlCommand failed to store the received URLs.");
                }
            }  catch (JSONException err1) {
                err1.printStackTrace();
                listener.onError(err1.getMessage());
            }
        }
    }

    /**
     * Before execute the field is null and nothing is cancelled.
     */
    public void terminate() {
        if (request != null) {
            request.cancel();
        }
    }

    /**
     * execute reads this value once, so it only takes effect if it is set beforehand.
     */
    public void setParameter(String dpsUrl) {
        url = dpsUrl;
    }
}
