package com.sybetia.dalusi.view.ext;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * A list whose rows slide left to show a delete action. The row layout is a ViewGroup that is
 * wider than the row: the delete action sits past the row's right edge (for example a
 * horizontal LinearLayout whose first child is match_parent and whose last child is the
 * action, with a fixed width), and sliding the row by that overhang brings it into view.
 * <p>
 * A row let go past half way opens, otherwise it springs back. One row is open at a time: a
 * touch anywhere but on its action only closes it, and the action itself stays clickable.
 */
public class DelSlideListView extends ListView {

    private static final long SLIDE_DURATION = 200;

    private final int touchSlop;
    private float downX;
    private float downY;
    /**
     * The row under the finger, and the one left open by the last gesture.
     */
    private View touchedRow;
    private View openRow;
    private int startScrollX;
    private boolean sliding;
    /**
     * Set when the gesture only closed an open row, so it must not also click or scroll.
     */
    private boolean swallowing;

    public DelSlideListView(Context context) {
        this(context, null);
    }

    public DelSlideListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public DelSlideListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Call after removing the open row's item from the adapter: the open row is put straight
     * back without animation, since its view is about to show another item.
     */
    public void deleteItem() {
        if (openRow != null) {
            openRow.scrollTo(0, 0);
            openRow = null;
        }
    }

    /**
     * Slides the open row closed.
     */
    public void reset() {
        if (openRow != null) {
            slide(openRow, 0);
            openRow = null;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            sliding = false;
            swallowing = false;
            int position = pointToPosition((int) ev.getX(), (int) ev.getY());
            touchedRow = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
            if (openRow != null && (openRow != touchedRow || !isOnAction(openRow, ev.getX()))) {
                // a touch beside the open action only closes the open row
                reset();
                swallowing = true;
                return true;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (swallowing) {
            if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                swallowing = false;
            }
            return true;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                if (!sliding && touchedRow != null && overhang(touchedRow) > 0
                        && dx < -touchSlop && Math.abs(dx) > Math.abs(dy)) {
                    sliding = true;
                    startScrollX = touchedRow.getScrollX();
                    // the list must not also treat the gesture as a press or a scroll
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (sliding) {
                    int x = (int) (startScrollX - dx);
                    touchedRow.scrollTo(Math.max(0, Math.min(overhang(touchedRow), x)), 0);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (sliding) {
                    sliding = false;
                    int overhang = overhang(touchedRow);
                    if (touchedRow.getScrollX() > overhang / 2) {
                        slide(touchedRow, overhang);
                        openRow = touchedRow;
                    } else {
                        slide(touchedRow, 0);
                    }
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * How far the row's children reach past its right edge: the width the row can slide by.
     */
    private static int overhang(View row) {
        if (!(row instanceof ViewGroup)) {
            return 0;
        }
        ViewGroup group = (ViewGroup) row;
        int right = 0;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                right = Math.max(right, child.getRight());
            }
        }
        return Math.max(0, right + group.getPaddingRight() - group.getWidth());
    }

    /**
     * Whether x (in list coordinates) falls on the part of the open row that shows the action.
     */
    private boolean isOnAction(View row, float x) {
        return x >= row.getRight() - row.getScrollX();
    }

    private static void slide(View row, int toScrollX) {
        ObjectAnimator.ofInt(row, "scrollX", row.getScrollX(), toScrollX).setDuration(SLIDE_DURATION).start();
    }
}
