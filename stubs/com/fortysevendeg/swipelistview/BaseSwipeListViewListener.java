// Stand-in for the swipe list library's BaseSwipeListViewListener (com.fortysevendeg.swipelistview.BaseSwipeListViewListener):
// the events of a SwipeListView. Each method does nothing by default; users override the ones they want.
package com.fortysevendeg.swipelistview;

public class BaseSwipeListViewListener {

    /** The front view of the row at position was clicked. */
    public void onClickFrontView(int position) {
    }

    /** The back view (shown while the row is open) of the row at position was clicked. */
    public void onClickBackView(int position) {
    }

    /** The row at position closed; fromRight tells that it had been open towards the right. */
    public void onClosed(int position, boolean fromRight) {
    }

    /** The rows at these positions, highest first, were dismissed; the adapter should drop them. */
    public void onDismiss(int[] reverseSortedPositions) {
    }
}
