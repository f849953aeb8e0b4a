package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CampaignPageTest extends StartJob {
    @Test
    public void theBonusesAndTheBagsEventsShowTheWebsitesPagesAndThePageLeadsToTheBoxes() throws Exception {
        reachLobby();
        phone.step("click:toolBarBonuses_animation_view");
        waitFor(() -> shownPage().equals(phone.website.baseUrl() + "/MainFrame/Event/Hot.aspx?platform=android&productname=apk"));
        phone.step("click:toolBarItem_iv_icon#2");
        waitFor(() -> texts().contains("New rewards"));
        phone.step("click:egg_btn_ok");
        waitFor(() -> phone.dialog() == null);
        phone.step("click:Events");
        waitFor(() -> shownPage().equals(phone.website.baseUrl() + "/MainFrame/Bag/Bag.aspx?platform=android&productname=apk"));
        phone.step("page:MobileApp.webToSys_ChangePage=1");
        waitFor(() -> texts().contains("Bronze box"));
    }
}
