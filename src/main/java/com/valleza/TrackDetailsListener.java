package com.valleza;

/**
 * Told on the main thread what a tag task read: the track's tags, or null when its file could not
 * be read.
 */
public interface TrackDetailsListener
{
    void onTags(TrackDetails details);
}
