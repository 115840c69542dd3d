/*
 * Runs a track-list screen that plays a playlist through a bound AudioService, shows the cache
 * status kept by a bound AudioCacheService, and offers per-track downloads, ringtones, sharing and
 * a track-info dialog. The playlist is built from resource arrays or comes from the playlist
 * manager service, whose results arrive as local broadcasts handled by PlaylistManagerReceiver,
 * while playback changes arrive through AudioServiceReceiver. The playlist, audioService and
 * cacheService fields can be set in either order, so the service connection and refreshList both
 * check the pending autoplay flags. onStart binds services and registers receivers; onStop
 * reverses this.
 */
package com.valleza;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valleza.Playlist.RepeatMode;
import com.valleza.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Activity that lists the audio tracks, controls playback and manages cached audio files.
 */
public class Audio596649 extends AndromoActivity implements
        View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ItemContextMenuListener
{
    //
    // Private types
    //
    /*
     * This task synchronizes the displayed audio cache status with the actual status of the cached audio files, in case there are differences.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The activity whose playlist, services and list this task reads; doInBackground
         * dereferences it without a null check, so the creator must assign it before calling
         * execute(), as the cache connection does.
         */
        Audio596649 activity;

        /**
         * Runs off the main thread and walks the playlist once, reconciling each item's cache
         * record with the file on disk and, when the audio service is bound, with what the service
         * is playing. The Boolean result tells onPostExecute whether anything was changed and the
         * list must be redrawn.
         */
        @Override
        protected final Object doInBackground(Object[] args)
        {
            // Set to true by any pin or status change below; if it stays false the list is left as
            // it is after the pass.
            boolean hasChanges = false;

            if (activity.playlist != null && activity.cacheService != null)
            {
                // Both settings are read once before the loop, so the whole pass works from one
                // snapshot even if they change while it runs.
                boolean cachingEnabled = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                AudioItem playingTrack = null;

                if (activity.audioService != null)
                {
                    // True when the service's playlist is the same playlist as this screen's;
                    // without that, no item here can be the track being played.
                    boolean isPlayingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    if (isPlayingCurrentPlaylist)
                    {
                        playingTrack = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        // A placeholder used when the service is playing a different list, so
                        // isSameAs below receives a non-null item to compare against instead of
                        // null.
                        playingTrack = AudioItem.empty();
                    }

                    // The isCancelled() test lets onStop end the pass early through cancel(true)
                    // instead of waiting for the whole list to be walked.
                    for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String trackSource = item.uri;
                            // Computed before the cache checks because the playback-status block
                            // further down needs it for items whether or not they are downloaded.
                            boolean isPlayingTrack = item.isSameAs(playingTrack);

                            // Pin and stale-status reconciliation applies only to items the cache
                            // service reports as downloaded; other items can still receive a
                            // playback status further down.
                            if (activity.cacheService.isDownloaded(trackSource))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(trackSource);

                                // A pinned item keeps its pin only when caching is enabled, its
                                // record has a non-empty file name and the file at getFilePath
                                // still exists; in every other case the pin is removed and the
                                // pass counts as changed.
                                if (cacheItem.pinned)
                                {
                                    boolean removePin = true;

                                    if (cachingEnabled && activity.cacheService != null)
                                    {
                                        // Keep the pin if the cached file still exists
                                        String key = cacheItem.fileName;

                                        if (key != null && key.length() > 0)
                                        {
                                            // The existence check uses the path the cache service
                                            // computes from the track source, not the stored file
                                            // name itself; the file name only has to be non-empty.
                                            File file = new File(activity.cacheService.getFilePath(trackSource));

                                            if (file.exists())
                                            {
                                                removePin = false;
                                            }
                                        }
                                    }

                                    if (removePin)
                                    {
                                        // Unpinning here is what lets the list stop showing a
                                        // cached badge for a file that was deleted outside the
                                        // app.
                                        activity.cacheService.setItemPinned(trackSource, false);
                                        hasChanges = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // An unpinned item in DOWNLOADED state is pinned when caching
                                    // is on and its file is present; if caching is off, the file
                                    // name is empty or the file is gone, its state is reset to
                                    // NONE. Both outcomes mark the pass as changed.
                                    if (cachingEnabled && activity.cacheService != null)
                                    {
                                        // Pin the item if the cached file still exists, otherwise reset its status
                                        boolean hasPinnedCache = false;
                                        String key = cacheItem.fileName;

                                        if (key != null && key.length() > 0)
                                        {
                                            File file = new File(activity.cacheService.getFilePath(trackSource));

                                            if (file.exists())
                                            {
                                                hasPinnedCache = true;
                                                activity.cacheService.setItemPinned(trackSource, true);
                                            }
                                        }

                                        if (!hasPinnedCache)
                                        {
                                            activity.cacheService.setItemStatus(trackSource, CacheItem.CacheState.NONE);
                                        }
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(trackSource, CacheItem.CacheState.NONE);
                                    }

                                    // Set whether the item was pinned or reset, so a DOWNLOADED
                                    // item always triggers a list refresh after this pass.
                                    hasChanges = true;
                                }

                                // The follow-up action is chosen from the state field of the
                                // cacheItem fetched above: a QUEUED item starts downloading when
                                // auto-download is on, and a PLAYING or STREAMING item that is not
                                // the service's current track in this list is marked STOPPED.
                                CacheItem.CacheState status = cacheItem.state;

                                if (autoDownload && status == CacheItem.CacheState.QUEUED)
                                {
                                    // Items that cannot be downloaded and live streams are left
                                    // queued rather than handed to downloadFile.
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                {
                                    // Example: the service is playing track 3 of this list while
                                    // item 5 is still marked STREAMING from an earlier session;
                                    // item 5 fails isPlayingTrack, so it is set to STOPPED and the
                                    // row stops showing a playing badge.
                                    if (!isPlayingCurrentPlaylist || !isPlayingTrack)
                                    {
                                        activity.cacheService.setItemStatus(trackSource, CacheItem.CacheState.STOPPED);
                                        hasChanges = true;
                                    }
                                }
                            }

                            // Runs for cached and uncached items alike: the service's current
                            // track in this list gets STREAMING or PLAYING while the service plays
                            // and PAUSED while it is paused; in any other service state the item's
                            // status is left untouched.
                            if (isPlayingCurrentPlaylist && isPlayingTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    // isStreaming() separates a track read from the network from
                                    // one played from a local file, which decides which of the two
                                    // badges the row shows.
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setItemStatus(trackSource, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(trackSource, CacheItem.CacheState.PLAYING);
                                    }

                                    hasChanges = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemStatus(trackSource, CacheItem.CacheState.PAUSED);
                                    hasChanges = true;
                                }
                            }
                        }
                    }
                }
                else // Audio service is not connected, so just sync pinned cache items
                {
                    // Without a bound audio service there is nothing to compare playback against,
                    // so this pass repeats only the pin and DOWNLOADED reconciliation and sets no
                    // playback status.
                    for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String trackSource = item.uri;

                            if (activity.cacheService.isDownloaded(trackSource))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(trackSource);

                                if (cacheItem.pinned)
                                {
                                    boolean removePin = true;

                                    if (cachingEnabled && activity.cacheService != null)
                                    {
                                        // Keep the pin if the cached file still exists
                                        String key = cacheItem.fileName;

                                        if (key != null && key.length() > 0)
                                        {
                                            File file = new File(activity.cacheService.getFilePath(trackSource));

                                            if (file.exists())
                                            {
                                                removePin = false;
                                            }
                                        }
                                    }

                                    if (removePin)
                                    {
                                        activity.cacheService.setItemPinned(trackSource, false);
                                        hasChanges = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cachingEnabled && activity.cacheService != null)
                                    {
                                        // Pin the item if the cached file still exists, otherwise reset its status
                                        boolean hasPinnedCache = false;
                                        String key = cacheItem.fileName;

                                        if (key != null && key.length() > 0)
                                        {
                                            File file = new File(activity.cacheService.getFilePath(trackSource));

                                            if (file.exists())
                                            {
                                                hasPinnedCache = true;
                                                activity.cacheService.setItemPinned(trackSource, true);
                                            }
                                        }

                                        if (!hasPinnedCache)
                                        {
                                            activity.cacheService.setItemStatus(trackSource, CacheItem.CacheState.NONE);
                                        }
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(trackSource, CacheItem.CacheState.NONE);
                                    }

                                    hasChanges = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.cacheService;
            }

            // Boxed so the raw AsyncTask signature can hand it to onPostExecute, which casts it
            // back to Boolean.
            return Boolean.valueOf(hasChanges);
        }

        /**
         * No work is needed on cancel; AsyncTask does not call onPostExecute for a cancelled task,
         * so the list is simply not refreshed.
         */
        @Override
        protected final void onCancelled()
        {
            // Ignore
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean hasChanges = (Boolean)result;

            // The isCancelled() check also covers a cancel that lands after doInBackground
            // returned, so a stopped screen does not redraw its list.
            if (!isCancelled() && hasChanges)
            {
                if (activity.recyclerView != null)
                {
                    // Refresh the list
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    //
    // Private data
    //
    private static final boolean flagEnabled = true;
    /**
     * One static checker shared by every instance of this screen; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static final AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means the app label resource has not been looked up yet; onCreate fills it, and the share
     * actions use it for their fallback text.
     */
    int appLabelId = -1;
    /*
     * App state serialization constants
     */
    private static final String StatusTextBundleName = "StatusText";
    private static final String StartProgressWhenActionReadyBundleName = "StartProgressWhenActionReady";
    private static final String NeedRefreshActionBundleName = "NeedRefreshAction";
    private static final String PlaylistIsExpandableBundleName = "PlaylistIsExpandable";
    private static final String GettingTrackInfoBundleName = "GettingTrackInfo";
    private static final String ShowingTrackInfoBundleName = "ShowingTrackInfo";
    private static final String TrackInfoTitleBundleName = "TrackInfoTitle";
    private static final String TrackInfoArtistBundleName = "TrackInfoArtist";
    private static final String TrackInfoAlbumBundleName = "TrackInfoAlbum";
    private static final String TrackInfoYearBundleName = "TrackInfoYear";
    private static final String TrackInfoShoutcastBundleName = "TrackInfoShoutcast";
    private static final String TrackInfoDescriptionBundleName = "TrackInfoDescription";
    private static final String TrackInfoScrollYBundleName = "TrackInfoScrollY";
    /**
     * The last HTML value recorded as bad survives recreation under this key, so isNewHtml keeps
     * skipping the same stream after a rotation.
     */
    private static final String LastBadHtmlTagName = "LastBad7Html";
    /*
     * Saved preference names
     */
    private static final String PlaylistModePrefsKey = "PLAYLIST_MODE";
    /**
     * The two mode keys live in the named preferences from getPrefs and are shared across screens
     * using that file, while the three keys below go to this activity's own
     * getPreferences(MODE_PRIVATE) file.
     */
    private static final String RepeatModePrefsKey = "REPEAT_MODE";
    private static final String ListIndexPrefsKey = "listIndex";
    private static final String PlayerStatePrefsKey = "playerState";
    private static final String CurrentTrackPrefsKey = "currentTrack";
    /*
     * Maximum age of a saved playlist before it is reloaded (one day)
     */
    private static final long PlaylistRefreshPeriod = 86400000L;
    /*
     * Dialog ids
     */
    private static final int TrackInfoDialog = 2;
    /**
     * Ids for the managed dialogs: showDialog creates each one once through onCreateDialog,
     * onPrepareDialog fills it every time it is shown, and removeDialog discards it.
     */
    private static final int GettingTrackInfoDialog = 3;
    /*
     * Context menu groups, also used as permission request codes for the ringtone groups
     */
    private static final int RingtoneGroup = 1;
    /**
     * Group ids let onContextItemSelected tell the actions apart, since the item id carries the
     * track index; the first three are also used as permission request codes in
     * onRequestPermissionsResult.
     */
    private static final int NotificationSoundGroup = 2;
    private static final int AlarmSoundGroup = 3;
    private static final int ShareItemGroup = 4;
    private static final int TrackInfoGroup = 6;
    private static final int AutoDownloadAndPlayGroup = 11;
    private static final int DownloadItemGroup = 12;
    private static final int PauseDownloadItemGroup = 13;
    private static final int PlayItemGroup = 14;
    private static final int StreamItemGroup = 15;
    private static final int PauseItemGroup = 16;
    private static final int StopItemGroup = 17;
    private static final int RewindItemGroup = 18;
    private static final int DeleteItemGroup = 19;
    /*
     * Ringtone types passed to the set ringtone service
     */
    private static final int RingtoneType = 1;
    /**
     * RingtoneType and NotificationSoundType equal their group ids, but AlarmSoundType is 4 while
     * AlarmSoundGroup is 3, so groups and types must stay separate; setRingtoneWithPermission and
     * onRequestPermissionsResult translate one into the other explicitly, and getSetTypeName
     * throws for a group id of 3.
     */
    private static final int NotificationSoundType = 2;
    private static final int AlarmSoundType = 4;

    /*
     * The list of tracks
     */
    private Playlist playlist;
    /*
     * The toolbar background color
     */
    private int toolbarColor;

    /**
     * Replaced in onStart with the value from PodcastPreferences, so this initial value matters
     * only before the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /*
     * Toast message, null if not created
     */
    private Toast toast = null;
    /*
     * Color of text, play/pause buttons
     */
    private int activeColor = 0xDFFFFFFF;
    /*
     * Color for shuffle and repeat indicators
     */
    private int inactiveColor = 0xDFFFFFFF;
    /*
     * True if service is connected
     */
    private boolean serviceBound = false;
    /*
     * True if trying to connect to service
     */
    private boolean serviceBinding = false;
    /*
     * Menu item settings
     */
    private boolean ringtoneMenuEnabled = true;
    /**
     * These flags gate both building the track context menu and acting on its selections, so a
     * disabled entry is neither offered nor handled.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true, onCreateOptionsMenu shows the share action in the toolbar; when false it removes
     * it from the menu.
     */
    private boolean shareActionVisible = true;
    /*
     * Blink state of the current time display
     */
    private boolean blinkOn = false;
    /*
     * Message queue handler
     */
    private final Handler handler = new Handler();
    /*
     * Cached display rotation
     */
    private int displayRotation = -1;
    /*
     * Track index to autoplay
     */
    private int autoPlayTrackIndex = -1;
    /*
     * Track list
     */
    protected RecyclerView recyclerView;

    /**
     * Views are looked up lazily and cached; setting trackTitleView back to null, as playTrack and
     * onStop do, makes updatePlaybackUi set the title again from the service.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Used by saveListPosition and restoreListPosition to remember and restore the scroll position
     * across reloads.
     */
    protected LinearLayoutManager layoutManager;
    /*
     * Refresh action item
     */
    private MenuItem refreshMenuItem;
    /*
     * True if the refresh spinner should be started once the refresh action is available
     */
    private boolean refreshSpinning;
    /*
     * True if need refresh action, false only for non-expandable local playlist
     */
    private boolean needRefreshAction;
    /*
     * Dialog status and settings
     */
    boolean showingTrackInfo;
    /**
     * The inflated content of the track-info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Saved across recreation and applied through a posted scrollTo, so the description reopens
     * where the user left it.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set when the user picks Track info; preparing the progress dialog starts the fetch for it,
     * and because it is saved in the bundle a recreated screen starts the fetch again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata fetch; cancelling the progress dialog or destroying the screen cancels
     * it, and a finished fetch clears it through showTrackInfo or resetLastPlaylistItem.
     */
    InfoTask trackInfoTask;
    volatile String lastBadHtml;
    /*
     * Playlist status
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is started as soon as both the playlist and the audio service are
     * available; refreshList and the playback connection clear it after acting.
     */
    private boolean playFirstPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configChanging;
    /**
     * Mirrors the text last written to the title view; saved in the bundle and compared with the
     * no_track string to decide whether the title needs updating.
     */
    private String statusText;
    /*
     * Permission for requested ringtone, notification or alarm type and track index to set it to
     */
    private int pendingPermissionType = -1;
    /**
     * -1 in both fields means no ringtone request is waiting; the two are set and cleared together
     * so onActivityResult never pairs a type with a stale track.
     */
    private int pendingPermissionTrack = -1;
    /*
     * The audio service
     */
    private AudioService audioService;
    /*
     * Receiver for getting audio service status updates
     */
    private AudioServiceReceiver audioServiceReceiver;

    /*
     * Broadcast receivers
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Null means not registered; onStart registers and onStop unregisters and clears these, so the
     * null checks prevent double registration.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /*
     * A task to synchronize the actual cached status of files with the displayed status
     */
    private CacheSyncTask cacheTask;
    /*
     * The audio cache service
     */
    private AudioCacheService cacheService;
    /*
     * Local broadcast manager
     */
    private LocalBroadcastManager localBroadcastManager;
    /*
     * Service connections
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Takes the service from the binder's reference, marks it bound, prepares its data file
        // and then starts a fresh CacheSyncTask, so the first sync runs against the records as
        // they stand after the key is set and the older file is merged.
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder iBinder)
        {
            cacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();
            cacheServiceBound = true;

            cacheService.setCurrentKey("audio_cache.dat");

            cacheService.mergeAndDelete("Audio596649_cache.dat");
            // A new task per connection, since an AsyncTask can be executed once; onStop cancels
            // it and drops the reference.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio596649.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName)
        {
            // Clearing the bound flag makes the next onStart bind the cache service again.
            cacheServiceBound = false;
            cacheBinding = null;
        }
    };
    /*
     * The timer that is run to blink the current time when playback is paused
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable()
            {
                // Toggles the current-time text between visible and invisible on every run, giving
                // the blinking time shown while playback is paused; stopTitleBlink restores it to
                // visible.
                @Override
                public final void run()
                {
                    if (currentTimeView != null)
                    {
                        currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                        blinkOn = !blinkOn;
                    }
                }
            });
    /*
     * Used to update the time-played display
     */
    private Runnable progressUpdater = new Runnable()
    {
        // Keeps the seek bar and elapsed time in step with the service; it reposts itself one
        // second later while the service is playing and stops rescheduling as soon as playback
        // halts.
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    final int pos = audioService.getCurrentPosition();

                    // A position of -1 means the service has no position, so the time text falls
                    // back to 0:00.
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);

                        final String timeText = TimeFormat.format(pos);
                        setCurrentTimeText(timeText);
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    // Scheduling through the seek bar ties the callback to that view's message
                    // queue; when playback is not running the chain ends here until
                    // updatePlaybackUi starts it again.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /*
     * The audio service connection
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        // On bind the steps run in a fixed order: refresh the panel, start blinking for a paused
        // track, reconcile the service's playlist with this one, start any pending autoplay track,
        // then redraw the shuffle and repeat indicators.
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder iBinder)
        {
            audioService = (AudioService)((ServiceBinder)iBinder).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // Reconnecting to a paused service that is playing this list resumes the blinking time
            // display.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }

            // Set the playlist in the audio service

            if (playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();

                // A service with no list, or an empty one, receives this screen's playlist with
                // start position 0 and auto-resume off.
                if (serviceList == null || serviceList.size() == 0) // Service has no playlist, so give it ours
                {
                    // Set the playlist

                    audioService.setPlaylist(playlist);

                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else // Service has a playlist
                {
                    // When the service already holds this playlist, the screen adopts the
                    // service's object, so current index and shuffle order are shared and the
                    // adapter is pointed at it; a service playing another list keeps it untouched.
                    if (playlist.isSamePlaylist(serviceList)) // Service has our playlist, so use the service one
                    {
                        playlist = serviceList;

                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }

                // Start playing the requested track index or the first track in the playlist

                if (autoPlayTrackIndex >= 0)
                {
                    // A requested track index takes precedence over playFirstPending; both flags
                    // are cleared so refreshList does not start the track a second time. The block
                    // runs only once a playlist exists; otherwise refreshList handles autoplay
                    // when the list arrives.
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    playFirstPending = false;
                }
                else if (playFirstPending)
                {
                    playTrack(0);
                    playFirstPending = false;
                }
            }

            // Read through getShuffleMode and getRepeatMode, which prefer the saved preferences,
            // so the indicators match what the user chose last.
            ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIndicator(shuffleMode);

            RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        // Only the bound flag is cleared; onStart rebinds when the screen next starts.
        @Override
        public final void onServiceDisconnected(final ComponentName componentName)
        {
            serviceBound = false;
        }
    };
    private AudioCacheApi cacheBinding;
    private boolean cacheServiceBound;

    //
    // Private methods
    //
    /*
     * Launches the audio service to play the requested track in the current playlist
     */
    private void playTrack(final int trackIndex)
    {
        // The current index moves even when the service is not bound, so the list highlight and a
        // later Play press use this track.
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        // The item comes from the adapter, so recyclerView must already be set up; with no item or
        // no bound service the method stops after moving the index.
        final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null)
        {
            item = adapter.getItem(trackIndex);
        }

        if (item != null && audioService != null)
        {
            // Set the playlist
            audioService.setPlaylist(playlist);
            // Start position 0 and auto-resume off make the service play the chosen track from its
            // beginning.
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            // Started as a service rather than only bound, with the index in an extra, so playback
            // can continue after this screen unbinds.
            final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.valleza.extra.TRACK_INDEX", trackIndex);

            startService(playIntent);

            // Flag the track title not set in order to update it in updatePlaybackUi()
            trackTitleView = null;

            // If not bound yet, binding triggers the connection callback, which refreshes the
            // panel; otherwise the panel is refreshed here.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(playIntent, playbackConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Maps a type constant, not a group id, to its display name for error toasts; any other value
     * throws IllegalArgumentException, for example AlarmSoundGroup (3) instead of AlarmSoundType
     * (4).
     */
    private String getSetTypeName(final int type)
    {
        final Resources res = getResources();
        final String setTypeName;

        switch (type)
        {
            case RingtoneType:
                setTypeName = res.getString(R.string.ringtone);
                break;

            case NotificationSoundType:
                setTypeName = res.getString(R.string.notification_sound);
                break;

            case AlarmSoundType:
                setTypeName = res.getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return setTypeName;
    }

    /**
     * Stores the request first so the rationale dialog, onRequestPermissionsResult and
     * onActivityResult can find it, then either explains and asks, asks directly, or, with storage
     * already granted, starts the ringtone service and clears the request.
     */
    private void setRingtoneWithPermission(final int requestCode, final int trackIndex)
    {
        pendingPermissionType = requestCode;
        pendingPermissionTrack = trackIndex;

        // Check for WRITE_EXTERNAL_STORAGE permission
        final int storagePerm = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (storagePerm != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale dialog asks again only if the user presses OK; any other button or a
            // cancel drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation, and request the permission if the user accepts
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int i)
                    {
                        switch (i)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionType equals requestCode unless another request
                                // replaced it while the dialog was open.
                                ActivityCompat.requestPermissions(Audio596649.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            }
            else
            {
                // No explanation needed, we can request the permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // Set selected type

            switch (requestCode)
            {
                // Translates the group into the ringtone type, e.g. AlarmSoundGroup 3 becomes
                // AlarmSoundType 4; an unknown code does nothing, and the pending request is
                // cleared in every case.
                case RingtoneGroup:
                    startSetRingtoneService(trackIndex, RingtoneType);
                    break;

                case NotificationSoundGroup:
                    startSetRingtoneService(trackIndex, NotificationSoundType);
                    break;

                case AlarmSoundGroup:
                    startSetRingtoneService(trackIndex, AlarmSoundType);
                    break;

                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid and item found,
     * item not a live stream, and for a ringtone a phone radio present; each failure shows its own
     * toast and nothing is started.
     */
    private void startSetRingtoneService(final int itemIndex, final int type)
    {
        // Start the service to either download the item if it needs to be downloaded, or set the ringtone directly from the local file if it is already on
        // the device

        // Check for external storage being mounted

        if (isExternalStorageMounted())
        {
            // Get the selected item

            AudioItem item = null;

            if (playlist != null)
            {
                if (playlist.isValidIndex(itemIndex))
                {
                    item = playlist.getItem(itemIndex);
                }

                if (item != null)
                {
                    // A live stream has no fixed file to install, so it is refused with a message
                    // naming the chosen type.
                    if (item.type.isLiveStream())
                    {
                        final String typeName = getSetTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && type == RingtoneType)
                    {
                        // The phone check applies only to RingtoneType; notification and alarm
                        // sounds are still allowed on devices without a phone radio.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The service receives the item itself, the playlist's folder and the
                        // type, so it can either download the item or use a local copy.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.valleza.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.valleza.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.valleza.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            final String typeName = getSetTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * One Toast is created lazily and reused, so a quick series of messages replaces the visible
     * text instead of queuing toasts; null or empty messages are ignored.
     */
    private void showToast(final String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Opens the system screen that grants WRITE_SETTINGS for this package; onActivityResult with
     * code 50 rechecks canWriteSettings and resumes through setRingtoneWithPermission, which may
     * then ask for storage permission.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        // Saving a ringtone or notification sound requires WRITE_SETTINGS permission on Android 6+

        pendingPermissionType = requestCode;
        pendingPermissionTrack = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int i)
            {
                switch (i)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.valleza"));
                        // Request code 50 must match the case in onActivityResult, otherwise the
                        // pending ringtone request is never resumed.
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(final DialogInterface dialogInterface)
            {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Publishes an empty AUTOMATIC playlist carrying the current modes as the manager's current
     * list, then asks the manager service to expand it from the resource arrays and save it
     * afterwards. The result arrives as a PLAYLIST_EXPANDED broadcast, which replaces the playlist
     * and stops the spinner.
     */
    private void expandPlaylist()
    {
        final Intent expandIntent = new Intent("com.valleza.Audio596649.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio596649_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio596649/playlist_1013661_796455_596649";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        final Playlist expandlist = builder.build();
        // The list is published before the intent is sent; the receiver later reads the result
        // back through getCurrentPlaylist.
        Audio596649_PlaylistManager.setCurrentPlaylist(expandlist);

        expandIntent.putExtra("com.valleza.PlaylistManager.extra.FILES_RES_ID", R.array.Audio596649_track_files);
        expandIntent.putExtra("com.valleza.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio596649_track_titles);
        expandIntent.putExtra("com.valleza.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio596649_track_descriptions);
        expandIntent.putExtra("com.valleza.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio596649_track_types);
        expandIntent.putExtra("com.valleza.PlaylistManager.extra.FILENAME", "Audio596649_playlist.json");
        expandIntent.putExtra("com.valleza.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // If the menu is not built yet the spinner is only flagged, and onCreateOptionsMenu starts
        // it when the refresh action exists.
        startRefreshSpinner();
    }

    /*
     * Hands a newly loaded playlist to the audio service, keeping the service's current track selected
     */
    private void moveToPlaylist(final Playlist newPlaylist)
    {
        // Does nothing without a bound service or a new list. A service without a playlist simply
        // receives the new one; a service playing a different playlist is left alone; otherwise
        // the service's current track is located in the new list before handing it over.
        if (audioService != null && newPlaylist != null)
        {
            Playlist serviceList = audioService.getPlaylist();

            if (serviceList != null)
            {
                Playlist.sync();

                // When the service list is identical to this screen's list, index matching is
                // skipped and only the playback state is copied.
                if (!serviceList.isIdenticalTo(playlist))
                {
                    if (!serviceList.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // Example: the service index is 4 but the item there is no longer the
                    // service's current item; the current item is then looked up in the new list,
                    // first by item and then by URI, and if found at 7 the new list's index
                    // becomes 7.
                    int index = serviceList.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // When both lookups fail the index is -1, and the new list's current index is
                    // set only if isValidIndex accepts the value; an index taken straight from the
                    // service list is reused as a position in the new list.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copying the service's state keeps the saved playback state in step with what is
                // actually playing.
                newPlaylist.playbackState = audioService.getState();
            }

            // Unlike playTrack, auto-resume is not changed here.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Applies the mode to this screen's list, shuffling it for SHUFFLE, and to the service's list;
     * then updates the indicator, saves the preference and shows the message if one is given.
     * SEQUENTIAL only sets the field and does not reorder either list here.
     */
    private void setShuffleMode(final ShuffleMode mode, final String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            if (mode == ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;

        if (audioService != null)
        {
            serviceList = audioService.getPlaylist();
        }

        if (serviceList != null)
        {
            serviceList.shuffleMode = mode;

            if (mode == ShuffleMode.SHUFFLE)
            {
                // The service list is shuffled when there is no local list or when its order
                // differs from the local one, so a list already in the local order is not
                // reshuffled into a different order.
                boolean shouldShuffle = false;

                if (playlist == null)
                {
                    shouldShuffle = true;
                }
                else
                {
                    shouldShuffle = !serviceList.hasSameOrder(playlist);
                }

                if (shouldShuffle)
                {
                    serviceList.shuffle();
                }
            }
        }

        // Update UI

        updateShuffleIndicator(mode);

        // Set preference

        final SharedPreferences prefs = getPrefs();

        // commit() writes synchronously, so getShuffleMode reads the new value immediately
        // afterwards.
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(PlaylistModePrefsKey, mode.name());
                editor.commit();
            }
        }

        // Show notification

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and uses activeColor; SEQUENTIAL and any other mode set
     * the shuffle icon with inactiveColor. Nothing happens when the layout has no indicator.
     */
    private void updateShuffleIndicator(final ShuffleMode mode)
    {
        // Set the shuffle indicator

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null)
        {
            Resources resources = getResources();
            Drawable drawable = null;
            int color = activeColor;

            switch (mode)
            {
                case SEQUENTIAL:
                    drawable = resources.getDrawable(R.drawable.ic_shuffle_black_24dp);
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    drawable = resources.getDrawable(R.drawable.ic_shuffle_black_24dp);
                    color = inactiveColor;
                    break;
            }

            if (drawable != null)
            {
                shuffleIndicator.setImageDrawable(drawable);
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Repeat mode is set on the service directly rather than on its playlist object, then on this
     * screen's list, the indicator, the preferences and, if given, a toast.
     */
    private void setRepeatMode(final RepeatMode mode, final String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        final SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(RepeatModePrefsKey, mode.name());
                editor.commit();
            }
        }

        // Show notification

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(final RepeatMode mode)
    {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
        {
            Resources resources = getResources();
            Drawable drawable = null;
            int color = activeColor;

            // OFF shows the repeat icon in inactiveColor, ONE_TRACK the repeat-one icon and
            // ALL_TRACKS the repeat icon, both in activeColor; the SRC_IN filter applied last sets
            // the final tint.
            switch (mode)
            {
                case OFF:
                    drawable = resources.getDrawable(R.drawable.ic_repeat_black_24dp);
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    drawable = resources.getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    drawable = resources.getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    drawable = resources.getDrawable(R.drawable.ic_repeat_black_24dp);
                    color = inactiveColor;
                    break;
            }

            repeatIndicator.setImageDrawable(drawable);
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Hands the current list to the manager and asks it to write the playlist file; called from
     * onStop when the manager is idle and after a list is loaded.
     */
    private void savePlaylist()
    {
        // Save the playlist and its state

        final Intent saveIntent = new Intent("com.valleza.Audio596649.PlaylistManager.action.SAVE", null, this, Audio596649_PlaylistManager.class);
        saveIntent.putExtra("com.valleza.PlaylistManager.extra.FILENAME", "Audio596649_playlist.json");
        Audio596649_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * A color of -1 means derive the active color from the toolbar theme's foreground; otherwise
     * the given color is used. The inactive color comes from the theme when a toolbar style exists
     * and otherwise equals the active one.
     */
    private void applyThemeColors(final int color)
    {
        // If -1 is passed and the theme has no toolbar style, activeColor keeps its previous
        // value.
        if (color == -1)
        {
            // Get selected theme

            final int toolbarStyleId = ThemeUtils.getStyleResource(this, R.attr.toolbar_theme);

            if (toolbarStyleId != 0)
            {
                final Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarStyleId);
                activeColor = ThemeUtils.getForegroundColor(toolbarContext);
            }
        }
        else
        {
            activeColor = color;
        }

        inactiveColor = activeColor;

        final int toolbarStyleId = ThemeUtils.getStyleResource(this, R.attr.toolbar_theme);

        if (toolbarStyleId != 0)
        {
            final Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarStyleId);
            inactiveColor = ThemeUtils.getInactiveColor(toolbarContext, activeColor);
        }

        final ImageView playButton = (ImageView)findViewById(R.id.play);

        if (playButton != null)
        {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseButton = (ImageView)findViewById(R.id.pause);

        if (pauseButton != null)
        {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView titleView = (TextView)findViewById(R.id.track_title);

        if (titleView != null)
        {
            titleView.setTextColor(activeColor);
        }

        final TextView currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
        {
            currentTimeView.setTextColor(activeColor);
        }

        final ImageView prevButton = (ImageView)findViewById(R.id.prev);

        if (prevButton != null)
        {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView nextButton = (ImageView)findViewById(R.id.next);

        if (nextButton != null)
        {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in inactiveColor; their update methods switch them to
        // activeColor when a mode is on.
        final ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatButton != null)
        {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
        {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * The seek bar is looked up again on every call, because onStop drops the cached one. With the
     * service playing this list the panel mirrors the service; otherwise it is reset to the
     * stopped look.
     */
    private void updatePlaybackUi()
    {
        SeekBar seekBar = (SeekBar)findViewById(R.id.seekbar);
        this.seekBar = seekBar;

        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.isPrepared())
                {
                    // Preparing is complete, so set the seek bar limits and the track title

                    seekBar.setMax(audioService.getDuration());

                    // The title is refreshed when the cached view was dropped, when no status text
                    // exists yet, or when it still reads no_track, so a track chosen earlier does
                    // not overwrite a newer status.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    final int pos = audioService.getCurrentPosition();

                    // A position of -1 from the service means none, so the bar and time start at
                    // zero.
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);

                        final String timeText = TimeFormat.format(pos);
                        setCurrentTimeText(timeText);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    final int dur = audioService.getDuration();

                    // Likewise a duration of -1 shows 0:00 as the total.
                    if (dur != -1)
                    {
                        setTotalTimeText(TimeFormat.format(dur));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    // Starts the one-second progressUpdater chain, which keeps itself going while
                    // the service plays.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // User drags seek the service only while this list is playing; the time text
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, int progress, final boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlayingCurrentPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }

                                String timeString = TimeFormat.format(progress);
                                setCurrentTimeText(timeString);
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {

                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {

                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Track is not playing

                seekBar.setEnabled(false);
                // Not playing this list: the bar is disabled and zeroed, times reset, the title
                // shows no_track, blinking stops, and the list is redrawn so no row keeps a
                // playing indicator.
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopTitleBlink();

                // Reset the indicator on the currently playing track in items list

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Exactly one of the play and pause buttons is visible; pause is shown only when playing is
     * true and the service is playing this list. Example: the service plays another list, so play
     * stays visible.
     */
    private void updatePlayPauseButtons(final boolean playing)
    {
        boolean showPause = playing;

        if (!isPlayingCurrentPlaylist())
        {
            showPause = false;
        }

        ImageButton button = playButton;

        if (button == null)
        {
            button = (ImageButton)findViewById(R.id.play);
            playButton = button;
        }

        if (button != null)
        {
            button.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        button = pauseButton;

        if (button == null)
        {
            button = (ImageButton)findViewById(R.id.pause);
            pauseButton = button;
        }

        if (button != null)
        {
            button.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private void setTrackTitle(final String title)
    {
        // statusText is updated even if the view cannot be found, so the saved state still carries
        // the latest text.
        statusText = title;

        TextView titleView = trackTitleView;

        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
            trackTitleView = titleView;
        }

        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    /*
     * Launches an intent to load the playlist
     */
    private void loadPlaylist(final long maxAgeMillis)
    {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which leads to
        // expandPlaylist; the maximum age is passed through as given.
        final Intent intent = new Intent("com.valleza.Audio596649.PlaylistManager.action.LOAD", null, this, Audio596649_PlaylistManager.class);
        intent.putExtra("com.valleza.PlaylistManager.extra.FILENAME", "Audio596649_playlist.json");
        intent.putExtra("com.valleza.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called whenever the playlist object changes; it does nothing before onCreate has set up the
     * list view.
     */
    void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        // The first call creates the adapter with this screen as its click, context-menu and
        // listener callbacks; later calls only swap the playlist.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio596649));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Autoplay needs both the list and the service; if the service is still binding, the
        // connection callback handles it instead.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrackIndex >= 0)
            {
                // Start a specific track index

                Playlist svcPlaylist = audioService.getPlaylist();
                boolean shouldStart = false;

                // A stopped service, or one paused on a different list, is started; a playing
                // service, or one paused on this list, is not interrupted. Example: paused on this
                // list, so the AutoPlayTrack index is dropped.
                if (audioService.isStopped())
                {
                    shouldStart = true;
                }
                else if (audioService.isPaused())
                {
                    if (!playlist.isSamePlaylist(svcPlaylist))
                    {
                        shouldStart = true;
                    }
                }

                // Start autoplay track in the list

                if (shouldStart)
                {
                    playTrack(autoPlayTrackIndex);
                }

                // Both flags are cleared whether or not playback started, so a requested track is
                // attempted once.
                autoPlayTrackIndex = -1;
                playFirstPending = false;
            }
            else if (playFirstPending)
            {
                // Start the first track in the list

                Playlist svcPlaylist = audioService.getPlaylist();
                boolean shouldStart = false;

                // The same rule as above applies to starting the first track.
                if (audioService.isStopped())
                {
                    shouldStart = true;
                }
                else if (audioService.isPaused())
                {
                    if (!playlist.isSamePlaylist(svcPlaylist))
                    {
                        shouldStart = true;
                    }
                }

                // Start playing track 0 in the list

                if (shouldStart)
                {
                    playTrack(0);
                }

                playFirstPending = false;
            }
        }
    }

    /*
     * Saves the current position in the list in the activity's saved preferences
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // Get the first visible item position

            int first = layoutManager.findFirstCompletelyVisibleItemPosition();

            // NO_POSITION comes back when no row is fully visible, for example with an empty list, and 0 is
            // stored then.
            if (first == RecyclerView.NO_POSITION)
            {
                first = 0;
            }


            // Written to the activity's private preferences together with the playback state name
            // and current index, and committed synchronously; restoreListPosition reads back only
            // the index.
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                final SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt(ListIndexPrefsKey, first);

                    // Save the playlist state

                    if (playlist != null)
                    {
                        editor.putString(PlayerStatePrefsKey, playlist.playbackState.name());
                        editor.putInt(CurrentTrackPrefsKey, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /*
     * Restores the last saved list position from the activity's saved preferences
     */
    private void restoreListPosition()
    {
        // Defaults to row 0 when nothing was saved.
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            final int listIndex = prefs.getInt(ListIndexPrefsKey, 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * False when the service or the playlist is missing; sameness itself is decided by
     * isSamePlaylist.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Looks the view up once and caches it; a layout without the view is ignored.
     */
    private void setCurrentTimeText(final String time)
    {
        TextView currentTimeView = this.currentTimeView;

        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
            this.currentTimeView = currentTimeView;
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(final String time)
    {
        TextView totalTimeView = this.totalTimeView;

        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
            this.totalTimeView = totalTimeView;
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * Expands the refresh action view when the menu item exists and clears the flag; otherwise the
     * flag makes onCreateOptionsMenu start the spinner later, and onSaveInstanceState carries it
     * across recreation.
     */
    private void startRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else
        {
            // Show the progress view later in onCreateOptionsMenu() when the refresh action becomes available
            refreshSpinning = true;
        }
    }

    /**
     * Clearing the flag also stops a deferred start from happening when the menu is built later.
     */
    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshSpinning = false;
    }

    /**
     * The named shared file holding the shuffle and repeat preferences, separate from the
     * activity's own preferences.
     */
    private SharedPreferences getPrefs()
    {
        final SharedPreferences prefs = getSharedPreferences("com.valleza.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * getString defaults to OFF, so a missing preference yields OFF rather than the playlist's or
     * service's mode; the fallbacks below apply only when no preferences object is returned.
     */
    private RepeatMode getRepeatMode()
    {
        RepeatMode repeat = loadRepeatMode();

        if (repeat == null)
        {
            if (playlist != null)
            {
                repeat = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeat = audioService.getRepeatMode();
            }
            else
            {
                repeat = RepeatMode.OFF;
            }
        }

        return repeat;
    }

    /**
     * Same rules as getRepeatMode, with SEQUENTIAL as the stored default.
     */
    private ShuffleMode getShuffleMode()
    {
        ShuffleMode shuffle = loadShuffleMode();

        if (shuffle == null)
        {
            if (playlist != null)
            {
                shuffle = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffle = audioService.getShuffleMode();
            }
            else
            {
                shuffle = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffle;
    }

    private RepeatMode loadRepeatMode()
    {
        RepeatMode mode = null;
        final SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            // A stored name that is not a RepeatMode constant makes valueOf throw
            // IllegalArgumentException.
            final String modeName = prefs.getString(RepeatModePrefsKey, RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(modeName);
        }

        return mode;
    }

    private ShuffleMode loadShuffleMode()
    {
        ShuffleMode mode = null;
        final SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            final String modeName = prefs.getString(PlaylistModePrefsKey, ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(modeName);
        }

        return mode;
    }

    /**
     * Before Android 6 no runtime WRITE_SETTINGS grant exists, so the method reports true.
     */
    private boolean canWriteSettings()
    {
        final boolean canWriteSettings;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) // Android 6+ requires WRITE_SETTINGS permission for ringtones
        {
            canWriteSettings = Settings.System.canWrite(this);
        }
        else
        {
            canWriteSettings = true;
        }

        return canWriteSettings;
    }

    /**
     * Treated as a phone unless the telephony service reports PHONE_TYPE_NONE; a missing
     * TelephonyManager also counts as a phone.
     */
    private boolean hasPhoneService()
    {
        boolean result = true;
        final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null)
        {
            final int phoneType = tm.getPhoneType();

            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
            {
                result = false;
            }
        }

        return result;
    }

    /**
     * A read-only mount reports a different state string, so it counts as not mounted.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener)
    {
        // Show permission rationale message

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // One listener serves both buttons, so callers switch on the button id; Back or touching
        // outside triggers the cancel listener instead.
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);
        final Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Only acts when the time view is cached; it makes the time visible again so it is not left
     * hidden mid-blink.
     */
    private void stopTitleBlink()
    {
        if (blinkTimer != null)
        {
            TextView currentTimeView = this.currentTimeView;

            if (currentTimeView != null)
            {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Ends the pending track-info fetch, so that no later rotation starts it again.
     */
    void resetLastPlaylistItem()
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * True for a non-null value that differs from lastBadHtml; preparing the progress dialog uses
     * it to skip fetching metadata for a live stream recorded as bad.
     */
    private boolean isNewHtml(String html)
    {
        boolean result = false;

        if (html != null && !html.equals(lastBadHtml))
        {
            result = true;
        }

        return result;
    }

    /**
     * Clears the pending fetch first, so a later recreation does not start it again, then does the
     * dialog work through the handler on the main thread.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        pendingTrackInfoItem = null;
        trackInfoTask = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(GettingTrackInfoDialog);

                    String shoutcastText = "";

                    // A null info and the StreamInfo.empty() object, compared by reference, both
                    // show just the item's title and no stream statistics.
                    if (info == null || info == StreamInfo.empty())
                    {
                        trackInfoTitle = item.title;
                    }
                    else
                    {
                        String separator = System.getProperty("line.separator");
                        String titleText = info.getSongTitle();

                        // Example: item title "Radio X" and song title "Tune" give "Radio X", a
                        // blank line, then "Tune"; an empty song title leaves just the item title.
                        if (titleText.length() > 0)
                        {
                            trackInfoTitle = item.title + separator + separator + info.getSongTitle();

                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // Get shoutcast data

                        String onlineText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String listenersText = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        String peakText = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        String maxText = getString(R.string.metadata_max_listeners, info.maxListeners);
                        String bitrateText = getString(R.string.metadata_bitrate, info.bitrate);

                        // Five lines: online or offline status, current and unique listeners,
                        // peak, maximum and bitrate, joined with the platform line separator.
                        shoutcastText = onlineText + separator + listenersText + separator + peakText + separator + maxText + separator + bitrateText;
                    }

                    // Artist, album and year are emptied, so onPrepareDialog hides those sections
                    // for this dialog.
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // Show the data

                    showDialog(TrackInfoDialog);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    //
    // Protected data
    //
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared checker, with the "material" argument, whether the parent screen can be
        // reached.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint()
    {
        // Ignore
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio596649_activity_title);
    }

    @Override
    protected void onToolbarSwatchReady(final int panelBackgroundColor, final int selectedColor)
    {
        // -1 means no panel color, so the panel background is left unchanged; the selected color
        // still goes to applyThemeColors, where -1 means take colors from the theme.
        if (panelBackgroundColor != -1)
        {
            toolbarColor = panelBackgroundColor;
            LinearLayout panelLayout = (LinearLayout)findViewById(R.id.music_controls);

            if (panelLayout != null)
            {
                panelLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(selectedColor);
    }

    //
    // Protected methods
    //
    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent screen class names come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    //
    // Public methods
    //
    /**
     * Callback for item click in the playlist list.
     */
    @Override
    public final void onItemClick(final int index)
    {
        // Negative indexes, such as a RecyclerView NO_POSITION of -1, are ignored.
        if (index < 0)
        {
            return;
        }

        // Play the selected track

        playTrack(index);

        final String eventName = getEventName();
        final String title = getActivityTitleForAnalytics();

    }

    /**
     * Builds the context menu for an item in the playlist list.
     */
    @Override
    public final void onCreateTrackMenu(final ContextMenu menu, final int index)
    {
        // Each entry uses the track index as its item id and the action as its group id, so
        // onContextItemSelected recovers both; nothing is added for an invalid index.
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);

            if (item != null)
            {
                // A null item gets the generic title and no Track info or cache entries; the other
                // entries are still added.
                menu.setHeaderTitle(item.title);
                menu.add(TrackInfoGroup, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs the flag and a phone radio; notification and alarm entries
            // depend only on their flags.
            if (ringtoneMenuEnabled)
            {
                if (hasPhoneService())
                {
                    menu.add(RingtoneGroup, index, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationMenuEnabled)
            {
                menu.add(NotificationSoundGroup, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled)
            {
                menu.add(AlarmSoundGroup, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled)
            {
                menu.add(ShareItemGroup, index, 0, R.string.audio_context_menu_share);
            }

            if (item != null)
            {
                AudioListAdapter.addCacheItems(menu, index, playlist, audioService, cacheService);
            }
        }
    }

    @Override
    public void onClick(final View view)
    {
        // Dispatches on the view id; Play and Pause do nothing without a bound service.
        if (view == null)
        {
            return;
        }

        final int id = view.getId();

        if (id == R.id.play)
        {
            // The screen's playlist is given to the service before playing, in case the list was
            // replaced since the service got it.
            if (audioService != null)
            {
                // Set the playlist in the case that it has changed since the activity was created

                audioService.setPlaylist(playlist);

                audioService.startPosition = 0;

                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                // Plays the list's current index, which playTrack and the prev and next buttons
                // move, or index 0 when there is no list; auto-resume is not changed here.
                int trackIndex = 0;
                if (playlist != null)
                {
                    trackIndex = playlist.getCurrentIndex();
                }

                intent.putExtra("com.valleza.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.valleza.extra.PLAYER_TYPE", 0);
                startService(intent);

                final String eventName = getEventName();
                final String title = getActivityTitleForAnalytics();
                
            }
        }
        else
        {
            if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);

                }
            }
            else
            {
                if (id == R.id.stop)
                {
                    if (audioService != null)
                    {
                        final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);

                    }
                }
                else
                {
                    if (id == R.id.prev)
                    {
                        // While the service plays this list it moves the track itself; otherwise
                        // only the local index moves and the list is redrawn, so the next Play
                        // starts from there.
                        if (isPlayingCurrentPlaylist())
                        {
                            final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                        else
                        {
                            if (playlist != null)
                            {
                                playlist.previous();
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                if (adapter != null)
                                {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    else
                    {
                        if (id == R.id.next)
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                            else
                            {
                                if (playlist != null)
                                {
                                    playlist.next(Playlist.AdvanceReason.MANUAL);
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                    if (adapter != null)
                                    {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        else
                        {
                            if (id == R.id.indicator_shuffle)
                            {
                                final ShuffleMode mode = getShuffleMode();

                                // Shuffle toggles between its two modes and shows a toast for the
                                // new one.
                                if (mode == ShuffleMode.SEQUENTIAL)
                                {
                                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                                }
                                else
                                {
                                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                                }
                            }
                            else
                            {
                                if (id == R.id.indicator_repeat)
                                {
                                    final RepeatMode mode = getRepeatMode();

                                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                                    switch (mode)
                                    {
                                        case OFF:
                                            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                                            break;

                                        case ONE_TRACK:
                                            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                                            break;

                                        case ALL_TRACKS:
                                            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                                            break;

                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        boolean handled = false;

        // The item id carries the track index; -1 marks an item not built by onCreateTrackMenu, so
        // it goes to the base class.
        final int index = item.getItemId();

        if (index != -1)
        {
            handled = true;

            final int groupId = item.getGroupId();

            switch (groupId)
            {
                // The ringtone actions first ensure WRITE_SETTINGS and then storage permission;
                // either step can show a dialog and resume later with the stored request.
                case RingtoneGroup:
                    handled = true;

                    if (ringtoneMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(RingtoneGroup, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(RingtoneGroup, index);
                        }
                    }
                    break;

                case NotificationSoundGroup:
                    handled = true;

                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(NotificationSoundGroup, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(NotificationSoundGroup, index);
                        }
                    }
                    break;

                case AlarmSoundGroup:
                    handled = true;

                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(AlarmSoundGroup, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(AlarmSoundGroup, index);
                        }
                    }

                    break;

                // Downloads the item and plays it once the download completes: a PLAY intent with
                // index, playlist id, manager prefix and title is wrapped in a PendingIntent the
                // cache service fires on completion, along with a second PendingIntent that
                // reloads the playlist file.
                case AutoDownloadAndPlayGroup:
                    handled = true;

                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null)
                        {
                            if (audioItem.isDownloadable())
                            {
                                if (!audioItem.type.isLiveStream())
                                {
                                    // Two separate NotificationIds.next() values are used as
                                    // request codes, so the completion and reload PendingIntents
                                    // are distinct rather than one replacing the other.
                                    final int notificationId = NotificationIds.next();
                                    final Playlist notificationPlaylist = playlist;
                                    final String autoDownloadAndPlayTitle = audioItem.title;

                                    final Intent intent = new Intent("com.valleza.audio.action.PLAY", null, this, AudioService.class);
                                    intent.putExtra("com.valleza.extra.TRACK_INDEX", index);
                                    intent.putExtra("com.valleza.extra.PLAYER_TYPE", 0);

                                    if (notificationPlaylist != null)
                                    {
                                        intent.putExtra("com.valleza.extra.PLAYLIST_ID", notificationPlaylist.id);
                                    }

                                    intent.putExtra("com.valleza.extra.PLAYLIST_MANAGER_PREFIX", Audio596649_PlaylistManager.getPreferencePrefix());

                                    if (autoDownloadAndPlayTitle != null && !autoDownloadAndPlayTitle.isEmpty())
                                    {
                                        intent.putExtra("com.valleza.extra.TITLE", autoDownloadAndPlayTitle);
                                    }

                                    final Intent loadIntent = Audio596649_PlaylistManager.createLoadIntent(this, "Audio596649_playlist.json");
                                    final PendingIntent loadPendingIntent = PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0);
                                    intent.putExtra("com.valleza.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                                    final PendingIntent completionIntent = PendingIntent.getService(this, notificationId, intent, 0);

                                    if (completionIntent != null)
                                    {
                                        // A bound cache service is called directly; otherwise a
                                        // DOWNLOAD intent with the autoplay flag and completion
                                        // intent starts it.
                                        if (cacheService != null)
                                        {
                                            cacheService.download(audioItem.uri, false, true, completionIntent);
                                        }
                                        else
                                        {
                                            Intent downloadIntent = new Intent("com.valleza.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.valleza.extra.FROM_URI", audioItem.uri);
                                            downloadIntent.putExtra("com.valleza.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.valleza.extra.AUTOPLAY_INTENT", completionIntent);
                                            startService(downloadIntent);
                                        }

                                        final String eventName = getEventName();
                                        final String title = getActivityTitleForAnalytics();
                                    }
                                    else
                                    {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                    break;

                case DownloadItemGroup:
                    handled = true;

                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null)
                        {
                            if (audioItem.isDownloadable())
                            {
                                if (!audioItem.type.isLiveStream())
                                {
                                    // Without a bound cache service, the download is requested by
                                    // starting it with an intent whose autoplay flag is false.
                                    if (cacheService == null)
                                    {
                                        Intent intent = new Intent("com.valleza.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.valleza.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.valleza.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                    else
                                    {
                                        cacheService.downloadFile(audioItem.uri);
                                    }
                                }
                            }
                        }
                    }
                    break;

                case PauseDownloadItemGroup:
                    handled = true;

                    // Pausing a download needs a bound cache service; there is no intent fallback
                    // here.
                    if (playlist != null && cacheService != null)
                    {
                        final AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Deletion goes through the bound cache service, or through a DELETE intent when
                // it is not bound.
                case DeleteItemGroup:
                    handled = true;

                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null)
                        {
                            if (cacheService == null)
                            {
                                Intent intent = new Intent("com.valleza.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.valleza.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                            else
                            {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    break;

                // Play and Stream both go through playTrack, which does not pass any
                // stream-or-cache choice to the service.
                case PlayItemGroup:
                case StreamItemGroup:
                    handled = true;

                    playTrack(index);

                    final String eventName = getEventName();
                    final String title = getActivityTitleForAnalytics();

                    break;

                case PauseItemGroup:
                    handled = true;

                    if (audioService != null)
                    {
                        boolean isCurrentTrack = false;

                        if (this.playlist != null)
                        {
                            if (this.playlist.isSamePlaylist(audioService.getPlaylist()))
                            {
                                isCurrentTrack = this.playlist.isCurrentIndex(index);
                            }
                        }

                        // Pause acts only when the service plays this list and the chosen index is
                        // its current track; otherwise nothing happens.
                        if (isCurrentTrack)
                        {
                            // Pause the track being played

                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Stop uses the same current-track test as Pause.
                case StopItemGroup:
                    handled = true;

                    if (audioService != null)
                    {
                        boolean isCurrentTrack = false;

                        if (this.playlist != null)
                        {
                            if (this.playlist.isSamePlaylist(audioService.getPlaylist()))
                            {
                                isCurrentTrack = this.playlist.isCurrentIndex(index);
                            }
                        }

                        if (isCurrentTrack)
                        {
                            // Stop the track being played

                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    break;

                case RewindItemGroup:
                    handled = true;

                    if (audioService != null && this.playlist != null)
                    {
                        boolean isCurrentTrack = false;
                        boolean needRefresh = false;

                        Playlist svcPlaylist = audioService.getPlaylist();

                        if (this.playlist.isSamePlaylist(svcPlaylist))
                        {
                            isCurrentTrack = this.playlist.isCurrentIndex(index);
                        }

                        // The current track is also sought to 0; for any track the stored playback
                        // position is reset through its item key when the cache service is bound,
                        // and the list is redrawn.
                        if (isCurrentTrack)
                        {
                            // Rewind the track being played
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (cacheService != null)
                            {
                                cacheService.setPlaybackPosition(playlist.getItemKey(index), 0);
                            }

                            needRefresh = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setPlaybackPosition(playlist.getItemKey(index), 0);
                            needRefresh = true;
                        }

                        if (needRefresh)
                        {
                            // Reset the indicator on the currently playing track in items list
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Stores the item and shows the progress dialog; preparing that dialog starts the
                // actual fetch.
                case TrackInfoGroup:
                    handled = true;

                    if (this.playlist != null)
                    {
                        final AudioItem audioItem = this.playlist.getItem(index);

                        if (audioItem != null)
                        {
                            pendingTrackInfoItem = audioItem;
                            showDialog(GettingTrackInfoDialog);
                        }
                    }
                    break;

                case ShareItemGroup:
                    handled = true;

                    if (shareMenuEnabled)
                    {
                        Intent shareIntent = null;

                        if (this.playlist != null)
                        {
                            final AudioItem audioItem = this.playlist.getItem(index);

                            if (audioItem != null)
                            {
                                final String nowPlayingText = buildNowPlayingText(audioItem);
                                String playingText = nowPlayingText;

                                // An empty text falls back to a listening_to message built from
                                // the app label.
                                if (playingText.length() == 0)
                                {
                                    playingText = getString(R.string.listening_to, AppLabel.getLabel(this, appLabelId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, playingText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Example: title "Song", artist "A", album "B", no year and a web source S give
     * "Song (A, B) S", wrapped in the listening_to string. With no title only the source is used.
     * With neither, the text is empty.
     */
    private String buildNowPlayingText(final AudioItem audioItem)
    {
        // Returns an empty string when there is neither a title nor a URI, which lets callers
        // detect that case.
        String nowPlayingText = "";

        if (audioItem != null)
        {
            final String title = audioItem.title;

            if (title != null && title.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;

                if (artist != null && artist.length() > 0)
                {
                    hasArtist = true;
                }

                if (album != null && album.length() > 0)
                {
                    hasAlbum = true;
                }

                if (year != null && year.length() > 0)
                {
                    hasYear = true;
                }

                nowPlayingText = title;

                // Example: title "Song", album "B", year "1999" and no artist give "Song (B,
                // 1999)"; with none of the three, no parentheses are added.
                if (hasArtist || hasAlbum || hasYear)
                {
                    nowPlayingText += " (";

                    if (hasArtist)
                    {
                        nowPlayingText += artist;

                        if (hasAlbum)
                        {
                            nowPlayingText += ", " + album;
                        }

                        if (hasYear)
                        {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        nowPlayingText += album;

                        if (hasYear)
                        {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        nowPlayingText += year;
                    }

                    nowPlayingText += ")";
                }

                // Append the track URL

                if (audioItem.isRemote())
                {
                    // Remote items get their URI appended after a space.
                    if (nowPlayingText.length() > 0)
                    {
                        nowPlayingText += " ";
                    }

                    nowPlayingText += audioItem.uri;
                }
            }
            else // No title, use the URL
            {
                String uri = audioItem.uri;

                if (uri != null && uri.length() > 0)
                {
                    nowPlayingText = audioItem.uri;
                }
            }
        }

        // The listening_to wrapper is applied only to non-empty text, keeping the empty result
        // detectable.
        if (nowPlayingText.length() > 0)
        {
            nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        }

        return nowPlayingText;
    }

    //
    // Protected methods
    //
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        Dialog dialog;

        switch (id)
        {
            case TrackInfoDialog:
                final Context context = this;
                final LayoutInflater inflater = LayoutInflater.from(context);
                View view = inflater.inflate(R.layout.audio_track_info, null);
                // Kept so onPrepareDialog and onSaveInstanceState can find the dialog's views.
                trackInfoView = view;

                final AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(R.string.track_info_dialog_title).setView(view).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int i)
                    {
                        // OK and cancel both clear the flag, so a closed dialog is not reopened
                        // after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface)
                    {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;

            case GettingTrackInfoDialog:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface)
                    {
                        // Cancelling the progress dialog cancels a running fetch and drops the
                        // pending item, so it is not saved and restarted later.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(GettingTrackInfoDialog);
                        }
                    }
                });
                break;

            default:
                // Unknown ids are left to the base class.
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    //
    // Public methods
    //
    @Override
    public void onDestroy()
    {
        // Cancel the track info update task
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // The pending item is dropped even if no task was running.
        pendingTrackInfoItem = null;

        // A paused track's blinking time ends with the screen.
        blinkTimer.stop();

        // Clear any references to the audio service
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        switch (requestCode)
        {
            case 50: // Requested permission for modifying system settings to use WRITE_SETTINGS
                if (canWriteSettings())
                {
                    // Resumes the stored ringtone request once WRITE_SETTINGS has been granted; a
                    // denial clears it.
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
                    {
                        setRingtoneWithPermission(pendingPermissionType, pendingPermissionTrack);
                    }
                }
                else
                {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        boolean consumed = false;
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is shown in the toolbar with its icon when enabled, and removed
        // otherwise.
        if (shareActionVisible)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needed; a deferred spinner start from
        // startRefreshSpinner happens here once the item exists.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshSpinning) // Flag set true in startRefreshSpinner()
            {
                startRefreshSpinner();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        consumed = super.onCreateOptionsMenu(inflater, menu, consumed);

        return consumed;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.refresh:
                // The list position is saved before reloading so refreshList can restore it
                // afterwards.
                saveListPosition();
                expandPlaylist();

                final String eventName = getEventName();
                final String title = getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.share:
                String playingText = "";

                // Prefers the service's now-playing text while it is prepared, adding the URI of a
                // remote item; otherwise the local current item is described, and an empty result
                // falls back to the app label.
                if (audioService != null && audioService.isPrepared()) // Prepared
                {
                    final String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        playingText = getString(R.string.listening_to, trackTitle);
                    }

                    final AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null)
                    {
                        if (audioItem.isRemote())
                        {
                            if (playingText.length() > 0)
                            {
                                playingText += " ";
                            }

                            playingText += audioItem.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) // Track loaded
                {
                    final AudioItem audioItem = playlist.getCurrentItem();
                    final String nowPlayingText = buildNowPlayingText(audioItem);
                    playingText = nowPlayingText;
                }
                
                if (playingText.length() == 0)
                {
                    playingText = getString(R.string.listening_to, AppLabel.getLabel(this, appLabelId));
                }

                final Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, playingText);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);

                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // These two cases leave handled false, so the item is also passed to the base class.
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            // Repeat options need a playlist; without one the selection goes to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    final AudioService svc = audioService;
                    final Intent intent = new Intent(svc.getStopAction(), null, this, svc.getClass());
                    startService(intent);
                }

                handled = true;
                break;

            default:
                break;
        }

        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case TrackInfoDialog:
                // Each section shows its heading, rule and text when the value is non-empty and
                // hides all three otherwise; an empty title shows track_has_no_title.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);

                    if (titleView != null)
                    {
                        String trackTitle = null;

                        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
                        {
                            trackTitle = this.trackInfoTitle;
                        }
                        else
                        {
                            trackTitle = getString(R.string.track_has_no_title);
                        }

                        titleView.setText(trackTitle);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistView != null)
                        {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (artistView != null)
                        {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumView != null)
                        {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (albumView != null)
                        {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearView != null)
                        {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (yearView != null)
                        {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastView != null)
                        {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (shoutcastView != null)
                        {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionView != null)
                        {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after the text has been laid
                                // out.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (descriptionView != null)
                        {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case GettingTrackInfoDialog:
                // onPrepareDialog runs every time the dialog is shown, including after recreation
                // with a restored pending item, so the fetch starts again then.
                final AudioItem audioItem = pendingTrackInfoItem;

                if (audioItem != null)
                {
                    // Live streams are queried for stream metadata unless the URI matches
                    // lastBadHtml, in which case empty info is shown at once.
                    if (audioItem.type.isLiveStream()) // Stream
                    {
                        if (isNewHtml(audioItem.uri))
                        {
                            pendingTrackInfoItem = audioItem;
                            final Audio596649TrackListener callback = new Audio596649TrackListener(this, audioItem);
                            final MetadataTask streamInfoTask = new MetadataTask(callback);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(audioItem.uri);
                        }
                        else
                        {
                            showTrackInfo(audioItem, StreamInfo.empty());
                        }
                    }
                    else
                    {
                        // Asset tracks are read through an asset file descriptor; other files are
                        // queried by URI.
                        pendingTrackInfoItem = audioItem;
                        final Audio596649TrackDetailsCallback callback = new Audio596649TrackDetailsCallback(this, audioItem);

                        // Asset tracks are read from the package assets. playlist may be null
                        // here. The source is relative to the audio folder when one is set: folder
                        // "audio" and source "a.mp3" give "audio/a.mp3".
                        if (audioItem.isAsset())
                        {
                            AssetInfoTask metadataTask = new AssetInfoTask(callback);
                            trackInfoTask = metadataTask;

                            // Get asset sub-path from path to asset

                            String assetPath = audioItem.uri;
                            String audioFolder = playlist != null ? playlist.folder : Playlist.DEFAULT_ASSET_FOLDER; // No list yet after a rotation

                            if (audioFolder != null && !"".equals(audioFolder))
                            {
                                assetPath = audioFolder + "/" + audioItem.uri;
                            }

                            // Start getting metadata from the asset

                            try
                            {
                                // openFd throws IOException for a missing asset or one stored
                                // compressed. Then the item's title and description are shown
                                // instead.
                                AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
                                metadataTask.execute(descriptor);
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (handler != null)
                                {
                                    // Not used: Audio596649ShowInfoRunnable also shows the description and ends the fetch.
                                    Runnable inlineMissing = new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            String text = "";

                                            AudioItem title = audioItem;

                                            if (title != null)
                                            {
                                                text = title.title;
                                            }
                                            else
                                            {
                                                text = getString(R.string.track_has_no_title);
                                            }

                                            trackInfoTitle = text;

                                            text = getString(R.string.status_missing);
                                            trackInfoShoutcast = text;

                                            text = "";
                                            trackInfoArtist = text;

                                            text = "";
                                            trackInfoAlbum = text;

                                            text = "";
                                            trackInfoYear = text;

                                            text = "";
                                            trackInfoDescription = text;

                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(TrackInfoDialog);

                                            removeDialog(GettingTrackInfoDialog);
                                        }
                                    };
                                    // The runnable is posted, so it runs on the main loop after
                                    // this onPrepareDialog call has returned.
                                    handler.post(new Audio596649ShowInfoRunnable(this, audioItem));
                                }
                            }
                        }
                        else
                        {
                            // For non-asset, non-stream tracks the metadata is fetched from the
                            // URI.
                            StreamMetadataTask metadataTask = new StreamMetadataTask(callback);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(audioItem.uri);
                        }
                    }
                }
                else
                {
                    // With no pending item, the progress dialog goes and the failure toast is shown.
                    if (handler != null)
                    {
                        // Not used: Audio596649ErrorToastRunnable shows the failure toast instead.
                        Runnable inlineMissing = new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                String text = "";

                                {
                                    text = getString(R.string.track_has_no_title);
                                }

                                trackInfoTitle = text;

                                text = getString(R.string.status_missing);
                                trackInfoShoutcast = text;

                                text = "";
                                trackInfoArtist = text;

                                text = "";
                                trackInfoAlbum = text;

                                text = "";
                                trackInfoYear = text;

                                text = "";
                                trackInfoDescription = text;

                                trackInfoScrollY = 0;

                                showingTrackInfo = true;
                                showDialog(TrackInfoDialog);

                                removeDialog(GettingTrackInfoDialog);
                            }
                        };
                        // The failure toast is posted to run after this call returns.
                        handler.post(new Audio596649ErrorToastRunnable(this));
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenuItem != null)
        {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();

            if (shuffleSubMenu != null)
            {
                final ShuffleMode mode = getShuffleMode();
                // The checked submenu item follows the saved modes each time the menu is prepared.
                MenuItem shuffleItem = shuffleSubMenu.findItem(mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (shuffleItem != null)
                {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeMenuItem != null)
        {
            SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();

            if (repeatModeSubMenu != null)
            {
                final RepeatMode mode = getRepeatMode();
                MenuItem repeatItem = null;
                int repeatId = R.id.repeat_mode_off;

                switch (mode)
                {
                    case OFF:
                        repeatId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                repeatItem = repeatModeSubMenu.findItem(repeatId);

                if (repeatItem != null)
                {
                    repeatItem.setChecked(true);
                }
            }
        }

        final boolean consumed = super.onPrepareOptionsMenu(menu);
        return consumed;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults)
    {
        // The request code is the group id; a denial starts nothing, and the pending request is
        // cleared after the switch in every case.
        switch (requestCode)
        {
            case RingtoneGroup:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) // Permission granted
                {
                    startSetRingtoneService(pendingPermissionTrack, RingtoneType);
                }
                break;

            case NotificationSoundGroup:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) // Permission granted
                {
                    startSetRingtoneService(pendingPermissionTrack, NotificationSoundType);
                }
                break;

            case AlarmSoundGroup:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) // Permission granted
                {
                    startSetRingtoneService(pendingPermissionTrack, AlarmSoundType);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // For an expandable list, an EXPANDED status triggers a fresh expansion and SAVED reloads
        // the file with the one-day age limit; other statuses do nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();

            final PlaylistStatus status = Audio596649_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // Just reload the persisted playlist, do not expand
                loadPlaylist(PlaylistRefreshPeriod);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set config changing flag

        configChanging = true;
        // The flag stays set until the next onPause clears it.
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        // The pending item is saved so a recreated screen restarts the fetch.
        if (pendingTrackInfoItem != null)
        {
            bundle.putParcelable(GettingTrackInfoBundleName, pendingTrackInfoItem);
        }

        bundle.putString(LastBadHtmlTagName, lastBadHtml);

        bundle.putBoolean(ShowingTrackInfoBundleName, showingTrackInfo);

        // The scroll position is read from the live dialog at save time.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt(TrackInfoScrollYBundleName, trackInfoScrollY);
            }
        }

        bundle.putString(TrackInfoTitleBundleName, this.trackInfoTitle);
        bundle.putString(TrackInfoAlbumBundleName, this.trackInfoAlbum);
        bundle.putString(TrackInfoArtistBundleName, this.trackInfoArtist);
        bundle.putString(TrackInfoYearBundleName, this.trackInfoYear);
        bundle.putString(TrackInfoShoutcastBundleName, this.trackInfoShoutcast);
        bundle.putString(TrackInfoDescriptionBundleName, this.trackInfoDescription);

        // The refresh flags and the expandable state are restored in onCreate.
        bundle.putBoolean(StartProgressWhenActionReadyBundleName, refreshSpinning);
        bundle.putBoolean(NeedRefreshActionBundleName, needRefreshAction);

        bundle.putBoolean(PlaylistIsExpandableBundleName, playlistExpandable);

        bundle.putString(StatusTextBundleName, statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        
        // Get player type

        playerType = PodcastPreferences.getPlayerType(this);
        
        // Start audio service

        if (!serviceBound && !serviceBinding)
        {
            // Bound with a START intent; serviceBinding stops a second bind while one is in
            // progress.
            serviceBinding = true;
            final Intent startIntent = new Intent("com.valleza.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.valleza.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, BIND_AUTO_CREATE);
        }
        // The cache service is started too, so that downloads go on after this screen stops.
        if (!cacheServiceBound)
        {
            final Intent cacheIntent = new Intent("com.valleza.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
        }

        // Register for audio service status changes

        if (audioServiceReceiver == null)
        {
            // Receivers are registered through the local broadcast manager created in onCreate,
            // which runs before onStart.
            IntentFilter stateFilter = new IntentFilter("com.valleza.broadcast.STATE_CHANGED");

            stateFilter.addAction("com.valleza.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("com.valleza.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.valleza.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.valleza.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, stateFilter);
            }
        }

        // Register to receive notifications when we have set a ringtone

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.valleza.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valleza.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Register to receive notifications when the playlist is loaded

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.valleza.Audio596649.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valleza.Audio596649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valleza.Audio596649.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valleza.Audio596649.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valleza.Audio596649.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the panel from whatever service is already bound.
        updatePlaybackUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            // Save the playlist if not currently saving or expanding it

            final boolean isTaskRunning = Audio596649_PlaylistManager.isSavingOrExpanding(this);

            // The list is saved only when the manager is not already saving or expanding.
            if (!isTaskRunning)
            {
                savePlaylist();
            }
        }
        
        // Stop the cache sync task if it is still running
        
        if (cacheTask != null)
        {
            // The sync task is cancelled so it stops touching the screen after it stops.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from service
        if (serviceBound)
        {
            // serviceBinding is reset together with serviceBound, so onStart can bind again.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // Unregister from updates

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached views makes the next updatePlaybackUi look them up and retitle the
        // panel.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(final Bundle state)
    {
        // The steps run in order: broadcast manager, toolbar, playback panel, button listeners,
        // list view, restored state, autoplay extra, playlist source and theme colors.
        super.onCreate(state);

        // Initialize local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Audio596649_activity_title);
        
        // Initialize playback panel view
        final ViewStub playbackStub = (ViewStub)findViewById(R.id.music_controls);

        if (playbackStub != null)
        {
            playbackStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID, so the inflated root keeps the id from its own layout.
            playbackStub.setInflatedId(View.NO_ID);
            // The inflated root keeps its own id; if inflation returns null, the stub is hidden.
            final View playbackView = playbackStub.inflate();

            if (playbackView == null)
            {
                playbackStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached while wiring listeners; prev, next, shuffle and repeat are
        // only wired.
        ImageButton button = playButton;

        if (button == null)
        {
            button = (ImageButton)findViewById(R.id.play);
            playButton = button;
        }

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = pauseButton;

        if (button == null)
        {
            button = (ImageButton)findViewById(R.id.pause);
            pauseButton = button;
        }

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.prev);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // Initialize the audio track list container
        final RecyclerView recyclerView = (RecyclerView)findViewById(R.id.recycler);
        this.recyclerView = recyclerView;

        // Fixed size tells RecyclerView that item changes do not change the list's size.
        recyclerView.setHasFixedSize(true);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        this.layoutManager = layoutManager;
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1)
        {
            appLabelId = AppLabel.getLabelResId(this);
        }

        // True if track info was being shown or fetched before the activity was recreated
        boolean trackInfoPending = false;

        // Restores the track-info dialog state, status text, refresh flags and expandable flag.
        if (state != null)
        {
            this.showingTrackInfo = state.getBoolean(ShowingTrackInfoBundleName);
            trackInfoPending = this.showingTrackInfo;
            this.lastBadHtml = state.getString(LastBadHtmlTagName);

            pendingTrackInfoItem = state.getParcelable(GettingTrackInfoBundleName);

            if (pendingTrackInfoItem != null)
            {
                trackInfoPending = true;
            }

            this.trackInfoTitle = state.getString(TrackInfoTitleBundleName);
            this.trackInfoAlbum = state.getString(TrackInfoAlbumBundleName);
            this.trackInfoArtist = state.getString(TrackInfoArtistBundleName);
            this.trackInfoYear = state.getString(TrackInfoYearBundleName);
            this.trackInfoShoutcast = state.getString(TrackInfoShoutcastBundleName);
            this.trackInfoDescription = state.getString(TrackInfoDescriptionBundleName);
            this.trackInfoScrollY = state.getInt(TrackInfoScrollYBundleName, 0);

            statusText = state.getString(StatusTextBundleName);

            // The title view is updated immediately with the restored text.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            refreshSpinning = state.getBoolean(StartProgressWhenActionReadyBundleName);
            needRefreshAction = state.getBoolean(NeedRefreshActionBundleName);

            playlistExpandable = state.getBoolean(PlaylistIsExpandableBundleName);
        }

        // Get track to autoplay, if one was set
        final Intent intent = this.getIntent();

        // The AutoPlayTrack extra is read only on a fresh start.
        if (intent != null && state == null)
        {
            // An AutoPlayTrack extra picks a track to start once both the playlist and the service
            // are ready; -1 means none. A recreated screen has used it up.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;

        // If the manager is already loading or expanding, no new load is started; the result
        // arrives through the receiver registered in onStart.
        final boolean isLoading = Audio596649_PlaylistManager.isLoadingOrExpanding(this);

        if (!isLoading)
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio596649_track_types, R.array.Audio596649_track_files);

            if (playlistExpandable)
            {
                // Check last update time

                needRefreshAction = true;

                // When track info was showing or pending before recreation, 0 is passed instead of
                // the one-day period.
                long maxAge = 0;

                if (!showingTrackInfo && !trackInfoPending)
                {
                    maxAge = PlaylistRefreshPeriod;
                }

                loadPlaylist(maxAge);
            }
            else // Use the automatic playlist built from the resources
            {
                // A non-expandable list is built synchronously from the resource arrays;
                // needRefreshAction stays false on a fresh start, so the refresh action is
                // removed.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio596649/playlist_1013661_796455_596649";
                final Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio596649_track_files, R.array.Audio596649_track_titles, R.array.Audio596649_track_descriptions,
                        R.array.Audio596649_track_types);
                resourceBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();

                Playlist defaultPlaylist = resourceBuilder.build();
                playlist = defaultPlaylist;

                refreshList();
            }

        }
        else
        {
            // On a fresh start the expandable flag is computed; after recreation the restored
            // value is kept.
            if (state == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio596649_track_types, R.array.Audio596649_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Start showing the progress

            if (Audio596649_PlaylistManager.isExpanding(this))
            {
                startRefreshSpinner();
            }
        }

        // Volume keys control the music stream while this screen is visible.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Cache display rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take its colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saves the list position so a reload or later visit restores it.
        saveListPosition();

        // Reset config changing flag

        configChanging = false;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads the ad again into the same layout after the base class handles the delayed load.
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * The receiver that is notified when a ringtone is set.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.valleza.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.valleza.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Handler for playlist manager broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();

            // On load, decides before replacing the list whether the service should follow, adopts
            // the list with the saved modes, moves the service to it, refreshes the view and
            // indicators, saves it, and updates the panel and blinking state.
            if ("com.valleza.Audio596649.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Evaluated before playlist is replaced, so it compares against the previous list:
                // the service follows if it has no list or the same one.
                boolean isSettingAudioServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Get repeat and shuffle modes

                final RepeatMode repeatMode = getRepeatMode();
                final ShuffleMode shuffleMode = getShuffleMode();

                final Playlist loadedPlaylist = Audio596649_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    moveToPlaylist(playlist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the latest playlist
                    savePlaylist();

                    if (isSettingAudioServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);

                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.valleza.Audio596649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A list that could not be loaded is rebuilt by expanding from resources.
                expandPlaylist();
            }
            else if ("com.valleza.Audio596649.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Handled like a load, but without saving here, since the expand request asked the
                // manager to save, and it ends by stopping the spinner.
                boolean isSettingAudioServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Get repeat and shuffle modes

                final RepeatMode repeatMode = getRepeatMode();
                final ShuffleMode shuffleMode = getShuffleMode();

                final Playlist expandedPlaylist = Audio596649_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    moveToPlaylist(playlist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isSettingAudioServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);

                        audioService.startPosition = 0;
                    }
                }

                stopRefreshSpinner();
            }
            else if ("com.valleza.Audio596649.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.valleza.Audio596649.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status name must be a PlaylistStatus constant, or valueOf throws
                // IllegalArgumentException; only expanding errors stop the spinner.
                String errorText = intent.getStringExtra("com.valleza.PlaylistManager.extra.STATUS");

                if (errorText != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorText);

                    switch (status)
                    {
                        case CANCELLED_EXPANDING:
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The receiver for audio cache service broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * The receiver for getting audio service status updates.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service is bound and playing this list.
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }
            
            if ("com.valleza.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.valleza.extra.STATE");
                int playerType = intent.getIntExtra("com.valleza.extra.PLAYER_TYPE", 0);
                // A missing state extra makes valueOf throw NullPointerException; an unknown name
                // throws IllegalArgumentException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state)
                {
                    // Paused starts the blinking time; Preparing shows the new title and resets
                    // the position; Playing refreshes the whole panel; Stopped resets the panel
                    // and blanks the title.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                        break;

                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        // A title that already reads no_track is kept; any other title is blanked.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // The list is redrawn after any state change so the row indicators match the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.valleza.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing position extra moves the bar to 0.
                    int position = intent.getIntExtra("com.valleza.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    String timeText = TimeFormat.format(position);
                    setCurrentTimeText(timeText);
                }
            }
            else if ("com.valleza.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text shows no_track; while the service is stopped, other text is blanked
                // unless the title already reads no_track, matching the Stopped handling.
                String text = intent.getStringExtra("com.valleza.extra.NOW_PLAYING_TEXT");

                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.valleza.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.valleza.broadcast.ERROR".equals(action))
            {
                // Error messages replace the track title; a null message is ignored.
                String errorText = intent.getStringExtra("com.valleza.extra.ERROR_MESSAGE");

                if (errorText != null)
                {
                    setTrackTitle(errorText);
                }
            }
        }
    }
}
