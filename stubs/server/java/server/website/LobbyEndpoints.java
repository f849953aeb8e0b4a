package server.website;

import org.json.JSONArray;

import server.website.WebsiteState.Game;
import server.website.WebsiteState.Member;

/**
 * Stand-in website: the lobby. Its start data, the game catalogue (WebsiteState.games) with online
 * counts from the logged-in members, zones and rooms, reserved seats, bulletins and ads, game
 * authorisation and the game-server keys.
 */
final class LobbyEndpoints {

    private LobbyEndpoints() {
    }

    static void register(WebsiteServer server) {
        server.handle("/MobileApp/GetLobbyInitData.ashx", call -> {
            Member member = call.member();
            call.reply(WebCall.put(MemberEndpoints.card(member), "Result", 1,
                    "GameCount", call.state().games.size(), "FriendCount", member.friends.size()));
        });
        server.handle("/MobileApp/ElectronicGameListV2.ashx", call ->
                call.reply(MemberEndpoints.page(RecordEndpoints.games(call.state(), 1), call.intParam("PageIndex", 1), 20)));
        server.handle("/MobileApp/GetGameOnlineNum.ashx", call -> {
            JSONArray list = new JSONArray();
            for (String id : call.param("GameIDs").split(",")) {
                Game game = id.trim().isEmpty() ? null : call.state().game(Integer.parseInt(id.trim()));
                if (game != null) {
                    list.put(WebCall.obj("GameID", game.id, "Online", online(call.state(), game)));
                }
            }
            call.reply(WebCall.obj("Result", 1, "List", list));
        });
        server.handle("/MobileApp/GetZoneList.ashx", call -> {
            JSONArray list = new JSONArray();
            for (Game game : call.state().games) {
                list.put(WebCall.obj("ZoneID", game.id, "Name", game.name, "Online", online(call.state(), game)));
            }
            call.reply(list);
        });
        server.handle("/MobileApp/GetRoomInfo.ashx", call -> {
            Game game = call.state().game(call.intParam("RoomID", 0));
            call.reply(game == null ? WebCall.result(0, "No such room")
                    : WebCall.obj("Result", 1, "RoomID", game.id, "Name", game.name, "Online", online(call.state(), game)));
        });
        server.handle("/MobileApp/GetSeatStatus.ashx", call -> {
            JSONArray seats = new JSONArray();
            Game game = call.state().game(call.intParam("RoomID", 0));
            for (int seat = 1; game != null && seat <= 4; seat++) {
                seats.put(WebCall.obj("TableID", call.intParam("TableID", 0), "Seat", seat,
                        "Taken", seat <= online(call.state(), game) ? 1 : 0));
            }
            call.reply(seats);
        });
        server.handle("/MobileApp/GetMemberReserveSeat.ashx", call -> {
            call.member();
            call.reply(new JSONArray());
        });
        server.handle("/MobileApp/GetGameLoadingBulletin.ashx", call -> {
            String bulletin = call.state().settings.get("Bulletin");
            call.reply(WebCall.obj("Result", 1, "Page", call.intParam("Page", 1),
                    "Title", bulletin == null ? "" : bulletin, "Count", bulletin == null ? 0 : 1));
        });
        server.handle("/MobileApp/GetADByPoint.ashx", call -> {
            String ad = call.state().settings.get("Ad." + call.intParam("AdType", 0));
            call.reply(WebCall.obj("Result", 1, "Position", call.intParam("ZoneID", 0),
                    "AdUrl", ad == null ? "" : ad, "List", new JSONArray()));
        });
        server.handle("/MobileApp/ReconnectionAPI.ashx", call -> {
            Member member = call.member();
            call.reply(WebCall.obj("Result", 1, "Sid", member.imAccount, "GameRoomList", new JSONArray()));
        });
        server.handle("/MobileApp/CloseAPI.ashx", call -> {
            call.member();
            int gameId = call.intParam("GameID", -1);
            call.reply(gameId != -1 && call.state().game(gameId) == null
                    ? WebCall.result(0, "No such game") : WebCall.result(1, ""));
        });
        server.handle("/MobileApp/CheckGameAuth.ashx", call -> {
            Member member = call.member();
            call.replyEncrypted(WebCall.obj("Result", member.frozen ? 0 : 1, "Mode", call.intParam("Mode", 0),
                    "Type", call.intParam("Type", 0), "Token", member.token));
        });
        server.handle("/MobileApp/GetEncryptionKey.ashx", call -> {
            Member member = call.member();
            call.replyEncrypted(WebCall.obj("Result", 1, "Key",
                    AccountEndpoints.md5(member.token + call.param("GameID") + call.param("Type"))));
        });
    }

    /** Members logged in now count as online in every game. */
    static int online(WebsiteState state, Game game) {
        int count = game.online;
        for (WebsiteState.Session session : state.sessionsNewestFirst()) {
            if (session.member != null) {
                count++;
            }
        }
        return count;
    }
}
