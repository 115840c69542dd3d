package com.valleza;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's status from the SHOUTcast status page 7.html at its server's root:
 * "&lt;html&gt;&lt;body&gt;CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,
 * BITRATE,SONGTITLE&lt;/body&gt;&lt;/html&gt;".
 */
public class MetadataTask extends InfoTask<String, StreamInfo>
{
    /**
     * Told on the main thread: onError (with the stream's URL and the failure code) when the
     * status could not be read, then onTrackDetails in every case, with StreamInfo.empty() after
     * a failure.
     */
    public interface TrackListener
    {
        void onTrackDetails(StreamInfo info);

        void onError(String text, int code);
    }

    /**
     * A listener for the status alone, with no word of failures; the screen's first listener has
     * this type (this task tells a TrackListener).
     */
    public interface StreamMetadataListener
    {
        void onStreamInfoRetrieved(StreamInfo streamInfo);
    }

    /**
     * The server answered 7.html with something other than a status page.
     */
    public static final int ERROR_NOT_A_STATUS_PAGE = -1;
    /**
     * The status page could not be fetched (no connection, or a network error).
     */
    public static final int ERROR_NETWORK = -2;
    /**
     * The server has no status page: it answered 7.html with an HTTP error.
     */
    public static final int ERROR_NO_STATUS_PAGE = -3;

    private static final Pattern STATUS = Pattern.compile("<body>(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(.*)</body>", Pattern.DOTALL);

    private final TrackListener listener;
    private String url;
    private int error;

    public MetadataTask(TrackListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... urls)
    {
        url = urls[0];
        try
        {
            HttpURLConnection connection = (HttpURLConnection)new URL(new URL(url), "/7.html").openConnection();
            // A SHOUTcast server sends the page, rather than the stream, to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                error = ERROR_NO_STATUS_PAGE;
                return StreamInfo.empty();
            }
            StringBuilder page = new StringBuilder();
            try (Reader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))
            {
                char[] buffer = new char[1024];
                for (int count; (count = in.read(buffer)) > 0; )
                {
                    page.append(buffer, 0, count);
                }
            }
            Matcher status = STATUS.matcher(page);
            if (!status.find())
            {
                error = ERROR_NOT_A_STATUS_PAGE;
                return StreamInfo.empty();
            }
            StreamInfo info = new StreamInfo();
            info.currentListeners = Integer.parseInt(status.group(1));
            info.status = Integer.parseInt(status.group(2));
            info.peakListeners = Integer.parseInt(status.group(3));
            info.maxListeners = Integer.parseInt(status.group(4));
            info.uniqueListeners = Integer.parseInt(status.group(5));
            info.bitrate = Integer.parseInt(status.group(6));
            info.songTitle = status.group(7).trim();
            return info;
        }
        catch (IOException e)
        {
            error = ERROR_NETWORK;
            return StreamInfo.empty();
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info)
    {
        if (error != 0)
        {
            listener.onError(url, error);
        }
        listener.onTrackDetails(info);
    }
}
