package com.valleza;

/**
 * A live stream's status, as its server lists it.
 */
public class StreamInfo
{
    private static final StreamInfo EMPTY = new StreamInfo();

    /**
     * 1 while the stream is on the air, 0 when it is not.
     */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /**
     * In kbit/s.
     */
    public int bitrate;
    String songTitle = "";

    public static StreamInfo empty()
    {
        return EMPTY;
    }

    public String getSongTitle()
    {
        return songTitle;
    }
}
