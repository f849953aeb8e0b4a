/*
 * Declares how the menu obtains its web requests: each create method builds one request bound to
 * the given listener and returns it, while sendEventRankRequest takes only a listener and returns
 * nothing.
 */
package game.menu;

import java.util.List;

import sgt.utils.website.request.ArcadeFishingEventRankRequest;
import sgt.utils.website.request.AuthRequest;
import sgt.utils.website.request.FishKingJpLevelRequest;
import sgt.utils.website.request.GetGameOnlineNumRequest;
import sgt.utils.website.request.GetLimEventListAndCheckRequest;
import sgt.utils.website.request.GetRankIconForGameListRequest;
import sgt.utils.website.request.ParamRequest;

public interface RequestFactory {

	void sendEventRankRequest(ArcadeFishingEventRankRequest.Listener l);

	AuthRequest createAuthRequest(AuthRequest.Listener l);

	/**
	 * Takes an int op and a raw List of game ids, so the element type is not checked here.
	 */
	GetGameOnlineNumRequest createOnlineNumRequest(int op, List gameIdList,
											GetGameOnlineNumRequest.GetGameOnlineNumListener l);

    GetRankIconForGameListRequest createRankIconRequest(GetRankIconForGameListRequest.Listener l);

    FishKingJpLevelRequest createJpLevelRequest(FishKingJpLevelRequest.Listener l);

	ParamRequest createParamRequest(ParamRequest.Listener l);

	GetLimEventListAndCheckRequest createLimEventRequest(GetLimEventListAndCheckRequest.GetLimEventListAndCheckListener l);
}
