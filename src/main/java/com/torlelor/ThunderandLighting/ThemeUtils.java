package com.torlelor.ThunderandLighting;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

final class ThemeUtils {
	// The attributes that resolveStyle reads from a style: its text colour and its background.
	private static final int[] STYLE_COLORS = {android.R.attr.textColorPrimary, android.R.attr.colorBackground};

	private ThemeUtils() {
	}

	// The resource that a theme attribute points at, 0 when the theme has none.
	static int resolveThemeAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	static TypedArray resolveStyle(Context context, int style) {
		return context.obtainStyledAttributes(style, STYLE_COLORS);
	}

	// The style's text colour, -1 (white) when it has none.
	static int readColor(TypedArray style) {
		int color = style.getColor(0, -1);
		style.recycle();
		return color;
	}

	// Half of the given colour over the style's background: a dimmer shade of that colour.
	static int blendColor(TypedArray style, int color) {
		int background = style.getColor(1, 0xFF000000);
		style.recycle();
		int blended = 0xFF000000;
		for (int shift = 0; shift < 24; shift += 8) {
			int mix = (((color >> shift) & 0xFF) + ((background >> shift) & 0xFF)) / 2;
			blended |= mix << shift;
		}
		return blended;
	}

	// The colour of a theme attribute, -1 when the theme has none.
	static int getThemeColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true)
				&& value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
			return value.data;
		}
		return -1;
	}
}
