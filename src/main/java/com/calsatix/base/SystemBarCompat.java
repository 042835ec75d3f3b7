package com.calsatix.base;

import android.app.Activity;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

/**
 * Sets the system bars by API level: translucent status bar on KitKat only, translucent navigation
 * bar from KitKat on, and a status bar colour from Lollipop on.
 */
public class SystemBarCompat {

    public static void setTranslucentStatusOnKitkat(Activity activity) {
        // Lollipop and later skip the translucent status bar, because
        // setupStatusBarColorAfterLollipop colours the bar there instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    public static void setTranslucentNavigationAfterKitkat(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
    }

    public static void setupStatusBarColorAfterLollipop(Activity activity, int color) {
        // setStatusBarColor exists only from Lollipop on, so this guard must stay.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            // The status bar colour is drawn only while the window draws system bar backgrounds,
            // so this flag comes first.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }
}
