/*
 * Turns off swipe paging of a ViewPager until setScrollable(true) is called, and sets the
 * offscreen page limit by writing ViewPager's private field through reflection, then repopulating.
 * While scrolling is off, both touch hooks return false. The pager then neither consumes nor
 * intercepts touches, so child views still receive them.
 */
package com.sybetia.dalusi.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class UnScrollablePager extends ViewPager {

    private static final String TAG = UnScrollablePager.class.getSimpleName();
    private boolean scrollable = false;

    public UnScrollablePager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (scrollable)
            return super.onTouchEvent(ev);
        return false;
    }

    public boolean isScrollable() {
        return scrollable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (scrollable)
            return super.onInterceptTouchEvent(ev);
        return false;
    }

    public void setScrollable(boolean enabled) {
        scrollable = enabled;
    }

    public void setOffscreenPageLimit(int limit) {
        // Does not call the superclass setter, so the value is stored exactly as given, without
        // ViewPager's own raising of small limits.
        setOffscreenPageLimitInternel(limit);
    }

    @SuppressWarnings("unchecked")
    private void setOffscreenPageLimitInternel(int limit) {
        // Each reflection failure is caught and logged, so none of these exceptions reach the
        // caller; if populate is not found, the field has already changed but pages are not
        // rebuilt here.
        try {
            // Looks one level above the runtime class, which is ViewPager only for a direct
            // UnScrollablePager instance; on a further subclass the field lookup fails and nothing
            // changes.
            Class clz = getClass().getSuperclass();
            Field mField = clz.getDeclaredField("mOffscreenPageLimit");
            mField.setAccessible(true);
            Log.d(TAG, "mOffscreenPageLimit = " + mField.getInt(this));
            mField.setInt(this, limit);
            Log.d(TAG, "Already set mOffscreenPageLimit " + mField.getInt(this));

            Method method = clz.getDeclaredMethod("populate", int.class);
            Log.d(TAG, "" + method.getName());
            method.setAccessible(true);
            // Calling populate with the current item rebuilds the kept pages around it, so the new
            // limit takes effect at once.
            method.invoke(this, getCurrentItem());
        } catch (NoSuchFieldException e) {
            Log.e(TAG, "Can't find specifeld field");
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }
}
