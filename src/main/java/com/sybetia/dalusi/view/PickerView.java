package com.sybetia.dalusi.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * A wheel of text items. The selected item sits in the middle, larger and darker than its
 * neighbours; dragging or flinging turns the wheel, and when it comes to rest the item in the
 * middle is the selection, reported to the listener with this view's id.
 */
public class PickerView extends View {

    /**
     * Rows shown at once: the selected one and two on each side.
     */
    private static final int VISIBLE_ITEMS = 5;
    private static final float DEFAULT_ITEM_HEIGHT_DP = 40;
    /**
     * A fling carries the wheel on as far as it would go in this many seconds at its release
     * speed.
     */
    private static final float FLING_SECONDS = 0.25f;

    protected List<String> data = new ArrayList<String>();
    protected int selectedIndex;
    /**
     * How far, in pixels, the selected item is drawn below the middle while the wheel turns.
     */
    private float offset;
    private float lastY;
    /**
     * The last selection that has been reported as settled (or set without report).
     */
    private int reportedIndex;
    private float itemHeight;
    private int textColor = Color.rgb(0x33, 0x33, 0x33);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private VelocityTracker velocityTracker;
    private ValueAnimator animator;
    private onSelectListener mSelectListener;

    public PickerView(Context context) {
        this(context, null);
    }

    public PickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setTextAlign(Paint.Align.CENTER);
        itemHeight = DEFAULT_ITEM_HEIGHT_DP * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Shows these items, with the first one selected.
     */
    public void setData(List<String> data) {
        stopAnimation();
        this.data = data;
        selectedIndex = 0;
        reportedIndex = 0;
        offset = 0;
        requestLayout();
        invalidate();
    }

    /**
     * Turns the wheel to the item with this text and reports it to the listener as if it had been
     * picked. Text that is not among the items changes nothing.
     */
    public void setSelected(String text) {
        int index = data.indexOf(text);
        if (index >= 0) {
            select(index);
            onSelectedChanged(index, true);
        }
    }

    public void setTextColor(int color) {
        textColor = color;
        invalidate();
    }

    public void setOnSelectListener(onSelectListener listener) {
        mSelectListener = listener;
    }

    /**
     * Puts the item at index (kept within the items) in the middle without telling anyone.
     */
    protected void select(int index) {
        stopAnimation();
        selectedIndex = Math.max(0, Math.min(data.size() - 1, index));
        reportedIndex = selectedIndex;
        offset = 0;
        invalidate();
    }

    /**
     * Called when the item in the middle changes while the wheel turns (settled false) and when
     * the wheel comes to rest on a new item or setSelected picks one (settled true). Only the
     * resting selection goes to the onSelectListener.
     */
    protected void onSelectedChanged(int index, boolean settled) {
        if (settled && mSelectListener != null) {
            mSelectListener.onSelect(getId(), data.get(index));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        paint.setTextSize(itemHeight * 0.6f);
        float textWidth = 0;
        for (String item : data) {
            textWidth = Math.max(textWidth, paint.measureText(item));
        }
        int width = (int) Math.max(textWidth + itemHeight, itemHeight * 1.5f) + getPaddingLeft() + getPaddingRight();
        int height = (int) (itemHeight * VISIBLE_ITEMS) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int inner = h - getPaddingTop() - getPaddingBottom();
        if (inner > 0) {
            itemHeight = (float) inner / VISIBLE_ITEMS;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data.isEmpty()) {
            return;
        }
        float centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float maxTextSize = itemHeight * 0.6f;
        float reach = itemHeight * (VISIBLE_ITEMS / 2 + 1);
        for (int i = -VISIBLE_ITEMS / 2 - 1; i <= VISIBLE_ITEMS / 2 + 1; i++) {
            int index = selectedIndex + i;
            if (index < 0 || index >= data.size()) {
                continue;
            }
            float y = centerY + i * itemHeight + offset;
            // 1 in the middle, falling to 0 at the edge of the wheel
            float closeness = Math.max(0f, 1f - Math.abs(y - centerY) / reach);
            paint.setTextSize(maxTextSize * (0.6f + 0.4f * closeness));
            paint.setColor(textColor);
            paint.setAlpha((int) (255 * (0.25f + 0.75f * closeness * closeness)));
            float baseline = y - (paint.ascent() + paint.descent()) / 2f;
            canvas.drawText(data.get(index), centerX, baseline, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (data.isEmpty()) {
            return super.onTouchEvent(event);
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                stopAnimation();
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                moveBy(event.getY() - lastY);
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                velocityTracker.computeCurrentVelocity(1000);
                fling(velocityTracker.getYVelocity());
                velocityTracker.recycle();
                velocityTracker = null;
                break;
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.recycle();
                velocityTracker = null;
                settle();
                break;
        }
        return true;
    }

    /**
     * Turns the wheel by dy pixels (down shows earlier items). The first and last items can be
     * pulled no further than half a row past the middle.
     */
    private void moveBy(float dy) {
        offset += dy;
        boolean changed = false;
        while (offset > itemHeight / 2 && selectedIndex > 0) {
            selectedIndex--;
            offset -= itemHeight;
            changed = true;
        }
        while (offset < -itemHeight / 2 && selectedIndex < data.size() - 1) {
            selectedIndex++;
            offset += itemHeight;
            changed = true;
        }
        offset = Math.max(-itemHeight / 2, Math.min(itemHeight / 2, offset));
        if (changed) {
            onSelectedChanged(selectedIndex, false);
        }
        invalidate();
    }

    /**
     * Carries the wheel on, slowing down, to a whole row, then settles there.
     */
    private void fling(float velocity) {
        float target = Math.round((offset + velocity * FLING_SECONDS) / itemHeight) * itemHeight;
        final float travel = target - offset;
        if (Math.abs(travel) < 1) {
            settle();
            return;
        }
        ValueAnimator flingAnimator = ValueAnimator.ofFloat(0, travel);
        flingAnimator.setDuration((long) Math.min(800, 150 + Math.abs(travel) / itemHeight * 40));
        flingAnimator.setInterpolator(new DecelerateInterpolator());
        flingAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            private float done;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                moveBy(value - done);
                done = value;
            }
        });
        runAnimation(flingAnimator, new Runnable() {
            @Override
            public void run() {
                settle();
            }
        });
    }

    /**
     * Slides the selected item back to the middle and reports it, unless it is the one reported
     * last.
     */
    private void settle() {
        ValueAnimator settleAnimator = ValueAnimator.ofFloat(offset, 0);
        settleAnimator.setDuration(120);
        settleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                offset = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        runAnimation(settleAnimator, new Runnable() {
            @Override
            public void run() {
                if (selectedIndex != reportedIndex) {
                    reportedIndex = selectedIndex;
                    onSelectedChanged(selectedIndex, true);
                }
            }
        });
    }

    /**
     * Runs next as the wheel's one animation; whenFinished runs after it unless it is stopped
     * first (by a new touch, new items or a new selection).
     */
    private void runAnimation(ValueAnimator next, final Runnable whenFinished) {
        animator = next;
        next.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled) {
                    whenFinished.run();
                }
            }
        });
        next.start();
    }

    private void stopAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnimation();
        super.onDetachedFromWindow();
    }

    public interface onSelectListener {
        /**
         * @param id   the id of the picker that was turned
         * @param text the item now selected
         */
        void onSelect(int id, String text);
    }
}
