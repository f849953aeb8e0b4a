package server.website;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

import server.website.WebsiteState.Item;
import server.website.WebsiteState.Member;

/**
 * Stand-in website: the bag beside ItemEndpoints. Claiming gifts (GetGifts / GetAllGifts) takes
 * them out of the box and gives and lists what they hold (a box's points or gift market items);
 * items past their expiry leave the bag and are reported once; the bag's hint lists the items got since its last look; the item rules name every
 * kind of item the market or a bag holds. Every item in the bag is also a gift record row: one the
 * gift market prices can be exchanged for that many points a piece, any can be shipped to an
 * address; an exchanged or shipped gift stays a gift record with what was done.
 */
public final class BagEndpoints {

    /** The action a row offers when the gift can be exchanged for points, as the bag screens name it. */
    static final String EXCHANGE_FOR_POINTS = "\u514c\u63db\u6210\u8001\u5e63";
    /** The status a row shows when the gift is worth no points: it can only be shipped. */
    static final String SHIP_ONLY = "Ship only";
    /** The item rule a reward in points is shown by (its amount fills the formats). */
    static final int POINTS_RULE = 1;

    private BagEndpoints() {
    }

    public static void register(WebsiteServer server) {
        server.handle("/MobileApp/GetGifts.ashx", call -> {
            Member member = call.member();
            JSONArray wanted = new JSONArray(call.param("Gifts").isEmpty() ? "[]" : call.param("Gifts"));
            List<Item> claimed = new ArrayList<>();
            synchronized (call.state()) {
                for (Item item : member.bag) {
                    for (int i = 0; i < wanted.length(); i++) {
                        JSONObject gift = wanted.getJSONObject(i);
                        if (gift.optInt("ActID") == item.actId && gift.optInt("SubType") == item.kind
                                && (gift.optString("Code").isEmpty() || gift.optString("Code").equals(item.code))) {
                            claimed.add(item);
                            break;
                        }
                    }
                }
                member.bag.removeAll(claimed);
            }
            call.reply(claimedReply(call.state(), member, claimed));
        });
        server.handle("/MobileApp/GetAllGifts.ashx", call -> {
            Member member = call.member();
            List<Item> claimed;
            synchronized (call.state()) {
                claimed = new ArrayList<>();
                for (Item item : member.bag) {
                    if (item.type == 2) {
                        claimed.add(item); // every treasure box; gifts and cards stay
                    }
                }
                member.bag.removeAll(claimed);
            }
            call.reply(claimedReply(call.state(), member, claimed));
        });
        server.handle("/MobileApp/GetExpiredItem.ashx", call -> {
            Member member = call.member();
            JSONArray expired = new JSONArray();
            synchronized (call.state()) {
                for (Iterator<Item> it = member.bag.iterator(); it.hasNext(); ) {
                    Item item = it.next();
                    if (item.expires != 0 && item.expires < System.currentTimeMillis()) {
                        expired.put(WebCall.obj("ItemID", item.actId, "Name", item.name, "Count", item.count,
                                "IconUrl", "", "Date", String.valueOf(item.expires)));
                        it.remove();
                    }
                }
            }
            call.reply(WebCall.put(WebCall.result(1, ""), "Items", expired));
        });
        server.handle("/MobileApp/GetBackPack.ashx", call -> {
            Member member = call.member();
            JSONArray got = new JSONArray();
            synchronized (call.state()) {
                for (Item item : member.bag) {
                    if (item.received > member.bagSeen) {
                        got.put(bagItem(item));
                    }
                }
            }
            call.reply(WebCall.obj("Status", got.length() > 0 ? 1 : 0, "NewItems", got));
        });
        server.handle("/MobileApp/ItemList.ashx", call -> {
            // a kind's id, name and sub type (what a claim sends for it)
            Map<Integer, Object[]> kinds = new TreeMap<>();
            kinds.put(POINTS_RULE, new Object[]{"Points", 0});
            for (Object[] gift : ItemEndpoints.MARKET) {
                kinds.put((Integer) gift[0], new Object[]{gift[3], gift[2]});
            }
            for (Member member : call.state().members()) {
                synchronized (call.state()) {
                    for (Item item : member.bag) {
                        if (item.gameId == 0) { // a game's card has no rule: it is used, not opened
                            kinds.putIfAbsent(item.actId, new Object[]{item.name, item.kind});
                        }
                    }
                }
            }
            JSONArray rules = new JSONArray();
            for (Map.Entry<Integer, Object[]> kind : kinds.entrySet()) {
                rules.put(WebCall.obj("ItemID", kind.getKey(), "ItemName", kind.getValue()[0],
                        "Description", kind.getValue()[0], "Code", String.valueOf(kind.getKey()), "SubType", kind.getValue()[1],
                        "TitleFormat", kind.getKey() == POINTS_RULE ? "%s points" : "", "InfoFormat", kind.getKey() == POINTS_RULE ? "+%s" : "x%s"));
            }
            call.reply(WebCall.put(WebCall.result(1, ""), "Items", rules));
        });
        server.handle("/MobileApp/GiftRecord.ashx", call -> {
            Member member = call.member();
            JSONArray rows = new JSONArray();
            synchronized (call.state()) {
                // the gifts as they came (by id): those in the bag and those exchanged or shipped, with nothing more to do
                List<Item> gifts = new ArrayList<>(member.giftRecords);
                gifts.addAll(member.bag);
                gifts.sort(java.util.Comparator.comparingInt(item -> item.id));
                for (Item item : gifts) {
                    if (item.type == 2) {
                        continue; // a treasure box is opened in the bag, not kept as a gift
                    }
                    int value = item.done.isEmpty() ? pointValue(item) : 0;
                    rows.put(giftRecord(item, item.done.isEmpty() ? 0 : 1,
                            !item.done.isEmpty() ? item.done : value > 0 ? EXCHANGE_FOR_POINTS : SHIP_ONLY, value));
                }
            }
            call.reply(WebCall.obj("Records",
                    MemberEndpoints.page(rows, call.intParam("PageIndex", 1), call.intParam("PageSize", 30))));
        });
        server.handle("/MobileApp/GiftExchange.ashx", call -> {
            WebsiteState state = call.state();
            Member member = call.member();
            int amount = call.intParam("Amount", 0);
            JSONObject reply;
            synchronized (state) {
                Item item = find(member, call.intParam("GiftID", 0));
                if (item == null || pointValue(item) == 0 || take(member, item.id, amount) == null) {
                    reply = exchanged(0, "This gift can't be exchanged");
                } else {
                    state.keepGiftRecord(member, item, amount, "Exchanged");
                    state.addPoints(member, pointValue(item) * amount, "Exchanged " + amount + " " + item.name);
                    reply = exchanged(1, "Exchanged for " + pointValue(item) * amount + " points");
                }
            }
            call.reply(reply);
        });
        server.handle("/MobileApp/GiftExchangeByAddress.ashx", call -> {
            WebsiteState state = call.state();
            Member member = call.member();
            JSONObject reply;
            synchronized (state) {
                Item found = null;
                for (Item item : member.bag) {
                    if (item.actId == call.intParam("ActID", 0) && (call.intParam("Type", 0) == 0
                            || item.kind == call.intParam("Type", 0))) {
                        found = item;
                    }
                }
                if (call.param("Address").isEmpty() || call.param("Name").isEmpty() || call.param("Phone").isEmpty()) {
                    reply = exchanged(0, "Name, phone and address are needed");
                } else if (found == null) {
                    reply = exchanged(0, "No such gift");
                } else {
                    take(member, found.id, 1);
                    state.keepGiftRecord(member, found, 1, "Shipped");
                    state.inbox.add(call.form());
                    reply = exchanged(1, found.name + " will be shipped to " + call.param("Address"));
                }
            }
            call.reply(reply);
        });
    }

    static Item find(Member member, int id) {
        for (Item item : member.bag) {
            if (item.id == id) {
                return item;
            }
        }
        return null;
    }

    /** The gifts claimed: the existing Items rows, what was opened (BagItems) and what it gave (GiftDetails), given to the member. */
    private static JSONObject claimedReply(WebsiteState state, Member member, List<Item> claimed) {
        JSONArray items = new JSONArray();
        JSONArray bagItems = new JSONArray();
        JSONArray details = new JSONArray();
        for (Item item : claimed) {
            items.put(ItemEndpoints.item(item));
            bagItems.put(bagItem(item));
            if (item.rewardPoints > 0) {
                state.addPoints(member, item.rewardPoints, "Opened " + item.name);
                details.put(reward(POINTS_RULE, String.valueOf((long) item.rewardPoints), "Points"));
            }
            for (Object[] gift : ItemEndpoints.MARKET) {
                if ((Integer) gift[0] == item.rewardItem) {
                    state.giveItem(member, item.rewardItem, String.valueOf(gift[0]), (Integer) gift[2], (String) gift[3], item.rewardCount, item.name);
                    details.put(reward(item.rewardItem, String.valueOf(item.rewardCount), (String) gift[3]));
                }
            }
        }
        return WebCall.put(WebCall.result(claimed.isEmpty() ? 0 : 1, claimed.isEmpty() ? "Nothing to claim" : ""),
                "Total", items.length(), "Items", items, "BagItems", bagItems, "GiftDetails", details);
    }

    /** A reward row: the rule that names it, the amount its formats take and its name. */
    private static JSONObject reward(int rule, String amount, String name) {
        return WebCall.obj("ItemID", rule, "Value", amount, "TitleValue", amount, "InfoValue", amount, "Info", name);
    }

    /** A gift record row: the gift, its status and the action or outcome its button shows, and the points a piece is worth. */
    private static JSONObject giftRecord(Item item, int status, String statusText, int value) {
        return WebCall.obj("GiftID", item.id, "GiftName", item.name, "ActivityName", item.from,
                "ImagePath", "", "Date", "", "Deadline", item.expires == 0 ? "" : String.valueOf(item.expires),
                "Status", status, "StatusText", statusText,
                "PointValue", value * item.count, "ChangePointAmount", item.count,
                "ActID", item.actId, "Type", item.kind);
    }

    private static JSONObject bagItem(Item item) {
        return WebCall.obj("ItemID", item.actId, "ItemName", item.name, "IconUrl", "", "Title", item.name,
                "Award", "x" + item.count, "Info", item.from, "Type", item.kind);
    }

    /** Takes amount pieces of the bag's item of that id (the item leaves the bag when none is left). */
    static Item take(Member member, int id, int amount) {
        for (Iterator<Item> it = member.bag.iterator(); it.hasNext(); ) {
            Item item = it.next();
            if (item.id == id && amount > 0 && amount <= item.count) {
                item.count -= amount;
                if (item.count == 0) {
                    it.remove();
                }
                return item;
            }
        }
        return null;
    }

    /** Points a piece is worth: its gift market price, 0 when the market doesn't sell it. */
    static int pointValue(Item item) {
        for (Object[] gift : ItemEndpoints.MARKET) {
            if ((Integer) gift[0] == item.actId) {
                return (Integer) gift[4];
            }
        }
        return 0;
    }

    private static JSONObject exchanged(int code, String message) {
        return WebCall.obj("ResultCode", code, "Message", message);
    }
}
