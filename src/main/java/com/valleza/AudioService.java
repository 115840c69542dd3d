package com.valleza;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays a screen's playlist with a MediaPlayer. Screens bind to it, hand it their playlist and
 * start it with the play, pause, stop, previous and next actions; it reports its state, position,
 * now-playing text and errors by local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    static final String ACTION_PLAY = "com.valleza.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.valleza.audio.action.PAUSE";
    static final String ACTION_STOP = "com.valleza.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.valleza.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.valleza.audio.action.NEXT";

    static final String EXTRA_TRACK_INDEX = "com.valleza.extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = "com.valleza.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.valleza.extra.PLAYLIST_LOAD_INTENT";

    /**
     * The running service, for playlists a manager hands over (onPlaylistLoaded).
     */
    private static AudioService instance;

    /**
     * Where in milliseconds the next track prepared starts (then back to 0); screens set it to 0
     * when they hand over a list.
     */
    public int startPosition;
    private boolean autoResume;

    private MediaPlayer player;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean prepared;
    /**
     * The track the player holds. Screens move the playlist's current index before they send
     * PLAY, so a paused track is told by this.
     */
    private AudioItem playerItem;
    private String nowPlayingText = "";
    /**
     * A PLAY intent for a playlist the service does not hold waits here for that playlist to load.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    /**
     * The cache file the screens' cache service keeps (AudioCacheService.setCurrentKey), and
     * whether the current track plays from a file downloaded to it.
     */
    private static final String CACHE_KEY = "audio_cache.dat";
    private boolean playingCachedFile;

    @Override
    public void onCreate()
    {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy()
    {
        releasePlayer();
        if (instance == this)
        {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action))
        {
            onPlayIntent(intent);
        }
        else if (ACTION_PAUSE.equals(action))
        {
            pause();
        }
        else if (ACTION_STOP.equals(action))
        {
            stop();
        }
        else if (ACTION_PREVIOUS.equals(action))
        {
            if (playlist != null && playlist.previous() != -1)
            {
                play(playlist.getCurrentIndex());
            }
        }
        else if (ACTION_NEXT.equals(action))
        {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL) != -1)
            {
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays TRACK_INDEX, or resumes a paused track. A PLAY for another playlist (PLAYLIST_ID) first
     * sends PLAYLIST_LOAD_INTENT and plays once the manager hands the list over.
     */
    private void onPlayIntent(Intent intent)
    {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
        {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null)
            {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                try
                {
                    loadIntent.send();
                }
                catch (PendingIntent.CanceledException e)
                {
                    pendingPlaylistId = null;
                    broadcastError(e.toString());
                }
            }
            return;
        }
        if (playlist == null)
        {
            return;
        }
        if (index == -1)
        {
            index = playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex() : 0;
        }
        if (state == PlaybackState.Paused && AudioItem.areSame(playlist.getItem(index), playerItem))
        {
            resume();
        }
        else
        {
            if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // A track the user picks starts a new shuffled run, which plays every other track
                // after it.
                playlist.setCurrentIndex(index);
                playlist.shuffle();
            }
            play(index);
        }
    }

    /**
     * A manager has loaded a saved playlist; a PLAY that waits for it plays now.
     */
    public static void onPlaylistLoaded(Playlist loaded)
    {
        final AudioService service = instance;
        if (service != null && loaded != null && loaded.id != null && loaded.id.equals(service.pendingPlaylistId))
        {
            final Playlist list = loaded;
            new android.os.Handler(service.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (list.id.equals(service.pendingPlaylistId))
                    {
                        int index = service.pendingTrackIndex;
                        service.pendingPlaylistId = null;
                        service.setPlaylist(list);
                        service.play(index);
                    }
                }
            });
        }
    }

    /**
     * A manager has expanded the playlist it was given; the screens hand the expanded list over.
     */
    public static void onPlaylistExpanded(Playlist expanded)
    {
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * Takes a screen's playlist. When it is the list playing now, its current track follows the
     * service's.
     */
    public void setPlaylist(Playlist newPlaylist)
    {
        if (newPlaylist != null && playlist != null && newPlaylist != playlist && newPlaylist.isSamePlaylist(playlist) && state != PlaybackState.Stopped)
        {
            int index = newPlaylist.indexOf(playlist.getCurrentItem());
            if (index != -1)
            {
                newPlaylist.setCurrentIndex(index);
            }
        }
        playlist = newPlaylist;
    }

    public void setAutoResume(boolean autoResume)
    {
        this.autoResume = autoResume;
    }

    public AudioItem getCurrentItem()
    {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public PlaybackState getState()
    {
        return state;
    }

    public String getNowPlayingText()
    {
        return nowPlayingText;
    }

    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getPreviousAction()
    {
        return ACTION_PREVIOUS;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    public boolean isPrepared()
    {
        return prepared;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    /**
     * True while the current track is read from the network rather than from a file.
     */
    public boolean isStreaming()
    {
        AudioItem item = getCurrentItem();
        return item != null && item.isRemote() && !playingCachedFile;
    }

    /**
     * The position in the current track in milliseconds, or -1 when none is prepared.
     */
    public int getCurrentPosition()
    {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * The current track's length in milliseconds, or -1 when unknown.
     */
    public int getDuration()
    {
        int duration = prepared ? player.getDuration() : -1;
        return duration > 0 ? duration : -1;
    }

    public void seekTo(int position)
    {
        if (prepared)
        {
            player.seekTo(position);
            Intent intent = broadcast("com.valleza.broadcast.POSITION_CHANGED");
            intent.putExtra("com.valleza.extra.SEEK_POSITION", position);
            send(intent);
        }
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
    }

    /**
     * Prepares and plays the track at index: an asset from the playlist's folder, the file the
     * download cache holds for it, or the remote file or stream itself.
     */
    void play(int index)
    {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null)
        {
            return;
        }
        playlist.setCurrentIndex(index);
        releasePlayer();
        playerItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setNowPlayingText(TextUtils.isEmpty(item.title) ? item.uri : item.title);
        setState(PlaybackState.Preparing);
        send(broadcast("com.valleza.broadcast.TRACK_CHANGED"));
        String cachedPath = cachedFilePath(item.uri);
        playingCachedFile = !item.isAsset() && cachedPath.length() > 0;
        try
        {
            setDataSource(item, cachedPath);
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e)
        {
            fail(e.toString());
        }
    }

    /**
     * The downloaded file the cache holds for the uri, or "" when it holds none.
     */
    private static String cachedFilePath(String uri)
    {
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_KEY);
        String path = cache != null && cache.isCached(uri) ? cache.getFilePath(uri) : "";
        return path.length() > 0 && new File(path).exists() ? path : "";
    }

    /**
     * Points the player at the track's audio: an asset through its AssetFileDescriptor under the
     * playlist's asset folder, the downloaded file the cache holds for a remote track, or a remote
     * file or a live stream by its URL.
     */
    private void setDataSource(AudioItem item, String cachedPath) throws IOException
    {
        if (item.isAsset())
        {
            String folder = playlist.folder;
            AssetFileDescriptor fd = getAssets().openFd(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
            player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            fd.close();
        }
        else if (playingCachedFile)
        {
            player.setDataSource(cachedPath);
        }
        else
        {
            player.setDataSource(item.uri);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        prepared = true;
        if (startPosition > 0)
        {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED) != -1)
        {
            play(playlist.getCurrentIndex());
        }
        else
        {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        fail(getString(R.string.unable_to_play_track, what, extra));
        return true;
    }

    private void fail(String message)
    {
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastError(message);
    }

    void pause()
    {
        if (state == PlaybackState.Playing)
        {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void resume()
    {
        player.start();
        setState(PlaybackState.Playing);
    }

    void stop()
    {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer()
    {
        prepared = false;
        playerItem = null;
        if (player != null)
        {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState)
    {
        state = newState;
        if (playlist != null)
        {
            playlist.playbackState = newState;
        }
        Intent intent = broadcast("com.valleza.broadcast.STATE_CHANGED");
        intent.putExtra("com.valleza.extra.STATE", newState.name());
        intent.putExtra("com.valleza.extra.PLAYER_TYPE", 0);
        send(intent);
    }

    private void setNowPlayingText(String text)
    {
        nowPlayingText = text;
        Intent intent = broadcast("com.valleza.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.valleza.extra.NOW_PLAYING_TEXT", text);
        send(intent);
    }

    private void broadcastError(String message)
    {
        Intent intent = broadcast("com.valleza.broadcast.ERROR");
        intent.putExtra("com.valleza.extra.ERROR_MESSAGE", message);
        send(intent);
    }

    private static Intent broadcast(String action)
    {
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
    }

    private void send(Intent intent)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
