/*
 * Walks the lobby's web pages. The bonuses animation opens the Hot event page, and a page call
 * opening another site's address sends it out to the browser with no app dialog. The bag tab's
 * reward dialog is closed, and the Events tab's Bag page changes page to the boxes. The weekly
 * ranking opens in the app's web dialog, and its outside link also leaves the app.
 */
package host;

import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CampaignPageTest extends StartJob {
    @Test
    public void theBonusesAndTheBagsEventsShowTheWebsitesPagesAndThePageLeadsToTheBoxes() throws Exception {
        reachLobby();
        phone.step("click:toolBarBonuses_animation_view");
        // Both site pages carry the query platform=android&productname=apk.
        waitFor(() -> shownPage().equals(phone.website.baseUrl() + "/MainFrame/Event/Hot.aspx?platform=android&productname=apk"));
        phone.step("wait:600"); // the page's click guard
        phone.step("page:MobileApp.webToSys_OpenWebView=|http://elsewhere.example/event"); // the page opens another site's page
        // The link is found among phone.outside's entries by comparing their data with the
        // address.
        waitFor(() -> phone.outside.stream().anyMatch(i -> "http://elsewhere.example/event".equals(String.valueOf(i.getData()))));
        assertNull(phone.dialog()); // in the browser, not in the app's web dialog
        phone.step("click:toolBarItem_iv_icon#2");
        waitFor(() -> texts().contains("New rewards"));
        phone.step("click:egg_btn_ok");
        waitFor(() -> phone.dialog() == null);
        phone.step("click:Events");
        waitFor(() -> shownPage().equals(phone.website.baseUrl() + "/MainFrame/Bag/Bag.aspx?platform=android&productname=apk"));
        // The page switches itself to page 1, whose list includes the bronze box.
        phone.step("page:MobileApp.webToSys_ChangePage=1");
        waitFor(() -> texts().contains("Bronze box"));
        phone.step("click:toolBarItem_iv_icon#3");
        phone.step("wait:600");
        phone.step("click:game_menu_jp_right_btn"); // the lobby's weekly ranking, in the app's web dialog
        // The ranking shows in a dialog, unlike the outside links above.
        waitFor(() -> phone.dialog() != null);
        phone.step("page:MobileApp.webToSys_OpenWebView=|http://elsewhere.example/rank");
        waitFor(() -> phone.outside.stream().anyMatch(i -> "http://elsewhere.example/rank".equals(String.valueOf(i.getData()))));
    }
}
