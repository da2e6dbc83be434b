/*
 * Small helpers over the context's theme: resolve an attribute to the resource it points at, build
 * a separate theme with a style laid on top, and read one colour from such a theme, with each
 * TypedArray recycled right after use.
 */
package com.mivorio.dev137436.app246761;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

final class ThemeUtils {
	private ThemeUtils() {
	}

	/**
	 * The resource id a theme attribute points at, 0 if the theme does not set it.
	 */
	static int getAttributeResId(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	static Resources.Theme resolveTheme(Context context, int styleRes) {
		Resources.Theme theme = context.getResources().newTheme();
		// Copying the context theme first means applyStyle, with force true, only replaces the
		// values styleRes sets.
		theme.setTo(context.getTheme());
		theme.applyStyle(styleRes, true);
		return theme;
	}

	static int getTextColor(Resources.Theme theme) {
		TypedArray a = theme.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
		int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}

	static int getIconColor(Resources.Theme theme, int fallback) {
		TypedArray a = theme.obtainStyledAttributes(new int[] { R.attr.colorControlNormal });
		int color = a.getColor(0, fallback);
		a.recycle();
		return color;
	}
}
