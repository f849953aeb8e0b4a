/*
 * Exercises AppUtils' purchase path through BillingClient's test hook. Setup is started and the
 * main looper idled so its callback runs. Then buy launches a purchase and returns what the
 * callback delivered. Each of three cases must come back unpaid: no test purchase, a purchase of
 * another product, and the purchase after a paid one. Only a purchase whose productId matches the
 * sku pays.
 */
package app.util2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The purchase path over the billing client: nothing is paid unless the store says so. */
@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    /**
     * Clearing the test purchase and releasing AppUtils keep a stored purchase or instance from
     * reaching the next test.
     */
    @After
    public void tearDown() {
        BillingClient.setTestPurchase(null);
        AppUtils.release();
    }

    @Test
    public void purchaseIsPaidOnlyWhenTheStoreAnswersWithIt() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppUtils.init(activity);
        final Object[] setup = new Object[1];
        AppUtils.getInstance().startSetup((success, message) -> setup[0] = success);
        // The result is posted to the main looper; without idling it, setup[0] would still be null
        // at the assert.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.TRUE, setup[0]);

        Object[] unpaid = buy(activity, "points_100");
        assertFalse((Boolean) unpaid[0]);
        assertNull(unpaid[1]);

        // A purchase of another product does not pay for this one.
        BillingClient.setTestPurchase(new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"points_500\"}", "sig"));
        assertFalse((Boolean) buy(activity, "points_100")[0]);

        BillingClient.setTestPurchase(new Purchase("{\"orderId\":\"GPA.2\",\"productId\":\"points_100\"}", "sig"));
        Object[] paid = buy(activity, "points_100");
        assertTrue((Boolean) paid[0]);
        assertEquals("GPA.2", ((Purchase) paid[1]).getOrderId());
        // The next purchase is unpaid again.
        assertFalse((Boolean) buy(activity, "points_100")[0]);
    }

    /**
     * Slot 0 takes the success flag and slot 1 the Purchase. An array is used because the lambda
     * can only write through an effectively final holder. Slot 1 stays null when no purchase is
     * delivered.
     */
    private static Object[] buy(Activity activity, String sku) {
        final Object[] answer = new Object[2];
        AppUtils.getInstance().launchPurchase(activity, sku, (success, message, purchase) -> {
            answer[0] = success;
            answer[1] = purchase;
        });
        // The purchase callback, like setup's, runs only once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        return answer;
    }
}
