package host;

import static org.junit.Assert.assertNotNull;

import android.widget.ImageView;

import com.sgt.apk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VipCardTest extends StartJob {
    @Test
    public void theVipCardsTracksFollowWhatTheMemberBoughtAndBetAndItExplainsTheSpinTrack() throws Exception {
        phone.serials("VIP-2026-0250:250"); // -Dserials
        reachLobby();
        openBank("Serial number");
        waitFor(() -> texts().contains("Serial card"));
        phone.step("click:Serial card");
        waitFor(() -> phone.dialog() == null);
        phone.step("type:purchaseSerial_et_serial=VIP-2026-0250");
        phone.step("wait:600"); // the app's click guard
        phone.step("click:purchaseSerial_btn_submit");
        waitFor(() -> texts().contains("Purchase completed: 250 points added."));
        phone.step("click:dialog_btn_single");
        phone.step("back"); // to the bank
        phone.step("wait:600");
        phone.step("click:toolBarItem_iv_icon#3"); // the games
        phone.step("wait:600");
        playSlotRound(); // a round of 100 points, won: the welcome rounds bet 170
        phone.step("click:newGameMenu_iv_headIcon");
        waitFor(() -> texts().contains("VIP"));
        phone.step("click:VIP");
        waitFor(() -> texts().contains("270 / 20000")); // the points bet
        waitFor(() -> texts().contains("250 / 2000")); // bought: the serial card, whatever the round won
        phone.step("wait:600");
        phone.step("click:member_vip_btn_requirement"); // NEEDS: the row of level cards, the member's marked
        assertNotNull(((ImageView) phone.top().findViewById(R.id.member_card_description_iv_card_silver)).getDrawable());
        phone.step("wait:600");
        phone.step("click:member_vip_iv_upgradeInfo");
        waitFor(() -> texts().contains("The spin track counts the points you play: ten times the next level's stored points."));
    }
}
