/*
 * Picks a launch route number and reports it through a RouteCallback from the constructor. Route 0
 * is sent when the user is not verified but verification is enabled. Route 2 is sent when progress
 * or level reaches the values returned by SettingInfoManager.getSoundVolume() and getLayoutMode().
 * Otherwise the server's new-hand first-order answer picks between 2 and 1.
 */
package sgt.o8app.main;

import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;
import sgt.utils.website.request.GetNewHandFirstOrderRequest;

//遊戲載入路由
public class LaunchRouter {

    public interface RouteCallback {
        void onResult(int route);
    }

    private RouteCallback listener = null;

    public LaunchRouter(RouteCallback callback) {
        listener = callback;
        if (!ModelHelper.getBoolean(GlobalModel.UserKeys.VERIFIED) && ModelHelper.getBoolean(GlobalModel.GameFields.VERIFY_ENABLED)) {
            listener.onResult(0);
        } else {
            if (ModelHelper.getDouble(GlobalModel.UserKeys.PROGRESS) >= SettingInfoManager.getSoundVolume() || ModelHelper.getInt(GlobalModel.MemberFields.LEVEL) >= SettingInfoManager.getLayoutMode()) {
                listener.onResult(2);
            } else {
                (new GetNewHandFirstOrderRequest(this.callback)).send();
            }
        }
    }

    /**
     * This field initializer runs before the constructor body, so this.callback is already set
     * when the constructor sends the request.
     */
    private GetNewHandFirstOrderRequest.NewHandFirstOrderListener callback = new GetNewHandFirstOrderRequest.NewHandFirstOrderListener() {
        @Override
        public void onResult(int result, String msg) {
            // A result of 2 passes straight through as route 2; any other result becomes route 1.
            if (result == 2) {
                listener.onResult(2);
            } else {
                listener.onResult(1);
            }
        }

        @Override
        public void onError(String msg) {
            // A failed request falls back to route 1, the same as any non-2 answer.
            listener.onResult(1);
        }
    };
}
