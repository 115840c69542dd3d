package com.valleza;

import android.app.IntentService;
import android.content.Intent;

/**
 * Work of the download cache that runs in its own service.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
    }
}
