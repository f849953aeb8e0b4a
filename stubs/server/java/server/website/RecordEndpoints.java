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
            String begin = call.param("BeginDate");
            String end = call.param("EndDate");
            SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
            JSONArray rows = new JSONArray();
            synchronized (call.state()) {
                for (Record record : member.records) {
                    String date = day.format(new Date(record.time));
                    if ((gameId == 0 || record.gameId == gameId) && (begin.isEmpty() || date.compareTo(begin) >= 0)
                            && (end.isEmpty() || date.compareTo(end) <= 0)) {
                        rows.put(record(call.state(), record));
                    }
                }
            }
            int start = call.intParam("StartRow", 0);
            int count = call.intParam("RowCount", 30);
            JSONArray page = new JSONArray();
            for (int i = start; i < rows.length() && i < start + count; i++) {
                page.put(rows.get(i));
            }
            call.reply(WebCall.obj("Result", 1, "Total", rows.length(), "List", page));
        });
        server.handle("/MobileApp/GetGameListforRecord.ashx", call -> call.reply(games(call.state(), 0)));
        server.handle("/MobileApp/GetGameListforGameRecord.ashx", call -> call.reply(games(call.state(), call.intParam("Type", 0))));
        server.handle("/MobileApp/GetScratchGameList.ashx", call -> call.reply(games(call.state(), 3)));
        server.handle("/MobileApp/RankList.ashx", call -> {
            JSONArray rows = rank(call.state(), 0);
            JSONArray page = new JSONArray();
            int start = call.intParam("Start", 0);
            for (int i = start; i < rows.length() && i < start + call.intParam("Count", 20); i++) {
                page.put(rows.get(i));
            }
            call.reply(page);
        });
        server.handle("/Mvc/api/News/GetHallOfFameLogRank", call -> call.reply(rank(call.state(), 0)));
        server.handle("/MobileApp/GetUploadHallOfFameLogRule.ashx", call -> call.reply(WebCall.obj(
                "ResultCode", 1, "Data", WebCall.obj("BetRule", 10, "WinRateRule", 10, "ResultMsg", ""))));
        server.handle("/MobileApp/GetRankActivityGameList.ashx", call -> {
            JSONArray list = new JSONArray();
            for (Game game : call.state().games) {
                list.put(WebCall.obj("GameID", game.id, "Name", game.name, "Rank", rank(call.state(), game.id)));
            }
            call.reply(WebCall.obj("Result", 1, "List", list));
        });
        server.handle("/MobileApp/GetFishKingEX1WL.ashx", call -> {
            Member member = call.member();
            double won = 0;
            for (Record record : member.records) {
                if (record.gameId == 2) {
                    won += record.win - record.bet;
                }
            }
            call.reply(WebCall.obj("Result", 1, "WinLose", won, "Level", won <= 0 ? 0 : (int) Math.log10(won) + 1));
        });
    }

    static JSONObject record(WebsiteState state, Record record) {
        Game game = state.game(record.gameId);
        return WebCall.obj("Time", record.time, "GameID", record.gameId, "GameName", game == null ? "" : game.name,
                "Bet", record.bet, "Win", record.win);
    }

    static JSONArray games(WebsiteState state, int kind) {
        JSONArray list = new JSONArray();
        for (Game game : state.games) {
            if (kind == 0 || game.kind == kind) {
                list.put(WebCall.obj("GameID", game.id, "Kind", game.kind, "Name", game.name));
            }
        }
        return list;
    }

    /** Members by winnings (in one game, or all games for 0), best first. */
    static JSONArray rank(WebsiteState state, int gameId) {
        List<Object[]> totals = new ArrayList<>();
        for (Member member : state.members()) {
            double won = 0;
            for (Record record : member.records) {
                if (gameId == 0 || record.gameId == gameId) {
                    won += record.win - record.bet;
                }
            }
            if (!member.records.isEmpty()) {
                totals.add(new Object[]{member, won});
            }
        }
        totals.sort((a, b) -> Double.compare((Double) b[1], (Double) a[1]));
        JSONArray rows = new JSONArray();
        for (int i = 0; i < totals.size(); i++) {
            Member member = (Member) totals.get(i)[0];
            rows.put(WebCall.put(MemberEndpoints.summary(member), "Rank", i + 1, "WinLose", totals.get(i)[1]));
        }
        return rows;
    }
}
