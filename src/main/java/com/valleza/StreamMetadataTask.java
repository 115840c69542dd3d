package com.valleza;

import java.util.HashMap;

/**
 * Reads the tags of a remote file from its URL.
 */
public class StreamMetadataTask extends InfoTask<String, HashMap<String, String>>
{
    private final TextMetadataRetriever.OnMetaRetrievedCallback callback;

    public StreamMetadataTask(TextMetadataRetriever.OnMetaRetrievedCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected HashMap<String, String> doInBackground(String... urls)
    {
        return new HashMap<>();
    }

    @Override
    protected void onPostExecute(HashMap<String, String> metadata)
    {
        callback.onMetaRetrieved(metadata);
    }
}
