/*
 * Drives the bag's requests through the app's request classes against a WebsiteServer started for
 * the test, then checks both the replies and alice's points and bag in WebsiteState. Each test
 * seeds alice's bag with giveItem, then calls a private helper that sends one request and waits
 * for its callback. Every helper works the same way: the callback writes either the result or the
 * error message into a one-element array, and the test waits until that slot is filled. The slot
 * is then cast to the result type, so an error string fails the test with a ClassCastException.
 * Server start and login come from WebsiteExchangeTest, so its setUp must run before any request.
 */
package sgt.utils.website;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.response.BackPackListResponse;
import data.ExchangeResult;
import data.ExpiredItemResponse;
import data.GetGiftResponse;
import data.GiftRecordList;
import data.SetBackPackTimeResponse;
import server.website.WebsiteState;
import sgt.utils.website.model.Gift;
import sgt.utils.website.request.ExpiredItemRequest;
import sgt.utils.website.request.GetBackPackRequest;
import sgt.utils.website.request.GetGiftsRequest;
import sgt.utils.website.request.GiftExchangeRequest;
import sgt.utils.website.request.GiftExchangeRequest2;
import sgt.utils.website.request.GiftRecordRequest;
import sgt.utils.website.request.SetBackPackTimeRequest;

/** The bag's jobs through the app's requests, against the stand-in website. */
@RunWith(RobolectricTestRunner.class)
public class BagRequestsTest {
    /**
     * Used only for its server, login, setUp and tearDown; it does not run as a test class here.
     */
    private final WebsiteExchangeTest website = new WebsiteExchangeTest();
    private WebsiteState.Member alice;

    @Before
    public void setUp() throws Exception {
        // This call must come first, because the server whose state is used on the next lines
        // comes from it.
        website.setUp();
        alice = website.server.state().register("alice01", "secret1");
        alice.bag.clear(); // without the welcome items
        // Login code 1 is success, and every later request runs as alice.
        assertEquals(1, website.logIn("alice01", "secret1").code);
    }

    @After
    public void tearDown() {
        website.tearDown();
    }

    @Test
    public void exchangedGiftTurnsIntoPointsOnce() {
        // Roses sell for 10 points on the gift market.
        website.server.state().giveItem(alice, 101, "rose", 1, "Rose", 3, "bob0001");
        List<GiftRecordList.GiftRecordItem> records = giftRecord();
        assertEquals(1, records.size());
        GiftRecordList.GiftRecordItem rose = records.get(0);
        // pointValue is 3 roses at 10 points each, which gives 30; changePointAmount is the count
        // of roses, 3.
        assertEquals(30, rose.pointValue, 0);
        assertEquals(3, rose.changePointAmount);

        // The first exchange answers 1 and credits 30 points. The second exchange of the same gift
        // answers 0 and leaves the balance at 30.
        assertEquals(1, exchange(rose.giftId, rose.changePointAmount).resultCode);
        assertEquals(30, alice.points, 0);
        assertEquals("Exchanged", giftRecord().get(0).statusText);
        assertEquals(0, exchange(rose.giftId, rose.changePointAmount).resultCode);
        assertEquals(30, alice.points, 0);
    }

    @Test
    public void prizeIsShippedOnlyWithAnAddress() {
        website.server.state().giveItem(alice, 900, "prize", 2, "Headphones", 1, "Lucky draw");
        // An empty address is refused with code 0, and the prize stays in the record list. Only
        // the call with an address marks the prize Shipped and puts that address in the server's
        // inbox.
        assertEquals(0, ship(900, "").resultCode);
        assertEquals(1, giftRecord().size());
        assertEquals(1, ship(900, "1 Main Street").resultCode);
        assertEquals("Shipped", giftRecord().get(0).statusText);
        assertEquals("1 Main Street", website.server.state().inbox.get(0).get("Address"));
    }

    @Test
    public void claimedGiftLeavesTheBoxAndGivesWhatItHolds() {
        // Only the card carries reward points. The golden card is the item that must remain in the
        // bag afterwards.
        website.server.state().giveItem(alice, 201, "card", 1, "Lucky card", 1, "").rewardPoints = 50;
        website.server.state().giveItem(alice, 202, "gold", 2, "Golden card", 1, "");
        // The gift to claim is picked by actId and subType, which match the card's 201 and 1.
        Gift wanted = new Gift();
        wanted.actId = 201;
        wanted.subType = 1;
        GetGiftResponse.GetGiftResult claimed = claim(wanted);
        assertEquals(1, claimed.resultCode);
        assertEquals(1, claimed.bagItems.size());
        // The gift detail carries the 50 reward points as text, and the same 50 are added to
        // alice's balance.
        assertEquals("50", claimed.giftDetails.get(0).value);
        assertEquals(50, alice.points, 0);
        assertEquals(1, alice.bag.size());
        assertEquals("Golden card", alice.bag.get(0).name);
        // Claimed once: nothing is left to claim.
        assertEquals(0, claim(wanted).resultCode);
    }

    @Test
    public void bagHintListsOnlyItemsGotSinceTheLastLook() {
        website.server.state().giveItem(alice, 101, "rose", 1, "Rose", 1, "bob0001");
        BackPackListResponse.Data hint = backPack();
        assertEquals(1, hint.status);
        assertEquals("Rose", hint.newItems.get(0).itemName);

        // The one-element array lets the anonymous listener store into a variable the test reads.
        // Either outcome fills it, so the wait also ends on an error, and the status check after
        // the wait decides the test.
        final Object[] seen = new Object[1];
        new SetBackPackTimeRequest(WebsiteExchangeTest.held(new SetBackPackTimeRequest.SetBackPackTimeListener() {
            @Override
            public void onSuccess(SetBackPackTimeResponse.Result response) {
                seen[0] = response;
            }

            @Override
            public void onError(String errMsg) {
                seen[0] = errMsg;
            }
        })).send();
        WebsiteExchangeTest.await(() -> seen[0] != null);
        // Once the look is recorded, the rose no longer counts as new, so status drops from 1 to
        // 0.
        assertEquals(0, backPack().status);
    }

    @Test
    public void expiredItemIsReportedOnceAndLeavesTheBag() {
        // The cake expired one second before the call. The rose gets no expiry here and must stay
        // in the bag.
        website.server.state().giveItem(alice, 102, "cake", 1, "Cake", 2, "").expires = System.currentTimeMillis() - 1000;
        website.server.state().giveItem(alice, 101, "rose", 1, "Rose", 1, "");
        List<ExpiredItemResponse.ExpiredItem> expired = expiredItems();
        assertEquals(1, expired.size());
        assertEquals("Cake", expired.get(0).name);
        assertEquals(2, expired.get(0).count);
        assertEquals(1, alice.bag.size());
        // A second call finds nothing, so an expired item is reported once and leaves the bag when
        // it is reported.
        assertTrue(expiredItems().isEmpty());
    }

    /**
     * Sends a GetGiftsRequest for one gift and returns its result.
     */
    private GetGiftResponse.GetGiftResult claim(Gift gift) {
        final Object[] done = new Object[1];
        GetGiftsRequest request = new GetGiftsRequest(WebsiteExchangeTest.held(new GetGiftsRequest.GetGiftsListener() {
            @Override
            public void onSuccess(GetGiftResponse.GetGiftResult response) {
                done[0] = response;
            }

            @Override
            public void onError(String errMsg) {
                done[0] = errMsg;
            }
        }));
        // The request takes a list, so the single gift is wrapped in one.
        request.setParameter(Collections.singletonList(gift));
        request.send();
        WebsiteExchangeTest.await(() -> done[0] != null);
        return (GetGiftResponse.GetGiftResult) done[0];
    }

    private BackPackListResponse.Data backPack() {
        final Object[] done = new Object[1];
        new GetBackPackRequest(WebsiteExchangeTest.held(new GetBackPackRequest.GetBackPackCallback() {
            @Override
            public void onSuccess(BackPackListResponse.Data data) {
                done[0] = data;
            }

            @Override
            public void onError(String message) {
                done[0] = message;
            }
        })).send();
        WebsiteExchangeTest.await(() -> done[0] != null);
        return (BackPackListResponse.Data) done[0];
    }

    /**
     * Returns the expired items from ExpiredItemRequest. The result code and message are dropped,
     * and only the list is kept.
     */
    private List<ExpiredItemResponse.ExpiredItem> expiredItems() {
        final Object[] done = new Object[1];
        new ExpiredItemRequest(WebsiteExchangeTest.held(new ExpiredItemRequest.ExpiredItemListener() {
            @Override
            public void onSuccess(int resultCode, String resultMessage, List<ExpiredItemResponse.ExpiredItem> items) {
                done[0] = items;
            }

            @Override
            public void onError(String message) {
                done[0] = message;
            }
        })).send();
        WebsiteExchangeTest.await(() -> done[0] != null);
        @SuppressWarnings("unchecked")
        List<ExpiredItemResponse.ExpiredItem> items = (List<ExpiredItemResponse.ExpiredItem>) done[0];
        return items;
    }

    /**
     * Sends GiftRecordRequest with setParameter(1, 30) and returns the record list, dropping the
     * total.
     */
    private List<GiftRecordList.GiftRecordItem> giftRecord() {
        final Object[] done = new Object[1];
        GiftRecordRequest request = new GiftRecordRequest(WebsiteExchangeTest.held(new GiftRecordRequest.GiftRecordCallback() {
            @Override
            public void onSuccess(int total, List<GiftRecordList.GiftRecordItem> records) {
                done[0] = records;
            }

            @Override
            public void onError(String message) {
                done[0] = message;
            }
        }));
        request.setParameter(1, 30);
        request.send();
        WebsiteExchangeTest.await(() -> done[0] != null);
        @SuppressWarnings("unchecked")
        List<GiftRecordList.GiftRecordItem> records = (List<GiftRecordList.GiftRecordItem>) done[0];
        return records;
    }

    /**
     * Exchanges amount units of a gift for points. The tests pass the changePointAmount that the
     * gift record reported.
     */
    private ExchangeResult.ExchangeResultItem exchange(long giftId, int amount) {
        final Object[] done = new Object[1];
        GiftExchangeRequest request = new GiftExchangeRequest(WebsiteExchangeTest.held(new GiftExchangeRequest.GiftExchangeCallback() {
            @Override
            public void onSuccess(ExchangeResult.ExchangeResultItem result) {
                done[0] = result;
            }

            @Override
            public void onError(String message) {
                done[0] = message;
            }
        }));
        request.setParameter(giftId, amount);
        request.send();
        WebsiteExchangeTest.await(() -> done[0] != null);
        return (ExchangeResult.ExchangeResultItem) done[0];
    }

    /**
     * Sends the prize shipping request for actId with the given address and fixed remaining
     * fields. Passing an empty address lets the refusal be tested.
     */
    private ExchangeResult.ExchangeResultItem ship(long actId, String address) {
        final Object[] done = new Object[1];
        GiftExchangeRequest2 request = new GiftExchangeRequest2(WebsiteExchangeTest.held(new GiftExchangeRequest2.ExchangeCallback() {
            @Override
            public void onSuccess(ExchangeResult.ExchangeResultItem result) {
                done[0] = result;
            }

            @Override
            public void onFail(String message) {
                done[0] = message;
            }
        }));
        request.setParameter(actId, 0, "100", address, "Alice", "0912345678", "");
        request.send();
        WebsiteExchangeTest.await(() -> done[0] != null);
        return (ExchangeResult.ExchangeResultItem) done[0];
    }
}
