package com.sybetia.dalusi.entries;

import android.content.Context;

/**
 * Holds the application context for code that has no Context of its own (the IM managers).
 * DLSApplication sets it in onCreate.
 */
public class Constants {

    private static Context applicationContext;

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static void setApplicationContext(Context context) {
        applicationContext = context;
    }
}
