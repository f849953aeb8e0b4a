package sgt.utils.website;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import data.ExchangeResult;
import data.GiftRecordList;
import server.website.BagEndpoints;
import server.website.WebsiteState;
import sgt.utils.website.request.GiftExchangeRequest;
import sgt.utils.website.request.GiftExchangeRequest2;
import sgt.utils.website.request.GiftRecordRequest;

/** The bag's gift record through the app's requests, against the stand-in website. */
@RunWith(RobolectricTestRunner.class)
public class BagRequestsTest {
    private final WebsiteExchangeTest website = new WebsiteExchangeTest();
    private WebsiteState.Member alice;

    @Before
    public void setUp() throws Exception {
        website.setUp();
        BagEndpoints.register(website.server);
        alice = website.server.state().register("alice01", "secret1");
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
        assertEquals(30, rose.pointValue, 0);
        assertEquals(3, rose.changePointAmount);

        assertEquals(1, exchange(rose.giftId, rose.changePointAmount).resultCode);
        assertEquals(30, alice.points, 0);
        assertTrue(giftRecord().isEmpty());
        assertEquals(0, exchange(rose.giftId, rose.changePointAmount).resultCode);
        assertEquals(30, alice.points, 0);
    }

    @Test
    public void prizeIsShippedOnlyWithAnAddress() {
        website.server.state().giveItem(alice, 900, "prize", 2, "Headphones", 1, "Lucky draw");
        assertEquals(0, ship(900, "").resultCode);
        assertEquals(1, giftRecord().size());
        assertEquals(1, ship(900, "1 Main Street").resultCode);
        assertTrue(giftRecord().isEmpty());
        assertEquals("1 Main Street", website.server.state().inbox.get(0).get("Address"));
    }

    private List<GiftRecordList.GiftRecordItem> giftRecord() {
        final Object[] done = new Object[1];
        GiftRecordRequest request = new GiftRecordRequest(new GiftRecordRequest.GiftRecordCallback() {
            @Override
            public void onSuccess(int total, List<GiftRecordList.GiftRecordItem> records) {
                done[0] = records;
            }

            @Override
            public void onError(String message) {
                done[0] = message;
            }
        });
        request.setParameter(1, 30);
        request.send();
        WebsiteExchangeTest.await(() -> done[0] != null);
        @SuppressWarnings("unchecked")
        List<GiftRecordList.GiftRecordItem> records = (List<GiftRecordList.GiftRecordItem>) done[0];
        return records;
    }

    private ExchangeResult.ExchangeResultItem exchange(long giftId, int amount) {
        final Object[] done = new Object[1];
        GiftExchangeRequest request = new GiftExchangeRequest(new GiftExchangeRequest.GiftExchangeCallback() {
            @Override
            public void onSuccess(ExchangeResult.ExchangeResultItem result) {
                done[0] = result;
            }

            @Override
            public void onError(String message) {
                done[0] = message;
            }
        });
        request.setParameter(giftId, amount);
        request.send();
        WebsiteExchangeTest.await(() -> done[0] != null);
        return (ExchangeResult.ExchangeResultItem) done[0];
    }

    private ExchangeResult.ExchangeResultItem ship(long actId, String address) {
        final Object[] done = new Object[1];
        GiftExchangeRequest2 request = new GiftExchangeRequest2(new GiftExchangeRequest2.ExchangeCallback() {
            @Override
            public void onSuccess(ExchangeResult.ExchangeResultItem result) {
                done[0] = result;
            }

            @Override
            public void onFail(String message) {
                done[0] = message;
            }
        });
        request.setParameter(actId, 0, "100", address, "Alice", "0912345678", "");
        request.send();
        WebsiteExchangeTest.await(() -> done[0] != null);
        return (ExchangeResult.ExchangeResultItem) done[0];
    }
}
