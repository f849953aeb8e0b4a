/*
 * Ships a rose to a chosen address. From the rewards on the second toolbar icon, the test opens
 * the Gifts list and starts the first card's exchange. It fills in name and phone, shows that
 * sending without an address does not move on, then picks an address and sends. It checks the
 * confirmation text, a rose count of 2 in the bag, and the typed name on the newest inbox entry.
 */
package host;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sgt.o8app.ui.settings.AddressActivity;
import sgt.o8app.ui.settings.GiftRecordExchangeActivity;

@RunWith(RobolectricTestRunner.class)
public class GiftShippingTest extends StartJob {
    @Test
    public void aRoseIsShippedToTheAddressChosen() throws Exception {
        reachLobby();
        phone.step("click:toolBarItem_iv_icon#2");
        waitFor(() -> texts().contains("New rewards"));
        phone.step("click:egg_btn_ok");
        phone.step("wait:600");
        phone.step("click:Gifts");
        waitFor(() -> texts().contains("Rose") && texts().contains("Ship only")); // a card's greyed button says why
        phone.step("click:giftRecordItem_btn_exchange#1");
        waitFor(() -> phone.top() instanceof GiftRecordExchangeActivity);
        phone.step("type:giftRecordExchange_et_name=Zed Lin");
        phone.step("type:giftRecordExchange_et_phone=0912345678");
        // Without an address the next button must not leave the screen, so the following click
        // still finds the address row.
        phone.step("click:topbar_btn_next"); // no address yet: sending is off
        phone.step("click:giftRecordExchange_ll_address");
        waitFor(() -> phone.top() instanceof AddressActivity && texts().contains("106"));
        phone.step("type:addressInput_et_address=5 Harbour Road");
        phone.step("click:topbar_btn_next");
        // The shown address joins city, district and street with no separators.
        waitFor(() -> texts().contains("TaipeiDaan5 Harbour Road")); // the address, picked last, makes it complete
        phone.step("click:topbar_btn_next");
        waitFor(() -> texts().contains("Rose will be shipped to TaipeiDaan5 Harbour Road"));
        // After shipping, the bag's rose entry must hold a count of 2.
        assertEquals(2, member.bag.stream().filter(item -> item.name.equals("Rose")).findFirst().get().count);
        // The newest inbox entry is the shipping request, carrying the recipient's name.
        assertEquals("Zed Lin", phone.website.state().inbox.get(phone.website.state().inbox.size() - 1).get("Name"));
    }
}
