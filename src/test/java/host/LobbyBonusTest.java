package host;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.sgt.apk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sgt.o8app.main.VipFlags;
import sgt.o8app.ui.NewMainActivity;
import sgt.o8app.ui.PreloadActivity;

@RunWith(RobolectricTestRunner.class)
public class LobbyBonusTest extends StartJob {
    @Test
    public void theLobbyShowsTheVipChangeAndClaimsTheBonusesDue() throws Exception {
        member.eventFlags = VipFlags.VIP_LEVEL_CHANGED | VipFlags.MINUTE_BONUS | VipFlags.DAILY_BONUS;
        phone.launch();
        waitFor(() -> phone.top() instanceof PreloadActivity && phone.dialog() == null);
        logIn("erin001", "secret1");
        waitFor(() -> phone.top() instanceof NewMainActivity);
        // the VIP change dialog claims its flag as it opens (the lobby, started again, may come back over it)
        waitFor(() -> member.eventFlags == 0);
        for (long flag : new long[] {VipFlags.VIP_LEVEL_CHANGED, VipFlags.MINUTE_BONUS, VipFlags.DAILY_BONUS}) {
            assertTrue(member.passbook.stream().anyMatch(e -> e.memo.equals("Event bonus " + flag)));
        }
        // the lobby shows the points the three bonuses of 100 brought
        waitFor(() -> "1,534.50".equals(((TextView) phone.top().findViewById(R.id.newGameMenu_tv_point)).getText().toString()));
    }
}
