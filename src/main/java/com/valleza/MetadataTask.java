package com.valleza;

/**
 * Reads a live stream's status from its server's status page.
 */
public class MetadataTask extends InfoTask<String, StreamInfo>
{
    public interface StreamMetadataListener
    {
        void onStreamInfoRetrieved(StreamInfo streamInfo);
    }

    private final StreamMetadataListener listener;

    public MetadataTask(StreamMetadataListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... urls)
    {
        return StreamInfo.empty();
    }

    @Override
    protected void onPostExecute(StreamInfo info)
    {
        listener.onStreamInfoRetrieved(info);
    }
}
