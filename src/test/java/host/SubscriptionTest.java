package host;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;

import com.sgt.apk.R;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest extends StartJob {
    @Test
    public void aSubscribingMemberSeesThisPeriodsRewardsTheNextAndTheDescription() throws Exception {
        phone.subscribe(member, java.time.LocalDate.now().minusDays(8).toString()); // -Dsubscribed: in its second week
        reachLobby();
        phone.step("click:toolBarItem_iv_icon#2"); // the bag's welcome items seen: its tab's dot goes
        waitFor(() -> texts().contains("New rewards"));
        phone.step("click:egg_btn_ok");
        waitFor(() -> !bagDot());
        openBank("Subscription");
        waitFor(() -> texts().contains("Reward subscription") && texts().contains("Cake"));
        assertTrue(member.bag.stream().filter(item -> item.from.equals("Subscription")).count() == 2);
        phone.step("later:1"); // the website's next heartbeat: the rewards reached the bag, whose tab gets its dot
        waitFor(this::bagDot);
        phone.step("click:iv_info_next");
        waitFor(() -> phone.dialog() != null && texts().contains("Rose"));
        phone.step("back");
        waitFor(() -> phone.dialog() == null);
        phone.step("wait:600");
        phone.step("click:iv_info_fun"); // the description: the site's picture of it
        waitFor(() -> phone.dialog() != null && ((ImageView) phone.dialog().findViewById(R.id.iv_content)).getDrawable() != null);
    }

    /** The lobby's bag tab (the tab bar's second icon, as the finger finds it) shows its dot. */
    boolean bagDot() {
        View bag = (View) PhoneHost.visible(phone.top().getWindow().getDecorView(), new ArrayList<>()).stream()
                .filter(v -> v.getId() == R.id.toolBarItem_iv_icon).skip(1).findFirst().get().getParent();
        return bag.findViewById(R.id.toolBarItem_iv_hint).getVisibility() == View.VISIBLE;
    }
}
