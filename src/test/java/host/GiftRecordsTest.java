package host;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GiftRecordsTest extends StartJob {
    @Test
    public void theRosesInTheSettingsItemsGiftRecordsAreExchangedForPoints() throws Exception {
        reachLobby();
        phone.step("click:newGameMenu_btn_settings");
        phone.step("wait:600");
        phone.step("click:My items");
        phone.step("wait:600"); // taps closer together than the app's click guard allows are dropped
        phone.step("click:treasureTitle_btn_myGift");
        waitFor(() -> texts().contains("Rose"));
        phone.step("click:giftRecordItem_btn_changePoint");
        waitFor(() -> texts().contains("Exchange this gift for 30 points?"));
        phone.step("click:dialog_btn_right");
        waitFor(() -> texts().contains("Exchanged for 30 points"));
        assertTrue(member.bag.stream().noneMatch(item -> item.name.equals("Rose")));
    }
}
