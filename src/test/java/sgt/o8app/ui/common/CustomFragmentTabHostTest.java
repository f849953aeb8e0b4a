/*
 * Checks that CustomFragmentTabHost keeps a tab's fragment when another tab is selected. The
 * fragment is hidden, not destroyed, and shown again later. The test builds the child views a
 * TabHost needs by hand, plus a separate container for the pages. It then types into the first
 * page and switches tabs back and forth. It checks visibility, that the fragment is the same
 * instance, and that the typed text survived.
 */
package sgt.o8app.ui.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabWidget;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomFragmentTabHostTest {
    /**
     * Public and static so the fragment manager can create it by reflection. Its view is an
     * EditText, so typed text shows whether the same view came back.
     */
    public static class PageFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The view is an editable text field, so text typed into it is part of the view's own
            // state.
            return new EditText(inflater.getContext());
        }
    }

    @Test
    public void leavingATabHidesItsFragmentAndComingBackShowsTheSameOne() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // TabHost looks up android.R.id.tabs and android.R.id.tabcontent among its children, so
        // both are given those ids. The fragments go into the third frame, which has a generated
        // id.
        CustomFragmentTabHost tabHost = new CustomFragmentTabHost(activity);
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        TabWidget tabs = new TabWidget(activity);
        tabs.setId(android.R.id.tabs);
        FrameLayout tabContent = new FrameLayout(activity);
        tabContent.setId(android.R.id.tabcontent);
        FrameLayout pages = new FrameLayout(activity);
        pages.setId(View.generateViewId());
        column.addView(tabs);
        column.addView(tabContent);
        column.addView(pages);
        tabHost.addView(column);

        // The pages frame's id is the container the fragments are added to.
        tabHost.setup(activity, activity.getSupportFragmentManager(), pages.getId());
        tabHost.addTab(tabHost.newTabSpec("one").setIndicator(new View(activity)), PageFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec("two").setIndicator(new View(activity)), PageFragment.class, null);
        activity.setContentView(tabHost);
        // Running the main looper carries out the fragment transactions queued by the tab changes.
        shadowOf(Looper.getMainLooper()).idle();

        // Fragments are found by the tags given to their tab specs.
        Fragment first = activity.getSupportFragmentManager().findFragmentByTag("one");
        ((EditText) first.getView()).setText("typed");
        tabHost.setCurrentTab(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Still added but hidden: leaving a tab hides its fragment instead of removing it.
        assertTrue(first.isAdded());
        assertTrue(first.isHidden());
        assertFalse(activity.getSupportFragmentManager().findFragmentByTag("two").isHidden());

        tabHost.setCurrentTab(0);
        shadowOf(Looper.getMainLooper()).idle();
        // The same instance, not a new one, is found under "one" after coming back.
        assertSame(first, activity.getSupportFragmentManager().findFragmentByTag("one"));
        assertFalse(first.isHidden());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("two").isHidden());
        // The text typed before switching is still there, so the fragment's view was kept.
        assertTrue(((EditText) first.getView()).getText().toString().equals("typed"));
    }
}
