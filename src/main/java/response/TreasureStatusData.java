/*
 * Reads the treasure status reply into a Result: Code into resultCode, and one Item per element of
 * Items carrying only its Status. A reply without Items still gives its code, with an empty list.
 */
package response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reply of CheckTreasureStatusRequest: the member's treasures and their status (2 = ready). */
public class TreasureStatusData {
    public static class Item {
        public int status;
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
            // A missing Status reads as 0.
            item.status = items.optJSONObject(i).optInt("Status");
            result.items.add(item);
        }
        return result;
    }
}
