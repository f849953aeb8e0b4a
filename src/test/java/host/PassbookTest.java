/*
 * Adds a 200-point debit before login, then checks the passbook's amounts, the full debit text and
 * that the first row opens its detail.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sgt.o8app.ui.settings.LaugbeDetailActivity;

@RunWith(RobolectricTestRunner.class)
public class PassbookTest extends StartJob {
    @Test
    public void theMembersPassbookListsCreditsAndDebitsWithItsBalance() throws Exception {
        phone.website.state().addPoints(member, -200, "Transfer 3 to Pavel");
        reachLobby();
        openBank("Passbook");
        waitFor(() -> texts().contains("-200.00") && texts().contains("100.00"));
        // The message prints every visible text, so a failure shows what the screen held.
        assertTrue(texts().toString(), texts().contains("1034.50") && texts().contains("Transfer 3 to Pavel\nDone"));
        // Searches only the activity's visible views for the first TextView starting with the
        // debit's description; get() throws if none is shown.
        TextView item = (TextView) PhoneHost.visible(phone.top().getWindow().getDecorView(), new ArrayList<>()).stream()
                .filter(v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith("Transfer 3")).findFirst().get();
        assertEquals("the item reads whole", 0, item.getLayout().getEllipsisCount(0));
        phone.step("click:1"); // the row numbered 1: the first line
        waitFor(() -> phone.top() instanceof LaugbeDetailActivity && texts().contains("Transfer 3 to Pavel") && texts().contains("200.00"));
    }
}
