package com.valleza;

/**
 * The cache's record of one track, kept under the track's uri.
 */
public class CacheItem
{
    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    private static final CacheItem EMPTY = new CacheItem();

    public String title = "";
    /**
     * The downloaded file's name in the cache folder, "" before a download.
     */
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    /**
     * True while the downloaded file is kept.
     */
    public boolean pinned;
    /**
     * The track's saved playback position in milliseconds, kept in the cache file; the restart
     * action sets it to 0. Playback starts from AudioService.startPosition, which the screens set.
     */
    public int position;

    public static CacheItem empty()
    {
        return EMPTY;
    }
}
