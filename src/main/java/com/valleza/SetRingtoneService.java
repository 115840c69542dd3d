package com.valleza;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound. The track (an asset of
 * the app, or a remote file it downloads) becomes a sound file in the shared folder of its type,
 * registered with the media store; then it is set as the default of the type. Answers with the
 * local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService
{
    public static final String EXTRA_AUDIO_ITEM = "com.valleza.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.valleza.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.valleza.SetRingtoneService.RINGTONE_TYPE";
    public static final String EXTRA_RINGTONE_URI = "com.valleza.SetRingtoneService.RINGTONE_URI";
    public static final String EXTRA_ERROR_MESSAGE = "com.valleza.SetRingtoneService.ERROR_MESSAGE";
    public static final String ACTION_RINGTONE_SET = "com.valleza.SetRingtoneService.RINGTONE_SET";
    public static final String ACTION_ERROR = "com.valleza.SetRingtoneService.ERROR";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent answer = new Intent(ACTION_ERROR).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_RINGTONE_TYPE, type);
        try
        {
            Uri uri = addSound(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
            if (uri == null)
            {
                throw new IOException("The media store did not take " + item.uri);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            answer.setAction(ACTION_RINGTONE_SET).putExtra(EXTRA_RINGTONE_URI, uri.toString());
        }
        catch (IOException | RuntimeException e)
        {
            answer.putExtra(EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage()));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    /**
     * Copies the track into the shared sounds folder of the type and registers it with the media
     * store as a sound of that type; returns its media store uri.
     */
    private Uri addSound(AudioItem item, String folder, int type) throws IOException
    {
        String name = Uri.parse(item.uri).getLastPathSegment();
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri) : new URL(item.uri).openStream();
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                // Scoped storage: the media store makes the file, hidden from others until written.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                Uri uri = resolver.insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
                if (uri != null)
                {
                    copy(in, resolver.openOutputStream(uri));
                    values.clear();
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    resolver.update(uri, values, null, null);
                }
                return uri;
            }
            // Before Android 10 the app writes the file itself (WRITE_EXTERNAL_STORAGE) and
            // registers its path, replacing an earlier entry for the same file.
            File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            file.getParentFile().mkdirs();
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            Uri collection = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            resolver.delete(collection, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
            return resolver.insert(collection, values);
        }
        finally
        {
            in.close();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        try
        {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0)
            {
                out.write(buffer, 0, count);
            }
        }
        finally
        {
            out.close();
        }
    }
}
