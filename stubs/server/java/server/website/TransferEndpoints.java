package server.website;

import org.json.JSONArray;
import org.json.JSONObject;

import server.website.WebsiteState.Entry;
import server.website.WebsiteState.Member;
import server.website.WebsiteState.Transfer;

/**
 * Stand-in website: points and transfers. A transfer takes the points from the sender at once
 * (frozen) and waits; the receiver accepts it (action 1) or either side cancels it (action 2, the
 * points go back). The passbook lists every change of points.
 */
final class TransferEndpoints {

    static final int WAITING = 0;
    static final int DONE = 1;
    static final int CANCELLED = 2;

    private TransferEndpoints() {
    }

    static void register(WebsiteServer server) {
        server.handle("/MobileApp/MemberTransfer.ashx", call -> {
            WebsiteState state = call.state();
            Member member = call.member();
            Member target = state.find(call.param("TargetAccount"));
            double amount = Double.parseDouble(call.param("Amount").isEmpty() ? "0" : call.param("Amount"));
            double minimum = Double.parseDouble(state.settings.get("TransferMin"));
            JSONObject reply;
            synchronized (state) {
                if (target == null || target == member) {
                    reply = WebCall.obj("Result", 0, "ResultMessage", "No such account");
                } else if (amount < minimum) {
                    reply = WebCall.obj("Result", 0, "ResultMessage", "The amount is below the minimum of " + minimum);
                } else if (amount > member.points) {
                    reply = WebCall.obj("Result", 0, "ResultMessage", "Not enough points");
                } else {
                    Transfer transfer = state.newTransfer(member, target, amount, call.intParam("TransferType", 0));
                    state.addPoints(member, -amount, "Transfer " + transfer.id + " to " + target.nickname);
                    reply = WebCall.obj("Result", 1, "ResultMessage", "", "Serial", transfer.id);
                }
            }
            call.replyEncrypted(reply);
        });
        server.handle("/MobileApp/TransferConfirm.ashx", call -> {
            WebsiteState state = call.state();
            Member member = call.member();
            int serial = call.intParam("Serial", 0);
            int action = call.intParam("Action", 0);
            JSONObject reply;
            synchronized (state) {
                Transfer transfer = serial > 0 && serial <= state.transfers.size() ? state.transfers.get(serial - 1) : null;
                if (transfer == null || (transfer.from != member && transfer.to != member)) {
                    reply = WebCall.obj("Result", 0, "Amount", 0, "Confirmed", 0, "ResultMessage", "No such transfer");
                } else if (transfer.status != WAITING) {
                    reply = WebCall.obj("Result", 0, "Amount", transfer.amount, "Confirmed", transfer.status,
                            "ResultMessage", "The transfer is already closed");
                } else if (action == DONE && transfer.to == member) {
                    transfer.status = DONE;
                    state.addPoints(member, transfer.amount, "Transfer " + transfer.id + " from " + transfer.from.nickname);
                    reply = WebCall.obj("Result", 1, "Amount", transfer.amount, "Confirmed", 1, "ResultMessage", "");
                } else if (action == CANCELLED) {
                    transfer.status = CANCELLED;
                    state.addPoints(transfer.from, transfer.amount, "Transfer " + transfer.id + " cancelled");
                    reply = WebCall.obj("Result", 1, "Amount", transfer.amount, "Confirmed", 0, "ResultMessage", "");
                } else {
                    reply = WebCall.obj("Result", 0, "Amount", transfer.amount, "Confirmed", 0,
                            "ResultMessage", "Only the receiver can accept a transfer");
                }
            }
            call.replyEncrypted(reply);
        });
        server.handle("/MobileApp/TransferMaster.ashx", call -> {
            WebsiteState state = call.state();
            Member member = call.member();
            boolean incoming = call.intParam("Type", 1) == 1;
            boolean all = call.intParam("IncludeAll", 0) == 1;
            JSONArray rows = new JSONArray();
            synchronized (state) {
                for (int i = state.transfers.size() - 1; i >= 0; i--) {
                    Transfer transfer = state.transfers.get(i);
                    if ((incoming ? transfer.to : transfer.from) == member && (all || transfer.status == WAITING)) {
                        rows.put(transfer(transfer));
                    }
                }
            }
            call.replyEncrypted(WebCall.obj("Result", 1, "Total", rows.length(),
                    "List", MemberEndpoints.page(rows, call.intParam("Page", 1), call.intParam("Count", 30))));
        });
        server.handle("/MobileApp/TransferDetail.ashx", call -> {
            WebsiteState state = call.state();
            Member member = call.member();
            int serial = call.intParam("Serial", 0);
            JSONArray rows = new JSONArray();
            synchronized (state) {
                for (Transfer transfer : state.transfers) {
                    if (transfer.id == serial && (transfer.from == member || transfer.to == member)) {
                        rows.put(transfer(transfer));
                    }
                }
            }
            call.replyEncrypted(rows);
        });
        server.handle("/MobileApp/GetMemberTransferFreezePoints.ashx", call -> {
            Member member = call.member();
            call.reply(WebCall.obj("Result", 1, "FreezePoint", frozenPoints(call.state(), member), "Point", member.points));
        });
        server.handle("/MobileApp/Passbook.ashx", call -> {
            Member member = call.member();
            boolean oldestFirst = call.intParam("SortType", 0) == 1;
            JSONArray rows = new JSONArray();
            synchronized (call.state()) {
                for (int i = 0; i < member.passbook.size(); i++) {
                    Entry entry = member.passbook.get(oldestFirst ? i : member.passbook.size() - 1 - i);
                    rows.put(WebCall.obj("Time", entry.time, "Change", entry.change, "Balance", entry.balance,
                            "Memo", entry.memo));
                }
            }
            call.reply(WebCall.obj("Result", 1, "Total", rows.length(),
                    "List", MemberEndpoints.page(rows, call.intParam("Page", 1), call.intParam("Count", 30))));
        });
        server.handle("/MobileApp/PaymentEnable.ashx", call -> call.reply(WebCall.obj("Result", 1,
                "PaymentType", call.intParam("PaymentType", 0),
                "Enable", Integer.parseInt(call.state().settings.get("PaymentEnable")))));
        server.handle("/MobileApp/GetPurchaseRestrictedAreaConfig.ashx", call -> call.reply(WebCall.obj(
                "Result", 1, "Limit", Integer.parseInt(call.state().settings.get("PaymentEnable")) == 0 ? 1 : 0,
                "Text", "")));
        server.handle("/MobileApp/SendPurchaseLimitSMS.ashx", call -> {
            Member member = call.member();
            String phone = call.param("MobileNumber");
            boolean valid = phone.matches("\\+?[0-9]{8,15}");
            if (valid) {
                member.phone = phone;
            }
            call.reply(WebCall.obj("Result", valid ? 1 : 0, "Value", valid ? phone : ""));
        });
    }

    static double frozenPoints(WebsiteState state, Member member) {
        double frozen = 0;
        synchronized (state) {
            for (Transfer transfer : state.transfers) {
                if (transfer.from == member && transfer.status == WAITING) {
                    frozen += transfer.amount;
                }
            }
        }
        return frozen;
    }

    private static JSONObject transfer(Transfer transfer) {
        return WebCall.obj("Serial", transfer.id, "SenderNickName", transfer.from.nickname,
                "ReceiverNickName", transfer.to.nickname, "SenderAccount", transfer.from.account,
                "ReceiverAccount", transfer.to.account, "Point", transfer.amount, "Type", transfer.type,
                "Status", transfer.status, "Time", transfer.time);
    }
}
