/*
 * Drives token login, logout and the requests the start-up sends after a login, against a local
 * WebsiteServer. setUp starts the server, sets its partner key, creates the facade and runs the
 * environment lookup with the server's base URL, waiting for it before registering the member
 * erin001; nothing is logged in until a test calls logIn. The start-up test sends its requests one
 * at a time, each listener appending exactly one entry to a shared list, and waits for the list to
 * grow before sending the next. Entry n therefore belongs to the n-th request, and every request
 * after the first runs with the login that test made. The refused-connection test runs the
 * connection step with no login at all.
 */
package sgt.utils.website;

import static org.junit.Assert.assertEquals;
import static sgt.utils.website.WebsiteExchangeTest.await;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import data.GameIconResponse;
import data.SettingInfoResponse;
import df.ImInfoData;
import df.MaintainIpData;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import protocol.LoginParams;
import server.website.WebsiteServer;
import server.website.WebsiteState;
import sgt.utils.website.api.GetGameList;
import sgt.utils.website.command.DoLoginCommand;
import sgt.utils.website.command.GetDpsDataInfoUrlCommand;
import sgt.utils.website.command.InitWebsiteConnection;
import sgt.utils.website.model.ChatRoomInfo;
import sgt.utils.website.request.CheckRechargeRequest;
import sgt.utils.website.request.GetChatListRequest;
import sgt.utils.website.request.GetGameIconDetailRequest;
import sgt.utils.website.request.GetGameListRequest;
import sgt.utils.website.request.GetImInfoRequest;
import sgt.utils.website.request.GetMobileBindCheckRequest;
import sgt.utils.website.request.GetSettingInfoRequest;
import sgt.utils.website.request.LogoutRequest;
import sgt.utils.website.request.MaintainIpCheckRequest;

/** Login by token, logout and the requests the start-up runs after a login, against the stand-in website. */
@RunWith(RobolectricTestRunner.class)
public class StartChainTest {
    /**
     * The server is given this key, and each login sends the same one.
     */
    private static final String PARTNER_KEY = "partner-key";

    private WebsiteServer server;
    private WebsiteState.Member member;

    @Before
    public void setUp() throws Exception {
        server = new WebsiteServer();
        server.start();
        server.state().partnerKey = PARTNER_KEY;
        WebsiteFacade.create(RuntimeEnvironment.getApplication());
        // Filled with the found URL or with "error: " and the message; here it is only waited on,
        // while WebsiteExchangeTest asserts it.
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
        // The lookup goes to the server's base URL; WebsiteExchangeTest checks that it leaves the
        // facade's URL entry 1 set to that base.
        dps.setParameter(server.baseUrl());
        dps.execute();
        await(() -> found[0] != null);
        // Registered after the lookup, and not yet logged in.
        member = server.state().register("erin001", "secret1");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void tokenLogInWorksUntilLogout() {
        // A password login; code 1 is success, and its token is used for the next login.
        LoginParams.LoginResult first = logIn(null);
        assertEquals(1, first.code);

        // The stored token logs in again without the password.
        LoginParams.LoginResult again = logIn(first.token);
        assertEquals(1, again.code);
        // The member id comes back as text.
        assertEquals(String.valueOf(member.id), again.memberId);

        // Filled with the logged-out member id, or with the error text.
        final Object[] out = new Object[1];
        new LogoutRequest(WebsiteExchangeTest.held(new LogoutRequest.LogoutListener() {
            @Override
            public void onLogoutResult(int memberId) {
                out[0] = memberId;
            }

            @Override
            public void onError(String errorMessage) {
                out[0] = errorMessage;
            }
        })).send();
        await(() -> out[0] != null);
        assertEquals(member.id, out[0]);
        // After the logout the server has no logged-in member.
        assertNull(server.state().loggedInMember());

        // After the logout the old token is refused.
        assertEquals(6, logIn(again.token).code);
    }

    @Test
    public void startUpRequestsInTheChainsOrderGiveTheMembersData() {
        // A phone is on file before the login; the mobile bind check later expects code 1.
        member.phone = "0912345678";
        assertEquals(1, logIn(null).code);
        // One entry per request, success value or error text, in the order sent.
        final List<Object> got = new ArrayList<>();

        new GetImInfoRequest(WebsiteExchangeTest.held(new GetImInfoRequest.Listener() {
            public void onRawResponse(String raw) {
            }

            public void onSuccess(ImInfoData.ImInfoResult result) {
                got.add(result);
            }

            public void onError(String message) {
                got.add(message);
            }
        })).send();
        // Each listener appends once on either path, so the size alone shows that this request has
        // answered.
        await(() -> got.size() == 1);
        // If the entry is error text this cast throws and fails the test.
        ImInfoData.ImInfoResult im = (ImInfoData.ImInfoResult) got.get(0);
        assertEquals(member.imAccount, im.imUserId);
        assertEquals(member.imPassword, im.imPassword);

        new GetSettingInfoRequest(WebsiteExchangeTest.held(new GetSettingInfoRequest.SettingInfoListener() {
            public void onRawResponse(String raw) {
            }

            public void onSuccess(SettingInfoResponse.SettingsData data) {
                got.add(data.code);
            }

            public void onError(String message) {
                got.add(message);
            }
        })).send();
        await(() -> got.size() == 2);
        assertEquals(1, got.get(1));

        new GetChatListRequest(WebsiteExchangeTest.held(new GetChatListRequest.Listener() {
            public void onRawResponse(String raw) {
            }

            public void onSuccess(List<ChatRoomInfo> rooms) {
                got.add(rooms);
            }

            public void onError(String message) {
                got.add(message);
            }
        })).send();
        await(() -> got.size() == 3);
        @SuppressWarnings("unchecked")
        List<ChatRoomInfo> rooms = (List<ChatRoomInfo>) got.get(2);
        // The "lobby" room lists the member's IM account first.
        assertEquals("lobby", rooms.get(0).id);
        assertEquals(member.imAccount, rooms.get(0).memberIds.get(0));

        // The setting "1" is read back as enabled.
        server.state().settings.put("MaintainIP", "1");
        new MaintainIpCheckRequest(WebsiteExchangeTest.held(new MaintainIpCheckRequest.Listener() {
            public void onRawResponse(String raw) {
            }

            public void onSuccess(MaintainIpData.MaintainIpResult data) {
                got.add(data.enabled);
            }

            public void onError(String message) {
                got.add(message);
            }
        })).send();
        await(() -> got.size() == 4);
        assertEquals(true, got.get(3));

        new GetGameIconDetailRequest(WebsiteExchangeTest.held(new GetGameIconDetailRequest.Listener() {
            public void onSuccess(List<GameIconResponse.GameIconEntry> data) {
                got.add(data);
            }

            public void onError(String message) {
                got.add(message);
            }
        })).send();
        await(() -> got.size() == 5);
        // One icon entry for each game the server knows.
        assertEquals(server.state().games.size(), ((List<?>) got.get(4)).size());

        // Online players on game 3 make it the only hot game, as asserted below.
        server.state().game(3).online = 5;
        GetGameListRequest gameList = new GetGameListRequest(WebsiteExchangeTest.held(new GetGameListRequest.Listener() {
            public void onRawResponse(String raw) {
            }

            public void onSuccess(GetGameList.GameListResult data) {
                got.add(data);
            }

            public void onError(String message) {
                got.add(message);
            }
        }));
        gameList.setParameter(1);
        gameList.send();
        await(() -> got.size() == 6);
        GetGameList.GameListResult games = (GetGameList.GameListResult) got.get(5);
        assertEquals(server.state().games.size(), games.gameList.size());
        assertEquals(1, games.hotList.size());
        assertEquals(3, games.hotList.get(0).gameID);

        new GetMobileBindCheckRequest(WebsiteExchangeTest.held(new GetMobileBindCheckRequest.Listener() {
            public void onSuccess(int code) {
                got.add(code);
            }

            public void onError(String message) {
                got.add(message);
            }
        })).send();
        await(() -> got.size() == 7);
        assertEquals(1, got.get(6));

        // Never bought anything: the gift order check answers status 2.
        new CheckRechargeRequest(WebsiteExchangeTest.held(new CheckRechargeRequest.RechargeCallback() {
            public void onSuccess(int status, String url, String domain, String path, String rechargeId, String code) {
                got.add(status);
            }

            public void onError(String message) {
                got.add(message);
            }
        })).send();
        await(() -> got.size() == 8);
        assertEquals(2, got.get(7));

        // The connection step runs last and reports "connected" with the login still in place.
        connect(got);
        await(() -> got.size() == 9);
        assertEquals("connected", got.get(8));
    }

    @Test
    public void refusedConnectionStepReportsItsError() {
        // Nobody is logged in: the website refuses the connection.
        final List<Object> got = new ArrayList<>();
        connect(got);
        await(() -> got.size() == 1);
        // With no login the connection step reports the HTTP status as text.
        assertEquals("Http error code: 401", got.get(0));
    }

    /**
     * Runs the connection step and appends "connected" or the error text; the other callbacks add
     * nothing, so the list sizes the tests wait for stay right.
     */
    private static void connect(final List<Object> got) {
        new InitWebsiteConnection(WebsiteExchangeTest.held(new InitWebsiteConnection.Listener() {
            public void onConnected() {
                got.add("connected");
            }

            public void onError(String message) {
                got.add(message);
            }

            public void onDisconnected() {
            }

            public void onMessage(String message) {
            }

            public void onClosed() {
            }

            public void onWarning(String warning) {
            }

            public void onProgress(String progress) {
            }
        }), null).execute();
    }

    /** A password login when token is null, else a token login. */
    private LoginParams.LoginResult logIn(String token) {
        final Object[] outcome = new Object[1];
        DoLoginCommand login = new DoLoginCommand(new DoLoginCommand.LoginListener() {
            public void onError(String message) {
                outcome[0] = message;
            }

            public void onLoginSuccess() {
            }

            public void onLoginResponse(String json) {
            }

            public void onLoginResult(LoginParams.LoginResult result) {
                outcome[0] = result;
            }
        });
        // The password form takes the account, the password and a 1; the token form passes the
        // token in their place.
        if (token == null) {
            login.setParameter("erin001", "secret1", 1, "1.0", PARTNER_KEY, "client-1", "15", "channel", "device-1");
        } else {
            login.setParameter(token, "1.0", PARTNER_KEY, "client-1", "15", "channel", "device-1");
        }
        login.execute();
        await(() -> outcome[0] != null);
        // The message is the outcome itself, so an error text shows in the failure.
        assertTrue(String.valueOf(outcome[0]), outcome[0] instanceof LoginParams.LoginResult);
        return (LoginParams.LoginResult) outcome[0];
    }

}
