/*
 * Drives the bag after the welcome items arrive. Opening the bronze box pays 100 points, Open all
 * then turns the remaining box into two cakes, and a further Open all finds nothing. The coin
 * count on screen is compared before and after, each time once a heartbeat has carried the
 * member's points.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TreasureBoxTest extends StartJob {
    @Test
    public void oneBoxPaysPointsFromItsRowAndTheOtherGiftsByOpenAll() throws Exception {
        reachLobby();
        phone.step("click:toolBarItem_iv_icon#2");
        waitFor(() -> texts().contains("New rewards")); // the welcome items reached the bag
        phone.step("click:egg_btn_ok");
        phone.step("later:1"); // the website's next heartbeat brings the member's points: the bag's coins
        // The starting balance is read once the first heartbeat has run, so the last check expects
        // exactly before + 100: a balance of 500 would have to read 600.00 in the default locale's
        // format.
        double before = member.points;
        waitFor(() -> texts().contains(String.format(Locale.getDefault(), "%.2f", before)));
        phone.step("click:Bronze box");
        waitFor(() -> texts().contains("Rewards received"));
        assertTrue(texts().contains("+100") && texts().contains("Points"));
        phone.step("click:egg_btn_ok");
        waitFor(() -> phone.dialog() == null && !texts().contains("Bronze box"));
        phone.step("wait:600"); // taps closer together than the app's click guard allows are dropped
        phone.step("click:bag_btn_openAll");
        phone.step("click:dialog_btn_right");
        waitFor(() -> texts().contains("Rewards received"));
        assertTrue(texts().contains("Cake") && texts().contains("x2"));
        phone.step("click:egg_btn_ok");
        waitFor(() -> phone.dialog() == null && !texts().contains("Silver box"));
        phone.step("wait:600");
        phone.step("click:bag_btn_openAll"); // no box is left to open
        phone.step("click:dialog_btn_right");
        waitFor(() -> "Nothing to claim".equals(ShadowToast.getTextOfLatestToast()));
        // The member's bag on the website side, not the screen, must hold two cakes, summed over
        // every Cake entry in case they are split.
        assertEquals(2, member.bag.stream().filter(item -> item.name.equals("Cake")).mapToInt(item -> item.count).sum());
        phone.step("later:1");
        waitFor(() -> texts().contains(String.format(Locale.getDefault(), "%.2f", before + 100)));
    }
}
