package server.website;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import server.website.WebsiteState.Item;
import server.website.WebsiteState.Member;

/**
 * Stand-in website: items and gifts. The member's bag (gifts are the items others sent), the gift
 * market catalogue, limited gift packs, the reward subscription, visual prizes and channel events.
 */
final class ItemEndpoints {

    /** The gift market: kind, type, name, price in points. */
    static final Object[][] MARKET = {
            {101, 1, "Rose", 10}, {102, 1, "Cake", 50}, {201, 2, "Lucky card", 100}, {202, 2, "Golden card", 500}};

    private ItemEndpoints() {
    }

    static void register(WebsiteServer server) {
        server.handle("/MobileApp/GetGifts.ashx", call -> {
            Member member = call.member();
            List<String> wanted = Arrays.asList(call.param("GiftIDs").split(","));
            JSONArray list = new JSONArray();
            for (Item item : member.bag) {
                if (!item.from.isEmpty() && (call.param("GiftIDs").isEmpty() || wanted.contains(String.valueOf(item.kind)))) {
                    list.put(item(item));
                }
            }
            call.reply(WebCall.obj("Result", 1, "List", list));
        });
        server.handle("/MobileApp/GetAllGifts.ashx", call -> {
            Member member = call.member();
            JSONArray list = new JSONArray();
            for (Item item : member.bag) {
                list.put(item(item));
            }
            call.reply(WebCall.obj("Result", 1, "List", list));
        });
        server.handle("/MobileApp/GetGiftMarketList.ashx", call -> {
            int type = call.intParam("Type", 0);
            JSONArray list = new JSONArray();
            for (Object[] gift : MARKET) {
                if (type == 0 || type == (Integer) gift[1]) {
                    list.put(WebCall.obj("GiftID", gift[0], "Type", gift[1], "Name", gift[2], "Price", gift[3]));
                }
            }
            call.reply(WebCall.obj("Result", 1, "List", list));
        });
        server.handle("/MobileApp/SetBackPackTime.ashx", call -> {
            Member member = call.member();
            long now = System.currentTimeMillis();
            int expired = 0;
            for (Item item : member.bag) {
                if (item.expires != 0 && item.expires < now) {
                    expired++;
                }
            }
            member.bagSeen = now;
            call.reply(WebCall.obj("Result", 1, "Time", now, "ExpiredCount", expired));
        });
        server.handle("/MobileApp/GetLimEventListAndCheck.ashx", call -> {
            Member member = call.member();
            JSONArray packs = new JSONArray();
            for (Object[] gift : MARKET) {
                if (member.points >= (Integer) gift[3]) {
                    packs.put(WebCall.obj("GiftID", gift[0], "Name", gift[2], "Price", gift[3]));
                }
            }
            call.reply(WebCall.obj("ResultCode", 1, "LimGiftPackList", packs));
        });
        server.handle("/MobileApp/GetRewardSubscribeInfo.ashx", call -> {
            Member member = call.member();
            call.replyEncrypted(WebCall.obj("Result", 1, "IsSubscribed", member.vipLevel > 0 ? 1 : 0,
                    "Level", member.vipLevel));
        });
        server.handle("/Html/UploadFiles/MiscData/VisualPrizeList.json", call -> {
            JSONArray list = new JSONArray();
            for (Object[] gift : MARKET) {
                list.put(WebCall.obj("ID", gift[0], "Name", gift[2]));
            }
            call.reply(list);
        });
        server.handle("/Event/GetData/ChannelStoredGift/GetEventData.ashx", call -> {
            String channel = call.param("ChannelName");
            call.reply(WebCall.obj("Result", 1, "ChannelName", channel, "IsOpen", channel.isEmpty() ? 0 : 1));
        });
    }

    static JSONObject item(Item item) {
        return WebCall.obj("ItemID", item.id, "Kind", item.kind, "Name", item.name, "Count", item.count,
                "ExpireTime", item.expires, "From", item.from);
    }
}
