package host;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.sgt.apk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sgt.o8app.ui.NewMainActivity;
import sgt.o8app.ui.PreloadActivity;
import sgt.o8app.ui.member.MemberPortfolioActivity;

@RunWith(RobolectricTestRunner.class)
public class SerialNumberTest extends StartJob {
    @Test
    public void aWrongSerialIsRefusedAndGoodOnesCreditOnce() throws Exception {
        phone.serials("SN-2026-ABCD:250,GIFT-77-XY:75,VIP2-FILL-01:1700"); // -Dserials
        reachLobby();
        double points = member.points;
        openBank("Serial number");
        waitFor(() -> texts().contains("Serial card"));
        phone.step("click:Serial card");
        redeem("WRONG-0001", "No such serial");
        redeem("SN-2026-ABCD", "Purchase completed: 250 points added.");
        redeem("GIFT-77-XY", "Purchase completed: 75 points added.");
        redeem("SN-2026-ABCD", "This serial has been used");
        assertEquals(points + 325, member.points, 0.001);
        // 2025 points bought fill the VIP card's track to level 2 ((1 + 1) x 1000): the website tells the phone of the new card
        redeem("VIP2-FILL-01", "Purchase completed: 1700 points added.");
        phone.step("back");
        phone.step("later:1"); // the next heartbeat comes on the bank tab: the lobby keeps the card's name for the game tab
        phone.step("click:toolBarItem_iv_icon#3");
        phone.step("wait:600");
        phone.step("click:newGameMenu_iv_headIcon"); // the member page, and back to the game tab, which asks as it resumes
        waitFor(() -> phone.top() instanceof MemberPortfolioActivity);
        phone.step("back");
        String upgraded = "Your membership card was upgraded to VIP 2!";
        phone.step("wait:1500");
        if (!texts().contains(upgraded)) {
            phone.step("back"); // the top-up offer the lobby pops over it on its return
        }
        waitFor(() -> texts().contains(upgraded));
        phone.step("click:dialog_btn_right"); // log in again
        waitFor(() -> phone.top() instanceof PreloadActivity && phone.dialog() == null);
        logIn("erin001", "secret1");
        waitFor(() -> phone.top() instanceof NewMainActivity);
        closeStartUpDialogs();
        ImageView badge = phone.top().findViewById(R.id.newGameMenu_iv_vip);
        assertEquals(R.drawable.vip_2, shadowOf(badge.getDrawable()).getCreatedFromResId());
    }

    void redeem(String serial, String answer) throws Exception {
        waitFor(() -> phone.dialog() == null);
        phone.step("type:purchaseSerial_et_serial=" + serial);
        phone.step("wait:600"); // the app's click guard
        phone.step("click:purchaseSerial_btn_submit");
        waitFor(() -> texts().contains(answer));
        phone.step("click:dialog_btn_single");
    }
}
