package host;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sgt.o8app.main.VipFlags;
import sgt.o8app.ui.NewMainActivity;
import sgt.o8app.ui.PreloadActivity;
import sgt.o8app.ui.teach.VipLevelChangeDialog;

@RunWith(RobolectricTestRunner.class)
public class LobbyBonusTest extends StartJob {
    @Test
    public void theLobbyShowsTheVipChangeAndClaimsTheBonusesDue() throws Exception {
        member.eventFlags = VipFlags.VIP_LEVEL_CHANGED | VipFlags.MINUTE_BONUS;
        phone.launch();
        waitFor(() -> phone.top() instanceof PreloadActivity && phone.dialog() == null);
        logIn("erin001", "secret1");
        waitFor(() -> phone.top() instanceof VipLevelChangeDialog && texts().contains("Your VIP level changed (1)."));
        waitFor(() -> phone.top() instanceof NewMainActivity);
        closeStartUpDialogs();
        waitFor(() -> member.eventFlags == 0);
        assertTrue(member.passbook.stream().anyMatch(e -> e.memo.equals("Event bonus " + VipFlags.MINUTE_BONUS)));
    }
}
