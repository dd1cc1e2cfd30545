/*
 * Reports whether the context's current resource configuration is landscape; portrait, square or
 * undefined orientation gives false.
 */
package jp.co.welvimex.android.epubviewer.libs.util;

import android.content.Context;
import android.content.res.Configuration;

public final class OrientationUtil {
	private OrientationUtil() {
	}

	public static boolean isLandscape(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}
}
