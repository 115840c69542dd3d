package com.valleza;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for loading a playlist from file, expanding it
 * with track data from resources, or saving the current playlist data to a
 * file.
 */
public class Audio597505_PlaylistManager extends IntentService
{
    /**
     * Shared start of every action and broadcast name, returned by getActionPrefix() so receivers
     * can match on it. The extra names below use a different prefix, so this prefix does not match
     * them.
     */
    private static final String PLAYLISTMANAGER_ACTION_PREFIX =
            "com.valleza.Audio597505.PlaylistManager.";

    private static final String ACTION_LOAD =
            "com.valleza.Audio597505.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.valleza.Audio597505.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.valleza.Audio597505.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.valleza.Audio597505.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_LOADED =
            "com.valleza.Audio597505.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED =
            "com.valleza.Audio597505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED =
            "com.valleza.Audio597505.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED =
            "com.valleza.Audio597505.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.valleza.Audio597505.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME =
            "com.valleza.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.valleza.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.valleza.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.valleza.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "com.valleza.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.valleza.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.valleza.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.valleza.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.valleza.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of the private preferences file. readStatus() and saveStatus() must use the same name
     * for the status to be shared.
     */
    private static final String NAME_PREF =
            "com.valleza.Audio597505.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * 24 * 60 * 60 * 1000 = 86400000. This is the max age used when a LOAD intent has no
     * EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long MILLISECS_PER_DAY = 86400000L;

    /**
     * Static, so it outlives each service instance. An IntentService is destroyed once its queue
     * is empty, but this value stays readable through getCurrentPlaylist().
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * These fields are volatile because onStartCommand() and onDestroy() run on the main thread
     * while onHandleIntent() runs on the worker thread. Cancellation written on one thread must be
     * seen on the other.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistFile loader;

    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio597505_PlaylistManager()
    {
        // Names the IntentService worker thread.
        super("Audio597505_PlaylistManager");
    }

    /**
     * Creates an intent that starts this service to perform action LOAD. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // An explicit intent for this class. The action selects the branch in onHandleIntent().
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio597505_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);   // load regardless of when saved

        return intent;
    }

    /**
     * Tries to load the playlist data from the named file. This file will have
     * been saved previously to the app's private storage directory. On
     * successful load the AudioService is given the loaded playlist.
     * <p>
     * Called by the onHandleIntent() method.
     * <p>
     * Sets the status variable accordingly.
     *
     * @param filename the name of the file containing the playlist data.
     * @param maxAge   the maximum age of the loaded playlist in milliseconds.
     * @return the loaded playlist, or null if there was no data to load.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistFile();
        if (loader != null)
        {
            try
            {
                long startTime = System.currentTimeMillis();
                loader.load(this, filename);

                // Did load succeed?
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // Yes. So check how old the saved data is.
                    long dataAge = startTime - loader.timestamp;
                    // A maxAge of 0 or less turns the age check off, which is how
                    // createLoadIntent() loads any saved file. A negative age means the save time
                    // is later than the start time, and that also counts as stale. Example: with
                    // maxAge 86400000, data saved 90000000 ms before the start is stale.
                    if (maxAge > 0L && (dataAge < 0L || dataAge > maxAge))
                    {
                        // Playlist data is too old, so ignore.
                        setStatus(PlaylistStatus.STALE);
                    } else
                    {
                        // If not too old then load up the playlist ready to play
                        playlist = loader.toPlaylist(this);
                        // Only this branch returns a non-null playlist. A cancelled load returns
                        // null and leaves the status as it was; a failed one is ERROR_LOADING.
                        setStatus(PlaylistStatus.FRESH);

                        // update the service with the latest playlist
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe)
            {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to give NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Gets the last saved status from shared preferences and returns it
     *
     * @param cw a wrapper of the context where the broadcast intent was made.
     * @return the most recently saved status.
     */
    static PlaylistStatus readStatus(ContextWrapper cw)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = cw.getSharedPreferences(
                NAME_PREF, MODE_PRIVATE);

        if (sp != null && sp.contains(PREFS_STATUS))
        {
            status = PlaylistStatus.valueOf(
                    sp.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name())
            );
        }

        return status;
    }

    public static String getActionPrefix()
    {
        return PLAYLISTMANAGER_ACTION_PREFIX;
    }

    /**
     * Lets other classes in the current package set the current playlist.
     *
     * @param playlist the new current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Saves the playlist data to the named file and broadcasts the outcome.
     * <p>
     * Called by the onHandleIntent method.
     * <p>
     * Sets the status variable accordingly.
     *
     * @param playlist whose data are now to be saved.
     * @param filename name of file that playlist data are now to be
     *                 saved.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null or empty filename or a missing playlist is reported as ERROR_SAVING without
        // touching any file. The filename in the error broadcast may be null.
        if (playlist == null ||
                filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else
        {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null)
            {
                return;
            } else
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ioe)
                {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates the playlist manager status to the specified value and stores it
     * in the shared preferences.
     *
     * @param status new playlist manager status.
     */
    private void setStatus(PlaylistStatus status)
    {
        // The field and the stored preference are always updated together. broadcastError() and
        // the NOT_LOADED broadcast read the field, so setStatus() must run before them.
        this.status = status;
        saveStatus(PREFS_STATUS, status);
    }

    /**
     * Broadcasts a message to activities telling them that the playlist data
     * has been saved to a file.
     *
     * @param filename the name of the file that the playlist data has been
     *                 saved to.
     */
    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores the specified playlist manager status string to the shared
     * preferences.
     *
     * @param key    shared preferences key whose string value is to
     *               be updated.
     * @param status new playlist manager status.
     */
    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences sp = getSharedPreferences(
                NAME_PREF, MODE_PRIVATE);
        if (sp != null)
        {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null)
            {
                spe.putString(key, status.name());
                // commit() writes synchronously, so readStatus() elsewhere sees the new status
                // once setStatus() returns. It blocks the calling thread, which is the worker
                // thread for every call except none made from the main thread here.
                spe.commit();
            }
        }
    }

    /**
     * Broadcasts a message to the activities telling them that the playlist
     * couldn't be loaded, expanded or saved.
     *
     * @param filename   the name of the file containing or to contain
     *                   the playlist data that could not be loaded or saved.
     * @param playlistID the ID of the playlist that couldn't be handled.
     */
    private void broadcastError(String filename, String playlistID)
    {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Each caller sets the status just before calling, so this carries the reason for the
        // failure.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Utility method to let other classes in the current package get the
     * current playlist.
     *
     * @return the most recently loaded, expanded or set playlist.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Utility method to let other classes in the current package find out if the
     * service is currently expanding a playlist.
     *
     * @param cw the wrapper for the context where this method is called.
     * @return true if operation is currently expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper cw)
    {
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }

    /**
     * Utility method to let other classes in the current package find out if the
     * service is currently loading or expanding a playlist.
     *
     * @param cw the wrapper for the context where this method is called.
     * @return true if operation is currently loading or expanding a playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw)
    {
        // LOADING and EXPANDING are written at the start of a task and replaced only when it ends,
        // so this reports the task in progress.
        PlaylistStatus status = readStatus(cw);

        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Utility method to let other classes in the current package find out if the
     * service is currently saving or expanding a playlist.
     *
     * @param cw the wrapper for the context where this method is called.
     * @return true if operation is currently saving or expanding a playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus status = readStatus(cw);

        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Sets up the broadcast manager ready for when we have data to broadcast
     * stuff.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels any loading or expanding that is still under way before the
     * service is destroyed.
     */
    @Override
    public void onDestroy()
    {
        // Skipped while the status is SAVING, so a save under way is not marked cancelled when the
        // service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles the LOAD, EXPAND and SAVE actions communicated to the service
     * via the Intents sent to it.
     *     <br>
     *     Load intents must include EXTRA_FILENAME so as to indicate the
     *     filename from which the playlist is to be loaded. If they don't then
     *     an error is broadcast.
     *     <br>
     *     Expand intents give the resource IDs of the string arrays holding
     *     the track files, titles, descriptions and types with which the
     *     current playlist is expanded. The expanded playlist may then be
     *     saved to the file named in the intent.
     *     <br>
     *     Save intents save the current playlist to the named file.
     *     <br>
     *     Cancel intents are handled in onStartCommand().
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                // so get the filename to load the playlist from
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Get the maximum age of the file from the intent
                long maxAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);

                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else
                {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

                    // Also checks an expander left by an earlier EXPAND on this instance. A
                    // cancelled expansion therefore makes this load report CANCELLED_LOADING.
                    if (cancelled ||
                            ((loader != null && loader.isCancelled()) ||
                                    (expander != null && expander.isCancelled())))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null)
                    {
                        // Broadcast the newly loaded playlist to activities
                        if (loadedPlaylist != null)
                        {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast is sent. Receivers that
                            // call getCurrentPlaylist() then get the same playlist the broadcast
                            // announces.
                            currentPlaylist = loadedPlaylist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    loadedPlaylist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else
                    {
                        // No playlist could be loaded, so tell the activities
                        // together with the current status.
                        Intent notLoadedIntent = new Intent();

                        notLoadedIntent.setAction(BROADCAST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason, such as STALE, NOT_FOUND or ERROR_LOADING.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist builtPlaylist = getCurrentPlaylist();
                Playlist expandedPlaylist = null;

                String playlistID = null;
                String filename = null;
                boolean saveExpandedPlaylist = false;

                if (builtPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    // Returns before the checks below, so only the ERROR_EXPANDING broadcast is
                    // sent.
                    return;
                } else
                {
                    playlistID = builtPlaylist.id;

                    // All four resource extras are needed. The default 0 names no resource, and
                    // getStringArray() throws Resources.NotFoundException for it.
                    final int filesResID = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);

                    final int titlesResID = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);

                    final int descriptionsResID = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);

                    final int typesResID = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);

                    filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename still gives true here when the flag is set, because
                    // "".equals(null) is false. savePlaylist() then rejects the null name with
                    // ERROR_SAVING.
                    saveExpandedPlaylist =
                            (!("".equals(filename)) && intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, builtPlaylist.id);
                        return;
                    } else
                    {
                        if (builtPlaylist != null)
                        {
                            // Expand the playlist with the track data held in
                            // the string array resources named in the intent.
                            final Resources resources = getResources();
                            if (resources != null)
                            {
                                expander = new Playlist.PlaylistBuilder(
                                        builtPlaylist.id,
                                        builtPlaylist.name);

                                if (expander != null)
                                {
                                    final String[] trackFiles =
                                            resources.getStringArray(
                                                    filesResID);

                                    final String[] trackTitles =
                                            resources.getStringArray(
                                                    titlesResID);

                                    final String[] trackDescriptions =
                                            resources.getStringArray(
                                                    descriptionsResID);

                                    final String[] trackTypes =
                                            resources.getStringArray(
                                                    typesResID);

                                    // Carry the playlist's settings over to
                                    // the expanded playlist.
                                    expander.repeatMode = builtPlaylist.repeatMode;
                                    // The track index and position are copied unchanged, so
                                    // playback resumes at the same place in the expanded track
                                    // list.
                                    expander.trackIndex = builtPlaylist.trackIndex;
                                    expander.shuffleMode = builtPlaylist.shuffleMode;
                                    expander.trackPosition = builtPlaylist.trackPosition;

                                    expandedPlaylist = expander.addTracks
                                            (
                                                    trackFiles,
                                                    trackTitles,
                                                    trackDescriptions,
                                                    trackTypes
                                            ).build();

                                }    // end of if (expander != null)
                            }    // end of if (resources != null)
                        }    // end of if (builtPlaylist != null)
                    }    // end of if (cancelled)
                }    // end of if (builtPlaylist == null)

                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                } else
                {
                    // Did the expansion succeed?
                    if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Notify the AudioService that the playlist has been modified
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null)
                        {
                            // Broadcast the newly expanded playlist to activities.
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before sending, so receivers reading getCurrentPlaylist()
                            // see the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }

                        // Save the expanded playlist if the intent asked for it
                        if (saveExpandedPlaylist)
                        {
                            // Runs after the EXPANDED broadcast. It moves the status on to SAVING
                            // and then SAVED or ERROR_SAVING, and sends its own broadcast.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                }
            } else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                // get the current playlist to save
                Playlist playlistToSave = getCurrentPlaylist();

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * Called by the system when this service is given an Intent by the
     * startService method.
     * <p>
     * If the intent is one to cancel loading or expanding a playlist, sets the
     * cancelled flag, cancels any running loader or expander and stops the
     * service. Then returns the result of the supermethod.
     *
     * @param intent  the intent passed to the startService method in the
     *                activity that started this service.
     * @param flags   additional data about this start request.
     * @param startID identifies this start request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startID)
    {
        // onStartCommand() runs on the main thread before the intent is queued. A CANCEL therefore
        // reaches a task that is already running on the worker thread instead of waiting behind
        // it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            // Only this method sets the flag and nothing clears it. Every later LOAD or EXPAND
            // handled by this same instance takes its cancelled branch.
            cancelled = true;

            if (loader != null)
            {
                loader.state = Playlist.PlaylistFile.State.CANCELLED;
            }

            if (expander != null)
            {
                expander.cancel();
            }

            // Cancel means stop, so stop self.
            stopSelf();
        }

        // The CANCEL intent is still passed on and queued. onHandleIntent() does nothing with it.
        return super.onStartCommand(intent, flags, startID);
    }
}
