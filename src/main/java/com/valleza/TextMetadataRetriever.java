package com.valleza;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Reads a track's title, artist, album and year from the audio file itself: the ID3v2.3/2.4 text
 * frames at its start, else the ID3v1 tag in its last 128 bytes.
 */
public class TextMetadataRetriever
{
    public interface OnMetaRetrievedCallback
    {
        void onMetaRetrieved(HashMap<String, String> metadata);
    }

    private static final Charset[] ENCODINGS = {StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16, StandardCharsets.UTF_16BE, StandardCharsets.UTF_8};

    /**
     * Reads the tags of the file in, which is length bytes long (-1 when not known: then only
     * ID3v2 is read), and hands callback those found under "title", "artist", "album" and "year",
     * or "ERROR" with the reason when the file cannot be read.
     */
    public static void retrieve(InputStream in, long length, OnMetaRetrievedCallback callback)
    {
        HashMap<String, String> tags = new HashMap<>();
        try
        {
            DataInputStream data = new DataInputStream(in);
            byte[] header = new byte[10];
            data.readFully(header);
            if (header[0] == 'I' && header[1] == 'D' && header[2] == '3')
            {
                byte[] tag = new byte[synchsafe(header, 6)];
                data.readFully(tag);
                readFrames(tag, header[3] == 4, tags);
            }
            else if (length >= 128 + header.length)
            {
                long rest = length - 128 - header.length;
                while (rest > 0)
                {
                    long skipped = data.skip(rest);
                    if (skipped <= 0)
                    {
                        throw new EOFException();
                    }
                    rest -= skipped;
                }
                byte[] tag = new byte[128];
                data.readFully(tag);
                if (tag[0] == 'T' && tag[1] == 'A' && tag[2] == 'G')
                {
                    put(tags, "title", text(tag, 3, 30, StandardCharsets.ISO_8859_1));
                    put(tags, "artist", text(tag, 33, 30, StandardCharsets.ISO_8859_1));
                    put(tags, "album", text(tag, 63, 30, StandardCharsets.ISO_8859_1));
                    put(tags, "year", text(tag, 93, 4, StandardCharsets.ISO_8859_1));
                }
            }
        }
        catch (IOException e)
        {
            tags.clear();
            tags.put("ERROR", e.toString());
        }
        callback.onMetaRetrieved(tags);
    }

    /**
     * The text frames of an ID3v2 tag's body; frame sizes are synchsafe in version 2.4 only.
     */
    private static void readFrames(byte[] tag, boolean v24, HashMap<String, String> tags)
    {
        int pos = 0;
        while (pos + 10 <= tag.length && tag[pos] != 0)
        {
            String id = new String(tag, pos, 4, StandardCharsets.ISO_8859_1);
            int size = v24 ? synchsafe(tag, pos + 4) : ((tag[pos + 4] & 0xff) << 24) | ((tag[pos + 5] & 0xff) << 16) | ((tag[pos + 6] & 0xff) << 8) | (tag[pos + 7] & 0xff);
            if (size < 1 || pos + 10 + size > tag.length)
            {
                break;
            }
            String key = id.equals("TIT2") ? "title" : id.equals("TPE1") ? "artist" : id.equals("TALB") ? "album" : id.equals("TYER") || id.equals("TDRC") ? "year" : null;
            if (key != null && tag[pos + 10] >= 0 && tag[pos + 10] < ENCODINGS.length)
            {
                String value = text(tag, pos + 11, size - 1, ENCODINGS[tag[pos + 10]]);
                // TDRC holds a timestamp such as 2019-05-01; the year is its first four digits.
                put(tags, key, key.equals("year") && value.length() > 4 ? value.substring(0, 4) : value);
            }
            pos += 10 + size;
        }
    }

    private static int synchsafe(byte[] b, int at)
    {
        return ((b[at] & 0x7f) << 21) | ((b[at + 1] & 0x7f) << 14) | ((b[at + 2] & 0x7f) << 7) | (b[at + 3] & 0x7f);
    }

    /**
     * The text up to its first null character, trimmed.
     */
    private static String text(byte[] b, int at, int length, Charset charset)
    {
        String value = new String(b, at, length, charset);
        int end = value.indexOf('\0');
        return (end < 0 ? value : value.substring(0, end)).trim();
    }

    private static void put(HashMap<String, String> tags, String key, String value)
    {
        if (value.length() > 0)
        {
            tags.put(key, value);
        }
    }
}
