package com.valleza;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's bridge to an ad network, which is not part of this project. It shows no
 * ad: the ad layout stays empty.
 */
public class AdManager
{
    public static void loadAd(Activity activity, LinearLayout adLayout)
    {
    }

    public static void refresh()
    {
    }
}
