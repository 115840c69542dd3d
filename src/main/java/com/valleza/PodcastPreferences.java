package com.valleza;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's audio settings, kept in the default shared preferences.
 */
public class PodcastPreferences
{
    public static PlayerType getPlayerType(Context context)
    {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
