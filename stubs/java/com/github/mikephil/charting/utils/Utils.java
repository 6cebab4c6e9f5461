// Stand-in for MPAndroidChart (com.github.mikephil.charting): keeps the screen density for dp conversions.
package com.github.mikephil.charting.utils;

import android.content.Context;

public abstract class Utils {
	private static float density = 1f;

	public static void init(Context context) {
		density = context.getResources().getDisplayMetrics().density;
	}

	public static float convertDpToPixel(float dp) {
		return dp * density;
	}
}
