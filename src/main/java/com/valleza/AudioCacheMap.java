package com.valleza;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache's records, by track uri, at most a given number of them: adding one more
 * drops the oldest, and deletes its downloaded file.
 */
public class AudioCacheMap
{
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Told when the map deleted the file of a record it dropped.
     */
    public interface DeleteListener
    {
        void onDelete(String fileUri, String filePath, boolean result);
    }

    /**
     * The folder downloaded files go to; set by the cache service from the app's cache folder.
     */
    static volatile String cacheDirectory = "";

    public DeleteListener deleteListener;
    public AudioCacheApi.StatusListener statusListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, DeleteListener deleteListener)
    {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean hasItem(String uri)
    {
        return uri != null && items.containsKey(uri);
    }

    public synchronized CacheItem getItem(String uri)
    {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null ? item : CacheItem.empty();
    }

    /**
     * True when the track has a downloaded file that is kept.
     */
    public synchronized boolean isCached(String uri)
    {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null && item.pinned && item.fileName.length() > 0;
    }

    public synchronized CacheItem.CacheState getStatus(String uri)
    {
        return getItem(uri).state;
    }

    public synchronized String getItemTitle(String uri)
    {
        return getItem(uri).title;
    }

    public String getCacheDirectory()
    {
        return cacheDirectory;
    }

    /**
     * The downloaded file's full path, or "" when the track has no file name.
     */
    public synchronized String getFilePath(String uri)
    {
        String fileName = getItem(uri).fileName;
        return fileName.length() > 0 ? new File(cacheDirectory, fileName).getPath() : "";
    }

    /**
     * A file name for the track's download: the uri's hash and its extension.
     */
    public String createFileName(String uri)
    {
        String path = uri.replaceAll("[?#].*$", "");
        int dot = path.lastIndexOf('.');
        String extension = dot > path.lastIndexOf('/') ? path.substring(dot) : "";
        return Integer.toHexString(uri.hashCode()) + extension;
    }

    public synchronized void setFileName(String uri, String fileName)
    {
        obtain(uri).fileName = fileName;
    }

    public synchronized void setDownloaded(String uri, boolean downloaded)
    {
        obtain(uri).pinned = downloaded;
    }

    public synchronized void setPlaybackPosition(String uri, int position)
    {
        obtain(uri).position = position;
    }

    public void setItemIndex(String uri, int index)
    {
    }

    public void setItemStatusAt(String uri, int index, CacheItem.CacheState state)
    {
        setItemStatus(uri, state);
    }

    public void setItemStatus(String uri, CacheItem.CacheState state)
    {
        AudioCacheApi.StatusListener listener;
        synchronized (this)
        {
            CacheItem item = obtain(uri);
            if (item.state == state)
            {
                return;
            }
            item.state = state;
            listener = statusListener;
        }
        if (listener != null)
        {
            listener.onStatusChanged(uri, state);
        }
    }

    /**
     * Takes in the other map's records, except those this map already holds.
     */
    public synchronized void mergeFrom(AudioCacheMap other)
    {
        synchronized (other)
        {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
            {
                if (!items.containsKey(entry.getKey()))
                {
                    put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    private CacheItem obtain(String uri)
    {
        CacheItem item = items.get(uri);
        if (item == null)
        {
            item = new CacheItem();
            put(uri, item);
        }
        return item;
    }

    private void put(String uri, CacheItem item)
    {
        items.put(uri, item);
        while (items.size() > capacity && !items.isEmpty())
        {
            String oldest = items.keySet().iterator().next();
            String path = getFilePath(oldest);
            items.remove(oldest);
            if (path.length() > 0 && new File(path).exists())
            {
                boolean deleted = new File(path).delete();
                if (deleteListener != null)
                {
                    deleteListener.onDelete(oldest, path, deleted);
                }
            }
        }
    }
}
