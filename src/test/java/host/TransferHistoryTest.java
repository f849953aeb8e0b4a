/*
 * Seeds the website with a transfer the member sends to Bobby and one received from Carol. It then
 * opens the bank's transfer records and checks both rows, opens the detail of the sent one, and
 * checks that coming back lists it once.
 */
package host;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.website.WebsiteState;
import sgt.o8app.ui.NewMainActivity;
import sgt.o8app.ui.bank.TransferDetailActivity;

@RunWith(RobolectricTestRunner.class)
public class TransferHistoryTest extends StartJob {
    @Test
    public void theHistoryListsSentAndReceivedTransfersAndOpensTheirDetail() throws Exception {
        WebsiteState state = phone.website.state();
        state.newTransfer(member, phone.other("bob01", "bob12345", "Bobby", 500), 120, 1);
        // Only the received transfer is marked done here; the sent one keeps the status
        // newTransfer gave it, which its detail later shows as Waiting.
        state.newTransfer(phone.other("carol01", "carol1234", "Carol", 300), member, 80, 1).status = 1; // done
        reachLobby();
        openBank("Transfer");
        waitFor(() -> texts().contains("Transfer records"));
        phone.step("click:Transfer records");
        waitFor(() -> texts().contains("-120") && texts().contains("80") && texts().contains("Carol"));
        phone.step("click:Bobby");
        waitFor(() -> phone.top() instanceof TransferDetailActivity && texts().contains("Erin sends 120 points\nto Bobby"));
        assertTrue(texts().contains("Waiting"));
        phone.step("back");
        waitFor(() -> phone.top() instanceof NewMainActivity && texts().contains("-120"));
        phone.step("wait:1000");
        // Counting after a second's wait catches a reload on return that would add the sent row
        // twice.
        assertTrue(texts().stream().filter("-120"::equals).count() == 1);
    }
}
