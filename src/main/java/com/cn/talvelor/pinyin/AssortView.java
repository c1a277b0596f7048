/*
 * Draws a column of 27 keys and turns touches on it into key selections. The padded height is
 * split into equal slots by itemHeight, which both onDraw and onTouchEvent use, so a touched slot
 * always matches the drawn letter. selectIndex is the state they share: onTouchEvent sets it and
 * calls invalidate, and onDraw then paints that slot black and bold. The listener hears a key only
 * when the slot changes, and hears the end on up or cancel.
 */
package com.cn.talvelor.pinyin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * Index bar with the letters "A" to "Z" and "#" from top to bottom. Touching or dragging over it
 * reports the letter under the finger each time it changes; lifting the finger reports the end.
 */
public class AssortView extends View {

    /**
     * The array order is the top-to-bottom drawing order and also the index space for selectIndex.
     */
    private static final String[] ASSORT = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 14 sp in pixels, worked out once in the constructor; onDraw uses smaller text when the slots
     * are short.
     */
    private final float maxTextSize;
    /**
     * -1 means no highlighted letter; it is set on down or move and reset on up or cancel.
     */
    private int selectIndex = -1;
    private OnTouchAssortListener onTouchAssortListener;

    public AssortView(Context context) {
        this(context, null);
    }

    public AssortView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AssortView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setTextAlign(Paint.Align.CENTER);
        maxTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                context.getResources().getDisplayMetrics());
    }

    public void setOnTouchAssortListener(OnTouchAssortListener onTouchAssortListener) {
        this.onTouchAssortListener = onTouchAssortListener;
    }

    private float itemHeight() {
        // For example, a height of 600 with 15 px padding at top and bottom gives 570 / 27, about
        // 21.1 px per slot.
        return (float) (getHeight() - getPaddingTop() - getPaddingBottom()) / ASSORT.length;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float itemHeight = itemHeight();
        // Letters fill at most 80% of their slot, so a 21.1 px slot gives about 16.9 px, unless
        // maxTextSize is smaller.
        paint.setTextSize(Math.min(maxTextSize, itemHeight * 0.8f));
        float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        // baseline that centres the letter in its slot
        float baselineOffset = (itemHeight - paint.ascent() - paint.descent()) / 2f;
        for (int i = 0; i < ASSORT.length; i++) {
            paint.setColor(i == selectIndex ? Color.BLACK : Color.GRAY);
            paint.setFakeBoldText(i == selectIndex);
            canvas.drawText(ASSORT[i], x, getPaddingTop() + itemHeight * i + baselineOffset, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over the gesture while the finger drags
                    // along the bar.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                float itemHeight = itemHeight();
                // Before layout the slot height can be zero or less, and no slot could be worked
                // out from it; the touch is still consumed.
                if (itemHeight <= 0) {
                    return true;
                }
                // For example, y = 100 with 15 px top padding and 21.1 px slots gives 85 / 21.1 =
                // 4.03, so index 4 is "E".
                int index = (int) ((event.getY() - getPaddingTop()) / itemHeight);
                // A drag above or below the bar clamps to "A" or "#" rather than going out of the
                // array's range.
                index = Math.max(0, Math.min(ASSORT.length - 1, index));
                // Moves inside the same slot do nothing, so each letter is reported once as the
                // finger passes over it.
                if (index != selectIndex) {
                    selectIndex = index;
                    invalidate();
                    if (onTouchAssortListener != null) {
                        onTouchAssortListener.onTouchAssort(ASSORT[index]);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Cleared before the callback, so the bar redraws with no letter highlighted.
                selectIndex = -1;
                invalidate();
                if (onTouchAssortListener != null) {
                    onTouchAssortListener.onTouchAssortUP();
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    public interface OnTouchAssortListener {
        /**
         * The finger is over the letter key, one of "A" to "Z" or "#".
         */
        void onTouchAssort(String key);

        /**
         * The finger has left the bar.
         */
        void onTouchAssortUP();
    }
}
