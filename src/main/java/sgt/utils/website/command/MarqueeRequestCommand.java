package sgt.utils.website.command;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONArray;

import java.nio.charset.StandardCharsets;

import app.util.Logger;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.NativeEventCenter;
import sgt.utils.website.internal.RequestQueueManager;
import sgt.utils.website.model.MarqueeManager;
import sgt.utils.website.observer.MarqueeListObserver;
import sgt.utils.website.request.ArrayPostRequest;

/**
 * Asks the website for the marquee items shown now (GetMarqueeList.ashx, a JSON array) and hands
 * them to the marquee observers as a marquee push would, so the lobby's marquee fills at once
 * instead of waiting for the next push. start() makes sure the marquee runs (templates and
 * observers); execute() sends.
 */
public class MarqueeRequestCommand extends NativeCommand {

    private ArrayPostRequest request = null;
    private JSONArray response = null;

    public MarqueeRequestCommand() {
        super(false);
    }

    public MarqueeRequestCommand start() {
        MarqueeManager.start();
        return this;
    }

    public void execute() {
        WebsiteFacade website = WebsiteFacade.getInstance();
        if (website == null) {
            Logger.warn("website is not ready yet at MarqueeRequestCommand.execute().");
            return;
        }
        request = new ArrayPostRequest(Request.Method.POST, website.getUrl(1) + "/MobileApp/GetMarqueeList.ashx",
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray array) {
                        response = array;
                        dispatchResult();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.warn("MarqueeRequestCommand error : " + error.getMessage());
                    }
                });
        RequestQueueManager.getInstance().add(request);
    }

    @Override
    protected void parserAndTellListener() {
        if (response != null && response.length() > 0) {
            NativeEventCenter.getInstance().dispatch(MarqueeListObserver.COMMAND,
                    response.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    public void terminate() {
        if (request != null) {
            request.cancel();
        }
    }
}
