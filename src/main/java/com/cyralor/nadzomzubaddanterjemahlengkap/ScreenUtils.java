/*
 * Reads the current resource configuration and display metrics to classify tablets (smallest width
 * of at least 600 dp) and report screen width in pixels.
 */
package com.cyralor.nadzomzubaddanterjemahlengkap;

import android.content.Context;

public final class ScreenUtils
{
	private ScreenUtils()
	{
	}

	public static boolean isTablet(Context context)
	{
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	public static int getScreenWidthPixels(Context context)
	{
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
