package server.website;

import org.json.JSONArray;
import org.json.JSONObject;

import server.website.WebsiteState.Friend;
import server.website.WebsiteState.Member;

/**
 * Stand-in website: friends and blacklist (a friend of category 2), imported friend lists, chat
 * messages, private messages and chat rooms.
 */
final class FriendEndpoints {

    static final int CATEGORY_FRIEND = 1;
    static final int CATEGORY_BLACKLIST = 2;

    private FriendEndpoints() {
    }

    static void register(WebsiteServer server) {
        server.handle("/MobileApp/AddFriend.ashx", call -> {
            // The app sends the kind (1 friend, 2 blacklist), a state and the member's sid; Code 0 is done,
            // 3 already on the blacklist, anything else a failure.
            Member member = call.member();
            Member other = bySid(call.state(), call.param("FriendSid"));
            int category = call.intParam("FriendType", CATEGORY_FRIEND);
            if (other == null || other == member) {
                call.replyEncrypted(WebCall.result(1, "No such member"));
                return;
            }
            Friend friend = member.friends.get(other.id);
            if (friend != null && friend.category == category) {
                call.replyEncrypted(WebCall.put(WebCall.result(category == CATEGORY_BLACKLIST ? 3 : 2, "Already added"),
                        "Friend", contact(other, friend)));
                return;
            }
            friend = new Friend(other.id, category, "");
            member.friends.put(other.id, friend);
            if (category == CATEGORY_BLACKLIST) {
                other.friends.remove(member.id);
            }
            call.replyEncrypted(WebCall.put(WebCall.result(0, ""), "Friend", contact(other, friend)));
        });
        server.handle("/MobileApp/DeleteFriend.ashx", call -> {
            // ResultCode 0 is the friend (or blacklisted member) removed.
            Member member = call.member();
            String sid = call.param("FriendSid");
            Member other = bySid(call.state(), sid);
            Friend friend = other == null ? null : member.friends.get(other.id);
            if (friend == null || friend.category != call.intParam("FriendType", friend.category)) {
                call.reply(WebCall.obj("ResultCode", 1, "FriendSid", sid));
            } else {
                member.friends.remove(other.id);
                call.reply(WebCall.obj("ResultCode", 0, "FriendSid", sid));
            }
        });
        server.handle("/MobileApp/GetFriendList.ashx", call -> {
            Member member = call.member();
            int category = call.intParam("Category", CATEGORY_FRIEND);
            JSONArray list = new JSONArray();
            for (Friend friend : member.friends.values()) {
                if (friend.category == category) {
                    list.put(contact(call.state().member(friend.memberId), friend));
                }
            }
            call.reply(list);
        });
        server.handle("/MobileApp/ImportFriendList.ashx", call -> {
            Member member = call.member();
            JSONArray entries = new JSONArray(call.param("Friends").isEmpty() ? "[]" : call.param("Friends"));
            int added = 0;
            for (int i = 0; i < entries.length(); i++) {
                String phone = entries.getJSONObject(i).optString("Phone");
                for (Member other : call.state().members()) {
                    if (other != member && !phone.isEmpty() && phone.equals(other.phone)
                            && !member.friends.containsKey(other.id)) {
                        member.friends.put(other.id, new Friend(other.id, CATEGORY_FRIEND, ""));
                        added++;
                    }
                }
            }
            // Code 0 is the import done (the app then reloads the friend list), whatever it added.
            call.reply(WebCall.result(0, added + " friends added"));
        });
        server.handle("/MobileApp/UpdateChat.ashx", call -> {
            Member member = call.member();
            member.talkCount++;
            call.state().inbox.add(call.form());
            call.replyEncrypted(WebCall.put(WebCall.result(1, ""), "MessageID",
                    call.param("SessionID") + "-" + call.state().inbox.size(), "Time", System.currentTimeMillis()));
        });
        server.handle("/MobileApp/SendCSContact.ashx", call -> {
            // a message to customer service: kept for its staff; Code 1 is received
            call.member();
            if (call.param("Content").isBlank() || !call.param("Email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                call.reply(WebCall.result(0, "A message and an e-mail address are needed"));
                return;
            }
            call.state().inbox.add(call.form());
            call.reply(WebCall.result(1, ""));
        });
        server.handle("/api/Message/PrivateMessage", call -> {
            call.member();
            JSONArray messages = new JSONArray(call.param("Messages").isEmpty() ? "[]" : call.param("Messages"));
            for (int i = 0; i < messages.length(); i++) {
                call.state().inbox.add(java.util.Collections.singletonMap("PrivateMessage", messages.get(i).toString()));
            }
            call.reply(WebCall.result(messages.length() > 0 ? 1 : 0, ""));
        });
        server.handle("/MobileApp/GetRoomInfo.ashx", call -> {
            String id = call.param("RoomID");
            String name = call.state().rooms.get(id);
            // else a group room on the chat server (a push from it names its jid): its subject and the members in it
            java.util.List<String> group = name == null ? call.state().chatRoomInfo.apply(id) : null;
            if (name == null && group == null) {
                call.reply(WebCall.result(0, "No such room"));
                return;
            }
            JSONArray members = new JSONArray();
            for (Member other : call.state().members()) {
                if (group == null ? MemberEndpoints.online(call.state(), other) : group.subList(1, group.size()).contains(other.imAccount)) {
                    members.put(String.valueOf(other.id));
                }
            }
            name = group == null ? name : group.get(0);
            call.reply(WebCall.obj("RoomID", id, "Name", name, "Subject", name, "AvatarUrl", "", "MemberIDs", members));
        });
    }

    /** A friend as ContactInfo reads it. */
    static JSONObject contact(Member other, Friend friend) {
        return WebCall.obj("FriendID", other.id, "Sid", other.imAccount, "NickName", other.nickname,
                "AvatarUrl", other.avatarUrl, "Category", friend.category, "FriendState", friend.state);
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
