package com.elrizo.JubinNautiyalSongs;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Screen measurements for ColumnGridLayoutManager.
 */
public final class ScreenUtils {
    private ScreenUtils() {
    }

    /**
     * @return true in landscape, where the column count is fitted to the width.
     */
    static boolean shouldFitColumns(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * @return The screen's portrait width in pixels, the width a requested column count is made for.
     */
    static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
