package server.website;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;

import server.website.WebsiteState.Game;
import server.website.WebsiteState.Member;
import server.website.WebsiteState.Transfer;

/**
 * Stand-in website: what the lobby asks for when it opens. Event bonuses ("BonusPoint.<flag>" =
 * points, default 100; claimed flags kept as "BonusClaimed.<memberId>"), the push token
 * ("PushToken.<memberId>"), shielded words ("ShieldedWords", comma separated), transfer notes and
 * waiting transfers (from WebsiteState.transfers; notes once each, "TransferNoted.<id>"), the chat
 * channels (WebsiteState.rooms), treasures ("Treasure.<memberId>" = statuses, comma separated),
 * scratch cards (games of kind 3, "ScratchPublish.<gameId>" = publish time), the newest news id
 * ("NewestNewsId"), FDS events (WebsiteState.inbox), id mappings ("EvoIdMapping.<type>") and the
 * top-up tasks of a serial-number event ("TaskList.<eventKey>" = tasks separated by ';', each
 * "type|description|targetAmount|rewardType|rewardCount"; "TaskEnd.<eventKey>" = end in epoch
 * seconds), measured against the member's top-ups (passbook lines whose memo starts "Top-up").
 */
final class LobbyStartEndpoints {
    static final int DEFAULT_BONUS = 100;
    /** Code of a bonus given; a flag already claimed answers ALREADY_CLAIMED. */
    static final int BONUS_GIVEN = 301;
    static final int ALREADY_CLAIMED = 302;
    /** The guide's bonus (the tutorial's last step claims it), and the login's start flag that sends the member to the guide. */
    static final long GUIDE_BONUS = 65536;
    static final long GUIDE_START_FLAG = 1;

    /** WebsiteState.games kind of scratch-card games. */
    static final int SCRATCH = 3;

    private LobbyStartEndpoints() {
    }

    static void register(WebsiteServer server) {
        server.handle("/MobileApp/GetEventBonusPoint.ashx", call -> {
            Member member = call.member();
            long flag = call.longParam("EventFlag", 0);
            WebsiteState state = call.state();
            synchronized (state) {
                String key = "BonusClaimed." + member.id;
                long claimed = Long.parseLong(state.settings.getOrDefault(key, "0"));
                if (flag == GUIDE_BONUS) {
                    member.startFlags &= ~GUIDE_START_FLAG; // paid now or before: the guide is done
                }
                if (flag <= 0 || (claimed & flag) != 0) {
                    call.reply(WebCall.result(ALREADY_CLAIMED, "The bonus was already given"));
                    return;
                }
                String points = state.settings.get("BonusPoint." + flag);
                state.addPoints(member, points == null ? DEFAULT_BONUS : Double.parseDouble(points), "Event bonus " + flag);
                state.settings.put(key, String.valueOf(claimed | flag));
                member.eventFlags &= ~flag; // no longer due
            }
            call.reply(WebCall.result(BONUS_GIVEN, ""));
        });
        server.handle("/MobileApp/SetPushToken.ashx", call -> {
            Member member = call.member();
            String token = call.param("Token");
            if (token.isEmpty()) {
                call.reply(WebCall.result(0, "No token"));
                return;
            }
            call.state().settings.put("PushToken." + member.id, token);
            call.reply(WebCall.result(1, ""));
        });
        server.handle("/MobileApp/GetShieldedWord.ashx", call -> {
            call.member();
            JSONArray words = new JSONArray();
            for (String word : call.state().settings.getOrDefault("ShieldedWords", "").split(",")) {
                if (!word.trim().isEmpty()) {
                    words.put(word.trim());
                }
            }
            call.reply(WebCall.put(WebCall.result(1, ""), "Words", words));
        });
        server.handle("/MobileApp/GetMemberTransferMessage.ashx", call -> {
            Member member = call.member();
            WebsiteState state = call.state();
            JSONArray items = new JSONArray();
            synchronized (state) {
                for (Transfer transfer : state.transfers) {
                    String noted = "TransferNoted." + transfer.id;
                    if (transfer.to == member && !state.settings.containsKey(noted)) {
                        state.settings.put(noted, "1");
                        // the note's body, as the chat's transfer row reads it (TransferHelper): a waiting one asks the
                        // receiver to accept it (state 3), a closed one is viewed (4)
                        items.put(WebCall.obj("Sid", transfer.from.imAccount, "Content", WebCall.obj("serial_no",
                                String.valueOf(transfer.id), "nickname", transfer.from.nickname, "status",
                                TransferEndpoints.STATUS[transfer.status], "status_content", transfer.from.nickname
                                + " transferred " + (long) transfer.amount, "state", transfer.status == TransferEndpoints.WAITING ? 3 : 4)
                                .toString()));
                    }
                }
            }
            call.reply(WebCall.put(WebCall.result(1, ""), "Items", items));
        });
        server.handle("/MobileApp/CheckUnconfirmedTransaction.ashx", call -> {
            Member member = call.member();
            WebsiteState state = call.state();
            Map<String, Integer> counts = new LinkedHashMap<>();
            synchronized (state) {
                for (Transfer transfer : state.transfers) {
                    if (transfer.to == member && transfer.status == TransferEndpoints.WAITING) {
                        counts.merge(transfer.from.imAccount, 1, Integer::sum);
                    }
                }
            }
            JSONArray items = new JSONArray();
            for (Map.Entry<String, Integer> entry : counts.entrySet()) {
                items.put(WebCall.obj("Sid", entry.getKey(), "Count", entry.getValue()));
            }
            call.reply(WebCall.put(WebCall.result(1, ""), "Items", items));
        });
        server.handle("/MobileApp/GetChannelList.ashx", call -> {
            JSONArray items = new JSONArray();
            // each channel by the name of its room on the chat server, which names a room by its id
            for (String name : call.state().rooms.keySet()) {
                items.put(WebCall.obj("Name", name));
            }
            call.reply(WebCall.put(WebCall.result(1, ""), "Items", items));
        });
        server.handle("/MobileApp/CheckTreasureStatus.ashx", call -> {
            Member member = call.member();
            JSONArray items = new JSONArray();
            for (String status : call.state().settings.getOrDefault("Treasure." + member.id, "").split(",")) {
                if (!status.trim().isEmpty()) {
                    items.put(WebCall.obj("Status", Integer.parseInt(status.trim())));
                }
            }
            call.reply(WebCall.put(WebCall.result(1, ""), "Items", items));
        });
        server.handle("/MobileApp/GetScratchCardInfo.ashx", call -> {
            JSONArray items = new JSONArray();
            for (Game game : call.state().games) {
                String published = call.state().settings.get("ScratchPublish." + game.id);
                if (game.kind == SCRATCH && published != null) {
                    items.put(WebCall.obj("GameID", game.id, "PublishTime", Long.parseLong(published)));
                }
            }
            call.reply(WebCall.put(WebCall.result(1, ""), "Items", items));
        });
        server.handle("/MobileApp/GetNewestNewsId.ashx", call ->
                call.reply(WebCall.put(WebCall.result(1, ""), "NewsID",
                        call.state().settings.getOrDefault("NewestNewsId", "0"))));
        server.handle("/MobileApp/ConnectFdsEvent.ashx", call -> {
            Member member = call.member();
            Map<String, String> event = new LinkedHashMap<>();
            event.put("Kind", "ConnectFdsEvent");
            event.put("MemberID", String.valueOf(member.id));
            synchronized (call.state()) {
                call.state().inbox.add(event);
            }
            call.reply(WebCall.result(1, ""));
        });
        server.handle("/Event/GetData/ChannelStoredGift/GetTaskList.ashx", call -> {
            Member member = call.member();
            String key = call.param("EventKey");
            String tasks = call.state().settings.get("TaskList." + key);
            if (tasks == null) {
                call.reply(WebCall.result(0, "No such event"));
                return;
            }
            long toppedUp = 0;
            synchronized (call.state()) {
                for (WebsiteState.Entry entry : member.passbook) {
                    if (entry.change > 0 && entry.memo.startsWith("Top-up")) {
                        toppedUp += (long) entry.change;
                    }
                }
            }
            JSONArray items = new JSONArray();
            for (String task : tasks.split(";")) {
                String[] parts = task.split("\\|");
                long target = Long.parseLong(parts[2]);
                items.put(WebCall.obj("Type", parts[0], "Description", parts[1], "Amount", toppedUp,
                        "TargetAmount", target, "Progress", Math.min(1.0, (double) toppedUp / target),
                        "ProgressText", Math.min(toppedUp, target) + "/" + target,
                        "CompletedCount", toppedUp >= target ? 1 : 0,
                        "RewardType", Integer.parseInt(parts[3]), "RewardCount", Long.parseLong(parts[4])));
            }
            long end = Long.parseLong(call.state().settings.getOrDefault("TaskEnd." + key, "0"));
            call.reply(WebCall.put(WebCall.result(1, ""), "EventUrl", key,
                    "RemainingSeconds", Math.max(0, end - System.currentTimeMillis() / 1000), "Tasks", items));
        });
        server.handle("/MobileApp/GetEvoIdMappingList.ashx", call -> {
            String mapping = call.state().settings.get("EvoIdMapping." + call.intParam("Type", 0));
            call.reply(mapping == null ? WebCall.result(0, "No mapping for this type")
                    : WebCall.put(WebCall.result(1, ""), "Mapping", mapping));
        });
    }
}
