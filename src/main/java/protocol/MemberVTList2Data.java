package protocol;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** MemberVTList2.ashx: the member's virtual treasures (cards) of a kind. */
public final class MemberVTList2Data {
    private MemberVTList2Data() {
    }

    public static class TreasureItem {
        public int itemId;
        public int itemType;
        public String itemName = "";
        public int gameId;
        public int groupId;
        public String expiryTime = "";
        public int actId;
        public int subType;
        /** The value the gift requests send for the item. */
        public String code = "";
        public int count;
        public int status;
        public String description = "";
        public String iconUrl = "";
        /** Levels needed to open it: the member's and the VIP level. */
        public int openLevel;
        public int requiredLevel;
        /** 0: never expires; timeText shows when it does. */
        public int duration;
        public String timeText = "";
        /** 1: in use (0: switched off). */
        public int enabled;
        /** A game card's number, and 1 when it buys the game's feature. */
        public String cardNo = "";
        public int buyFeature;
        /** Download progress (percent) of the card's game, kept by the card list. */
        public int progress;

        /** The item as the web game is handed it, under the website's names. */
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("ItemID", itemId).put("ItemType", itemType).put("ItemName", itemName).put("GameID", gameId)
                        .put("GroupID", groupId).put("ExpiryTime", expiryTime).put("Count", count).put("CardNo", cardNo);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return json;
        }
    }

    static void read(JSONObject json, TreasureItem r) throws JSONException {
        r.itemId = json.optInt("ItemID");
        r.itemType = json.optInt("ItemType");
        r.itemName = json.optString("ItemName");
        r.gameId = json.optInt("GameID");
        r.groupId = json.optInt("GroupID");
        r.expiryTime = json.optString("ExpiryTime");
        r.actId = json.optInt("ActID");
        r.subType = json.optInt("SubType");
        r.code = json.optString("Code");
        r.count = json.optInt("Count");
        r.status = json.optInt("Status");
        r.openLevel = json.optInt("OpenLevel");
        r.requiredLevel = json.optInt("RequiredLevel");
        r.duration = json.optInt("Duration");
        r.timeText = r.expiryTime;
        r.enabled = json.optInt("Enabled", 1);
        r.cardNo = json.optString("CardNo");
        r.buyFeature = json.optInt("BuyFeature");
    }

    public static class MemberVTList2Result {
        public int resultCode;
        public String resultMessage = "";
        public int total;
        public List<TreasureItem> items = new ArrayList<>();
    }

    static void read(JSONObject json, MemberVTList2Result r) throws JSONException {
        r.resultCode = json.getInt("Code");
        r.resultMessage = json.optString("Message");
        r.total = json.optInt("Total");
        JSONArray itemsArray = json.optJSONArray("Items");
        r.items.clear();
        for (int i = 0; itemsArray != null && i < itemsArray.length(); i++) {
            TreasureItem item = new TreasureItem();
            read(itemsArray.getJSONObject(i), item);
            r.items.add(item);
        }
    }

    public static void parse(JSONObject json, MemberVTList2Result result) throws JSONException {
        read(json, result);
    }

    public static void buildParams(Map<String, ? super String> params, int memberId, int type, String keyword) {
        params.put("MemberID", String.valueOf(memberId));
        params.put("Type", String.valueOf(type));
        params.put("Keyword", keyword == null ? "" : keyword); // none set: every item
    }
}
