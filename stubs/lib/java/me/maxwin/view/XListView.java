// Stand-in for XListView (me.maxwin.view, not served by any registry): a ListView that asks its
// listener for the rows before the first (onRefresh) when pulled down past its header at the top, and
// for the next rows (onLoadMore) when its footer comes into view (scrolled to the end) or is tapped. Each request stays open until the
// caller's stopRefresh / stopLoadMore, so it is not asked twice at once.
package me.maxwin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

public class XListView extends ListView implements AbsListView.OnScrollListener {

    public interface IXListViewListener {
        void onLoadMore();

        void onRefresh();
    }

    /** Pulling below the top goes at this fraction of the finger's distance. */
    private static final float PULL_RESISTANCE = 1.8f;

    private IXListViewListener listener;
    private final FrameLayout header;
    private final ProgressBar headerSpinner;
    private final FrameLayout footer;
    private final ProgressBar footerSpinner;
    private final int refreshHeight;
    private final int footerHeight;
    private boolean pullRefreshEnabled = true;
    private boolean pullLoadEnabled;
    private boolean refreshing;
    private boolean loadingMore;
    private boolean footerAdded;
    private float lastY = -1;

    public XListView(Context context) {
        this(context, null);
    }

    public XListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public XListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        refreshHeight = dp(60);
        footerHeight = dp(48);

        header = new FrameLayout(context);
        header.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        // Only a spinner shows in this header, whereas the real XListView's header also shows a
        // hint text, an arrow and the last update time.
        headerSpinner = spinner(context);
        header.addView(headerSpinner);
        addHeaderView(header, null, false);

        footer = new FrameLayout(context);
        footer.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        footerSpinner = spinner(context);
        footer.addView(footerSpinner);
        footer.setOnClickListener(v -> startLoadMore());

        super.setOnScrollListener(this);
    }

    private ProgressBar spinner(Context context) {
        ProgressBar bar = new ProgressBar(context);
        bar.setLayoutParams(new FrameLayout.LayoutParams(dp(32), dp(32), Gravity.CENTER));
        bar.setVisibility(View.GONE);
        return bar;
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (!footerAdded) {
            footerAdded = true;
            addFooterView(footer, null, false);
        }
        super.setAdapter(adapter);
    }

    public void setXListViewListener(IXListViewListener listener) {
        this.listener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnabled = enable;
        if (!enable && !refreshing) {
            setHeight(header, 0);
        }
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoadEnabled = enable;
        setHeight(footer, enable ? footerHeight : 0);
        if (!enable) {
            loadingMore = false;
            footerSpinner.setVisibility(View.GONE);
        }
    }

    public void stopRefresh() {
        if (refreshing) {
            refreshing = false;
            headerSpinner.setVisibility(View.GONE);
            setHeight(header, 0);
        }
    }

    public void stopLoadMore() {
        if (loadingMore) {
            loadingMore = false;
            footerSpinner.setVisibility(View.GONE);
        }
    }

    private static void setHeight(View view, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params.height != height) {
            params.height = height;
            view.setLayoutParams(params);
        }
    }

    private void startRefresh() {
        refreshing = true;
        setHeight(header, refreshHeight);
        headerSpinner.setVisibility(View.VISIBLE);
        if (listener != null) {
            listener.onRefresh();
        }
    }

    private void startLoadMore() {
        if (!pullLoadEnabled || loadingMore || refreshing) {
            return;
        }
        loadingMore = true;
        footerSpinner.setVisibility(View.VISIBLE);
        if (listener != null) {
            listener.onLoadMore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (lastY < 0) {
                    lastY = ev.getRawY();
                }
                float dy = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                int pulled = header.getLayoutParams().height;
                if (pullRefreshEnabled && !refreshing && getFirstVisiblePosition() == 0 && (pulled > 0 || dy > 0)) {
                    setHeight(header, Math.max(0, (int) (pulled + dy / PULL_RESISTANCE)));
                    setSelection(0);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastY = -1;
                if (pullRefreshEnabled && !refreshing && header.getLayoutParams().height > 0) {
                    if (header.getLayoutParams().height >= refreshHeight) {
                        startRefresh();
                    } else {
                        // The header snaps back to zero height at once here, where the real
                        // XListView scrolls it back with an animation.
                        setHeight(header, 0);
                    }
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        int rows = totalItemCount - getHeaderViewsCount() - getFooterViewsCount();
        // scrolled to the end: a list that fits the screen shows its footer unscrolled and waits for a tap on it
        if (footerAdded && rows > 0 && firstVisibleItem > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
            startLoadMore();
        }
    }

    /**
     * The real XListView passes scroll callbacks on to a listener given through
     * setOnScrollListener; this stub passes on nothing.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
