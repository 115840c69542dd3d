package com.valleza;

/**
 * What the download cache offers its clients; AudioCacheService implements it. Tracks are known by
 * their uri.
 */
public interface AudioCacheApi
{
    /**
     * Told each time a cached track's state changes.
     */
    interface StatusListener
    {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
