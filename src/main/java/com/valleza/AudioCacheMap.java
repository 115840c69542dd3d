package com.valleza;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache's records, by track uri, at most a given number of them: adding one more
 * drops the oldest, and deletes its downloaded file. It is kept in a cache file in the app's files
 * folder (writeTo, readFrom).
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

    public DeleteListener deleteListener;
    public AudioCacheApi.StatusListener statusListener;

    private static final int FORMAT = 1;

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
        return CacheSettings.getCacheDirectory();
    }

    /**
     * The downloaded file's full path, or "" when the track has no file name.
     */
    public synchronized String getFilePath(String uri)
    {
        String fileName = getItem(uri).fileName;
        return fileName.length() > 0 ? new File(getCacheDirectory(), fileName).getPath() : "";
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

    /**
     * Writes the records to the cache file of that name in the app's files folder.
     */
    public synchronized void writeTo(Context context, String fileName) throws IOException
    {
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)))
        {
            out.writeInt(FORMAT);
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.title);
                out.writeUTF(item.fileName);
                out.writeUTF(item.state.name());
                out.writeBoolean(item.pinned);
                out.writeInt(item.position);
            }
        }
    }

    /**
     * A map of the default size holding the records of the cache file of that name.
     */
    public static AudioCacheMap readFrom(Context context, String fileName) throws IOException
    {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (DataInputStream in = new DataInputStream(context.openFileInput(fileName)))
        {
            if (in.readInt() != FORMAT)
            {
                throw new IOException("Not a cache file: " + fileName);
            }
            for (int count = in.readInt(); count > 0; count--)
            {
                String uri = in.readUTF();
                CacheItem item = new CacheItem();
                item.title = in.readUTF();
                item.fileName = in.readUTF();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.pinned = in.readBoolean();
                item.position = in.readInt();
                map.put(uri, item);
            }
        }
        catch (IllegalArgumentException e)
        {
            throw new IOException("Not a cache file: " + fileName, e);
        }
        return map;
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
