/*
 * Reads an asset track's tags through TextMetadataRetriever and passes the result to the listener.
 * The listener gets null when reading throws or when the retriever records an error in the
 * details.
 */
package com.valleza;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the tags of an asset track from its AssetFileDescriptor.
 */
public class AssetInfoTask extends InfoTask<AssetFileDescriptor, TrackDetails>
{
    private final TrackDetailsListener listener;

    public AssetInfoTask(TrackDetailsListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected TrackDetails doInBackground(AssetFileDescriptor... files)
    {
        TrackDetails details = new TrackDetails();
        // Only the first descriptor is read. The try-with-resources closes the stream on every
        // path, including the null return.
        try (InputStream in = files[0].createInputStream())
        {
            TextMetadataRetriever.retrieve(in, files[0].getLength(), details);
        }
        catch (IOException e)
        {
            return null;
        }
        return details.error == null ? details : null;
    }

    @Override
    protected void onPostExecute(TrackDetails details)
    {
        listener.onTags(details);
    }
}
