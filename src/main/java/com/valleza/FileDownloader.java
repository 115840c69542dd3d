package com.valleza;

import android.app.IntentService;
import android.content.Intent;

/**
 * Work of the download cache that runs in its own service.
 */
public class FileDownloader extends IntentService
{
    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
    }
}
