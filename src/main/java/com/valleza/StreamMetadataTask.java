/*
 * Fetches a remote file over its URL and reads its tags into a TrackDetails, which goes to the
 * listener, or null when the connection or the tag read failed.
 */
package com.valleza;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Reads the tags of a remote file from its URL.
 */
public class StreamMetadataTask extends InfoTask<String, TrackDetails>
{
    private final TrackDetailsListener listener;

    public StreamMetadataTask(TrackDetailsListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected TrackDetails doInBackground(String... urls)
    {
        TrackDetails details = new TrackDetails();
        try
        {
            URLConnection connection = new URL(urls[0]).openConnection();
            try (InputStream in = connection.getInputStream())
            {
                // A content length of -1, given when the server sends none, limits the read to a
                // leading ID3v2 tag.
                TextMetadataRetriever.retrieve(in, connection.getContentLengthLong(), details);
            }
        }
        catch (IOException e)
        {
            return null;
        }
        // The retriever reports read failures in error instead of throwing, so those also end in
        // null.
        return details.error == null ? details : null;
    }

    @Override
    protected void onPostExecute(TrackDetails details)
    {
        listener.onTags(details);
    }
}
