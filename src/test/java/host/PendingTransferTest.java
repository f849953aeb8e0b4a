package host;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.website.WebsiteState;
import sgt.o8app.ui.bank.TransferInputDialog;

@RunWith(RobolectricTestRunner.class)
public class PendingTransferTest extends StartJob {
    @Test
    public void aWaitingTransferGoesOutWithTheRightSmsCodeOnly() throws Exception {
        WebsiteState.Member bob = phone.other("bob01", "bob12345", "Bobby", 500);
        phone.website.state().newTransfer(member, bob, 120, 1);
        reachLobby();
        openBank("Transfer");
        waitFor(() -> texts().contains("Transfer center"));
        phone.step("click:Transfer center");
        waitFor(() -> texts().contains("Nickname: Bobby"));
        sendWithCode("000000");
        waitFor(() -> texts().contains("Wrong verification code"));
        phone.step("click:dialog_btn_single");
        phone.step("wait:600");
        sendWithCode(null);
        waitFor(() -> texts().contains("Sent 120 points to Bobby."));
        assertEquals(620, bob.points, 0.001);
    }

    /** Send on the row, confirm, and type the code (null: the one the member's phone got). */
    void sendWithCode(String code) throws Exception {
        phone.step("click:transferCenterItem_btn_agree#1");
        waitFor(() -> phone.dialog() != null && texts().contains("Points: 120"));
        phone.step("click:transferConfirmDialog_btn_confirm");
        waitFor(() -> phone.top() instanceof TransferInputDialog);
        phone.step("type:dialog_et_input=" + (code != null ? code : member.smsCode));
        phone.step("click:dialog_btn_right");
    }
}
