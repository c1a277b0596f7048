/*
 * Draws an optional horizontal line along the bottom edge of a TextView, starting at a
 * configurable x offset; both the switch and the offset are read from XML attributes in the
 * constructor.
 */
package com.sybetia.dalusi.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.sybetia.dalusi.R;

/**
 * 带底线的textView,可设置开始地址
 */
public class UnderlineTextView extends TextView {

	private boolean enableUnderLine = false;
	private int mDefaultPaddingLeft = 0;

	public UnderlineTextView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.textViewStyle);
	}

	public UnderlineTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray mTypedArray = context.obtainStyledAttributes(attrs,
				R.styleable.UnderlineTextView);
		enableUnderLine = mTypedArray.getBoolean(R.styleable.UnderlineTextView_enableUnderLine, false);
		// underLineStart is read as a plain integer and used directly as a pixel x coordinate, not
		// as a dimension.
		mDefaultPaddingLeft = mTypedArray.getInteger(R.styleable.UnderlineTextView_underLineStart, 0);
	}

	protected void onDraw(Canvas canvas) {
		if (enableUnderLine) {
			int w = getWidth();
			int h = getHeight();
			Paint paint = new Paint();
			paint.setColor(getResources().getColor(R.color.color_tab_frame));
			paint.setStrokeWidth(getResources().getDimension(
					R.dimen.common_measure_2dp));
			// The line lies on y = height, so the stroke is centered on the bottom edge and only
			// its upper half falls inside the view; it is drawn before super.onDraw, so text
			// paints over it.
			canvas.drawLine(mDefaultPaddingLeft, h, w, h, paint);
		}
		super.onDraw(canvas);

	}

	public void setDefaultPaddingLeft(int paddingLeft) {
		// Takes effect only on the next redraw, since nothing here requests one.
		this.mDefaultPaddingLeft = paddingLeft;
	}

}
