package com.sybetia.dalusi.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A dashed divider through the middle of the view: horizontal when the view is wider than tall,
 * vertical otherwise. The stroke is as thick as the view's short side.
 */
public class DashLine extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public DashLine(Context context) {
        this(context, null);
    }

    public DashLine(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DashLine(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.LTGRAY);
        paint.setPathEffect(new DashPathEffect(new float[]{4 * density, 3 * density}, 0));
        // dash effects on paths are drawn only in software on older devices
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        path.reset();
        if (width >= height) {
            paint.setStrokeWidth(height);
            path.moveTo(0, height / 2f);
            path.lineTo(width, height / 2f);
        } else {
            paint.setStrokeWidth(width);
            path.moveTo(width / 2f, 0);
            path.lineTo(width / 2f, height);
        }
        canvas.drawPath(path, paint);
    }
}
