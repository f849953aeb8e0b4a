/*
 * Drives the account commands end to end against a local WebsiteServer that is started before each
 * test and stopped after it. Each test first sets member state on the server. It then runs a
 * command or request whose listener writes into a one-slot array, blocks in await until that slot
 * is filled, and checks both the callback value and the server's WebsiteState. setUp sets the
 * partner key, points URL slot 1 of the WebsiteFacade singleton at the server and registers the
 * member before any command runs. The helpers logIn, checkPhone, changePassword and verifySms wrap
 * the same capture-and-await pattern so each returns one typed result.
 */
package sgt.utils.website.command;

import sgt.utils.website.WebsiteExchangeTest;
import static org.junit.Assert.assertEquals;
import static sgt.utils.website.WebsiteExchangeTest.await;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.CookieManager;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import protocol.LoginParams;
import protocol.SmsResponse;
import server.website.WebsiteServer;
import server.website.WebsiteState;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.request.LogoutRequest;

/** The account commands (re-login, phone check, forced password change, logout) against the stand-in website. */
@RunWith(RobolectricTestRunner.class)
public class AccountCommandsTest {
    /**
     * Used both as the server's partner key and as the key logIn sends, so the two sides always
     * agree.
     */
    private static final String PARTNER_KEY = "partner-key";

    private WebsiteServer server;
    private WebsiteState.Member member;

    @Before
    public void setUp() throws Exception {
        server = new WebsiteServer();
        server.start();
        // Must be set before any login so the key the client sends matches the one the server
        // checks.
        server.state().partnerKey = PARTNER_KEY;
        WebsiteFacade.create(RuntimeEnvironment.getApplication());
        // Only URL slot 1 is redirected in this class; the other test classes redirect slots 0
        // through 8.
        WebsiteFacade.getInstance().setUrl(1, server.baseUrl());
        member = server.state().register("alice", "secret1");
        // This becomes the member's bound number; the phone check test treats it as taken and any
        // other number as free.
        member.phone = "0912345678";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void reloginPushesOutTheLoginOnTheOtherDevice() {
        // The same account logs in from device-1 and then from device-2; only the first answers
        // code 1, and the re-login below is checked to leave device-2 recorded on the server.
        assertEquals(1, logIn("alice", "secret1", "device-1").code);
        assertEquals(7, logIn("alice", "secret1", "device-2").code);

        // A one-element array is used because the anonymous listener can only write through an
        // effectively final reference; a String here means onError fired, and the cast below would
        // then throw ClassCastException.
        final Object[] outcome = new Object[1];
        new ReloginCommand(new ReloginCommand.ReloginListener() {
            @Override
            public void onLoginResult(LoginParams.LoginResult result) {
                outcome[0] = result;
            }

            @Override
            public void onError(String errorMessage) {
                outcome[0] = errorMessage;
            }

            @Override
            public void onLoginResponse(String json) {
            }
        }).execute();
        await(() -> outcome[0] != null);

        LoginParams.LoginResult result = (LoginParams.LoginResult) outcome[0];
        assertEquals(1, result.code);
        assertEquals(member.token, result.username); // what the start-up logs in with again
        assertEquals(1, result.phoneBound);
        // The server now holds the second device as the member's device.
        assertEquals("device-2", member.deviceId);
        // The returned token is the same one the server stored on the member.
        assertEquals(member.token, result.token);
    }

    @Test
    public void phoneCheckSendsACodeOnlyToAFreeNumber() {
        // A free number answers 0, is echoed back in the result, and leaves a pending code stored
        // under that number on the server.
        SmsResponse.SmsResult free = checkPhone("0987654321", "alice", null);
        assertEquals(0, free.resultCode);
        assertEquals("0987654321", free.phoneNumber);
        assertTrue(server.state().phoneCodes.containsKey("0987654321"));

        // The member's own bound number answers 1, and an unregistered account answers -2 even for
        // the free number.
        assertEquals(1, checkPhone("0912345678", "device-uuid", "device-uuid").resultCode);
        assertEquals(-2, checkPhone("0987654321", "nobody", null).resultCode);
    }

    @Test
    public void forcedPasswordChangeTakesEffectOnlyWithTheSmsCode() {
        // With this flag set, a login with the correct password answers 39 instead of 1.
        member.mustChangePassword = true;
        assertEquals(39, logIn("alice", "secret1", "device-1").code);

        // A wrong old password answers 0; the right one answers 1 and leaves an SMS code on the
        // member.
        assertEquals(0, changePassword("alice", "wrong", "newpass1"));
        assertEquals(1, changePassword("alice", "secret1", "newpass1"));
        String code = member.smsCode;
        // The code must be non-empty for the wrong-code choice below to mean anything.
        assertFalse(code.isEmpty());

        // Picks a code that cannot match: if the server issued "000000" the test sends "111111",
        // otherwise "000000". This mismatch answers 1 and keeps the old password, while the real
        // code answers 0, after which the new password logs in with 1.
        assertEquals(1, verifySms("alice", "secret1", "newpass1", code.equals("000000") ? "111111" : "000000"));
        assertEquals("secret1", member.password);
        assertEquals(0, verifySms("alice", "secret1", "newpass1", code));

        assertEquals(1, logIn("alice", "newpass1", "device-1").code);
    }

    @Test
    public void logoutEndsTheTokenAndClearsThePagesSession() {
        LoginParams.LoginResult login = logIn("alice", "secret1", "device-1");
        assertEquals(1, login.code);
        // Sets a cookie for the server's base URL so the effect of the cleanup command on
        // CookieManager can be seen.
        CookieManager.getInstance().setCookie(server.baseUrl(), "member=" + login.memberId);

        final Object[] outcome = new Object[1];
        new LogoutRequest(WebsiteExchangeTest.held(new LogoutRequest.LogoutListener() {
            @Override
            public void onLogoutResult(int memberId) {
                outcome[0] = memberId;
            }

            @Override
            public void onError(String errorMessage) {
                outcome[0] = errorMessage;
            }
        })).send();
        await(() -> outcome[0] != null);
        // The cookie is asserted right after execute with no await, so the test relies on the
        // cleanup being complete when execute returns.
        new LogoutCleanupCommand().execute();

        // The logout callback must report the server's member id, and the server must have cleared
        // that member's token.
        assertEquals(member.id, outcome[0]);
        assertNull(member.token);
        assertNull(CookieManager.getInstance().getCookie(server.baseUrl()));
    }

    private SmsResponse.SmsResult checkPhone(String phone, String account, String deviceId) {
        final Object[] outcome = new Object[1];
        CheckPhoneCommand check = new CheckPhoneCommand(new CheckPhoneCommand.CheckPhoneListener() {
            @Override
            public void onResult(SmsResponse.SmsResult result) {
                outcome[0] = result;
            }

            @Override
            public void onError(String errorMessage) {
                outcome[0] = errorMessage;
            }
        });
        // Only the phone, account and device id vary between calls; the remaining setParameter
        // arguments are fixed.
        check.setParameter("886", phone, account, 1, deviceId, "client-1");
        check.execute();
        await(() -> outcome[0] != null);
        // Unlike logIn, this helper does not assert first, so an error message in the slot fails
        // here with ClassCastException.
        return (SmsResponse.SmsResult) outcome[0];
    }

    private int changePassword(String account, String oldPassword, String newPassword) {
        final Object[] outcome = new Object[1];
        MotpChangePasswordCommand change = new MotpChangePasswordCommand(new MotpChangePasswordCommand.Listener() {
            @Override
            public void onError(String errorMessage) {
                outcome[0] = errorMessage;
            }

            @Override
            public void onResponse(int statusCode, String message) {
                outcome[0] = statusCode;
            }
        });
        change.setParameter(account, oldPassword, newPassword, false);
        change.execute();
        await(() -> outcome[0] != null);
        // Unboxes the status code; an error string in the slot throws ClassCastException here.
        return (Integer) outcome[0];
    }

    private int verifySms(String account, String oldPassword, String newPassword, String smsCode) {
        final Object[] outcome = new Object[1];
        SmsVerifyCommand verify = new SmsVerifyCommand(new SmsVerifyCommand.Listener() {
            @Override
            public void onError(String errorMessage) {
                outcome[0] = errorMessage;
            }

            @Override
            public void onResponse(int statusCode, String message) {
                outcome[0] = statusCode;
            }
        });
        verify.setParameter(account, oldPassword, newPassword, false, smsCode);
        verify.execute();
        await(() -> outcome[0] != null);
        // Same unboxing as changePassword: 0 means the code was accepted, 1 that it was not.
        return (Integer) outcome[0];
    }

    private LoginParams.LoginResult logIn(String account, String password, String device) {
        final Object[] outcome = new Object[1];
        DoLoginCommand login = new DoLoginCommand(new DoLoginCommand.LoginListener() {
            @Override
            public void onError(String message) {
                outcome[0] = message;
            }

            @Override
            public void onLoginSuccess() {
            }

            @Override
            public void onLoginResponse(String json) {
            }

            @Override
            public void onLoginResult(LoginParams.LoginResult result) {
                outcome[0] = result;
            }
        });
        // Apart from account and password, the device id is the only argument the tests vary.
        login.setParameter(account, password, 1, "1.0", PARTNER_KEY, "client-1", "15", "channel", device);
        login.execute();
        await(() -> outcome[0] != null);
        // When the slot holds an error String, it becomes the assertion message, so a failed login
        // shows the server's text.
        assertTrue(String.valueOf(outcome[0]), outcome[0] instanceof LoginParams.LoginResult);
        return (LoginParams.LoginResult) outcome[0];
    }

}
