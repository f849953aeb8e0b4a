/*
 * Opens the bank's serial-number store page in a web view and has the page ask the app for a
 * purchase. It then reads the JavaScript the app evaluates back into that page.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sgt.apk.R;
import sgt.o8app.ui.common.WebViewActivity;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest extends StartJob {
    @Test
    public void aStorePagesPurchaseGoesToTheStoreAndTheUnpaidAnswerBackToThePage() throws Exception {
        reachLobby();
        // Read before the purchase, so the last assert can show the member's points did not move.
        double points = member.points;
        openBank("Serial number");
        waitFor(() -> texts().contains("MyCard"));
        phone.step("click:MyCard");
        waitFor(() -> phone.top() instanceof WebViewActivity);
        phone.step("page:MobileApp.webToSys_Purchase={\"SkuID\":\"points_100\",\"Data\":\"order-7\"}");
        WebView page = phone.top().findViewById(R.id.webview_wv_view);
        waitFor(() -> phone.top() instanceof WebViewActivity && shadowOf(page).getLastEvaluatedJavascript() != null);
        // The page's Data value order-7 comes back as the last argument.
        assertEquals("javascript:window.sysToWeb_PurchaseLimit('0','','order-7')", shadowOf(page).getLastEvaluatedJavascript());
        assertEquals(points, member.points, 0.001);
    }
}
