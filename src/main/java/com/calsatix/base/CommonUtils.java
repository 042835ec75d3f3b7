package com.calsatix.base;

import android.content.Context;

public class CommonUtils {

    /**
     * Converts density-independent pixels to pixels by the display density, rounded.
     */
    public static int dip2px(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to nearest: 3dp at density 1.5 gives 5.
        return (int) (dp * density + 0.5f);
    }
}
