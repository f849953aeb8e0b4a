package server.website;

import org.json.JSONArray;
import org.json.JSONObject;

import server.website.WebsiteState.Item;
import server.website.WebsiteState.Member;

/**
 * Stand-in website: items and gifts (claiming the bag's gifts: BagEndpoints). The gift
 * market catalogue, limited gift packs, the reward subscription, visual prizes (and each kind's picture) and channel events.
 */
final class ItemEndpoints {

    /** The gift market: item id, type, sub type, name, price in points. */
    static final Object[][] MARKET = {
            {101, 1, 1, "Rose", 10}, {102, 1, 2, "Cake", 50}, {201, 2, 1, "Lucky card", 100}, {202, 2, 2, "Golden card", 500}};

    /** The reward subscription's description: a picture (static files, slot 2), the subscription tab's "description" shows it. */
    static final String SUBSCRIPTION_DESCRIPTION = "/Html/UploadFiles/Subscription/Description.png";

    private ItemEndpoints() {
    }

    private static String day(long time) {
        return new java.text.SimpleDateFormat("yyyy/MM/dd").format(new java.util.Date(time));
    }

    static void register(WebsiteServer server) {
        server.handle("/MobileApp/GetGiftMarketList.ashx", call -> {
            JSONArray list = new JSONArray();
            for (Object[] gift : MARKET) {
                list.put(WebCall.obj("ItemID", gift[0], "Name", gift[3], "Price", gift[4], "ImageUrl", "", "SubType", gift[2]));
            }
            call.reply(WebCall.put(WebCall.result(1, ""), "Total", list.length(),
                    "Items", MemberEndpoints.page(list, call.intParam("PageIndex", 1), call.intParam("PageSize", 100))));
        });
        server.handle("/MobileApp/SetBackPackTime.ashx", call -> {
            Member member = call.member();
            member.bagSeen = System.currentTimeMillis();
            call.reply(WebCall.result(1, ""));
        });
        server.handle("/MobileApp/GetLimEventListAndCheck.ashx", call -> {
            Member member = call.member();
            JSONArray packs = new JSONArray();
            // the limited packs are on sale until midnight
            String endDate = java.time.LocalDate.now().plusDays(1).atStartOfDay()
                    .format(java.time.format.DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss"));
            for (Object[] gift : MARKET) {
                if (member.points >= (Integer) gift[4]) {
                    packs.put(WebCall.obj("EventID", gift[0], "Name", gift[3], "Price", gift[4], "EndDate", endDate));
                }
            }
            call.reply(WebCall.obj("ResultCode", 1, "LimGiftPackList", packs));
        });
        // Sent as an encrypted post without fields or cipher: the reply is plain JSON text.
        server.handle("/MobileApp/GetRewardSubscribeInfo.ashx", call -> {
            Member member = call.member();
            boolean subscribing = member.subscribedFrom > 0;
            long week = 7 * 86_400_000L, until = member.subscribedFrom + MARKET.length * week;
            JSONArray rewards = new JSONArray(), next = new JSONArray();
            for (int i = 0; i < MARKET.length; i++) {
                Object[] gift = MARKET[i];
                // a period's reward goes to the bag once its week has come
                boolean due = subscribing && System.currentTimeMillis() >= member.subscribedFrom + i * week;
                if (due && member.bag.stream().noneMatch(item -> item.name.equals(gift[3]) && item.from.equals("Subscription"))) {
                    call.state().giveItem(member, (Integer) gift[0], String.valueOf(gift[0]), (Integer) gift[2], (String) gift[3], 1, "Subscription");
                }
                // a reward's ID is its day: the tab shows it in the row's date
                rewards.put(WebCall.obj("ID", day(member.subscribedFrom + i * week), "Name", gift[3], "ImageUrl", "", "Distributed", due));
                next.put(WebCall.obj("ID", day(until + i * week), "Name", gift[3], "ImageUrl", ""));
            }
            String end = day(until);
            JSONObject data = WebCall.obj("IsMemberSubscribing", subscribing, "SubscribeTabEnabled", !"0".equals(call.state().settings.get("SubscribeTab")),
                    "RewardSubscribeDisplay", subscribing, "RewardSubscribeUnSubDisplay", !subscribing,
                    "KeyVisual", WebCall.obj("IconUrl", "", "BackgroundUrl", "", "Description", call.baseUrl() + SUBSCRIPTION_DESCRIPTION),
                    "TopDescription", "Reward subscription", "TopDate", subscribing ? "Until " + end : "", "Prompt", "Rewards go to your bag",
                    "NextPeriod", subscribing ? "From " + end : "", "Rewards", rewards, "NextRewards", next);
            call.reply(WebCall.put(WebCall.result(1, ""), "Status", subscribing ? 1 : 0, "ExpiryTime", subscribing ? end : "", "Data", data));
        });
        // a placeholder picture: one pale rectangle, in the description dialog's proportions (647 x 764)
        server.handle(SUBSCRIPTION_DESCRIPTION, call -> call.reply("image/png", picture(647, 764, 0xE3ECF7, "")));
        server.handle("/Html/UploadFiles/MiscData/VisualPrizeList.json", call -> {
            // the kinds of virtual cards: one per game, for the group it runs in
            JSONArray list = new JSONArray();
            for (WebsiteState.Game game : call.state().games) {
                list.put(WebCall.obj("ID", WebsiteState.CARD_TYPE + game.id, "Name", game.name + " card", "IconUrl", "",
                        "ItemType", WebsiteState.CARD_TYPE + game.id, "Title", game.name, "GroupID", game.group, "GameName", game.name));
            }
            call.reply(list);
        });
        // each kind's picture (static files, slot 2: the app's GiftHelper.getImageUrl), a virtual card's: its name on a pale colour of its own
        for (WebsiteState.Game game : server.state().games) {
            int rgb = java.awt.Color.HSBtoRGB(game.id * 0.29f, 0.3f, 0.95f);
            server.handle("/Html/UploadFiles/VTSGift/ItemType" + (WebsiteState.CARD_TYPE + game.id) + ".png",
                    call -> call.reply("image/png", picture(192, 192, rgb, game.name + " card")));
        }
        server.handle("/Event/GetData/ChannelStoredGift/GetEventData.ashx", call -> {
            String url = call.state().settings.get("Event." + call.param("ChannelName"));
            call.reply(WebCall.put(WebCall.result(1, ""), "Status", url == null ? 0 : 1,
                    "EventUrl", url == null ? "" : url, "ImageUrl", ""));
        });
    }

    /** A PNG of one solid colour, with the word (none: "") across its middle in dark grey, as large as fits. */
    private static byte[] picture(int width, int height, int rgb, String word) throws java.io.IOException {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D graphics = image.createGraphics();
        graphics.setColor(new java.awt.Color(rgb));
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(new java.awt.Color(0x212121));
        graphics.setRenderingHint(java.awt.RenderingHints.KEY_TEXT_ANTIALIASING, java.awt.RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        graphics.setFont(new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.BOLD, height / 5));
        float size = Math.min(height / 5f, height / 5f * (width - 16) / graphics.getFontMetrics().stringWidth(word));
        graphics.setFont(graphics.getFont().deriveFont(size));
        java.awt.FontMetrics metrics = graphics.getFontMetrics();
        graphics.drawString(word, (width - metrics.stringWidth(word)) / 2, (height + metrics.getAscent() - metrics.getDescent()) / 2);
        graphics.dispose();
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    static JSONObject item(Item item) {
        return WebCall.obj("ItemID", item.id, "ActID", item.actId, "Code", item.code, "SubType", item.kind,
                "Name", item.name, "Count", item.count);
    }
}
