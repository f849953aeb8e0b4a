/*
 * Runs the game menu requests and GetGroupRequest against a local WebsiteServer. setUp points URL
 * slots 0 to 8 at the server, then registers a member and logs it in through DoLoginCommand, so
 * every test starts after a successful login. Each test writes server settings keys, sends one
 * request whose callback fills a small array, waits in await and checks the decoded response. The
 * helpers menuStatusOf, vipNotice and group wrap that pattern for repeated calls.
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

import data.GameMenuStatusResponse;
import data.MobileGameInfo;
import data.Night08Data;
import data.VipNotifyResponse;
import protocol.LoginParams;
import server.website.WebsiteServer;
import server.website.WebsiteState;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.command.DoLoginCommand;

/** The game menu's requests and the join's group lookup, against the stand-in website. */
@RunWith(RobolectricTestRunner.class)
public class GameMenuRequestsTest {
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
        member = server.state().register("menu001", "secret1");
        // logIn asserts that a LoginResult came back, so a failed login stops the test already in
        // setUp.
        logIn("menu001", "secret1");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void night08EventsComeWithTheirStatusAndEnd() {
        // The setting "2,1900000000" under Night08.2 yields one item with gameId 2, status 2 and
        // endTime 1900000000, and the server time sent with it must be positive and below that
        // end.
        server.state().settings.put("Night08.2", "2,1900000000");
        final Object[] got = new Object[1];
        new Night08Request(false, new Night08Request.Listener() {
            @Override
            public void onResponse(Night08Data.Response response) {
                got[0] = response;
            }

            @Override
            public void onError(String message) {
                got[0] = message;
            }
        }).send();
        await(() -> got[0] != null);

        Night08Data.Response response = (Night08Data.Response) got[0];
        assertEquals(1, response.items.size());
        Night08Data.Night08Item item = response.items.get(0);
        assertEquals(2, item.gameId);
        assertEquals(2, item.status);
        assertEquals(1900000000L, item.endTime);
        assertTrue(item.serverTime > 0 && item.serverTime < item.endTime);
    }

    @Test
    public void menuStatusClosesGamesAboveTheMembersVipLevel() {
        // With MenuVip.3 set to "2", game 3 reports 0 while game 1 reports 1; once vipLevel is 2,
        // game 3 reports 1 as well.
        server.state().settings.put("MenuVip.3", "2");
        assertEquals(0, menuStatusOf(3));
        assertEquals(1, menuStatusOf(1));

        member.vipLevel = 2;
        assertEquals(1, menuStatusOf(3));
    }

    @Test
    public void vipNoticeIsShownToVipMembersOnly() {
        // With the URL setting present, vipLevel 0 answers code 0 and vipLevel 1 answers code 1
        // with that URL.
        server.state().settings.put("VipNotifyUrl", "http://127.0.0.1/vip.html");
        member.vipLevel = 0;
        assertEquals(0, vipNotice().code);

        member.vipLevel = 1;
        VipNotifyResponse.Result result = vipNotice();
        assertEquals(1, result.code);
        assertEquals("http://127.0.0.1/vip.html", result.url);
    }

    @Test
    public void groupLookupGivesTheGameServerAndRefusesAnUnknownGame() {
        // The GamePort setting comes back as the gamePort value; the indexes of joined follow the
        // order group() stores: kind, memberKey, serverId, serverAddress, serverPath, gameKey,
        // gamePort.
        server.state().settings.put("GamePort", "4567");
        Object[] joined = group(2, 7);
        assertEquals("response", joined[0]);
        assertEquals(7, joined[2]);
        assertEquals("127.0.0.1", joined[3]);
        assertEquals(4567, joined[6]);
        // Only the member key's length of 32 characters is checked, not its content.
        assertEquals(32, ((String) joined[1]).length());

        // An unknown game reaches onCancel with "No such game", not onError.
        Object[] refused = group(99, 7);
        assertEquals("cancel", refused[0]);
        assertEquals("No such game", refused[1]);
    }

    @Test
    public void smallGameInfoCountsTheMembersTakingPart() {
        // The setting's comma-separated fields come back as title "Fish race", bonusAmount 1234567
        // and the end time string, and joinCount is 1 with the one logged-in member.
        server.state().settings.put("SmallGame.5", "2,Fish race,1234567,2030/01/01 00:00:00");
        final Object[] got = new Object[2];
        GameInfoRequest request = new GameInfoRequest(new GameInfoRequest.GameInfoCallback() {
            @Override
            public void onSuccess(int code, String message, List<MobileGameInfo.GameInfoData> gameInfoList,
                                  int gamePoint, int gameMask) {
                got[0] = code;
                got[1] = gameInfoList;
            }

            @Override
            public void onError(String message) {
                got[0] = message;
            }
        });
        request.setParameter(5, 2, 0);
        request.send();
        await(() -> got[0] != null);

        assertEquals(1, got[0]);
        @SuppressWarnings("unchecked")
        MobileGameInfo.GameInfoData info = ((List<MobileGameInfo.GameInfoData>) got[1]).get(0);
        assertEquals("Fish race", info.title);
        assertEquals(1234567L, info.bonusAmount);
        assertEquals("2030/01/01 00:00:00", info.endTime);
        assertEquals(1, info.joinCount);
    }

    private int menuStatusOf(int gameId) {
        final GameMenuStatusResponse.Status[] got = new GameMenuStatusResponse.Status[1];
        new GetGameMenuStatusRequest(new GetGameMenuStatusRequest.Listener() {
            @Override
            public void onResponse(GameMenuStatusResponse.Status menuStatus) {
                got[0] = menuStatus;
            }

            // onError ignores its message, so an error never fills the slot the await below is
            // waiting on.
            @Override
            public void onError(String message) {
            }
        }).send();
        await(() -> got[0] != null);
        // Searches the returned list for the game and returns its status, or -1 when the game is
        // absent, which no assertion here expects.
        for (GameMenuStatusResponse.Item item : got[0].items) {
            if (item.gameId == gameId) {
                return item.status;
            }
        }
        return -1;
    }

    private VipNotifyResponse.Result vipNotice() {
        final VipNotifyResponse.Result[] got = new VipNotifyResponse.Result[1];
        new VipNotifyRequest(new VipNotifyRequest.Listener() {
            @Override
            public void onResponse(VipNotifyResponse.Result result) {
                got[0] = result;
            }

            @Override
            public void onError(String message) {
            }
        }).send();
        await(() -> got[0] != null);
        return got[0];
    }

    private Object[] group(int gameId, int groupId) {
        // A two-level array lets each callback replace the whole row, and its first element names
        // which callback fired.
        final Object[][] got = new Object[1][];
        GetGroupRequest request = new GetGroupRequest(new GetGroupRequest.GroupInfoCallback() {
            @Override
            public void onResponse(String memberKey, int serverId, String serverAddress, String serverPath,
                                   String gameKey, int gamePort) {
                // The row keeps the callback's parameter order, so tests index into it by
                // position.
                got[0] = new Object[]{"response", memberKey, serverId, serverAddress, serverPath, gameKey, gamePort};
            }

            @Override
            public void onCancel(String message) {
                got[0] = new Object[]{"cancel", message};
            }

            @Override
            public void onError(String message) {
                got[0] = new Object[]{"error", message};
            }
        });
        request.setParameter(gameId, groupId);
        request.send();
        await(() -> got[0] != null);
        return got[0];
    }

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
        // The same login as in the other test classes, always from device-1, with only the success
        // asserted.
        login.setParameter(account, password, 1, "1.0", PARTNER_KEY, "client-1", "15", "channel", "device-1");
        login.execute();
        await(() -> outcome[0] != null);
        assertTrue(String.valueOf(outcome[0]), outcome[0] instanceof LoginParams.LoginResult);
    }

}
