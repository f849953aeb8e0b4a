/*
 * Checks ViewScaler.scaleViewHierarchy on a small tree holding a plain TextView and a
 * CustomButton. Each text of 20 scaled by 1.5 is expected at 30, divided by the configuration's
 * font scale, and the button's label is scaled exactly once.
 */
package sgt.o8app.ui.common;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.util.TypedValue;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewScalerTest {
    @Test
    public void eachTextInATreeIsScaledOnceButtonLabelsToo() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        TextView label = new TextView(activity);
        // Set in raw pixels. The button's setTextSize(20) uses the default unit, scaled pixels.
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20);
        CustomButton button = new CustomButton(activity);
        button.setTextSize(20);
        root.addView(label);
        root.addView(button);

        // 20 times 1.5 gives 30. If a text were scaled twice, it would read 45 instead.
        ViewScaler.scaleViewHierarchy(root, 1.5);

        float fontScale = activity.getResources().getConfiguration().fontScale;
        assertEquals(30 / fontScale, label.getTextSize(), 0.01f);
        assertEquals(30 / fontScale, button.getTextSize(), 0.01f);
    }
}
