package server.website;

import org.json.JSONArray;
import org.json.JSONObject;

import server.website.WebsiteState.Game;
import server.website.WebsiteState.Member;

/**
 * Stand-in website: the lobby. The game catalogue (WebsiteState.games) with online counts from the
 * logged-in members, seats, reserved seats, bulletins and ads, game authorisation and the
 * game-server keys.
 */
final class LobbyEndpoints {

    private LobbyEndpoints() {
    }

    static void register(WebsiteServer server) {
        server.handle("/MobileApp/ElectronicGameListV2.ashx", call -> {
            JSONArray list = new JSONArray();
            for (Game game : call.state().games) {
                if (game.kind == ELECTRONIC) {
                    list.put(WebCall.obj("GameID", game.id, "GameName", game.name));
                }
            }
            call.reply(MemberEndpoints.page(list, call.intParam("PageIndex", 1), 20));
        });
        server.handle("/MobileApp/GetGameOnlineNum.ashx", call -> {
            JSONArray asked = new JSONArray(call.param("Games").isEmpty() ? "[]" : call.param("Games"));
            JSONArray list = new JSONArray();
            for (int i = 0; i < asked.length(); i++) {
                JSONObject item = asked.getJSONObject(i);
                Game game = call.state().game(item.optInt("GameID"));
                list.put(WebCall.put(new JSONObject(item.toString()), "Count",
                        String.valueOf(game == null ? 0 : online(call.state(), game))));
            }
            call.reply(WebCall.put(WebCall.result(1, ""), "Items", list));
        });
        server.handle("/MobileApp/GetSeatStatus.ashx", call -> {
            JSONArray seats = new JSONArray();
            Game game = call.state().game(call.intParam("RoomID", 0));
            int taken = game == null ? 0 : online(call.state(), game);
            for (int seat = 1; game != null && seat <= SEATS; seat++) {
                seats.put(WebCall.obj("SeatID", seat, "Status", seat <= taken ? 1 : 0, "MemberID", 0, "NickName", ""));
            }
            call.reply(seats);
        });
        // The push channel's seat-state query (command 108): the game's seats taken, as SendBuffer.
        server.handle("/MobileApp/PushCommand.ashx", call -> {
            JSONObject asked = new JSONObject(call.param("Data").isEmpty() ? "{}" : call.param("Data"));
            Game game = call.state().game(asked.optInt("GameID"));
            int taken = game == null ? 0 : online(call.state(), game);
            JSONObject seats = WebCall.obj("Taken", taken, "Seats", SEATS);
            call.reply(WebCall.obj("Cmd", call.intParam("Cmd", 0), "Data", WebCall.obj("GameID", asked.optInt("GameID"),
                    "GroupID", asked.optInt("GroupID"), "SendBuffer", seats.toString())));
        });
        server.handle("/MobileApp/GetMemberReserveSeat.ashx", call -> call.reply(reservedSeats(call.state(), call.member())));
        server.handle("/MobileApp/GetGameLoadingBulletin.ashx", call -> {
            String bulletin = call.state().settings.get("Bulletin");
            call.reply(WebCall.obj("ID", bulletin == null ? 0 : 1, "Title", bulletin == null ? "" : bulletin,
                    "Content", bulletin == null ? "" : bulletin, "ImageUrl", ""));
        });
        server.handle("/MobileApp/GetADByPoint.ashx", call -> {
            String ad = call.state().settings.get("Ad." + call.intParam("AdType", 0));
            JSONArray items = new JSONArray();
            for (Game game : call.state().games) {
                if (ad != null) {
                    items.put(WebCall.obj("GameID", game.id, "GroupID", 0, "IconPath", ""));
                }
            }
            call.reply(WebCall.obj("Position", call.intParam("ZoneID", 0), "AdUrl", ad == null ? "" : ad, "Items", items));
        });
        server.handle("/MobileApp/ReconnectionAPI.ashx", call -> {
            Member member = call.member();
            // the room of a join that did not end (GameServerEndpoints)
            JSONArray rooms = new JSONArray();
            Game game = call.state().game(member.roomGameId);
            if (game != null) {
                rooms.put(WebCall.obj("GameID", game.id, "GameName", game.name, "GroupID", member.roomGroupId,
                        "SeatNumber", member.roomSeat));
            }
            call.reply(WebCall.obj("Code", 1, "Sid", member.imAccount, "GameRoomList", rooms));
        });
        server.handle("/MobileApp/CloseAPI.ashx", call -> {
            call.member();
            int gameId = call.intParam("GameID", -1);
            call.reply(gameId != -1 && call.state().game(gameId) == null
                    ? WebCall.result(0, "No such game") : WebCall.result(1, ""));
        });
        server.handle("/MobileApp/CheckGameAuth.ashx", call -> {
            Member member = call.member();
            call.replyEncrypted(member.frozen ? WebCall.result(0, "The account is frozen") : WebCall.result(1, ""));
        });
        server.handle("/MobileApp/GetEncryptionKey.ashx", call -> {
            Member member = call.member();
            call.replyEncrypted(WebCall.obj("Key",
                    AccountEndpoints.md5(member.token + call.param("Type") + call.param("SubType"))));
        });
        server.handle("/MobileApp/GetAuthKey.ashx", call -> {
            Member member = call.member();
            call.reply(WebCall.put(WebCall.result(1, ""), "AuthKey", AccountEndpoints.md5(member.token + member.id),
                    "Address", call.baseUrl()));
        });
        server.handle("/MobileApp/AgGameVideoCheck.ashx", call -> {
            Member member = call.member();
            call.reply(WebCall.put(WebCall.result(member.vipLevel > 0 ? 1 : 0, ""), "VideoUrl", ""));
        });
    }

    /** The member's seats kept now, each with the time left (ms), as GetMemberReserveSeat and push 1027 send them. */
    static JSONArray reservedSeats(WebsiteState state, Member member) {
        JSONArray list = new JSONArray();
        synchronized (state) {
            for (WebsiteState.Seat seat : member.seats) {
                long left = seat.until - state.phoneClock.getAsLong();
                Game game = state.game(seat.gameId);
                if (left > 0) {
                    list.put(WebCall.obj("GameID", seat.gameId, "GameName", game == null ? "" : game.name,
                            "GroupID", seat.groupId, "SeatNumber", seat.number, "RemainTime", left));
                }
            }
        }
        return list;
    }

    static final int ELECTRONIC = 1;
    static final int SEATS = 4;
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
