package host;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sgt.apk.R;

@RunWith(RobolectricTestRunner.class)
public class TopUpShopsTest extends StartJob {
    @Test
    public void theTopUpOfferLeadsToTheBanksTopUpAndItsLimitedShopAndPackagesOpenTheirPages() throws Exception {
        reachLobby();
        phone.step("click:newGameMenu_btn_settings");
        phone.step("wait:1000");
        phone.step("back"); // the lobby again: its top-up offer pops up with the website's top-up page
        waitFor(() -> phone.dialog() != null && phone.dialog().findViewById(R.id.webview_wv_view) != null
                && (phone.website.baseUrl() + "/MainFrame/Bank/Charge.aspx?platform=android&productname=apk&isActivity=-1")
                        .equals(shadowOf((WebView) phone.dialog().findViewById(R.id.webview_wv_view)).getLastLoadedUrl()));
        phone.step("page:MobileApp.webToSys_ChangePage=6"); // the page's "Top up"
        waitFor(() -> texts().contains(String.format(Locale.getDefault(), "%.2f", member.points)) && shownPage().endsWith("/Bank/PointBuyType"));
        phone.step("click:Limited offers");
        waitFor(() -> shownPage().startsWith(phone.website.baseUrl() + "/MVC/DynamicPages/MobileApp/Bank/LimitedShop?MemberID="));
        phone.step("click:Packages");
        waitFor(() -> shownPage().endsWith("/Bank/PackageBuyOnline"));
    }
}
