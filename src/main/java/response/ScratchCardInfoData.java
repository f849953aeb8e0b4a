/*
 * Reads the scratch card reply: Code into resultCode, and one Item per element of Items, keeping
 * only PublishTime.
 */
package response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reply of ScratchCardInfoRequest: the scratch cards on offer and when each was published. */
public class ScratchCardInfoData {
    public static class Item {
        public long publishTime;
    }

    public static class Result {
        public int resultCode;
        public List<Item> items = new ArrayList<>();
    }

    public static Result parse(JSONObject json) {
        Result result = new Result();
        result.resultCode = json.optInt("Code");
        JSONArray items = json.optJSONArray("Items");
        for (int i = 0; items != null && i < items.length(); i++) {
            Item item = new Item();
            // optLong gives 0 when PublishTime is missing; an element that isn't an object gives
            // null here and the parse throws.
            item.publishTime = items.optJSONObject(i).optLong("PublishTime");
            result.items.add(item);
        }
        return result;
    }
}
