// Stand-in (com.fortysevendeg.swipelistview, not served by any registry): what a list whose rows
// swipe open offers its screens, shared by SwipeListView and SwipeExpandableListView.
package com.fortysevendeg.swipelistview;

public interface SwipeRows {

    interface OnClosedCallback {
        void onDone();
    }

    /** Slides the open row back; callback runs once it is closed (at once when none is open). */
    void closeOpenedItems(OnClosedCallback callback);
}
