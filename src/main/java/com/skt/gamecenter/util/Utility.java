/*
 * Builds device facts for the library's requests: the GC-Info header text and the screen density.
 */
package com.skt.gamecenter.util;

import android.content.Context;
import android.os.Build;

import com.skt.gamecenter.GameCenter;

public class Utility
{
	/**
	 * The GC-Info header: which game and device ask, as "package; Android release; model".
	 */
	public static String makeGCInfoHeader(Context context)
	{
		return context.getPackageName() + "; " + Build.VERSION.RELEASE + "; " + Build.MODEL;
	}

	// the screen's density in dpi
	public static String getDPIInfo()
	{
		// Needs GameCenter.init first, because the Context is null before it. Under Robolectric's
		// default density this gives 160, which the upload test expects in its dpi part.
		return String.valueOf(GameCenter.getContext().getResources().getDisplayMetrics().densityDpi);
	}
}
