package com.valleza;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;

/**
 * Colour lookups in the current theme and in the toolbar's own theme overlay.
 */
public class ThemeUtils
{
    /**
     * The colour an attribute of the context's theme holds, or 0 when it holds none.
     */
    public static int resolveColor(Context context, int attr)
    {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /**
     * The style resource an attribute of the context's theme points at, or 0 when it points at none.
     */
    public static int getStyleResource(Context context, int attr)
    {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    /**
     * The context seen through the given theme overlay, such as the toolbar's.
     */
    public static Context getThemedContext(Context context, int styleResId)
    {
        return new ContextThemeWrapper(context, styleResId);
    }

    /**
     * The primary text colour of a themed context: the colour of titles and active icons.
     */
    public static int getForegroundColor(Context themedContext)
    {
        return resolveColor(themedContext, android.R.attr.textColorPrimary);
    }

    /**
     * The secondary text colour of a themed context, or the active colour at half strength when
     * the theme has none.
     */
    public static int getInactiveColor(Context themedContext, int activeColor)
    {
        int color = resolveColor(themedContext, android.R.attr.textColorSecondary);
        return color != 0 ? color : (activeColor & 0x00FFFFFF) | 0x80000000;
    }
}
