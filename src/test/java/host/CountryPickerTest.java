/*
 * Opens registration from the start screen and picks countries. Hong Kong sets +852, then Malaysia
 * replaces it with +60. Backing out of a third pick leaves +60 in place.
 */
package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sgt.o8app.ui.PreloadActivity;
import sgt.o8app.ui.login.RegisterActivity;

@RunWith(RobolectricTestRunner.class)
public class CountryPickerTest extends StartJob {
    @Test
    public void theRegisterPagesCountryCodeComesFromThePicker() throws Exception {
        phone.launch();
        // Waits until the start screen is up with no dialog over it before tapping register.
        waitFor(() -> phone.top() instanceof PreloadActivity && phone.dialog() == null);
        phone.step("click:btnRegister");
        phone.step("click:register_btn_chooseCountry");
        phone.step("click:Hong Kong");
        waitFor(() -> phone.top() instanceof RegisterActivity && texts().contains("+852"));
        // Pauses keep the next tap from being dropped by the click guard.
        phone.step("wait:600");
        phone.step("click:register_btn_chooseCountry");
        phone.step("click:Malaysia");
        waitFor(() -> texts().contains("+60"));
        phone.step("wait:600");
        phone.step("click:register_btn_chooseCountry");
        phone.step("back"); // changed her mind: the choice stays
        waitFor(() -> phone.top() instanceof RegisterActivity && texts().contains("+60"));
    }
}
