package com.valleza;

import java.util.HashMap;

/**
 * A track's tags as read from its file: artist, album and year (null when the file has none).
 * It takes them from TextMetadataRetriever's map.
 */
public class TrackDetails implements TextMetadataRetriever.OnMetaRetrievedCallback
{
    public String artist;
    public String album;
    public String year;
    /**
     * Why the file could not be read, or null.
     */
    String error;

    @Override
    public void onMetaRetrieved(HashMap<String, String> metadata)
    {
        artist = metadata.get("artist");
        album = metadata.get("album");
        year = metadata.get("year");
        error = metadata.get("ERROR");
    }
}
