// Stand-in for the jauker BadgeView (com.jauker.widget.BadgeView): a small round count drawn over a target view, hidden
// while its text is empty or "0".
package com.jauker.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BadgeView extends TextView {

    public BadgeView(Context context) {
        super(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.RIGHT | Gravity.TOP;
        setLayoutParams(params);
        setTextColor(Color.WHITE);
        setTypeface(Typeface.DEFAULT_BOLD);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        setPadding(dipToPixels(5), dipToPixels(1), dipToPixels(5), dipToPixels(1));
        setGravity(Gravity.CENTER);
        setBackground(9, Color.parseColor("#d3321b"));
        setText("0");
    }

    /** Shows the badge only for a non-empty text other than "0". */
    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        setVisibility(text == null || text.length() == 0 || "0".equals(text.toString()) ? View.GONE : View.VISIBLE);
    }

    /** A rounded rectangle of the given corner radius (dip) and colour. */
    @SuppressWarnings("deprecation")
    public void setBackground(int dipRadius, int badgeColor) {
        int radius = dipToPixels(dipRadius);
        float[] radii = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};
        ShapeDrawable background = new ShapeDrawable(new RoundRectShape(radii, null, null));
        background.getPaint().setColor(badgeColor);
        setBackgroundDrawable(background);
    }

    public void setBadgeGravity(int gravity) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        params.gravity = gravity;
        setLayoutParams(params);
    }

    /** Margins in dip. */
    public void setBadgeMargin(int leftDipMargin, int topDipMargin, int rightDipMargin, int bottomDipMargin) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        params.leftMargin = dipToPixels(leftDipMargin);
        params.topMargin = dipToPixels(topDipMargin);
        params.rightMargin = dipToPixels(rightDipMargin);
        params.bottomMargin = dipToPixels(bottomDipMargin);
        setLayoutParams(params);
    }

    /**
     * Puts the badge over the target: into the target's parent when that is a FrameLayout, else
     * the target is replaced in its parent by a FrameLayout holding the target and the badge. The
     * target must have a parent.
     */
    public void setTargetView(View target) {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        if (target == null) {
            return;
        }
        ViewParent parent = target.getParent();
        if (parent instanceof FrameLayout) {
            ((FrameLayout) parent).addView(this);
        } else if (parent instanceof ViewGroup) {
            ViewGroup parentContainer = (ViewGroup) parent;
            int index = parentContainer.indexOfChild(target);
            ViewGroup.LayoutParams targetParams = target.getLayoutParams();
            parentContainer.removeView(target);
            FrameLayout badgeContainer = new FrameLayout(getContext());
            parentContainer.addView(badgeContainer, index, targetParams);
            badgeContainer.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            badgeContainer.addView(this);
        } else {
            throw new IllegalStateException("the target view of a BadgeView must have a parent ViewGroup");
        }
    }

    private int dipToPixels(int dip) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getResources().getDisplayMetrics());
    }
}
