package com.valleza;

/**
 * The download cache's settings: caching is on, and queued tracks are not downloaded on their own.
 */
public class CacheSettings
{
    public static boolean isEnabled()
    {
        return true;
    }

    public static boolean isAutoDownloadEnabled()
    {
        return false;
    }
}
