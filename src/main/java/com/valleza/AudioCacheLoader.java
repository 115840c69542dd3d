package com.valleza;

import android.app.IntentService;
import android.content.Intent;

/**
 * Work of the download cache that runs in its own service.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
    }
}
