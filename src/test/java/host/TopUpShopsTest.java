package host;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TopUpShopsTest extends StartJob {
    @Test
    public void theBanksTopUpLimitedShopAndPackagesOpenTheirPages() throws Exception {
        reachLobby();
        phone.step("click:toolBarItem_iv_icon#5");
        waitFor(() -> texts().contains("1234.50") && page().endsWith("/Bank/PointBuyType"));
        phone.step("click:Limited offers");
        waitFor(() -> page().startsWith(phone.website.baseUrl() + "/MVC/DynamicPages/MobileApp/Bank/LimitedShop?MemberID="));
        phone.step("click:Packages");
        waitFor(() -> page().endsWith("/Bank/PackageBuyOnline"));
    }

    /** The page the shown tab's web view loaded. */
    String page() {
        return PhoneHost.visible(phone.top().getWindow().getDecorView(), new ArrayList<>()).stream().filter(v -> v instanceof WebView)
                .map(v -> String.valueOf(shadowOf((WebView) v).getLastLoadedUrl())).findFirst().orElse("");
    }
}
