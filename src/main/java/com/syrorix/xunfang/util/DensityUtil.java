/*
 * Reads the screen's metrics and converts dp sizes to pixels by the display density.
 */
package com.syrorix.xunfang.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class DensityUtil {

	/** The screen's metrics (widthPixels, heightPixels, density). */
	public static DisplayMetrics getDisplay(Context context) {
		return context.getResources().getDisplayMetrics();
	}

	/** dp to pixels, rounded, e.g. 40dp at density 1.5 gives 60. */
	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds to the nearest pixel for positive values; the cast
		// alone would cut 59.9 to 59.
		return (int) (dpValue * scale + 0.5f);
	}
}
