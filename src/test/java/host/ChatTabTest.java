/*
 * Binds the member's phone and adds another member who has already made a members-only group room.
 * It then opens the lobby's chat tab and checks that the channel picker lists the lobby channel
 * but not that room. Next it opens the other member's info dialog from a message icon and sends
 * messages. An empty send brings an error dialog, and each of two typed messages then appears in
 * the channel.
 */
package host;

import static org.junit.Assert.assertFalse;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatTabTest extends StartJob {
    @Test
    public void aMemberWithABoundPhoneOpensAnotherMembersInfoAndTalksInTheLobbysChannel() throws Exception {
        member.phone = "0912000111"; // as reachChannelWith, with Pally's members-only group room made before
        other("pal02", "Pally").makeRoom("room1@conference." + phone.chat.getDomain(), "Secret raffle", List.of());
        reachLobby();
        phone.step("click:toolBarItem_iv_icon#4");
        waitFor(() -> texts().contains("Pally"));
        // This click opens the picker; the same click after the checks closes it.
        phone.step("click:realTime_btn_channel"); // the picker lists the channels only
        waitFor(() -> texts().stream().anyMatch(t -> t.startsWith("lobby (")));
        // The shown texts are the assertion message, so a failure lists what was on screen.
        assertFalse(texts().toString(), texts().stream().anyMatch(t -> t.startsWith("room1")));
        phone.step("click:realTime_btn_channel");
        phone.step("click:chatMsg_iv_iconLeft");
        waitFor(() -> phone.dialog() != null && texts().contains("Pally") && texts().contains("Add friend"));
        phone.step("back");
        waitFor(() -> phone.dialog() == null);
        phone.step("click:realTime_btn_send"); // nothing typed: refused
        waitFor(() -> phone.dialog() != null && texts().contains("The message is empty."));
        // The error dialog is closed before typing.
        phone.step("click:dialog_btn_single");
        phone.step("type:realTime_et_input=hello lobby");
        phone.step("click:realTime_btn_send");
        waitFor(() -> texts().contains("hello lobby"));
        // The pause keeps the second send from being dropped by the click guard.
        phone.step("wait:600");
        phone.step("type:realTime_et_input=table 4 at nine");
        phone.step("click:realTime_btn_send");
        waitFor(() -> texts().contains("table 4 at nine"));
    }
}
