package host;

import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import com.sgt.apk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest extends StartJob {
    @Test
    public void aSubscribingMemberSeesThisPeriodsRewardsTheNextAndTheDescription() throws Exception {
        phone.subscribe(member, java.time.LocalDate.now().minusDays(8).toString()); // -Dsubscribed: in its second week
        reachLobby();
        openBank("Subscription");
        waitFor(() -> texts().contains("Reward subscription") && texts().contains("Cake"));
        assertTrue(member.bag.stream().filter(item -> item.from.equals("Subscription")).count() == 2);
        phone.step("click:iv_info_next");
        waitFor(() -> phone.dialog() != null && texts().contains("Rose"));
        phone.step("back");
        waitFor(() -> phone.dialog() == null);
        phone.step("wait:600");
        phone.step("click:iv_info_fun"); // the description: the site's picture of it
        waitFor(() -> phone.dialog() != null && ((ImageView) phone.dialog().findViewById(R.id.iv_content)).getDrawable() != null);
    }
}
