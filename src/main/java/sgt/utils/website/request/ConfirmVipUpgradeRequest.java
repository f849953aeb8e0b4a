/*
 * Confirms a VIP upgrade by filling the params map inherited from MemberFormRequest and overriding
 * its path, onReply and onFailure hooks. onReply maps the JSON reply to a
 * ConfirmVipUpgradeResponse.Data, and onFailure passes the message straight on.
 */
package sgt.utils.website.request;

import org.json.JSONException;
import org.json.JSONObject;

import response.ConfirmVipUpgradeResponse;

/** ConfirmVipUpgrade.ashx: the upgrade card given by GetUpgradeVipLevel was shown; it isn't offered again. */
public final class ConfirmVipUpgradeRequest extends MemberFormRequest {

    public interface Listener {
        void onError(String errorMessage);

        void onResponse(ConfirmVipUpgradeResponse.Data response);
    }

    private final Listener listener;

    public ConfirmVipUpgradeRequest(Listener listener) {
        this.listener = listener;
    }

    /** The ConfirmParameter of the GetUpgradeVipLevel reply. */
    public void setParameter(String confirmParameter) {
        // String.valueOf turns a null argument into the text "null", so the field is still sent.
        params.put("ConfirmParameter", String.valueOf(confirmParameter));
    }

    @Override
    String path() {
        return "/MobileApp/ConfirmVipUpgrade.ashx";
    }

    @Override
    void onReply(JSONObject json) throws JSONException {
        ConfirmVipUpgradeResponse.Data data = new ConfirmVipUpgradeResponse.Data();
        // Code is required, so a reply without it throws JSONException out of onReply; a missing
        // Message becomes an empty string.
        data.code = json.getInt("Code");
        data.message = json.optString("Message");
        listener.onResponse(data);
    }

    @Override
    void onFailure(String message) {
        listener.onError(message);
    }
}
