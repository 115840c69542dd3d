/*
 * Runs an Android service that keeps a map of cached audio items for the active cache key, or
 * currentKey, and coordinates separate services that download files, load maps, save maps and
 * update stored maps. download() marks an item QUEUED, starts FileDownloader with the current key
 * attached, records the URI as pending and raises a foreground notification. Result broadcasts
 * then come back through the inner receivers, which update item states, send this service's own
 * broadcasts and lower activeCount. A static registry maps each key to its map, and only the key
 * travels in the loader and saver intents. Receivers are registered in onCreate and unregistered
 * in onDestroy, which also starts a save if anything changed.
 */
package com.valleza;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
	/**
	 * Static, so every instance in the process shares it. It is created lazily by the first
	 * putCacheMap, and it is a ConcurrentHashMap because other services may read it.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	LocalBroadcastManager localBroadcastManager;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Holds the URIs whose downloads are in flight, added by download() and by DOWNLOADING
	 * broadcasts. It is set back to null whenever the last entry is removed, so every reader
	 * checks for null.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Holds the key of the load in progress, and "" when none is running. loadCache uses it to
	 * drop duplicate starts, and the loader receiver ignores broadcasts for any other key.
	 */
	private String loadingKey;
	/**
	 * Holds the key of the save in progress, and "" when none is running. It blocks a second save
	 * of the same key until the saver reports SAVED, CANCELLED or ERROR.
	 */
	private String savingKey;
	/**
	 * Holds a key waiting to be loaded once the current save finishes, with "" meaning none.
	 * Loading it or finishing a save clears it.
	 */
	private String queuedKey;
	/**
	 * Both are wall-clock milliseconds and start at 0; hasUnsavedChanges compares them.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Holds the key of the map held in cache; "" means no key has been chosen yet.
	 */
	private String currentKey = "";
	/**
	 * activeCount is how many times the foreground notification has been requested. It goes up
	 * once per download() call that starts a download. Terminal broadcasts bring it down; at zero
	 * the cache is saved if changed and foreground is stopped. It is clamped so it never goes
	 * below 0.
	 */
	private int activeCount;
	/**
	 * Holds the map every public method works on. It is set to null in onDestroy, after which
	 * those methods fall back to empty defaults.
	 */
	private AudioCacheMap cache;
	private AudioCacheApi.StatusListener externalStatusListener;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Turns a map's delete result into a DELETED broadcast or an ERROR broadcast with a message.
	 * It is attached again to every map the service adopts.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onDelete(String fileUri, String filePath, boolean result) {
			if (result) {
				broadcastDeleted(fileUri, filePath);
			} else {
				broadcastErrorMessage(fileUri, getString(R.string.unable_to_delete_file, filePath));
			}
		}
	};

	/**
	 * Each status change stamps lastChangeTime, which makes hasUnsavedChanges true and lets the
	 * next terminal download event or onDestroy start a save.
	 */
	private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
		@Override
		public final void onStatusChanged(String key, CacheItem.CacheState state) {
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.valleza.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.valleza.extra.STATUS", state.name());
			intent.putExtra("com.valleza.extra.FILE", key);
			localBroadcastManager.sendBroadcast(intent);
			if (externalStatusListener != null) {
				// An outside listener, when one is set, hears about a change only after the local
				// broadcast has gone out.
				externalStatusListener.onStatusChanged(key, state);
			}
		}
	};

	public AudioCacheService() {
		queuedKey = "";
		// The map is built before onCreate, and onCreate keeps it unless it is null or
		// AudioCacheMap.EMPTY.
		cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
	}

	static int defaultCacheSize() {
		// This capacity is passed to every AudioCacheMap constructed in this class.
		return 1024;
	}

	private void showForegroundNotification(Notification notification) {
		// Each call raises the count by one. startForeground reuses one notification id, so
		// repeated calls update a single notification instead of adding more.
		activeCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	static public void putCacheMap(String key, AudioCacheMap map) {
		// A null or empty key is ignored, and a null map removes the key's entry.
		if (key != null && key.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null) {
				if (map != null) {
					cacheMaps.put(key, map);
				} else {
					cacheMaps.remove(key);
				}
			}
		}
	}

	static public AudioCacheMap getCacheMap(String key) {
		AudioCacheMap map = null;
		// Returns null for a null or empty key, when no map has been registered yet, or when the
		// key has no entry.
		if (key != null && key.length() > 0) {
			if (cacheMaps != null) {
				map = cacheMaps.get(key);
			}
		}
		return map;
	}

	private static void markNotFound(Context context, String key) {
		if (key != null && key.length() > 0) {
			// Stores a "notfound_" + key flag in private preferences, which makes mergeAndDelete
			// skip that key from then on.
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + key, true);
					editor.apply();
				}
			}
		}
	}

	private void startSaveService(String key, AudioCacheMap cache) {
		// The map is registered before AudioCacheSaver starts, because the intent carries only the
		// key. A second request for the key already in savingKey is dropped until the saver
		// reports back.
		if (key != null && key.length() > 0 && cache != null) {
			if (!key.equals(savingKey)) {
				final Intent service = new Intent(this, AudioCacheSaver.class);
				putCacheMap(key, cache);
				service.putExtra("com.valleza.extra.FILENAME", key);
				savingKey = key;
				ContextCompat.startForegroundService(this, service);
			}
		}
	}

	/**
	 * With no registered map for the key, a new map is registered as a placeholder and a load
	 * is requested. The LOADED broadcast later calls this again and finds the filled map.
	 * transferCache merges the outgoing cache's items into the registered map or placeholder.
	 */
	private void switchToKey(String key, boolean transferCache) {
		AudioCacheMap newCache = getCacheMap(key);
		if (newCache == null) {
			// The outgoing map is kept aside so its items can be merged into the placeholder.
			AudioCacheMap gathered = cache;
			cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
			if (transferCache && gathered != null) {
				cache.mergeFrom(gathered);
			}
			cache.statusListener = statusListener;
			putCacheMap(key, cache);
			// loadCache does nothing when this key is already loading, and then the placeholder
			// stays in place until LOADED arrives.
			loadCache(key);
		} else {
			newCache.deleteListener = deleteListener;
			newCache.statusListener = statusListener;
			// Merging only when the objects differ keeps a map from merging into itself.
			if (transferCache && cache != null && newCache != cache) {
				newCache.mergeFrom(cache);
			}
			cache = newCache;
		}
		currentKey = key;
	}

	private static boolean isMarkedNotFound(Context context, String key) {
		boolean notFound = false;
		// A null or empty key counts as not flagged.
		if (key != null && key.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				notFound = prefs.getBoolean("notfound_" + key, false);
			}
		}
		return notFound;
	}

	private void saveIfChanged() {
		// Saves under currentKey. While currentKey is empty, startSaveService ignores the request.
		if (hasUnsavedChanges()) {
			startSaveService(currentKey, cache);
		}
	}

	private void broadcastAlreadyInCache(String fileUri, String filePath) {
		Intent intent = new Intent();
		intent.setAction("com.valleza.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.valleza.extra.FROM_URI", fileUri);
		intent.putExtra("com.valleza.extra.TO_PATH", filePath);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void saveAndRegister() {
		// Registers the outgoing map and saves it before setCurrentKey switches away, so its state
		// is persisted under its own key.
		putCacheMap(currentKey, cache);
		saveCache(currentKey);
	}

	private boolean hasUnsavedChanges() {
		// Example: a change at 5000 ms with the last SAVED at 4000 ms gives true, and a SAVED at
		// 6000 ms then gives false. Both fields start at 0, so the result is false until the first
		// change.
		return lastChangeTime > lastSaveTime;
	}

	private NotificationCompat.Builder getNotificationBuilder() {
		// Built once and reused. download() resets the text to "" and PROGRESS broadcasts set the
		// file name and bar on this same builder, so those values persist between notifications.
		// The "audio_cache" channel is created in onCreate on Android O and later.
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	private void saveCache(String key) {
		startSaveService(key, cache);
	}

	private void addPendingDownload(String fileUri) {
		if (pendingDownloads == null) {
			// The set is created lazily and becomes null again whenever it empties.
			pendingDownloads = new android.support.v4.util.ArraySet<>();
		}
		pendingDownloads.add(fileUri);
	}

	final void loadCache(String key) {
		if (key != null && key.length() > 0) {
			// Repeat requests for a key already loading are dropped, and starting a key's load
			// clears it from queuedKey.
			if (!key.equals(loadingKey)) {
				final Intent loader = new Intent(this, AudioCacheLoader.class);
				loader.putExtra("com.valleza.extra.FILENAME", key);
				loadingKey = key;
				startService(loader);
				if (key.equals(queuedKey)) {
					queuedKey = "";
				}
			}
		}
	}

	public final void setItemIndex(String fileUri, int index) {
		if (cache != null) {
			// This and the setters below forward to the active map and do nothing after onDestroy
			// has cleared it.
			cache.setItemIndex(fileUri, index);
		}
	}

	public final void setItemStatusAt(String fileUri, int index, CacheItem.CacheState state) {
		if (cache != null) {
			cache.setItemStatusAt(fileUri, index, state);
		}
	}

	public final void setItemStatus(String fileUri, CacheItem.CacheState state) {
		if (cache != null) {
			cache.setItemStatus(fileUri, state);
		}
	}

	final void broadcastDownloaded(String fileUri, String filePath) {
		Intent intent = new Intent();
		intent.setAction("com.valleza.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.valleza.extra.FROM_URI", fileUri);
		intent.putExtra("com.valleza.extra.TO_PATH", filePath);
		localBroadcastManager.sendBroadcast(intent);
	}

	public final void setItemPinned(String fileUri, boolean isPinned) {
		if (cache != null) {
			// The pinned flag is stored through the map's downloaded flag.
			cache.setDownloaded(fileUri, isPinned);
		}
	}

	/**
	 * Sets where the track resumes, in milliseconds; 0 makes it start from the beginning.
	 */
	public final void setPlaybackPosition(String fileUri, int position) {
		if (cache != null) {
			cache.setPlaybackPosition(fileUri, position);
		}
	}

	/**
	 * Returns true if the URI is already pending, is already cached with its file on disk, or a
	 * download was started. Returns false for a null cache, a null or empty URI, or caching
	 * disabled. The notification is shown only when a download is started.
	 */
	public final boolean download(String fileUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// The pending check comes first, so a repeat request neither starts a second download nor
		// raises activeCount again.
		if (isPending(fileUri)) {
			return true;
		}
		if (cache != null && fileUri != null && fileUri.length() > 0) {
			// Without overwrite, a cached entry whose file still exists ends here as READY. If the
			// file is gone, the code falls through and downloads it again.
			if (!overwrite && cache.isCached(fileUri)) {
				String filePath = cache.getFilePath(fileUri);
				File file = new File(filePath);
				if (file.exists()) {
					cache.setItemStatus(fileUri, CacheItem.CacheState.READY);
					broadcastAlreadyInCache(fileUri, filePath);
					return true;
				}
			}
			// With caching disabled the method returns false, even though the item may be cached
			// without its file.
			if (CacheSettings.isEnabled()) {
				// The notification goes up before the download starts and lowers only on a
				// terminal broadcast. The text is reset to "" to clear the file name left by an
				// earlier PROGRESS update.
				showForegroundNotification(getNotificationBuilder().setContentText("").build());
				cache.setItemStatus(fileUri, CacheItem.CacheState.QUEUED);
				// Makes sure the cache directory exists; the mkdirs result is not checked.
				new File(cache.getCacheDirectory()).mkdirs();
				// The file name is stored before TO_PATH is built, so getFilePath returns the new
				// location.
				final String fileName = cache.createFileName(fileUri);
				cache.setFileName(fileUri, fileName);
				final Intent service = new Intent(this, FileDownloader.class);
				service.putExtra("com.valleza.extra.FROM_URI", fileUri);
				service.putExtra("com.valleza.extra.TO_PATH", cache.getFilePath(fileUri));
				service.putExtra("com.valleza.extra.ACCEPT_HEADER", "audio/*");
				service.putExtra("com.valleza.extra.AUTOPLAY", autoplay);
				// Tags the download with the active key. The receiver compares it with currentKey
				// to decide whether the result belongs to the live map or must go through
				// AudioCacheUpdater.
				service.putExtra("com.valleza.extra.AUDIO_CACHE_FILENAME", currentKey);
				service.putExtra("com.valleza.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					service.putExtra("com.valleza.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				service.putExtra("com.valleza.extra.OVERWRITE", overwrite);
				// The downloader is told to treat text/html responses as unacceptable.
				ArrayList<String> mimes = new ArrayList<>();
				mimes.add("text/html");
				service.putStringArrayListExtra("com.valleza.extra.UNACCEPTABLE_MIME_TYPES", mimes);
				startService(service);
				// The URI is added to the pending set here, and the DOWNLOADING broadcast adds it
				// again harmlessly because the set ignores duplicates.
				addPendingDownload(fileUri);
				return true;
			}
		}
		return false;
	}

	public final String getCacheDirectory() {
		// Returns "" when there is no active map.
		String dir = "";
		if (cache != null) {
			dir = cache.getCacheDirectory();
		}
		return dir;
	}

	final void broadcastDeleted(String fileUri, String filePath) {
		Intent intent = new Intent();
		intent.setAction("com.valleza.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.valleza.extra.FROM_URI", fileUri);
		intent.putExtra("com.valleza.extra.TO_PATH", filePath);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.valleza.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This ERROR broadcast has an empty FILE extra and no message.
		intent.putExtra("com.valleza.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	public final void mergeAndDelete(String fromKey) {
		// Skipped for an empty key, a key flagged not found, or the active key. The loader answers
		// with a LOADED broadcast carrying MERGE_AND_DELETE, which AudioCacheLoaderReceiver
		// handles.
		if (fromKey.length() > 0 && !isMarkedNotFound(this, fromKey) && !fromKey.equals(currentKey)) {
			final Intent loader = new Intent(this, AudioCacheLoader.class);
			loader.putExtra("com.valleza.extra.FILENAME", fromKey);
			loader.putExtra("com.valleza.extra.MERGE_AND_DELETE", true);
			startService(loader);
		}
	}

	final void broadcastErrorMessage(String fileUri, String message) {
		Intent intent = new Intent();
		intent.setAction("com.valleza.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.valleza.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.valleza.extra.FILE", fileUri);
		localBroadcastManager.sendBroadcast(intent);
	}

	public final void setCurrentKey(String key) {
		// An empty key does nothing, and the same key is a no-op.
		if (key.length() > 0) {
			if (cache != null) {
				if (key.equals(currentKey)) {
					return;
				}
				// For the first key, the items gathered while no key was set are carried into that
				// key's map.
				if (currentKey == null || currentKey.length() <= 0) {
					switchToKey(key, true);
					return;
				}
				// When leaving an existing key, that key is saved first and the new key starts
				// without the old items.
				saveAndRegister();
			}
			// Also reached when cache is null after onDestroy, and then switchToKey builds a fresh
			// map.
			switchToKey(key, false);
		}
	}

	final boolean isPending(String fileUri) {
		// Returns false while the set is null, meaning nothing is pending.
		return (pendingDownloads != null && fileUri != null && pendingDownloads.contains(fileUri));
	}

	public final boolean downloadFile(String fileUri) {
		return download(fileUri, false, false, null);
	}

	public final void cancelDownload(String fileUri) {
		if (cache != null && fileUri != null && fileUri.length() > 0) {
			CacheItem.CacheState state = cache.getStatus(fileUri);
			// Only QUEUED or DOWNLOADING items are cancelled. activeCount drops later, when
			// FileDownloader broadcasts CANCELLED.
			if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
				Intent service = new Intent("com.valleza.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				service.putExtra("com.valleza.extra.FROM_URI", fileUri);
				service.putExtra("com.valleza.extra.TIMESTAMP", System.currentTimeMillis());
				service.putExtra("com.valleza.extra.AUDIO_CACHE_FILENAME", currentKey);
				startService(service);
			}
		}
	}

	public final boolean deleteCachedFile(final String fromUri) {
		// Returns true once these checks pass, even when the path is empty or deletion is still
		// running. Returns false when any check fails.
		if (cache != null && fromUri != null && fromUri.length() > 0 && CacheSettings.isEnabled() && cache.isCached(fromUri)) {
			final String filePath = cache.getFilePath(fromUri);
			if (filePath != null && filePath.length() > 0) {
				final File file = new File(filePath);
				if (file.exists()) {
					// The deletion runs asynchronously. On success the callback clears the
					// downloaded flag, sets the item to READY and broadcasts DELETED; on failure
					// it sends an ERROR with a message.
					AsyncFileDeleter deleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
						@Override
						public final void onResult(boolean result) {
							if (result) {
								cache.setDownloaded(fromUri, false);
								cache.setItemStatus(fromUri, CacheItem.CacheState.READY);
								broadcastDeleted(fromUri, filePath);
							} else {
								broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
							}
						}
					});
					deleter.execute(filePath);
				} else {
					// A file already missing from disk only needs its item state reset, which
					// happens immediately.
					cache.setDownloaded(fromUri, false);
					cache.setItemStatus(fromUri, CacheItem.CacheState.READY);
				}
			}
			return true;
		}
		return false;
	}

	public final CacheItem getItem(String fileUri) {
		if (cache != null) {
			return cache.getItem(fileUri);
		} else {
			// With no map, an empty item is returned.
			return CacheItem.empty();
		}
	}

	public final boolean isDownloaded(String fileUri) {
		if (cache != null) {
			// The answer comes from whether the map has an entry for the URI.
			return cache.hasItem(fileUri);
		} else {
			return false;
		}
	}

	public final boolean isCached(String fileUri) {
		if (cache != null) {
			return cache.isCached(fileUri);
		} else {
			return false;
		}
	}

	public final String getFilePath(String fileUri) {
		if (cache != null) {
			return cache.getFilePath(fileUri);
		} else {
			return "";
		}
	}

	public final String getItemTitle(String fileUri) {
		if (cache != null) {
			return cache.getItemTitle(fileUri);
		} else {
			return "";
		}
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.valleza.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.valleza.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.valleza.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.valleza.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder wrapping this service.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Settings are loaded before any request can reach CacheSettings.isEnabled().
		CacheSettings.load(this);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Android O and later need the "audio_cache" channel before the builder's notifications
		// can be posted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel downloadChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			downloadChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			downloadChannel.setShowBadge(false);
			downloadChannel.enableLights(false);
			downloadChannel.enableVibration(false);
			notificationManager.createNotificationChannel(downloadChannel);
		}
		// Replaces the map only when it is missing or EMPTY, and keeps the one built by the
		// constructor otherwise.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
		}
		cache.statusListener = statusListener;
		// Each receiver is created and registered once. Registering the saver and loader receivers
		// also resets savingKey and loadingKey.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.valleza.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.valleza.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.valleza.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.valleza.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.valleza.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.valleza.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.valleza.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.valleza.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				savingKey = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.valleza.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.valleza.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.valleza.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.valleza.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingKey = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.valleza.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.valleza.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.valleza.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered first, so no broadcast can touch cache after it is cleared
		// below.
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingKey = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingKey = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// The save is started after the saver receiver is gone, so its SAVED broadcast no longer
		// updates this instance.
		saveIfChanged();
		if (cache != null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		// From here on, every public method falls back to its empty default.
		cache = null;
		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true tells Android to call onRebind when a client binds again.
		return true;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		// START and SET_ITEM take no action beyond the service being started.
		if (action.equals("com.valleza.AudioCache.action.START")) {
		} else if (action.equals("com.valleza.AudioCache.action.SAVE_CACHE")) {
			String key = intent.getStringExtra("com.valleza.extra.FILENAME");
			// A missing FILENAME falls back to currentKey. If both are empty, startSaveService
			// ignores the save.
			if (key == null || key.length() == 0) {
				if (currentKey != null && currentKey.length() > 0) {
					key = currentKey;
				}
			}
			boolean changedOnly = intent.getBooleanExtra("com.valleza.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED set, the save runs only when hasUnsavedChanges is true.
			if (changedOnly == false || hasUnsavedChanges()) {
				saveCache(key);
			}
		} else if (action.equals("com.valleza.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.valleza.extra.FILENAME");
			// The same currentKey fallback applies here, and loadCache ignores an empty name.
			if (filename == null || filename.length() == 0) {
				if (currentKey != null && currentKey.length() > 0) {
					filename = currentKey;
				}
			}
			loadCache(filename);
		} else if (action.equals("com.valleza.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.valleza.AudioCache.action.DOWNLOAD")) {
			String fileUri = intent.getStringExtra("com.valleza.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.valleza.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.valleza.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.valleza.extra.AUTOPLAY_INTENT");
			download(fileUri, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.valleza.AudioCache.action.DELETE")) {
			String fileUri = intent.getStringExtra("com.valleza.extra.FROM_URI");
			deleteCachedFile(fileUri);
		}
		// START_NOT_STICKY means the system does not restart the service after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}

	/**
	 * Acts only on broadcasts for savingKey. Each outcome clears savingKey and then starts any
	 * queued load, so a load never runs alongside a save.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.valleza.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String key = intent.getStringExtra("com.valleza.extra.FILENAME");
				if (key != null && key.equals(savingKey)) {
					// Stamping lastSaveTime here makes hasUnsavedChanges false until the next
					// status change.
					lastSaveTime = System.currentTimeMillis();
					Intent i = new Intent();
					i.setAction("com.valleza.AudioCache.broadcast.SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.valleza.extra.FILENAME", key);
					localBroadcastManager.sendBroadcast(i);
					savingKey = "";
					if (queuedKey != null && queuedKey.length() > 0) {
						loadCache(queuedKey);
						queuedKey = "";
					}
				}
			} else if ("com.valleza.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String key = intent.getStringExtra("com.valleza.extra.FILENAME");
				if (key != null && key.equals(savingKey)) {
					broadcastCancelled(key);
					savingKey = "";
					if (queuedKey != null && queuedKey.length() > 0) {
						loadCache(queuedKey);
						queuedKey = "";
					}
				}
			} else if ("com.valleza.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String key = intent.getStringExtra("com.valleza.extra.FILENAME");
				if (key != null && key.equals(savingKey)) {
					broadcastError();
					savingKey = "";
					if (queuedKey != null && queuedKey.length() > 0) {
						loadCache(queuedKey);
						queuedKey = "";
					}
				}
			}
		}
	}

	/**
	 * Receives results from AudioCacheUpdater, which records downloads tagged with a key other
	 * than the active one. KEY holds the file URI, and only pending URIs lower activeCount.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.valleza.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String key = intent.getStringExtra("com.valleza.extra.KEY");
				if (key != null && key.length() > 0) {
					final String path = intent.getStringExtra("com.valleza.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.valleza.extra.AUTOPLAY", false);
					// AUTOPLAY and its PendingIntent come from the downloader extras that were
					// copied into the updater intent. A cancelled PendingIntent is ignored.
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.valleza.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					if (isPending(key)) {

						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, path);

						// When the count reaches zero, any unsaved changes are saved and the
						// foreground notification is removed. The clamp keeps the count from going
						// below 0.
						activeCount--;
						if (activeCount <= 0) {
							activeCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.valleza.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String key = intent.getStringExtra("com.valleza.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeCount--;
						if (activeCount <= 0) {
							activeCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.valleza.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String key = intent.getStringExtra("com.valleza.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeCount--;
						if (activeCount <= 0) {
							activeCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * isCache is true when the download was tagged with currentKey. Broadcasts for other keys are
	 * still applied when the active map already holds the URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			final String cacheFilename = intent.getStringExtra("com.valleza.extra.AUDIO_CACHE_FILENAME");
			final boolean isCache = (cacheFilename != null && cacheFilename.equals(currentKey));
			if ("com.valleza.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fileUri = intent.getStringExtra("com.valleza.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0) {
					if (isCache || cache.hasItem(fileUri)) {
						final String toPath = intent.getStringExtra("com.valleza.extra.TO_PATH");
						cache.setItemStatus(fileUri, CacheItem.CacheState.DOWNLOADING);
						// Downloads started elsewhere are added to the pending set here, so their
						// later terminal broadcasts also count as current.
						addPendingDownload(fileUri);
						Intent i = new Intent();
						i.setAction("com.valleza.AudioCache.broadcast.DOWNLOADING");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.valleza.extra.FROM_URI", fileUri);
						i.putExtra("com.valleza.extra.TO_PATH", toPath);
						localBroadcastManager.sendBroadcast(i);
					}
				}
			}
			if ("com.valleza.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fileUri = intent.getStringExtra("com.valleza.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0) {
					boolean current = false;
					if (isCache || cache.hasItem(fileUri)) {
						final String filePath = intent.getStringExtra("com.valleza.extra.TO_PATH");
						cache.setDownloaded(fileUri, true);
						cache.setItemStatus(fileUri, CacheItem.CacheState.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("com.valleza.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.valleza.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}
						// This is computed before the URI leaves the pending set, because removing
						// it would make isPending false.
						current = (isCache || isPending(fileUri));
						if (pendingDownloads != null) {
							pendingDownloads.remove(fileUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						// The broadcast goes out after the URI has been removed, so listeners that
						// call isPending see false.
						broadcastDownloaded(fileUri, filePath);

						if (current) {
							activeCount--;
							if (activeCount <= 0) {
								activeCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// A download tagged with another key is passed to AudioCacheUpdater with every
					// original extra, so that key's stored map records it and the updater's SAVED
					// broadcast can still trigger autoplay.
					if (!isCache) {
						final String path = intent.getStringExtra("com.valleza.extra.TO_PATH");
						if (cacheFilename != null && cacheFilename.length() > 0 && fileUri.length() > 0 && path != null && path.length() > 0) {
							final Intent updater = new Intent("com.valleza.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								updater.putExtras(intent.getExtras());
							}
							updater.putExtra("com.valleza.extra.AUDIO_CACHE_FILENAME", cacheFilename);
							updater.putExtra("com.valleza.extra.KEY", fileUri);
							updater.putExtra("com.valleza.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, updater);
						}
					}
				}
			} else if ("com.valleza.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fileUri = intent.getStringExtra("com.valleza.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0) {
					if (isCache || cache.hasItem(fileUri)) {
						// Both values are cast to int for setProgress. Example: 2,500,000 of
						// 10,000,000 bytes fills a quarter of the bar.
						long progress = intent.getLongExtra("com.valleza.extra.PROGRESS_BYTES", 0);
						long size = intent.getLongExtra("com.valleza.extra.TOTAL_BYTES", 0);
						String fileName = "";
						final String filePath = intent.getStringExtra("com.valleza.extra.TO_PATH");
						if (filePath != null) {
							// Takes the text after the last '/', or else after the last '\'.
							// Example: "/data/cache/a.mp3" gives "a.mp3", and a path with no
							// separator is used whole.
							int slashIndex = filePath.lastIndexOf('/');
							if (slashIndex < 0) {
								slashIndex = filePath.lastIndexOf('\\');
							}
							if (slashIndex >= 0) {
								fileName = filePath.substring(slashIndex + 1);
							} else {
								fileName = filePath;
							}
						}

						final Notification notification = getNotificationBuilder()
								.setContentText(fileName)
								.setProgress((int) size, (int) progress, false)
								.build();
						// Posting with the foreground id updates the notification already shown.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} else if ("com.valleza.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fileUri = intent.getStringExtra("com.valleza.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0) {
					if (isCache || cache.hasItem(fileUri)) {
						cache.setItemStatus(fileUri, CacheItem.CacheState.CANCELLED);

						// A cancel counts toward activeCount only for the active key or a pending
						// URI.
						boolean current = isCache || isPending(fileUri);
						if (current) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fileUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeCount--;
							if (activeCount <= 0) {
								activeCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			} else if ("com.valleza.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fileUri = intent.getStringExtra("com.valleza.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0) {
					if (isCache || cache.hasItem(fileUri)) {
						cache.setItemStatus(fileUri, CacheItem.CacheState.ERROR);
						final String errorMessage = intent.getStringExtra("com.valleza.extra.ERROR_MESSAGE");
						// A non-empty downloader message is sent in the FILE extra, and otherwise
						// the empty ERROR is sent.
						if (errorMessage != null && errorMessage.length() > 0) {
							Intent i = new Intent();
							i.setAction("com.valleza.AudioCache.broadcast.ERROR");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra("com.valleza.extra.FILE", errorMessage);
							localBroadcastManager.sendBroadcast(i);
						} else {
							broadcastError();
						}
						boolean current = isCache || isPending(fileUri);
						if (current) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fileUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeCount--;
							if (activeCount <= 0) {
								activeCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Handles loader results in two modes: a normal load of the active key, and a merge requested
	 * by mergeAndDelete, which MERGE_AND_DELETE marks.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.valleza.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String key = intent.getStringExtra("com.valleza.extra.FILENAME");
				if (key != null && key.length() > 0) {
					if (intent.getBooleanExtra("com.valleza.extra.MERGE_AND_DELETE", false)) {
						// Merge the current cache into the loaded one, then delete the loaded file
						boolean success = false;
						if (!key.equals(currentKey)) {
							// The loader is expected to have registered the loaded map under key.
							// Without that map the merge does nothing and nothing is broadcast.
							AudioCacheMap map = getCacheMap(key);
							if (map != null) {
								map.deleteListener = deleteListener;
								map.statusListener = statusListener;
								if (map != cache && cache != null) {
									map.mergeFrom(cache);
								}
								cache = map;
								// The adopted map is registered under currentKey, so the next save
								// writes it to the active key.
								putCacheMap(currentKey, cache);
								// The stored file for key is the app-private file of that name,
								// and its delete result is ignored.
								final File file = getFileStreamPath(key);
								final String filePath = file.getAbsolutePath();
								if (file.exists()) {
									AsyncFileDeleter deleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
										@Override
										public final void onResult(boolean result) {
										}
									});
									deleter.execute(filePath);
								}
								// Flagging the key and dropping its registry entry keep later
								// mergeAndDelete calls from loading it again.
								markNotFound(AudioCacheService.this, key);
								if (cacheMaps != null) {
									cacheMaps.remove(key);
								}
								success = true;
							}
						}
						if (success) {
							// Stamping the change time makes the merged map count as unsaved, so
							// it is saved later.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(key);
						}
					} else {
						// Only a load for the active key is adopted. switchToKey finds the map the
						// loader filled and merges in the current items, while a stale load for
						// another key only clears loadingKey.
						if (key.equals(currentKey)) {
							switchToKey(key, true);
							if (key.equals(queuedKey)) {
								queuedKey = "";
							}
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(key);
							loadingKey = "";
						} else if (key.equals(loadingKey)) {
							loadingKey = "";
						}
					}
				}
			} else if ("com.valleza.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String key = intent.getStringExtra("com.valleza.extra.FILENAME");
				if (key != null && key.equals(loadingKey)) {
					broadcastCancelled(key);
					loadingKey = "";
				}
			} else if ("com.valleza.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String key = intent.getStringExtra("com.valleza.extra.FILENAME");
				// A missing file during a merge flags the key so mergeAndDelete skips it from then
				// on. For a normal load it reports an error only when the key is the one loading.
				if (intent.getBooleanExtra("com.valleza.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, key);
				} else {
					if (key != null && key.equals(loadingKey)) {
						broadcastError();
						loadingKey = "";
					}
				}
			} else if ("com.valleza.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String key = intent.getStringExtra("com.valleza.extra.FILENAME");
				// Errors from merge loads are ignored, and only the active load reports one.
				if (!intent.getBooleanExtra("com.valleza.extra.MERGE_AND_DELETE", false)) {
					if (key != null && key.equals(loadingKey)) {
						broadcastError();
						loadingKey = "";
					}
				}
			}
		}
	}

}
