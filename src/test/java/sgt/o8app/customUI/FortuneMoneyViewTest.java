/*
 * Builds a FortuneMoneyView over the shared FortuneState twice and checks which of its money text,
 * icons, red dot and countdown are visible each time. The first view sees a fortune with status 1,
 * amount 1234 and an hour left. The second sees a fresh info object with only its default fields.
 */
package sgt.o8app.customUI;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import api.FortuneMoneyInfoParser;
import com.sgt.apk.R;
import sgt.o8app.main.FortuneState;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;

/** The bank's fortune money view shows the fortune state the lobby read last. */
@RunWith(RobolectricTestRunner.class)
public class FortuneMoneyViewTest {

    @Test
    public void aRunningFortuneShowsItsMoneyCountdownAndBadge() {
        ModelHelper.init(RuntimeEnvironment.getApplication());
        // The model is initialised and given the current time as the website timestamp before
        // either view is built.
        ModelHelper.setString(GlobalModel.Website.TIME_STAMP, String.valueOf(System.currentTimeMillis()));
        FortuneMoneyInfoParser.FortuneMoneyInfo info = new FortuneMoneyInfoParser.FortuneMoneyInfo();
        info.status = 1;
        info.amount = 1234;
        info.remainingSeconds = 3600;
        FortuneState.getInstance().setFortuneMoneyInfo(info);

        FortuneMoneyView view = new FortuneMoneyView(RuntimeEnvironment.getApplication(), null);
        // The amount 1234 reads as 1,234, so the view groups thousands with a comma.
        assertEquals("1,234", ((TextView) view.findViewById(R.id.money)).getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.fortuneIcon).getVisibility());
        assertEquals(View.INVISIBLE, view.findViewById(R.id.fortuneIconImg).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.red_point).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.time).getVisibility());

        info = new FortuneMoneyInfoParser.FortuneMoneyInfo();
        // A fresh info object with only default fields replaces the running fortune, and a second
        // view is built to read it.
        FortuneState.getInstance().setFortuneMoneyInfo(info);
        view = new FortuneMoneyView(RuntimeEnvironment.getApplication(), null);
        assertEquals(View.VISIBLE, view.findViewById(R.id.fortuneIconImg).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.red_point).getVisibility());
        assertEquals(View.INVISIBLE, view.findViewById(R.id.time).getVisibility());
    }
}
