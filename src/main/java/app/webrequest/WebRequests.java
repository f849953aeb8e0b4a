/*
 * Single shared factory that builds the app's website requests and sends each one immediately.
 * Apart from the event-rank call, it hands the in-flight request back to the caller. Only the
 * online-count and parameter requests get a body here: the first is built from a game id list, the
 * second from the device parameters.
 */
package app.webrequest;

import app.util.DeviceInfo;
import data.OnlineNumberResponse;

import game.menu.RequestFactory;

import java.util.ArrayList;
import java.util.List;

import sgt.utils.website.request.ArcadeFishingEventRankRequest;
import sgt.utils.website.request.AuthRequest;
import sgt.utils.website.request.FishKingJpLevelRequest;
import sgt.utils.website.request.GetGameOnlineNumRequest;
import sgt.utils.website.request.GetLimEventListAndCheckRequest;
import sgt.utils.website.request.GetRankIconForGameListRequest;
import sgt.utils.website.request.ParamRequest;

public class WebRequests implements RequestFactory
{
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile WebRequests instance;

    /**
     * The first null check skips the lock once the instance exists. The second, inside the lock,
     * stops two threads that both saw null from each creating an instance.
     */
    public static WebRequests getInstance()
    {
        if (instance == null)
        {
            synchronized (WebRequests.class)
            {
                if (instance == null)
                {
                    instance = new WebRequests();
                }
            }
        }

        return instance;
    }

    private WebRequests()
    {

    }

    @Override
    public void sendEventRankRequest(ArcadeFishingEventRankRequest.Listener listener)
    {
        // Sent without keeping a reference, so results arrive only through the listener.
        new ArcadeFishingEventRankRequest(listener).send();
    }

    @Override
    public GetRankIconForGameListRequest createRankIconRequest(GetRankIconForGameListRequest.Listener listener)
    {
        GetRankIconForGameListRequest icons = new GetRankIconForGameListRequest(listener);
        icons.send();
        return icons;
    }

    @Override
    public GetLimEventListAndCheckRequest createLimEventRequest(GetLimEventListAndCheckRequest.GetLimEventListAndCheckListener listener)
    {
        GetLimEventListAndCheckRequest limEventRequest = new GetLimEventListAndCheckRequest(listener);
        limEventRequest.send();
        return limEventRequest;
    }

    @Override
    public AuthRequest createAuthRequest(AuthRequest.Listener listener)
    {
        AuthRequest authRequest = new AuthRequest(listener);
        authRequest.send();
        return authRequest;
    }

    @Override
    public FishKingJpLevelRequest createJpLevelRequest(FishKingJpLevelRequest.Listener listener)
    {
        FishKingJpLevelRequest request = new FishKingJpLevelRequest(listener);
        request.send();
        return request;
    }

    @Override
    public GetGameOnlineNumRequest createOnlineNumRequest(int exId, List cidList, GetGameOnlineNumRequest.GetGameOnlineNumListener listener)
    {
        // Each id in cidList becomes one item tagged with exId; for example, cidList [5, 7] with
        // exId 2 gives items (5, 2) and (7, 2). The raw list must hold Integer elements, or the
        // cast throws ClassCastException.
        List<OnlineNumberResponse.OnlineNumberItem> list = new ArrayList<>();
        for (int i = 0 ; i <cidList.size() ; i++ )
        {
            OnlineNumberResponse.OnlineNumberItem item = new OnlineNumberResponse.OnlineNumberItem();
            item.gameId = (Integer) cidList.get(i);
            item.onlineType = exId;
            list.add(item);
        }

        // An empty id list sends nothing and returns null, so callers must handle a null request.
        if (list.isEmpty())
        {
            return null;
        }

        GetGameOnlineNumRequest request = new GetGameOnlineNumRequest(listener);
        request.setParameter(list);
        request.send();
        return request;
    }

    @Override
    public ParamRequest createParamRequest(ParamRequest.Listener listener)
    {
        ParamRequest parameterRequest = new ParamRequest(listener);
        // Device parameters are attached before send, because the request goes out immediately.
        parameterRequest.setParameter(DeviceInfo.getInstance().getParameters());
        parameterRequest.send();
        return parameterRequest;
    }
}
