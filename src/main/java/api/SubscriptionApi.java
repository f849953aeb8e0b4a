/*
 * Parses the reward subscription reply from raw text into a new InfoResponse. It reads the
 * top-level code, message, status and expiry, then the nested Data object with its display flags,
 * key visual, texts, and the rewards of this period and the next. RewardItem and AwardEntry carry
 * the same id, name and image, and RewardItem adds whether the reward was handed out. Nested
 * objects are created up front, so callers get empty values, not null, for any part the reply
 * omits.
 */
package api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** GetRewardSubscribeInfo.ashx: the member's reward subscription (the reply as text). */
public final class SubscriptionApi {
    private SubscriptionApi() {
    }

    public static class InfoResponse {
        public int code;
        public String message = "";
        public int status;
        public String expiryTime = "";
        public SubscriptionInfo data = new SubscriptionInfo();
    }

    /** The reward subscription as the bank's tab shows it. */
    public static class SubscriptionInfo {
        public boolean isMemberSubscribing;
        public boolean subscribeTabEnabled;
        public boolean rewardSubscribeDisplay;
        public boolean rewardSubscribeUnSubDisplay;
        public KeyVisual keyVisual = new KeyVisual();
        public String topDescription = "";
        public String topDate = "";
        public String prompt = "";
        public String nextPeriod = "";
        public List<RewardItem> rewards = new ArrayList<>();
        public List<AwardEntry> nextRewards = new ArrayList<>();
    }

    public static class KeyVisual {
        public String iconUrl = "";
        public String backgroundUrl = "";
        public String description = "";
    }

    /** A reward of this period; distributed once handed out. */
    public static class RewardItem {
        public String id = "";
        public String name = "";
        public String imageUrl = "";
        public boolean distributed;
    }

    /** A reward of the next period. */
    public static class AwardEntry {
        public String id = "";
        public String name = "";
        public String imageUrl = "";
    }

    static void read(JSONObject json, InfoResponse r) throws JSONException {
        r.code = json.getInt("Code");
        r.message = json.optString("Message");
        r.status = json.optInt("Status");
        r.expiryTime = json.optString("ExpiryTime");
        // Without Data the method stops here, leaving the subscription info at its defaults: flags
        // false, texts empty and no rewards.
        JSONObject data = json.optJSONObject("Data");
        if (data == null)
            return;
        SubscriptionInfo info = r.data;
        info.isMemberSubscribing = data.optBoolean("IsMemberSubscribing");
        info.subscribeTabEnabled = data.optBoolean("SubscribeTabEnabled");
        info.rewardSubscribeDisplay = data.optBoolean("RewardSubscribeDisplay");
        info.rewardSubscribeUnSubDisplay = data.optBoolean("RewardSubscribeUnSubDisplay");
        JSONObject visual = data.optJSONObject("KeyVisual");
        // A missing KeyVisual keeps the three visual strings empty rather than replacing the
        // object.
        if (visual != null) {
            info.keyVisual.iconUrl = visual.optString("IconUrl");
            info.keyVisual.backgroundUrl = visual.optString("BackgroundUrl");
            info.keyVisual.description = visual.optString("Description");
        }
        info.topDescription = data.optString("TopDescription");
        info.topDate = data.optString("TopDate");
        info.prompt = data.optString("Prompt");
        info.nextPeriod = data.optString("NextPeriod");
        JSONArray rewards = data.optJSONArray("Rewards");
        // The reward lists are appended to without being cleared; parse starts each call from a
        // new InfoResponse, so they hold only this reply's rewards.
        for (int i = 0; rewards != null && i < rewards.length(); i++) {
            JSONObject row = rewards.getJSONObject(i);
            RewardItem item = new RewardItem();
            item.id = row.optString("ID");
            item.name = row.optString("Name");
            item.imageUrl = row.optString("ImageUrl");
            // A missing Distributed reads as false, so the reward counts as not yet handed out.
            item.distributed = row.optBoolean("Distributed");
            info.rewards.add(item);
        }
        // Next-period entries read the same three keys but have no Distributed flag.
        JSONArray next = data.optJSONArray("NextRewards");
        for (int i = 0; next != null && i < next.length(); i++) {
            JSONObject row = next.getJSONObject(i);
            AwardEntry entry = new AwardEntry();
            entry.id = row.optString("ID");
            entry.name = row.optString("Name");
            entry.imageUrl = row.optString("ImageUrl");
            info.nextRewards.add(entry);
        }
    }

    /**
     * Throws JSONException when the text is not a JSON object or has no Code.
     */
    public static InfoResponse parse(String text) throws JSONException {
        InfoResponse info = new InfoResponse();
        read(new JSONObject(text), info);
        return info;
    }
}
