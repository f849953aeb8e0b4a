package server.website;

import org.json.JSONArray;

import server.website.WebsiteState.Game;
import server.website.WebsiteState.Member;

/**
 * Stand-in website: the game menu and joining a game. The 08-night events ("Night08.<gameId>" =
 * "status,endTime" in WebsiteState.settings), the games closed to members below a VIP level
 * ("MenuVip.<gameId>" = level), the VIP notice page ("VipNotifyUrl", shown to VIP members) and
 * the game server of a group (GetGroup: keys made from the member's token; the website's own port, where
 * GameServerEndpoints plays the rounds, unless "GamePort" is set) and the small games
 * ("SmallGame.<activityId>" = "gameId,title,bonusAmount,endTime"). The rooms of a battle hall (a type-8
 * game's group) go out with the heartbeat's pushes: open (1024, StatusID 3) and their terms (1006, the
 * game's state text, "HallRoom.<gameId>.<groupId>" in WebsiteState.settings); so does the lobby schedule of a
 * join that did not end (1013, its reconnect token), which ReconnectionAPI lists.
 */
public final class GameMenuEndpoints {
    private GameMenuEndpoints() {
    }

    /**
     * The pushes of the battle halls' rooms: each type-8 game's room open, and its state text when the site has one;
     * the room of the member's join that did not end, with its reconnect token (1013, the lobby schedule).
     */
    static void hallPushes(WebsiteState state, Member member, JSONArray pushes) {
        if (!member.roomToken.isEmpty()) {
            pushes.put(WebCall.obj("Cmd", 1013, "Data", WebCall.obj("MemberID", member.id, "Token", member.roomToken,
                    "LobbyDuration", 0)));
        }
        JSONArray rooms = new JSONArray();
        for (Game game : state.games) {
            if (game.type == 8) {
                rooms.put(WebCall.obj("GameID", game.id, "GroupID", game.group, "StatusID", 3));
                String terms = state.settings.get("HallRoom." + game.id + "." + game.group);
                if (terms != null) {
                    pushes.put(WebCall.obj("Cmd", 1006, "Data", WebCall.obj("GameID", game.id, "GroupID", game.group,
                            "State", terms)));
                }
            }
        }
        pushes.put(WebCall.obj("Cmd", 1024, "Data", rooms));
    }

    /** The member's key for a game's room, as GetGroup hands it on: the game server knows the member by it. */
    static String memberKey(Member member, int gameId, int groupId) {
        return AccountEndpoints.md5(member.token + gameId + "_" + groupId);
    }

    public static void register(WebsiteServer server) {
        server.handle("/MobileApp/Night08.ashx", call -> {
            JSONArray items = new JSONArray();
            for (Game game : call.state().games) {
                String event = call.state().settings.get("Night08." + game.id);
                if (event != null) {
                    String[] parts = event.split(",");
                    items.put(WebCall.obj("GameID", game.id, "GameName", game.name,
                            "Status", Integer.parseInt(parts[0]), "EndTime", Long.parseLong(parts[1])));
                }
            }
            call.reply(WebCall.put(WebCall.result(1, ""), "ServerTime", System.currentTimeMillis() / 1000,
                    "Items", items));
        });
        server.handle("/MobileApp/GetGameMenuStatus.ashx", call -> {
            Member member = call.member();
            JSONArray games = new JSONArray();
            for (Game game : call.state().games) {
                String level = call.state().settings.get("MenuVip." + game.id);
                boolean open = level == null || member.vipLevel >= Integer.parseInt(level);
                games.put(WebCall.obj("GameID", game.id, "Status", open ? 1 : 0));
            }
            call.reply(WebCall.put(WebCall.result(1, ""), "Games", games));
        });
        server.handle("/MobileApp/VipNotify.ashx", call -> {
            Member member = call.member();
            String url = call.state().settings.get("VipNotifyUrl");
            boolean show = url != null && member.vipLevel > 0;
            call.reply(WebCall.put(WebCall.result(show ? 1 : 0, ""), "Url", show ? url : ""));
        });
        server.handle("/MobileApp/GetGroup.ashx", call -> {
            Member member = call.member();
            int gameId = call.intParam("GameID", 0);
            int groupId = call.intParam("GroupID", 0);
            if (call.state().game(gameId) == null) {
                call.reply(WebCall.result(0, "No such game"));
                return;
            }
            if (member.frozen) {
                call.reply(WebCall.result(0, "The account is frozen"));
                return;
            }
            String port = call.state().settings.get("GamePort");
            call.reply(WebCall.put(WebCall.result(1, ""),
                    "MemberKey", memberKey(member, gameId, groupId),
                    "ServerID", groupId,
                    "ServerAddress", "127.0.0.1",
                    "ServerPath", "/game/" + gameId,
                    "GameKey", AccountEndpoints.md5(String.valueOf(gameId)),
                    "Port", Integer.parseInt(port == null ? call.baseUrl().replaceFirst(".*:", "") : port)));
        });
        server.handle("/MobileApp/GetSmallGameInfo.ashx", call -> {
            call.member();
            // "SmallGame.<activityId>" = "gameId,title,bonusAmount,endTime": the activity's game,
            // name, pool and end; everyone logged in takes part.
            String activity = call.state().settings.get("SmallGame." + call.intParam("ActivityID", 0));
            JSONArray items = new JSONArray();
            if (activity != null) {
                String[] parts = activity.split(",", 4);
                int joined = 0;
                for (WebsiteState.Session session : call.state().sessionsNewestFirst()) {
                    joined += session.member == null ? 0 : 1;
                }
                items.put(WebCall.obj("Code", 1, "Title", parts[1], "GameID", Integer.parseInt(parts[0]),
                        "JoinCount", joined, "BonusAmount", Long.parseLong(parts[2]), "EndTime", parts[3]));
            }
            call.reply(WebCall.put(WebCall.result(activity == null ? 0 : 1, activity == null ? "No such activity" : ""),
                    "Items", items));
        });
    }
}
