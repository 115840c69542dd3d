package com.valleza;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService.putCacheMap under FILENAME to the cache file
 * of that name in the app's files folder, one request at a time, and answers SAVED or ERROR with
 * FILENAME. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService
{
    private final int notificationId = NotificationIds.next();

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * The notification the saver and the updater run in the foreground with.
     */
    static Notification foregroundNotification(Context context)
    {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_updating_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startForeground(notificationId, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String key = intent.getStringExtra("com.valleza.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(key);
        String result = "ERROR";
        if (map != null)
        {
            try
            {
                map.writeTo(this, key);
                result = "SAVED";
            }
            catch (IOException e)
            {
                result = "ERROR";
            }
        }
        Intent reply = new Intent("com.valleza.AudioCacheSaver.broadcast." + result).addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.valleza.extra.FILENAME", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
