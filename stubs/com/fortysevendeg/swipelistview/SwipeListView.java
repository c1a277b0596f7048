// Stand-in for the swipe list library's SwipeListView (com.fortysevendeg.swipelistview.SwipeListView): a ListView whose
// rows hold a back view under a front view. A sideways drag on a row slides its front view and, let go past half
// way, leaves the row open with the back view showing; a click on either view is reported with the row's position.
// Rows are found by the ids in the swipeFrontView/swipeBackView attributes (app attributes, declared by the app),
// else the ids swipelist_frontview/swipelist_backview. swipeOffsetLeft/swipeOffsetRight are how much of the front
// view stays in sight when the row is open towards the left/right.
package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.Checkable;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public class SwipeListView extends ListView {

    private int frontViewId;
    private int backViewId;
    private float offsetLeft;
    private final long animationTime;
    private final int touchSlop;
    private BaseSwipeListViewListener swipeListViewListener;
    private ListAdapter observedAdapter;

    /** Open rows by adapter position: -1 open towards the left, 1 towards the right. */
    private final SparseIntArray opened = new SparseIntArray();
    /** Front views and rows whose animation is running; layout leaves their translation alone. */
    private final Set<View> animating = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());

    private View downFrontView;
    private int downPosition = INVALID_POSITION;
    private float downX;
    private float downY;
    private float downTranslation;
    private boolean swiping;
    private boolean scrolling;

    /** Set on the front and the back view of every row; tells which one was clicked. */
    private final OnClickListener rowClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = adapterPosition(v);
            if (swipeListViewListener == null || position == INVALID_POSITION) {
                return;
            }
            if (v.getId() == frontViewId) {
                swipeListViewListener.onClickFrontView(position);
            } else {
                swipeListViewListener.onClickBackView(position);
            }
        }
    };

    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            int count = observedAdapter.getCount();
            for (int i = opened.size() - 1; i >= 0; i--) {
                if (opened.keyAt(i) >= count) {
                    opened.removeAt(i);
                }
            }
        }

        @Override
        public void onInvalidated() {
            opened.clear();
        }
    };

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        animationTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        if (attrs != null) {
            // Only swipeFrontView and swipeBackView are read from XML here; the library's
            // SwipeListView also reads swipeOffsetLeft, swipeOffsetRight, swipeAnimationTime,
            // swipeMode and the swipe actions, so in this stub those attributes have no effect and
            // the animation time is always config_shortAnimTime.
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                String name = attrs.getAttributeName(i);
                if ("swipeFrontView".equals(name)) {
                    frontViewId = attrs.getAttributeResourceValue(i, 0);
                } else if ("swipeBackView".equals(name)) {
                    backViewId = attrs.getAttributeResourceValue(i, 0);
                }
            }
        }
        // If neither the attribute nor the default id resolves, the id stays 0 and rows just take
        // no swipe or click, where the library's view throws a RuntimeException.
        if (frontViewId == 0) {
            frontViewId = getResources().getIdentifier("swipelist_frontview", "id", context.getPackageName());
        }
        if (backViewId == 0) {
            backViewId = getResources().getIdentifier("swipelist_backview", "id", context.getPackageName());
        }
    }

    public void setSwipeListViewListener(BaseSwipeListViewListener swipeListViewListener) {
        this.swipeListViewListener = swipeListViewListener;
    }

    /**
     * There is no right-side counterpart: openTranslation gives the full width for a row opened to
     * the right, which the library does only while its right offset is 0.
     */
    public void setOffsetLeft(float offsetLeft) {
        this.offsetLeft = offsetLeft;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (observedAdapter != null) {
            observedAdapter.unregisterDataSetObserver(dataSetObserver);
        }
        opened.clear();
        observedAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataSetObserver);
        }
        super.setAdapter(adapter);
    }

    /** Closes the row at position if it is open, then reports onClosed. */
    public void closeAnimate(int position) {
        int direction = opened.get(position);
        if (direction == 0) {
            return;
        }
        View front = frontViewAt(position);
        if (front != null) {
            animateFront(position, front, 0);
        } else {
            opened.delete(position);
            if (swipeListViewListener != null) {
                swipeListViewListener.onClosed(position, direction > 0);
            }
        }
    }

    public void closeOpenedItems() {
        int[] positions = new int[opened.size()];
        for (int i = 0; i < positions.length; i++) {
            positions[i] = opened.keyAt(i);
        }
        for (int position : positions) {
            closeAnimate(position);
        }
    }

    /**
     * Slides the row at position out and then reports onDismiss; the row is put back as it was
     * for reuse. Open states after position move up by one.
     */
    public void dismiss(final int position) {
        dropState(position);
        final View row = rowAt(position);
        if (row == null || getWidth() == 0) {
            notifyDismissed(position);
            return;
        }
        animating.add(row);
        row.animate().translationX(-getWidth()).alpha(0f).setDuration(animationTime).withEndAction(new Runnable() {
            @Override
            public void run() {
                animating.remove(row);
                notifyDismissed(position);
                row.setTranslationX(0);
                row.setAlpha(1f);
            }
        });
    }

    /** Clears the list's checked items and the checked look of the rows on screen, without a new layout. */
    public void unselectedChoiceStates() {
        clearChoices();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof Checkable) {
                ((Checkable) child).setChecked(false);
            }
            child.setActivated(false);
        }
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        for (int i = 0; i < getChildCount(); i++) {
            View row = getChildAt(i);
            View front = findIn(row, frontViewId);
            if (front == null) {
                continue;
            }
            front.setOnClickListener(rowClick);
            View back = findIn(row, backViewId);
            if (back != null) {
                back.setOnClickListener(rowClick);
            }
            boolean dragged = swiping && front == downFrontView;
            if (!dragged && !animating.contains(front)) {
                int position = getFirstVisiblePosition() + i - getHeaderViewsCount();
                front.setTranslationX(openTranslation(opened.get(position)));
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return handleSwipe(event) || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return handleSwipe(event) || super.onTouchEvent(event);
    }

    /** True while a sideways drag of a row owns the gesture. */
    private boolean handleSwipe(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(event);
                return false;
            case MotionEvent.ACTION_MOVE:
                if (downFrontView == null || scrolling) {
                    return false;
                }
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                if (!swiping) {
                    if (Math.abs(dy) > touchSlop && Math.abs(dy) >= Math.abs(dx)) {
                        scrolling = true;
                        return false;
                    }
                    if (Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(dy)) {
                        return false;
                    }
                    beginSwipe(event);
                }
                float translation = downTranslation + dx;
                translation = Math.max(openTranslation(-1), Math.min(openTranslation(1), translation));
                downFrontView.setTranslationX(translation);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!swiping) {
                    endGesture();
                    return false;
                }
                int direction;
                if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    direction = opened.get(downPosition);
                } else {
                    float current = downFrontView.getTranslationX();
                    if (current < 0 && -current > -openTranslation(-1) / 2) {
                        direction = -1;
                    } else if (current > 0 && current > openTranslation(1) / 2) {
                        direction = 1;
                    } else {
                        direction = 0;
                    }
                }
                View front = downFrontView;
                int position = downPosition;
                endGesture();
                animateFront(position, front, direction);
                return true;
            default:
                return swiping;
        }
    }

    private void startGesture(MotionEvent event) {
        endGesture();
        downX = event.getX();
        downY = event.getY();
        int listPosition = pointToPosition((int) downX, (int) downY);
        if (listPosition == INVALID_POSITION || listPosition < getHeaderViewsCount()
                || listPosition >= getCount() - getFooterViewsCount()) {
            return;
        }
        View front = findIn(getChildAt(listPosition - getFirstVisiblePosition()), frontViewId);
        if (front == null) {
            return;
        }
        downFrontView = front;
        downPosition = listPosition - getHeaderViewsCount();
    }

    /** The list's own press, scroll and click for this gesture are cancelled, and parents keep out. */
    private void beginSwipe(MotionEvent event) {
        swiping = true;
        downFrontView.animate().cancel();
        animating.remove(downFrontView);
        downTranslation = downFrontView.getTranslationX();
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
        MotionEvent cancel = MotionEvent.obtain(event);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
    }

    private void endGesture() {
        downFrontView = null;
        downPosition = INVALID_POSITION;
        downTranslation = 0;
        swiping = false;
        scrolling = false;
    }

    /** Moves the front view to the given state (-1 open left, 0 closed, 1 open right); closing an open row reports onClosed. */
    private void animateFront(final int position, final View front, final int direction) {
        final int previous = opened.get(position);
        if (direction == 0) {
            opened.delete(position);
        } else {
            opened.put(position, direction);
        }
        animating.add(front);
        // Reaching an open state reports nothing here, while the library's view calls onOpened
        // once a row is open.
        front.animate().translationX(openTranslation(direction)).setDuration(animationTime).withEndAction(new Runnable() {
            @Override
            public void run() {
                animating.remove(front);
                if (previous != 0 && direction == 0 && swipeListViewListener != null) {
                    swipeListViewListener.onClosed(position, previous > 0);
                }
            }
        });
    }

    private float openTranslation(int direction) {
        if (direction < 0) {
            return -(getWidth() - offsetLeft);
        } else if (direction > 0) {
            return getWidth();
        }
        return 0;
    }

    private void dropState(int position) {
        SparseIntArray kept = opened.clone();
        opened.clear();
        for (int i = 0; i < kept.size(); i++) {
            int key = kept.keyAt(i);
            if (key < position) {
                opened.put(key, kept.valueAt(i));
            } else if (key > position) {
                opened.put(key - 1, kept.valueAt(i));
            }
        }
    }

    private void notifyDismissed(int position) {
        if (swipeListViewListener != null) {
            swipeListViewListener.onDismiss(new int[]{position});
        }
    }

    private int adapterPosition(View view) {
        int listPosition = getPositionForView(view);
        return listPosition == INVALID_POSITION ? INVALID_POSITION : listPosition - getHeaderViewsCount();
    }

    private View rowAt(int position) {
        int index = position + getHeaderViewsCount() - getFirstVisiblePosition();
        return index >= 0 && index < getChildCount() ? getChildAt(index) : null;
    }

    private View frontViewAt(int position) {
        return findIn(rowAt(position), frontViewId);
    }

    private static View findIn(View row, int id) {
        return row == null || id == 0 ? null : row.findViewById(id);
    }
}
