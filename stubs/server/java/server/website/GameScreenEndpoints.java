package server.website;

import org.json.JSONArray;

import server.website.WebsiteState.Member;

/**
 * Stand-in website: what the game screens ask while a game runs. A web (H5) game's group address
 * (GetH5Group: this machine, port "GamePort", keys made from the member's token); the extra-gift
 * events of a room ("ExtraGift.<gameId>.<groupId>" = "eventId:presentValue:countNo;...") and the
 * gifts won in it ("ExtraGiftLog.<gameId>.<groupId>" = "seat:memberId:winlose:eventValue:eventId:date;...",
 * oldest first); the point notice to an interface game (counted in "NotifyPoint.<memberId>") and
 * the hall-of-fame picture uploads (the last one in "HallOfFame.<memberId>"). A small game's standings
 * ("SmallGameRank.<activityId>" = "memberId:score:reward:updateTime;...", ranked by score), the titles
 * members carry in a game ("Title.<gameId>" = "memberId:title;...") and the member's treasures
 * ("Treasure.<memberId>" = "itemId:gameId:state:count:name;...").
 */
public final class GameScreenEndpoints {
    private GameScreenEndpoints() {
    }

    public static void register(WebsiteServer server) {
        server.handle("/MobileApp/GetH5Group.ashx", call -> {
            Member member = call.member();
            int gameId = call.intParam("GameID", 0);
            int groupId = call.intParam("GroupID", 0);
            if (call.state().game(gameId) == null) {
                call.reply(WebCall.result(0, "No such game"));
                return;
            }
            String port = call.state().settings.get("GamePort");
            call.reply(WebCall.put(WebCall.result(1, ""), "Host", "127.0.0.1",
                    "Port", port == null ? 0 : Integer.parseInt(port), "Path", "/h5/" + gameId,
                    "MemberKey", AccountEndpoints.md5(member.token + gameId + "_" + groupId),
                    "GameKey", AccountEndpoints.md5(String.valueOf(gameId))));
        });
        server.handle("/MobileApp/GetExtraGiftByEvent.ashx", call -> {
            call.member();
            int gameId = call.intParam("GameID", 0);
            int groupId = call.intParam("GroupID", 0);
            JSONArray items = new JSONArray();
            for (String[] event : entries(call, "ExtraGift." + gameId + "." + groupId, 3)) {
                items.put(WebCall.obj("GameID", gameId, "GroupID", groupId, "EventID", Integer.parseInt(event[0]),
                        "PresentValue", Long.parseLong(event[1]), "CountNo", Integer.parseInt(event[2])));
            }
            call.reply(WebCall.put(WebCall.result(1, ""), "Items", items));
        });
        server.handle("/MobileApp/GetExtraGiftLog.ashx", call -> {
            call.member();
            int gameId = call.intParam("GameID", 0);
            int groupId = call.intParam("GroupID", 0);
            int seatNo = call.intParam("SeatNo", 0);
            int topRows = call.intParam("TopRows", 0);
            JSONArray items = new JSONArray();
            java.util.List<String[]> logs = entries(call, "ExtraGiftLog." + gameId + "." + groupId, 6);
            for (int i = logs.size() - 1; i >= 0 && items.length() < topRows; i--) {
                String[] log = logs.get(i);
                if (Integer.parseInt(log[0]) != seatNo) {
                    continue;
                }
                Member winner = call.state().member(Integer.parseInt(log[1]));
                items.put(WebCall.obj("GameID", gameId, "GroupID", groupId, "SeatNo", seatNo,
                        "MemberID", Integer.parseInt(log[1]), "NickName", winner == null ? "" : winner.nickname,
                        "CreateDate", log[5], "Winlose", Long.parseLong(log[2]), "EventValue", Long.parseLong(log[3]),
                        "YearMonth", log[5].substring(0, 7), "EventID", Integer.parseInt(log[4])));
            }
            call.reply(WebCall.put(WebCall.result(1, ""), "Items", items));
        });
        server.handle("/MobileApp/NotifyUpdatePointForInterfaceGame.ashx", call -> {
            Member member = call.member();
            String key = "NotifyPoint." + member.id;
            String count = call.state().settings.get(key);
            call.state().settings.put(key, String.valueOf(count == null ? 1 : Integer.parseInt(count) + 1));
            call.reply(WebCall.result(1, ""));
        });
        server.handle("/MobileApp/UploadHallOfFameLog.ashx", call -> {
            String image = call.param("Image");
            if (image == null || image.isEmpty()) {
                call.reply(WebCall.result(0, "No picture"));
                return;
            }
            call.state().settings.put("HallOfFame." + call.param("MemberID"), call.param("GameID") + ","
                    + call.param("GroupID") + "," + call.param("SeatID") + "," + call.param("Bet") + ","
                    + call.param("WinLose") + "," + call.param("WinRate") + "," + java.util.Base64.getDecoder().decode(image).length);
            call.reply(WebCall.result(1, ""));
        });
        server.handle("/MobileApp/GetSmallGameRank.ashx", call -> {
            call.member();
            java.util.List<String[]> rows = entries(call, "SmallGameRank." + call.intParam("ActivityID", 0), 4);
            rows.sort((a, b) -> Long.compare(Long.parseLong(b[1]), Long.parseLong(a[1])));
            JSONArray ranks = new JSONArray();
            for (String[] row : rows) {
                Member player = call.state().member(Integer.parseInt(row[0]));
                ranks.put(WebCall.obj("Rank", ranks.length() + 1, "NickName", player == null ? "" : player.nickname,
                        "Score", Long.parseLong(row[1]), "Reward", Long.parseLong(row[2]), "UpdateTime", row[3],
                        "MemberKey", Integer.parseInt(row[0])));
            }
            call.reply(WebCall.put(WebCall.result(1, ""), "Ranks", ranks));
        });
        server.handle("/MobileApp/GetTitleData.ashx", call -> {
            call.member();
            JSONArray titles = new JSONArray();
            for (String[] row : entries(call, "Title." + call.intParam("GameID", 0), 2)) {
                Member holder = call.state().member(Integer.parseInt(row[0]));
                titles.put(WebCall.obj("MemberID", Integer.parseInt(row[0]),
                        "NickName", holder == null ? "" : holder.nickname, "Title", row[1]));
            }
            call.reply(WebCall.put(WebCall.result(1, ""), "Titles", titles));
        });
        server.handle("/MobileApp/GetTreasureData.ashx", call -> {
            Member member = call.member();
            JSONArray items = new JSONArray();
            for (String[] row : entries(call, "Treasure." + member.id, 5)) {
                items.put(WebCall.obj("ItemID", Integer.parseInt(row[0]), "GameID", Integer.parseInt(row[1]),
                        "State", Integer.parseInt(row[2]), "Count", Integer.parseInt(row[3]), "Name", row[4]));
            }
            call.reply(WebCall.put(WebCall.result(1, ""), "Items", items));
        });
    }

    private static java.util.List<String[]> entries(WebCall call, String key, int fields) {
        java.util.List<String[]> list = new java.util.ArrayList<>();
        String value = call.state().settings.get(key);
        if (value != null && !value.isEmpty()) {
            for (String entry : value.split(";")) {
                list.add(entry.split(":", fields));
            }
        }
        return list;
    }
}
