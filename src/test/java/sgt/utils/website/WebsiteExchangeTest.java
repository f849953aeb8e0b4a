/*
 * Covers register, password login, a wrong password, adding and listing a friend and how an HTTP
 * error reaches a listener. It also holds the static helpers the other two test classes import:
 * held, which keeps listeners strongly reachable, and await, which runs the main looper until a
 * condition holds or 10 seconds pass. setUp starts the server with its partner key, creates the
 * facade and runs the environment lookup, asserting that both the reported URL and the facade's
 * URL entry 1 equal the server's base URL, so every test starts with requests pointed at the
 * server. logIn runs the login command with password parameters and returns its result, failing
 * the test if error text arrived instead.
 */
package sgt.utils.website;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import protocol.LoginParams;
import server.website.WebsiteServer;
import server.website.WebsiteState;
import sgt.utils.website.command.CheckMaintainCommand;
import sgt.utils.website.command.DoLoginCommand;
import sgt.utils.website.command.GetDpsDataInfoUrlCommand;
import sgt.utils.website.model.ContactInfo;
import sgt.utils.website.request.AddFriendRequest;
import sgt.utils.website.request.DoRegisterRequest;
import sgt.utils.website.request.GetFriendListRequest;

/** The website jobs through the app's own requests, against the stand-in website server. */
@RunWith(RobolectricTestRunner.class)
public class WebsiteExchangeTest {
    private static final String PARTNER_KEY = "partner-key";

    /**
     * Started fresh before each test and stopped after it.
     */
    WebsiteServer server;

    @Before
    public void setUp() throws Exception {
        server = new WebsiteServer();
        server.start();
        server.state().partnerKey = PARTNER_KEY;
        WebsiteFacade.create(RuntimeEnvironment.getApplication());
        // The environment lookup, pointed at this machine as the environment setting does.
        final String[] found = new String[1];
        GetDpsDataInfoUrlCommand dps = new GetDpsDataInfoUrlCommand(new GetDpsDataInfoUrlCommand.DpsDataListener() {
            @Override
            public void onError(String error) {
                found[0] = "error: " + error;
            }

            @Override
            public void onSuccess(String rn, String etag, String dpsUrl) {
                found[0] = dpsUrl;
            }

            @Override
            public void onRawResponse(String response) {
            }
        });
        dps.setParameter(server.baseUrl());
        dps.execute();
        await(() -> found[0] != null);
        // The lookup both reports the URL and stores it in the facade's URL entry 1; requests
        // depend on the stored one.
        assertEquals(server.baseUrl(), found[0]);
        assertEquals(server.baseUrl(), WebsiteFacade.getInstance().getUrl(1));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void registerThenLogInWithTheNewAccount() {
        // The start-up maintenance check makes the first key exchange.
        final Boolean[] maintenance = new Boolean[1];
        CheckMaintainCommand.CheckMaintainListener maintainListener = new CheckMaintainCommand.CheckMaintainListener() {
            @Override
            public void onError(String message) {
            }

            @Override
            public void onStatusChanged(boolean on) {
                maintenance[0] = on;
            }

            @Override
            public void onResponse(String response) {
            }
        };
        new CheckMaintainCommand(maintainListener).execute();
        // The answer arrives through onStatusChanged; the fresh server is expected not to be in
        // maintenance.
        await(() -> maintenance[0] != null);
        assertFalse(maintenance[0]);

        // Slot 0 holds the result code and slot 1 the returned id or the error text; waiting on
        // slot 1 covers both paths.
        final Object[] registered = new Object[2];
        DoRegisterRequest.DoRegisterListener registerListener = new DoRegisterRequest.DoRegisterListener() {
            @Override
            public void onError(String errorMessage) {
                registered[1] = errorMessage;
            }

            @Override
            public void onResult(int result, String resultMessage, String simId, String simPassword, String playercode) {
                registered[0] = result;
                registered[1] = simId;
            }
        };
        DoRegisterRequest register = new DoRegisterRequest(registerListener);
        register.setParameter("alice01", "secret1", 1, "zh_TW", "device-1");
        register.send();
        await(() -> registered[1] != null);
        WebsiteState.Member alice = server.state().find("alice01");
        assertNotNull(alice);
        // Register answers 1 on success.
        assertEquals(1, registered[0]);
        assertEquals(String.valueOf(alice.id), registered[1]); // the register screens read it as the member id

        LoginParams.LoginResult result = logIn("alice01", "secret1");
        assertEquals(1, result.code);
        assertEquals(String.valueOf(alice.id), result.memberId);
        // The token in the reply is the one the server stored on the member; StartChainTest logs
        // in again with such a token.
        assertEquals(alice.token, result.token);
    }

    @Test
    public void wrongPasswordIsAnsweredWithTheServersMessage() {
        server.state().register("bob0001", "right-password");

        LoginParams.LoginResult result = logIn("bob0001", "wrong-password");

        // Code 2 with the server's message text, and the failed login leaves nobody logged in.
        assertEquals(2, result.code);
        assertEquals("Wrong account or password", result.message);
        assertNull(server.state().loggedInMember());
    }

    @Test
    public void addedFriendIsInTheFriendList() {
        WebsiteState.Member carol = server.state().register("carol01", "secret1");
        WebsiteState.Member dave = server.state().register("dave001", "secret1");
        // Carol's login makes the session hers, so the friend is added to her list.
        assertEquals(1, logIn("carol01", "secret1").code);

        // An encrypted post: the reply is decrypted with the session key and parsed.
        final Object[] added = new Object[2];
        AddFriendRequest.AddFriendListener addListener = new AddFriendRequest.AddFriendListener() {
            @Override
            public void onSuccess(int result, ContactInfo info) {
                added[0] = result;
                added[1] = info;
            }

            @Override
            public void onError(String message) {
                added[1] = message;
            }
        };
        AddFriendRequest add = new AddFriendRequest(addListener);
        add.setParameter(1, 0, dave.imAccount); // a friend (kind 1), by the member's sid
        add.send();
        await(() -> added[1] != null);
        // Adding a friend answers 0 on success, where register and login answer 1.
        assertEquals(0, added[0]);
        assertEquals(dave.imAccount, ((ContactInfo) added[1]).sid);

        // An array post: the friend list now holds the friend.
        final Object[] listed = new Object[1];
        GetFriendListRequest.FriendListListener listListener = friendListListener(listed);
        GetFriendListRequest list = new GetFriendListRequest(listListener);
        list.setParameter(1);
        list.send();
        await(() -> listed[0] != null);
        @SuppressWarnings("unchecked")
        List<ContactInfo> friends = (List<ContactInfo>) listed[0];
        assertEquals(1, friends.size());
        assertEquals(dave.id, friends.get(0).friendId);
        assertEquals("dave001", friends.get(0).nickname);
        // The server keeps the friend under dave's id in carol's friends map.
        assertTrue(carol.friends.containsKey(dave.id));
    }

    @Test
    public void httpErrorReachesTheListenerAsText() {
        // Nobody logged in: the website refuses the friend list with HTTP 401.
        final Object[] listed = new Object[1];
        GetFriendListRequest.FriendListListener listListener = friendListListener(listed);
        // Sent without parameters and without a login; the 401 comes before the parameters matter.
        new GetFriendListRequest(listListener).send();
        await(() -> listed[0] != null);
        assertEquals("Http error code: 401", listed[0]);
    }

    /**
     * Fills the slot with the list or the error text; raw responses are ignored.
     */
    private static GetFriendListRequest.FriendListListener friendListListener(final Object[] listed) {
        return new GetFriendListRequest.FriendListListener() {
            @Override
            public void onError(String errorMessage) {
                listed[0] = errorMessage;
            }

            @Override
            public void onRawResponse(String responseMessage) {
            }

            @Override
            public void onResult(List<ContactInfo> resultList) {
                listed[0] = resultList;
            }
        };
    }

    /** GetKey, then AppLogin with the MD5 sign, as the login screen runs it. */
    LoginParams.LoginResult logIn(String account, String password) {
        final Object[] outcome = new Object[1];
        DoLoginCommand.LoginListener listener = new DoLoginCommand.LoginListener() {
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
        };
        DoLoginCommand login = new DoLoginCommand(listener);
        login.setParameter(account, password, 1, "1.0", PARTNER_KEY, "client-1", "15", "channel", "device-1");
        login.execute();
        await(() -> outcome[0] != null);
        assertTrue(String.valueOf(outcome[0]), outcome[0] instanceof LoginParams.LoginResult);
        return (LoginParams.LoginResult) outcome[0];
    }

    /**
     * Static and never cleared, so every held listener stays reachable for the rest of the run.
     */
    private static final java.util.List<Object> HELD = new java.util.ArrayList<>();

    /** Requests hold their listeners weakly (the screens keep them): a test keeps its own here. */
    public static <T> T held(T listener) {
        HELD.add(listener);
        return listener;
    }

    /** Idles the paused main looper while Volley's threads work. */
    public static void await(BooleanSupplier done) {
        // The wait ends after 10 seconds even if the condition never holds.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            // Listener callbacks are posted to the paused main looper, so they run only when it is
            // idled here.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The interrupt flag is set again and the method returns without the final check.
                Thread.currentThread().interrupt();
                return;
            }
        }
        // After the deadline this fails with "no answer in time".
        assertTrue("no answer in time", done.getAsBoolean());
    }
}
