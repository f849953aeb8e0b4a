// Stand-in for Marqueen's item factory (com.gongwen.marqueen, not served by any registry): makes
// one marquee item view for each data item.
package com.gongwen.marqueen;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public abstract class MarqueeFactory<T extends View, E> {
    protected final Context mContext;
    private final List<T> marqueeViews = new ArrayList<>();

    public MarqueeFactory(Context context) {
        mContext = context;
    }

    protected abstract T generateMarqueeItemView(E data);

    public void setData(List<E> data) {
        marqueeViews.clear();
        for (E item : data) {
            marqueeViews.add(generateMarqueeItemView(item));
        }
    }

    public List<T> getMarqueeViews() {
        return marqueeViews;
    }
}
