/*
 * Builds a new result from the exchange reply on every call; ResultCode is required.
 */
package data;

import org.json.JSONException;
import org.json.JSONObject;

/** GiftExchange.ashx and GiftExchangeByAddress.ashx: the outcome of exchanging a gift. */
public final class ExchangeResult {
    private ExchangeResult() {
    }

    public static class ExchangeResultItem {
        /** 1: exchanged. */
        public int resultCode;
        public String message = "";
    }

    public static ExchangeResultItem parse(JSONObject json) throws JSONException {
        ExchangeResultItem item = new ExchangeResultItem();
        // getInt throws JSONException when ResultCode is absent or not numeric; a missing Message
        // becomes "".
        item.resultCode = json.getInt("ResultCode");
        item.message = json.optString("Message");
        return item;
    }
}
