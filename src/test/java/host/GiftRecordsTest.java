/*
 * Checks the gift records under the settings' items. The points are read after reaching the lobby.
 * A cancelled exchange prompt must leave them unchanged, and a confirmed one must add 30.
 * Reopening the records reloads them: the rose stays listed as exchanged, its button is disabled,
 * and it is gone from the bag. The test ends by opening all treasure boxes and expecting the
 * rewards list.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GiftRecordsTest extends StartJob {
    @Test
    public void theRosesInTheSettingsItemsGiftRecordsAreExchangedForPointsAndStayListedExchanged() throws Exception {
        reachLobby();
        // Read after reachLobby, so any points granted at login are already in the baseline.
        double points = member.points;
        phone.step("click:newGameMenu_btn_settings");
        phone.step("wait:600");
        phone.step("click:My items");
        phone.step("wait:600"); // taps closer together than the app's click guard allows are dropped
        phone.step("click:treasureTitle_btn_myGift");
        waitFor(() -> texts().contains("Rose"));
        phone.step("click:giftRecordItem_btn_changePoint");
        waitFor(() -> texts().contains("Exchange this gift for 30 points?"));
        phone.step("click:dialog_btn_left"); // not yet: nothing is exchanged
        phone.step("wait:600");
        // Points are doubles, so they are compared within 0.001.
        assertEquals(points, member.points, 0.001);
        phone.step("click:giftRecordItem_btn_changePoint");
        waitFor(() -> texts().contains("Exchange this gift for 30 points?"));
        phone.step("click:dialog_btn_right");
        waitFor(() -> texts().contains("Exchanged for 30 points"));
        phone.step("click:dialog_btn_single");
        waitFor(() -> phone.dialog() == null && texts().contains("Exchanged"));
        // The gain must match the 30 named in the prompt.
        assertEquals(points + 30, member.points, 0.001);
        phone.step("back"); // the gift records again, from the server
        phone.step("wait:600");
        phone.step("click:treasureTitle_btn_myGift");
        waitFor(() -> texts().contains("Rose") && texts().contains("Exchanged"));
        assertFalse(phone.top().findViewById(com.sgt.apk.R.id.giftRecordItem_btn_changePoint).isEnabled());
        // The exchanged rose must no longer be in the member's bag on the website side.
        assertTrue(member.bag.stream().noneMatch(item -> item.name.equals("Rose")));
        phone.step("back"); // the items' treasure boxes: open all lists what came out
        phone.step("wait:600");
        phone.step("click:treasureTitle_btn_myTreasure");
        waitFor(() -> texts().contains("Silver box"));
        phone.step("click:topbar_btn_next");
        phone.step("click:dialog_btn_right");
        waitFor(() -> texts().contains("Rewards received"));
        // Both the item name and its count must appear in the rewards list.
        assertTrue(texts().contains("Cake") && texts().contains("x2"));
    }
}
