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
    /** Days a waiting transfer's points stay locked (its RemoveTime, the page's LockDate). */
    static final int LOCK_DAYS = 3;

    private TransferEndpoints() {
    }

    static void register(WebsiteServer server) {
        server.handle("/MobileApp/MemberTransfer.ashx", call -> {
            WebsiteState state = call.state();
            Member member = call.member();
            // the transfer page sends the receiver's nickname as TargetAccount, and reads Code as an error code (0: none)
            Member target = BankEndpoints.byNickname(state, call.param("TargetAccount"));
            double amount = parse(call.param("Amount"));
            double minimum = Double.parseDouble(state.settings.get("TransferMin"));
            JSONObject reply;
            synchronized (state) {
                if (target == null || target == member) {
                    reply = WebCall.result(1, "No such player");
                } else if (amount < minimum) {
                    reply = WebCall.result(2, "The amount is below the minimum of " + minimum);
                } else if (amount > member.points) {
                    reply = WebCall.result(3, "Not enough points");
                } else {
                    Transfer transfer = state.sendPoints(member, target, amount, call.intParam("TransferType", 0));
                    reply = WebCall.result(0, "Transfer " + transfer.id + " waits for " + target.nickname);
                }
            }
            call.replyEncrypted(reply);
        });
        server.handle("/MobileApp/TransferConfirm.ashx", call -> {
            WebsiteState state = call.state();
            Member member = call.member();
            int serial = call.intParam("TransferID", 0);
            int action = call.intParam("Action", 0);
            JSONObject reply;
            synchronized (state) {
                Transfer transfer = serial > 0 && serial <= state.transfers.size() ? state.transfers.get(serial - 1) : null;
                if (transfer == null || (transfer.from != member && transfer.to != member)) {
                    reply = confirmation(0, false, "No such transfer");
                } else if (transfer.status != WAITING) {
                    reply = confirmation(transfer.amount, false, "The transfer is already closed");
                } else if (parse(call.param("Amount")) != transfer.amount) {
                    reply = confirmation(transfer.amount, false, "The amount does not match the transfer");
                } else if (action == DONE && transfer.to == member) {
                    transfer.status = DONE;
                    state.addPoints(member, transfer.amount, "Transfer " + transfer.id + " from " + transfer.from.nickname);
                    reply = confirmation(transfer.amount, true, "");
                } else if (action == CANCELLED) {
                    transfer.status = CANCELLED;
                    state.addPoints(transfer.from, transfer.amount, "Transfer " + transfer.id + " cancelled");
                    reply = confirmation(transfer.amount, false, "Cancelled");
                } else {
                    reply = confirmation(transfer.amount, false, "Only the receiver can accept a transfer");
                }
            }
            call.replyEncrypted(reply);
        });
        // MasterType 1 = transfers to the member, 2 = from the member; MasterStatus is the page
        // (1-based, as the bank screen passes it) and MasterCount its size.
        server.handle("/MobileApp/TransferMaster.ashx", call -> {
            WebsiteState state = call.state();
            Member member = call.member();
            // MasterType: 1 the transfers to the member, 2 those from it, 0 both (the history)
            int type = call.intParam("MasterType", 1);
            boolean all = Boolean.parseBoolean(call.param("IncludeAll"));
            JSONArray rows = new JSONArray();
            synchronized (state) {
                for (int i = state.transfers.size() - 1; i >= 0; i--) {
                    Transfer transfer = state.transfers.get(i);
                    if ((type != 2 && transfer.to == member || type != 1 && transfer.from == member) && (all || transfer.status != CANCELLED)) {
                        rows.put(transfer(transfer, member));
                    }
                }
            }
            call.replyEncrypted(WebCall.obj("MasterCount", rows.length(), "Records",
                    MemberEndpoints.page(rows, call.intParam("MasterStatus", 1), call.intParam("MasterCount", 30))));
        });
        // TransferType carries the transfer's id (TransferDetailActivity passes it).
        server.handle("/MobileApp/TransferDetail.ashx", call -> {
            WebsiteState state = call.state();
            Member member = call.member();
            int serial = call.intParam("TransferType", 0);
            JSONArray rows = new JSONArray();
            synchronized (state) {
                for (Transfer transfer : state.transfers) {
                    if (transfer.id == serial && (transfer.from == member || transfer.to == member)) {
                        // the detail screen shows each row's time and memo ("；" breaks the memo's line)
                        rows.put(WebCall.obj("Time", time(transfer.time), "Memo", transfer.from.nickname + " sends "
                                + (long) transfer.amount + " points；to " + transfer.to.nickname));
                        rows.put(WebCall.obj("Time", time(transfer.time), "Memo", STATUS[transfer.status]));
                    }
                }
            }
            call.replyEncrypted(rows);
        });
        server.handle("/MobileApp/GetMemberTransferFreezePoints.ashx", call -> {
            Member member = call.member();
            JSONArray items = new JSONArray();
            synchronized (call.state()) {
                for (Transfer transfer : call.state().transfers) {
                    if (transfer.from == member && transfer.status == WAITING) {
                        items.put(WebCall.obj("No", items.length() + 1, "ReserveTime", time(transfer.time),
                                "Laugbe", transfer.to.nickname, "Point", transfer.amount, "RemoveTime", time(freedAt(transfer))));
                    }
                }
            }
            call.reply(WebCall.put(WebCall.result(1, ""), "FreezePoints", (long) frozenPoints(call.state(), member),
                    "Items", items));
        });
        // PassbookApi names the fields Type, PageIndex, PageSize: read by those names. The screens send Type 2 (newest
        // first, as their pages load on); 1 lists oldest first. Every line, credit or debit, numbered in time order.
        server.handle("/MobileApp/Passbook.ashx", call -> {
            Member member = call.member();
            JSONArray rows = new JSONArray();
            boolean newest = call.intParam("Type", 2) != 1;
            synchronized (call.state()) {
                for (int n = 0; n < member.passbook.size(); n++) {
                    int i = newest ? member.passbook.size() - 1 - n : n;
                    Entry entry = member.passbook.get(i);
                    rows.put(WebCall.obj("No", i + 1, "Date", time(entry.time), "Name", entry.memo,
                            "InPoint", entry.change > 0 ? entry.change : 0,
                            "OutPoint", entry.change < 0 ? -entry.change : 0,
                            "RemainderPoint", entry.balance, "Status", "Done"));
                }
            }
            call.reply(WebCall.obj("Total", rows.length(), "Records",
                    MemberEndpoints.page(rows, call.intParam("PageIndex", 1), call.intParam("PageSize", 30))));
        });
        server.handle("/MobileApp/PaymentEnable.ashx", call -> {
            JSONArray ways = new JSONArray();
            for (String[] way : call.state().paymentWays) {
                ways.put(WebCall.obj("Type", Integer.parseInt(way[0]), "Title", way[1], "Url", way[2], "Maintenance", Integer.parseInt(way[3])));
            }
            call.reply(WebCall.put(WebCall.result(1, ""), "Enabled", "1".equals(call.state().settings.get("PaymentEnable")), "PaymentList", ways));
        });
        // the limited shop's config, as the bank reads it: applies (1), its tab shown (setting LimitedShop, 0: hidden), its page
        server.handle("/MobileApp/GetPurchaseRestrictedAreaConfig.ashx", call -> call.reply(WebCall.put(WebCall.result(1, ""),
                "IsApply", 1, "IsShow", "0".equals(call.state().settings.get("LimitedShop")) ? 0 : 1,
                "Url", call.baseUrl() + "/MVC/DynamicPages/MobileApp/Bank/LimitedShop")));
        server.handle("/MobileApp/SendPurchaseLimitSMS.ashx", call -> {
            Member member = call.member();
            String phone = call.param("Mobile");
            boolean valid = phone.matches("\\+?[0-9]{8,15}");
            if (valid) {
                member.phone = phone;
            }
            call.reply(WebCall.obj("Value", valid ? 1 : 0));
        });
    }

    static final String[] STATUS = {"Waiting", "Done", "Cancelled"};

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

    /** When a waiting transfer's locked points are freed. */
    static long freedAt(Transfer transfer) {
        return transfer.time + LOCK_DAYS * 24 * 3600 * 1000L;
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

    /** A transfer as the asking member sees it: Type 2 sent, 1 received; a waiting one's Status "2" (to send) or "1" (to accept). */
    private static JSONObject transfer(Transfer transfer, Member member) {
        boolean sent = transfer.from == member;
        return WebCall.obj("TransferNo", String.valueOf(transfer.id), "Type", sent ? 2 : 1,
                "Status", transfer.status == WAITING ? (sent ? "2" : "1") : STATUS[transfer.status],
                "Points", (long) transfer.amount, "FromNickName", transfer.from.nickname,
                "ToNickName", transfer.to.nickname, "Time", time(transfer.time), "Memo", STATUS[transfer.status]);
    }

    static String time(long millis) {
        return new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new java.util.Date(millis));
    }
}
