/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the resulting playlist in a static field that getCurrentPlaylist reads. onHandleIntent
 * dispatches on the action. Load reads a PlaylistFile and may reject it as stale. Expand rebuilds
 * the current playlist from four string-array resources and may chain a save. Save writes the
 * current playlist out. setStatus also stores each status in shared preferences, so the static
 * isLoading, isExpanding and isSaving checks need no service instance. Outcomes go out as local
 * broadcasts, and cancel requests act in onStartCommand, ahead of the queue.
 */
package com.valleza;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.valleza.Playlist.PlaylistBuilder;
import com.valleza.Playlist.PlaylistFile;
import com.valleza.Playlist.PlaylistFile.State;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>An <code>IntentService</code> that loads, expands and saves playlists on its own background
 * thread, sends broadcasts as specific events complete, and holds the current Playlist.</p>
 * 
 * <p>The specific events that are broadcast, errors, & broadcast receivers that listen for them, are
 * handled by the owning user-visible Activity.</p>  
 * 
 * @see {@link Audio573637}, {@link AudioService}, {@link Audio596649}
 */
public class Audio573637_PlaylistManager extends IntentService {

	/**
	 * Every ACTION_ and BROADCAST_ string below begins with this prefix, and getActionPrefix
	 * returns it; the EXTRA_ keys use a different prefix.
	 */
	static final String ACTION_PREFIX = "com.valleza.Audio573637.PlaylistManager.";
	static final String ACTION_LOAD = "com.valleza.Audio573637.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.valleza.Audio573637.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.valleza.Audio573637.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.valleza.Audio573637.PlaylistManager.action.CANCEL";
	static final String BROADCAST_ERROR = "com.valleza.Audio573637.PlaylistManager.broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_SAVED = "com.valleza.Audio573637.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_LOADED = "com.valleza.Audio573637.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.valleza.Audio573637.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.valleza.Audio573637.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String EXTRA_FILENAME = "com.valleza.PlaylistManager.extra.FILENAME";
	/**
	 * Maximum age in milliseconds allowed for the stored playlist; a value of 0 switches off the
	 * stale check in loadPlaylist.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.valleza.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.valleza.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.valleza.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.valleza.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.valleza.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valleza.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.valleza.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Only honoured when EXTRA_FILENAME is not the empty string.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valleza.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String PREFS_NAME = "com.valleza.Audio573637.PlaylistManager";
	/**
	 * Key under PREFS_NAME that holds the PlaylistStatus name written by setStatus.
	 */
	static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so it outlives the service instance; it is set by a successful load or expand and by
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * The file being loaded or saved; volatile because onStartCommand and onDestroy, on the main
	 * thread, mark it cancelled while the worker thread uses it.
	 */
	private volatile PlaylistFile playlistStore;
	/**
	 * Builder for the running expand, cancelled from the main thread in the same way.
	 */
	private volatile PlaylistBuilder expander;
	/**
	 * In-memory copy of the last status; the static checks read the copy stored in preferences
	 * instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request in onStartCommand, and checked after a load and before an expand.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
	
	/**
	 * Create a start-service intent to load a playlist from file.
	 * The filename is the file to load from.
	 * 
	 * @return an Intent suitable for starting this Service
	 */
	static Intent createLoadIntent(Context packageContext, String filename) {
		// Passes a max age of 0, so a load started this way never reports STALE.
		Intent result = new Intent(Audio573637_PlaylistManager.ACTION_LOAD, null, packageContext, Audio573637_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	
	public Audio573637_PlaylistManager() {
		// The name labels the IntentService worker thread.
		super("Audio573637_PlaylistManager");
	}
	
	
	/**
	 * Returns the playlist only when the file loaded and is fresh. Every other outcome returns
	 * null and leaves the reason in status: STALE, ERROR_LOADING or NOT_FOUND, or LOADING after a
	 * cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		
		Playlist result = null;

		playlistStore = new PlaylistFile();

		if (playlistStore!= null) {
	        
			try {

				// Taken before the load, so the time spent reading the file does not count toward
				// the playlist's age.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);

				// On cancel no status is set here, so it stays LOADING from onHandleIntent until
				// the caller reports the cancel. A failure is ERROR_LOADING.
				if (!playlistStore.isCancelled()
						&& !playlistStore.hasFailed()) {
					
					// Example: with maxAge 3600000 and a file stamped 7200000 ms before now, age
					// is 7200000 > maxAge, so the status is STALE and the result null. A timestamp
					// in the future gives a negative age and is also stale.
					long age = now - playlistStore.timestamp;
					if (maxAge > 0L 
							&& (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService learns of the playlist here, before the caller broadcasts
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(result);
					}
				} else if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException fnf) {
				// FileNotFoundException must be caught before IOException because it is a
				// subclass; in the other order the second catch would be unreachable and would not
				// compile.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			
		}
		
		return result;
		
	}
	
	
	/**
	 * Reads the stored status, so it works from any component with a context; returns UNKNOWN when
	 * nothing has been stored yet. A stored name that is not a PlaylistStatus constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		String status = null;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(status);
		}
		return result;
	}
	
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	
	static void setCurrentPlaylist(Playlist newCurrent) {
		currentPlaylist = newCurrent;
	}


	/**
	 * Writes the playlist and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty
	 * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast carrying
	 * the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist != null && filename != null && !"".equals(filename)) {
	
			setStatus(PlaylistStatus.SAVING);
			
			playlistStore = new PlaylistFile(playlist);
			
			if (playlistStore != null) {
		    	
		        try {
		        	
		            playlistStore.save(this,filename);
		            setStatus(PlaylistStatus.SAVED);
		            broadcastPlaylistSaved(filename);
		            // Returning here keeps a successful save from reaching the error status below.
		            return; // Success!!!
		
		        } catch (IOException e) {
		        	e.printStackTrace();
		        }
		        
			}
			
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);

	}
	

	/**
	 * All status changes go through here, so the field and the stored preference stay in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}
	
	// Stores the status under the given key in this manager's shared preferences.
	private void saveStatus(String preference, PlaylistStatus status) {

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {

			Editor editor = prefs.edit();
			if (editor != null) {
			    
				editor.putString(preference, status.name());
			    // commit writes synchronously, so the status is on disk before the broadcast that
			    // follows most setStatus calls.
			    editor.commit();
			    
			}
			
		}

	}
	
	
	private void broadcastError(String filename, String playlistID) {

		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so callers must call setStatus first for receivers to see the
		// right failure.
		intent.putExtra(EXTRA_STATUS, status.name());
		// Include whichever of these extras apply in the situation.
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcaster.sendBroadcast(intent);

	}


	private void broadcastPlaylistSaved(String filename) {

		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);

	}
	

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}


	/**
	 * Both LOADING and EXPANDING count as loading.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts here too; an expand with EXTRA_SAVE_AFTER_EXPANDING goes on to save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	
	@Override
    public void onCreate() {
		super.onCreate();
		// Set before any intent is handled, because every broadcast goes through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
	public void onDestroy() {

		// Unless a save is in progress, a pending or running PlaylistFile is marked cancelled.
		if (status != PlaylistStatus.SAVING
				&& playlistStore != null
				&& (playlistStore.isPending()
				|| playlistStore.isRunning())) {
			playlistStore.state = State.CANCELLED;
		}

			// A pending or running expand is cancelled whatever the status.
			if (expander != null
					&& (expander.isRunning() || expander.isPending())) {
				expander.cancel();
			}

		super.onDestroy();

	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) {

	    // Intents arrive here one at a time on the worker thread; a null intent is ignored.
	    if (intent != null) {

			String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);
	            
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 86400000 ms when the extra is missing; createLoadIntent always
				// supplies 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist = null;

				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Cancellation wins over a loaded playlist: even if playlist is non-null, the
				// status becomes CANCELLED_LOADING and only an error broadcast is sent.
				if (cancelled
						|| (playlistStore != null && playlistStore.isCancelled())
						|| expander != null && expander.isCancelled()) {

					// The current load/expand process has been cancelled, so abort.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);

				} else if (playlist != null) {

					if (playlist != null) {
						
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					    // Stored before sending, so receivers that call getCurrentPlaylist see the
					    // new playlist.
					    currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcast);

					}

				} else {
					
					// Ensure notification is made that the playlist failed to load.
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Lets receivers tell failures apart, typically STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcast);

				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);

				// Expands whatever playlist the last load, expand or setCurrentPlaylist left. With
				// none, it fails with ERROR_EXPANDING and sends a broadcast with no filename or
				// id.
				Playlist original = currentPlaylist;
				Playlist expanded = null;
				String playlistID = null;
				
				if (original != null) {

					playlistID = original.id;
				
					// Each id names a string-array resource; a missing extra gives 0, and
					// getStringArray throws Resources.NotFoundException for it.
					int filesID = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
					int titlesID = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
					int descriptionsID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
					int trackTypesID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
	
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off, but a null one does not, and
					// savePlaylist then reports ERROR_SAVING. Example: a null filename with the
					// save extra true expands, broadcasts PLAYLIST_EXPANDED, then broadcasts an
					// error.
					boolean save = "".equals(filename) ? false : 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
	
						// The current expand process has been cancelled, so abort.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						return;
	
					} else if (original != null) {
						
						Resources resources = getResources();
	
						if (resources != null) {

							// The builder starts from the original's id and name, and the four
							// fields below copy the rest of its metadata.
							expander = new PlaylistBuilder(original.id, original.name);

							if (expander != null) {
								
								String[] files = resources.getStringArray(filesID);
								String[] titles = resources.getStringArray(titlesID);
								String[] descriptions = resources.getStringArray(descriptionsID);
								String[] trackTypes = resources.getStringArray(trackTypesID);
	
								expander.description = original.description;
								expander.source = original.source;
								expander.category = original.category;
								expander.language = original.language;
	
								expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
								
							}
	
						}
						
					}
	
					// A cancel that lands during addTracks or build is detected only here, after
					// the work has finished.
					if (expander != null && expander.isCancelled()) {
	
						// The current expander has been cancelled so abort.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						return;
	
					} else if (expanded != null) {
	
						setStatus(PlaylistStatus.EXPANDED);
						
						Intent broadcast = new Intent();

						// Pass the expanded playlist to AudioService.
						AudioService.onPlaylistExpanded(expanded);
						
						// Broadcast the expanded playlist to listeners.
						if (expanded != null) {
							
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						    currentPlaylist = expanded;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcaster.sendBroadcast(broadcast);

						}

						// Call internally to write the newly expanded playlist to file - if caller specified this action.
						if (save) {
							// Runs synchronously on this thread, so SAVED or ERROR_SAVING replaces
							// EXPANDED as the stored status.
							savePlaylist(expanded, filename);
						}
	
					} else {
	
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, original.id);
	
					}
					
				} else {

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
					
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				
				// Saves whatever currentPlaylist holds; with none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = currentPlaylist;

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
				
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
			
	    }
		
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Runs on the main thread as each intent arrives, before the worker queue, so a cancel
		// reaches a load or expand that is already running instead of waiting behind it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
				
			cancelled = true;

			if (playlistStore != null) {
				playlistStore.state = State.CANCELLED;
			}
			
			if (expander != null) {
				expander.cancel();
			}

			// After stopSelf, onDestroy cancels any store or expander that is still pending or
			// running.
			this.stopSelf();

		}
		
		// The cancel intent still goes to super, and onHandleIntent has no work for it.
		return super.onStartCommand(intent,flags,startId);
		
	}

}
