/*
 * A launch must land on PreloadActivity with the account-login string among the shown texts.
 */
package host;

import static org.junit.Assert.assertTrue;

import com.sgt.apk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sgt.o8app.ui.PreloadActivity;

@RunWith(RobolectricTestRunner.class)
public class ColdStartTest extends StartJob {
    @Test
    public void coldStartShowsTheStartScreen() throws Exception {
        phone.launch();
        // Checked at once after launch, with no waitFor.
        assertTrue(phone.top() instanceof PreloadActivity);
        assertTrue(texts().contains(phone.top().getString(R.string.preload_account_login)));
    }
}
