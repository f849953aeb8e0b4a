/*
 * Runs the bank's point-transfer steps through the app's request classes against a WebsiteServer
 * started for the test, with alice holding 100 points and bob as receiver. A transfer is first
 * started with MemberTransferRequest, which adds a waiting entry to the server's transfers list.
 * That entry's id is the serial the SMS, verify and trust steps need. Tests check both the replies
 * and the members' points in WebsiteState. Each private helper sends one request and waits until
 * its callback has filled a one-element slot, then casts the slot. If an error message arrives
 * instead of a result, the cast fails the test with a ClassCastException.
 */
package sgt.utils.website;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.response.TransferInfoResponse;
import data.PurchaseResponse;
import server.website.WebsiteState;
import sgt.utils.website.model.ContactInfo;
import sgt.utils.website.request.AddFriendRequest;
import sgt.utils.website.request.DeleteTransferListRequest;
import sgt.utils.website.request.MemberTransferRequest;
import sgt.utils.website.request.PurchaseSerialRequest;
import sgt.utils.website.request.SendSMSCodeRequest;
import sgt.utils.website.request.TransferInfoRequest;
import sgt.utils.website.request.TransferOutRequest;
import sgt.utils.website.request.TrustCheckRequest;
import sgt.utils.website.request.TrustTransferRequest;
import sgt.utils.website.request.VerifyTransferRequest;

/** The bank's transfer steps through the app's requests, against the stand-in website. */
@RunWith(RobolectricTestRunner.class)
public class BankRequestsTest {
    private final WebsiteExchangeTest website = new WebsiteExchangeTest();
    private WebsiteState.Member alice;
    private WebsiteState.Member bob;

    @Before
    public void setUp() throws Exception {
        website.setUp();
        alice = website.server.state().register("alice01", "secret1");
        bob = website.server.state().register("bob0001", "secret1");
        // The balance is set directly on the member, so the amounts below start from 100 points.
        alice.points = 100;
        assertEquals(1, website.logIn("alice01", "secret1").code);
    }

    @After
    public void tearDown() {
        website.tearDown();
    }

    @Test
    public void pointsLockedInAWaitingTransferAreNotFreeForTheNext() {
        // Starting a transfer answers 0 here, and its 40 points count as locked from then on.
        assertEquals(0, startTransfer(40));
        TransferInfoResponse.TransferInfo info = transferInfo();
        // The 100 total minus the 40 locked leaves 60 free.
        assertEquals(60, info.freePoint, 0);
        assertEquals(40, info.lockPoint, 0);
        assertEquals(100, info.totalPoint, 0);
        assertEquals(bob.id, info.roster.get(0).memberId);

        // 80 is below the total but above the free points: the pre-check refuses it.
        assertEquals(0, transferOut(80));
        // 60 equals the free points, so this transfer is accepted with code 1.
        assertEquals(1, transferOut(60));
    }

    @Test
    public void transferIsSentOnlyWithTheRightSmsCode() {
        assertEquals(0, startTransfer(30));
        // The only transfer so far sits at index 0, and its id is the serial that the SMS and
        // verify steps name.
        int serial = website.server.state().transfers.get(0).id;
        sendSms(serial);
        String code = alice.smsCode;
        // Picks whichever of the two codes differs from the one texted, so this verify is sure to
        // be wrong.
        assertFalse(verify(serial, code.equals("000000") ? "111111" : "000000"));
        // A failed verify moves no points.
        assertEquals(0, bob.points, 0);
        // A wrong code voids the one sent: the next code is texted at once.
        assertFalse(verify(serial, code));
        // A fresh SMS replaces the voided code, so smsCode must be read again after it.
        sendSms(serial);
        code = alice.smsCode;
        assertTrue(verify(serial, code));
        // 30 moves from alice's 100 to bob, leaving her 70.
        assertEquals(30, bob.points, 0);
        assertEquals(70, alice.points, 0);
        // The transfer is closed: the same code sends nothing twice.
        assertFalse(verify(serial, code));
        assertEquals(30, bob.points, 0);
    }

    @Test
    public void onlyATrustedReceiverGetsPointsWithoutACode() {
        assertEquals(0, startTransfer(20));
        int serial = website.server.state().transfers.get(0).id;
        // Status 0 means bob is not trusted yet, and the transfer without a code is refused.
        assertEquals(0, trustCheck(serial));
        assertFalse(trustTransfer(serial));
        assertEquals(0, bob.points, 0);

        // A friend is a trusted receiver.
        final Object[] added = new Object[1];
        AddFriendRequest add = new AddFriendRequest(WebsiteExchangeTest.held(new AddFriendRequest.AddFriendListener() {
            @Override
            public void onSuccess(int result, ContactInfo info) {
                added[0] = result;
            }

            @Override
            public void onError(String message) {
                added[0] = message;
            }
        }));
        // Adds bob by his imAccount. The result is stored only to end the wait; the trust check
        // that follows is what gets asserted.
        add.setParameter(1, 0, bob.imAccount);
        add.send();
        WebsiteExchangeTest.await(() -> added[0] != null);
        assertEquals(1, trustCheck(serial));
        assertTrue(trustTransfer(serial));
        // After the friendship, the trust check gives 1 and the 20 points reach bob without any
        // SMS code.
        assertEquals(20, bob.points, 0);
    }

    @Test
    public void deletedReceiverLeavesTheRoster() {
        assertEquals(0, startTransfer(10));
        final String[] failed = new String[1];
        // The listener has a single method, for failure, so a lambda serves; a success gives no
        // callback to wait on.
        DeleteTransferListRequest delete = new DeleteTransferListRequest(WebsiteExchangeTest.held(message -> failed[0] = message));
        delete.setParameter(bob.id);
        delete.send();
        // The delete answers only on failure: the roster shows that it was done.
        WebsiteExchangeTest.await(() -> transferInfo().roster.isEmpty());
        assertEquals(null, failed[0]);
    }

    @Test
    public void serialIsRedeemedOnce() {
        // The server reads a serial's points from its settings under "Serial." followed by the
        // card number; here the value is 500.
        website.server.state().settings.put("Serial.CARD-500", "500");
        PurchaseResponse.PurchaseRecord first = redeem("CARD-500");
        assertEquals(1, first.code);
        assertEquals(500, first.points);
        // 100 at the start plus 500 redeemed gives 600. The repeat redemption and the unknown
        // serial both answer 0 and add nothing.
        assertEquals(600, alice.points, 0);
        PurchaseResponse.PurchaseRecord second = redeem("CARD-500");
        assertEquals(0, second.code);
        assertEquals(600, alice.points, 0);
        assertEquals(0, redeem("NO-SUCH-CARD").code);
    }

    /**
     * Asks the server to text a fresh code for the transfer. The code itself is then read from
     * alice.smsCode in the server state.
     */
    private void sendSms(int serial) {
        final Object[] sent = new Object[1];
        SendSMSCodeRequest sms = new SendSMSCodeRequest(WebsiteExchangeTest.held(new SendSMSCodeRequest.Listener() {
            @Override
            public void onSuccess(int resend, String prefixNumber, String phoneNumber) {
                sent[0] = resend;
            }

            @Override
            public void onError(String message) {
                sent[0] = message;
            }
        }));
        sms.setParameter(serial);
        sms.send();
        WebsiteExchangeTest.await(() -> sent[0] != null);
        // The slot holds an Integer only on success. When it holds a string instead, that error
        // text becomes the failure message.
        assertTrue(String.valueOf(sent[0]), sent[0] instanceof Integer);

    }

    /**
     * Redeems a serial and returns the first purchase record of the result.
     */
    private PurchaseResponse.PurchaseRecord redeem(String serial) {
        final Object[] done = new Object[1];
        PurchaseSerialRequest request = new PurchaseSerialRequest(WebsiteExchangeTest.held(new PurchaseSerialRequest.PurchaseSerialCallback() {
            @Override
            public void onSuccess(PurchaseResponse.PurchaseResult result) {
                done[0] = result;
            }

            @Override
            public void onFailure(String message) {
                done[0] = message;
            }
        }));
        request.setParameter(serial);
        request.send();
        WebsiteExchangeTest.await(() -> done[0] != null);
        return ((PurchaseResponse.PurchaseResult) done[0]).records.get(0);
    }

    /**
     * Starts a transfer of amount points to bob and returns the reply code, which is 0 when the
     * transfer starts.
     */
    private int startTransfer(double amount) {
        final Object[] done = new Object[1];
        MemberTransferRequest request = new MemberTransferRequest(WebsiteExchangeTest.held(new MemberTransferRequest.MemberTransferListener() {
            @Override
            public void onError(String message) {
                done[0] = message;
            }

            @Override
            public void onSuccess(int code, String message) {
                done[0] = code;
            }
        }));
        // bob.account names the receiver here, while TransferOutRequest and VerifyTransferRequest
        // name him by nickname.
        request.setParameter(bob.account, amount, 1);
        request.send();
        WebsiteExchangeTest.await(() -> done[0] != null);
        return (Integer) done[0];
    }

    private TransferInfoResponse.TransferInfo transferInfo() {
        final Object[] done = new Object[1];
        new TransferInfoRequest(WebsiteExchangeTest.held(new TransferInfoRequest.TransferInfoListener() {
            @Override
            public void onSuccess(TransferInfoResponse.TransferInfo info) {
                done[0] = info;
            }

            @Override
            public void onError(String message) {
                done[0] = message;
            }
        })).send();
        WebsiteExchangeTest.await(() -> done[0] != null);
        return (TransferInfoResponse.TransferInfo) done[0];
    }

    /**
     * Sends points straight out to bob by nickname and returns the reply code: 1 when accepted, 0
     * when refused, as the free-points test shows.
     */
    private int transferOut(double points) {
        final Object[] done = new Object[1];
        TransferOutRequest request = new TransferOutRequest(WebsiteExchangeTest.held(new TransferOutRequest.TransferOutListener() {
            @Override
            public void onResult(int code, String message) {
                done[0] = code;
            }

            @Override
            public void onError(String message) {
                done[0] = message;
            }
        }));
        request.setParameter(points, bob.nickname);
        request.send();
        WebsiteExchangeTest.await(() -> done[0] != null);
        return (Integer) done[0];
    }

    /**
     * Returns the trust status of the transfer's receiver: 0 before bob is a friend, 1 after.
     */
    private int trustCheck(int serial) {
        final Object[] done = new Object[1];
        TrustCheckRequest request = new TrustCheckRequest(WebsiteExchangeTest.held(new TrustCheckRequest.Listener() {
            @Override
            public void onSuccess(int status) {
                done[0] = status;
            }

            @Override
            public void onError(String message) {
                done[0] = message;
            }
        }));
        request.setParameter(serial);
        request.send();
        WebsiteExchangeTest.await(() -> done[0] != null);
        return (Integer) done[0];
    }

    /**
     * Settles the transfer without an SMS code and returns the success flag, which is false until
     * the receiver is trusted.
     */
    private boolean trustTransfer(int serial) {
        final Object[] done = new Object[1];
        TrustTransferRequest request = new TrustTransferRequest(WebsiteExchangeTest.held(new TrustTransferRequest.Listener() {
            @Override
            public void onSuccess(int amount, boolean success, String message) {
                done[0] = success;
            }

            @Override
            public void onError(String message) {
                done[0] = message;
            }
        }));
        request.setParameter(serial);
        request.send();
        WebsiteExchangeTest.await(() -> done[0] != null);
        return (Boolean) done[0];
    }

    /**
     * Settles the transfer with an SMS code and returns the success flag; only on true do the
     * points move to bob.
     */
    private boolean verify(int serial, String code) {
        final Object[] done = new Object[1];
        VerifyTransferRequest request = new VerifyTransferRequest(WebsiteExchangeTest.held(new VerifyTransferRequest.Listener() {
            @Override
            public void onSuccess(int amount, boolean success, String message) {
                done[0] = success;
            }

            @Override
            public void onError(String message) {
                done[0] = message;
            }
        }));
        request.setParameter(serial, code, bob.nickname, 0);
        request.send();
        WebsiteExchangeTest.await(() -> done[0] != null);
        return (Boolean) done[0];
    }
}
