/*
 * Sends a Type field to GetSpecialOffer.ashx through MemberFormRequest and maps the reply to
 * SpecialOfferResponse.Data. setParameter writes into the inherited params map before the request
 * goes out. onReply and onFailure are the overrides through which the parsed reply or an error
 * text arrive, and each passes its result to the listener.
 */
package sgt.utils.website.request;

import org.json.JSONException;
import org.json.JSONObject;

import response.SpecialOfferResponse;

/** GetSpecialOffer.ashx: the special offer of the given kind shown at start-up (status 2 = one is on). */
public final class GetSpecialOfferRequest extends MemberFormRequest {

    public interface Listener {
        void onError(String errorMessage);

        void onResponse(SpecialOfferResponse.Data response);
    }

    private final Listener listener;

    public GetSpecialOfferRequest(Listener listener) {
        this.listener = listener;
    }

    public void setParameter(int type) {
        // Call before sending; a second call replaces the earlier Type.
        params.put("Type", String.valueOf(type));
    }

    @Override
    String path() {
        return "/MobileApp/GetSpecialOffer.ashx";
    }

    @Override
    void onReply(JSONObject json) throws JSONException {
        SpecialOfferResponse.Data data = new SpecialOfferResponse.Data();
        // getInt throws when Code is missing, so onResponse is not called; Message and AdImage
        // fall back to empty strings.
        data.status = json.getInt("Code");
        data.message = json.optString("Message");
        data.adImage = json.optString("AdImage");
        listener.onResponse(data);
    }

    @Override
    void onFailure(String message) {
        listener.onError(message);
    }
}
