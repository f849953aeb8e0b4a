package host;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PassbookTest extends StartJob {
    @Test
    public void theMembersPassbookListsCreditsAndDebitsWithItsBalance() throws Exception {
        phone.website.state().addPoints(member, -200, "Shop");
        reachLobby();
        phone.step("click:toolBarItem_iv_icon#5");
        phone.step("wait:600");
        phone.step("click:Passbook");
        waitFor(() -> texts().contains("-200.00") && texts().contains("100.00"));
        assertTrue(texts().toString(), texts().contains("1034.50") && texts().contains("Shop\nDone"));
    }
}
