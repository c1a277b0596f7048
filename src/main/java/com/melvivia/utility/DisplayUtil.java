package com.melvivia.utility;

import android.app.Activity;
import android.util.DisplayMetrics;

public class DisplayUtil {

    /**
     * Reads the full size of the screen, system bars included, and scales it by ratio. For
     * example a 1080 px wide screen and 0.35 give a width of 378.
     */
    public static ScreenElement getReallyScreenSize(Activity activity, float ratio) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        return new ScreenElement(dm.widthPixels * ratio);
    }

    public static class ScreenElement {
        private float width;

        public ScreenElement(float width) {
            this.width = width;
        }

        public float getWidth() {
            return width;
        }
    }
}
