package sgt.o8app.customUI;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** The game menu tab's fold-out part: shown while expanded, gone while folded. */
public class InsideMenuLayout extends FrameLayout {

    private boolean expanded;

    public InsideMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
    }

    /** Folds out or in; returns whether it is expanded now. */
    public boolean toggleExpanded() {
        expanded = !expanded;
        setVisibility(expanded ? VISIBLE : GONE);
        return expanded;
    }
}
