/*
 * An activity that shows a fixed track list from resource arrays and drives a bound playback
 * service. It offers play, pause, skip, shuffle and repeat, plus per-track actions for track info,
 * system sounds, sharing and the download cache. onCreate either builds the playlist at once or
 * asks the playlist manager service to load or expand it. The manager's local broadcasts then
 * install the list, hand it to the playback service and redraw it. onStart binds the playback and
 * cache services and registers three local receivers, and onStop undoes all of them. Playback
 * state comes back through broadcasts and a one-second polling runnable, while shuffle and repeat
 * modes live in shared preferences.
 */
package com.valleza;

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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.media.RingtoneManager;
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

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class Audio573627
extends AndromoActivity
implements View.OnClickListener,
AudioListAdapter.ItemClickListener,
AudioListAdapter.ItemContextMenuListener
{
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        // A background colour other than -1 goes to the music controls bar. The text colour goes
        // straight on to applyThemeColors, where -1 again means derive from the theme.
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            // The lookup can come back null, for instance when onCreate's stub inflation produced
            // no view, so the colour is applied only when the bar is found; toolbarColor still
            // keeps the value either way.
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Overridden with an empty body and no call to super, so whatever the base activity does when
     * the user leaves is not run for this screen.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * -1 until onCreate resolves the app's label resource; the share actions use it to build the
     * fallback "listening to" text when no track text is available.
     */
    int appLabelId = -1;

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return typeName;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio573627_activity_title);
    }

    /**
     * Lower-cases the type name and appends "_event", so "Audio" gives "audio_event".
     */
    private static String analyticsEventName()
    {
        return typeName.toLowerCase() + "_event";
    }


    /**
     * Request codes for the storage permission request; checkStoragePermission and
     * onRequestPermissionsResult map 1 to a ringtone, 2 to a notification sound and 3 to an alarm
     * sound, the only types getRingtoneTypeName accepts.
     */
    private static final int AUDIO_PERMISSION_SET_RINGTONE = 0x01;
    private static final int AUDIO_PERMISSION_SET_NOTIFICATION = 0x02;
    private static final int AUDIO_PERMISSION_SET_ALARM = 0x03;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to continue
     * the pending ringtone-type request with the storage check.
     */
    private static final int AUDIO_MANAGE_WRITE_SETTINGS = 0x32;

    /**
     * Obtained in onCreate; every receiver is registered with it in onStart and unregistered in
     * onStop, so broadcasts stay inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Mirrors the text last passed to setTrackTitle. The Stopped broadcast, the now-playing
     * broadcast and updateSeekBar compare it with the no_track string to decide whether to blank
     * or replace the title, and it is saved across recreation.
     */
    private String statusText;

    /**
     * Hold a ringtone-type request code and its track while a permission dialog or the settings
     * screen is open; -1 means nothing pending. Every way out of a request, granted, denied or
     * cancelled, resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * True when the track list has to be expanded by the playlist manager rather than built
     * directly; it decides whether onRestart reloads the list and onStop saves it.
     */
    private boolean playlistExpandable;

    /**
     * Ids for the activity-managed dialogs created in onCreateDialog and filled in
     * onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_METADATA = 3;

    private static final String AUDIO_TYPE = "Audio";
    private static final String typeName = AUDIO_TYPE;

    /**
     * Preferences file holding the shuffle and repeat modes; getShuffleMode and getRepeatMode read
     * it before looking at the playlist or the service.
     */
    private static final String PREFS_NAME = "com.valleza.AudioActivity";
    private static final String SHARED_PREF_PLAYLIST_SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
    private static final String SHARED_PREF_REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * File name the playlist manager uses for every load, expand and save request from this
     * screen.
     */
    private static final String PLAYLIST_FILENAME = "Audio573627_playlist.json";

    /**
     * Handed to the cache service's mergeAndDelete each time that service connects.
     */
    private static final String CACHE_FILENAME = "Audio573627_cache.dat";

    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. refreshList and
     * onServiceConnected both reset it once the playlist and the service are available, so a track
     * is auto-played at most once.
     */
    private int autoPlayTrack = -1;

    private Playlist playlist;
    /**
     * Whether the refresh menu item is kept; set when the track list is expandable and saved
     * across recreation.
     */
    private boolean needRefresh;
    /**
     * Set when a refresh animation was asked for before the options menu existed;
     * onCreateOptionsMenu starts the animation then and startRefreshAnimation clears the flag.
     */
    private boolean startProgressWhenReady;
    /**
     * When true, the next refreshList or service connection starts track 0; both reset it
     * afterwards.
     */
    private boolean playPending;
    private boolean retained; // Are we retaining non-config objects when rotating?

    /**
     * cacheService and cacheBound are set on connection to the cache service; cacheBound is
     * cleared on disconnect or unbinding in onStop.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioCacheApi cacheNotifier;

    /**
     * Started when the cache service connects and cancelled in onStop, which also sets it back to
     * null.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Each receiver is non-null exactly while it is registered: onStart creates and registers it
     * only when null, onStop unregisters it and sets it null, so repeated starts never register
     * twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item, kept only while needRefresh is true; when null, startRefreshAnimation can
     * only record the request in startProgressWhenReady.
     */
    private MenuItem refreshItem;

    /**
     * When true, the share item is pinned to the action bar; otherwise it is removed from the
     * menu.
     */
    private boolean shareInMenu = true;

    private int toolbarColor;

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so the track-info
     * dialog, a running info fetch and the title text survive recreation.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String STATUS_KEY = "StatusText";

    /**
     * Keys for the refresh and expansion flags, saved so that a recreated screen can keep them
     * while the playlist manager is still busy.
     */
    private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private View trackInfoView; // Used by dialog; recycled on rotation

    // Saved instance state that we need to remember
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track-info dialog is up. Every path sets it just before showDialog, and the
     * dialog's OK and cancel listeners clear it, so a recreation only reopens a dialog the user
     * hasn't dismissed.
     */
    boolean showingTrackInfo;
    /**
     * Track whose info is being fetched; non-null while the progress dialog is up. It is parcelled
     * into the saved state, so after recreation onPrepareDialog finds it and starts the fetch
     * again.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task. It is cancelled when the progress dialog is cancelled or the activity
     * is destroyed, and set to null whenever a fetch ends.
     */
    InfoTask infoTask;

    // param to onSaveInstance is the same bundle passed to this method
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Stored only while a fetch is in progress; a missing key on restore means there is no
        // fetch to resume.
        if (pendingItem != null)
        {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }

        outState.putString(LAST_BAD_7_HTML_KEY, lastBadHtml);

        outState.putBoolean(SHOWING_TRACK_INFO_KEY, this.showingTrackInfo);
        // Save the scroll position
        if (this.showingTrackInfo && trackInfoView != null)
        {
            // The scroll offset is read from the live dialog view only while it is showing;
            // otherwise no offset is written and onCreate falls back to 0.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_SCROLL_Y_KEY, this.trackInfoScrollY);
            }
        }
        // Save the other info
        outState.putString(TRACK_TITLE_KEY, this.trackInfoTitle);
        outState.putString(TRACK_ALBUM_KEY, this.trackInfoAlbum);
        outState.putString(TRACK_ARTIST_KEY, this.trackInfoArtist);
        outState.putString(TRACK_YEAR_KEY, this.trackInfoYear);
        outState.putString(TRACK_SHOUTCAST_KEY, this.trackInfoShoutcast);
        outState.putString(TRACK_DESCRIPTION_KEY, this.trackInfoDescription);

        // These let a recreated screen keep its refresh item and spinner while the playlist
        // manager is busy; when the manager is idle onCreate works them out again.
        outState.putBoolean(START_PROGRESS_KEY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_KEY, needRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        // Restored in onCreate and shown at once, before any broadcast replaces it.
        outState.putString(STATUS_KEY, this.statusText);
    }

    /**
     * Receives playback broadcasts from the audio service and mirrors them on the control bar:
     * buttons, seek bar, times, title and the blinking paused time.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts arrive for whatever list the service plays; when that isn't this screen's
            // list they are ignored, so another screen's playback doesn't drive these controls.
            if (!isCurrentPlaylistPlaying())
            {
                return;
            }

            if ("com.valleza.broadcast.STATE_CHANGED".equals(action))
            {
                String stateStr = intent.getStringExtra("com.valleza.extra.STATE");
                intent.getIntExtra("com.valleza.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws IllegalArgumentException for a name that isn't a
                // PlaybackState and NullPointerException when the extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state)
                {
                    // A new track is loading: its title is shown, pause replaces play, any paused
                    // blink stops and the position display returns to 0 and 0:00.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            Audio573627.this.setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (progressBar != null)
                        {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime(TIME_ZERO);
                    }
                    break;
                    // Playing re-reads duration and position and starts the one-second progress
                    // polling through updateSeekBar.
                    case Playing:
                    {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                    }
                    break;
                    // Paused shows the play button and starts blinking the current time; the other
                    // states call stopBlinking, which leaves the time visible.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                    break;
                    case Stopped:
                    {
                        // onStop clears progressBar, so a Stopped broadcast arriving afterwards
                        // looks it up again.
                        if (progressBar == null)
                        {
                            progressBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (progressBar != null)
                        {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime(TIME_ZERO);
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A title already showing no_track is kept; any other title is blanked
                        // when playback stops.
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                        {
                            setTrackTitle("");
                        }
                    }
                    break;
                    default:
                        break;
                }
                // The list is redrawn after every state broadcast, including states the switch
                // ignores.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.valleza.broadcast.POSITION_CHANGED".equals(action))
            {
                if (progressBar != null)
                {
                    // The extra is used both as seek bar progress and as the value formatted by
                    // TimeFormat, in the same unit updateSeekBar uses for the bar's maximum from
                    // getDuration.
                    int seekPosition = intent.getIntExtra("com.valleza.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            }
            else if ("com.valleza.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String data = intent.getStringExtra("com.valleza.extra.NOW_PLAYING_TEXT");
                // Missing or empty text shows no_track. Otherwise, when the service has stopped
                // and the title isn't no_track, the title is blanked instead of showing the new
                // text, matching the Stopped case.
                if (data == null || data.length() == 0)
                {
                    data = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                {
                    data = "";
                }
                Audio573627.this.setTrackTitle(data);
            }
            else if ("com.valleza.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.valleza.broadcast.ERROR".equals(action))
            {
                // A null message leaves the title as it was.
                String msg = intent.getStringExtra("com.valleza.extra.ERROR_MESSAGE");
                if (msg != null)
                {
                    Audio573627.this.setTrackTitle(msg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver
    extends BroadcastReceiver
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
     * Handles the playlist manager's results. A loaded or expanded list replaces this screen's
     * playlist, takes the stored shuffle and repeat modes, is handed to the service and redrawn; a
     * failed load falls back to expansion, and finished or failed expansions stop the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // The loaded case also writes the list back through the manager and restarts the
            // paused blink, which the expanded case doesn't.
            if ("com.valleza.Audio573627.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Should be OK to do on main thread as we don't do anything expensive
                boolean attachToService = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                // attachToService, computed just above against the old playlist, is true only with
                // a bound service that has no list or holds the same list. If the service plays
                // another screen's list it is false, and attachPlaylistToService also returns
                // early for a different list, so that list is left alone.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio573627_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The freshly loaded list, with its modes applied, is written back to the
                    // playlist file through the manager.
                    savePlaylist();
                    if (attachToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // If the service is paused on this list, the time blink is started again so
                    // the paused look matches the service.
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.valleza.Audio573627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When the manager couldn't load a saved list, the list is built by expansion from
                // the resource arrays instead; the reply comes back as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            }
            else if ("com.valleza.Audio573627.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Should be OK to do on main thread as we don't do anything expensive
                boolean attachToService = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Unlike the loaded case, nothing is saved here because expandPlaylist already
                // asked the manager to save after expanding; the spinner stops even if no list
                // came back.
                Playlist loaded = Audio573627_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (attachToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.valleza.Audio573627.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.valleza.Audio573627.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // PlaylistStatus.valueOf throws on a name it doesn't know. Only cancelled or
                // failed expansions need action here: the spinner stops, other statuses are
                // ignored.
                String statusStr = intent.getStringExtra("com.valleza.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status)
                    {
                        case CANCELLED_EXPANDING:
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                        }
                        break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the newly loaded playlist to the service, keeping the service's current track and state
    private void attachPlaylistToService(Playlist loaded)
    {
        // Does nothing until the service is bound or when no list is given; onServiceConnected
        // hands the playlist over itself once the binding completes.
        if (audioService != null && loaded != null)
        {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null)
            {
                Playlist.sync();
                // An identical list needs no index carried over. A list that isn't the same
                // playlist returns early, leaving the service's list and state alone.
                if (!oldPlaylist.isIdenticalTo(playlist))
                {
                    if (!oldPlaylist.isSamePlaylist(loaded))
                    {
                        return;
                    }
                    // Playlist is the same, but has its position been saved?
                    int oldTrackIndex = oldPlaylist.getCurrentIndex();
                    // The old index is trusted only when it still points at the item the service
                    // plays. Otherwise that item is looked up in the new list, first as an item
                    // and then by uri; if track 3 moved to position 5 after expansion, the lookup
                    // gives 5, and no current item gives -1.
                    if ((oldTrackIndex == -1) || !AudioItem.areSame(oldPlaylist.getItem(oldTrackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            oldTrackIndex = loaded.indexOf(audioItem);
                            if (oldTrackIndex == -1)
                            {
                                oldTrackIndex = loaded.indexOfUri(audioItem.uri);
                            }
                        }
                        else
                        {
                            oldTrackIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the loaded list's own current index
                    // unchanged.
                    if (loaded.isValidIndex(oldTrackIndex))
                    {
                        loaded.setCurrentIndex(oldTrackIndex);
                    }
                }
                // Set new playlist status based on that of the service
                loaded.playbackState = audioService.getState();
            }
            // Reached for a service with no list, an identical list or the same list, so the
            // service always ends up holding the loaded object in those cases.
            audioService.setPlaylist(loaded);
            audioService.startPosition = 0;
        }
    }

    /**
     * Runs the ringtone-type action for requestCode once write-external-storage is granted, or
     * starts the permission request. The pending fields carry the code and track to
     * onRequestPermissionsResult and the rationale dialog's listeners.
     */
    private void checkStoragePermission(int requestCode, int trackIndex)
    {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // With the permission already held, the action runs at once and the pending fields are
        // cleared; a code other than 1, 2 or 3 does nothing.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            // Ringtone, notification sound and alarm sound are the only types
            // getRingtoneTypeName accepts.
            switch (requestCode)
            {
                case AUDIO_PERMISSION_SET_RINGTONE:
                {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
                case AUDIO_PERMISSION_SET_NOTIFICATION:
                {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
                case AUDIO_PERMISSION_SET_ALARM:
                {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
                default:
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
        else
        {
            // Rationale path: OK requests the permission with the stored code; cancel, back or
            // dismiss clears the pending fields so a later result can't act on them.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain to the user why we need to write to storage
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Uses the field, not the parameter, so the request carries the
                                // code stored when the dialog opened.
                                ActivityCompat.requestPermissions(Audio573627.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                            }
                            break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
    }

    /**
     * An empty grantResults counts as denied. The pending fields are cleared in every case,
     * including codes handed on to super, so each request is acted on at most once.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case AUDIO_PERMISSION_SET_RINGTONE:
            {
                // The track comes from pendingTrackIndex because the result callback carries only
                // the request code.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case AUDIO_PERMISSION_SET_NOTIFICATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case AUDIO_PERMISSION_SET_ALARM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so this returns true there.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * Asks the user to open the system write-settings screen for this app. The result returns to
     * onActivityResult under AUDIO_MANAGE_WRITE_SETTINGS, which goes on to the storage check with
     * the stored code and track.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // Grant the permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.valleza"));
                        startActivityForResult(intent, AUDIO_MANAGE_WRITE_SETTINGS);
                    }
                    break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The grant is checked again with canWriteSettings rather than read from resultCode. If
        // granted, the pending request goes on to the storage check; otherwise it is dropped.
        if (requestCode == AUDIO_MANAGE_WRITE_SETTINGS)
        {
            // Both pending values must be set, so a settings return with no request behind it does
            // nothing.
            if (this.canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    checkStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Binding callback for the playback service. On connect it stores the service, refreshes the
     * seek bar and reconciles playlists, then starts any auto-play or pending play and refreshes
     * the mode icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Cast to get "real" service
            Audio573627.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            Audio573627.this.serviceBound = true;
            // Runs before the null check below; updateSeekBar itself shows the stopped look when
            // the service is missing or plays another list.
            updateSeekBar();

            if (audioService != null)
            {
                if (isCurrentPlaylistPlaying())
                {
                    if (audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        // Need to show indicator as paused (it's blinking right now if we rotated while paused)
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            if (playlist != null && audioService != null)
            {
                Playlist audioPlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, takes this screen's list without
                // auto-resuming.
                if ((audioPlaylist == null) || (audioPlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else
                {
                    // When the service holds the same playlist, this screen adopts the service's
                    // object so that both share one cursor and one state; a different list is left
                    // playing untouched.
                    if (playlist.isSamePlaylist(audioPlaylist))
                    {
                        // Service has unsynced playlist; need to use same list
                        playlist = audioPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }
                // autoPlayTrack takes precedence over playPending; both are cleared, so the play
                // happens only once.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playPending = false;
                }
                else if (playPending)
                {
                    playTrack(0);
                    playPending = false;
                }
            }
            // Make sure the service has the correct modes!
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            Audio573627.this.serviceBound = false;
        }
    };

    /**
     * Binding callback for the cache service. On connect it selects the cache key store, merges
     * this screen's cache file into it and starts a CacheSyncTask that reconciles cache entries
     * with the playlist in the background.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Cast to get "real" service
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentKey("audio_cache.dat");
            cacheService.mergeAndDelete(CACHE_FILENAME);
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // cacheNotifier is dropped with the connection.
            cacheBound = false;
            cacheNotifier = null;
        }
    };

    /**
     * Shown for the current and total time whenever the position or duration is unknown (-1) or
     * nothing plays this list.
     */
    private final static String TIME_ZERO = "0:00";

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Current phase of the time blink; each blinker tick shows the time when it is true and hides
     * it otherwise, then flips it.
     */
    private boolean blinkOn = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it run there and may
     * change views.
     */
    private final Handler handler = new Handler();

    /**
     * Started when playback pauses; stopBlinking stops it and forces the time visible again, so
     * the time is never left hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility((blinkOn) ? TextView.VISIBLE : TextView.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }

    });

    /**
     * Polls the service for the position and reposts itself one second later only while the
     * service is playing, so the chain ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (progressBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    // -1 is the service's unknown position; the time text then shows 0:00.
                    if (position != -1)
                    {
                        progressBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else
                    {
                        progressBar.setProgress(position);
                        setCurrentTime(TIME_ZERO);
                    }

                    if (audioService.isPlaying())
                    {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * serviceBound is true from onServiceConnected until unbinding. bindRequested is set when a
     * bind is started, so onStart doesn't bind again before the connection arrives; onStop resets
     * both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Null until the binding connects and again after onDestroy, which is why nearly every control
     * checks it first.
     */
    private AudioService audioService;

    /**
     * The share item is pinned to the action bar when shareInMenu is set, otherwise removed. The
     * refresh item is kept only while needRefresh is true, and a refresh started before the menu
     * existed begins its animation now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        //possible other items shown in actionbar
        if (shareInMenu)
        {
            // The share item gets the share icon alongside the always-show flag.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            // RemoveItem does nothing if the arg is not found, so we don't need to check whether the item exists in this menu.
            menu.removeItem(R.id.share);
        }
        //three-dot menu
        if (needRefresh)
        {
            // Stored so startRefreshAnimation and stopRefreshAnimation can expand and collapse its
            // action view later.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady == true)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Ticks the submenu entries matching the current modes each time the menu is about to show.
     * Shuffle: SEQUENTIAL ticks off, any other mode ticks on. Repeat: OFF, or any value the switch
     * doesn't name, ticks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                // Read through getRepeatMode, so the stored preference wins over the playlist and
                // the service.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat entries need a playlist and without one fall through to super. Shuffle entries work
     * without a playlist but leave handled false, so super also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        int id = item.getItemId();
        switch (id)
        {
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // setShuffleMode applies the mode to whichever lists exist and stores it even when no
            // playlist is loaded.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Saves the scroll position and playback state first, then re-expands from resources,
            // which starts the spinner.
            case R.id.refresh:
            {
                saveState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Stop goes to the service as a start command with its stop action; nothing happens
            // without a bound service, but the item still counts as handled.
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            // Share text, in order of preference: the service's now-playing title when prepared,
            // plus the uri of a remote item; else the playlist's current item through
            // nowPlayingText; finally a "listening to" line with the app label.
            case R.id.share:
            {
                // Build message based on currently-playing track or audio
                String msg = "";
                if (audioService != null && audioService.isPrepared())
                {
                    // Add the track title (if any)
                    String title = audioService.getNowPlayingText();
                    // no_track is the placeholder title, so it is never shared as a track name.
                    if (title != null && title.length() > 0 && title.equals(getString(R.string.no_track)) == false)
                    {
                        msg = getString(R.string.listening_to, title);
                    }
                    // Add the track's address (if any)
                    AudioItem audioItem = audioService.getCurrentItem();
                    // Only remote items add their uri, since a local path means nothing to the
                    // recipient.
                    if (audioItem != null && audioItem.isRemote())
                    {
                        if (msg.length() > 0)
                        {
                            msg += " ";
                        }
                        msg += audioItem.uri;
                    }

                }
                else
                {
                    // Without a prepared service, the playlist's cursor still names a track when
                    // its index isn't -1.
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        msg = nowPlayingText(playlist.getCurrentItem());
                    }
                }
                // Every route that produced nothing ends here, so the share text is never empty.
                if (msg.length() == 0)
                {
                    msg = getString(R.string.listening_to, AppLabel.getLabel(this, appLabelId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // Shows a no-current-track toast and consumes the item.
            case R.id.goto_current_track:
            {
                Toast toast = Toast.makeText(Audio573627.this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                handled = true;
                break;
            }
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Formats an item for sharing. With a title: the title, then in brackets whichever of album,
     * year and artist exist in that order, then the uri for remote items. Title "Song", album "A",
     * artist "B" gives "Song (A, B)". Without a title the uri alone is used, and an item with
     * neither gives "".
     */
    private String nowPlayingText(AudioItem audioItem)
    {
        String msg = "";
        if (audioItem != null)
        {
            if (audioItem.title != null && audioItem.title.length() > 0)
            {
                String title = audioItem.title;
                String album = audioItem.album;
                String year = audioItem.year;
                String artist = audioItem.artist;
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                // The bracket is added only when at least one of the three extra fields exists, so
                // a title alone stays bare.
                if (haveAlbum || haveArtist || haveYear)
                {
                    title += " (";
                    if (haveAlbum)
                    {
                        title += album;
                        if (haveYear)
                        {
                            title += ", " + year;
                        }
                        if (haveArtist)
                        {
                            title += ", " + artist;
                        }
                    }
                    else if (haveYear)
                    {
                        title += year;
                        if (haveArtist)
                        {
                            title += ", " + artist;
                        }
                    }
                    else if (haveArtist)
                    {
                        title += artist;
                    }
                    title += ")";
                }

                // The title is non-empty at this point, so a space always separates it from the
                // uri.
                if (audioItem.isRemote())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += audioItem.uri;
                }

                msg = title;
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0)
            {
                msg = audioItem.uri;
            }
        }
        // An empty msg stays empty, so that the caller falls back to the app's name.
        if (msg.length() > 0)
        {
            msg = getString(R.string.listening_to, msg);
        }
        return msg;
    }

    /**
     * Builds each managed dialog once per id; the framework then calls onPrepareDialog before
     * every show, including the re-show after recreation, and that is where the content goes.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        final Dialog dialog;
        switch (id)
        {
            case DIALOG_GETTING_METADATA:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the fetch and forgets pendingItem, so a
                // recreation won't restart it; removeDialog discards the dialog so it is built
                // anew next time.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancel the currently-pending task
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_METADATA);
                        }
                    }
                });
                break;
            }
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent and kept in trackInfoView, so onPrepareDialog and
                // onSaveInstanceState can reach its views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                // Both OK and cancel clear the flag, so a recreation doesn't
                                // reopen a dismissed dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * For track info, copies the trackInfo fields into the dialog. For the progress dialog, starts
     * the fetch for pendingItem: assets, other files and live streams each use their own task,
     * reporting to callbacks created with this activity.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Guarded by showingTrackInfo, which every path sets just before showDialog, and
                // by the view created in onCreateDialog.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        // Track must have a title
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            textView.setText(trackInfoTitle);
                        }
                        else
                        {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Artist, album etc. may not be present
                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each optional field follows the same pattern: heading, divider and text all
                    // become VISIBLE when the value is non-empty and GONE otherwise, so an absent
                    // field leaves no empty header behind.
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
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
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
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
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
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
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
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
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
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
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
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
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
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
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

                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Scroll to the proper position (if any)
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            // Posted so the scroll runs after layout has measured the new text;
                            // ScrollView clamps scrollTo to the content height, so scrolling at
                            // once could stop short.
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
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

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_GETTING_METADATA:
            {
                // pendingItem comes from the track-info context action or from saved state, so a
                // recreation during a fetch restarts the fetch here.
                if (pendingItem != null)
                {
                    final AudioItem item = pendingItem;
                    // Tracks that aren't live streams have their tags read from the file itself:
                    // assets through a file descriptor, anything else from its uri.
                    if (!item.type.isLiveStream())
                    {
                        // Playlist item
                        // Not used: the tag tasks report to Audio573627TrackDetailsCallback, which also ends the fetch.
                        TextMetadataRetriever.OnMetaRetrievedCallback callback = new TextMetadataRetriever.OnMetaRetrievedCallback()
                        {
                            @Override
                            public void onMetaRetrieved(HashMap<String, String> stringHashMap)
                            {
                                String title = null;
                                String album = null;
                                String artist = null;
                                String year = null;

                                if (stringHashMap.containsKey("ERROR"))
                                {
                                    String errorString = stringHashMap.get("ERROR");
                                    if (errorString != null)
                                    {
                                        title = errorString;
                                    }
                                }
                                else
                                {
                                    title = stringHashMap.get("title");
                                    album = stringHashMap.get("album");
                                    artist = stringHashMap.get("artist");
                                    year = stringHashMap.get("year");
                                }

                                infoTask = null;
                                pendingItem = null;

                                final String fTitle = title;
                                final String fAlbum = album;
                                final String fArtist = artist;
                                final String fYear = year;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_GETTING_METADATA);
                                            trackInfoTitle = (fTitle != null && fTitle.length() > 0) ? fTitle : item.title;
                                            trackInfoAlbum = (fAlbum != null && fAlbum.length() > 0) ? fAlbum : "";
                                            trackInfoArtist = (fArtist != null && fArtist.length() > 0) ? fArtist : "";
                                            trackInfoYear = (fYear != null && fYear.length() > 0) ? fYear : "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        // Asset tracks are opened from the APK's assets relative to the playlist's
                        // folder.
                        if (item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(new Audio573627TrackDetailsCallback(this, item));
                            infoTask = task;
                            try
                            {
                                final String uri = item.uri;
                                String assetPath = playlist != null ? playlist.folder : Playlist.DEFAULT_ASSET_FOLDER; // May be "" (root) or null; no list yet after a rotation
                                // Folder "audio" and uri "a.mp3" give "audio/a.mp3"; an empty or
                                // null folder uses the uri as is.
                                String fullPath = assetPath == null || "".equals(assetPath) ? uri : assetPath + "/" + uri;
                                // openFd needs an uncompressed asset; a missing or compressed
                                // asset throws an IOException subclass and lands in the catch
                                // below.
                                AssetFileDescriptor fd = getAssets().openFd(fullPath);
                                task.execute(fd);
                            }
                            catch (IOException e)
                            {
                                // The fetch is forgotten before anything is posted, so a
                                // recreation won't retry an asset that failed to open.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    // Not used: Audio573627ShowInfoRunnable does the same and also ends the fetch.
                                    Runnable inlineFallback = new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_GETTING_METADATA);
                                            showTrackInfo(item, StreamInfo.empty());
                                        }
                                    };
                                    handler.post(new Audio573627ShowInfoRunnable(this, item));
                                }
                            }
                        }
                        else
                        {
                            // Non-asset files are read from their uri in the background; the task
                            // is kept in infoTask so cancelling the spinner can stop it.
                            StreamMetadataTask task = new StreamMetadataTask(new Audio573627TrackDetailsCallback(this, item));
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                    else
                    {
                        // Live stream; supports ICY tags
                        // Not used: the task reports to Audio573627TrackListener, which also handles failures.
                        MetadataTask.StreamMetadataListener listener = new MetadataTask.StreamMetadataListener()
                        {
                            @Override
                            public void onStreamInfoRetrieved(StreamInfo streamInfo)
                            {
                                showTrackInfo(item, streamInfo);
                            }
                        };
                        // A fetch runs only when the uri differs from lastBadHtml; for that exact
                        // uri the dialog opens at once with no stream data.
                        if (hasNewHtml(item.uri))
                        {
                            pendingItem = item;
                            MetadataTask task = new MetadataTask(new Audio573627TrackListener(this, item));
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else
                        {
                            // Show the dialog
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    }
                }
                else
                {
                    // With nothing pending, the progress dialog has no work to do, so its removal
                    // is posted to run after this preparation returns.
                    // Audio573627ErrorToastRunnable also shows the unable_to_get_track_info toast.
                    if (handler != null)
                    {
                        Runnable inlineRemoval = new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_GETTING_METADATA);
                            }
                        };
                        handler.post(new Audio573627ErrorToastRunnable(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Compared by hasNewHtml and carried across recreation in the saved state; null matches no
     * uri, so every stream is fetched.
     */
    volatile String lastBadHtml;

    /**
     * Ends the pending track-info fetch, so that no later rotation starts it again.
     */
    void stopProgressDialog()
    {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * True for any non-null uri not equal to lastBadHtml; a null uri gives false, so the stream
     * dialog opens without a fetch.
     */
    private boolean hasNewHtml(String uri)
    {
        return (uri != null) && (!uri.equals(lastBadHtml));
    }

    /**
     * Ends the fetch, then on the main thread removes the spinner and fills the dialog fields for
     * a stream. Stream info adds the current song to the title after a blank line and builds a
     * status block of online state, listeners, peak, maximum and bitrate.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        infoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_METADATA);
                    String title = item.title;
                    String status = "";
                    // Both null and StreamInfo.empty() mean no stream data. The title stays as it
                    // is and the status text stays empty.
                    if (info != null && info != StreamInfo.empty())
                    {
                        String eol = System.getProperty("line.separator");
                        // With an empty song title the item's own title stays alone.
                        if (info.getSongTitle().length() > 0)
                        {
                            title += eol + eol + info.getSongTitle();
                        }
                        // A status of 0 reads as offline, any other value as online.
                        status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        // Create status text
                        status += eol + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        status += eol + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        status += eol + getString(R.string.metadata_max_listeners, info.maxListeners);
                        status += eol + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = status;
                    // Streams carry no tag fields here, so artist, album and year are cleared,
                    // which hides their rows in onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Handles taps on the control bar. Play hands this screen's list to the service and plays its
     * current index. Prev and next go to the service only when it plays this list; otherwise they
     * move the list's own cursor and redraw.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    Intent intent;
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist track 0 is requested, otherwise the list's cursor, which
                    // may be -1 for a list with no current track.
                    intent.putExtra("com.valleza.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.valleza.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // isCurrentPlaylistPlaying also ensures audioService is non-null before it is used
                // in the intent.
                if (isCurrentPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast toast = Toast.makeText(Audio573627.this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else if (id == R.id.next)
            {
                if (isCurrentPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast toast = Toast.makeText(Audio573627.this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast; any mode other than
                // SEQUENTIAL switches back to SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming each new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    }
                    break;
                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    }
                    break;
                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    }
                    break;
                }
            }
        }
    }

    /**
     * Acts only once the time view has been looked up; it then forces the view visible, since the
     * blink may have left it hidden.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(TextView.VISIBLE);
        }
    }

    /**
     * Shows exactly one of play and pause once both buttons are found.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause shows only when playing and the service holds this screen's list, so another
        // screen's playback shows play here.
        boolean showPause = playing && isCurrentPlaylistPlaying();
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setVisibility(showPause ? ImageButton.GONE : ImageButton.VISIBLE);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(showPause ? ImageButton.VISIBLE : ImageButton.GONE);
        }
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxAge in milliseconds; the answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate passes 0 while track info is
     * being restored.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.valleza.Audio573627.PlaylistManager.action.LOAD", null, this, Audio573627_PlaylistManager.class);
        intent.putExtra("com.valleza.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.valleza.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Registers a fresh playlist carrying this screen's id, modes and owner class as the manager's
     * current list, then asks the manager to fill it from the four resource arrays and save it
     * afterwards. The spinner runs until PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.valleza.Audio573627.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio573627_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(Audio573627.this);
        // The same id string as the list onCreate builds directly from resources.
        final String id = "Audio573627" + "/playlist_" + 1013661 + "_" + 796455 + "_" + 573627;
        playlistBuilder.name = id;
        playlistBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        // Modes come from getShuffleMode and getRepeatMode, so the stored preferences carry over
        // to the rebuilt list.
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Playlist result = playlistBuilder.build();
        Audio573627_PlaylistManager.setCurrentPlaylist(result);
        intent.putExtra("com.valleza.PlaylistManager.extra.FILES_RES_ID", R.array.Audio573627_track_files);
        intent.putExtra("com.valleza.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio573627_track_titles);
        intent.putExtra("com.valleza.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio573627_track_descriptions);
        intent.putExtra("com.valleza.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio573627_track_types);
        intent.putExtra("com.valleza.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.valleza.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * True when the bound service holds the same playlist as this screen, whether it is playing,
     * paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Creates the adapter on first call, otherwise swaps in the current playlist, then restores
     * the saved scroll. Once both the list and the service exist it performs a pending auto-play
     * or pending play.
     */
    void refreshList()
    {
        if (playlistView == null)
        {
            return;
        }
        if (playlistView.getAdapter() == null)
        {
            int layoutResource = R.layout.audio_list_row_audio573627;
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, this.playlist, layoutResource);
            playlistView.setAdapter(adapter);
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreScroll();
        // A play starts only when the service is stopped, or paused on another list, so playback
        // of this list isn't interrupted; autoPlayTrack is spent even when nothing plays.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                Playlist serviceList = audioService.getPlaylist();
                boolean sameList = playlist.isSamePlaylist(serviceList);
                // E.g. a service paused on this same list keeps its position rather than jumping
                // to the requested track.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                if (!playPending)
                {
                    return;
                }
                Playlist serviceList = audioService.getPlaylist();
                boolean sameList = playlist.isSamePlaylist(serviceList);
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                {
                    playTrack(0);
                }
            }
            // Cleared once a play was attempted; the early return above leaves it untouched when
            // nothing was pending.
            playPending = false;
        }
    }

    /**
     * Makes this screen's list the manager's current one before sending the SAVE request for the
     * playlist file.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.valleza.Audio573627.PlaylistManager.action.SAVE", null, Audio573627.this, Audio573627_PlaylistManager.class);
        intent.putExtra("com.valleza.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio573627_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Private preferences file shared by the shuffle and repeat mode readers and writers.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Stored names default to SEQUENTIAL, so null comes back only when no preferences object is
     * available; a stored name that isn't a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String modeStr = prefs.getString(SHARED_PREF_PLAYLIST_SHUFFLE_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeStr);
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String modeStr = prefs.getString(SHARED_PREF_REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeStr);
        }
        return mode;
    }

    /**
     * Stored preferences come first; the playlist, then the service, then SEQUENTIAL are fallbacks
     * used only when no mode could be read.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null)
        {
            // Try the playlist first, then the service
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null)
        {
            // Try the playlist first, then the service
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Applies the mode to this screen's list and the service's list, reshuffling where needed,
     * then updates the icon, stores the mode and shows any toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            // The service's list is reshuffled only when hasSameOrder reports an order different
            // from this screen's list, or when there is no screen list at all.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
            {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(SHARED_PREF_PLAYLIST_SHUFFLE_MODE_KEY, mode.name());
                // commit writes the preference synchronously before returning.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * The service, the playlist, the icon and the preferences all receive the same mode, in that
     * order; the toast shows only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(SHARED_PREF_REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL uses the muted accent colour and SHUFFLE the full theme colour, both on the same
     * shuffle drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            int resId = R.drawable.ic_shuffle_black_24dp;
            int colour;
            switch (mode)
            {
                case SEQUENTIAL:
                {
                    shuffleButton.setImageDrawable(getResources().getDrawable(resId));
                    colour = accentColor;
                }
                break;
                case SHUFFLE:
                {
                    colour = themeColor;
                }
                break;
                default:
                {
                    shuffleButton.setImageDrawable(getResources().getDrawable(resId));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleButton.setColorFilter(colour, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon in the accent colour, ONE_TRACK the repeat-one icon in the
     * theme colour and ALL_TRACKS the plain icon in the theme colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode activeRepeatMode)
    {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            int resId = R.drawable.ic_repeat_black_24dp;
            switch (activeRepeatMode)
            {
                case OFF:
                    resId = R.drawable.ic_repeat_black_24dp;
                    repeatIndicator.setImageDrawable(getResources().getDrawable(resId));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    resId = R.drawable.ic_repeat_one_black_24dp;
                    repeatIndicator.setImageDrawable(getResources().getDrawable(resId));
                    repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    resId = R.drawable.ic_repeat_black_24dp;
                    repeatIndicator.setImageDrawable(getResources().getDrawable(resId));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(resId));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * statusText is updated even when the view can't be found, because other methods compare
     * against it.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    /**
     * The view is looked up lazily and cached; onStop doesn't clear it.
     */
    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * Sets up the controls and list, restores saved state, and gets the playlist one of three
     * ways: a saved file through the manager when the list is expandable, built directly from
     * resources otherwise, or by waiting for the manager's broadcasts when it is already busy.
     * Services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers the receivers through it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio573627_activity_title);

        // The control bar lives in a ViewStub that is inflated here with the music_controls
        // layout.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID, so the inflated view keeps the id from its own layout.
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflatedView = musicControlsStub.inflate();
            if (inflatedView == null)
            {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(Audio573627.this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(Audio573627.this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(Audio573627.this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(Audio573627.this);
        }
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(Audio573627.this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(Audio573627.this);
        }

        // The list gets a vertical LinearLayoutManager, which saveState and restoreScroll also use
        // for the first visible row.
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Resolved only once per instance; share actions use it for the fallback text.
        if (appLabelId == -1)
        {
            appLabelId = AppLabel.getLabelResId(this);
        }

        // Becomes true when the info dialog or its fetch must come back after recreation;
        // loadPlaylist then gets a maximum age of 0.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            this.showingTrackInfo = restoringTrackInfo;
            lastBadHtml = (savedInstanceState.getString(LAST_BAD_7_HTML_KEY));

            pendingItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            // A pending fetch counts as restoring track info even if the dialog itself wasn't
            // showing.
            restoringTrackInfo |= (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString(TRACK_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_DESCRIPTION_KEY);
            // Scroll position
            this.trackInfoScrollY = savedInstanceState.getInt(TRACK_SCROLL_Y_KEY, 0);
            // The saved title is shown straight away rather than waiting for the service.
            statusText = savedInstanceState.getString(STATUS_KEY);
            if (statusText != null)
            {
                this.setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_KEY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = this.getIntent();
        if (intent != null && savedInstanceState == null)
        {
            // -1 means no track was requested. refreshList or onServiceConnected plays the track
            // once both the list and the service are there; a recreated screen has used it up.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playPending = false;
        // While the manager is busy no new request is sent; its result reaches the receivers
        // registered in onStart.
        boolean isManagerBusy = Audio573627_PlaylistManager.isLoading(this);
        if (!isManagerBusy)
        {
            // Recomputed on each fresh or recreated start when the manager is idle, overriding the
            // saved flags.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio573627_track_types, R.array.Audio573627_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
                loadPlaylist((!this.showingTrackInfo && !restoringTrackInfo) ? /*1 day*/ 1000L * 60 * 60 * 24 : 0L);
            }
            else
            {
                // A list that doesn't need expanding is built synchronously, so refreshList can
                // show it at once; the service isn't bound yet, so auto-play waits for
                // onServiceConnected.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                final String id = "Audio573627" + "/playlist_" + 1013661 + "_" + 796455 + "_" + 573627;
                playlistBuilder.name = id;
                playlistBuilder = playlistBuilder.fromResources(this, R.array.Audio573627_track_files, R.array.Audio573627_track_titles, R.array.Audio573627_track_descriptions, R.array.Audio573627_track_types);
                playlistBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.ownerClassName = getClass().getName();
                playlist = playlistBuilder.build();
                refreshList();
            }
        }
        else
        {
            // Check whether we should try to get track types automatically
            if (savedInstanceState == null)
            {
                // Only a fresh start recomputes these flags; a recreated screen keeps the saved
                // values while the manager works.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio573627_track_types, R.array.Audio573627_track_files);
                needRefresh = playlistExpandable;
            }

            // PlaylistManager is working; wait for its broadcasts
            if (Audio573627_PlaylistManager.isExpanding(this))
            {
                this.startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            // Records the display rotation at creation.
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the text colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Binds the playback service unless bound or already binding, starts and binds the cache
     * service, and registers the three local receivers; onStop undoes each step.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        // The START intent both identifies and, through BIND_AUTO_CREATE, creates the service;
        // results arrive in playerConnection.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.valleza.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.valleza.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started too, so that downloads go on after this screen stops.
        if (!cacheBound)
        {
            // The cache service is also started, so it keeps running after this screen unbinds.
            Intent intent = new Intent("com.valleza.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The receivers are null after onStop, so they are registered again on every start.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.valleza.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.valleza.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.valleza.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.valleza.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.valleza.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.valleza.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.valleza.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.valleza.Audio573627.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.valleza.Audio573627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.valleza.Audio573627.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.valleza.Audio573627.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.valleza.Audio573627.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Runs before the binding completes and shows the stopped look until onServiceConnected
        // calls it again.
        updateSeekBar();
    }

    private int lastRotation = -1;

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * An expandable list is refreshed according to the manager's stored status: EXPANDED triggers
     * a new expansion, SAVED a reload that accepts a file up to a day old, and any other status
     * leaves the list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio573627_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(/*1 day*/ 1000L * 60 * 60 * 24);
            }
        }
    }

    /**
     * The scroll position and playback state are saved on every pause; restoreScroll reads the
     * position back later.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveState();
        retained = false;
    }

    /**
     * Background pass reconciling cache entries with the playlist. Downloaded items are pinned or
     * unpinned depending on whether their file is present. With a service bound it also starts
     * queued auto-downloads, marks leftover PLAYING or STREAMING entries STOPPED and records the
     * current item's live state. The result reports whether anything changed.
     */
    final class CacheSyncTask
    extends AsyncTask
    {
        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean changed = false;
            if (playlist != null && cacheService != null)
            {
                // Cache settings are read once per pass.
                boolean useCache = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null)
                {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, the empty item stands in as the current
                    // item.
                    AudioItem currentItem = (isCurrentPlaylist) ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // isCancelled is checked on each item, so onStop's cancel ends the pass early.
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String id = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (cacheService.isDownloaded(id))
                            {
                                CacheItem cacheItem = cacheService.getItem(id);
                                if (cacheItem.pinned)
                                {
                                    // Pinned file; unpin it if it's no longer present
                                    boolean present = useCache && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getFilePath(id)).exists();
                                    if (!present)
                                    {
                                        // Remove the pin
                                        cacheService.setItemPinned(id, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // An unpinned but downloaded entry is pinned when its file
                                    // exists and reset to NONE when it doesn't; either way the
                                    // list needs a redraw.
                                    boolean present = useCache && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getFilePath(id)).exists();
                                    if (present)
                                    {
                                        cacheService.setItemPinned(id, true);
                                    }
                                    else
                                    {
                                        cacheService.setItemStatus(id, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Auto-download if applicable
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items download only when auto-download is on and the item
                                // is downloadable and not a live stream.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED)
                                {
                                    boolean needDownload = item.isDownloadable() && !item.type.isLiveStream();
                                    if (needDownload)
                                    {
                                        cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!(isCurrentPlaylist && isCurrentItem)))
                                {
                                    // Only the item the service is on may stay PLAYING or
                                    // STREAMING; any other entry in those states is marked
                                    // STOPPED.
                                    cacheService.setItemStatus(id, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Runs for the current item whether or not it is downloaded, so a
                            // streamed track is marked as well.
                            if (isCurrentPlaylist && isCurrentItem)
                            {
                                // This is the item that's playing right now
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        cacheService.setItemStatus(id, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        cacheService.setItemStatus(id, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    cacheService.setItemStatus(id, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Just sync status for the current playlist
                    int count = playlist.size();
                    // Without a service only the pin states are synced; playback states are left
                    // as they are.
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String id = item.uri;
                            if (cacheService.isDownloaded(id))
                            {
                                CacheItem cacheItem = cacheService.getItem(id);
                                if (cacheItem.pinned)
                                {
                                    boolean present = useCache && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getFilePath(id)).exists();
                                    if (!present)
                                    {
                                        // Remove the pin
                                        cacheService.setItemPinned(id, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean present = useCache && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getFilePath(id)).exists();
                                    if (present)
                                    {
                                        cacheService.setItemPinned(id, true);
                                    }
                                    else
                                    {
                                        cacheService.setItemStatus(id, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                AudioCacheService service = cacheService;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected void onCancelled()
        {
        }

        /**
         * Runs on the main thread; the list is redrawn only when the pass changed something and
         * wasn't cancelled.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            boolean changed = (Boolean)result;

            if ((!isCancelled()) && changed && playlistView != null)
            {
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stores the first fully visible row in this activity's own preferences, plus the playback
     * state name and current index. Nothing is saved before the layout manager exists.
     */
    private void saveState()
    {
        if (layoutManager != null)
        {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for an empty list or one with no fully visible row, is saved as row 0.
            if (firstVisibleItem == RecyclerView.NO_POSITION)
            {
                firstVisibleItem = 0;
            }
            // Save list position
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                String listIndexKey = "listIndex";
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(listIndexKey, firstVisibleItem);
                    // Save playlist state
                    if (playlist != null)
                    {
                        // Stored under keys separate from the shuffle and repeat preferences file.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Reads the row saved by saveState, or 0 when nothing was saved, and scrolls the list there.
     */
    private void restoreScroll()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            String listIndexKey = "listIndex";
            int listIndex = prefs.getInt(listIndexKey, 0);
            if (this.layoutManager != null)
            {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves an expandable list unless the manager is already saving, cancels the cache sync,
     * unbinds both services, unregisters every receiver and drops cached views.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio573627_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            // bindRequested resets so the next onStart binds again.
            bindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Looked up again when next needed; the Stopped broadcast and updateSeekBar do so for the
        // seek bar.
        titleView = null;
        progressBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onDestroy()
    {
        // The fetch is cancelled with interruption allowed, and the pending item is dropped with
        // it.
        if (this.infoTask != null)
        {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;

        // A paused track's blinking time ends with the screen.
        this.blinker.stop();
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise sets
     * startProgressWhenReady so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
        {
            // Remember this for later
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Refreshes the seek bar, times, title and buttons from the service. When it plays this list
     * and is prepared, the maximum is the duration, progress is the position and polling starts
     * while playing; with another list or no service everything resets to the stopped look with
     * no_track.
     */
    private void updateSeekBar()
    {
        // Looked up on every call because onStop clears progressBar.
        progressBar = (SeekBar)findViewById(R.id.seekbar);
        if (progressBar != null)
        {
            if (audioService != null && isCurrentPlaylistPlaying())
            {
                progressBar.setEnabled(true);
                // Determine whether to update the duration
                if (audioService.isPrepared())
                {
                    int total = audioService.getDuration();
                    progressBar.setMax(total);
                    // The title is replaced only when no title view is cached, nothing was shown
                    // yet or the placeholder is showing, so text set by broadcasts is kept.
                    if (this.titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        this.setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String posText;
                    if (position != -1)
                    {
                        progressBar.setProgress(position);
                        posText = TimeFormat.format(position);
                    }
                    else
                    {
                        progressBar.setProgress(0);
                        posText = TIME_ZERO;
                    }
                    setCurrentTime(posText);
                    total = audioService.getDuration();
                    // A duration of -1 is shown as 0:00.
                    String durText = (total != -1) ? TimeFormat.format(total) : TIME_ZERO;
                    setTotalTime(durText);
                    if (audioService.isPlaying())
                    {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    progressBar.setProgress(0);
                }
                // Only user drags seek, and only while the service plays this list; otherwise just
                // the time text follows the thumb.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (Audio573627.this.isCurrentPlaylistPlaying())
                            {
                                audioService.seekTo(progress);
                            }
                            Audio573627.this.setCurrentTime(TimeFormat.format(progress));
                        }
                    }
                });
                // With a service holding another list, updatePlayPauseButtons still shows play
                // because it checks the list again.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // The bar is disabled so no drag can seek while this list isn't the one in the
                // service.
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                this.setCurrentTime(TIME_ZERO);
                this.setTotalTime(TIME_ZERO);
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // Need to force the UI to update
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0) return;
        playTrack(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the list's cursor, then, if the adapter has an item there and the service is bound,
     * hands over the list and sends a play intent for that index.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
        final AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            // Start the service if it's not running
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.valleza.extra.TRACK_INDEX", position);
            // startService keeps the service running on its own after this screen unbinds.
            startService(intent);

            titleView = null;
            // If unbound, it binds again with the same intent; onServiceConnected then refreshes
            // the seek bar.
            if (serviceBound == false)
            {
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    /**
     * A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE, as on a
     * wifi-only tablet, gives false.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Group ids encode the action and item ids the track index, decoded the same way in
     * onContextItemSelected: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share, plus
     * cache actions added by the adapter.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                String title = item.title;
                menu.setHeaderTitle(title);
                // Track info is offered only for a real item; a null item gets the generic menu
                // title.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtones need telephony (not available on wifi-only devices)
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, position,  0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            if (item != null)
            {
                // The adapter adds the cache and playback entries for groups 11 to 19, using the
                // service and cache state it is given.
                AudioListAdapter.addCacheItems(menu, position, playlist, audioService, cacheService);
            }
        }
    }


    /**
     * Item id is the track index, group id the action. Groups 11 to 19 are download-and-play,
     * download, cancel download, play (14 and 15), pause, stop, restart and delete. Unknown groups
     * go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int trackIndex = menuItem.getItemId();
        if (trackIndex != -1)
        {
            int groupId = menuItem.getGroupId();
            Intent intent;
            switch (groupId)
            {
                case 1:
                {
                    if (this.ringtoneEnabled)
                    {
                        // Write-settings is checked first and storage second, so setting a system
                        // sound needs both grants.
                        if (canWriteSettings())
                        {
                            checkStoragePermission(AUDIO_PERMISSION_SET_RINGTONE, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(AUDIO_PERMISSION_SET_RINGTONE, trackIndex);
                        }
                    }
                }
                break;
                case 2:
                {
                    if (this.notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            checkStoragePermission(AUDIO_PERMISSION_SET_NOTIFICATION, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(AUDIO_PERMISSION_SET_NOTIFICATION, trackIndex);
                        }
                    }
                }
                break;
                case 3:
                {
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            checkStoragePermission(AUDIO_PERMISSION_SET_ALARM, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(AUDIO_PERMISSION_SET_ALARM, trackIndex);
                        }
                    }
                }
                break;
                case 4:
                {
                    if (shareEnabled)
                    {
                        // The intent stays null when there is no item or no playlist, which shows
                        // an error toast instead of sharing.
                        intent = null;
                        if (playlist != null)
                        {
                            AudioItem audio = playlist.getItem(trackIndex);
                            if (audio != null)
                            {
                                String text = nowPlayingText(audio);
                                if (text.length() == 0)
                                {
                                    text = getString(R.string.listening_to, AppLabel.getLabel(this, appLabelId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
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
                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                }
                break;
                case 6:
                {
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null)
                        {
                            this.pendingItem = item;
                            // showDialog triggers onPrepareDialog, which starts the fetch for
                            // pendingItem.
                            showDialog(DIALOG_GETTING_METADATA);
                        }
                    }
                }
                break;
                case 11:
                {
                    // Download to the cache, then play
                    if (playlist != null)
                    {
                        final AudioItem item = playlist.getItem(trackIndex);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                        {
                            // Distinct request codes keep the two PendingIntents from replacing
                            // each other, since PendingIntents with the same code and an equal
                            // intent are shared.
                            int requestCode = NotificationIds.next();
                            Playlist playlist = this.playlist;
                            Intent serviceIntent = new Intent("com.valleza.audio.action.PLAY", null, this, AudioService.class);
                            serviceIntent.putExtra("com.valleza.extra.TRACK_INDEX", trackIndex);
                            serviceIntent.putExtra("com.valleza.extra.PLAYER_TYPE", 0);
                            if (playlist != null)
                            {
                                serviceIntent.putExtra("com.valleza.extra.PLAYLIST_ID", playlist.id);
                            }
                            serviceIntent.putExtra("com.valleza.extra.PLAYLIST_MANAGER_PREFIX", Audio573627_PlaylistManager.getActionPrefix());
                            String title = item.title;
                            if (title != null && !title.isEmpty())
                            {
                                serviceIntent.putExtra("com.valleza.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio573627_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            // The load intent lets the service's side reload this playlist file
                            // from the manager.
                            serviceIntent.putExtra("com.valleza.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                            PendingIntent playIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                            if (playIntent != null)
                            {
                                // A bound cache service downloads directly; otherwise a DOWNLOAD
                                // intent carries the same request, with the play PendingIntent and
                                // autoplay set.
                                if (cacheService != null)
                                {
                                    cacheService.download(item.uri, false, true, playIntent);
                                }
                                else
                                {
                                    Intent cacheServiceIntent = new Intent("com.valleza.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheServiceIntent.putExtra("com.valleza.extra.FROM_URI", item.uri);
                                    cacheServiceIntent.putExtra("com.valleza.extra.AUTOPLAY", true);
                                    cacheServiceIntent.putExtra("com.valleza.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(cacheServiceIntent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
                case 12:
                {
                    // Download to the cache
                    if (playlist != null)
                    {
                        final AudioItem item = playlist.getItem(trackIndex);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                        {
                            if (cacheService == null)
                            {
                                Intent cacheServiceIntent = new Intent("com.valleza.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.valleza.extra.FROM_URI", item.uri);
                                cacheServiceIntent.putExtra("com.valleza.extra.AUTOPLAY", false);
                                startService(cacheServiceIntent);
                            }
                            else
                            {
                                cacheService.downloadFile(item.uri);
                            }
                        }
                    }
                }
                break;
                case 13:
                {
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null)
                        {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                }
                break;
                case 14:
                case 15:
                {
                    playTrack(trackIndex);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
                case 16:
                {
                    // Pause
                    if (audioService != null && playlist != null)
                    {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        // Pause applies only to the track the service is on within this list.
                        if (samePlaylist && playlist.isCurrentIndex(trackIndex))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
                case 17:
                {
                    // Stop
                    if (audioService != null && playlist != null)
                    {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(trackIndex))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
                case 18:
                {
                    // Restart
                    if (audioService != null && playlist != null)
                    {
                        // For the current track of this list the service seeks to 0 and the
                        // cache's stored position is reset; for other tracks only the stored
                        // position is reset, which needs the cache service.
                        boolean restarted = false;

                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(trackIndex))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                // The cache keeps positions under the playlist's item key rather
                                // than the uri.
                                cacheService.setPlaybackPosition(playlist.getItemKey(trackIndex), 0);
                            }
                            restarted = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setPlaybackPosition(playlist.getItemKey(trackIndex), 0);
                            restarted = true;
                        }

                        if (restarted)
                        {
                            // Update directly; otherwise it would take another cycle to show
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
                case 19:
                {
                    // Delete the cached file
                    if (playlist != null)
                    {
                        final AudioItem item = playlist.getItem(trackIndex);
                        if (item != null)
                        {
                            // Without a bound cache service the deletion is sent as a DELETE
                            // intent for the same uri.
                            if (cacheService == null)
                            {
                                Intent cacheServiceIntent = new Intent("com.valleza.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.valleza.extra.FROM_URI", item.uri);
                                startService(cacheServiceIntent);
                            }
                            else
                            {
                                cacheService.deleteCachedFile(item.uri);
                            }
                        }
                    }
                }
                break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resourceId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                resourceId = R.string.ringtone;
            }
            break;
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                resourceId = R.string.notification_sound;
            }
            break;
            case RingtoneManager.TYPE_ALARM:
            {
                resourceId = R.string.alarm_sound;
            }
            break;
            default:
            {
                // Only these three types are accepted; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(resourceId);
    }

    private void setAsRingtone(int trackIndex, int ringtoneType)
    {
        // Needs mounted external storage. Live streams are refused for every type. A
        // ringtone also needs telephony, while notification and alarm sounds work without it.
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                // An out-of-range index gives null and the could-not-get-item toast rather than an
                // exception.
                AudioItem audio = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audio != null)
                {
                    if (audio.type.isLiveStream())
                    {
                        String text = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    }
                    else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                    {
                        // The service receives the item, its folder and the type; its replies
                        // arrive at SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.valleza.SetRingtoneService.AUDIO_ITEM", audio);
                        intent.putExtra("com.valleza.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.valleza.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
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
            String text = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True only in the MEDIA_MOUNTED state; read-only mounts count as not mounted.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * All four context actions start enabled; onCreateTrackMenu and onContextItemSelected both
     * check the flags.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Replaced in onStart from the podcast preferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Shows a prompt; the AlertDialog is managed by the activity
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }
    /**
     * One Toast is reused, so quick mode changes replace the text instead of queueing toasts.
     */
    private Toast toast = null;
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (this.toast == null)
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
     * themeColor tints active controls and text; accentColor tints inactive shuffle and repeat
     * indicators. applyThemeColors sets both.
     */
    private int themeColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    private void applyThemeColors(int textColor)
    {
        // -1 means: derive the main text colour from the toolbar theme
        if (textColor == -1)
        {
            int styleId = ThemeUtils.getStyleResource(this, R.attr.toolbar_theme);
            if (styleId != 0)
            {
                textColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, styleId));
                themeColor = textColor;
            }
        }
        else
        {
            themeColor = textColor;
        }
        // accentColor starts equal to themeColor and becomes ThemeUtils' inactive variant when a
        // toolbar theme exists; with textColor -1 and no toolbar theme, themeColor keeps its
        // previous value.
        accentColor = themeColor;
        int toolbarStyleId = ThemeUtils.getStyleResource(this, R.attr.toolbar_theme);
        if (toolbarStyleId != 0)
        {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarStyleId), themeColor);
        }

        // Play, pause, prev, next and the time and title texts get themeColor; the two indicators
        // get accentColor until updateShuffleIcon and updateRepeatIcon recolour them for the
        // active mode.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(themeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(themeColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(themeColor);
        }
    }

}
