package server.website;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import server.website.WebsiteState.Member;
import server.website.WebsiteState.Record;

/**
 * Stand-in website: the member file pages (profile, avatar, honor list, correlated accounts,
 * explanation texts) and the chat screens' online status and room closing, computed from
 * WebsiteState.
 */
public final class MemberFileEndpoints {
    private MemberFileEndpoints() {
    }

    static void register(WebsiteServer server) {
        server.handle("/MobileApp/GetCopyWriting.ashx", call -> {
            // The site's explanation texts are settings named "CopyWriting." + key ("Level", "Bet", ...).
            String text = call.state().settings.get("CopyWriting." + call.param("Type"));
            call.reply(text == null ? WebCall.result(0, "No such text")
                    : WebCall.put(WebCall.result(1, ""), "Content", text));
        });
        server.handle("/MobileApp/GetProfile.ashx", call -> {
            Member m = call.member();
            call.reply(WebCall.put(WebCall.result(1, ""), "Account", m.account, "NickName", m.nickname,
                    "Referral", m.code, "Level", m.level, "AvatarUrl", m.avatarUrl, "Birthday", detail(m, "Birthday"),
                    "Address", detail(m, "Address"), "Status", MemberEndpoints.online(call.state(), m) ? "1" : "0",
                    "Tel", m.phone, "Description", ""));
        });
        server.handle("/MobileApp/UploadPhoto.ashx", call -> {
            Member m = call.member();
            String path = call.param("FileName");
            if (!path.toLowerCase().matches(".+\\.(jpg|jpeg|png)")) {
                call.reply(WebCall.obj("Result", 2, "UploadTime", "not a picture"));
                return;
            }
            m.avatarUrl = path;
            call.reply(WebCall.obj("Result", 0, "UploadTime", TIME.format(new Date())));
        });
        server.handle("/MobileApp/GetMemberHonorList.ashx", call -> {
            Member m = call.member();
            List<Record> wins = new ArrayList<>();
            List<Record> rates = new ArrayList<>();
            synchronized (call.state()) {
                for (Record r : m.records) {
                    if (r.win > r.bet && r.bet > 0) {
                        wins.add(r);
                        rates.add(r);
                    }
                }
            }
            wins.sort((a, b) -> Double.compare(b.win - b.bet, a.win - a.bet));
            rates.sort((a, b) -> Double.compare(b.win / b.bet, a.win / a.bet));
            call.reply(WebCall.put(WebCall.result(1, ""), "WinList", honors(call.state(), wins),
                    "RateList", honors(call.state(), rates)));
        });
        server.handle("/MobileApp/CorrelateAccount.ashx", call -> {
            Member m = call.member();
            boolean joined = false;
            for (Member other : call.state().members()) {
                joined |= other.group.contains(m);
            }
            // Shown to members with a bound phone; a joined account can't add others, and a
            // member below VIP 1 can't either.
            int level = joined ? 3 : m.vipLevel < 1 ? 2 : 1;
            call.reply(WebCall.put(WebCall.result(1, ""), "Show", !m.phone.isEmpty(), "MergeLevel", level));
        });
        server.handle("/MobileApp/GetOnlineStatus.ashx", call -> {
            call.member();
            JSONArray ids = new JSONArray(call.param("MemberIDs").isEmpty() ? "[]" : call.param("MemberIDs"));
            JSONArray items = new JSONArray();
            for (int i = 0; i < ids.length(); i++) {
                Member other = call.state().member(ids.getInt(i));
                boolean online = other != null && MemberEndpoints.online(call.state(), other);
                items.put(WebCall.obj("MemberID", ids.getInt(i), "Online", online ? 1 : 0));
            }
            call.reply(WebCall.put(WebCall.result(1, ""), "Items", items));
        });
        server.handle("/MobileApp/QuitRoom.ashx", call -> {
            Member m = call.member();
            String room = call.param("RoomJid");
            String id = room.contains("@") ? room.substring(0, room.indexOf('@')) : room;
            // a channel the website keeps, or a group room the member owns on the chat server, closed for its members;
            // else the member leaves the group room
            boolean closed = call.state().rooms.remove(id) != null | call.state().closeChatRoom.test(room, m.imAccount)
                    || call.state().leaveChatRoom.test(room, m.imAccount);
            call.reply(closed ? WebCall.result(1, "") : WebCall.result(0, "No such room"));
        });
    }

    private static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    private static String detail(Member m, String field) {
        for (int i = 0; i < MemberEndpoints.DETAIL_FIELDS.length; i++) {
            if (MemberEndpoints.DETAIL_FIELDS[i].equals(field)) {
                return m.details[i] == null ? "" : m.details[i];
            }
        }
        return "";
    }

    /** The ten best of the records, as the honor list shows them. */
    private static JSONArray honors(WebsiteState state, List<Record> records) {
        JSONArray list = new JSONArray();
        for (int i = 0; i < records.size() && i < 10; i++) {
            Record r = records.get(i);
            WebsiteState.Game game = state.game(r.gameId);
            JSONObject row = WebCall.obj("GameID", r.gameId, "GameName", game == null ? "" : game.name,
                    "WinAmount", (long) (r.win - r.bet), "BetAmount", (long) r.bet,
                    "DateTime", TIME.format(new Date(r.time)), "VideoUrl", "");
            list.put(row);
        }
        return list;
    }
}
