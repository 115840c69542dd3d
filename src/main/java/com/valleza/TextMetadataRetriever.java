package com.valleza;

import java.util.HashMap;

/**
 * Reads a track's title, artist, album and year from the audio file itself.
 */
public class TextMetadataRetriever
{
    public interface OnMetaRetrievedCallback
    {
        void onMetaRetrieved(HashMap<String, String> metadata);
    }
}
