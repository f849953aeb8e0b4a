package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;

@RunWith(RobolectricTestRunner.class)
public class TopUpShopsTest extends StartJob {
    @Test
    public void theBanksTopUpLimitedShopAndPackagesOpenTheirPages() throws Exception {
        reachLobby();
        phone.step("click:toolBarItem_iv_icon#5");
        waitFor(() -> texts().contains("1234.50") && shownPage().endsWith("/Bank/PointBuyType"));
        phone.step("page:MobileApp.storeSuccess"); // the page's script after a top-up: the app asks the website for the recharge state
        waitFor(() -> ModelHelper.getInt(GlobalModel.GameFields.REMIND_MODE) == 1); // the website's Status: points were credited (the VIP supply)
        phone.step("click:Limited offers");
        waitFor(() -> shownPage().startsWith(phone.website.baseUrl() + "/MVC/DynamicPages/MobileApp/Bank/LimitedShop?MemberID="));
        phone.step("click:Packages");
        waitFor(() -> shownPage().endsWith("/Bank/PackageBuyOnline"));
    }
}
