package com.valleza;

import android.content.Context;

/**
 * The app's name, as shown in share texts.
 */
public class AppLabel
{
    /**
     * The string resource of the application's label, or 0 when the label is not a resource.
     */
    public static int getLabelResId(Context context)
    {
        return context.getApplicationInfo().labelRes;
    }

    public static String getLabel(Context context, int labelResId)
    {
        if (labelResId != 0)
        {
            return context.getString(labelResId);
        }
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
