/*
 * Sends points from the member to two other members, then tries to send more than the member has.
 * Each send types the nickname and amount, submits, waits for the confirm dialog naming the
 * receiver and confirms it. Afterwards the test checks the free-transfer count and the lock
 * details listing 170 locked points (120 + 50). It also checks the refusal of 5000, and that the
 * balance and the website's transfer list changed by exactly the two sends.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sgt.apk.R;

import sgt.o8app.ui.bank.TransferLockDetailActivity;

@RunWith(RobolectricTestRunner.class)
public class SendPointsTest extends StartJob {
    @Test
    public void aMemberSendsPointsToTwoMembersAndCannotSendMoreThanItHas() throws Exception {
        phone.other("bob01", "bob12345", "Bobby", 500);
        phone.other("carol01", "carol1234", "Carol", 300);
        reachLobby();
        double points = member.points;
        openBank("Transfer");
        waitFor(() -> texts().contains("Transfer center"));
        assertNull(phone.dialog()); // the transfer page opens with no error
        send("Bobby", "120");
        waitFor(() -> texts().contains("Transfer sent."));
        phone.step("click:dialog_btn_single");
        phone.step("wait:2000"); // the inputs come back after the send, and submit waits for both fields again
        assertFalse(phone.top().findViewById(R.id.transferInfo_btn_submit).isEnabled());
        send("Carol", "50");
        waitFor(() -> texts().contains("Transfer sent."));
        phone.step("click:dialog_btn_single");
        phone.step("wait:600"); // the app's click guard
        // After the two sends the count reads 8.
        waitFor(() -> texts().contains("Free transfers left: 8")); // counts down as "Transfers left today"
        phone.step("click:Lock details"); // the locked points' screen lists what the two transfers locked, and until when
        waitFor(() -> phone.top() instanceof TransferLockDetailActivity
                && texts().stream().anyMatch(t -> t.matches("Locked until \\d{4}/\\d\\d/\\d\\d: 170 points")) && texts().contains("Carol"));
        TextView sent = phone.top().findViewById(R.id.lockDetailItem_tv_reserveTime); // the first row's: its date whole on a line
        // The first line ends at or past 10 characters, the length of "yyyy/MM/dd", so the whole
        // date fits on it before any wrap.
        assertTrue(sent.getText().toString(), sent.getLayout().getLineEnd(0) >= "yyyy/MM/dd".length());
        phone.step("back");
        phone.step("wait:600");
        phone.step("type:transferInfo_et_nickname=Bobby");
        phone.step("type:transferInfo_et_point=5000");
        phone.step("click:transferInfo_btn_submit");
        waitFor(() -> texts().contains("Not enough free points"));
        // The refused 5000 left the balance alone: only the 170 sent is gone, within 0.001.
        assertEquals(points - 170, member.points, 0.001);
        // Amounts are doubles, so they print as 120.0 and 50.0, joined in the order the website
        // recorded them.
        assertEquals("Bobby 120.0, Carol 50.0", phone.website.state().transfers.stream()
                .map(t -> t.to.nickname + " " + t.amount).reduce((a, b) -> a + ", " + b).orElse(""));
    }

    void send(String nickname, String points) throws Exception {
        phone.step("type:transferInfo_et_nickname=" + nickname);
        phone.step("type:transferInfo_et_point=" + points);
        phone.step("click:transferInfo_btn_submit");
        // texts() reads the dialog when one shows, so this checks that the confirm dialog names
        // the receiver.
        waitFor(() -> phone.dialog() != null && texts().contains(nickname));
        phone.step("click:transferConfirmDialog_btn_confirm");
    }
}
