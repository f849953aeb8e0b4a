/*
 * Checks how FloatAdapter.bindItem fills a floating button's info line from entries produced by
 * FloatButtonInfoParser. A button with an end time and texts gets a countdown view plus one view
 * per text in the marquee, and the badge is hidden. A button with nothing to show hides both the
 * marquee and the badge. The adapter is built over an empty list, so the tests call bindItem
 * directly on views they create themselves.
 */
package sgt.o8app.ui.op.floatBtn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import api.FloatButtonInfoParser;
import com.sgt.apk.R;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;

/** The floating button's info line: what the website's button entry puts in the marquee and when the badge shows instead. */
@RunWith(RobolectricTestRunner.class)
public class FloatAdapterTest {
    private ImageView icon;
    private ImageView badge;
    private AlphaMarqueeView marquee;
    /**
     * Empty list, because only bindItem is exercised, on views passed in directly.
     */
    private final FloatAdapter adapter = new FloatAdapter(Collections.<FloatButtonInfoParser.FloatButton>emptyList());

    @Before
    public void setUp() {
        ModelHelper.init(RuntimeEnvironment.getApplication());
        // Fixes the stored time offset at "0" before any binding reads it.
        ModelHelper.setString(GlobalModel.Website.TIME_OFFSET, "0");
        icon = new ImageView(RuntimeEnvironment.getApplication());
        badge = new ImageView(RuntimeEnvironment.getApplication());
        marquee = new AlphaMarqueeView(RuntimeEnvironment.getApplication());
    }

    @Test
    public void aButtonWithTimeAndTextsFlipsThemAfterTheCountdown() throws Exception {
        // The end time, in seconds, is 5400 seconds (90 minutes) from now.
        long end = System.currentTimeMillis() / 1000 + 5400;
        FloatButtonInfoParser.FloatButtonData data = new FloatButtonInfoParser.FloatButtonData();
        // Runs the JSON through the real parser, as if it came from the website, with one button
        // that has two texts and an end time.
        FloatButtonInfoParser.parse(new JSONObject().put("Code", 1).put("Buttons", new org.json.JSONArray().put(
                new JSONObject().put("ID", 1).put("ImageUrl", "").put("Texts", new org.json.JSONArray().put("Win").put("Bonus"))
                        .put("EndTime", end))), data);
        FloatButtonInfoParser.FloatButton button = data.buttons.get(0);
        // The entry carries no progress field, and the parsed button is expected to hold -1.
        assertEquals(-1, button.progress);

        adapter.bindItem(icon, badge, marquee, button, FloatAdapter.Payload.ALL);
        assertEquals(View.VISIBLE, marquee.getVisibility());
        assertEquals(View.GONE, badge.getVisibility());
        // Three children: the countdown first, then "Win" and "Bonus".
        assertEquals(3, marquee.getChildCount());
        assertEquals(AlphaMarqueeView.Tag.TIME, marquee.getChildAt(0).getTag());
        String left = ((TextView) marquee.getChildAt(0).findViewById(R.id.tv_time)).getText().toString();
        // 5400 seconds is 01:30. If a second ticks between computing the end time and binding, the
        // countdown reads 01:29.
        assertTrue(left, left.equals("01:30") || left.equals("01:29"));
        assertEquals("Win", ((TextView) marquee.getChildAt(1)).getText().toString());

        adapter.bindItem(icon, badge, marquee, button, FloatAdapter.Payload.MARQUEE);
        // Binding again with only the MARQUEE payload moves the marquee from child 0 to child 1.
        assertEquals(1, marquee.getDisplayedChild());
    }

    @Test
    public void aButtonWithNothingToTellHidesTheInfoLine() {
        // A newly constructed button has no texts and no end time.
        FloatButtonInfoParser.FloatButton button = new FloatButtonInfoParser.FloatButton();
        adapter.bindItem(icon, badge, marquee, button, FloatAdapter.Payload.ALL);
        assertEquals(View.GONE, marquee.getVisibility());
        assertEquals(View.GONE, badge.getVisibility());
    }
}
