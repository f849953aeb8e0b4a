/*
 * Asks slot 1, through the shared MemberFormRequest flow, whether the member has reached a VIP
 * level not shown yet, and reports the answer to a Listener on the main thread.
 */
package sgt.utils.website.request;

import org.json.JSONException;
import org.json.JSONObject;

import response.UpgradeVipLevelResponse;

/** GetUpgradeVipLevel.ashx: whether the member reached a VIP level not shown yet (the upgrade card). */
public final class GetUpgradeVipLevelRequest extends MemberFormRequest {

    public interface Listener {
        void onError(String errorMessage);

        void onResponse(int status, String errorMessage, UpgradeVipLevelResponse.Data response);
    }

    private final Listener listener;

    public GetUpgradeVipLevelRequest(Listener listener) {
        this.listener = listener;
    }

    @Override
    String path() {
        return "/MobileApp/GetUpgradeVipLevel.ashx";
    }

    @Override
    void onReply(JSONObject json) throws JSONException {
        UpgradeVipLevelResponse.Data data = new UpgradeVipLevelResponse.Data();
        UpgradeVipLevelResponse.parse(json, data);
        // Code is required: a missing Code throws JSONException, which the base class turns into
        // onError. A missing Message gives an empty string.
        listener.onResponse(json.getInt("Code"), json.optString("Message"), data);
    }

    @Override
    void onFailure(String message) {
        listener.onError(message);
    }
}
