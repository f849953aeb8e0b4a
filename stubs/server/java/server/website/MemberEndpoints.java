package server.website;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import server.website.WebsiteState.Member;

/**
 * Stand-in website: member data. The member card, lobby start data, profile edits, member
 * searches and the online list, chat counters, game status and small per-member flags.
 */
final class MemberEndpoints {

    private MemberEndpoints() {
    }

    static void register(WebsiteServer server) {
        server.handle("/MobileApp/MemberCardDataNew2.ashx", call -> {
            Member member = call.member();
            // the tracks: the points the member bought, the points bet in the rounds played
            long vipPoints = (long) member.bought;
            long bets = 0;
            for (WebsiteState.Record round : member.records) {
                bets += (long) round.bet;
            }
            long next = (member.vipLevel + 1) * 1000L;
            int nextLevel = Math.min(6, member.vipLevel + 1);
            double percent = Math.min(100.0, vipPoints * 100.0 / next);
            java.time.LocalDate today = java.time.LocalDate.now();
            JSONArray months = new JSONArray();
            member.vipHistory.put(java.time.YearMonth.from(today).toString(), member.vipLevel); // this month: the level held now
            for (int month = 1; month <= 12; month++) {
                months.put(member.vipHistory.getOrDefault(java.time.YearMonth.of(today.getYear(), month).toString(), 0));
            }
            call.replyEncrypted(WebCall.put(WebCall.result(1, ""), "VipLevel", member.vipLevel, "VipPoints", vipPoints,
                    "NextLevelPoints", next, "CardName", "VIP " + member.vipLevel,
                    "BlackLobbyState", member.vipLevel >= 5 ? 1 : 0,
                    "CurrentCard", WebCall.obj("Level", member.vipLevel,
                            "ExpireDate", today.plusMonths(1).withDayOfMonth(1).minusDays(1).toString()),
                    "Charge", progress(member.vipLevel, vipPoints, next), "Spin", progress(member.vipLevel, bets, next * 10),
                    "ChargeMarquee", "", "SpinMarquee", "",
                    "Record", WebCall.obj("Year", String.valueOf(today.getYear()), "MonthLevels", months),
                    "LevelProgress", WebCall.obj("Level", member.vipLevel, "NextLevel", nextLevel, "Progress", percent)));
        });
        server.handle("/MobileApp/EditMemberDetailData.ashx", call -> {
            Member member = call.member();
            String email = detailGiven(call, "Email");
            if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                call.replyEncrypted(WebCall.result(1, "The e-mail address is not valid"));
                return;
            }
            String nickname = detailGiven(call, "NickName");
            if (nickname.matches(".*[<>&'\"%/\\\\].*")) {
                call.replyEncrypted(WebCall.result(1, "The name holds a character that is not allowed"));
                return;
            }
            // each caller sends only what it changes (the nickname; the player data; the invoice address)
            if (!nickname.isEmpty()) {
                member.nickname = nickname;
            }
            for (int i = 0; i < DETAIL_FIELDS.length; i++) {
                if (!detailGiven(call, DETAIL_FIELDS[i]).isEmpty()) {
                    member.details[i] = detailGiven(call, DETAIL_FIELDS[i]);
                }
            }
            if (!email.isEmpty()) {
                member.email = email;
            }
            call.replyEncrypted(WebCall.result(0, "Saved"));
        });
        // Type: what the names are (1: IM accounts or jids, 2: nicknames); an exact nickname comes first.
        server.handle("/MobileApp/SearchMemberData.ashx", call -> {
            call.member();
            JSONArray names = new JSONArray(call.param("Names").isEmpty() ? "[]" : call.param("Names"));
            // Kind 1: chat jids (bare or with a resource); kind 2: nicknames, or room nicks (the IM account).
            boolean byJid = call.intParam("Kind", 2) == 1;
            boolean exact = call.intParam("MatchMode", 0) == 1;
            List<Object> list = new ArrayList<>();
            for (Member other : call.state().members()) {
                for (int i = 0; i < names.length(); i++) {
                    String wanted = names.getString(i).trim();
                    boolean match = byJid ? wanted.replaceFirst("[@/].*", "").equals(other.imAccount)
                            : other.imAccount.equals(wanted) || (exact ? other.nickname.equals(wanted) : other.nickname.contains(wanted));
                    if (!wanted.isEmpty() && match) {
                        list.add(other.nickname.equals(wanted) ? 0 : list.size(), summary(call.state(), other));
                        break;
                    }
                }
            }
            call.reply(new JSONArray(list));
        });
        server.handle("/MobileApp/SearchSingleMemberData.ashx", call -> {
            JSONArray list = new JSONArray();
            Member other = call.state().member(call.intParam("MemberID", 0));
            if (other != null) {
                list.put(summary(call.state(), other));
            }
            call.reply(list);
        });
        server.handle("/MobileApp/SearchSingleMemberDetail.ashx", call -> {
            // The bank asks by account, other pages by member id.
            String asked = call.param("MemberID").trim();
            Member other = asked.matches("\\d+") ? call.state().member(Integer.parseInt(asked)) : call.state().find(asked);
            if (other == null) {
                call.reply(WebCall.obj("Result", 0, "Message", "No such member"));
                return;
            }
            Member self = call.member();
            JSONObject detail = WebCall.put(summary(call.state(), other),
                    "Description", other.details[0] == null ? "" : other.details[0],
                    "CreateTime", new java.text.SimpleDateFormat("yyyy/MM/dd").format(new java.util.Date(other.created)),
                    "Points", other.points, "Level", other.level, "Appraisal", other.appraisal);
            // the last transfer from the asker to this member, if any
            WebsiteState.Transfer last = null;
            for (WebsiteState.Transfer t : call.state().transfers) {
                if (self != null && t.from.id == self.id && t.to.id == other.id) {
                    last = t;
                }
            }
            call.reply(WebCall.put(detail, "Result", 1, "Message", "",
                    "TransDate", last == null ? "" : new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date(last.time)),
                    "TransPoint", last == null ? 0 : last.amount));
        });
        server.handle("/MobileApp/GetOnlineMemberList.ashx", call -> {
            JSONArray list = new JSONArray();
            for (Member other : call.state().members()) {
                if (online(call.state(), other)) {
                    list.put(summary(call.state(), other));
                }
            }
            call.reply(list);
        });
        server.handle("/MobileApp/GetMemberTalkCount.ashx", call -> {
            Member member = call.member();
            int max = 50 + 50 * member.vipLevel;
            call.reply(WebCall.put(WebCall.result(1, ""), "PrivateSentCount", member.talkCount, "PrivateMaxCount", max,
                    "OneOnOneSentCount", member.talkCount, "OneOnOneMaxCount", max, "SubSentCount", member.talkCount,
                    "SubMaxCount", max, "UpdateTime",
                    new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss", java.util.Locale.US).format(new java.util.Date())));
        });
        server.handle("/MobileApp/SetMemberTalkCount.ashx", call -> {
            Member member = call.member();
            if (call.intParam("MemberID", member.id) != member.id) {
                call.reply(WebCall.result(0, "Not your own member id"));
                return;
            }
            member.talkCount = Math.max(call.intParam("PrivateSentCount", 0),
                    Math.max(call.intParam("SubSentCount", 0), call.intParam("OneOnOneSentCount", 0)));
            call.reply(WebCall.result(1, ""));
        });
        server.handle("/MobileApp/MemberVTList2.ashx", call -> {
            Member member = call.member();
            String keyword = call.param("Keyword");
            int type = call.intParam("Type", 0);
            JSONArray list = new JSONArray();
            for (WebsiteState.Item item : member.bag) {
                if ((type == 0 || item.type == type) && (keyword.isEmpty() || item.name.contains(keyword))) {
                    // ItemID is the item's kind (the ItemList rule); a card is usable (Status 1), a box is opened
                    list.put(WebCall.obj("ItemID", item.actId, "ItemType", item.type, "ItemName", item.name,
                            "ActID", item.actId, "SubType", item.kind, "Code", item.code, "Count", item.count,
                            "Status", item.gameId != 0 ? 1 : 0, "OpenLevel", 0, "RequiredLevel", 0,
                            "GameID", item.gameId, "GroupID", item.groupId, "CardNo", item.cardNo,
                            "ExpiryTime", item.expires == 0 ? "" : String.valueOf(item.expires)));
                }
            }
            call.reply(WebCall.put(WebCall.result(1, ""), "Total", list.length(), "Items", list));
        });
        server.handle("/MobileApp/CheckMemberGameStatus.ashx", call -> {
            Member member = call.member();
            // InCoin 1: the member's points are still held by the game it last sat at (its break point)
            call.reply(WebCall.obj("InCoin", member.breakpointX != 0 ? 1 : 0, "MarkDaily", member.records.isEmpty() ? "" : "1"));
        });
        server.handle("/MobileApp/SetBreakPointAPI.ashx", call -> {
            Member member = call.member();
            member.breakpointX = call.intParam("GameID", member.breakpointX);
            member.breakpointY = call.intParam("GroupID", member.breakpointY);
            call.replyEncrypted(WebCall.put(WebCall.result(1, ""), "GameID", member.breakpointX, "GroupID", member.breakpointY));
        });
        server.handle("/MobileApp/GetFortuneMoneyInfo.ashx", call -> {
            Member member = call.member();
            long amount = (long) (member.points / 100);
            call.reply(WebCall.put(WebCall.result(1, ""), "Status", amount > 0 ? 1 : 0, "Amount", amount,
                    "RemainingSeconds", 0));
        });
        // The route check of a new member's one-to-one join: 2 lets in a member holding the newbie point limit, 1 not.
        server.handle("/MobileApp/GetNewHandFirstOrder.ashx", call -> {
            Member member = call.member();
            boolean enough = member.points >= Double.parseDouble(call.state().settings.get("NewbiePointLimit"));
            call.reply(WebCall.result(enough ? 2 : 1, enough ? "" : "Below the newbie point limit"));
        });
        server.handle("/MobileApp/IsCAPYPuzzleFlag.ashx", call -> {
            call.member();
            String flag = call.state().settings.get("Puzzle." + call.param("Value1"));
            call.reply(WebCall.result(flag == null ? 0 : 1, flag == null ? "" : flag));
        });
        server.handle("/MobileApp/ExpressionCredit.ashx", call -> {
            Member member = call.member();
            JSONArray ids = new JSONArray();
            for (int i = 1; i <= 8 * (member.vipLevel + 1); i++) {
                ids.put(i);
            }
            call.reply(WebCall.put(WebCall.result(1, ""), "Credit", ids.length(), "ExpressionIDs", ids));
        });
        server.handle("/MobileApp/ChangeVL1.ashx", call -> {
            Member member = call.member();
            if (member.vipLevel > 0) {
                call.reply(WebCall.result(0, "Already upgraded"));
            } else {
                member.vipLevel = 1;
                call.reply(WebCall.result(1, "Upgraded"));
            }
        });
        server.handle("/MobileApp/GetLobbyInitData.ashx", call -> {
            Member member = call.member();
            // the account (member card) level follows the VIP level, 4 at most; 0 may not transfer points; the daily
            // event is on (EventStatus 1) while the member's daily event bonus (1 << 17) is due
            call.reply(WebCall.put(WebCall.result(1, ""), "VipLevel", member.vipLevel, "Points", member.points,
                    "NickName", member.nickname, "AvatarUrl", member.avatarUrl, "MemberID", member.id,
                    "AccountLevel", Math.min(member.vipLevel, 4), "GameLevel", member.level,
                    "WebloginEventFlag", member.eventFlags, "EventStatus", (member.eventFlags & (1 << 17)) != 0 ? 1 : 0));
        });
    }

    /** A detail the form gives a value: "" for one left unchanged ("", "null" or the receipt type's -999). */
    private static String detailGiven(WebCall call, String field) {
        String value = call.param(field);
        return value.equals("null") || value.equals("-999") ? "" : value;
    }

    /** The details EditMemberDetailData keeps, by the names it sends them under (the nickname apart). */
    static final String[] DETAIL_FIELDS = {"Name", "Email", "Phone", "Gender", "Birthday", "ZoneID", "Address",
            "Tel", "ReceiptType"};

    /** A member as the member lists give it (UserInfo); Status 1 = online. */
    static JSONObject summary(WebsiteState state, Member member) {
        return WebCall.obj("MemberID", member.id, "Account", member.account, "NickName", member.nickname,
                "AvatarUrl", member.avatarUrl, "VipLevel", member.vipLevel, "Status", online(state, member) ? 1 : 0,
                "Level", member.level, "Sid", member.imAccount);
    }

    static boolean online(WebsiteState state, Member member) {
        for (WebsiteState.Session session : state.sessionsNewestFirst()) {
            if (session.member == member) {
                return true;
            }
        }
        return false;
    }

    /** Rows of the 1-based page. */
    static JSONArray page(JSONArray all, int page, int size) {
        JSONArray rows = new JSONArray();
        int from = Math.max(page - 1, 0) * size;
        for (int i = from; i < all.length() && i < from + size; i++) {
            rows.put(all.opt(i));
        }
        return rows;
    }

    /** One card track: value so far against the next level's need, its three phase levels. */
    private static JSONObject progress(int level, long value, long need) {
        return WebCall.obj("Summary", value + " / " + need, "Phase1Level", Math.min(6, level),
                "Phase2Level", Math.min(6, level + 1), "Phase3Level", Math.min(6, level + 2),
                "Count2", String.valueOf(need), "Count3", String.valueOf(need * 2),
                "Percent", Math.min(100.0, value * 100.0 / need), "Value", String.valueOf(value),
                "MarqueeText", "", "Full", value >= need);
    }
}
