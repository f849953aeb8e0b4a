package host;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SerialNumberTest extends StartJob {
    @Test
    public void aWrongSerialIsRefusedAndGoodOnesCreditOnce() throws Exception {
        phone.serials("SN-2026-ABCD:250,GIFT-77-XY:75"); // -Dserials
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
