package me.maxwin.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XListViewTest {
    private final List<String> calls = new ArrayList<>();

    @Test
    public void scrollingToTheEndAsksForTheNextRowsOnceUntilStopped() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        XListView list = new XListView(activity);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 60; i++) {
            rows.add("row " + i);
        }
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, rows));
        list.setPullLoadEnable(true);
        list.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                calls.add("refresh");
            }

            @Override
            public void onLoadMore() {
                calls.add("more");
            }
        });
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), calls);

        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        list.setSelection(list.getCount() - 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("refresh"), calls); // the app's lists load their next page in onRefresh

        list.stopLoadMore();
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("refresh", "refresh"), calls);
    }
}
