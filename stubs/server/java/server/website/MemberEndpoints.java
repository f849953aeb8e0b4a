package server.website;

import org.json.JSONArray;
import org.json.JSONObject;

import server.website.WebsiteState.Member;

/**
 * Stand-in website: member data and points. The member card, profile edits, member searches,
 * chat counters, the game-status and small per-member flags.
 */
final class MemberEndpoints {

    private MemberEndpoints() {
    }

    static void register(WebsiteServer server) {
        server.handle("/MobileApp/MemberCardDataNew2.ashx", call -> call.replyEncrypted(card(call.member())));
        server.handle("/MobileApp/EditMemberDetailData.ashx", call -> {
            Member member = call.member();
            String nickname = call.param("NickName");
            if (nickname.isEmpty()) {
                call.replyEncrypted(WebCall.obj("ResultCode", 0, "ResultMessage", "The nickname must not be empty"));
                return;
            }
            member.nickname = nickname;
            String[] names = DETAIL_FIELDS;
            for (int i = 0; i < names.length; i++) {
                member.details[i] = call.param(names[i]);
            }
            member.email = call.param("Email");
            call.replyEncrypted(WebCall.obj("ResultCode", 1, "ResultMessage", "Saved"));
        });
        server.handle("/MobileApp/SearchMemberData.ashx", call -> {
            call.member();
            String[] names = call.param("NickNames").split(",");
            boolean exact = call.intParam("Mode", 0) == 1;
            JSONArray list = new JSONArray();
            for (Member other : call.state().members()) {
                for (String name : names) {
                    String wanted = name.trim();
                    if (!wanted.isEmpty() && (exact ? other.nickname.equals(wanted) : other.nickname.contains(wanted))) {
                        list.put(summary(other));
                        break;
                    }
                }
            }
            call.reply(page(list, call.intParam("Page", 1), 20));
        });
        server.handle("/MobileApp/SearchSingleMemberData.ashx", call -> {
            JSONArray list = new JSONArray();
            Member other = lookup(call);
            if (other != null) {
                list.put(summary(other));
            }
            call.reply(list);
        });
        server.handle("/MobileApp/SearchSingleMemberDetail.ashx", call -> {
            Member other = lookup(call);
            call.reply(other == null ? WebCall.result(0, "No such member")
                    : WebCall.put(card(other), "Result", 1, "ResultMessage", ""));
        });
        server.handle("/MobileApp/GetOnlineMemberList.ashx", call -> {
            JSONArray list = new JSONArray();
            for (WebsiteState.Session session : call.state().sessionsNewestFirst()) {
                if (session.member != null) {
                    list.put(summary(session.member));
                }
            }
            call.reply(list);
        });
        server.handle("/MobileApp/GetMemberTalkCount.ashx", call -> {
            Member member = call.member();
            call.reply(WebCall.obj("Result", 1, "MemberID", member.id, "TalkCount", member.talkCount,
                    "ImAccount", member.imAccount, "ImPassword", member.imPassword));
        });
        server.handle("/MobileApp/SetMemberTalkCount.ashx", call -> {
            Member member = call.member();
            member.talkCount = call.intParam("TalkCount", member.talkCount);
            call.reply(WebCall.obj("Result", 1, "TalkCount", member.talkCount));
        });
        server.handle("/MobileApp/MemberVTList2.ashx", call -> {
            Member member = call.member();
            String keyword = call.param("Keyword");
            JSONArray list = new JSONArray();
            for (WebsiteState.Item item : member.bag) {
                if (keyword.isEmpty() || item.name.contains(keyword)) {
                    list.put(ItemEndpoints.item(item));
                }
            }
            call.reply(WebCall.obj("Result", 1, "List", list));
        });
        server.handle("/MobileApp/CheckMemberGameStatus.ashx", call -> {
            Member member = call.member();
            call.reply(WebCall.obj("Result", 1, "InCoin", member.points > 0 ? 1 : 0,
                    "MarkDaily", member.records.isEmpty() ? "" : "1"));
        });
        server.handle("/MobileApp/SetBreakPointAPI.ashx", call -> {
            Member member = call.member();
            member.breakpointX = call.intParam("BreakpointX", member.breakpointX);
            member.breakpointY = call.intParam("BreakpointY", member.breakpointY);
            call.replyEncrypted(WebCall.obj("Result", 1, "BreakpointX", member.breakpointX,
                    "BreakpointY", member.breakpointY));
        });
        server.handle("/MobileApp/GetFortuneMoneyInfo.ashx", call -> {
            Member member = call.member();
            call.reply(WebCall.obj("Result", 1, "Point", member.points, "Level", member.vipLevel));
        });
        server.handle("/MobileApp/GetNewHandFirstOrder.ashx", call -> {
            Member member = call.member();
            boolean first = member.passbook.isEmpty();
            call.reply(WebCall.obj("Result", first ? 1 : 0, "ResultMessage", first ? "" : "Not a first order"));
        });
        server.handle("/MobileApp/IsCAPYPuzzleFlag.ashx", call -> {
            call.member();
            call.reply(WebCall.obj("ResultCode", 1, "ResultMessage", ""));
        });
        server.handle("/MobileApp/ExpressionCredit.ashx", call -> {
            Member member = call.member();
            call.reply(WebCall.obj("Result", 1, "Type", call.intParam("Type", 0), "Credit", member.talkCount));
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
    }

    /** EditMemberDetailData's ten fields, in the order it sends them. */
    static final String[] DETAIL_FIELDS = {"NickName", "RealName", "Birthday", "Gender", "Email", "Phone",
            "Address", "Zip", "Avatar", "Note"};

    static JSONObject summary(Member member) {
        return WebCall.obj("MemberID", member.id, "Account", member.account, "NickName", member.nickname,
                "Code", member.code, "ImAccount", member.imAccount, "VipLevel", member.vipLevel,
                "Avatar", member.avatarUrl);
    }

    static JSONObject card(Member member) {
        return WebCall.put(summary(member), "Point", member.points, "Phone", member.phone, "Email", member.email,
                "PushEnable", member.pushEnabled ? 1 : 0, "FriendCount", member.friends.size(),
                "BagCount", member.bag.size());
    }

    /** A member named by MemberID, Code or NickName. */
    private static Member lookup(WebCall call) {
        String value = call.param("Value");
        for (Member other : call.state().members()) {
            if (value.equals(String.valueOf(other.id)) || value.equals(other.code) || value.equals(other.nickname)) {
                return other;
            }
        }
        return null;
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
}
