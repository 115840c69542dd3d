package com.valleza;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Loads a cache file (FILENAME) from the app's files folder, one request at a time, registers the
 * map it holds with AudioCacheService.putCacheMap under that name, and answers LOADED,
 * FILE_NOT_FOUND or ERROR with the request's extras (MERGE_AND_DELETE among them).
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
        String key = intent.getStringExtra("com.valleza.extra.FILENAME");
        String result;
        if (key == null || !getFileStreamPath(key).exists())
        {
            result = "FILE_NOT_FOUND";
        }
        else
        {
            try
            {
                AudioCacheService.putCacheMap(key, AudioCacheMap.readFrom(this, key));
                result = "LOADED";
            }
            catch (IOException e)
            {
                result = "ERROR";
            }
        }
        Intent reply = new Intent("com.valleza.AudioCacheLoader.broadcast." + result).addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
