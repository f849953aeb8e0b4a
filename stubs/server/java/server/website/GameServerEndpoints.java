package server.website;

import server.website.WebsiteState.Game;
import server.website.WebsiteState.Member;
import server.website.WebsiteState.Record;

/**
 * Stand-in for the game server a native game module plays its rounds on: the address, port and path
 * GetGroup.ashx hands the lobby (the website's own port unless "GamePort" is set), one path per game
 * of the catalogue, "/game/<gameId>". A round is a form post of the member's key for the game and
 * room (GetGroup's MemberKey), the room and the bet; every second round a member plays in a game wins
 * twice the bet (counted from the member's records), the rest lose it. The round changes the member's
 * points (a passbook line) and is kept in the member's records; the member is then in the room (seat 1) with a
 * reconnect token until the game posts Leave=1. Replies {Code, Message, Bet, Win, Credit, UniqueID}: Code 1 played
 * (or left), 0 refused (an unknown key, a bet the points do not cover).
 */
final class GameServerEndpoints {

    private GameServerEndpoints() {
    }

    static void register(WebsiteServer server) {
        for (Game game : server.state().games) {
            server.handle("/game/" + game.id, call -> play(call, game));
        }
    }

    private static void play(WebCall call, Game game) throws Exception {
        WebsiteState state = call.state();
        int groupId = call.intParam("GroupID", 0);
        int bet = call.intParam("Bet", 0);
        Member member = null;
        for (Member candidate : state.members()) {
            if (call.param("MemberKey").equals(GameMenuEndpoints.memberKey(candidate, game.id, groupId))) {
                member = candidate;
            }
        }
        if (member != null && "1".equals(call.param("Leave"))) {
            member.roomGameId = 0;
            member.roomToken = "";
            call.reply(WebCall.result(1, ""));
            return;
        }
        if (member == null || bet <= 0 || bet > member.points) {
            call.reply(WebCall.put(WebCall.result(0, member == null ? "Unknown member key" : "Not enough points"),
                    "Bet", bet, "Win", 0, "Credit", member == null ? 0 : member.points));
            return;
        }
        synchronized (state) {
            int played = 0;
            for (Record record : member.records) {
                played += record.gameId == game.id ? 1 : 0;
            }
            double win = played % 2 == 1 ? bet * 2 : 0;
            state.addPoints(member, win - bet, game.name);
            member.records.add(new Record(System.currentTimeMillis(), game.id, bet, win));
            JackpotEndpoints.round(state, game, bet); // the jackpot pools take their share of the bet
            RecordEndpoints.pushRound(state, member);
            member.roomGameId = game.id;
            member.roomGroupId = groupId;
            member.roomSeat = 1;
            member.roomToken = AccountEndpoints.md5(member.token + game.id + "_" + groupId + "_" + member.records.size());
            call.reply(WebCall.put(WebCall.result(1, ""), "Bet", bet, "Win", win, "Credit", member.points,
                    "UniqueID", member.roomToken));
        }
    }
}
