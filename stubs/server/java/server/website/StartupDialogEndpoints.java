package server.website;

import server.website.WebsiteState.Member;

/**
 * Stand-in website: what the lobby shows once after a login: the VIP upgrade card (until it is
 * confirmed), the special offer (the "SpecialOfferImage" setting; none when unset) and the VIP
 * member's daily supply of points (100 per level, once a day).
 */
final class StartupDialogEndpoints {

    private StartupDialogEndpoints() {
    }

    static void register(WebsiteServer server) {
        server.handle("/MobileApp/GetUpgradeVipLevel.ashx", call -> {
            Member member = call.member();
            boolean upgraded = member.vipLevel > member.vipLevelShown;
            call.reply(WebCall.put(WebCall.result(1, ""), "Result", upgraded ? 1 : 0,
                    "ConfirmParameter", upgraded ? String.valueOf(member.vipLevel) : "",
                    "LevelImages", member.vipLevel));
        });
        server.handle("/MobileApp/ConfirmVipUpgrade.ashx", call -> {
            Member member = call.member();
            int level = call.intParam("ConfirmParameter", -1);
            if (level < 0 || level > member.vipLevel) {
                call.reply(WebCall.result(0, "Nothing to confirm"));
            } else {
                member.vipLevelShown = Math.max(member.vipLevelShown, level);
                call.reply(WebCall.result(1, ""));
            }
        });
        server.handle("/MobileApp/GetSpecialOffer.ashx", call -> {
            call.member();
            String image = call.state().settings.get("SpecialOfferImage");
            call.reply(image == null || image.isEmpty() ? WebCall.result(0, "")
                    : WebCall.put(WebCall.result(2, ""), "AdImage", image));
        });
        server.handle("/MobileApp/GetVipPoint.ashx", call -> {
            Member member = call.member();
            long today = System.currentTimeMillis() / 86_400_000L;
            if (member.vipLevel <= 0 || member.vipSupplyDay == today) {
                call.reply(WebCall.put(WebCall.result(1, ""), "Result", 0));
                return;
            }
            int points = 100 * member.vipLevel;
            member.vipSupplyDay = today;
            call.state().addPoints(member, points, "VIP supply");
            call.reply(WebCall.put(WebCall.result(1, ""), "Result", 1, "Vip", String.valueOf(member.vipLevel), "Point", points));
        });
    }
}
