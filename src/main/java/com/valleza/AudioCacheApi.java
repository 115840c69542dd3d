package com.valleza;

import android.app.PendingIntent;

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

    void setCurrentKey(String key);

    void mergeAndDelete(String fromKey);

    boolean download(String fileUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadFile(String fileUri);

    void cancelDownload(String fileUri);

    boolean deleteCachedFile(String fromUri);

    CacheItem getItem(String fileUri);

    boolean isDownloaded(String fileUri);

    boolean isCached(String fileUri);

    String getFilePath(String fileUri);

    String getItemTitle(String fileUri);

    String getCacheDirectory();

    void setItemIndex(String fileUri, int index);

    void setItemStatus(String fileUri, CacheItem.CacheState state);

    void setItemStatusAt(String fileUri, int index, CacheItem.CacheState state);

    void setItemPinned(String fileUri, boolean isPinned);

    void setPlaybackPosition(String fileUri, int position);
}
