package server.website;

import org.json.JSONArray;
import org.json.JSONObject;

import server.website.WebsiteState.Friend;
import server.website.WebsiteState.Member;

/**
 * Stand-in website: friends and blacklist (a friend of category 2), imported friend lists, chat
 * counters and private messages.
 */
final class FriendEndpoints {

    static final int CATEGORY_FRIEND = 1;
    static final int CATEGORY_BLACKLIST = 2;

    private FriendEndpoints() {
    }

    static void register(WebsiteServer server) {
        server.handle("/MobileApp/AddFriend.ashx", call -> {
            Member member = call.member();
            Member other = call.state().member(call.intParam("FriendID", 0));
            int category = call.intParam("Category", CATEGORY_FRIEND);
            if (other == null || other == member) {
                call.replyEncrypted(WebCall.obj("Result", 0, "ResultMessage", "No such member"));
                return;
            }
            Friend friend = member.friends.get(other.id);
            if (friend != null && friend.category == category) {
                call.replyEncrypted(WebCall.put(contact(other, friend), "Result", 2, "ResultMessage", "Already added"));
                return;
            }
            friend = new Friend(other.id, category, call.param("Greeting"));
            member.friends.put(other.id, friend);
            if (category == CATEGORY_BLACKLIST) {
                other.friends.remove(member.id);
            }
            call.replyEncrypted(WebCall.put(contact(other, friend), "Result", 1, "ResultMessage", ""));
        });
        server.handle("/MobileApp/DeleteFriend.ashx", call -> {
            Member member = call.member();
            String sid = call.param("FriendSid");
            Member other = bySid(call.state(), sid);
            Friend friend = other == null ? null : member.friends.get(other.id);
            if (friend == null || friend.category != call.intParam("FriendType", friend.category)) {
                call.reply(WebCall.obj("ResultCode", 0, "FriendSid", sid));
            } else {
                member.friends.remove(other.id);
                call.reply(WebCall.obj("ResultCode", 1, "FriendSid", sid));
            }
        });
        server.handle("/MobileApp/GetFriendList.ashx", call -> {
            Member member = call.member();
            JSONArray list = new JSONArray();
            for (Friend friend : member.friends.values()) {
                list.put(contact(call.state().member(friend.memberId), friend));
            }
            call.reply(list);
        });
        server.handle("/MobileApp/ImportFriendList.ashx", call -> {
            Member member = call.member();
            int added = 0;
            for (String name : call.param("FriendList").split(",")) {
                Member other = call.state().find(name.trim());
                if (other != null && other != member && !member.friends.containsKey(other.id)) {
                    member.friends.put(other.id, new Friend(other.id, CATEGORY_FRIEND, ""));
                    added++;
                }
            }
            call.reply(WebCall.obj("ResultCode", added > 0 ? 1 : 0, "ResultMessage", added + " friends added"));
        });
        server.handle("/MobileApp/UpdateChat.ashx", call -> {
            Member member = call.member();
            member.talkCount++;
            call.replyEncrypted(WebCall.obj("Result", 1, "SessionID", call.param("SessionID"),
                    "Message", call.param("Message"), "MessageType", call.intParam("MessageType", 0),
                    "TalkCount", member.talkCount));
        });
        server.handle("/api/Message/PrivateMessage", call -> {
            Member member = call.member();
            call.state().inbox.add(call.form());
            call.reply(WebCall.obj("Result", 1, "ResultMessage", "", "SenderID", member.id));
        });
    }

    static JSONObject contact(Member other, Friend friend) {
        return WebCall.put(MemberEndpoints.summary(other), "Sid", other.imAccount, "Category", friend.category,
                "State", friend.state, "Greeting", friend.greeting);
    }

    static Member bySid(WebsiteState state, String sid) {
        for (Member other : state.members()) {
            if (other.imAccount.equals(sid)) {
                return other;
            }
        }
        return null;
    }
}
