/*
 * Drives the lobby's start-up requests against a local WebsiteServer whose state each test reads
 * and changes directly. setUp starts the server, creates the website facade, points URL slots 0 to
 * 8 at the server, registers a member and logs that member in through DoLoginCommand, so every
 * later request runs in that member's session. Each helper sends one request with a listener that
 * puts either the result or the error message into a one-element array. It waits until that slot
 * is filled, then asserts the result's type so that an error fails with its message. tearDown
 * stops the server.
 */
package sgt.utils.website.request;

import static org.junit.Assert.assertEquals;
import static sgt.utils.website.WebsiteExchangeTest.await;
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
import data.GetTaskListData;
import df.BalanceResponse;
import response.TransferMessageData;
import response.UnconfirmedTransactionData;
import server.website.WebsiteServer;
import server.website.WebsiteState;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.command.DoLoginCommand;

/** The lobby's start-up requests (bonus, push token, transfer notes) against the stand-in website. */
@RunWith(RobolectricTestRunner.class)
public class LobbyStartRequestsTest {
    /**
     * The same value goes into the server's state and into the login parameters.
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
        for (int slot = 0; slot <= 8; slot++) {
            WebsiteFacade.getInstance().setUrl(slot, server.baseUrl());
        }
        member = server.state().register("lobby01", "secret1");
        // Logging in here is what gives the bonus, token and transfer requests a member to act
        // for.
        logIn("lobby01", "secret1");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void eventBonusIsGivenOncePerFlag() {
        double before = member.points;
        // The first claim of a flag answers 301 and adds 100 points. Claiming the same flag again
        // answers 302 and adds nothing. A different flag answers 301 again, so a claim is recorded
        // per flag, not per member.
        assertEquals(301, claimBonus(131072L).code);
        assertEquals(before + 100, member.points, 0.001);

        assertEquals(302, claimBonus(131072L).code);
        assertEquals(before + 100, member.points, 0.001);
        assertEquals(301, claimBonus(65536L).code);
    }

    @Test
    public void pushTokenIsKeptForTheMemberAndAnEmptyOneRefused() {
        assertTrue(sendToken("token-1"));
        // The server keeps the token under "PushToken." followed by the member's id. An empty
        // token still reaches onResponse, with false.
        assertEquals("token-1", server.state().settings.get("PushToken." + member.id));
        assertEquals(false, sendToken(""));
    }

    @Test
    public void waitingTransfersAreCountedPerSenderAndNotedOnce() {
        WebsiteState.Member carol = server.state().register("carol01", "secret1");
        // Two transfers from one sender, of 50 and 70, wait for the member.
        server.state().newTransfer(carol, member, 50, 0);
        server.state().newTransfer(carol, member, 70, 0);

        final Object[] got = new Object[1];
        new CheckUnconfirmedTransactionRequest(new CheckUnconfirmedTransactionRequest.Listener() {
            @Override
            public void onResponse(List<UnconfirmedTransactionData.Item> list) {
                got[0] = list;
            }

            @Override
            public void onError(String message) {
                got[0] = message;
            }
        }).send();
        await(() -> got[0] != null);
        // If onError fired, the slot holds a String and this cast throws, which fails the test.
        @SuppressWarnings("unchecked")
        List<UnconfirmedTransactionData.Item> waiting = (List<UnconfirmedTransactionData.Item>) got[0];
        // The two waiting transfers come back as one item with a count of 2, because they are
        // grouped by sender. The item's jid is the sender's imAccount followed by "@".
        assertEquals(1, waiting.size());
        assertEquals(2, waiting.get(0).count);
        assertTrue(waiting.get(0).jid.startsWith(carol.imAccount + "@"));

        // The first fetch returns both transfer notes and the second returns none, so fetching the
        // notes consumes them.
        assertEquals(2, transferMessages().messages.size());
        assertEquals(0, transferMessages().messages.size());
    }

    @Test
    public void eventTasksCountOnlyTheMembersTopUps() {
        // Entries are separated by ";" and fields by "|".
        server.state().settings.put("TaskList.event-1", "single|Top up 300|300|6|50;total|Top up 1000|1000|6|200");
        server.state().addPoints(member, 500, "Top-up 1");
        // This 900 arrives as a transfer, not a top-up, so the tasks must ignore it. If it
        // counted, the total would be 1400 and the second task would be complete.
        server.state().addPoints(member, 900, "Transfer 7 from carol");

        final Object[] got = new Object[1];
        GetTaskListRequest request = new GetTaskListRequest(new GetTaskListRequest.GetTaskListListener() {
            @Override
            public void onGetTaskListSuccess(GetTaskListData.TaskListResult result) {
                got[0] = result;
            }

            @Override
            public void onGetTaskListError(String error) {
                got[0] = error;
            }
        });
        request.setParameter("event-1");
        request.send();
        await(() -> got[0] != null);

        GetTaskListData.TaskListResult result = (GetTaskListData.TaskListResult) got[0];
        assertEquals(1, result.code);
        assertEquals(2, result.tasks.size());
        // The 500 top-up completes the first task once. Against the second task's 1000 it gives 0
        // completions and progress 500 / 1000 = 0.5.
        assertEquals(1, result.tasks.get(0).completedCount);
        assertEquals(0, result.tasks.get(1).completedCount);
        assertEquals(0.5, result.tasks.get(1).progress, 0.001);
    }

    private BalanceResponse.BalanceResult claimBonus(long flag) {
        final Object[] got = new Object[1];
        BonusPointRequest request = new BonusPointRequest(new BonusPointRequest.BonusPointListener() {
            @Override
            public void onSuccess(BalanceResponse.BalanceResult result) {
                got[0] = result;
            }

            @Override
            public void onError(String message) {
                got[0] = message;
            }
        });
        // The flag is sent as given.
        request.setParameter(flag);
        request.send();
        await(() -> got[0] != null);
        assertTrue(String.valueOf(got[0]), got[0] instanceof BalanceResponse.BalanceResult);
        return (BalanceResponse.BalanceResult) got[0];
    }

    private boolean sendToken(String token) {
        final Object[] got = new Object[1];
        PushTokenRequest request = new PushTokenRequest(new PushTokenRequest.Listener() {
            @Override
            public void onResponse(boolean success) {
                got[0] = success;
            }

            @Override
            public void onError(String message) {
                got[0] = message;
            }
        });
        // This is the same client id that the login sends.
        request.setParameter("client-1", token);
        request.send();
        await(() -> got[0] != null);
        assertTrue(String.valueOf(got[0]), got[0] instanceof Boolean);
        return (Boolean) got[0];
    }

    private TransferMessageData.Result transferMessages() {
        final Object[] got = new Object[1];
        new GetTransferMessageRequest(new GetTransferMessageRequest.Listener() {
            @Override
            public void onResponse(TransferMessageData.Result result) {
                got[0] = result;
            }

            @Override
            public void onError(String message) {
                got[0] = message;
            }
        }).send();
        await(() -> got[0] != null);
        assertTrue(String.valueOf(got[0]), got[0] instanceof TransferMessageData.Result);
        return (TransferMessageData.Result) got[0];
    }

    /**
     * Only onLoginResult or onError fills the slot. onLoginSuccess and onLoginResponse are left
     * empty, so the wait ends on the result or the error alone.
     */
    private void logIn(String account, String password) {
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
        login.setParameter(account, password, 1, "1.0", PARTNER_KEY, "client-1", "15", "channel", "device-1");
        login.execute();
        await(() -> outcome[0] != null);
        assertTrue(String.valueOf(outcome[0]), outcome[0] instanceof LoginParams.LoginResult);
    }

}
