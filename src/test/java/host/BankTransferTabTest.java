package host;

import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BankTransferTabTest extends StartJob {
    @Test
    public void aVipMemberOpensTheBanksTransferPage() throws Exception {
        reachLobby();
        phone.step("click:toolBarItem_iv_icon#5");
        phone.step("wait:600");
        phone.step("click:Transfer");
        waitFor(() -> texts().contains("Transfer center"));
        assertNull(phone.dialog());
    }
}
