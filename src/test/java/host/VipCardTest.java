package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import com.sgt.apk.R;

import java.time.LocalDate;
import java.time.Month;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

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
        phone.step("wait:600"); // the app's click guard
        phone.step("click:member_vip_btn_record"); // this year's record: this month at VIP 1, the months the member did not hold a level at none
        waitFor(() -> texts().contains(String.valueOf(LocalDate.now().getYear())));
        int[] year = new int[2], tab = new int[2]; // the panel under the tabs, on the screen
        phone.top().findViewById(R.id.member_vip_tv_year).getLocationInWindow(year); phone.top().findViewById(R.id.member_vip_btn_record).getLocationInWindow(tab);
        assertTrue(year[1] >= tab[1] + phone.top().findViewById(R.id.member_vip_btn_record).getHeight() && year[1] < phone.top().getWindow().getDecorView().getHeight());
        List<Integer> levels = new ArrayList<>();
        for (Month month : Month.values()) {
            String id = "member_vip_iv_history_" + month.getDisplayName(TextStyle.SHORT, Locale.ENGLISH).toLowerCase(Locale.ENGLISH);
            View icon = phone.top().findViewById(phone.top().getResources().getIdentifier(id, "id", phone.top().getPackageName()));
            levels.add(shown(id) == 0 || icon.getBackground() == null ? 0 : shadowOf(icon.getBackground()).getCreatedFromResId());
        }
        assertEquals(R.drawable.vip_1, (int) levels.set(LocalDate.now().getMonthValue() - 1, 0));
        assertEquals(List.of(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0), levels);
        phone.step("wait:600");
        phone.step("click:member_vip_btn_requirement"); // NEEDS: the row of level cards, the member's marked
        assertNotNull(((ImageView) phone.top().findViewById(R.id.member_card_description_iv_card_silver)).getDrawable());
        phone.step("wait:600");
        phone.step("click:member_vip_iv_upgradeInfo");
        waitFor(() -> texts().contains("The spin track counts the points you play: ten times the next level's stored points."));
    }
}
