package server.website;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import server.website.WebsiteState.Member;
import server.website.WebsiteState.Record;

/**
 * Stand-in website: the marquee list shown now (GetMarqueeList.ashx), computed from the members'
 * game records: each win, newest first, as a type-2 item whose template (MarqueeTemplate.json)
 * takes the winner's nickname and the amount. A win played on a game server pushes the list (1002,
 * RecordEndpoints.pushRound) to each member's lobby with its next heartbeat.
 */
final class MarqueeEndpoints {

    /** How many wins the list holds. */
    static final int LIST_SIZE = 20;

    private MarqueeEndpoints() {
    }

    static void register(WebsiteServer server) {
        server.handle("/MobileApp/GetMarqueeList.ashx", call -> call.reply(list(call.state())));
    }

    /** The list shown now, as GetMarqueeList.ashx answers it and the marquee push (1002) carries it. */
    static JSONArray list(WebsiteState state) {
        List<Object[]> wins = new ArrayList<>();
        for (Member member : state.members()) {
            for (Record record : member.records) {
                if (record.win > 0) {
                    wins.add(new Object[]{member, record});
                }
            }
        }
        wins.sort((a, b) -> Long.compare(((Record) b[1]).time, ((Record) a[1]).time));
        JSONArray list = new JSONArray();
        for (int i = 0; i < wins.size() && i < LIST_SIZE; i++) {
            Member member = (Member) wins.get(i)[0];
            Record record = (Record) wins.get(i)[1];
            long amount = (long) record.win;
            list.put(WebCall.obj("ID", i + 1, "Type", 2, "GameID", record.gameId, "Level", "0",
                    "Amount", amount, "Time", record.time, "Params", member.nickname + "," + amount));
        }
        return list;
    }
}
