/*
 * Drives the requests behind the lobby's start-up dialogs (VIP upgrade card, VIP point supply and
 * special offer) against a local WebsiteServer. setUp points only URL slot 1 at the server. It
 * registers a member at VIP level 2 and attaches the member to a new server session directly,
 * without a login request. Each helper sends one request, waits until its listener has filled a
 * one-element array, and casts the result. If onError fires, that cast throws and fails the test.
 * Tests change the server's state between calls to steer what the next response holds.
 */
package sgt.utils.website.request;

import static org.junit.Assert.assertEquals;
import static sgt.utils.website.WebsiteExchangeTest.await;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import response.ConfirmVipUpgradeResponse;
import response.SpecialOfferResponse;
import response.UpgradeVipLevelResponse;
import response.VipPointResponse;
import server.website.WebsiteServer;
import server.website.WebsiteState;
import sgt.utils.website.WebsiteFacade;

/** The lobby's start-up dialogs' requests (VIP upgrade card, special offer, VIP supply) against the stand-in website. */
@RunWith(RobolectricTestRunner.class)
public class StartupDialogRequestsTest {
    private WebsiteServer server;
    private WebsiteState.Member member;

    @Before
    public void setUp() throws Exception {
        server = new WebsiteServer();
        server.start();
        WebsiteFacade.create(RuntimeEnvironment.getApplication());
        WebsiteFacade.getInstance().setUrl(1, server.baseUrl());
        member = server.state().register("alice", "secret1");
        member.vipLevel = 2;
        // Attaching the member to a fresh session stands in for logging in.
        server.state().newSession().member = member;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void upgradeCardIsOfferedUntilConfirmed() {
        UpgradeVipLevelResponse.Data card = upgradeCard();
        // While the upgrade is unconfirmed, the card comes back with result 1 and 2 level images.
        assertEquals(1, card.result);
        assertEquals(2, card.levelImages);

        final Object[] confirmed = new Object[1];
        ConfirmVipUpgradeRequest confirm = new ConfirmVipUpgradeRequest(new ConfirmVipUpgradeRequest.Listener() {
            @Override
            public void onError(String errorMessage) {
                confirmed[0] = errorMessage;
            }

            @Override
            public void onResponse(ConfirmVipUpgradeResponse.Data response) {
                confirmed[0] = response.code;
            }
        });
        // The confirm request sends back the parameter that the card carried.
        confirm.setParameter(card.confirmParameter);
        confirm.send();
        await(() -> confirmed[0] != null);
        // The slot holds the boxed response code, so this compares it with Integer 1.
        assertEquals(1, confirmed[0]);

        // After the confirmation, the same card request returns result 0, so the card is no longer
        // offered.
        assertEquals(0, upgradeCard().result);
    }

    @Test
    public void vipSupplyIsGivenOnceADay() {
        VipPointResponse.Data first = vipPoint();
        assertEquals(1, first.result);
        // The first claim returns result 1 and 200 points, and the member's balance becomes 200.
        assertEquals(200, first.point);
        assertEquals(200.0, member.points, 0.001);

        // An immediate second claim returns result 0 and leaves the balance at 200.
        assertEquals(0, vipPoint().result);
        assertEquals(200.0, member.points, 0.001);
    }

    @Test
    public void specialOfferShowsOnlyWhenTheSiteHasOne() {
        // Without a SpecialOfferImage setting the status is 0. Once the setting exists, the status
        // is 2 and adImage echoes the setting's value.
        assertEquals(0, specialOffer().status);
        server.state().settings.put("SpecialOfferImage", "offer.png");
        SpecialOfferResponse.Data offer = specialOffer();
        assertEquals(2, offer.status);
        assertEquals("offer.png", offer.adImage);
    }

    private UpgradeVipLevelResponse.Data upgradeCard() {
        final Object[] outcome = new Object[1];
        new GetUpgradeVipLevelRequest(new GetUpgradeVipLevelRequest.Listener() {
            @Override
            public void onError(String errorMessage) {
                outcome[0] = errorMessage;
            }

            @Override
            public void onResponse(int status, String errorMessage, UpgradeVipLevelResponse.Data response) {
                // Only the data object is kept. The status and errorMessage arguments are ignored.
                outcome[0] = response;
            }
        }).send();
        await(() -> outcome[0] != null);
        return (UpgradeVipLevelResponse.Data) outcome[0];
    }

    private VipPointResponse.Data vipPoint() {
        final Object[] outcome = new Object[1];
        new GetVipPointRequest(new GetVipPointRequest.Listener() {
            @Override
            public void onError(String errorMessage) {
                outcome[0] = errorMessage;
            }

            @Override
            public void onResponse(int status, String errorMessage, VipPointResponse.Data response) {
                outcome[0] = response;
            }
        }).send();
        await(() -> outcome[0] != null);
        return (VipPointResponse.Data) outcome[0];
    }

    private SpecialOfferResponse.Data specialOffer() {
        final Object[] outcome = new Object[1];
        GetSpecialOfferRequest request = new GetSpecialOfferRequest(new GetSpecialOfferRequest.Listener() {
            @Override
            public void onError(String errorMessage) {
                outcome[0] = errorMessage;
            }

            @Override
            public void onResponse(SpecialOfferResponse.Data response) {
                outcome[0] = response;
            }
        });
        request.setParameter(2);
        request.send();
        await(() -> outcome[0] != null);
        return (SpecialOfferResponse.Data) outcome[0];
    }

}
