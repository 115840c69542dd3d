package com.valleza;

import android.app.IntentService;
import android.content.Intent;

/**
 * Work of the download cache that runs in its own service.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
    }
}
