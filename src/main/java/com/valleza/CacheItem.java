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
     * Where playback of the track resumes, in milliseconds.
     */
    public int position;

    public static CacheItem empty()
    {
        return EMPTY;
    }
}
