package server.website;

import line.LineLoginActivity;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;

import server.website.WebsiteState.Member;
import server.website.WebsiteState.Session;

/**
 * Stand-in website: accounts and passwords. Register, log in (account and password with the MD5
 * sign, or a token; a login elsewhere must be pushed out with AppLogoutWithLogin), retrieve and
 * change the password, join accounts, third-party sign-in ids, keep-online and account checks.
 */
final class AccountEndpoints {

    static final int LOGIN_OK = 1;
    static final int LOGIN_WRONG_PASSWORD = 2;
    static final int LOGIN_FROZEN = 4;
    static final int LOGIN_BAD_SIGN = 5;
    static final int LOGIN_BAD_TOKEN = 6;
    static final int LOGIN_ELSEWHERE = 7;
    static final int LOGIN_MAINTAIN = 12;
    static final int LOGIN_CHANGE_PASSWORD = 39;
    /** The start flags that open the monthly draw (StartupFlags: back into a reel or web game). */
    static final long DRAW_START_FLAGS = 2 | 4;

    private AccountEndpoints() {
    }

    static void register(WebsiteServer server) {
        server.handle("/MobileApp/AppLogin.ashx", call -> call.replyEncrypted(login(call, false)));
        server.handle("/MobileApp/AppLogoutWithLogin.ashx", call -> call.replyEncrypted(login(call, true)));
        server.handle("/MobileApp/AppRegister.ashx", AccountEndpoints::registerAccount);
        server.handle("/MobileApp/ReSetPassword.ashx", AccountEndpoints::resetPassword);
        server.handle("/MobileApp/EditPassWord.ashx", call -> {
            Member member = call.member();
            if (!member.password.equals(call.param("OldPassword"))) {
                call.replyEncrypted(WebCall.result(1, "The old password is wrong"));
            } else if (call.param("NewPassword").length() < 6) {
                call.replyEncrypted(WebCall.result(1, "The new password is too short"));
            } else {
                member.password = call.param("NewPassword");
                member.mustChangePassword = false;
                call.replyEncrypted(WebCall.result(0, "Password changed"));
            }
        });
        // a guest account becomes an account of its own: the name and password typed for it
        server.handle("/MobileApp/ConnectAccount.ashx", call -> {
            Member member = call.member();
            String name = call.param("AccountName");
            if (!member.account.endsWith("@guest")) {
                call.reply(WebCall.result(0, "Only a guest account can be linked"));
            } else if (call.state().find(name) != null) {
                call.reply(WebCall.result(0, "The account is already taken"));
            } else if (call.param("AccountPassword").length() < 6) {
                call.reply(WebCall.result(0, "The password must have at least 6 characters"));
            } else {
                member.account = name;
                member.password = call.param("AccountPassword");
                member.vipLevel = Math.max(1, member.vipLevel);
                call.reply(WebCall.result(1, ""));
            }
        });
        server.handle("/MobileApp/MemberMobileGroupAddCheck.ashx", call -> {
            Member member = call.member();
            call.reply(WebCall.put(WebCall.result(1, ""), "Registered", !member.group.isEmpty()));
        });
        server.handle("/MobileApp/MemberMobileGroupAdd.ashx", call -> {
            Member member = call.member();
            Member other = checkedAccount(call, call.param("MemberAccount"), call.param("MemberPassword"));
            if (other == null || other == member) {
                call.reply(WebCall.result(0, "Wrong account or password"));
            } else {
                join(member, other);
                call.reply(WebCall.result(1, ""));
            }
        });
        server.handle("/MobileApp/MemberMobileGroupList.ashx", call -> {
            Member member = call.member();
            org.json.JSONArray list = new org.json.JSONArray();
            for (Member other : member.group) {
                list.put(WebCall.obj("MemberID", other.id, "Account", other.account, "NickName", other.nickname));
            }
            call.reply(WebCall.put(WebCall.result(1, ""), "Accounts", list));
        });
        server.handle("/MobileApp/AppSubRegister.ashx", call -> {
            Member member = call.member();
            Member sub = call.state().register(call.param("Account"), call.param("Password"));
            if (sub == null) {
                call.reply(WebCall.result(1, "The account is already taken"));
            } else {
                sub.deviceId = call.param("DeviceId");
                join(member, sub);
                // 0 on success, as the linked accounts' register reads it
                call.reply(WebCall.put(WebCall.result(0, ""), "MemberID", sub.id, "Account", sub.account));
            }
        });
        server.handle("/MobileApp/FreezeAccountCheck.ashx", call -> {
            Member member = call.member();
            call.reply(WebCall.put(WebCall.result(1, ""), "Result", 1, "ResultMsg", "",
                    "Status", member.frozen ? 1 : 0));
        });
        // Status 1 = maintenance (CheckMaintainCommand); the heartbeat reads Code/Message (KeepOnlineObserver) and the server's TimeStamp.
        server.handle("/MobileApp/UserKeepOnline.ashx", call -> {
            boolean maintain = "1".equals(call.state().settings.get("Maintain")) || call.state().inMaintenance(0, 0);
            Session login = call.state().loggedInSession(); // the heartbeat sends nothing of its own: the phone's newest login
            Member member = login == null ? null : login.member;
            boolean online = member != null;
            long now = System.currentTimeMillis();
            // the member's points go out as push 1003 with every heartbeat
            JSONArray pushes = new JSONArray();
            if (online) {
                pushes.put(WebCall.obj("Cmd", 1003, "Data", WebCall.obj("Point", member.points)));
                // the member's kept seats go out as push 1027 with every heartbeat while there are any, and once when
                // they changed: a lobby that opens after a login's first heartbeats gets them with the heartbeat its
                // observer's joining runs
                JSONArray seats = LobbyEndpoints.reservedSeats(call.state(), member);
                if (seats.length() > 0 || !member.seatsPushed) {
                    member.seatsPushed = true;
                    pushes.put(WebCall.obj("Cmd", 1027, "Data", seats));
                }
                // the battle halls' rooms: open (1024) and their terms (1006); a join that did not end (1013)
                GameMenuEndpoints.hallPushes(call.state(), member, pushes);
                JackpotEndpoints.push(call.state(), pushes); // the jackpot pools (1005)
                // a maintenance, until it ends: the list of those still to start with their countdowns (1020), and while
                // one counts down, the countdowns' timing ping (1021)
                JSONArray maintenance = call.state().maintenanceList(now);
                if (maintenance != null) {
                    pushes.put(WebCall.obj("Cmd", 1020, "Data", maintenance));
                    if (maintenance.length() > 0) {
                        pushes.put(WebCall.obj("Cmd", 1021, "Data", ""));
                    }
                }
                // what happened to the member since the last heartbeat (WebsiteState.push), once
                synchronized (call.state()) {
                    for (JSONObject push : member.pushes) {
                        pushes.put(push);
                    }
                    member.pushes.clear();
                }
            }
            call.reply(WebCall.put(maintain ? WebCall.result(0, "IsMaintain") : WebCall.result(online ? 1 : 0,
                    online ? "" : login != null && login.cleared ? "Clear" : "NotLogin"), "Status", maintain ? 1 : 0, "Pushes", pushes,
                    "TimeStamp", String.valueOf(now)));
        });
        server.handle("/MobileApp/CheckAdID.ashx", call -> call.reply(WebCall.result(1, call.param("Ports"))));
        server.handle("/MobileApp/DeviceClickTrace.ashx", call -> {
            call.state().inbox.add(call.form());
            call.reply(WebCall.result(call.param("PushID").isEmpty() ? 0 : 1, ""));
        });
        server.handle("/MobileApp/SendSMSCode.ashx", call -> {
            // Resend: the seconds before a new code may be texted (0: texted now)
            Member member = call.member();
            long wait = member.smsCode.isEmpty() ? 0 : 60 - (System.currentTimeMillis() - member.smsSentAt) / 1000;
            if (wait <= 0) {
                member.smsCode = String.valueOf(100000 + Math.abs(call.state().randomText(6).hashCode()) % 900000);
                member.smsSentAt = System.currentTimeMillis();
                call.state().textedCodes.put(member.phone, member.smsCode);
            }
            String phone = member.phone;
            call.replyEncrypted(WebCall.obj("Resend", Math.max(wait, 0),
                    "PrefixNumber", phone.length() > 3 ? phone.substring(0, 3) : phone,
                    "PhoneNumber", phone.length() > 3 ? phone.substring(phone.length() - 3) : ""));
        });
        // Third-party sign-in: the id is this server's own; a member known by it gets its account back.
        server.handle("/MobileApp/GoogleIdSignIn.ashx", call -> call.replyEncrypted(
                signIn(call, "Google:" + call.param("GoogleID"))));
        // LINE: the authorization code is exchanged with LINE's sign-in (its stand-in) for the user's id.
        server.handle("/MobileApp/LineIdSignIn.ashx", call -> {
            String lineUser = LineLoginActivity.redeem(call.param("Code"), call.param("RedirectUri"));
            call.replyEncrypted(lineUser == null ? WebCall.result(0, "The LINE sign-in has expired, please try again")
                    : signIn(call, "Line:" + lineUser));
        });
        server.handle("/MobileApp/GetBusinessMappingInfo.ashx", call -> {
            String business = call.param("FirstParameter");
            call.replyEncrypted(WebCall.put(WebCall.result(business.isEmpty() ? 0 : 1, ""), "BusinessID", business,
                    "MappingID", business.isEmpty() ? "" : AccountEndpoints.md5(business + call.param("SecondParameter"))));
        });
    }

    /** AppLogin.ashx and AppLogoutWithLogin.ashx: account and password, or a token from an earlier login. */
    private static JSONObject login(WebCall call, boolean logoutElsewhere) {
        WebsiteState state = call.state();
        Session session = call.session();
        String expected = md5(call.param("TimeStamp") + call.param("ClientID") + session.nonce + state.partnerKey);
        if (!String.valueOf(session.timestamp).equals(call.param("TimeStamp")) || !expected.equals(call.param("Sign"))) {
            return loginResult(LOGIN_BAD_SIGN, "Sign check failed", null);
        }
        Member member;
        String token = call.param("Token");
        if (!token.isEmpty()) {
            member = state.byToken(token);
            if (member == null) {
                return loginResult(LOGIN_BAD_TOKEN, "The login has expired, please log in again", null);
            }
        } else {
            member = state.find(call.param("Account"));
            if (member == null && "3".equals(call.param("LoginType")) && call.param("Account").endsWith("@guest")) {
                member = state.register(call.param("Account"), call.param("Password")); // a new device's guest account
                member.nickname = "Guest" + member.id;
            }
            if (member == null || !member.password.equals(call.param("Password"))) {
                return loginResult(LOGIN_WRONG_PASSWORD, "Wrong account or password", null);
            }
        }
        if (member.frozen) {
            return loginResult(LOGIN_FROZEN, "The account is frozen", null);
        }
        if (state.inMaintenance(0, 0)) {
            return loginResult(LOGIN_MAINTAIN, "The site is under maintenance", null);
        }
        String device = call.param("DeviceIdV2");
        Session elsewhere = null;
        for (Session other : state.sessionsNewestFirst()) {
            if (other != session && other.member == member && !device.equals(member.deviceId)) {
                elsewhere = other;
            }
        }
        if (elsewhere != null && !logoutElsewhere) {
            return loginResult(LOGIN_ELSEWHERE, "The account is logged in on another device", null);
        }
        for (Session other : state.sessionsNewestFirst()) {
            if (other.member == member) {
                other.member = null;
            }
        }
        if (member.mustChangePassword) {
            return loginResult(LOGIN_CHANGE_PASSWORD, "Please change your password", member);
        }
        member.deviceId = device;
        member.token = state.randomText(32);
        session.member = member;
        JSONObject reply = loginResult(LOGIN_OK, "", member);
        member.startFlags &= ~DRAW_START_FLAGS; // the draw is sent now: once, not at each log-in
        return reply;
    }

    /** The login answer; PrimaryUrl/SecondaryUrl stay empty: this server keeps serving slots 1 and 2. UserName is
     *  and SessionKey are what the app logs in with again (after the start-up's VIP upgrade, after a phone bind): the token. */
    private static JSONObject loginResult(int code, String message, Member member) {
        JSONObject json = WebCall.put(WebCall.result(code, message), "PrimaryUrl", "", "SecondaryUrl", "");
        if (member != null) {
            WebCall.put(json, "MemberID", String.valueOf(member.id), "NickName", member.nickname,
                    "Token", member.token == null ? "" : member.token, "LoginKey", member.imPassword,
                    "Flag", member.startFlags, "UserName", member.token == null ? "" : member.token,
                    "SessionKey", member.token == null ? "" : member.token,
                    "PhoneBound", member.phone.isEmpty() ? 0 : 1, "Registered", 1);
        }
        return json;
    }

    private static void registerAccount(WebCall call) throws Exception {
        String account = call.param("Account");
        String password = call.param("Password");
        JSONObject reply;
        if (!account.matches("[A-Za-z0-9_@.]{4,20}")) {
            reply = registerResult(0, "The account must be 4 to 20 letters or digits", null);
        } else if (password.length() < 6) {
            reply = registerResult(0, "The password must have at least 6 characters", null);
        } else {
            Member member = call.state().register(account, password);
            if (member == null) {
                reply = registerResult(0, "The account is already taken", null);
            } else {
                member.deviceId = call.param("DeviceIdV2");
                member.token = call.state().randomText(32);
                member.phone = RegisterEndpoints.verifiedPhone(call.state(), call.param("DeviceId"));
                call.session().member = member; // a new account is logged in, its nickname its account
                reply = registerResult(1, "", member);
            }
        }
        call.replyEncrypted(reply);
    }

    private static JSONObject registerResult(int result, String message, Member member) {
        return WebCall.obj("Result", result, "ResultMessage", message,
                "ImAccount", member == null ? "" : String.valueOf(member.id), // read as the member id,
                "ImPassword", member == null ? "" : member.nickname, // the nickname
                "Code", member == null ? "" : member.token, "DataInfoUrl", ""); // and the login key
    }

    /** ReSetPassword.ashx: the member is found by the phone number (SearchMode 0) or by the account (1) or nickname (2)
     *  with that phone; a new password goes out by SMS (Way 1) or to the member's e-mail (Way 2) and must be changed
     *  at the next login. Code 0: sent. */
    private static void resetPassword(WebCall call) throws Exception {
        String phone = call.param("Phone");
        String name = call.param("Account");
        Member member = null;
        for (Member candidate : call.state().members()) {
            boolean named = switch (call.param("SearchMode")) {
                case "1" -> name.equals(candidate.account);
                case "2" -> name.equals(candidate.nickname);
                default -> true;
            };
            if (member == null && named && !phone.isEmpty() && phone.equals(candidate.phone)) {
                member = candidate;
            }
        }
        boolean byMail = "2".equals(call.param("Way"));
        if (member == null || (byMail && member.email.isEmpty())) {
            call.replyEncrypted(WebCall.result(1, member == null ? "No member matches these details"
                    : "There is no e-mail address on this account"));
            return;
        }
        member.password = call.state().randomText(8);
        member.mustChangePassword = true;
        call.replyEncrypted(WebCall.result(0, "A new password was sent to " + (byMail ? member.email
                : "+" + call.param("CountryCode") + phone)));
    }

    private static JSONObject signIn(WebCall call, String externalId) {
        Member member = null;
        for (Member candidate : call.state().members()) {
            if (externalId.equals(candidate.externalId)) {
                member = candidate;
            }
        }
        if (member == null) {
            return WebCall.result(0, "No account is joined to this sign-in");
        }
        member.token = call.state().randomText(32);
        return WebCall.put(WebCall.result(1, ""), "MemberID", String.valueOf(member.id), "Account", member.account,
                "Token", member.token);
    }

    private static Member checkedAccount(WebCall call, String account, String password) {
        Member other = call.state().find(account);
        return other != null && other.password.equals(password) ? other : null;
    }

    private static void join(Member member, Member other) {
        if (!member.group.contains(other)) {
            member.group.add(other);
        }
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
