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
 * A service that loads, expands and saves an application Playlist.
 * <p/>
 * If started with the action LOAD, the service will attempt to load a previously saved playlist file and broadcast
 * PLAYLIST_LOADED if the specified playlist is loaded, or PLAYLIST_NOT_LOADED otherwise. A non-zero maximum age
 * rejects playlists whose stored timestamp is too old.
 * <p/>
 * If started with the action EXPAND, the service will expand the current playlist from string-array resources and
 * broadcast PLAYLIST_EXPANDED, optionally saving the expanded playlist afterwards.
 * <p/>
 * If started with the action SAVE, the service will save the current playlist to local storage.
 * <p/>
 */
public class Audio596649_PlaylistManager extends IntentService {
    /** ACTION for the LOAD operation. */
    public static final String ACTION_LOAD = "com.valleza.Audio596649.PlaylistManager.action.LOAD";
    /** ACTION for the EXPAND operation. */
    public static final String ACTION_EXPAND = "com.valleza.Audio596649.PlaylistManager.action.EXPAND";
    /** ACTION for the SAVE operation. */
    public static final String ACTION_SAVE = "com.valleza.Audio596649.PlaylistManager.action.SAVE";
    /** ACTION for the CANCEL operation. */
    public static final String ACTION_CANCEL = "com.valleza.Audio596649.PlaylistManager.action.CANCEL";

    /** Broadcast ACTION for a PLAYLIST_LOADED event. */
    public static final String BROADCAST_ACTION_LOADED =
            "com.valleza.Audio596649.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /** Broadcast ACTION for a PLAYLIST_NOT_LOADED event. */
    public static final String BROADCAST_ACTION_NOT_LOADED =
            "com.valleza.Audio596649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /** Broadcast ACTION for a PLAYLIST_EXPANDED event. */
    public static final String BROADCAST_ACTION_EXPANDED =
            "com.valleza.Audio596649.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /** Broadcast ACTION for a PLAYLIST_SAVED event. */
    public static final String BROADCAST_ACTION_SAVED =
            "com.valleza.Audio596649.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /** Broadcast ACTION for an ERROR event (occurring during any operation). */
    public static final String BROADCAST_ACTION_ERROR =
            "com.valleza.Audio596649.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys are this prefix plus a suffix such as ".FILENAME". Unlike the action names, it
     * has no Audio596649 segment, so senders must build keys from this same constant.
     */
    private static final String EXTRA_PREFIX = "com.valleza.PlaylistManager.extra";

    /**
     * Name of the SharedPreferences file that holds the saved status. getPreferencePrefix returns
     * it with a trailing dot.
     */
    private static final String PREFERENCE_PREFIX =
            "com.valleza.Audio596649.PlaylistManager";
    private static final String PREFERENCE_STATUS = "STATUS";

    /**
     * Static, so it outlives any single service instance. An IntentService may be destroyed
     * between intents, and other code in the package reads this field through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * In-memory copy of the last value passed to setStatus. broadcastError and the NOT_LOADED
     * broadcast report it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread by onHandleIntent,
     * hence volatile. Nothing here clears it, so later LOAD and EXPAND intents on the same
     * instance also take the cancelled path.
     */
    private volatile boolean cancelled;
    /**
     * Replaced on every load and save. onStartCommand and onDestroy cancel whichever store is
     * current at that moment.
     */
    private volatile Playlist.PlaylistFile fileLoader;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private LocalBroadcastManager broadcastManager;

    public Audio596649_PlaylistManager() {
        super("Audio596649_PlaylistManager");
    }

    /**
     * Creates an Intent to load a playlist from a local file.
     * @param context the context to use
     * @param filename The filename of a playlist that is saved to a local file
     * @return an Intent to load a playlist from a local file.
     */
    /* package */
    static Intent createLoadIntent(final Context context, final String filename) {
        // Build the configuration Intent, pass in our parameters
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio596649_PlaylistManager.class);
        // This key must match the one read in onHandleIntent and the one echoed in broadcasts.
        intent.putExtra(EXTRA_PREFIX+".FILENAME", filename);
        // maxAge is always zero
        intent.putExtra(EXTRA_PREFIX+".MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Loads a previously-cached playlist.
     * @param filename The filename of the cached playlist
     * @param maxAgeMillis Maximum number of milliseconds allowed since the cached playlist was saved
     * @return the cached playlist, or null if it could not be loaded
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // Stays null on every unsuccessful path: a stale file, a missing file, an I/O error, or a
        // store that reports cancelled or failed.
        Playlist playlist = null;
        fileLoader = new Playlist.PlaylistFile();
        if(null != fileLoader) {
            try {
                // We measure the current time
                final long now = System.currentTimeMillis();

                // Load the file
                fileLoader.load(this, filename);
                // A cancelled store returns null without setting a status here; the caller checks
                // for cancellation separately. A failed one is ERROR_LOADING.
                if(!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
                    // If elapsed time is greater than maxAgeMillis, do nothing and exit
                    final long elapsed = now - fileLoader.timestamp;
                    // The age check runs only for a positive limit, so 0 accepts a file of any
                    // age. A negative elapsed time (a stored timestamp later than now) also counts
                    // as stale. `now` is taken before the load, so load time does not add to the
                    // age. Example: with a limit of 86,400,000 ms and a file saved 90,000,000 ms
                    // earlier, the result is STALE.
                    if(maxAgeMillis > 0L && (elapsed < 0L || elapsed > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // Read the playlist and return it to the caller
                    playlist = fileLoader.toPlaylist(this);
                    // FRESH is set before AudioService is notified, so a status read from that
                    // callback already sees FRESH.
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if(fileLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch(FileNotFoundException notFound) {
                // This catch must stay before the IOException catch. FileNotFoundException is a
                // subclass of IOException, so a later placement would not compile. A missing file
                // is reported as NOT_FOUND, which lets receivers tell it apart from an unreadable
                // file.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException exception) {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Retrieves the current playlist, as last loaded or expanded by the service.
     * @return the current playlist.
     */
    /* package */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Assigns the current playlist, which later EXPAND and SAVE operations work on.
     * @param playlist the new playlist being assigned to the current playlist
     */
    /* package */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Call this method to save a playlist to local storage.
     *
     * @param playlist the playlist to save to a local filename
     * @param filename the local filename to save to.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // Guard against invalid playlists
        if(null == playlist || null == filename || "".equals(filename)) {
            // A null playlist, or a null or empty filename, fails at once with ERROR_SAVING. The
            // error broadcast includes the filename only when it is non-null.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Save the playlist to file
        setStatus(PlaylistStatus.SAVING);
        // This replaces fileLoader, so a CANCEL arriving now targets the save. onDestroy, however,
        // leaves the store alone while the status is SAVING.
        fileLoader = new Playlist.PlaylistFile(playlist);
        if(null != fileLoader) {
            try {
                fileLoader.save(this, filename);

                // Broadcast the fact that our playlist has been saved to (cache) storage
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch(IOException exception) {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void setStatus(final PlaylistStatus newStatus) {
        // The field is updated first, then the value is saved so readStatus can see it without a
        // service instance.
        status = newStatus;
        saveStatus(PREFERENCE_STATUS, newStatus);
    }

    private void saveStatus(final String key, final PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCE_PREFIX, Context.MODE_PRIVATE);
        if(null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if(null != editor) {
                editor.putString(key, value.name());
                // commit() writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Reads the last saved status of the application from the PlaylistManager preferences.
     * @param context the context to use
     * @return the last saved status of the application
     */
    /* package */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        // With nothing stored, the result is UNKNOWN.
        PlaylistStatus last = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_PREFIX, Context.MODE_PRIVATE);
        if(null != prefs && prefs.contains(PREFERENCE_STATUS)) {
            // The stored string must be the name of an existing PlaylistStatus constant, because
            // valueOf throws IllegalArgumentException otherwise. Renaming or removing a constant
            // therefore affects values saved earlier.
            last = PlaylistStatus.valueOf(prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return last;
    }

    /**
     * Returns the preference prefix.
     * @return the preference prefix
     */
    public static String getPreferencePrefix() {
        // For example, this returns "com.valleza.Audio596649.PlaylistManager." with
        // the final dot.
        return PREFERENCE_PREFIX+'.';
    }

    /**
     * Broadcast that a playlist with a given filename has been saved.
     * @param filename the name of the playlist that was saved.
     */
    private void broadcastPlaylistSaved(final String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ACTION_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_PREFIX+".FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Broadcast that an operation failed or was cancelled, along with the current status.
     * @param filename the name of the playlist file involved, if any.
     * @param playlistId the id of the playlist involved, if any.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers read the reason from STATUS (for example CANCELLED_LOADING or ERROR_SAVING),
        // so setStatus must run before this call.
        broadcast.putExtra(EXTRA_PREFIX+".STATUS", this.status.name());
        if(null != filename) {
            broadcast.putExtra(EXTRA_PREFIX+".FILENAME", filename);
        }
        if(null != playlistId) {
            broadcast.putExtra(EXTRA_PREFIX+".PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * A convenience boolean for checking if the service is expanding a playlist.
     * @param context the context to use
     * @return <code>true</code> if the service is expanding a playlist.
     */
    /* package */
    static boolean isExpanding(final ContextWrapper context) {
        // Reads the saved status rather than the field, so any context can ask without holding the
        // service.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * A convenience boolean for checking if the service is loading or expanding a playlist.
     * @param context the context to use
     * @return <code>true</code> if the service is loading or expanding a playlist.
     */
    /* package */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * A convenience boolean for checking if the service is saving or expanding a playlist.
     * @param context the context to use
     * @return <code>true</code> if the service is saving or expanding a playlist.
     */
    /* package */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be assigned before any intent is handled, since every broadcast goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the store is left untouched so a save in progress can complete. Otherwise
        // a pending or running load is cancelled by setting its state directly.
        if(this.status != PlaylistStatus.SAVING && null != fileLoader && (fileLoader.isPending() || fileLoader.isRunning())) {
            fileLoader.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if(null != playlistBuilder && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if(null != intent) {
            // Load, expand, or save a playlist depending on the action received
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action)) {
                // Mark the service as loading
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_PREFIX+".FILENAME");
                // A missing extra means a one-day limit: 24*60*60*1000 = 86,400,000 ms.
                // createLoadIntent always sends 0, which turns the age check off.
                final long maxAge = intent.getLongExtra(EXTRA_PREFIX+".MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);

                if(null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAge);

                    // If the action was cancelled, set the status appropriately
                    if(cancelled || (null != fileLoader && fileLoader.isCancelled()) ||
                            (null != playlistBuilder && playlistBuilder.isCancelled())) {
                        // Cancellation takes priority over success. Even when a playlist was
                        // loaded, currentPlaylist stays unchanged and only an error is broadcast.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if(null != playlist) {
                        // Broadcast that the playlist has been loaded
                        if(null != playlist) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_ACTION_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only after a successful load that was
                            // not cancelled.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PREFIX+".FILENAME", filename);
                            broadcast.putExtra(EXTRA_PREFIX+".PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_ACTION_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS tells receivers the reason: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra(EXTRA_PREFIX+".STATUS", this.status.name());
                        broadcast.putExtra(EXTRA_PREFIX+".FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if(ACTION_EXPAND.equals(action)) {
                // Mark the service as expanding
                setStatus(PlaylistStatus.EXPANDING);
                // The local copy fixes which playlist is expanded, even if setCurrentPlaylist runs
                // during expansion.
                final Playlist playlist = currentPlaylist;
                if(null != playlist) {
                    Playlist expandedPlaylist;
                    final String currentId = playlist.id;
                    // All four resource IDs default to 0. getStringArray throws
                    // Resources.NotFoundException for an ID that does not exist, so senders must
                    // supply every one.
                    final int filesId = intent.getIntExtra(EXTRA_PREFIX+".FILES_RES_ID", 0);
                    final int titlesId = intent.getIntExtra(EXTRA_PREFIX+".TITLES_RES_ID", 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_PREFIX+".DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_PREFIX+".TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra(EXTRA_PREFIX+".FILENAME");
                    // Saving needs both the flag and a non-empty filename. A null filename passes
                    // this test, then fails in savePlaylist with ERROR_SAVING.
                    final boolean save = (!"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_PREFIX+".SAVE_AFTER_EXPANDING", false));

                    if(cancelled) {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        expandedPlaylist = null;
                        if(null != playlist) {
                            final Resources resources = getResources();
                            if(null != resources) {
                                playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                                if(null != playlistBuilder) {
                                    final String[] fileNamesArray = resources.getStringArray(filesId);
                                    final String[] titlesArray = resources.getStringArray(titlesId);
                                    final String[] descriptionsArray = resources.getStringArray(descriptionsId);
                                    final String[] trackTypesArray = resources.getStringArray(trackTypesId);

                                    // Build the expanded playlist from the resource metadata
                                    playlistBuilder.title = playlist.title;
                                    playlistBuilder.author = playlist.author;
                                    playlistBuilder.description = playlist.description;
                                    playlistBuilder.category = playlist.category;
                                    // Metadata is copied from the current playlist, while the
                                    // tracks come only from the four resource arrays.
                                    expandedPlaylist = playlistBuilder.addTracks(fileNamesArray, titlesArray,
                                            descriptionsArray, trackTypesArray).build();
                                }
                            }
                        }
                    }

                    // If the action was cancelled, update the status.
                    if(null != playlistBuilder && playlistBuilder.isCancelled()) {
                        // Cancellation is checked before success, so a cancelled expansion never
                        // replaces currentPlaylist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentId);
                    } else if(null != expandedPlaylist) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // If the playlist has been expanded, broadcast that fact
                        if(null != expandedPlaylist) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_ACTION_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist becomes the expanded playlist before the save below
                            // runs, and EXPANDED is broadcast before any SAVED.
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PREFIX+".PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // And save to local storage if this flag has been passed.
                        if(save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // Error building the playlist so notify listeners
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentId);
                    }
                } else {
                    // No current playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No playlist has been loaded or set, so there is no id to report.
                    broadcastError(null, null);
                }
            } else if(ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE always writes currentPlaylist. When there is none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PREFIX+".FILENAME"));
            } else if(ACTION_CANCEL.equals(action)) {
                // If this came in as an Intent, ignore it (we handle it in the Intent passed to onStartCommand)
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Check for a cancel action and stop any running load or expansion if we see it
        if(null != intent && ACTION_CANCEL.equals(intent.getAction())) {
            // onStartCommand runs on the main thread as each intent arrives, while onHandleIntent
            // works through queued intents one at a time on a worker thread. Handling CANCEL here
            // lets it reach an operation already running instead of waiting in the queue.
            cancelled = true;
            if(null != fileLoader) {
                fileLoader.state = Playlist.PlaylistFile.State.CANCELLED;
            }
            if(null != playlistBuilder) {
                playlistBuilder.cancel();
            }

            // When the service stops, onDestroy again cancels any store or expander that is still
            // pending or running.
            stopSelf();
        }
        // The CANCEL intent still goes to the super call and is queued, and onHandleIntent ignores
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
