package com.dev.app.talal.madah;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours from the activity's theme and from the themes its attributes name. */
public final class ThemeUtils
{
	private ThemeUtils()
	{
	}

	/** The theme resource that the theme attribute attr names, or 0. */
	public static int resolveThemeRes(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The colour of the theme attribute attr. */
	public static int getThemeColor(Context context, int attr)
	{
		TypedArray a = context.getTheme().obtainStyledAttributes(new int[] { attr });
		int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}

	/** The primary and secondary text colours of the theme themeRes. */
	public static int[] getPalette(Context context, int themeRes)
	{
		Context themed = new ContextThemeWrapper(context, themeRes);
		return new int[] { getThemeColor(themed, android.R.attr.textColorPrimary), getThemeColor(themed, android.R.attr.textColorSecondary) };
	}

	/** The colour that reads on the palette's background. */
	public static int getContrastColor(int[] palette)
	{
		return palette[0];
	}

	/** The palette's secondary colour, or fallback where it has none. */
	public static int getAccentColor(int[] palette, int fallback)
	{
		return palette[1] != 0 ? palette[1] : fallback;
	}
}
