/*
 * Posts a room JID and a member JID to QuitRoom.ashx under WebsiteFacade.getUrl(1). No caller is
 * told the outcome. setParameter() fills a params map that lives as long as the object, and send()
 * posts it with inline callbacks. Those callbacks store the reply or an error text and call
 * dispatchResult(). parserAndTellListener() then only writes the outcome to the log.
 */
package sgt.utils.website.request;

import app.util.Logger;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

/** Tells the website that the member quits the chat room (its owner's quit closes it); the answer is only logged. */
public class QuitRoomRequest extends NativeRequest {
    /**
     * The map is kept across calls. setParameter() must run before send(), because the map itself
     * is what gets posted.
     */
    private final Map<String, Object> params = new HashMap<>();
    private JSONObject response = null;
    private String errorMessage = null;

    public QuitRoomRequest() {
        super(false);
    }

    /**
     * Each call overwrites both keys.
     */
    public void setParameter(String roomJid, String memberJid) {
        params.put("RoomJid", roomJid);
        params.put("MemberJid", memberJid);
    }

    @Override
    protected void parserAndTellListener() {
        // A non-null errorMessage means the error callback ran, so the outcome is logged as a
        // warning.
        if (errorMessage != null) {
            Logger.warn("QuitRoomRequest error: " + errorMessage);
        } else {
            Logger.debug("QuitRoomRequest response :\n" + response);
        }
    }

    public void send() {
        WebsiteFacade website = WebsiteFacade.getInstance();
        if (website == null) {
            Logger.warn("website is not ready yet at QuitRoomRequest.send().");
            return;
        }
        String url = website.getUrl(1) + "/MobileApp/QuitRoom.ashx";
        // No reference to the request is kept, so it cannot be cancelled.
        RequestQueueManager.getInstance().add(new FormPostRequest(Request.Method.POST, url,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject json) {
                        response = json;
                        dispatchResult();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // String.valueOf turns a null message into the text "null". errorMessage
                        // is therefore never null after an error, and the warning branch is taken.
                        errorMessage = String.valueOf(error.getMessage());
                        dispatchResult();
                    }
                }, params, null));
    }
}
