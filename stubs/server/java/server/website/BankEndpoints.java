package server.website;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import server.website.WebsiteState.Member;
import server.website.WebsiteState.Transfer;

/**
 * Stand-in website: the bank's transfer steps beside TransferEndpoints. The transfer page's figures
 * and pre-check, the sender's step that sends a waiting transfer (at once to a trusted receiver, a
 * friend; else with the SMS code from SendSMSCode.ashx), the roster of past receivers, the
 * support-fund notice and purchase serials (each redeemed once).
 */
public final class BankEndpoints {

    /** Transfers a member may start in a day, each free of the fee (TransferNofeeCnt: those left today). */
    static final int DAILY_TRANSFERS = 10;

    private BankEndpoints() {
    }

    public static void register(WebsiteServer server) {
        // Receivers each member removed from the roster.
        Map<Member, Set<Integer>> removed = new ConcurrentHashMap<>();
        server.handle("/MobileApp/TransferInfo.ashx", call -> {
            WebsiteState state = call.state();
            Member member = call.member();
            double frozen = TransferEndpoints.frozenPoints(state, member);
            JSONArray roster = new JSONArray();
            Set<Integer> listed = new HashSet<>(removed.getOrDefault(member, new HashSet<>()));
            int today = 0;
            long freed = 0; // when the last of the locked points are freed
            synchronized (state) {
                for (int i = state.transfers.size() - 1; i >= 0; i--) {
                    Transfer transfer = state.transfers.get(i);
                    if (transfer.from != member) {
                        continue;
                    }
                    if (System.currentTimeMillis() - transfer.time < 24 * 3600 * 1000L) {
                        today++;
                    }
                    if (transfer.status == TransferEndpoints.WAITING) {
                        freed = Math.max(freed, TransferEndpoints.freedAt(transfer));
                    }
                    if (listed.add(transfer.to.id)) {
                        roster.put(WebCall.obj("MemberID", transfer.to.id, "NickName", transfer.to.nickname,
                                "AvatarUrl", transfer.to.avatarUrl, "RelationType",
                                member.friends.containsKey(transfer.to.id) ? "friend" : ""));
                    }
                }
            }
            call.reply(WebCall.obj("TotalPoint", member.points + frozen, "FreePoint", member.points,
                    "TransferMax", member.points, "LockPoint", frozen, "LockDate",
                    freed == 0 ? "" : TransferEndpoints.time(freed).substring(0, 10),
                    "TransFee", Double.parseDouble(state.settings.get("TransferFee")),
                    "TransferCntLimit", DAILY_TRANSFERS, "TransferCnt", today, "LockThreshold", 0,
                    "TransferHint", "", "TransferNofeeCnt", Math.max(0, DAILY_TRANSFERS - today), "Roster", roster));
        });
        // The pre-check before the receiver is looked up: the receiver exists and the points are free.
        server.handle("/MobileApp/TransferOut.ashx", call -> {
            WebsiteState state = call.state();
            Member member = call.member();
            Member target = byNickname(state, call.param("NickName"));
            double amount = parse(call.param("Points"));
            double minimum = Double.parseDouble(state.settings.get("TransferMin"));
            JSONObject reply;
            if (target == null || target == member) {
                reply = WebCall.result(0, "No such nickname");
            } else if (amount < minimum) {
                reply = WebCall.result(0, "The amount is below the minimum of " + minimum);
            } else if (amount > member.points) {
                reply = WebCall.result(0, "Not enough free points");
            } else {
                reply = WebCall.result(1, "");
            }
            call.reply(reply);
        });
        server.handle("/MobileApp/DeleteTransferList.ashx", call -> {
            Member member = call.member();
            removed.computeIfAbsent(member, m -> ConcurrentHashMap.newKeySet()).add(call.intParam("MemberID", 0));
            call.reply(WebCall.result(1, ""));
        });
        server.handle("/MobileApp/SupportFund.ashx", call -> {
            call.member();
            call.state().inbox.add(call.form());
            call.reply(WebCall.result(1, ""));
        });
        // Serials are settings "Serial.<code>" = the points the card holds; a redeemed one records
        // its member under "Serial.<code>.UsedBy" and gives nothing again.
        server.handle("/MobileApp/PurchaseSerial.ashx", call -> {
            WebsiteState state = call.state();
            Member member = call.member();
            String key = "Serial." + call.param("Serial").trim();
            JSONObject record;
            synchronized (state) {
                String points = state.settings.get(key);
                if (points == null || call.param("Serial").trim().isEmpty()) {
                    record = WebCall.obj("Code", 0, "Type", 6, "Points", 0, "Message", "No such serial");
                } else if (state.settings.containsKey(key + ".UsedBy")) {
                    record = WebCall.obj("Code", 0, "Type", 6, "Points", 0, "Message", "This serial has been used");
                } else {
                    state.settings.put(key + ".UsedBy", String.valueOf(member.id));
                    state.topUp(member, Double.parseDouble(points), "Serial " + call.param("Serial").trim());
                    record = WebCall.obj("Code", 1, "Type", 6, "Points", Integer.parseInt(points), "Message", "");
                }
            }
            call.reply(WebCall.obj("Code", 1, "Records", new JSONArray().put(record)));
        });
        server.handle("/MobileApp/TrustCheck.ashx", call -> {
            Member member = call.member();
            Transfer transfer = waiting(call.state(), member, call.intParam("TransferID", 0));
            call.replyEncrypted(WebCall.obj("Status",
                    transfer != null && member.friends.containsKey(transfer.to.id) ? 1 : 0));
        });
        server.handle("/MobileApp/TrustTransfer.ashx", call -> {
            WebsiteState state = call.state();
            Member member = call.member();
            JSONObject reply;
            synchronized (state) {
                Transfer transfer = waiting(state, member, call.intParam("TransferID", 0));
                if (transfer == null) {
                    reply = confirmation(0, false, "No such waiting transfer");
                } else if (!member.friends.containsKey(transfer.to.id)) {
                    reply = confirmation(transfer.amount, false, "The receiver is not trusted");
                } else {
                    reply = deliver(state, transfer);
                }
            }
            call.replyEncrypted(reply);
        });
        server.handle("/MobileApp/VerifyTransfer.ashx", call -> {
            WebsiteState state = call.state();
            Member member = call.member();
            JSONObject reply;
            synchronized (state) {
                Transfer transfer = waiting(state, member, call.intParam("TransferID", 0));
                if (transfer == null) {
                    reply = confirmation(0, false, "No such waiting transfer");
                } else if (member.smsCode.isEmpty() || !member.smsCode.equals(call.param("Code"))) {
                    member.smsCode = ""; // a wrong code voids it: the next SendSMSCode texts a new one at once
                    reply = confirmation(transfer.amount, false, "Wrong verification code");
                } else {
                    member.smsCode = "";
                    reply = deliver(state, transfer);
                }
            }
            call.replyEncrypted(reply);
        });
    }

    /** The member's own waiting transfer of that id, else null. */
    private static Transfer waiting(WebsiteState state, Member member, int id) {
        synchronized (state) {
            Transfer transfer = id > 0 && id <= state.transfers.size() ? state.transfers.get(id - 1) : null;
            return transfer != null && transfer.from == member && transfer.status == TransferEndpoints.WAITING
                    ? transfer : null;
        }
    }

    /** The points taken from the sender when the transfer started reach the receiver. */
    private static JSONObject deliver(WebsiteState state, Transfer transfer) {
        transfer.status = TransferEndpoints.DONE;
        state.addPoints(transfer.to, transfer.amount, "Transfer " + transfer.id + " from " + transfer.from.nickname);
        return confirmation(transfer.amount, true, "");
    }

    static Member byNickname(WebsiteState state, String nickname) {
        for (Member member : state.members()) {
            if (member.nickname.equals(nickname)) {
                return member;
            }
        }
        return null;
    }

    private static double parse(String number) {
        try {
            return Double.parseDouble(number);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static JSONObject confirmation(double amount, boolean confirmed, String message) {
        return WebCall.obj("Amount", (int) amount, "Confirmed", confirmed, "Message", message);
    }
}
