/*
 * Exercises the requests a running game sends, against a local WebsiteServer: the H5 group
 * address, the extra gift events and log, the point notice, the generic CommonRequest, the
 * hall-of-fame upload, the small game ranking, and titles and treasures. setUp points URL slots 0
 * to 8 at the server and logs in a registered member. Tests seed WebsiteState.settings with
 * strings split by ';' into rows and by ':' or ',' into fields, which the server turns into
 * responses. Each callback writes into a small array that await polls; where a test sends two
 * requests, both are sent before one await that waits for both slots.
 */
package sgt.utils.website.request;

import static org.junit.Assert.assertEquals;
import static sgt.utils.website.WebsiteExchangeTest.await;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.reactivex.Observable;
import protocol.LoginParams;
import response.AgApiConfig;
import response.NotifyPointInfo;
import server.website.WebsiteServer;
import server.website.WebsiteState;
import sgt.o8app.entity.GameScreenshot;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.api.ExtraGift;
import sgt.utils.website.command.DoLoginCommand;
import upload.ImageUploader;

/** The requests a running game makes (H5 group, extra gifts, point notice, SDK calls, hall of fame), against the stand-in website. */
@RunWith(RobolectricTestRunner.class)
public class GameScreenRequestsTest {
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
        member = server.state().register("game001", "secret1");
        // Every test runs after this login, and the point notice test relies on the server knowing
        // which member is logged in.
        logIn("game001", "secret1");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void h5GroupAddressCarriesHostPortAndTheMembersKeys() {
        server.state().settings.put("GamePort", "4567");
        String url = h5Group(2, 7);
        assertTrue(url, url.startsWith("http://127.0.0.1:4567/h5/2?MemberKey="));
        assertTrue(url, url.endsWith("&GameID=2&GroupID=7"));
        // An unknown game reaches onError, which the helper turns into "error: " plus the reason.
        assertEquals("error: No such game", h5Group(99, 7));
    }

    @Test
    public void extraGiftEventsAndTheSeatsLatestWins() {
        // Two events separated by ';', each with three ':' fields; the first comes back as EventID
        // 11, PresentValue 5000 and CountNo 3.
        server.state().settings.put("ExtraGift.2.7", "11:5000:3;12:800:1");
        // Three log rows whose first field is the seat: 4, 5, 4; the third field is the win, 100,
        // 90 and 300.
        server.state().settings.put("ExtraGiftLog.2.7", "4:" + member.id + ":100:50:11:2026-11-01 10:00:00;5:" + member.id
                + ":90:40:12:2026-11-02 10:00:00;4:" + member.id + ":300:70:12:2026-12-03 09:30:00");
        final Object[] got = new Object[2];
        GetExtraGiftByEvent events = new GetExtraGiftByEvent(new GetExtraGiftByEvent.Callback() {
            @Override
            public void onSuccess(ArrayList<ExtraGift.GetExtraGiftByEvent.Data> data) {
                got[0] = data;
            }

            @Override
            public void onError(String message) {
                got[0] = message;
            }
        });
        events.setParameter(2, 7);
        events.send();
        GetExtraGiftLog log = new GetExtraGiftLog(new GetExtraGiftLog.Callback() {
            @Override
            public void onSuccess(ArrayList<ExtraGift.GetExtraGiftLog.Data> data) {
                got[1] = data;
            }

            @Override
            public void onError(String message) {
                got[1] = message;
            }
        });
        // Of the two seat-4 rows, the limit of 1 keeps only the later one, which carries Winlose
        // 300.
        log.setParameter(2, 7, 4, 1);
        log.send();
        // Both requests are already sent, so their answers may come back in either order; the
        // await ends only once both slots are filled.
        await(() -> got[0] != null && got[1] != null);

        @SuppressWarnings("unchecked")
        ArrayList<ExtraGift.GetExtraGiftByEvent.Data> running = (ArrayList<ExtraGift.GetExtraGiftByEvent.Data>) got[0];
        assertEquals(2, running.size());
        assertEquals(11, running.get(0).EventID);
        assertEquals(5000L, running.get(0).PresentValue);
        assertEquals(3, running.get(0).CountNo);
        // Seat 4 only, newest first, at most TopRows.
        @SuppressWarnings("unchecked")
        ArrayList<ExtraGift.GetExtraGiftLog.Data> won = (ArrayList<ExtraGift.GetExtraGiftLog.Data>) got[1];
        assertEquals(1, won.size());
        assertEquals(300L, won.get(0).Winlose);
        assertEquals("2026-12", won.get(0).YearMonth);
        // The server looks up the nickname from the member id in the log row.
        assertEquals(member.nickname, won.get(0).NickName);
    }

    @Test
    public void pointNoticeReachesTheWebsiteForTheLoggedInMember() {
        final NotifyPointInfo.NotifyPointResult[] got = new NotifyPointInfo.NotifyPointResult[1];
        new NotifyPointRequest(new NotifyPointRequest.NotifyPointListener() {
            @Override
            public void onResponse(NotifyPointInfo.NotifyPointResult result) {
                got[0] = result;
            }

            @Override
            public void onError(String str) {
                // The error is turned into an empty result holding the message, so the await still
                // ends and the assertion below shows that message as its text.
                got[0] = new NotifyPointInfo.NotifyPointResult();
                got[0].resultMessage = str;
            }
        }).send();
        await(() -> got[0] != null);
        assertEquals(got[0].resultMessage, 1, got[0].resultCode);
        // The request is built with only a listener, yet the server records "1" under the
        // logged-in member's id.
        assertEquals("1", server.state().settings.get("NotifyPoint." + member.id));
    }

    @Test
    public void sdkCallIsMadeAtTheNamedAddressAndAnsweredUnderItsEventName() throws Exception {
        server.state().settings.put("GamePort", "4567");
        // Setting this static path before sending makes the AG call reach the H5 group handler,
        // which is why GamePort matters here.
        AgApiConfig.url = "/MobileApp/GetH5Group.ashx";
        final JSONObject[] got = new JSONObject[1];
        final String[] error = new String[1];
        CommonRequest request = new CommonRequest(CommonRequest.Env.AG, false, new CommonRequest.RequestListener() {
            @Override
            public void onError(String str) {
                error[0] = str;
            }

            @Override
            public void onSuccess(JSONObject jSONObject) {
                got[0] = jSONObject;
            }
        });
        request.setParameter("GroupAddress", new JSONObject().put("GameID", 2).put("GroupID", 7));
        request.send();
        // Waits for either callback; if an error arrives, got[0] stays null and the getString call
        // throws NullPointerException.
        await(() -> got[0] != null || error[0] != null);
        // The answer carries the name given to setParameter as EventName and the handler's data,
        // whose Port is the GamePort setting.
        assertEquals("GroupAddress", got[0].getString("EventName"));
        assertEquals(4567, got[0].getJSONObject("data").getInt("Port"));
    }

    @Test
    public void hallOfFamePictureIsUploadedWithTheRound() throws Exception {
        File picture = new File(RuntimeEnvironment.getApplication().getFilesDir(), "shot.jpg");
        // Writes exactly five bytes, a count that shows up again in the stored record.
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(new byte[]{1, 2, 3, 4, 5});
        }
        GameScreenshot round = new GameScreenshot(member.id, 2, 7, 3, 100, 900, 9);
        // blockingFirst waits on the calling thread for the first upload result, so no await is
        // needed.
        ImageUploader.UploadResult result = Observable.just(picture.getPath())
                .flatMap(path -> ImageUploader.upload(server.baseUrl() + "/MobileApp/UploadHallOfFameLog.ashx", path, round.toParams()))
                .blockingFirst();
        assertTrue(result.isSuccess());
        // The server stores the six values that follow the member id in the GameScreenshot, then
        // 5, matching the five bytes written.
        assertEquals("2,7,3,100,900,9,5", server.state().settings.get("HallOfFame." + member.id));
    }

    @Test
    public void smallGameStandingsAreRankedByScoreWithNames() {
        WebsiteState.Member other = server.state().register("game002", "secret2");
        // Two rows of member id, score, a third value and a time; the result is ordered by score,
        // so 300 ranks first with the other member's nickname and the logged-in member at 120
        // comes second.
        server.state().settings.put("SmallGameRank.31", member.id + ":120:5:2026/12/01 10:00:00;"
                + other.id + ":300:50:2026/12/01 10:05:00");
        final Object[] got = new Object[1];
        GameSmallRankRequest request = new GameSmallRankRequest(new GameSmallRankRequest.SmallRankCallback() {
            @Override
            public void onSuccess(int code, String alert, java.util.List<parser.SmallGameRankData.SmallGameRankItem> list) {
                got[0] = list;
            }

            @Override
            public void onError(String errorString) {
                got[0] = errorString;
            }
        });
        request.setParameter(31);
        request.send();
        await(() -> got[0] != null);
        @SuppressWarnings("unchecked")
        java.util.List<parser.SmallGameRankData.SmallGameRankItem> ranks =
                (java.util.List<parser.SmallGameRankData.SmallGameRankItem>) got[0];
        assertEquals(2, ranks.size());
        assertEquals(1, ranks.get(0).rank);
        assertEquals(other.nickname, ranks.get(0).playerName);
        assertEquals(300L, ranks.get(0).score);
        assertEquals("2026/12/01 10:05:00", ranks.get(0).updateTime);
        assertEquals(member.id, ranks.get(1).memberKey);
    }

    @Test
    public void titlesOfAGameAndTheMembersTreasuresReachTheirCallbacks() throws Exception {
        // Title.2 maps the member id to "Champion"; the treasure setting holds two items separated
        // by ';' with five ':' fields each.
        server.state().settings.put("Title.2", member.id + ":Champion");
        server.state().settings.put("Treasure." + member.id, "7:2:1:3:Lamp;8:5:0:1:Key");
        final Object[] got = new Object[2];
        TitleDataRequest titles = new TitleDataRequest(new TitleDataRequest.TitleCallback() {
            @Override
            public void onSuccess(org.json.JSONArray resultArray) {
                got[0] = resultArray;
            }

            @Override
            public void onError(String errorString) {
                got[0] = errorString;
            }
        });
        titles.setParameter(2);
        titles.send();
        new GetTreasureDataRequest(new GetTreasureDataRequest.TreasureCallback() {
            @Override
            public void onSuccess(parser.TreasureData.Result result) {
                got[1] = result;
            }

            @Override
            public void onError(String errorString) {
                got[1] = errorString;
            }
        }).send();
        // Both requests are sent before this single wait, which ends only when both slots are
        // filled.
        await(() -> got[0] != null && got[1] != null);
        org.json.JSONArray titleArray = (org.json.JSONArray) got[0];
        assertEquals(1, titleArray.length());
        assertEquals("Champion", titleArray.getJSONObject(0).getString("Title"));
        parser.TreasureData.Result treasures = (parser.TreasureData.Result) got[1];
        assertEquals(1, treasures.resultCode);
        assertEquals(2, treasures.items.size());
        // The first item's third field, 1, comes back as state, and its last field comes back as
        // Name in toJson.
        assertEquals(1, treasures.items.get(0).state);
        assertEquals("Lamp", treasures.items.get(0).toJson().getString("Name"));
    }

    /**
     * Folds both callbacks into one String, prefixing errors with "error: ", so a test can assert
     * either outcome with assertEquals.
     */
    private String h5Group(int gameId, int groupId) {
        final String[] got = new String[1];
        GetH5GroupRequest request = new GetH5GroupRequest(new GetH5GroupRequest.H5GroupInfoCallback() {
            @Override
            public void onResponse(String url) {
                got[0] = url;
            }

            @Override
            public void onError(String reason) {
                got[0] = "error: " + reason;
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
        // The same fixed login arguments as in the other test classes; only account and password
        // come from the caller.
        login.setParameter(account, password, 1, "1.0", PARTNER_KEY, "client-1", "15", "channel", "device-1");
        login.execute();
        await(() -> outcome[0] != null);
        assertTrue(String.valueOf(outcome[0]), outcome[0] instanceof LoginParams.LoginResult);
    }

}
