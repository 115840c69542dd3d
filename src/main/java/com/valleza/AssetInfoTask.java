package com.valleza;

import android.content.res.AssetFileDescriptor;

import java.util.HashMap;

/**
 * Reads the tags of an asset track.
 */
public class AssetInfoTask extends InfoTask<AssetFileDescriptor, HashMap<String, String>>
{
    private final TextMetadataRetriever.OnMetaRetrievedCallback callback;

    public AssetInfoTask(TextMetadataRetriever.OnMetaRetrievedCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected HashMap<String, String> doInBackground(AssetFileDescriptor... files)
    {
        return new HashMap<>();
    }

    @Override
    protected void onPostExecute(HashMap<String, String> metadata)
    {
        callback.onMetaRetrieved(metadata);
    }
}
