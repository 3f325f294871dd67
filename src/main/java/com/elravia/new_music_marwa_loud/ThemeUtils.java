/*
 * Each read asks the context's current theme for one attribute through a one-element TypedArray
 * and recycles the array before returning.
 */
package com.elravia.new_music_marwa_loud;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.AttrRes;
import android.support.annotation.StyleRes;
import android.view.ContextThemeWrapper;

/**
 * Colours and resource ids read from theme attributes.
 */
public class ThemeUtils {
	/**
	 * The colour the context's theme gives the attribute, or 0 when it gives none.
	 */
	public static int resolveColor(Context context, @AttrRes int attr) {
		return readColor(context, attr, 0);
	}

	/**
	 * The resource (such as a style) the context's theme gives the attribute, or 0 when unset.
	 */
	public static int resolveResourceId(Context context, @AttrRes int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] {attr});
		// Index 0 is the only attribute requested.
		int id = a.getResourceId(0, 0);
		// The TypedArray must be recycled after reading so the framework can reuse it, and it must
		// not be touched afterwards.
		a.recycle();
		return id;
	}

	/**
	 * The context with the style laid over its theme.
	 */
	public static Context getThemedContext(Context context, @StyleRes int style) {
		// The wrapper applies the style on top of the base context's theme, so attributes the
		// style leaves unset still come from the base theme.
		return new ContextThemeWrapper(context, style);
	}

	/**
	 * The theme's primary text colour, or 0 when it gives none.
	 */
	public static int getPrimaryTextColor(Context context) {
		return readColor(context, android.R.attr.textColorPrimary, 0);
	}

	/**
	 * The theme's secondary text colour, or fallback when it gives none.
	 */
	public static int getSecondaryTextColor(Context context, int fallback) {
		return readColor(context, android.R.attr.textColorSecondary, fallback);
	}

	private static int readColor(Context context, @AttrRes int attr, int fallback) {
		TypedArray a = context.obtainStyledAttributes(new int[] {attr});
		// If the attribute is a colour state list, getColor gives that list's default colour.
		int color = a.getColor(0, fallback);
		a.recycle();
		return color;
	}
}
