package server.website;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import server.website.WebsiteState.Game;
import server.website.WebsiteState.Member;
import server.website.WebsiteState.Session;

/**
 * Stand-in website: what the app asks for between a login and the lobby (the chat account, the
 * member's settings, chat rooms, maintenance entry, game icons (and each game's picture) and lists, phone binding,
 * recommended games, festival background, gift order), the website connection, and logout.
 * Site-wide values come from WebsiteState.settings ("ImServer", "ImPort", "MaintainIP",
 * "FestivalBgUrl").
 */
final class StartEndpoints {

    private StartEndpoints() {
    }

    static void register(WebsiteServer server) {
        // the tutorial's video (static files, slot 2): a placeholder clip, an MP4 file type box with no frames
        server.handle("/MobileApp/NoviceTeachingVideo.mp4", call -> call.reply("video/mp4",
                new byte[] {0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0}));
        server.handle("/MobileApp/GetIMInfo.ashx", call -> {
            Member member = call.member();
            String imServer = setting(call, "ImServer", "127.0.0.1");
            // the real-time chat's channel: the first room, on the chat server's group service
            String channel = call.state().rooms.keySet().iterator().next() + "@conference." + imServer;
            call.reply(WebCall.put(WebCall.result(1, ""), "ImUserID", member.imAccount, "ImPassword",
                    member.imPassword, "ImServer", imServer, "ImPort", setting(call, "ImPort", "5222"),
                    "ImGroupID", "", "ImChannel", channel, "ImToken", member.token));
        });
        server.handle("/MobileApp/GetSettingInfo.ashx", call -> {
            call.member();
            call.reply(WebCall.put(WebCall.result(1, ""), "LayoutMode", 1, "SoundVolume", 100, "MusicVolume", 100,
                    "TextSize", 1, "Vibration", 1, "AutoSave", 1, "MenuList", new JSONArray()));
        });
        server.handle("/MobileApp/GetChatList.ashx", call -> {
            Member member = call.member();
            JSONArray list = new JSONArray();
            for (String room : call.state().rooms.keySet()) {
                list.put(WebCall.obj("RoomID", room, "Name", call.state().rooms.get(room),
                        "Members", new JSONArray().put(member.imAccount)));
            }
            call.reply(WebCall.put(WebCall.result(1, ""), "List", list));
        });
        server.handle("/MobileApp/GetGroupAvatar.ashx", call -> {
            call.member();
            JSONArray asked = new JSONArray(call.param("Groups").isEmpty() ? "[]" : call.param("Groups"));
            JSONArray list = new JSONArray();
            for (int i = 0; i < asked.length(); i++) {
                JSONObject group = asked.getJSONObject(i);
                JSONArray members = group.optJSONArray("Members");
                JSONArray shown = new JSONArray();
                for (int j = 0; members != null && j < members.length() && j < 4; j++) {
                    shown.put(members.getString(j));
                }
                list.put(WebCall.obj("GroupID", group.optString("GroupID"), "Members", shown));
            }
            call.reply(WebCall.put(WebCall.result(1, ""), "List", list));
        });
        server.handle("/MobileApp/MaintainIPCheck.ashx", call -> {
            call.member();
            call.reply(WebCall.put(WebCall.result(1, ""), "IsMaintainIP", "1".equals(call.state().settings.get("MaintainIP"))));
        });
        server.handle("/MobileApp/GetGameIconDetail.ashx", call -> {
            call.member();
            JSONArray list = new JSONArray();
            List<Game> games = call.state().games;
            for (int i = 0; i < games.size(); i++) {
                Game game = games.get(i);
                // Enabled: the icon is animated (the app plays it in the cell's fish lobby view): the entrance lobbies' (type 15)
                list.put(WebCall.obj("GameID", game.id, "Layout", 1, "Order", game.kind, "Enabled", game.type == 15,
                        "Mode", 0, "Category", 0, "Type", game.type, "Path", path(games, game),
                        "Version", "1"));
            }
            call.reply(WebCall.put(WebCall.result(1, ""), "List", list));
        });
        // each game's picture (static files, slot 2): the placeholder the app ships for it (GameIconMapping.getIconRes),
        // read from the repository; a game module's for the settings' game downloads, a fish lobby game's as its Lottie icon
        for (Game game : server.state().games) {
            java.nio.file.Path picture = java.nio.file.Paths.get("src/main/res/drawable/menu_icon_img_"
                    + game.name.toLowerCase().replace(' ', '_') + ".png");
            if (game.isNative()) {
                server.handle("/Html/UploadFiles/GameMaterials/android/" + game.id + "_0.png",
                        call -> call.reply("image/png", java.nio.file.Files.readAllBytes(picture)));
            }
            if (inLobby(server.state().games, game)) {
                server.handle(path(server.state().games, game), call -> call.reply(lottie(java.nio.file.Files.readAllBytes(picture))));
            }
        }
        server.handle("/MobileApp/GetGameList.ashx", call -> {
            call.member();
            JSONArray all = new JSONArray();
            JSONArray hot = new JSONArray();
            for (Game game : call.state().games) {
                JSONObject entry = WebCall.obj("GameID", game.id, "GameKind", game.group, "GameName", game.name,
                        "OnlineCount", game.online);
                all.put(entry);
                if (game.online > 0) {
                    hot.put(entry);
                }
            }
            call.reply(WebCall.put(WebCall.result(1, ""), "GameList", all, "HotList", hot, "NewList", new JSONArray()));
        });
        server.handle("/MobileApp/GetMobileBindCheck.ashx", call ->
                call.reply(WebCall.result(call.member().phone.isEmpty() ? 0 : 1, "")));
        server.handle("/MobileApp/GetRecommGames.ashx", call -> {
            call.member();
            JSONArray list = new JSONArray();
            for (Game game : call.state().games) {
                if (game.online > 0) {
                    list.put(WebCall.obj("GameID", game.id, "ImageUrl", "/Html/UploadFiles/Recomm/" + game.id + ".png"));
                }
            }
            call.reply(WebCall.put(WebCall.result(1, ""), "List", list));
        });
        server.handle("/MobileApp/GetFestivalBg.ashx", call -> {
            JSONArray list = new JSONArray();
            String url = call.state().settings.get("FestivalBgUrl");
            if (url != null) {
                list.put(WebCall.obj("Platform", "android,ios", "Url", url, "Type", 1, "StartTime", "", "EndTime", ""));
            }
            call.reply(WebCall.put(WebCall.result(1, ""), "List", list));
        });
        server.handle("/MobileApp/CheckRecharge.ashx", call -> {
            Member member = call.member();
            // Status 2: the member has never bought anything (no credited passbook entry).
            boolean bought = false;
            for (WebsiteState.Entry entry : member.passbook) {
                bought |= entry.change > 0;
            }
            call.reply(WebCall.put(WebCall.result(1, ""), "Status", bought ? 1 : 2, "Url", call.baseUrl() + "/GiftOrder",
                    "Domain", call.baseUrl(), "Path", "/Html/UploadFiles/GiftOrder/" + member.id + ".png",
                    "RechargeID", "", "ParingCode", ""));
        });
        server.handle("/MobileApp/ConnectWebsite.ashx", call -> {
            call.member();
            call.reply(WebCall.result(1, ""));
        });
        // The login the last logout ended (its session, its member). The lobby sends the logout once more as it closes,
        // after its own: a logout while no login is newer than that one repeats it (older logins are other phones').
        Object[] ended = {null, null};
        server.handle("/MobileApp/AppLogout.ashx", call -> {
            List<Session> sessions = call.state().sessionsNewestFirst();
            Session live = sessions.stream().filter(session -> session.member != null).findFirst().orElse(null);
            if (ended[0] != null && (live == null || sessions.indexOf(ended[0]) < sessions.indexOf(live))) {
                // the phone's login has ended already: done, and no other phone's login ends
                call.reply(WebCall.put(WebCall.result(1, ""), "MemberID", ((Member) ended[1]).id));
                return;
            }
            Member member = call.member();
            for (Session session : sessions) {
                if (session.member == member) {
                    session.member = null;
                }
            }
            ended[0] = live;
            ended[1] = member;
            member.token = null;
            call.reply(WebCall.put(WebCall.result(1, ""), "MemberID", member.id));
        });
    }

    /** A game played in the entrance lobby (type 15) of its order: FishKingLobbyActivity's cell loads its Path as a Lottie icon. */
    private static boolean inLobby(List<Game> games, Game game) {
        return game.type != 15 && games.stream().anyMatch(lobby -> lobby.type == 15 && lobby.kind == game.kind);
    }

    /** The game's Path: a lobby game's animated icon, another game's web page. */
    private static String path(List<Game> games, Game game) {
        return "/Html/Games/" + game.id + (inLobby(games, game) ? "/icon.json" : "/index.html");
    }

    /** The plainest Lottie animation of a picture: one still frame, one image layer showing the PNG embedded in it. */
    private static JSONObject lottie(byte[] png) throws java.io.IOException {
        java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(png));
        JSONObject still = WebCall.obj("o", WebCall.obj("a", 0, "k", 100), "r", WebCall.obj("a", 0, "k", 0),
                "p", WebCall.obj("a", 0, "k", new JSONArray(List.of(0, 0, 0))), "a", WebCall.obj("a", 0, "k", new JSONArray(List.of(0, 0, 0))),
                "s", WebCall.obj("a", 0, "k", new JSONArray(List.of(100, 100, 100))));
        JSONObject asset = WebCall.obj("id", "picture", "w", image.getWidth(), "h", image.getHeight(), "e", 1, "u", "",
                "p", "data:image/png;base64," + java.util.Base64.getEncoder().encodeToString(png));
        JSONObject layer = WebCall.obj("ty", 2, "ind", 1, "refId", "picture", "ip", 0, "op", 1, "st", 0, "sr", 1, "ks", still);
        return WebCall.obj("v", "5.5.2", "fr", 1, "ip", 0, "op", 1, "w", image.getWidth(), "h", image.getHeight(),
                "assets", new JSONArray().put(asset), "layers", new JSONArray().put(layer));
    }

    private static String setting(WebCall call, String name, String fallback) {
        String value = call.state().settings.get(name);
        return value == null ? fallback : value;
    }
}
