/*
 * Small static helpers for colours, theme attributes, API-level checks and converting
 * density-independent pixels to pixels.
 */
package com.github.ui.util;

import android.content.Context;

import com.valvator.applications.chronometer.R;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

class ThemeUtils {

    static int getColor(Context context, int color) {
        return ContextCompat.getColor(context, color);
    }

    static int getPrimaryColor(Context context) {
        TypedValue typedValue = new TypedValue();
        // Resolves the theme's colorPrimary attribute into typedValue, following references, so
        // data holds the final colour.
        context.getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
        return typedValue.data;
    }

    static boolean checkApiGreaterThan(int apiLevel) {
        // Also true when the running level equals apiLevel.
        return Build.VERSION.SDK_INT >= apiLevel;
    }

    static int dpToPixels(Context context, int dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds non-negative results to nearest, e.g. 3 dp at
        // density 1.5 gives 4.5 + 0.5 = 5 px.
        return (int) (dp * scale + 0.5f);
    }
}
