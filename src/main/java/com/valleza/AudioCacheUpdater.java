package com.valleza;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (SET_DOWNLOADED: KEY, the track's uri; PATH, the downloaded file) in
 * another cache file than the service's current one (AUDIO_CACHE_FILENAME), taken from the registry
 * or the app's files folder, and saves that file. Answers SAVED or ERROR with the request's extras.
 * It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
    private final int notificationId = NotificationIds.next();

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startForeground(notificationId, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String cacheFile = intent.getStringExtra("com.valleza.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.valleza.extra.KEY");
        String path = intent.getStringExtra("com.valleza.extra.PATH");
        String result = "ERROR";
        if ("com.valleza.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()) && cacheFile != null && key != null && path != null)
        {
            try
            {
                AudioCacheMap map = AudioCacheService.getCacheMap(cacheFile);
                if (map == null)
                {
                    map = getFileStreamPath(cacheFile).exists() ? AudioCacheMap.readFrom(this, cacheFile) : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
                map.setFileName(key, new File(path).getName());
                map.setDownloaded(key, true);
                map.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
                map.writeTo(this, cacheFile);
                result = "SAVED";
            }
            catch (IOException e)
            {
                result = "ERROR";
            }
        }
        Intent reply = new Intent("com.valleza.AudioCacheUpdater.broadcast." + result).addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
