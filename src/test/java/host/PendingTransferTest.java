package host;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.website.WebsiteState;
import sgt.o8app.ui.NewMainActivity;
import sgt.o8app.ui.bank.TransferInputDialog;
import sgt.o8app.ui.chat.ChatActivity;

@RunWith(RobolectricTestRunner.class)
public class PendingTransferTest extends StartJob {
    @Test
    public void aWaitingTransferGoesOutWithTheRightSmsCodeOnly() throws Exception {
        WebsiteState.Member bob = phone.other("bob01", "bob12345", "Bobby", 500);
        member.phone = "0912000111"; // may chat
        other("carol01", "Carol");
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
        // Carol sends Erin points from her phone: Erin's lobby fetches its transfer notes again, their chat shows it
        phone.step("click:dialog_btn_single");
        phone.step("transfer:carol01=30");
        phone.step("later:1"); // the website's next heartbeat
        phone.step("click:toolBarItem_iv_icon#4");
        waitFor(() -> texts().contains("Carol"));
        phone.step("click:chatMsg_iv_iconLeft");
        phone.step("click:memberInfoDialog_iv_leftImage");
        waitFor(() -> phone.top() instanceof ChatActivity && texts().contains("Carol transferred 30") && texts().contains("Accept transfer"));
        phone.step("tap:chatListItem_tv_confirm#1"); // the note's row, by finger: the bank's Transfer center, where it waits
        waitFor(() -> phone.top() instanceof NewMainActivity && texts().contains("+30") && texts().contains("Nickname: Carol"));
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
