// Stand-in for the zcw ToggleButton (com.zcw.togglebutton.ToggleButton): an on/off switch drawn as a rounded track with
// a round knob. A click flips it and tells the OnToggleChanged listener; setToggleOn/Off set it without telling.
package com.zcw.togglebutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class ToggleButton extends View {

    public interface OnToggleChanged {
        void onToggle(boolean on);
    }

    private static final int ON_COLOR = Color.parseColor("#4ebb7f");
    private static final int OFF_BORDER_COLOR = Color.parseColor("#dadbda");
    private static final int OFF_COLOR = Color.WHITE;
    private static final int SPOT_COLOR = Color.WHITE;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private boolean toggleOn;
    private OnToggleChanged listener;

    public ToggleButton(Context context) {
        this(context, null);
    }

    /**
     * The attributes go only to View here, so this stub always draws with the fixed colours below,
     * unlike the library's ToggleButton, which reads its colours and border width from them.
     */
    public ToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
    }

    /**
     * The switch flips and redraws at once, while the library's ToggleButton moves the knob with a
     * spring animation.
     */
    private void toggle() {
        toggleOn = !toggleOn;
        invalidate();
        if (listener != null) {
            listener.onToggle(toggleOn);
        }
    }

    public void setToggleOn() {
        toggleOn = true;
        invalidate();
    }

    public void setToggleOff() {
        toggleOn = false;
        invalidate();
    }

    public void setOnToggleChanged(OnToggleChanged onToggleChanged) {
        listener = onToggleChanged;
    }

    /** Without a size from the layout it is 50 x 30 dip. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        float radius = height / 2f;
        float border = Math.max(1f, height / 15f);
        rect.set(0, 0, width, height);
        paint.setColor(toggleOn ? ON_COLOR : OFF_BORDER_COLOR);
        canvas.drawRoundRect(rect, radius, radius, paint);
        if (!toggleOn) {
            rect.set(border, border, width - border, height - border);
            paint.setColor(OFF_COLOR);
            canvas.drawRoundRect(rect, radius - border, radius - border, paint);
        }
        float spotX = toggleOn ? width - radius : radius;
        paint.setColor(OFF_BORDER_COLOR);
        canvas.drawCircle(spotX, radius, radius, paint);
        paint.setColor(SPOT_COLOR);
        canvas.drawCircle(spotX, radius, radius - border, paint);
    }
}
