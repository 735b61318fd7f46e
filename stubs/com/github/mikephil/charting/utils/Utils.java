// Stands for MPAndroidChart 3.0.x (not served by any registry): a small working replacement, called members only.
package com.github.mikephil.charting.utils;

import android.content.res.Resources;

public abstract class Utils {
    public static float convertDpToPixel(float dp) {
        // Needs no prior Utils.init call, unlike the library.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
