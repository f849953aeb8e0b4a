/*
 * Asks slot 1, through the shared MemberFormRequest flow, for the VIP member's daily points and
 * passes the reply's fields to a Listener on the main thread.
 */
package sgt.utils.website.request;

import org.json.JSONException;
import org.json.JSONObject;

import response.VipPointResponse;

/** GetVipPoint.ashx: the VIP member's daily supply of points, given at the first ask of the day. */
public final class GetVipPointRequest extends MemberFormRequest {

    public interface Listener {
        void onError(String errorMessage);

        void onResponse(int status, String errorMessage, VipPointResponse.Data response);
    }

    private final Listener listener;

    public GetVipPointRequest(Listener listener) {
        this.listener = listener;
    }

    @Override
    String path() {
        return "/MobileApp/GetVipPoint.ashx";
    }

    @Override
    void onReply(JSONObject json) throws JSONException {
        VipPointResponse.Data data = new VipPointResponse.Data();
        // The opt reads turn missing fields into 0 or an empty string, so only a missing Code (the
        // getInt below) makes the reply fail as a parse error.
        data.result = json.optInt("Result");
        data.vip = json.optString("Vip");
        data.point = json.optInt("Point");
        listener.onResponse(json.getInt("Code"), json.optString("Message"), data);
    }

    @Override
    void onFailure(String message) {
        listener.onError(message);
    }
}
