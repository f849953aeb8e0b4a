package host;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest extends StartJob {
    @Test
    public void aSubscribingMemberSeesThisPeriodsRewardsAndTheNext() throws Exception {
        phone.subscribe(member, java.time.LocalDate.now().minusDays(8).toString()); // -Dsubscribed: in its second week
        reachLobby();
        openBank("Subscription");
        waitFor(() -> texts().contains("Reward subscription") && texts().contains("Cake"));
        assertTrue(member.bag.stream().filter(item -> item.from.equals("Subscription")).count() == 2);
        phone.step("click:iv_info_next");
        waitFor(() -> phone.dialog() != null && texts().contains("Rose"));
    }
}
