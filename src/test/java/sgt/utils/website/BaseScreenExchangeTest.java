/*
 * Tests the requests of screens outside the lobby against a WebsiteServer started for the test:
 * phone login by SMS, table-game and scratch records, the push switch and game names. setUp puts
 * alice in a session without any login request. It opens a server session, binds alice to it,
 * hands WebsiteFacade the session key and IV and then commits, so the requests sent afterwards run
 * as alice. Each test seeds alice's WebsiteState and sends one request or command. It then waits
 * through WebsiteExchangeTest.await until the callback has filled a one-element slot, and asserts
 * on the reply.
 */
package sgt.utils.website;

import static org.junit.Assert.assertEquals;
import static sgt.utils.website.WebsiteExchangeTest.await;
import static org.junit.Assert.assertFalse;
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

import data.AccountLoginResponse;
import data.GameNameData;
import data.GetPushSettingResponse;
import data.ScratchRecordResponse;
import data.SmsCheckResponse;
import data.TableGameRecordResponse;
import server.website.WebsiteServer;
import server.website.WebsiteState;
import sgt.utils.website.command.PhoneCheckCommand;
import sgt.utils.website.request.AuthenticateRequest;
import sgt.utils.website.request.ElectronicNameRequest;
import sgt.utils.website.request.GetPushSettingRequest;
import sgt.utils.website.request.ScratchRecordRequest;
import sgt.utils.website.request.TableGameRecordRequest;

/** The requests of the screens outside the lobby cycle against the stand-in website, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class BaseScreenExchangeTest {
    private WebsiteServer server;
    private WebsiteState.Member alice;

    @Before
    public void setUp() throws Exception {
        server = new WebsiteServer();
        server.start();
        // The facade is built on the Robolectric application and then pointed at the server's base
        // URL under key 1.
        WebsiteFacade.create(RuntimeEnvironment.getApplication());
        WebsiteFacade.getInstance().setUrl(1, server.baseUrl());
        alice = server.state().register("alice01", "secret1");
        alice.records.clear(); // without the rounds a new account has played
        alice.phone = "0912345678";
        // The new session is bound to alice, so the key handed to the facade belongs to her
        // session.
        WebsiteState.Session session = server.state().newSession();
        session.member = alice;
        WebsiteFacade.getInstance().setAesKey(session.key, session.iv);
        // commit is called only after both the URL and the key have been set.
        WebsiteFacade.getInstance().commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void phoneLoginTextsACodeThatListsThePhonesAccounts() {
        SmsCheckResponse.SmsCheckResult sent = phoneCheck("0912345678");
        assertEquals(1, sent.code);
        assertTrue(sent.expiryTime > System.currentTimeMillis());
        // The wrong code is whichever of the two differs from the one texted, so it can never
        // match. It answers 0 without using up the token, since the right code still works after
        // it.
        AccountLoginResponse.AuthenticateResponse wrong = authenticate(sent.token, "000000".equals(alice.smsCode) ? "111111" : "000000");
        assertEquals(0, wrong.code);
        AccountLoginResponse.AuthenticateResponse right = authenticate(sent.token, alice.smsCode);
        assertEquals(1, right.code);
        assertEquals(1, right.accounts.size());
        assertEquals("alice01", right.accounts.get(0).phoneNumber);
        // The session token is the member's login token.
        assertEquals(alice.token, right.accounts.get(0).sessionToken);
        // A used token is gone.
        assertEquals(0, authenticate(sent.token, alice.smsCode).code);
    }

    @Test
    public void phoneCheckOfAnUnboundNumberSendsNothing() {
        // No member has this number, so no code is sent: the reply has code 0 and an empty token.
        SmsCheckResponse.SmsCheckResult sent = phoneCheck("0999999999");
        assertEquals(0, sent.code);
        assertEquals("", sent.token);
    }

    @Test
    public void tableGamePagesHoldOnlyThatGamesRoundsNumbered() {
        // Adds three rounds of game 3 with bet 10 and prizes 0, 5 and 10, plus one round of game 1
        // that no page may show.
        for (int i = 0; i < 3; i++) {
            alice.records.add(new WebsiteState.Record(System.currentTimeMillis(), 3, 10, 5 * i));
        }
        alice.records.add(new WebsiteState.Record(System.currentTimeMillis(), 1, 10, 0));
        List<TableGameRecordResponse.TableGameRecord> first = tablePage(1);
        assertEquals(2, first.size());
        assertEquals(1, first.get(0).number);
        // Round 1 has prize 0 and bet 10, so its point is 0 minus 10, which gives -10.
        assertEquals(-10, first.get(0).point, 0.001);
        // With two rounds per page, the third game-3 round goes to page 2 and keeps its running
        // number 3; page 3 is empty.
        List<TableGameRecordResponse.TableGameRecord> second = tablePage(2);
        assertEquals(1, second.size());
        assertEquals(3, second.get(0).number);
        assertEquals(0, tablePage(3).size());
    }

    @Test
    public void scratchRecordsTellBetPrizeAndNet() {
        // Adds one scratch round of game 4 with bet 20 and prize 50, so its net point is 50 minus
        // 20, which gives 30.
        alice.records.add(new WebsiteState.Record(System.currentTimeMillis(), 4, 20, 50));
        final Object[] got = new Object[1];
        ScratchRecordRequest request = new ScratchRecordRequest(WebsiteExchangeTest.held(new ScratchRecordRequest.ScratchRecordRequestCallback() {
            @Override
            public void onSuccess(int count, List<ScratchRecordResponse.ScratchRecord> records) {
                got[0] = records;
            }

            @Override
            public void onError(String message) {
                got[0] = message;
            }
        }));
        request.setParameter(1, 30, "", "", 4, 3, "Scratch"); // the scratch list's ID and GameTypeID, as the details send them
        request.send();
        await(() -> got[0] != null);
        @SuppressWarnings("unchecked")
        ScratchRecordResponse.ScratchRecord record = ((List<ScratchRecordResponse.ScratchRecord>) got[0]).get(0);
        assertEquals(20, record.bet, 0.001);
        assertEquals(50, record.prize, 0.001);
        assertEquals(30, record.point, 0.001);
    }

    @Test
    public void pushSettingReadsTheMembersSwitch() {
        // The member's switch is turned off before the request, so the reply must echo false.
        alice.pushEnabled = false;
        final GetPushSettingResponse.Result[] got = new GetPushSettingResponse.Result[1];
        new GetPushSettingRequest(WebsiteExchangeTest.held(new GetPushSettingRequest.Callback() {
            // Errors are not stored here, so only a success fills the slot.
            @Override
            public void onError(String msg) {
            }

            @Override
            public void onSuccess(GetPushSettingResponse.Result result) {
                got[0] = result;
            }
        })).send();
        await(() -> got[0] != null);
        assertEquals(1, got[0].code);
        assertFalse(got[0].enabled);
    }

    @Test
    public void gameNamesOfAnAreaAreThatAreasGames() {
        final Object[] got = new Object[1];
        ElectronicNameRequest request = new ElectronicNameRequest(WebsiteExchangeTest.held(new ElectronicNameRequest.ElectronicNameCallback() {
            @Override
            public void onSuccess(List<GameNameData.GameNameItem> data) {
                got[0] = data;
            }

            @Override
            public void onError(String message) {
                got[0] = message;
            }
        }));
        // On this server, area 1 holds a single game, Mahjong.
        request.setParameter(1);
        request.send();
        await(() -> got[0] != null);
        @SuppressWarnings("unchecked")
        List<GameNameData.GameNameItem> names = (List<GameNameData.GameNameItem>) got[0];
        assertEquals(1, names.size());
        assertEquals("Mahjong", names.get(0).name);
    }

    /**
     * Runs PhoneCheckCommand with the fixed prefix and the given number and returns its result.
     * Commands start with execute rather than send.
     */
    private SmsCheckResponse.SmsCheckResult phoneCheck(String phone) {
        final Object[] got = new Object[1];
        PhoneCheckCommand command = new PhoneCheckCommand(WebsiteExchangeTest.held(new PhoneCheckCommand.PhoneCheckListener() {
            @Override
            public void onError(String error) {
                got[0] = error;
            }

            @Override
            public void onResponse(SmsCheckResponse.SmsCheckResult result) {
                got[0] = result;
            }
        }));
        command.setParameter("886", phone);
        command.execute();
        await(() -> got[0] != null);
        return (SmsCheckResponse.SmsCheckResult) got[0];
    }

    /**
     * Trades the SMS token and code for the phone's accounts. A wrong code or an already used
     * token answers code 0.
     */
    private AccountLoginResponse.AuthenticateResponse authenticate(String token, String code) {
        final Object[] got = new Object[1];
        AuthenticateRequest request = new AuthenticateRequest(WebsiteExchangeTest.held(new AuthenticateRequest.AuthenticateListener() {
            @Override
            public void onError(String error) {
                got[0] = error;
            }

            @Override
            public void onResponse(AccountLoginResponse.AuthenticateResponse response) {
                got[0] = response;
            }
        }));
        request.setParameter(token, code);
        request.execute();
        await(() -> got[0] != null);
        return (AccountLoginResponse.AuthenticateResponse) got[0];
    }

    /**
     * Fetches one page of table records with setParameter(page, 2, "", "", 3, 2). As the tests
     * show, each page holds at most two game-3 rounds.
     */
    private List<TableGameRecordResponse.TableGameRecord> tablePage(int page) {
        final Object[] got = new Object[1];
        TableGameRecordRequest request = new TableGameRecordRequest(WebsiteExchangeTest.held(new TableGameRecordRequest.TableGameRecordRequestCallback() {
            @Override
            public void onSuccess(int count, List<TableGameRecordResponse.TableGameRecord> records) {
                // The reported count is the number of records on this page, not the total across
                // pages.
                assertEquals(count, records.size());
                got[0] = records;
            }

            @Override
            public void onError(String message) {
                got[0] = message;
            }
        }));
        request.setParameter(page, 2, "", "", 3, 2);
        request.send();
        await(() -> got[0] != null);
        @SuppressWarnings("unchecked")
        List<TableGameRecordResponse.TableGameRecord> records = (List<TableGameRecordResponse.TableGameRecord>) got[0];
        return records;
    }

}
