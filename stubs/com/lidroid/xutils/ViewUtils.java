// Stand-in for xUtils' ViewUtils (com.lidroid.xutils.ViewUtils): sets the @ViewInject fields of an Activity from its views.
package com.lidroid.xutils;

import android.app.Activity;
import android.view.View;

import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.lang.reflect.Field;

public class ViewUtils {

    private ViewUtils() {
    }

    /**
     * Fields declared by the activity's class and its superclasses, up to the first framework
     * class, are set to findViewById(value). A missing view leaves the field as it is; a view of
     * the wrong type is logged and skipped, as xUtils does.
     */
    public static void inject(Activity activity) {
        for (Class<?> cls = activity.getClass(); cls != null && !isFrameworkClass(cls); cls = cls.getSuperclass()) {
            for (Field field : cls.getDeclaredFields()) {
                ViewInject viewInject = field.getAnnotation(ViewInject.class);
                if (viewInject == null) {
                    continue;
                }
                View view = activity.findViewById(viewInject.value());
                if (view == null) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    field.set(activity, view);
                } catch (Throwable e) {
                    LogUtils.e("inject " + cls.getName() + "." + field.getName() + " failed", e);
                }
            }
        }
    }

    private static boolean isFrameworkClass(Class<?> cls) {
        String name = cls.getName();
        return name.startsWith("android.") || name.startsWith("androidx.") || name.startsWith("java.")
                || name.startsWith("javax.");
    }
}
