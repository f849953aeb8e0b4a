package server.website;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import server.website.WebsiteState.Game;
import server.website.WebsiteState.Member;
import server.website.WebsiteState.Record;

/**
 * Stand-in website: game records and ranks, computed from the members' finished rounds
 * (WebsiteState.Member.records, added by the game stand-in or a test).
 */
final class RecordEndpoints {

    private RecordEndpoints() {
    }

    static void register(WebsiteServer server) {
        server.handle("/MobileApp/GameRecord.ashx", call -> {
            Member member = call.member();
            int gameId = call.intParam("GameID", 0);
            // GameTypeID: 2 (the game details' PointType) or none (the games tab) asks for every game's rounds; the scratch
            // tab sends its list's GameTypeID (0 on its "All games") and gets the scratch games' rounds only
            boolean scratch = call.intParam("GameTypeID", 2) != 2;
            // days ("2026-12-15") or times ("2026/12/15 00:00:00", as the records tab asks), either separator
            String begin = call.param("BeginDate").replace('/', '-');
            String end = call.param("EndDate").replace('/', '-');
            JSONArray rows = new JSONArray();
            synchronized (call.state()) {
                for (Record record : member.records) {
                    String date = (begin.length() > 10 || end.length() > 10 ? TIME : DAY).format(new Date(record.time));
                    Game game = call.state().game(record.gameId);
                    if ((gameId == 0 || record.gameId == gameId) && (!scratch || game != null && game.kind == SCRATCH)
                            && (begin.isEmpty() || date.compareTo(begin) >= 0) && (end.isEmpty() || date.compareTo(end) <= 0)) {
                        rows.put(WebCall.put(record(call.state(), record), "No", rows.length() + 1,
                                "Time", TIME.format(new Date(record.time))));
                    }
                }
            }
            int count = call.intParam("RowCount", 30);
            // PageIndex counts pages of RowCount rows from 1, after StartRow.
            int start = call.intParam("StartRow", 0) + Math.max(0, call.intParam("PageIndex", 1) - 1) * count;
            JSONArray page = new JSONArray();
            for (int i = start; i < rows.length() && i < start + count; i++) {
                page.put(rows.get(i));
            }
            call.reply(WebCall.obj("Code", 1, "Records", page));
        });
        server.handle("/MobileApp/GetGameListforRecord.ashx", call -> call.reply(played(call, 0)));
        server.handle("/MobileApp/GetGameListforGameRecord.ashx", call -> call.reply(played(call, call.intParam("RecordType", 0))));
        server.handle("/MobileApp/GetScratchGameList.ashx", call -> {
            JSONArray list = new JSONArray();
            for (Game game : call.state().games) {
                if (game.kind == SCRATCH) {
                    list.put(WebCall.obj("ID", game.id, "Name", game.name, "GameTypeID", game.kind));
                }
            }
            call.reply(list);
        });
        server.handle("/MobileApp/RankList.ashx", call -> {
            // every rank type lists the members by winnings, in the game asked for (0: all games)
            call.reply(rank(call.state(), call.intParam("GameID", 0)));
        });
        server.handle("/Mvc/api/News/GetHallOfFameLogRank", call -> call.reply(rank(call.state(), 0)));
        server.handle("/MobileApp/GetUploadHallOfFameLogRule.ashx", call -> call.reply(WebCall.obj(
                "ResultCode", 1, "Data", WebCall.obj("BetRule", 10, "WinRateRule", 10, "ResultMsg", ""))));
        server.handle("/MobileApp/GetRankActivityGameList.ashx", call -> {
            JSONArray list = new JSONArray();
            for (Game game : call.state().games) {
                if (rank(call.state(), game.id).length() > 0) {
                    list.put(WebCall.obj("GameID", game.id, "Url", call.baseUrl() + "/Rank/" + game.id));
                }
            }
            call.reply(WebCall.put(WebCall.result(1, ""), "Items", list));
        });
        server.handle("/MobileApp/GetFishKingEX1WL.ashx", call -> {
            double pool = 0;
            for (Member member : call.state().members()) {
                for (Record record : member.records) {
                    if (record.gameId == FISHING) {
                        pool += record.bet / 100;
                    }
                }
            }
            call.reply(WebCall.put(WebCall.result(1, ""), "Level1", String.valueOf((long) pool),
                    "Level2", String.valueOf((long) (pool * 2)), "Level3", String.valueOf((long) (pool * 5))));
        });
        server.handle("/MobileApp/GetArcadeFishingEventRank.ashx", call -> call.reply(WebCall.put(
                WebCall.result(1, ""), "Rank", rank(call.state(), FISHING))));
    }

    static final int FISHING = 2;
    static final int SCRATCH = 3;
    private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd");
    private static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    static JSONObject record(WebsiteState state, Record record) {
        Game game = state.game(record.gameId);
        return WebCall.obj("Date", DAY.format(new Date(record.time)), "GameID", record.gameId,
                "GameName", game == null ? "" : game.name, "Bet", (long) record.bet, "Point", (long) (record.win - record.bet));
    }

    /** The games (of a kind, or all for 0) the member has records of. */
    static JSONArray played(WebCall call, int kind) {
        Member member = call.member();
        JSONArray list = new JSONArray();
        for (Game game : call.state().games) {
            boolean played = false;
            for (Record record : member.records) {
                played |= record.gameId == game.id;
            }
            if (played && (kind == 0 || game.kind == kind)) {
                list.put(WebCall.obj("GameID", game.id, "GameName", game.name, "GameType", game.kind));
            }
        }
        return list;
    }

    /**
     * A round the member just played on a game server (its last record): the member's first round in the game puts it on the
     * game's rank list (a game with one has its rank mark: GetRankActivityGameList.ashx), a win in the marquee list. Each
     * member's lobby is told with its next heartbeat: 1009 reloads the rank marks, 1002 carries the marquee list.
     */
    static void pushRound(WebsiteState state, Member player) {
        Record round = player.records.get(player.records.size() - 1);
        int rounds = 0;
        for (Record record : player.records) {
            rounds += record.gameId == round.gameId ? 1 : 0;
        }
        JSONArray marquee = round.win > 0 ? MarqueeEndpoints.list(state) : null;
        for (Member member : state.members()) {
            if (rounds == 1) {
                state.push(member, 1009, WebCall.obj("GameID", round.gameId));
            }
            if (marquee != null) {
                state.push(member, 1002, marquee);
            }
        }
    }

    /** Members by winnings (in one game, or all games for 0), best first. */
    static JSONArray rank(WebsiteState state, int gameId) {
        List<Object[]> totals = new ArrayList<>();
        for (Member member : state.members()) {
            double won = 0;
            boolean played = false;
            for (Record record : member.records) {
                if (gameId == 0 || record.gameId == gameId) {
                    won += record.win - record.bet;
                    played = true;
                }
            }
            if (played) {
                totals.add(new Object[]{member, won});
            }
        }
        totals.sort((a, b) -> Double.compare((Double) b[1], (Double) a[1]));
        JSONArray rows = new JSONArray();
        for (int i = 0; i < totals.size(); i++) {
            Member member = (Member) totals.get(i)[0];
            Game game = state.game(gameId);
            rows.put(WebCall.obj("Rank", i + 1, "MemberID", member.id, "NickName", member.nickname,
                    "GameName", game == null ? "" : game.name, "Value", (long) (double) (Double) totals.get(i)[1],
                    "VipLevel", member.vipLevel));
        }
        return rows;
    }
}
