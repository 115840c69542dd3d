package com.valleza;

import android.content.Context;

/**
 * The download cache's settings, read from the app's resources by load(): whether caching is on,
 * whether queued tracks are downloaded on their own, and the folder downloads go to (the app's
 * cache folder).
 */
public class CacheSettings
{
    private static volatile boolean enabled = true;
    private static volatile boolean autoDownload;
    private static volatile String cacheDirectory = "";

    /**
     * Reads the settings; the cache service does so when it is created.
     */
    public static void load(Context context)
    {
        enabled = context.getResources().getBoolean(R.bool.cache_enabled);
        autoDownload = context.getResources().getBoolean(R.bool.cache_auto_download);
        cacheDirectory = context.getCacheDir().getPath();
    }

    public static boolean isEnabled()
    {
        return enabled;
    }

    public static boolean isAutoDownloadEnabled()
    {
        return autoDownload;
    }

    public static String getCacheDirectory()
    {
        return cacheDirectory;
    }
}
