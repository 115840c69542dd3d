/*
 * Loads a playlist from a named file, builds an expanded copy of the current playlist from
 * string-array resources, and saves a playlist to a file. Each outcome is reported through a local
 * broadcast whose action starts with the action prefix. The static current playlist is the shared
 * state: a successful LOAD or EXPAND replaces it, and EXPAND and SAVE read it, so EXPAND needs an
 * earlier LOAD or setCurrentPlaylist. Each request moves from LOADING, EXPANDING or SAVING to a
 * result status written by setStatus, and broadcast receivers get that status as an extra.
 */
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
 * Handles LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL is also
 * seen in onStartCommand on the main thread, so it can flag work already running. Status is stored
 * in shared preferences, so other components can read it through readStatus.
 */
public class Audio573627_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives each service instance and is visible to callers through
     * getCurrentPlaylist without a running service.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the file being loaded or saved, so onStartCommand and onDestroy on the main thread can
     * mark it cancelled.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Set only by onStartCommand; onHandleIntent reads it on the worker thread.
     */
    private volatile boolean cancelled;
    
    public Audio573627_PlaylistManager() {
        super("Audio573627_PlaylistManager");
        // The preferences are not touched until the first setStatus call, so readStatus still
        // returns whatever an earlier instance stored.
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent("com.valleza.Audio573627.PlaylistManager.action.LOAD", null, context, Audio573627_PlaylistManager.class);
        intent.putExtra("com.valleza.PlaylistManager.extra.FILENAME", fileName);
        // A max age of 0 turns off the staleness check in loadPlaylist; the 24-hour default in
        // onHandleIntent applies only when this extra is absent.
        intent.putExtra("com.valleza.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns the loaded playlist, or null on failure, cancel, staleness or an I/O exception; each
     * of these leaves its own status except cancel.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        this.playlistFile = new Playlist.PlaylistFile();
        final Playlist.PlaylistFile file = this.playlistFile;
        Playlist playlist = null;
        if (file != null) {
            try {
                // The clock is read before loading, so the age is measured from the start of the
                // load.
                final long currentTimeMillis = System.currentTimeMillis();
                this.playlistFile.load(this, fileName);
                // A failure is stored as ERROR_LOADING; a cancel is reported by the caller.
                if (this.playlistFile.isCancelled() || this.playlistFile.hasFailed()) {
                    if (this.playlistFile.hasFailed()) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                final long timestamp = this.playlistFile.timestamp;
                // A timestamp in the future or older than the limit is stale. For example, with a
                // limit of 86400000 ms, a file saved 90000000 ms ago is rejected.
                if (maxAgeMillis > 0L && (currentTimeMillis - timestamp < 0L || currentTimeMillis - timestamp > maxAgeMillis)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = this.playlistFile.toPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent sends the loaded broadcast.
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException ex) {
                // A missing file gets its own status, separate from other read errors.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Returns UNKNOWN when nothing has been stored; a stored name that matches no constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.valleza.Audio573627.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }
    
    public static String getActionPrefix() {
        return "com.valleza.Audio573627.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(final Playlist playlist) {
        Audio573627_PlaylistManager.currentPlaylist = playlist;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        // EXPANDING counts as both loading and saving, since an expand may end with a save.
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }
    
    static Playlist getCurrentPlaylist() {
        return Audio573627_PlaylistManager.currentPlaylist;
    }
    
    /**
     * A null playlist or a null or empty name skips the save and falls through to ERROR_SAVING
     * with an error broadcast, as an IOException does.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            // Setting SAVING here also covers a save that follows an expand, and it keeps
            // onDestroy from cancelling the file mid-save.
            this.setStatus(PlaylistStatus.SAVING);
            this.playlistFile = new Playlist.PlaylistFile(playlist);
            if (this.playlistFile == null) {
                return;
            }
            try {
                this.playlistFile.save(this, fileName);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastSaved(fileName);
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, null);
    }
    
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // Every change is written with commit, which is synchronous, so a readStatus call after
        // this returns sees the new value.
        this.saveStatus("STATUS", this.status);
    }
    
    private void saveStatus(final String key, final PlaylistStatus playlistStatus) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.valleza.Audio573627.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                edit.commit();
            }
        }
    }
    
    /**
     * The current status is always attached, so receivers can tell which failure occurred; the
     * file name and id are added only when present.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.valleza.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.valleza.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.valleza.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastSaved(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.valleza.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Created in onCreate, which runs before any onHandleIntent, so every broadcast method can
        // rely on it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // Unfinished work is cancelled when the service is destroyed, except while saving, so a
        // file write is not flagged as cancelled.
        if (this.status != PlaylistStatus.SAVING && this.playlistFile != null && (this.playlistFile.isPending() || this.playlistFile.isRunning())) {
            this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if (this.playlistBuilder != null && (this.playlistBuilder.isPending() || this.playlistBuilder.isRunning())) {
            this.playlistBuilder.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.valleza.Audio573627.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.valleza.PlaylistManager.extra.FILENAME");
                // Without the extra, a file older than 24 hours is treated as stale.
                final long maxAgeMillis = intent.getLongExtra("com.valleza.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // Rejected before any file access, with ERROR_LOADING in the broadcast.
                if (fileName == null || "".equals(fileName)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(fileName, null);
                    return;
                }
                final Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
                // Cancel is checked before the null result, so a cancelled load reports
                // CANCELLED_LOADING rather than not-loaded.
                if (this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) || (this.playlistBuilder != null && this.playlistBuilder.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(fileName, null);
                    return;
                }
                if (playlist == null) {
                    final Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    // Carries the status loadPlaylist left, such as NOT_FOUND, STALE or
                    // ERROR_LOADING, so receivers know why nothing loaded.
                    notLoadedIntent.putExtra("com.valleza.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("com.valleza.PlaylistManager.extra.FILENAME", fileName);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }
                if (playlist != null) {
                    final Intent loadedIntent = new Intent();
                    loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory("android.intent.category.DEFAULT");
                    // Stored before sending, so a receiver that calls getCurrentPlaylist sees the
                    // new playlist.
                    Audio573627_PlaylistManager.currentPlaylist = playlist;
                    loadedIntent.putExtra("com.valleza.PlaylistManager.extra.FILENAME", fileName);
                    loadedIntent.putExtra("com.valleza.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcastManager.sendBroadcast(loadedIntent);
                    return;
                }
            }
            else if ("com.valleza.Audio573627.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist source = getCurrentPlaylist();
                if (source == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                final String playlistId = source.id;
                Playlist expanded = null;
                // A cancel seen here stops the expand before any resource is read.
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, source.id);
                    return;
                }
                else if (source != null) {
                    final Resources resources = this.getResources();
                    expanded = null;
                    if (resources != null) {
                        this.playlistBuilder = new Playlist.PlaylistBuilder(source.id, source.name);
                        expanded = null;
                        if (this.playlistBuilder != null) {
                            // Each extra must name a string-array resource; getStringArray throws
                            // Resources.NotFoundException for an id that does not exist, such as
                            // the default 0.
                            final String[] files = resources.getStringArray(intent.getIntExtra("com.valleza.PlaylistManager.extra.FILES_RES_ID", 0));
                            final String[] titles = resources.getStringArray(intent.getIntExtra("com.valleza.PlaylistManager.extra.TITLES_RES_ID", 0));
                            final String[] descriptions = resources.getStringArray(intent.getIntExtra("com.valleza.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0));
                            final String[] trackTypes = resources.getStringArray(intent.getIntExtra("com.valleza.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0));
                            final Playlist.PlaylistBuilder builder = this.playlistBuilder;
                            // The id and name come through the constructor; the remaining metadata
                            // is copied from the source playlist.
                            builder.description = source.description;
                            builder.author = source.author;
                            builder.genre = source.genre;
                            builder.coverUrl = source.coverUrl;
                            expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked after build, so a cancel that arrives during addTracks or build takes
                // precedence over the built result.
                if (this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                if (expanded == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                // AudioService is told before currentPlaylist is replaced and the expanded
                // broadcast goes out.
                this.setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expanded);
                if (expanded != null) {
                    final Intent expandedIntent = new Intent();
                    expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory("android.intent.category.DEFAULT");
                    Audio573627_PlaylistManager.currentPlaylist = expanded;
                    expandedIntent.putExtra("com.valleza.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                    this.broadcastManager.sendBroadcast(expandedIntent);
                }
                final String fileName = intent.getStringExtra("com.valleza.PlaylistManager.extra.FILENAME");
                // A null file name passes this check, but savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.valleza.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                if (saveAfterExpanding) {
                    this.savePlaylist(expanded, fileName);
                }
            }
            else if ("com.valleza.Audio573627.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; savePlaylist handles a null playlist or
                // name.
                this.savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.valleza.PlaylistManager.extra.FILENAME"));
            }
            else {
                "com.valleza.Audio573627.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // work the worker thread is already running.
        if (intent != null && "com.valleza.Audio573627.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistFile != null) {
                this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
            }
            if (this.playlistBuilder != null) {
                this.playlistBuilder.cancel();
            }
            this.stopSelf();
        }
        // The CANCEL intent is still queued, but onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
