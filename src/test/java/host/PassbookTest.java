package host;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sgt.o8app.ui.settings.LaugbeDetailActivity;

@RunWith(RobolectricTestRunner.class)
public class PassbookTest extends StartJob {
    @Test
    public void theMembersPassbookListsCreditsAndDebitsWithItsBalance() throws Exception {
        phone.website.state().addPoints(member, -200, "Shop");
        reachLobby();
        openBank("Passbook");
        waitFor(() -> texts().contains("-200.00") && texts().contains("100.00"));
        assertTrue(texts().toString(), texts().contains("1034.50") && texts().contains("Shop\nDone"));
        phone.step("click:1"); // the row numbered 1: the first line
        waitFor(() -> phone.top() instanceof LaugbeDetailActivity && texts().contains("Shop") && texts().contains("200.00"));
    }
}
