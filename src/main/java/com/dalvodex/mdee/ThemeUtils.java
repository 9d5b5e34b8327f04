package com.dalvodex.mdee;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Colours and themes read from theme attributes, for the screens' toolbar and music controls.
 */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The colour the context's theme gives attr, or 0 when the theme does not set it. */
	public static int resolveColor(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		try {
			return a.getColor(0, 0);
		} finally {
			a.recycle();
		}
	}

	/** The style resource attr points to in the context's theme, 0 if unset. */
	public static int resolveThemeId(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true) && value.type == TypedValue.TYPE_REFERENCE) {
			return value.resourceId;
		}
		return 0;
	}

	/** The context's theme with the style themeResId laid over it. */
	public static Resources.Theme obtainThemeColors(Context context, int themeResId) {
		Resources.Theme theme = context.getResources().newTheme();
		theme.setTo(context.getTheme());
		theme.applyStyle(themeResId, true);
		return theme;
	}

	/** The theme's primary text colour: the colour of active icons and text on the toolbar. */
	public static int getThemeBaseColor(Resources.Theme theme) {
		return readColor(theme, android.R.attr.textColorPrimary, 0);
	}

	/** The theme's secondary text colour, for inactive indicators; fallback when it sets none. */
	public static int getSecondaryColor(Resources.Theme theme, int fallback) {
		return readColor(theme, android.R.attr.textColorSecondary, fallback);
	}

	private static int readColor(Resources.Theme theme, int attr, int fallback) {
		TypedArray a = theme.obtainStyledAttributes(new int[] { attr });
		try {
			return a.getColor(0, fallback);
		} finally {
			a.recycle();
		}
	}
}
