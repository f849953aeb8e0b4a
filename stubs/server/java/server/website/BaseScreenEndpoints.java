package server.website;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;

import server.website.WebsiteState.Game;
import server.website.WebsiteState.Member;
import server.website.WebsiteState.Record;

/**
 * Stand-in website: what the screens outside the lobby cycle ask (record details of table and
 * scratch games, ...), computed from WebsiteState.
 */
final class BaseScreenEndpoints {

    private BaseScreenEndpoints() {
    }

    private static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    static void register(WebsiteServer server) {
        server.handle("/MobileApp/GetTableGameRecord.ashx", call -> {
            JSONArray page = new JSONArray();
            for (Object[] row : page(call)) {
                Record record = (Record) row[1];
                page.put(WebCall.obj("No", row[0], "Time", TIME.format(new Date(record.time)),
                        "Type", game(call, record.gameId), "Point", record.win - record.bet, "Memo", ""));
            }
            call.reply(WebCall.obj("Code", 1, "Count", page.length(), "Records", page));
        });
        server.handle("/MobileApp/GetScratchRecord.ashx", call -> {
            JSONArray page = new JSONArray();
            for (Object[] row : page(call)) {
                Record record = (Record) row[1];
                page.put(WebCall.obj("No", row[0], "Time", TIME.format(new Date(record.time)),
                        "Bet", record.bet, "Prize", record.win, "Point", record.win - record.bet));
            }
            call.reply(WebCall.obj("Code", 1, "Count", page.length(), "Records", page));
        });
        names(server);
        phoneLogin(server);
        server.handle("/MobileApp/GetAppPushSetting.ashx", call -> call.reply(
                WebCall.put(WebCall.result(1, ""), "Enabled", call.member().pushEnabled)));
    }

    /**
     * PhoneCheck.ashx texts a code (kept as each bound member's smsCode) and answers a token;
     * Authenticate.ashx takes the token and the code and lists the phone's accounts with a session
     * token each (the login token); the code is used then.
     */
    private static void phoneLogin(WebsiteServer server) {
        Map<String, String> phones = new ConcurrentHashMap<>();
        server.handle("/MobileApp/PhoneCheck.ashx", call -> {
            String phone = call.param("Phone");
            String full = "+" + call.param("CountryCode") + phone;
            String code = String.valueOf(100000 + new Random().nextInt(900000));
            boolean bound = false;
            for (Member member : call.state().members()) {
                if (!phone.isEmpty() && (phone.equals(member.phone) || full.equals(member.phone))) {
                    member.smsCode = code;
                    call.state().textedCodes.put(member.phone, code);
                    bound = true;
                }
            }
            if (!bound) {
                call.reply(WebCall.result(0, "This phone number is bound to no account"));
                return;
            }
            String token = call.state().randomText(16);
            phones.put(token, phone);
            call.reply(WebCall.put(WebCall.result(1, "The code was sent by SMS"), "Token", token,
                    "Time", System.currentTimeMillis() + 60000));
        });
        server.handle("/MobileApp/Authenticate.ashx", call -> {
            String phone = phones.get(call.param("Token"));
            JSONArray accounts = new JSONArray();
            for (Member member : call.state().members()) {
                if (phone != null && member.phone.endsWith(phone) && !member.smsCode.isEmpty()
                        && member.smsCode.equals(call.param("Code"))) {
                    if (member.token == null || member.token.isEmpty()) {
                        member.token = call.state().randomText(32);
                    }
                    accounts.put(WebCall.obj("AccountType", 1, "Account", member.account, "NickName", member.nickname,
                            "AvatarUrl", member.avatarUrl, "SessionToken", member.token));
                    member.smsCode = ""; // used
                }
            }
            if (accounts.length() == 0) {
                call.reply(WebCall.result(0, "The code is wrong"));
                return;
            }
            phones.remove(call.param("Token"));
            call.reply(WebCall.put(WebCall.result(1, ""), "Accounts", accounts));
        });
    }

    /** Type 0: the electronic games (kind 1); 1: the table games (kind 2). */
    private static void names(WebsiteServer server) {
        server.handle("/MobileApp/GetElectronicGameName.ashx", call -> {
            int kind = call.intParam("Type", 0) + 1;
            JSONArray list = new JSONArray();
            for (Game game : call.state().games) {
                if (game.kind == kind) {
                    list.put(WebCall.obj("GameID", game.id, "GameName", game.name));
                }
            }
            call.reply(list);
        });
    }

    private static String game(WebCall call, int gameId) {
        Game game = call.state().game(gameId);
        return game == null ? "" : game.name;
    }

    /** The member's rounds of GameID between BeginDate and EndDate (days), page PageIndex (from 1) of RowCount, numbered. */
    private static List<Object[]> page(WebCall call) {
        Member member = call.member();
        int gameId = call.intParam("GameID", 0);
        // days ("2026-12-15") or times ("2026/12/15 00:00:00", as the record rows ask), either separator
        String begin = call.param("BeginDate").replace('/', '-');
        String end = call.param("EndDate").replace('/', '-');
        List<Record> rows = new ArrayList<>();
        synchronized (call.state()) {
            for (Record record : member.records) {
                String day = TIME.format(new Date(record.time)).substring(0, Math.max(begin.length(), end.length()));
                if (record.gameId == gameId && (begin.isEmpty() || day.compareTo(begin) >= 0)
                        && (end.isEmpty() || day.compareTo(end) <= 0)) {
                    rows.add(record);
                }
            }
        }
        int count = call.intParam("RowCount", 30);
        int start = Math.max(0, call.intParam("PageIndex", 1) - 1) * count;
        List<Object[]> page = new ArrayList<>();
        for (int i = start; i < rows.size() && i < start + count; i++) {
            page.add(new Object[]{i + 1, rows.get(i)});
        }
        return page;
    }
}
