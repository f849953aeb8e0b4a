package server.website;

import org.json.JSONObject;

import server.website.WebsiteState.Member;

/**
 * Stand-in website: the account commands sent under a GetKey session before a login: the phone
 * check that sends an SMS code (register or bind), and the forced password change (old and new
 * password, then the SMS code sent to the member's phone). The codes "sent" are kept in the state
 * (Member.smsCode, WebsiteState.phoneCodes), each also as the phone's last text (WebsiteState.textedCodes).
 */
final class AccountCommandEndpoints {

    private AccountCommandEndpoints() {
    }

    static void register(WebsiteServer server) {
        server.handle("/MobileApp/CheckPhone.ashx", call -> {
            WebsiteState state = call.state();
            String phone = call.param("Phone");
            JSONObject reply;
            if (!phone.matches("[0-9]{6,15}")) {
                reply = WebCall.result(-2, "The phone number is not valid");
            } else if (memberWithPhone(state, phone) != null) {
                reply = WebCall.result(1, "The phone number is already registered");
            } else if (call.param("DeviceId").isEmpty() && state.find(call.param("Account")) == null) {
                reply = WebCall.result(-2, "The account does not exist");
            } else {
                synchronized (state) {
                    state.phoneCodes.put(phone, smsCode(state));
                    state.textedCodes.put(phone, state.phoneCodes.get(phone));
                    state.phoneAskers.put(phone, call.param("DeviceId").isEmpty() ? call.param("Account") : call.param("DeviceId"));
                }
                reply = WebCall.put(WebCall.result(0, "The SMS code was sent"), "PhoneNumber", phone);
            }
            call.replyEncrypted(reply);
        });
        server.handle("/MobileApp/MotpChangePassword.ashx", call -> {
            Member member = passwordOwner(call);
            JSONObject reply;
            if (member == null) {
                reply = WebCall.result(0, "Wrong account or password");
            } else if (call.param("NewPassword").length() < 6) {
                reply = WebCall.result(0, "The new password must have at least 6 characters");
            } else if (member.phone.isEmpty()) {
                reply = WebCall.result(0, "No phone number is bound to the account");
            } else {
                member.smsCode = smsCode(call.state());
                call.state().textedCodes.put(member.phone, member.smsCode);
                reply = WebCall.result(1, "The SMS code was sent");
            }
            call.replyEncrypted(reply);
        });
        server.handle("/MobileApp/MotpSmsVerify.ashx", call -> {
            Member member = passwordOwner(call);
            JSONObject reply;
            if (member == null) {
                reply = WebCall.result(1, "Wrong account or password");
            } else if (member.smsCode.isEmpty() || !member.smsCode.equals(call.param("SmsCode"))) {
                reply = WebCall.result(1, "The SMS code is wrong");
            } else if (call.param("NewPassword").length() < 6) {
                reply = WebCall.result(1, "The new password must have at least 6 characters");
            } else {
                member.password = call.param("NewPassword");
                member.mustChangePassword = false;
                member.smsCode = "";
                reply = WebCall.result(0, "Password changed");
            }
            call.replyEncrypted(reply);
        });
    }

    /** The member named by Account (or by its Code) whose password is OldPassword. */
    private static Member passwordOwner(WebCall call) {
        Member member = null;
        if (!call.param("Code").isEmpty()) {
            for (Member candidate : call.state().members()) {
                if (candidate.code.equals(call.param("Code"))) {
                    member = candidate;
                }
            }
        } else {
            member = call.state().find(call.param("Account"));
        }
        return member != null && member.password.equals(call.param("OldPassword")) ? member : null;
    }

    static Member memberWithPhone(WebsiteState state, String phone) {
        for (Member member : state.members()) {
            if (phone.equals(member.phone)) {
                return member;
            }
        }
        return null;
    }

    private static String smsCode(WebsiteState state) {
        return String.valueOf(100000 + Math.floorMod(state.randomText(8).hashCode(), 900000));
    }
}
