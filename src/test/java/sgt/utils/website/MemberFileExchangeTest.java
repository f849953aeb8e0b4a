/*
 * Runs the member file requests (honor list, game record pages, nickname change, avatar upload,
 * online status, member card and member detail) against a local WebsiteServer whose WebsiteState
 * the tests seed and read directly. setUp starts the server, points the facade's URL entry 1 at
 * it, registers a member and opens a session bound to that member. It hands the session's key and
 * iv to the facade and commits, so each request goes out as that logged-in member. Each test or
 * helper sends one request with a listener that writes either the success value or the error text
 * into a small array, waits through WebsiteExchangeTest.await until the slot is filled, then casts
 * it. tearDown stops the server after every test.
 */
package sgt.utils.website;

import static org.junit.Assert.assertEquals;
import static sgt.utils.website.WebsiteExchangeTest.await;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import protocol.MemberCardParser;
import protocol.SingleMemberModel;

import api.GameRecordResponse;
import chatserver.UploadEndpoint;
import data.HonorRankResponse;
import data.OnlineStatusResponse;
import server.website.WebsiteServer;
import server.website.WebsiteState;
import sgt.utils.filehelper.FileUploader;
import sgt.utils.website.request.EditMemberDetailDataRequest;
import sgt.utils.website.request.GameRecordRequest;
import sgt.utils.website.request.GetMemberHonorListRequest;
import sgt.utils.website.request.MemberCardDataRequest;
import sgt.utils.website.request.OnlineStatusRequest;
import sgt.utils.website.request.SearchSingleMemberDetailRequest;
import sgt.utils.website.request.UploadPhotoRequest;
import upload.UploadResponseParser;

/** The member file pages' requests against the stand-in website, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class MemberFileExchangeTest {
    /**
     * A new server per test, so state from one test never reaches the next.
     */
    private WebsiteServer server;
    /**
     * The session's member: tests change her records, VIP level and appraisal on the server side,
     * and read her nickname and avatar URL back to see what a request changed.
     */
    private WebsiteState.Member alice;

    @Before
    public void setUp() throws Exception {
        server = new WebsiteServer();
        server.start();
        // The facade must exist before the URL and key are set on its single instance.
        WebsiteFacade.create(RuntimeEnvironment.getApplication());
        WebsiteFacade.getInstance().setUrl(1, server.baseUrl());
        alice = server.state().register("alice01", "secret1");
        alice.records.clear(); // without the rounds a new account has played
        // Binding the session to alice makes the server answer as her; the session's key and iv
        // are what the facade is given for the exchange.
        WebsiteState.Session session = server.state().newSession();
        session.member = alice;
        WebsiteFacade.getInstance().setAesKey(session.key, session.iv);
        // Committed only after both the URL and the key are set, as the last step before any
        // request.
        WebsiteFacade.getInstance().commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void honorListRanksTheBestWinsAndRates() {
        // The last two values are the bet and the payout: 500 - 100 gives the 400 win asserted
        // below, 300 for a bet of 10 is the best rate, and 20 for a bet of 50 is a loss.
        alice.records.add(new WebsiteState.Record(1000L, 1, 100, 500));
        alice.records.add(new WebsiteState.Record(2000L, 3, 10, 300));
        alice.records.add(new WebsiteState.Record(3000L, 1, 50, 20));
        // Slot 0 holds the win list or the error text, slot 1 the rate list.
        final Object[] got = new Object[2];
        GetMemberHonorListRequest.HonorListCallback callback = new GetMemberHonorListRequest.HonorListCallback() {
            @Override
            public void onSuccess(int code, List<HonorRankResponse.HonorRecord> winList, List<HonorRankResponse.HonorRecord> rateList) {
                got[0] = winList;
                got[1] = rateList;
            }

            @Override
            public void onError(String message) {
                got[0] = message;
            }
        };
        new GetMemberHonorListRequest(callback).send();
        // Both slots are filled in the same callback, so waiting on slot 0 alone is enough.
        await(() -> got[0] != null);
        // If onError ran, slot 0 is a String and this cast throws, which fails the test.
        @SuppressWarnings("unchecked")
        List<HonorRankResponse.HonorRecord> wins = (List<HonorRankResponse.HonorRecord>) got[0];
        @SuppressWarnings("unchecked")
        List<HonorRankResponse.HonorRecord> rates = (List<HonorRankResponse.HonorRecord>) got[1];
        // The lost round is no honor; the biggest win and the best rate are different rounds.
        assertEquals(2, wins.size());
        assertEquals(400, wins.get(0).winAmount);
        assertEquals("Slot", wins.get(0).gameName);
        assertEquals("Mahjong", rates.get(0).gameName);
        assertEquals(10, rates.get(0).betAmount);
    }

    @Test
    public void recordPagesEndWithAnEmptyPage() {
        // Three records of game 4 with a bet of 10 each and payouts of 0, 1 and 2.
        for (int i = 0; i < 3; i++) {
            alice.records.add(new WebsiteState.Record(System.currentTimeMillis(), 4, 10, i));
        }
        // With a page size of 2, three records split into pages of 2 and 1, and page 3, past the
        // end, comes back as an empty list rather than an error.
        assertEquals(2, recordPage(1).size());
        assertEquals(1, recordPage(2).size());
        assertEquals(0, recordPage(3).size());
    }

    /**
     * Fetches one page of size 2 and returns it; an error reply fails at the cast below.
     */
    private List<GameRecordResponse.Record> recordPage(int page) {
        final Object[] got = new Object[1];
        GameRecordRequest request = new GameRecordRequest(WebsiteExchangeTest.held(new GameRecordRequest.GameRecordListener() {
            @Override
            public void onSuccess(int count, List<GameRecordResponse.Record> records) {
                // The count the server reports has to match the list on every page, including 0 on
                // the empty one.
                assertEquals(count, records.size());
                got[0] = records;
            }

            @Override
            public void onError(String message) {
                got[0] = message;
            }
        }));
        // The page number, then a page size of 2; the 4 is the game value given to the records
        // above, and the other arguments are passed as they stand.
        request.setParameter(page, 2, "", "", 4, 3, "Scratch");
        request.send();
        await(() -> got[0] != null);
        @SuppressWarnings("unchecked")
        List<GameRecordResponse.Record> records = (List<GameRecordResponse.Record>) got[0];
        return records;
    }

    @Test
    public void nicknameWithABannedCharacterIsRefused() {
        // The angle brackets make the server answer code 1 and keep the registered nickname, which
        // is the account name.
        assertEquals(1, changeNickname("<b>alice</b>"));
        assertEquals("alice01", alice.nickname);
        assertEquals(0, changeNickname("Alice"));
        assertEquals("Alice", alice.nickname);
    }

    /**
     * Returns the result code of one nickname change; an error reply fails the test at the Integer
     * cast.
     */
    private int changeNickname(String nickname) {
        final Object[] got = new Object[1];
        EditMemberDetailDataRequest.EditMemberDetailDataCallback callback = new EditMemberDetailDataRequest.EditMemberDetailDataCallback() {
            @Override
            public void onSuccess(int resultCode, String resultMessage) {
                got[0] = resultCode;
            }

            @Override
            public void onError(String message) {
                got[0] = message;
            }
        };
        EditMemberDetailDataRequest request = new EditMemberDetailDataRequest(callback);
        // As the member page sends a nickname change.
        request.setParameter(nickname, "", "", -999, "", "", "", "", "", "");
        request.send();
        await(() -> got[0] != null);
        // An error reply is a String, so this cast throws and fails the test.
        return (Integer) got[0];
    }

    @Test
    public void avatarUploadSetsTheAvatarAndRejectedUploadsDoNot() throws Exception {
        // The upload endpoint is added to the running server before any upload is sent to it.
        UploadEndpoint.register(server);
        // Code 0 means the file was stored, and the returned URL is what the avatar change is
        // given.
        UploadResponseParser.UploadResult stored = upload("small_face.png", new byte[]{1, 2, 3});
        assertEquals(0, stored.code);
        assertEquals(0, setAvatar(stored.url));
        assertEquals(stored.url, alice.avatarUrl);
        // An empty file is refused by the upload, a file that is no picture by the avatar change.
        assertEquals(1, upload("empty.png", new byte[0]).code);
        UploadResponseParser.UploadResult text = upload("notes.txt", new byte[]{4});
        assertEquals(2, setAvatar(text.url));
        // The refused change leaves the earlier avatar in place.
        assertEquals(stored.url, alice.avatarUrl);
    }

    /**
     * Writes the bytes to a file in the app's cache dir, uploads it and parses whichever reply
     * came back, success or error text, into an UploadResult.
     */
    private UploadResponseParser.UploadResult upload(String name, byte[] content) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), content);
        final String[] reply = new String[1];
        FileUploader uploader = new FileUploader();
        uploader.setServerUrl(UploadResponseParser.getUploadUrl(1));
        uploader.setCallback(new FileUploader.UploadCallback() {
            @Override
            public void onProgress(int numOfPart) {
            }

            @Override
            public void onError(String errorMessage) {
                reply[0] = errorMessage;
            }

            @Override
            public void onSuccess(String serverResponse, long totalReceived) {
                reply[0] = serverResponse;
            }
        });
        // The upload finishes on another thread and reports through the callback, hence the wait
        // that follows.
        uploader.execute(file.getPath());
        await(() -> reply[0] != null);
        UploadResponseParser.UploadResult result = new UploadResponseParser.UploadResult();
        UploadResponseParser.parse(reply[0], result);
        return result;
    }

    /**
     * Sends an uploaded file's URL as the new avatar and returns the server's result code.
     */
    private int setAvatar(String path) {
        final Object[] got = new Object[1];
        UploadPhotoRequest request = new UploadPhotoRequest(WebsiteExchangeTest.held(new UploadPhotoRequest.UploadPhotoCallback() {
            @Override
            public void onSuccess(int result, String uploadTime) {
                got[0] = result;
            }

            @Override
            public void onError(String message) {
                got[0] = message;
            }
        }));
        request.setParameter(path);
        request.send();
        await(() -> got[0] != null);
        return (Integer) got[0];
    }

    @Test
    public void onlineStatusTellsLoggedInMembers() {
        // Bob is registered but has no session, so only alice counts as logged in.
        WebsiteState.Member bob = server.state().register("bob0001", "secret1");
        bob.records.clear(); // without the rounds a new account has played
        final Object[] got = new Object[1];
        OnlineStatusRequest request = new OnlineStatusRequest(WebsiteExchangeTest.held(new OnlineStatusRequest.OnlineStatusListener() {
            @Override
            public void onSuccess(List<OnlineStatusResponse.OnlineStatusItem> items) {
                got[0] = items;
            }

            @Override
            public void onError(String message) {
                got[0] = message;
            }
        }));
        // The assertions read the items by position, so the reply is expected in the order the ids
        // were sent: alice online, bob offline.
        request.setParameter(Arrays.asList(alice.id, bob.id));
        request.send();
        await(() -> got[0] != null);
        @SuppressWarnings("unchecked")
        List<OnlineStatusResponse.OnlineStatusItem> items = (List<OnlineStatusResponse.OnlineStatusItem>) got[0];
        assertEquals(1, items.get(0).online);
        assertEquals(bob.id, items.get(1).uid);
        assertEquals(0, items.get(1).online);
    }

    /** Idles the paused main looper while Volley's threads work. */
    @Test
    public void cardProgressFollowsStoredValueUntilTheNextLevel() {
        // With 1500 stored at level 2, the card shows half of the track to level 3 (percent 50.0,
        // not full).
        alice.vipLevel = 2;
        server.state().topUp(alice, 1500, "top up");
        // Code 1 is the card's success answer.
        MemberCardParser.MemberCardData card = card();
        assertEquals(1, card.code);
        assertEquals(2, card.currentCard.level);
        // The stored value comes back as text, not a number.
        assertEquals("1500", card.charge.value);
        assertEquals(50.0, card.charge.percent, 0.001);
        assertFalse(card.charge.full);
        assertEquals(3, card.levelProgress.nextLevel);
        assertEquals(3, card.charge.phase2Level);

        server.state().topUp(alice, 2000, "top up"); // 3500 bought fill level 3's track: the card rises, its track now to level 4
        MemberCardParser.MemberCardData risen = card();
        assertEquals(3, risen.currentCard.level);
        assertEquals(4, risen.levelProgress.nextLevel);
        assertFalse(risen.charge.full);
    }

    @Test
    public void appraisalDetailOfAnUnknownMemberIsNotShown() {
        // The appraisal is set on the server so the detail can be checked against it.
        alice.appraisal = 7;
        SingleMemberModel.SingleMemberDetail found = detail(String.valueOf(alice.id));
        assertEquals(1, found.result);
        assertEquals(7, found.appraisal);
        assertFalse(found.createTime.isEmpty());
        // An unknown id is answered with result 0 through onSuccess, not through onError.
        assertEquals(0, detail("999999").result);
    }

    /**
     * Takes no parameters: the server answers for the session's member.
     */
    private MemberCardParser.MemberCardData card() {
        final Object[] got = new Object[1];
        new MemberCardDataRequest(WebsiteExchangeTest.held(new MemberCardDataRequest.MemberCardDataListener() {
            @Override
            public void onSuccess(MemberCardParser.MemberCardData memberData) {
                got[0] = memberData;
            }

            @Override
            public void onError(String message) {
                got[0] = message;
            }
        })).send();
        await(() -> got[0] != null);
        return (MemberCardParser.MemberCardData) got[0];
    }

    /**
     * Looks a member up by id as text; an error reply fails at the cast.
     */
    private SingleMemberModel.SingleMemberDetail detail(String memberId) {
        final Object[] got = new Object[1];
        SearchSingleMemberDetailRequest request = new SearchSingleMemberDetailRequest(
                new SearchSingleMemberDetailRequest.SearchSingleMemberDetailCallback() {
                    @Override
                    public void onSuccess(SingleMemberModel.SingleMemberDetail data) {
                        got[0] = data;
                    }

                    @Override
                    public void onError(String message) {
                        got[0] = message;
                    }
                });
        request.setParameter(memberId);
        request.send();
        await(() -> got[0] != null);
        return (SingleMemberModel.SingleMemberDetail) got[0];
    }

}
