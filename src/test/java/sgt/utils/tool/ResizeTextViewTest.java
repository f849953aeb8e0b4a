/*
 * Checks that ResizeTextView shrinks its text until a long string fits the 200-pixel width, and
 * that it returns to the set 30-pixel size when short text replaces it.
 */
package sgt.utils.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResizeTextViewTest {
    @Test
    public void longTextShrinksToTheWidthAndShortTextGetsTheFullSizeBack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ResizeTextView view = new ResizeTextView(activity);
        view.setLayoutParams(new ViewGroup.LayoutParams(200, 60));
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30);
        // An exact measure and layout give the view its 200 by 60 box before any text is set, so
        // each setText has a fixed width to fit into.
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 200, 60);

        view.setText("1,234,567,890,123 points");
        assertTrue(view.getTextSize() < 30);
        assertTrue(view.getPaint().measureText(view.getText().toString()) <= 200);

        view.setText("12");
        assertEquals(30f, view.getTextSize(), 0.01f);
    }
}
