/*
 * Runs the screen for one audio playlist. It builds the list from array resources, or asks
 * Audio573637_PlaylistManager to load or expand a saved copy. The list is shown in a RecyclerView,
 * and taps, context-menu picks and option items become intents for AudioService, AudioCacheService
 * and SetRingtoneService. onStart binds the audio and cache services and registers local broadcast
 * receivers, and onStop saves, unbinds and unregisters them, so audioService and cacheService can
 * be null at many points. The playlist field is shared with the service through onServiceConnected
 * or a load broadcast, and the receivers redraw the controls only while the service holds that
 * same list. Track details come from background tasks that report through showTrackInfo into
 * dialog 2.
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

/**
 * Handles clicks on the control buttons and taps and long-press menus on list rows through the
 * AudioListAdapter listener interfaces. Its state lives in the fields below and follows the
 * onCreate, onStart and onStop lifecycle.
 */
public class Audio573637 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener
{
      /**
       * Static, so every instance of this screen shares one checker. isParentReachable asks it
       * whether the "material" parent can be reached.
       */
      private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

      /**
       * Stays -1 until onCreate resolves it through AppLabel. The share paths use it to put the
       * app's name in the message when no track text is available.
       */
      int appLabelId = -1;
      /**
       * Holds the context-menu group (1 ringtone, 2 notification, 3 alarm) while a permission
       * dialog or the system settings screen is open. Every outcome (set, denied, cancelled) puts
       * it back to -1.
       */
      private int permissionRequestCode = -1;
      /**
       * Holds the list row that the pending permission request will set as a sound. It is paired
       * with permissionRequestCode, and both are cleared together.
       */
      private int pendingTrackIndex = -1;
      private PlayerType playerType = PlayerType.STREAM;
      /**
       * One Toast kept by showToast, so that a new shuffle or repeat message replaces the shown
       * one instead of queuing behind it.
       */
      private Toast toast = null;
      private int toolbarColor;
      /**
       * Tint for enabled controls and for "on" indicator states. It is a default until
       * applyThemeColors replaces it from the toolbar theme or the swatch text color.
       */
      private int activeColor = 0xDFFFFFFF;
      /**
       * Tint for "off" indicator states. applyThemeColors first copies activeColor and then
       * derives a dimmer value when a toolbar theme exists.
       */
      private int inactiveColor = 0xDFFFFFFF;

      /**
       * The last text passed to setTrackTitle, kept even when the title view is missing. It is
       * saved in the instance state and compared with the no_track string to decide whether a new
       * title may overwrite it.
       */
      private String statusText;

      /**
       * Set in onServiceConnected and cleared in onDestroy. Every use checks it for null because
       * the bind is asynchronous.
       */
      private AudioService audioService;
      private AudioCacheService cacheService;
      private LocalBroadcastManager localBroadcastManager;
      private AudioServiceReceiver audioServiceReceiver;
      private SetRingtoneReceiver setRingtoneReceiver;
      private PlaylistManagerReceiver playlistManagerReceiver;

      /**
       * True between onServiceConnected and onStop or a disconnect. playTrack checks it to decide
       * between binding and redrawing.
       */
      private boolean serviceBound = false;
      /**
       * Set when a bind has been asked for but has not yet connected, so that onStart does not
       * send a second bind for the same connection.
       */
      private boolean serviceBindRequested = false;
      private boolean cacheBound;
      /**
       * Visibility phase of the blinking current-time text while paused. The blink runnable flips
       * it on every tick.
       */
      private boolean blinkOn = false;
      private boolean ringtoneMenuEnabled = true;
      private boolean notificationMenuEnabled = true;
      private boolean alarmMenuEnabled = true;
      private boolean shareMenuEnabled = true;
      private boolean shareActionEnabled = true;
      private boolean retainingInstance;
      private boolean pendingAutoPlay;
      /**
       * True when the array resources describe a list that the playlist manager must expand. It
       * decides between loading and building in onCreate, whether onRestart re-checks the file,
       * and whether onStop saves.
       */
      private boolean playlistExpandable;
      /**
       * Remembers that the refresh animation was asked for before the options menu existed.
       * onCreateOptionsMenu starts it once refreshMenuItem is found, and the flag survives
       * recreation in the saved state.
       */
      private boolean startProgressOnReady;
      /**
       * Keeps the refresh item in the options menu. Without it, onCreateOptionsMenu removes the
       * item.
       */
      private boolean needRefreshAction;
      /**
       * True while the track-info dialog (id 2) is open. It is saved so that a recreated screen
       * refills the dialog, and onCreate then loads the cached playlist instead of a fresh one.
       */
      boolean showingTrackInfo;

      private SeekBar seekBar;
      private TextView currentTimeView;
      private TextView totalTimeView;
      private TextView trackTitleView;
      private ImageButton playButton;
      private ImageButton pauseButton;

      private MenuItem refreshMenuItem;

      /**
       * The background lookup started by onPrepareDialog for dialog 3. Cancelling the progress
       * dialog or destroying the screen cancels it, and showTrackInfo clears it when the result
       * arrives.
       */
      InfoTask infoTask;
      private View trackInfoView;

      private AudioCacheApi cacheServiceHandle;
      /**
       * The item whose details are being fetched. It is set before showDialog(3) because
       * onPrepareDialog reads it to start the lookup, and it is saved as a Parcelable so that a
       * recreated screen can resume.
       */
      AudioItem gettingTrackInfoItem;
      /**
       * Compared with stream URIs and returned html by isNewHtml. Being volatile, a write from one
       * thread is seen by reads on any other.
       */
      volatile String lastBadHtml;
      /**
       * The list this screen shows. Once onServiceConnected adopts the service's copy, it can be
       * the same object that AudioService plays.
       */
      private Playlist playlist;

      /**
       * Row index from the "AutoPlayTrack" launch extra, or -1. The first of onServiceConnected
       * and refreshPlaylistView to see it with the service present consumes it and sets it back to
       * -1.
       */
      private int autoPlayTrack = -1;
      private int displayRotation = -1;
      /**
       * Vertical scroll of the description in dialog 2. onSaveInstanceState captures it and
       * onPrepareDialog scrolls back to it.
       */
      int trackInfoScrollY;
      /**
       * trackInfoTitle through trackInfoDescription hold the texts shown by dialog 2.
       * showTrackInfo fills them, onPrepareDialog reads them, and they go through the saved state.
       */
      String trackInfoTitle;
      String trackInfoAlbum;
      String trackInfoArtist;
      String trackInfoYear;
      String trackInfoShoutcast;
      String trackInfoDescription;

      /**
       * Started by the cache service connection and cancelled in onStop. It reconciles each row's
       * cache record with the files on disk and the player's state.
       */
      private CacheSyncTask cacheSyncTask;

      // Posts work to the UI thread
      private final Handler handler = new Handler();

      protected RecyclerView recyclerView;
      protected LinearLayoutManager layoutManager;

      /**
       * Routes control-button clicks by view id. Play hands this playlist to the service and
       * starts it at the current index. Prev and next go through the service only when it holds
       * this list, and otherwise move only the local selection. Shuffle toggles between two modes,
       * and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. Each service command is a
       * startService intent built from the action names that the bound service reports.
       */
      @Override
      public void onClick(final View view)
      {
            if (view != null)
            {
                  final int id = view.getId();

                  if (id == R.id.play)
                  {
                        if (audioService != null)
                        {
                              // The service is given this screen's list first, so the index sent
                              // below refers to these rows and not to whatever the service played
                              // before.
                              audioService.setPlaylist(playlist);
                              // Reset to 0 before every play request and playlist hand-over in
                              // this class.
                              audioService.startPosition = 0;

                              final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                              // The playlist's current index, or 0 when no playlist exists yet.
                              // For example, after tapping next twice from row 0 without playing,
                              // this sends 2.
                              intent.putExtra("com.valleza.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                              intent.putExtra("com.valleza.extra.PLAYER_TYPE", 0);
                              startService(intent);

                              getAnalyticsEventName();

                              getActivityTitleForAnalytics();
                        }
                  }
                  else
                  if (id == R.id.pause)
                  {
                        if (audioService != null)
                        {
                              startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                  }
                  else if (id == R.id.stop)
                  {
                        if (audioService != null)
                        {
                              startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                  }
                  else if (id == R.id.prev)
                  {
                        // The check also ensures that audioService is non-null for the getClass
                        // call below. When the service holds a different list, the service is left
                        // alone.
                        if (isPlayingCurrentPlaylist())
                        {
                              startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        }
                        else
                        {
                              if (playlist != null)
                              {
                                    // Only the selection moves. Nothing reaches the service, so a
                                    // different list keeps playing, and notifyDataSetChanged
                                    // redraws the highlighted row.
                                    playlist.previous();

                                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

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
                  else if (id == R.id.next)
                  {
                        if (isPlayingCurrentPlaylist())
                        {
                              startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        }
                        else
                        {
                              if (playlist != null)
                              {
                                    playlist.next(Playlist.AdvanceReason.MANUAL);

                                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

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
                  else if (id == R.id.indicator_shuffle)
                  {
                        // The effective mode reads the saved preference first, so the toggle flips
                        // what the user last chose even before the playlist exists.
                        final Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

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
                        final Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();

                        // The three cases form a cycle. Each case also saves the new mode and
                        // shows its toast through setRepeatMode.
                        switch (repeatMode)
                        {
                              case OFF:
                                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                                    break;

                              case ONE_TRACK:
                                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                                    break;

                              case ALL_TRACKS:
                                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                                    break;

                              default:
                                    break;
                        }
                  }
            }
      }

      /**
       * Tints the control views. A color of -1 means that the toolbar theme's foreground is used,
       * and when that theme attribute resolves to 0 the previous activeColor stays. Play, pause,
       * prev, next, the title and both time texts get activeColor. The shuffle and repeat
       * indicators start with inactiveColor, which updateShuffleIndicator and
       * updateRepeatIndicator later replace for the "on" states.
       */
      private void applyThemeColors(final int color)
      {
            if (color == -1)
            {
                  final int toolbarTheme = ThemeUtils.getStyleResource(this, R.attr.toolbar_theme);

                  if (toolbarTheme != 0)
                  {
                        activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                  }
            }
            else
            {
                  activeColor = color;
            }

            // Starts equal to the active tint, so with no toolbar theme the on and off indicator
            // states look the same.
            inactiveColor = activeColor;

            // Looked up again because the first lookup happens only in the -1 branch. A swatch
            // color from onToolbarSwatchReady still needs the theme for the inactive variant.
            final int toolbarTheme = ThemeUtils.getStyleResource(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0)
            {
                  inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
            }

            ImageView imageView = (ImageView)findViewById(R.id.play);
            if (imageView != null)
            {
                  imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }

            imageView = (ImageView)findViewById(R.id.pause);
            if (imageView != null)
            {
                  imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }

            TextView textView = (TextView)findViewById(R.id.track_title);
            if (textView != null)
            {
                  textView.setTextColor(activeColor);
            }

            textView = (TextView)findViewById(R.id.time_current);
            if (textView != null)
            {
                  textView.setTextColor(activeColor);
            }

            imageView = (ImageView)findViewById(R.id.prev);
            if (imageView != null)
            {
                  imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }

            imageView = (ImageView)findViewById(R.id.next);
            if (imageView != null)
            {
                  imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }

            imageView = (ImageView)findViewById(R.id.indicator_shuffle);
            if (imageView != null)
            {
                  imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }

            imageView = (ImageView)findViewById(R.id.indicator_repeat);
            if (imageView != null)
            {
                  imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }

            textView = (TextView)findViewById(R.id.time_total);
            if (textView != null)
            {
                  textView.setTextColor(activeColor);
            }
      }

      /**
       * Repeat and shuffle modes live in this named preferences file. The list scroll and player
       * state use the per-activity getPreferences file instead.
       */
      private SharedPreferences getAudioPrefs()
      {
            return getSharedPreferences("com.valleza.AudioActivity", Context.MODE_PRIVATE);
      }

      /**
       * The saved preference wins. Because getSavedRepeatMode reads with a default of OFF, it
       * returns non-null whenever the preferences object exists, so the playlist, service and OFF
       * fallbacks are reached only when getSharedPreferences returns null.
       */
      private Playlist.RepeatMode getEffectiveRepeatMode()
      {
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();

            if (repeatMode == null)
            {
                  if (playlist != null)
                  {
                        repeatMode = playlist.repeatMode;
                  }
                  else if (audioService != null)
                  {
                        repeatMode = audioService.getRepeatMode();
                  }
                  else
                  {
                        repeatMode = Playlist.RepeatMode.OFF;
                  }
            }

            return repeatMode;
      }

      /**
       * Resolved like the repeat mode. The saved value defaults to SEQUENTIAL, so the playlist and
       * service values are reached only without a preferences object.
       */
      private Playlist.ShuffleMode getEffectiveShuffleMode()
      {
            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

            if (shuffleMode == null)
            {
                  if (playlist != null)
                  {
                        shuffleMode = playlist.shuffleMode;
                  }
                  else if (audioService != null)
                  {
                        shuffleMode = audioService.getShuffleMode();
                  }
                  else
                  {
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                  }
            }

            return shuffleMode;
      }

      /**
       * Builds the "listening to" text for one item. The title comes first, then a bracket with
       * any of artist, album and year joined by commas, then the URI for remote items. For
       * example, title "Song", artist "A", no album, year "1999" and a remote URI u give "Song (A,
       * 1999) u", wrapped by the listening_to string. With no title, the bare URI is used, even
       * for local items.
       */
      private String formatNowPlaying(final AudioItem item)
      {
            String text = "";

            if (item != null)
            {
                  String summary = item.title;
                  if ((summary != null) && (summary.length() > 0))
                  {
                        String artist = item.artist;
                        String album = item.album;
                        String year = item.year;

                        // Empty strings count as missing, so a track with artist "" and album "B"
                        // gives "(B)" rather than "(, B)".
                        final boolean hasArtist = (artist != null) && (artist.length() > 0);
                        final boolean hasAlbum = (album != null) && (album.length() > 0);
                        final boolean hasYear = (year != null) && (year.length() > 0);

                        if (hasArtist || hasAlbum || hasYear)
                        {
                              summary += " (";

                              if (hasArtist)
                              {
                                    summary += artist;
                                    if (hasAlbum)
                                    {
                                          summary += ", " + album;
                                    }
                                    if (hasYear)
                                    {
                                          summary += ", " + year;
                                    }
                              }
                              else if (hasAlbum)
                              {
                                    summary += album;
                                    if (hasYear)
                                    {
                                          summary += ", " + year;
                                    }
                              }
                              else if (hasYear)
                              {
                                    summary += year;
                              }

                              summary += ")";
                        }

                        // Only remote items get their URI appended, so that a shared message
                        // points at something reachable.
                        if (item.isRemote())
                        {
                              if (summary.length() > 0)
                              {
                                    summary += " ";
                              }

                              summary += item.uri;
                        }

                        text = summary;
                  }
                  else
                  {
                        // Without a title, the URI alone is used. With neither, the text is empty.
                        String uri = item.uri;
                        if ((uri != null) && (uri.length() > 0))
                        {
                              text = item.uri;
                        }
                  }
            }

            // An empty text stays empty, so that the caller falls back to the app's name.
            return (text.length() > 0) ? getString(R.string.listening_to, text) : text;
      }

      /**
       * Lower-cases the activity type, so the result is "audio_event".
       */
      private static String getAnalyticsEventName()
      {
            return ("Audio".toLowerCase() + "_event");
      }

      /**
       * Maps a sound type to its label for error messages. Only the ringtone, notification and
       * alarm types are valid, matching the values that setItemAsSound receives.
       */
      private String getSoundTypeLabel(int type)
      {
            int labelResId;

            switch (type)
            {
                  case RingtoneManager.TYPE_NOTIFICATION:
                        labelResId = R.string.notification_sound;
                        break;

                  case RingtoneManager.TYPE_ALARM:
                        labelResId = R.string.alarm_sound;
                        break;

                  case RingtoneManager.TYPE_RINGTONE:
                        labelResId = R.string.ringtone;
                        break;

                  default:
                        // Any other type is a programming error and throws. Callers only pass these
                        // three.
                        throw new IllegalArgumentException("Invalid type: " + type);
            }

            return getString(labelResId);
      }

      /**
       * Reads the mode that saveRepeatMode stored by enum name. valueOf throws
       * IllegalArgumentException if the stored string is not a RepeatMode constant, and the OFF
       * default covers a first run.
       */
      private Playlist.RepeatMode getSavedRepeatMode()
      {
            Playlist.RepeatMode repeatMode = null;

            final SharedPreferences prefs = getAudioPrefs();
            if (prefs != null)
            {
                  final String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
                  repeatMode = Playlist.RepeatMode.valueOf(value);
            }

            return repeatMode;
      }

      /**
       * Reads the mode that saveShuffleMode stored under "PLAYLIST_MODE". The SEQUENTIAL default
       * covers a first run, and valueOf throws on a name that is not a ShuffleMode constant.
       */
      private Playlist.ShuffleMode getSavedShuffleMode()
      {
            Playlist.ShuffleMode shuffleMode = null;

            final SharedPreferences prefs = getAudioPrefs();
            if (prefs != null)
            {
                  final String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
                  shuffleMode = Playlist.ShuffleMode.valueOf(value);
            }

            return shuffleMode;
      }

      /**
       * Scrolls to the row that saveListState recorded as first fully visible. A missing value
       * gives 0, the top. The adapter must be set before this call, which refreshPlaylistView
       * does.
       */
      private void restoreListScroll()
      {
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                  final int index = prefs.getInt("listIndex", 0);

                  if (layoutManager != null)
                  {
                        layoutManager.scrollToPosition(index);
                  }
            }
      }

      /**
       * Before Android M (API 23), system settings need no runtime grant, so the method reports
       * true. From M on, Settings.System.canWrite gives the current grant.
       */
      private boolean canWriteSettings()
      {
            boolean canWriteSettings = true;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                  canWriteSettings = Settings.System.canWrite(this);
            }

            return canWriteSettings;
      }

      /**
       * Builds an empty template playlist with the effective modes and this class as owner, and
       * makes it the manager's current playlist. It then asks the manager service to fill it from
       * the four track arrays and save it to the JSON file. The reply arrives in
       * PlaylistManagerReceiver as PLAYLIST_EXPANDED or ERROR, and either one stops the refresh
       * animation started here.
       */
      private void expandPlaylist()
      {
            final Intent intent = new Intent("com.valleza.Audio573637.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio573637_PlaylistManager.class);

            Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);

            // The same name that onCreate gives a resource-built list, so isSamePlaylist can match
            // an expanded list against one the service already plays.
            playlistBuilder.name = ("Audio573637/playlist_1013661_796455_573637");
            playlistBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
            playlistBuilder.shuffleMode = getEffectiveShuffleMode();
            playlistBuilder.repeatMode = getEffectiveRepeatMode();
            playlistBuilder.ownerClassName = getClass().getName();

            // The manager's static current playlist is what the PLAYLIST_EXPANDED handler reads
            // back with getCurrentPlaylist.
            Audio573637_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

            // Specify the array resources containing the tracks to use
            intent.putExtra("com.valleza.PlaylistManager.extra.FILES_RES_ID", R.array.Audio573637_track_files);
            intent.putExtra("com.valleza.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio573637_track_titles);
            intent.putExtra("com.valleza.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio573637_track_descriptions);
            intent.putExtra("com.valleza.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio573637_track_types);
            intent.putExtra("com.valleza.PlaylistManager.extra.FILENAME", "Audio573637_playlist.json");
            // Saving right after expanding lets the next onCreate load the file with loadPlaylist
            // instead of expanding again.
            intent.putExtra("com.valleza.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

            startService(intent);

            // If the options menu is not created yet, the animation is deferred through
            // startProgressOnReady.
            startRefreshAnimation();
      }

      private static boolean isExternalStorageMounted()
      {
            // Sound files go on external storage, so setItemAsSound refuses when the state is
            // anything but MEDIA_MOUNTED.
            return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
      }

      /**
       * Reports true when no TelephonyManager is returned, and false only when the device reports
       * PHONE_TYPE_NONE. Without telephony, the ringtone entry is hidden from the menu and
       * ringtone requests show a toast.
       */
      private boolean hasTelephony()
      {
            boolean result = true;

            final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            if ((telephonyManager != null) && (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE))
            {
                  result = false;
            }

            return result;
      }

      /**
       * The context menu encodes the action in the group id and the list row in the item id, as
       * onCreateTrackMenu adds them. An item id of -1 goes to the superclass. Every group handled
       * here returns true, even when a disabled flag or missing playlist means nothing happens,
       * and unknown groups fall through to the superclass.
       */
      @Override
      public boolean onContextItemSelected(final MenuItem item)
      {
            final int position = item.getItemId();

            if (position == -1)
            {
                  return super.onContextItemSelected(item);
            }

            final int groupId = item.getGroupId();

            switch (groupId)
            {
                  // Groups 1 to 3 share one flow. Without the write-settings grant, the user is
                  // sent to the system settings screen first and onActivityResult continues. With
                  // it, the storage permission is checked and the item is set.
                  case 1:
                        if (ringtoneMenuEnabled)
                        {
                              if (canWriteSettings())
                              {
                                    requestStoragePermissionThenSet(1, position);
                              }
                              else
                              {
                                    requestWriteSettingsThenSet(1, position);
                              }
                        }
                        break;

                  case 2:
                        if (notificationMenuEnabled)
                        {
                              if (canWriteSettings())
                              {
                                    requestStoragePermissionThenSet(2, position);
                              }
                              else
                              {
                                    requestWriteSettingsThenSet(2, position);
                              }
                        }
                        break;

                  case 3:
                        if (alarmMenuEnabled)
                        {
                              if (canWriteSettings())
                              {
                                    requestStoragePermissionThenSet(3, position);
                              }
                              else
                              {
                                    requestWriteSettingsThenSet(3, position);
                              }
                        }
                        break;

                  case 4:
                        if (shareMenuEnabled)
                        {
                              Intent shareIntent = null;

                              String shareMessage = "";

                              if (playlist != null)
                              {
                                    // The row index from the item id is looked up in the current
                                    // playlist. A stale menu on a replaced list can give null,
                                    // which shows the toast below.
                                    final AudioItem audioItem = playlist.getItem(position);

                                    if (audioItem != null)
                                    {
                                          shareMessage = formatNowPlaying(audioItem);

                                          // An item with neither title nor URI formats to an empty
                                          // string, so the app's name is shared instead.
                                          if (shareMessage.length() == 0)
                                          {
                                                shareMessage = getString(R.string.listening_to, AppLabel.getLabel(this, appLabelId));
                                          }

                                          // Create the intent for sharing text
                                          shareIntent = new Intent(Intent.ACTION_SEND);
                                          shareIntent.setType("text/plain");
                                          shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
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

                  case 6:
                        if (playlist != null)
                        {
                              final AudioItem audioItem = playlist.getItem(position);

                              if (audioItem != null)
                              {
                                    // Stored before showDialog(3), because onPrepareDialog for the
                                    // progress dialog reads this field to start the lookup.
                                    gettingTrackInfoItem = audioItem;
                                    showDialog(3);
                              }
                        }
                        break;

                  case 12:
                        if (playlist != null)
                        {
                              final AudioItem audioItem = playlist.getItem(position);

                              // Only downloadable items that are not live streams can be cached.
                              // Other rows ignore the request.
                              if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                              {
                                    // When the cache service is not bound, the request goes as an
                                    // intent, so the service can start and queue the download
                                    // without a binding.
                                    if (cacheService == null)
                                    {
                                          final Intent intent = new Intent("com.valleza.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                          intent.putExtra("com.valleza.extra.FROM_URI", audioItem.uri);

                                          // No need to start playing since we're queueing
                                          intent.putExtra("com.valleza.extra.AUTOPLAY", false);

                                          startService(intent);
                                    }
                                    else
                                    {
                                          // Download and save it in the cache
                                          cacheService.downloadFile(audioItem.uri);
                                    }
                              }
                        }
                        break;

                  case 13:
                        // Cancelling needs the bound service. When it is not bound, this entry
                        // does nothing.
                        if ((playlist != null) && (cacheService != null))
                        {
                              final AudioItem audioItem = playlist.getItem(position);

                              if (audioItem != null)
                              {
                                    cacheService.cancelDownload(audioItem.uri);
                              }
                        }
                        break;

                  case 19:
                        if (playlist != null)
                        {
                              final AudioItem audioItem = playlist.getItem(position);

                              if (audioItem != null)
                              {
                                    // Same bound-or-intent choice as queueing. The DELETE intent
                                    // carries the URI to remove.
                                    if (cacheService == null)
                                    {
                                          final Intent intent = new Intent("com.valleza.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                          intent.putExtra("com.valleza.extra.FROM_URI", audioItem.uri);
                                          startService(intent);
                                    }
                                    else
                                    {
                                          // Remove it from the cache
                                          cacheService.deleteCachedFile(audioItem.uri);
                                    }
                              }
                        }
                        break;

                  // Download-then-play. A pending PLAY intent for this row and playlist goes to
                  // the cache service, which sends it when the download finishes. The play intent
                  // also carries a pending LOAD intent for the saved JSON file and the manager's
                  // action prefix.
                  case 11:
                        if (playlist != null)
                        {
                              final AudioItem audioItem = playlist.getItem(position);

                              if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                              {
                                    // Fresh request codes from NotificationIds keep each pending
                                    // intent separate. PendingIntent.getService hands back one
                                    // token for equal intents with the same request code, so
                                    // reusing a code would make later downloads fire an earlier
                                    // row's play intent.
                                    final int requestCode = NotificationIds.next();

                                    // currentPlaylist is a copy of the field known to be non-null
                                    // here, so the null check below always passes for it.
                                    final Playlist currentPlaylist = playlist;
                                    final String trackTitle = audioItem.title;

                                    final Intent playIntent = new Intent("com.valleza.audio.action.PLAY", null, this, AudioService.class);
                                    playIntent.putExtra("com.valleza.extra.TRACK_INDEX", position);
                                    playIntent.putExtra("com.valleza.extra.PLAYER_TYPE", 0);

                                    if (currentPlaylist != null)
                                    {
                                          playIntent.putExtra("com.valleza.extra.PLAYLIST_ID", currentPlaylist.id);
                                    }

                                    playIntent.putExtra("com.valleza.extra.PLAYLIST_MANAGER_PREFIX", Audio573637_PlaylistManager.getActionPrefix());

                                    // The title extra is added only for non-empty titles.
                                    if ((trackTitle != null) && (!trackTitle.isEmpty()))
                                    {
                                          playIntent.putExtra("com.valleza.extra.TITLE", trackTitle);
                                    }

                                    final Intent intent = Audio573637_PlaylistManager.createLoadIntent(this, "Audio573637_playlist.json");
                                    playIntent.putExtra("com.valleza.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.next(), intent, 0));

                                    final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                                    // PendingIntent.getService with flags 0 returns a token rather
                                    // than null in normal use. The branch below toasts if it is
                                    // null.
                                    if (pendingIntent != null)
                                    {
                                          if (cacheService != null)
                                          {
                                                cacheService.download(audioItem.uri, false, true, pendingIntent);
                                          }
                                          else
                                          {
                                                // This route will play it as soon as it's downloaded
                                                final Intent downloadIntent = new Intent("com.valleza.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                                downloadIntent.putExtra("com.valleza.extra.FROM_URI", audioItem.uri);
                                                downloadIntent.putExtra("com.valleza.extra.AUTOPLAY", true);
                                                downloadIntent.putExtra("com.valleza.extra.AUTOPLAY_INTENT", pendingIntent);
                                                startService(downloadIntent);
                                          }

                                          getAnalyticsEventName();
                                          getActivityTitleForAnalytics();
                                    }
                                    else
                                    {
                                          Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                              }
                        }
                        break;

                  // Groups 14 and 15 both start the row through playTrack.
                  case 14:
                  case 15:
                        playTrack(position);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        break;

                  case 16:
                        // Pause and stop (groups 16 and 17) act only when the row is the service's
                        // current track of this same playlist. Picking them on any other row does
                        // nothing.
                        if ((audioService != null) && (playlist != null))
                        {
                              final boolean atCurrentPosition = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                              if (atCurrentPosition)
                              {
                                    audioService.startPosition = 0;
                                    // setAutoResume(false) comes before the command, as in the
                                    // other places that change playback on purpose.
                                    audioService.setAutoResume(false);

                                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                              }
                        }
                        break;

                  case 17:
                        if ((audioService != null) && (playlist != null))
                        {
                              final boolean atCurrentPosition = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                              if (atCurrentPosition)
                              {
                                    audioService.startPosition = 0;
                                    audioService.setAutoResume(false);

                                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                              }
                        }
                        break;

                  // Rewinds a row. For the row now playing in this list, the player seeks to 0 and
                  // the stored position is cleared. For any other row, only the cache's stored
                  // position is cleared. Both need the list and service present, and the rows are
                  // redrawn only when something changed.
                  case 18:
                        if ((audioService != null) && (playlist != null))
                        {
                              boolean refreshAdapter = false;
                              final boolean atCurrentPosition = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                              if (atCurrentPosition)
                              {
                                    audioService.startPosition = 0;
                                    audioService.setAutoResume(false);

                                    audioService.seekTo(0);

                                    if (cacheService != null)
                                    {
                                          // getItemKey gives the key under which the cache stores
                                          // playback positions for this row.
                                          cacheService.setPlaybackPosition(playlist.getItemKey(position), 0);
                                    }

                                    refreshAdapter = true;
                              }
                              else if (cacheService != null)
                              {
                                    cacheService.setPlaybackPosition(playlist.getItemKey(position), 0);
                                    refreshAdapter = true;
                              }

                              if (refreshAdapter)
                              {
                                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                    if (adapter != null)
                                    {
                                          adapter.notifyDataSetChanged();
                                    }
                              }
                        }
                        break;

                  default:
                        return super.onContextItemSelected(item);
            }

            return true;
      }

      @Override
      public void onBackPressed()
      {
            super.onBackPressed();
      }

      /**
       * Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is being removed,
       * are ignored.
       */
      @Override
      public void onItemClick(final int position)
      {
            if (position >= 0)
            {
                  playTrack(position);

                  getAnalyticsEventName();

                  getActivityTitleForAnalytics();
            }
      }

      /**
       * Starts one row. The local current index moves first, and the item is read from the adapter
       * rather than the playlist. Without an item or a service, only the selection changes.
       * Otherwise the service gets this playlist, a PLAY intent with the row index, and a bind if
       * none exists yet.
       */
      private void playTrack(final int position)
      {
            if (playlist != null)
            {
                  playlist.setCurrentIndex(position);
            }

            final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

            final AudioItem audioItem = (adapter != null) ? adapter.getItem(position) : null;

            // Both are needed: the item proves the row exists in the adapter, and the service
            // supplies the action name and class for the intent.
            if ((audioItem != null) && (audioService != null))
            {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;

                  audioService.setAutoResume(false);

                  final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                  intent.putExtra("com.valleza.extra.TRACK_INDEX", position);
                  startService(intent);

                  // We have a new track so reset the title until we know differently
                  trackTitleView = null;

                  // The same PLAY intent serves as the bind intent. onServiceConnected then draws
                  // the controls, while a bound service gets an immediate redraw.
                  if (serviceBound == false)
                  {
                        serviceBindRequested = true;
                        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                  }
                  else
                  {
                        updateNowPlayingUi();
                  }
            }
      }

      /**
       * Exactly one of play and pause is visible. Pause shows only when the caller says playback
       * is running and the service holds this screen's playlist, so a different list playing shows
       * play here. The views are looked up lazily because onStop drops no references to them, but
       * they may be missing from the layout.
       */
      private void updatePlayPauseButtons(final boolean isPlaying)
      {
            boolean showPause = isPlaying && isPlayingCurrentPlaylist();

            if (playButton == null)
            {
                  playButton = (ImageButton)findViewById(R.id.play);
            }

            if (playButton != null)
            {
                  if (showPause)
                  {
                        playButton.setVisibility(View.GONE);
                  }
                  else
                  {
                        playButton.setVisibility(View.VISIBLE);
                  }
            }

            if (pauseButton == null)
            {
                  pauseButton = (ImageButton)findViewById(R.id.pause);
            }

            if (pauseButton != null)
            {
                  if (showPause)
                  {
                        pauseButton.setVisibility(View.VISIBLE);
                  }
                  else
                  {
                        pauseButton.setVisibility(View.GONE);
                  }
            }
      }

      /**
       * True whenever the service holds the same playlist, whether playing, paused or stopped. The
       * broadcast receiver uses it as the gate for every update.
       */
      private boolean isPlayingCurrentPlaylist()
      {
            return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
      }

      /**
       * True for any non-null value different from lastBadHtml, including when lastBadHtml is
       * still null.
       */
      private boolean isNewHtml(final String uri)
      {
            return ((uri != null) && (! uri.equals(lastBadHtml)));
      }

      /**
       * The inline track-info listeners' type; the tasks report to the Audio573637 helpers.
       */
      interface TrackInfoListener
      {
            void onTrackInfoCompleted(String html, StreamInfo streamInfo);
      }

      /**
       * Ends the pending track-info lookup, so that no later rotation starts it again.
       */
      void resetLastPlaylistItem()
      {
            infoTask = null;
            gettingTrackInfoItem = null;
      }

      /**
       * A URI counts as cached only when the cache service is bound and the file at its cache path
       * exists on disk. A null or empty URI gives false before any path is built.
       */
      private boolean isFileCached(final String uri)
      {
            return (cacheService != null) && (uri != null) && (uri.length() > 0) && new File(cacheService.getFilePath(uri)).exists();
      }

      /**
       * Asks the manager to load the saved JSON file. maxAge is in milliseconds, for example
       * 86400000 (24 × 60 × 60 × 1000) for a daily refresh. The reply arrives in
       * PlaylistManagerReceiver: PLAYLIST_LOADED installs the list and PLAYLIST_NOT_LOADED falls
       * back to expandPlaylist.
       */
      private void loadPlaylist(long maxAge)
      {
            final Intent intent = new Intent("com.valleza.Audio573637.PlaylistManager.action.LOAD", null, this, Audio573637_PlaylistManager.class);

            intent.putExtra("com.valleza.PlaylistManager.extra.FILENAME", "Audio573637_playlist.json");

            intent.putExtra("com.valleza.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

            startService(intent);
      }

      /**
       * Hands newPlaylist to the service while keeping track of what is already playing. If the
       * service holds a different playlist, it returns at once and the service keeps its list. If
       * it holds the same list in another object, the playing item's index is found in newPlaylist
       * and the playback state is copied. With no service list, newPlaylist is handed over
       * directly.
       */
      private void syncWithServicePlaylist(final Playlist newPlaylist)
      {
            if ((audioService != null) && (newPlaylist != null))
            {
                  final Playlist servicePlaylist = audioService.getPlaylist();

                  if (servicePlaylist != null)
                  {
                        Playlist.sync();

                        // Both receivers assign the playlist field before calling this, so this
                        // compares the service's list with newPlaylist itself.
                        if (!servicePlaylist.isIdenticalTo(playlist))
                        {
                              if (!servicePlaylist.isSamePlaylist(newPlaylist))
                              {
                                    return;
                              }

                              // The definitive answer on which track is playing comes from the current item
                              int currentIndex = servicePlaylist.getCurrentIndex();

                              // The service's index is trusted only when the item at that index is
                              // the one it is playing. For example, index 3 naming a different
                              // item than getCurrentItem means the lists differ in order, so
                              // newPlaylist is searched by item and then by URI.
                              if ((currentIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                              {
                                    final AudioItem currentItem = audioService.getCurrentItem();

                                    if (currentItem != null)
                                    {
                                          currentIndex = newPlaylist.indexOf(currentItem);

                                          // If it's still bad, try matching just the URI
                                          if (currentIndex == -1)
                                          {
                                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                                          }
                                    }
                                    else
                                    {
                                          currentIndex = -1;
                                    }
                              }

                              // A failed search leaves -1, which isValidIndex rejects, so
                              // newPlaylist keeps its own current index.
                              if (newPlaylist.isValidIndex(currentIndex))
                              {
                                    newPlaylist.setCurrentIndex(currentIndex);
                              }
                        }

                        // Copying the state lets the rows show playing or paused for the matched
                        // item before any state broadcast arrives.
                        newPlaylist.playbackState = audioService.getState();
                  }

                  // startPosition is reset to 0 after the new list is set, as in every other
                  // hand-over.
                  audioService.setPlaylist(newPlaylist);
                  audioService.startPosition = 0;
            }
      }

      /**
       * Puts the bar and the current-time text back to zero. It is used when playback stops.
       */
      private void resetSeekBar()
      {
            if (seekBar == null)
            {
                  seekBar = (SeekBar)findViewById(R.id.seekbar);
            }

            if (seekBar != null)
            {
                  seekBar.setProgress(0);
            }

            setCurrentTimeText("0:00");
      }

      /**
       * Moves the seek bar once a second while playing. It re-posts itself on the seek bar only
       * while isPlaying is true, so pausing or stopping ends the chain, and updateNowPlayingUi
       * starts it again. A position of -1 shows "0:00", and ProgressBar clamps a negative progress
       * to its minimum.
       */
      private Runnable progressUpdater = new Runnable()
      {
            @Override
            public void run()
            {
                  // Update progress
                  if (audioService != null)
                  {
                        if (seekBar != null)
                        {
                              final int position = audioService.getCurrentPosition();

                              if (position != -1)
                              {
                                    seekBar.setProgress(position);

                                    setCurrentTimeText(TimeFormat.format(position));
                              }
                              else
                              {
                                    seekBar.setProgress(position);
                                    setCurrentTimeText("0:00");
                              }

                              // Run again in one second while playing
                              if (audioService.isPlaying())
                              {
                                    seekBar.postDelayed(progressUpdater, 1000L);
                              }
                        }
                  }
            }
      };

      /**
       * Receives the bound AudioService. On connect, it draws the controls, starts the blink if
       * this list is paused, and reconciles playlists. A non-empty service copy of the same list
       * is adopted, so shuffle order and current index match playback. Otherwise this screen's
       * list is handed to the service. A pending auto-play track is then started once, and the
       * indicators are refreshed.
       */
      private ServiceConnection audioServiceConnection = new ServiceConnection()
      {
            @Override
            public void onServiceConnected(final ComponentName name, final IBinder binder)
            {
                  audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
                  serviceBound = true;

                  updateNowPlayingUi();

                  // If this is the current playlist and it's paused then start the blink animation
                  if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
                  {
                        if (blinkTimer != null)
                        {
                              blinkTimer.start();
                        }
                  }

                  if ((playlist != null) && (audioService != null))
                  {
                        final Playlist servicePlaylist = audioService.getPlaylist();

                        // An empty or missing service list counts as nothing to keep, so this
                        // screen's list replaces it.
                        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                        {
                              // When the service holds a different, non-empty playlist, neither
                              // side changes and that list keeps playing.
                              if (playlist.isSamePlaylist(servicePlaylist))
                              {
                                    // Use the service's copy of the playlist
                                    playlist = servicePlaylist;

                                    audioService.startPosition = 0;
                                    audioService.setAutoResume(false);

                                    final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

                                    if (adapter != null)
                                    {
                                          adapter.setPlaylist(servicePlaylist);
                                    }
                              }
                        }
                        else
                        {
                              // Give the playlist to the service
                              audioService.setPlaylist(playlist);

                              audioService.startPosition = 0;
                              audioService.setAutoResume(false);
                        }

                        // autoPlayTrack is consumed here, or by refreshPlaylistView, whichever
                        // first runs with both the playlist and the service present. Setting it to
                        // -1 stops the other one from starting it again.
                        if (autoPlayTrack >= 0)
                        {
                              playTrack(autoPlayTrack);
                              autoPlayTrack = -1;
                              pendingAutoPlay = false;
                        }
                        else if (pendingAutoPlay)
                        {
                              playTrack(0);
                              pendingAutoPlay = false;
                        }
                  }

                  updateShuffleIndicator(getEffectiveShuffleMode());
                  updateRepeatIndicator(getEffectiveRepeatMode());
            }

            @Override
            public void onServiceDisconnected(final ComponentName name)
            {
                  // Only the flag changes here.
                  serviceBound = false;
            }
      };

      /**
       * Receives the bound AudioCacheService. The service is pointed at the shared
       * "audio_cache.dat" key, mergeAndDelete is called with this screen's own cache file name,
       * and a CacheSyncTask starts. The task reads cacheService, so it cannot start before this
       * point.
       */
      private ServiceConnection cacheServiceConnection = new ServiceConnection()
      {
            @Override
            public void onServiceConnected(final ComponentName name, final IBinder binder)
            {
                  cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
                  cacheBound = true;

                  cacheService.setCurrentKey("audio_cache.dat");

                  cacheService.mergeAndDelete("Audio573637_cache.dat");

                  cacheSyncTask = new CacheSyncTask();
                  cacheSyncTask.owner = Audio573637.this;
                  cacheSyncTask.execute();
            }

            @Override
            public void onServiceDisconnected(final ComponentName name)
            {
                  cacheBound = false;
                  cacheServiceHandle = null;
            }
      };

      /**
       * Handles replies from the playlist manager. LOADED and EXPANDED both install the manager's
       * current playlist with the window's own repeat and shuffle modes, sync it with the service
       * and redraw. LOADED also saves it back and refreshes the now-playing controls and blink,
       * while EXPANDED stops the refresh animation. NOT_LOADED falls back to expanding, and an
       * ERROR carrying an expanding failure or cancel stops the animation.
       */
      public class PlaylistManagerReceiver extends BroadcastReceiver
      {
            @Override
            public void onReceive(final Context context, final Intent intent)
            {
                  final String action = intent.getAction();

                  if ("com.valleza.Audio573637.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
                  {
                        // Computed before the field is replaced, so it compares the service with
                        // the previous list. It is also true when the service has no list, so that
                        // the new one is handed over.
                        boolean playingServiceList = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));

                        final Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                        final Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                        Playlist currentPlaylist = Audio573637_PlaylistManager.getCurrentPlaylist();

                        if (currentPlaylist != null)
                        {
                              // Keep the repeat mode and shuffle mode of the current window
                              playlist = currentPlaylist;
                              // The loaded file's modes give way to the saved preferences.
                              playlist.repeatMode = repeatMode;
                              playlist.shuffleMode = shuffleMode;

                              syncWithServicePlaylist(playlist);
                              refreshPlaylistView();

                              updateShuffleIndicator(getEffectiveShuffleMode());
                              updateRepeatIndicator(getEffectiveRepeatMode());

                              // Writes the list back with these modes through the manager's SAVE
                              // action.
                              savePlaylist();

                              if (playingServiceList)
                              {
                                    // playingServiceList being true ensures audioService is
                                    // non-null here.
                                    audioService.setPlaylist(playlist);
                                    audioService.startPosition = 0;
                              }

                              updateNowPlayingUi();

                              if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
                              {
                                    if (blinkTimer != null)
                                    {
                                          blinkTimer.start();
                                    }
                              }
                        }
                  }
                  else if ("com.valleza.Audio573637.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                  {
                        // No saved file could be loaded, so the list is built again from the
                        // resources.
                        expandPlaylist();
                  }
                  else if ("com.valleza.Audio573637.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
                  {
                        boolean playingServiceList = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));

                        final Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                        final Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                        Playlist currentPlaylist = Audio573637_PlaylistManager.getCurrentPlaylist();

                        if (currentPlaylist != null)
                        {
                              // Keep the repeat mode and shuffle mode of the current window
                              playlist = currentPlaylist;
                              playlist.repeatMode = repeatMode;
                              playlist.shuffleMode = shuffleMode;

                              syncWithServicePlaylist(playlist);
                              refreshPlaylistView();

                              updateShuffleIndicator(getEffectiveShuffleMode());
                              updateRepeatIndicator(getEffectiveRepeatMode());

                              if (playingServiceList)
                              {
                                    audioService.setPlaylist(playlist);
                                    audioService.startPosition = 0;
                              }
                        }

                        // Runs even when the manager returned no playlist, so the spinner never
                        // outlives the expand request.
                        stopRefreshAnimation();
                  }
                  else if (!"com.valleza.Audio573637.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                        && "com.valleza.Audio573637.PlaylistManager.broadcast.ERROR".equals(action))
                  {
                        final String playlistStatus = intent.getStringExtra("com.valleza.PlaylistManager.extra.STATUS");

                        if (playlistStatus != null)
                        {
                              // valueOf throws if the status string is not a PlaylistStatus name.
                              // Only ERROR_EXPANDING and CANCELLED_EXPANDING change anything here.
                              switch (PlaylistStatus.valueOf(playlistStatus))
                              {
                                    case CANCELLED_EXPANDING:
                                    case ERROR_EXPANDING:
                                          stopRefreshAnimation();
                                          break;

                                    default:
                                          break;
                              }
                        }
                  }
            }
      }

      public class AudioCacheServiceReceiver extends BroadcastReceiver
      {
            @Override
            public void onReceive(Context context, Intent intent)
            {
            }
      }

      /**
       * Mirrors AudioService broadcasts into the controls. Every action is ignored unless the
       * service holds this screen's playlist. STATE_CHANGED updates the buttons, blink and seek
       * bar and then redraws every row. POSITION_CHANGED moves the bar, NOW_PLAYING_TEXT_CHANGED
       * sets the title, and ERROR shows the message in the title.
       */
      public class AudioServiceReceiver extends BroadcastReceiver
      {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                  final String action = intent.getAction();

                  // All notifications are ignored unless the service is playing our current playlist
                  if (!isPlayingCurrentPlaylist())
                  {
                        return;
                  }

                  if ("com.valleza.broadcast.STATE_CHANGED".equals(action))
                  {
                        final String playbackState = intent.getStringExtra("com.valleza.extra.STATE");
                        intent.getIntExtra("com.valleza.extra.PLAYER_TYPE", 0);

                        // The STATE extra must name a PlaybackState constant. Enum.valueOf throws
                        // on a null or unknown name.
                        switch (AudioService.PlaybackState.valueOf(playbackState))
                        {
                              case Preparing:
                                    if (audioService != null)
                                    {
                                          // Preparing shows the pause button already, so a tap
                                          // during buffering can pause.
                                          setTrackTitle(audioService.getNowPlayingText());
                                    }
                                    updatePlayPauseButtons(true);
                                    resetBlink();

                                    if (seekBar != null)
                                    {
                                          seekBar.setProgress(0);
                                    }
                                    setCurrentTimeText("0:00");
                                    break;

                              case Stopped:
                                    resetSeekBar();

                                    updatePlayPauseButtons(false);
                                    resetBlink();

                                    // The Stopped case blanks any title except the no_track text.
                                    // For example, "Listening to Song" becomes "" while "No track"
                                    // stays.
                                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                                    {
                                          setTrackTitle("");
                                    }
                                    break;

                              case Playing:
                                    updateNowPlayingUi();

                                    updatePlayPauseButtons(true);
                                    resetBlink();
                                    break;

                              // Paused shows the play button and starts blinking the current time.
                              // Playing and Preparing stop the blink through resetBlink.
                              case Paused:
                                    updatePlayPauseButtons(false);

                                    if (blinkTimer != null)
                                    {
                                          blinkTimer.start();
                                    }
                                    break;

                              default:
                                    break;
                        }

                        // Every state change redraws all rows so that the highlighted row and its
                        // state icon follow the service.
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
                              // The position comes from the broadcast rather than from the
                              // service, so the bar moves even between progressUpdater ticks.
                              final int position = intent.getIntExtra("com.valleza.extra.SEEK_POSITION", 0);

                              seekBar.setProgress(position);

                              setCurrentTimeText(TimeFormat.format(position));
                        }
                  }
                  else if ("com.valleza.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                  {
                        String nowPlayingText = intent.getStringExtra("com.valleza.extra.NOW_PLAYING_TEXT");

                        // An empty text means nothing is loaded, so the no_track string is shown.
                        if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                        {
                              nowPlayingText = getString(R.string.no_track);
                        }
                        else if (audioService != null)
                        {
                              // Once a stop has blanked the title, later text changes stay blank
                              // while the service remains stopped. For example, statusText "" is
                              // not no_track, so the incoming text becomes "".
                              if ((audioService.getState() == AudioService.PlaybackState.Stopped) && ((statusText != null) && !statusText.equals(getString(R.string.no_track))))
                              {
                                    nowPlayingText = "";
                              }
                        }

                        setTrackTitle(nowPlayingText);
                  }
                  else if (!"com.valleza.broadcast.TRACK_CHANGED".equals(action)
                        && "com.valleza.broadcast.ERROR".equals(action))
                  {
                        final String message = intent.getStringExtra("com.valleza.extra.ERROR_MESSAGE");

                        if (message != null)
                        {
                              setTrackTitle(message);
                        }
                  }
            }
      }

      public class SetRingtoneReceiver extends BroadcastReceiver
      {
            @Override
            public void onReceive(final Context context, final Intent intent)
            {
                  final String action = intent.getAction();

                  if (!"com.valleza.SetRingtoneService.RINGTONE_SET".equals(action))
                  {
                        "com.valleza.SetRingtoneService.ERROR".equals(action);
                  }
            }
      }

      /**
       * Records the text first, so the saved state keeps it even when the view is missing. The
       * view is looked up lazily because playTrack and onStop drop the cached reference.
       */
      private void setTrackTitle(final String title)
      {
            statusText = title;

            if (trackTitleView == null)
            {
                  trackTitleView = (TextView)findViewById(R.id.track_title);
            }

            if (trackTitleView != null)
            {
                  trackTitleView.setText(title);
            }
      }

      /**
       * Looks the view up on first use and keeps it. Blinking and the ticker reuse the reference.
       */
      private void setCurrentTimeText(final String text)
      {
            if (currentTimeView == null)
            {
                  currentTimeView = (TextView)findViewById(R.id.time_current);
            }

            if (currentTimeView != null)
            {
                  currentTimeView.setText(text);
            }
      }

      private void setTotalTimeText(final String text)
      {
            if (totalTimeView == null)
            {
                  totalTimeView = (TextView)findViewById(R.id.time_total);
            }

            if (totalTimeView != null)
            {
                  totalTimeView.setText(text);
            }
      }

      /**
       * Stops the blink only when the time view has been found. Making the view visible ensures
       * that a stop in the middle of a blink does not leave the time hidden.
       */
      private void resetBlink()
      {
            if ((blinkTimer != null) && (currentTimeView != null))
            {
                  blinkTimer.stop();
                  currentTimeView.setVisibility(View.VISIBLE);
            }
      }

      /**
       * Redraws the whole control strip from the service. It looks the seek bar up again each
       * time, since onStop drops it. When the service holds this list, it enables scrubbing, sets
       * the max to the duration once prepared, fills both times and the title, and restarts the
       * ticker while playing. Otherwise every control is reset to idle and the rows are redrawn.
       */
      private void updateNowPlayingUi()
      {
            seekBar = (SeekBar)findViewById(R.id.seekbar);

            if (seekBar != null)
            {
                  if ((audioService != null) && (isPlayingCurrentPlaylist() == true))
                  {
                        seekBar.setEnabled(true);

                        // Until the player is prepared, the duration is unknown, so only the
                        // progress is zeroed and the max is left as it was.
                        if (audioService.isPrepared())
                        {
                              seekBar.setMax(audioService.getDuration());

                              // The title is refreshed only when the view reference was dropped,
                              // nothing has been shown yet, or no_track is showing. An error
                              // message that the receiver set therefore stays.
                              if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))))
                              {
                                    final String title = audioService.getNowPlayingText();
                                    setTrackTitle(title);
                              }

                              int position = audioService.getCurrentPosition();

                              String timeString = "0:00";

                              if (position != -1)
                              {
                                    seekBar.setProgress(position);

                                    timeString = TimeFormat.format(position);
                              }
                              else
                              {
                                    seekBar.setProgress(0);
                              }

                              setCurrentTimeText(timeString);

                              timeString = "0:00";

                              final int duration = audioService.getDuration();

                              // A duration of -1 leaves "0:00" as the total.
                              if (duration != -1)
                              {
                                    timeString = TimeFormat.format(duration);
                              }

                              setTotalTimeText(timeString);

                              // A tick is posted only while playing. A paused track keeps its
                              // position without a ticker.
                              if (audioService.isPlaying())
                              {
                                    seekBar.postDelayed(progressUpdater, 1000L);
                              }
                        }
                        else
                        {
                              seekBar.setProgress(0);
                        }

                        // A new listener is attached on each redraw, replacing the previous one.
                        final SeekBar.OnSeekBarChangeListener scrubberListener = new SeekBar.OnSeekBarChangeListener()
                        {
                              @Override
                              public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                              {
                                    // Only drags by the user seek. Programmatic setProgress calls
                                    // from the ticker and broadcasts pass fromUser false, so they
                                    // do not loop back into seekTo. The time text follows the
                                    // thumb even if the service has switched lists.
                                    if ((fromUser == true) && (audioService != null))
                                    {
                                          if (isPlayingCurrentPlaylist() == true)
                                          {
                                                // Progress uses the same units as
                                                // getCurrentPosition, since the max was set from
                                                // getDuration.
                                                audioService.seekTo(progress);
                                          }
                                          String timeString = TimeFormat.format(progress);
                                          setCurrentTimeText(timeString);
                                    }
                              }

                              @Override
                              public void onStartTrackingTouch(SeekBar seekBar)
                              {
                              }

                              @Override
                              public void onStopTrackingTouch(SeekBar seekBar)
                              {
                              }
                        };

                        seekBar.setOnSeekBarChangeListener(scrubberListener);

                        updatePlayPauseButtons(audioService.isPlaying());
                  }
                  else
                  {
                        seekBar.setEnabled(false);
                        seekBar.setProgress(0);
                        updatePlayPauseButtons(false);
                        setCurrentTimeText("0:00");
                        setTotalTimeText("0:00");

                        setTrackTitle(getString(R.string.no_track));

                        resetBlink();

                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                              adapter.notifyDataSetChanged();
                        }
                  }
            }
      }

      /**
       * Blinks the current-time text while paused. Each tick shows or hides it according to
       * blinkOn and then flips the flag. resetBlink stops it and forces the text visible.
       */
      private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
      {
            @Override
            public void run()
            {
                  if (currentTimeView != null)
                  {
                        currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                        blinkOn = ! blinkOn;
                  }
            }
      });

      /**
       * Shows the repeat mode. OFF uses the plain icon in the inactive tint, ONE_TRACK the
       * repeat-one icon in the active tint, and ALL_TRACKS the plain icon in the active tint. The
       * final tint is applied with SRC_IN after the switch.
       */
      private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode)
      {
            final ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);

            if (imageView != null)
            {
                  int color;

                  switch (repeatMode)
                  {
                        case OFF:
                              imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                              color = inactiveColor;
                              break;

                        case ONE_TRACK:
                              imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                              color = activeColor;
                              break;

                        case ALL_TRACKS:
                              imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                              imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                              color = activeColor;
                              break;

                        default:
                              imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                              imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                              return;
                  }

                  imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
      }

      /**
       * Shows the shuffle mode. SEQUENTIAL resets the icon and uses the inactive tint, while
       * SHUFFLE keeps the current icon and only switches to the active tint.
       */
      private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode)
      {
            final ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);

            if (imageButton != null)
            {
                  int color;

                  switch (shuffleMode)
                  {
                        case SEQUENTIAL:
                              imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                              color = inactiveColor;
                              break;

                        case SHUFFLE:
                              color = activeColor;
                              break;

                        default:
                              imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                              imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                              return;
                  }

                  imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
      }

      /**
       * Applies a repeat mode everywhere it is kept: the service, this playlist, the indicator and
       * the preferences. The options menu passes a null message, so it shows no toast. The
       * indicator button passes a message, which is toasted.
       */
      private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
      {
            if (audioService != null)
            {
                  audioService.setRepeatMode(repeatMode);
            }

            if (playlist != null)
            {
                  playlist.repeatMode = repeatMode;
            }

            updateRepeatIndicator(repeatMode);

            saveRepeatMode(repeatMode);

            if ((message != null) && (message.length() > 0))
            {
                  showToast(message);
            }
      }

      /**
       * Applies a shuffle mode to this list and to the service's list, updates the indicator and
       * saves the preference. Switching to SHUFFLE reorders the lists, while SEQUENTIAL only
       * changes the mode field here.
       */
      private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
      {
            if (playlist != null)
            {
                  playlist.shuffleMode = shuffleMode;

                  if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                  {
                        playlist.shuffle();
                  }
            }

            final Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

            if (servicePlaylist != null)
            {
                  servicePlaylist.shuffleMode = shuffleMode;

                  // Don't shuffle the same list twice
                  if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)))
                  {
                        servicePlaylist.shuffle();
                  }
            }

            updateShuffleIndicator(shuffleMode);

            saveShuffleMode(shuffleMode);

            if ((message != null) && (message.length() > 0))
            {
                  showToast(message);
            }
      }

      /**
       * Stores the first fully visible row for restoreListScroll, along with the playback state
       * and current index of this playlist. commit writes synchronously, so the values are on disk
       * before onPause returns.
       */
      private void saveListState()
      {
            if (layoutManager != null)
            {
                  int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

                  // This happens when the list is empty or not yet fully created
                  if (firstVisibleItem == RecyclerView.NO_POSITION)
                  {
                        firstVisibleItem = 0;
                  }

                  final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

                  if (prefs != null)
                  {
                        final SharedPreferences.Editor editor = prefs.edit();

                        if (editor != null)
                        {
                              editor.putInt("listIndex", firstVisibleItem);

                              if (playlist != null)
                              {
                                    editor.putString("playerState", playlist.playbackState.name());
                                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                              }

                              editor.commit();
                        }
                  }
            }
      }

      /**
       * Stored by enum name under "REPEAT_MODE", the key that getSavedRepeatMode reads.
       */
      private void saveRepeatMode(Playlist.RepeatMode repeatMode)
      {
            final SharedPreferences prefs = getAudioPrefs();
            if (prefs != null)
            {
                  final SharedPreferences.Editor editor = prefs.edit();
                  if (editor != null)
                  {
                        editor.putString("REPEAT_MODE", repeatMode.name());
                        editor.commit();
                  }
            }
      }

      /**
       * The key "PLAYLIST_MODE" must match getSavedShuffleMode, even though it holds the shuffle
       * mode.
       */
      private void saveShuffleMode(Playlist.ShuffleMode shuffleMode)
      {
            final SharedPreferences prefs = getAudioPrefs();
            if (prefs != null)
            {
                  final SharedPreferences.Editor editor = prefs.edit();
                  if (editor != null)
                  {
                        editor.putString("PLAYLIST_MODE", shuffleMode.name());
                        editor.commit();
                  }
            }
      }

      /**
       * Sends one row to SetRingtoneService as a ringtone, notification or alarm sound. The checks
       * run in order: external storage mounted, a playlist exists, the index is valid, the item is
       * not a live stream, and a ringtone needs telephony. Each failure shows its own toast. The
       * service gets the item, the playlist folder and the RingtoneManager type.
       */
      private void setItemAsSound(final int position, final int type)
      {
            if (isExternalStorageMounted())
            {
                  if (playlist != null)
                  {
                        AudioItem audioItem = (playlist.isValidIndex(position) == true) ? playlist.getItem(position) : null;

                        if (audioItem != null)
                        {
                              if (!audioItem.type.isLiveStream())
                              {
                                    // Notification and alarm sounds work without telephony. Only
                                    // TYPE_RINGTONE needs a phone.
                                    if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE))
                                    {
                                          final Intent intent = new Intent(this, SetRingtoneService.class);
                                          intent.putExtra("com.valleza.SetRingtoneService.AUDIO_ITEM", audioItem);
                                          intent.putExtra("com.valleza.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                                          intent.putExtra("com.valleza.SetRingtoneService.RINGTONE_TYPE", type);
                                          startService(intent);
                                    }
                                    else
                                    {
                                          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                                    }
                              }
                              else
                              {
                                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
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
                  Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
            }
      }

      @Override
      protected String getActivityTitleForAnalytics()
      {
            return getString(R.string.Audio573637_activity_title);
      }

      /**
       * Request code 50 is the one that requestWriteSettingsThenSet passes when it opens the
       * system settings screen. The grant is checked again rather than trusting resultCode, and if
       * it is present and a request is pending, the flow continues to the storage permission for
       * the saved group and row.
       */
      @Override
      public void onActivityResult(int requestCode, int resultCode, Intent data)
      {
            if (requestCode == 50)
            {
                  if (canWriteSettings())
                  {
                        if ((permissionRequestCode != -1) && (pendingTrackIndex != -1))
                        {
                              requestStoragePermissionThenSet(permissionRequestCode, pendingTrackIndex);
                        }
                  }
                  else
                  {
                        // No permission was granted so clear the pending request
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                  }
            }

            super.onActivityResult(requestCode, resultCode, data);
      }

      /**
       * Remembers the group and row, then asks for confirmation before sending the user to the
       * system write-settings page. OK opens that page for this package and waits for
       * onActivityResult with code 50. The negative button, any other button, or backing out
       * clears the pending request.
       */
      private void requestWriteSettingsThenSet(final int requestCode, final int position)
      {
            permissionRequestCode = requestCode;
            pendingTrackIndex = position;
            final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
            {
                  @Override
                  public void onClick(DialogInterface dialog, int which)
                  {
                        switch (which)
                        {
                              case DialogInterface.BUTTON_POSITIVE:
                                    Intent goToSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    // The "package:" URI makes the settings page open on this
                                    // app's own entry.
                                    goToSettings.setData(Uri.parse("package:com.valleza"));
                                    startActivityForResult(goToSettings, 50);
                                    break;

                              case DialogInterface.BUTTON_NEGATIVE:
                              default:
                                    permissionRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                        }
                  }
            };

            final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
            {
                  @Override
                  public void onCancel(DialogInterface dialog)
                  {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                  }
            };

            showConfirmDialog(getString(R.string.write_settings_permission_request), dialogClickListener, cancelListener);
      }

      /**
       * Remembers the group and row, then makes sure WRITE_EXTERNAL_STORAGE is granted. When it is
       * missing, either a rationale dialog or the system prompt asks for it, using the group id (1
       * to 3) as the request code so that onRequestPermissionsResult can map the answer back. When
       * it is already granted, the sound is set at once and the pending request cleared.
       */
      private void requestStoragePermissionThenSet(final int requestCode, final int position)
      {
            permissionRequestCode = requestCode;
            pendingTrackIndex = position;

            if (ContextCompat.checkSelfPermission(this,
                                                  Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                  if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                          Manifest.permission.WRITE_EXTERNAL_STORAGE))
                  {
                        // Explain why the permission is needed before asking for it
                        final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
                        {
                              @Override
                              public void onClick(DialogInterface dialog, int which)
                              {
                                    switch (which)
                                    {
                                          case DialogInterface.BUTTON_POSITIVE:
                                                // Uses the field rather than the parameter, because
                                                // the click happens later. The field still holds the
                                                // same group unless another request replaced it in
                                                // the meantime.
                                                ActivityCompat.requestPermissions(Audio573637.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                                break;

                                          case DialogInterface.BUTTON_NEGATIVE:
                                          default:
                                                permissionRequestCode = -1;
                                                pendingTrackIndex = -1;
                                                break;
                                    }
                              }
                        };

                        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                        {
                              @Override
                              public void onCancel(DialogInterface dialog)
                              {
                                    permissionRequestCode = -1;
                                    pendingTrackIndex = -1;
                              }
                        };

                        showConfirmDialog(getString(R.string.file_save_permission_request), dialogClickListener, cancelListener);
                  }
                  else
                  {
                        ActivityCompat.requestPermissions(this,
                                                          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                          requestCode);
                  }
            }
            else
            {
                  // Request codes 1, 2 and 3 map to the ringtone, notification and alarm types
                  switch (requestCode)
                  {
                        case 1:
                              setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
                              break;

                        case 2:
                              setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                              break;

                        case 3:
                              setItemAsSound(position, RingtoneManager.TYPE_ALARM);
                              break;

                        default:
                              break;
                  }

                  permissionRequestCode = -1;
                  pendingTrackIndex = -1;
            }
      }

      /**
       * Reuses one short toast, created with empty text on first use. Empty or null messages show
       * nothing.
       */
      private void showToast(final String message)
      {
            if ((message != null) && message.length() > 0)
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
       * Builds the long-press menu for one row. Each entry uses the action as its group id and the
       * row as its item id, which onContextItemSelected decodes. Track info is added only for a
       * readable item, ringtone only with telephony, and the cache entries come from
       * AudioListAdapter.addCacheItems with both services, either of which may be null.
       */
      @Override
      public void onCreateTrackMenu(final ContextMenu menu, int position)
      {
            // An invalid row gets no header or entries, so the menu stays empty.
            if ((playlist != null) && (playlist.isValidIndex(position) == true))
            {
                  final AudioItem audioItem = playlist.getItem(position);

                  if (audioItem != null)
                  {
                        menu.setHeaderTitle(audioItem.title);
                        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                  }
                  else
                  {
                        menu.setHeaderTitle(R.string.audio_context_menu_title);
                  }

                  if (ringtoneMenuEnabled && hasTelephony())
                  {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                  }

                  if (notificationMenuEnabled)
                  {
                        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                  }

                  if (alarmMenuEnabled)
                  {
                        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                  }

                  if (shareMenuEnabled)
                  {
                        menu.add(4, position, 0, R.string.audio_context_menu_share);
                  }

                  if (audioItem != null)
                  {
                        AudioListAdapter.addCacheItems(menu, position, playlist, audioService, cacheService);
                  }
            }
      }

      @Override
      protected String getActivityTypeForAnalytics()
      {
            return "Audio";
      }

      @Override
      protected boolean getHandleCustomWindowColor()
      {
            return false;
      }

      @Override
      public String[] getParentClassNamesArray()
      {
            return (getResources().getStringArray(R.array.activity_000_classes));
      }

      @Override
      protected boolean isDetailActivity()
      {
            return (false);
      }

      @Override
      protected boolean isParentReachable()
      {
            return (parentChecker.isReachable(this, "material"));
      }

      @Override
      protected boolean isToolbarEnabled()
      {
            return (true);
      }

      /**
       * Sets up the screen. It inflates the control strip, wires the buttons and the list,
       * restores the saved dialog and title state, and reads the auto-play row from a fresh launch
       * intent. It then chooses where the playlist comes from: an expandable list is loaded from
       * the manager's file, a fixed list is built from resources and shown at once, and a manager
       * load that is already running is left to finish. Playback itself waits for onStart to bind
       * the service.
       */
      @Override
      public void onCreate(final Bundle savedInstanceState)
      {
            super.onCreate(savedInstanceState);

            localBroadcastManager = LocalBroadcastManager.getInstance(this);

            setToolbarTitle(R.string.Audio573637_activity_title);

            final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);

            if (musicControlsStub != null)
            {
                  musicControlsStub.setLayoutResource(R.layout.music_controls);
                  // View.NO_ID, so the inflated layout keeps its own root id instead of taking one
                  // from the stub.
                  musicControlsStub.setInflatedId(View.NO_ID);

                  final View inflated = musicControlsStub.inflate();
                  // ViewStub.inflate returns the inflated root. A null root hides the stub so that
                  // no empty space stays.
                  if (inflated == null)
                  {
                        musicControlsStub.setVisibility(View.GONE);
                  }
            }

            if (playButton == null)
            {
                  playButton = (ImageButton) findViewById(R.id.play);
            }

            if (playButton != null)
            {
                  playButton.setOnClickListener(this);
            }

            if (pauseButton == null)
            {
                  pauseButton = (ImageButton) findViewById(R.id.pause);
            }

            if (pauseButton != null)
            {
                  pauseButton.setOnClickListener(this);
            }

            ImageButton button;

            button = (ImageButton) findViewById(R.id.prev);
            if (button != null)
            {
                  button.setOnClickListener(this);
            }

            button = (ImageButton) findViewById(R.id.next);
            if (button != null)
            {
                  button.setOnClickListener(this);
            }

            button = (ImageButton) findViewById(R.id.indicator_shuffle);
            if (button != null)
            {
                  button.setOnClickListener(this);
            }

            button = (ImageButton) findViewById(R.id.indicator_repeat);
            if (button != null)
            {
                  button.setOnClickListener(this);
            }

            recyclerView = (RecyclerView) findViewById(R.id.recycler);

            // If we're displaying differently sized items we can't do this
            recyclerView.setHasFixedSize(true);

            layoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);

            if (appLabelId == -1)
            {
                  appLabelId = AppLabel.getLabelResId(this);
            }

            boolean restoringTrackInfo = false;

            // Every key read here is written by onSaveInstanceState, and the names must match
            // exactly. For example, "LastBad7Html" is used as it stands in both places.
            if (savedInstanceState != null)
            {
                  // An open track-info dialog counts as restoring, so the cached playlist is
                  // loaded below instead of a refreshed one.
                  showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
                  restoringTrackInfo = showingTrackInfo;

                  lastBadHtml = savedInstanceState.getString("LastBad7Html");

                  gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

                  // A lookup that was in flight when the screen was recreated also counts as
                  // restoring track info.
                  if (gettingTrackInfoItem != null)
                  {
                        restoringTrackInfo = true;
                  }

                  trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
                  trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
                  trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
                  trackInfoYear = savedInstanceState.getString("TrackInfoYear");
                  trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
                  trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
                  trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

                  statusText = savedInstanceState.getString("StatusText");

                  // The restored title goes straight into the view, so it shows before the service
                  // connects.
                  if (statusText != null)
                  {
                        setTrackTitle(statusText);
                  }

                  startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

                  needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

                  playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            }

            Intent intent = getIntent();

            // Read only on a fresh launch. After recreation the row was already consumed or is no
            // longer wanted.
            if (intent != null && savedInstanceState == null)
            {
                  // -1 means no track was requested. refreshPlaylistView and onServiceConnected
                  // consume it once; a recreated screen has used it up.
                  autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
                  intent.getBooleanExtra("fromNotification", false);
            }

            pendingAutoPlay = false;

            // While the manager is already loading, no new request is sent, and its broadcast
            // delivers the list instead.
            if (! Audio573637_PlaylistManager.isLoading(this))
            {
                  playlistExpandable = Playlist.isExpandable(this, R.array.Audio573637_track_types, R.array.Audio573637_track_files);

                  if (playlistExpandable)
                  {
                        needRefreshAction = true;

                        // When restoring track info use the cached copy of the playlist
                        long maxAge;

                        if ((showingTrackInfo == false) && (restoringTrackInfo == false))
                        {
                              // Refresh at most once a day
                              maxAge = 86400000L;
                        }
                        else
                        {
                              maxAge = 0L;
                        }

                        // 86400000 ms is 24 hours. A file older than the given age is treated by
                        // the manager as needing a reload.
                        loadPlaylist(maxAge);
                  }
                  else
                  {
                        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);

                        playlistBuilder.name = ("Audio573637/playlist_1013661_796455_573637");

                        // Builds the tracks from the same four arrays that expandPlaylist hands to
                        // the manager, so both paths describe the same rows.
                        final Playlist.PlaylistBuilder trackBuilder = playlistBuilder.fromResources(this, R.array.Audio573637_track_files, R.array.Audio573637_track_titles, R.array.Audio573637_track_descriptions, R.array.Audio573637_track_types);

                        trackBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                        trackBuilder.shuffleMode = getEffectiveShuffleMode();
                        trackBuilder.repeatMode = getEffectiveRepeatMode();
                        trackBuilder.ownerClassName = getClass().getName();

                        playlist = trackBuilder.build();

                        // Shows the list before the service is bound. refreshPlaylistView starts a
                        // pending auto-play only when audioService is set, so that step waits for
                        // onServiceConnected.
                        refreshPlaylistView();
                  }
            }
            else
            {
                  // Recomputed only on a fresh start. After recreation, the restored flags stand.
                  if (savedInstanceState == null)
                  {
                        playlistExpandable = Playlist.isExpandable(this, R.array.Audio573637_track_types, R.array.Audio573637_track_files);

                        needRefreshAction = playlistExpandable;
                  }

                  final boolean isExpanding = Audio573637_PlaylistManager.isExpanding(this);

                  // If we're still expanding it then put up the refreshing animation
                  if (isExpanding)
                  {
                        // The refresh animation marks a running expansion. It is deferred through
                        // startProgressOnReady if the menu is not yet created.
                        startRefreshAnimation();
                  }
            }

            // Let the hardware volume keys control the music volume
            setVolumeControlStream(AudioManager.STREAM_MUSIC);

            AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

            if (display != null)
            {
                  // The display rotation is read once here.
                  displayRotation = display.getRotation();
            }

            // -1 selects the toolbar theme's colors. onToolbarSwatchReady later re-tints with the
            // swatch text color.
            applyThemeColors(-1);
      }

      /**
       * Inflates the list options. The share item is pinned to the action bar with its icon when
       * sharing is enabled and removed otherwise. The refresh item is kept only while
       * needRefreshAction is set, and a refresh animation requested earlier through
       * startProgressOnReady starts as soon as the item exists.
       */
      @Override
      public boolean onCreateOptionsMenu(final Menu menu)
      {
            final MenuInflater inflater = getMenuInflater();

            inflater.inflate(R.menu.audio_list_options_menu, menu);

            if (shareActionEnabled)
            {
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
                  menu.removeItem(R.id.share);
            }

            if (needRefreshAction)
            {
                  refreshMenuItem = menu.findItem(R.id.refresh);

                  if (startProgressOnReady)
                  {
                        startRefreshAnimation();
                  }
            }
            else
            {
                  refreshMenuItem = null;
                  menu.removeItem(R.id.refresh);
            }

            return(super.onCreateOptionsMenu(inflater, menu, false));
      }

      /**
       * Creates the two managed dialogs. Id 2 is the track-info alert built around an inflated
       * layout, and both its OK button and back clear showingTrackInfo. Id 3 is the indeterminate
       * "getting track info" progress dialog, whose cancel stops the lookup. Any other id goes to
       * the superclass.
       */
      @Override
      protected Dialog onCreateDialog(final int id)
      {
            final Dialog dialog;

            switch(id)
            {
                  case 2:
                        LayoutInflater inflater = LayoutInflater.from(this);
                        // Kept in a field because onPrepareDialog fills this view's texts and
                        // onSaveInstanceState reads its scroll position.
                        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                        AlertDialog.Builder builder = new AlertDialog.Builder(this);

                        builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                              @Override
                              public void onClick(DialogInterface dialog, int which)
                              {
                                    showingTrackInfo = false;
                              }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                              @Override
                              public void onCancel(DialogInterface dialog)
                              {
                                    showingTrackInfo = false;
                              }
                        });

                        dialog = builder.create();
                        break;

                  case 3:
                        ProgressDialog progressDialog = new ProgressDialog(this);
                        dialog = progressDialog;

                        progressDialog.setMessage(getString(R.string.getting_track_info));
                        progressDialog.setIndeterminate(true);

                        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                              @Override
                              public void onCancel(DialogInterface dialog)
                              {
                                    // Cancelling the progress dialog with no task in flight leaves
                                    // the dialog registered. With a task, the task is cancelled,
                                    // the pending item cleared and the dialog removed, so the next
                                    // showDialog(3) builds it anew.
                                    if (infoTask != null)
                                    {
                                          infoTask.cancel(true);
                                          infoTask = null;

                                          gettingTrackInfoItem = null;
                                          removeDialog(3);
                                    }
                              }
                        });
                        break;

                  default:
                        dialog = super.onCreateDialog(id);
                        break;
            }

            return(dialog);
      }

      /**
       * Cancels the lookup, stops the blink and drops the service reference before the superclass
       * tears down. Unbinding and unregistering happen earlier, in onStop.
       */
      @Override
      public void onDestroy()
      {
            if (infoTask != null)
            {
                  infoTask.cancel(true);
                  infoTask = null;
            }

            gettingTrackInfoItem = null;

            // A paused track's blinking time ends with the screen.
            blinkTimer.stop();

            audioService = null;

            super.onDestroy();
      }

      @Override
      public void onDelayedAdLoad()
      {
            super.onDelayedAdLoad();

            AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
      }

      /**
       * A swatch of -1 leaves the control strip's background alone. The text color always goes to
       * applyThemeColors, where -1 also means that the theme's colors are used.
       */
      @Override
      protected void onToolbarSwatchReady(int swatchColor, int textColor)
      {
            if (swatchColor != -1)
            {
                  toolbarColor = swatchColor;

                  final LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
                  if (linearLayout != null)
                  {
                        linearLayout.setBackgroundColor(toolbarColor);
                  }
            }

            applyThemeColors(textColor);
      }

      /**
       * Handles the options menu. The repeat choices need a playlist and report unhandled without
       * one. Shuffle choices apply the mode and still pass to the superclass. Refresh saves the
       * scroll position and expands the list again, and share builds a text from the service or
       * from the current row.
       */
      @Override
      public boolean onOptionsItemSelected(final MenuItem item)
      {
            boolean itemHandled;
            int itemId = item.getItemId();

            switch (itemId)
            {
                  case R.id.repeat_mode_off:
                        if (playlist != null)
                        {
                              setRepeatMode(Playlist.RepeatMode.OFF, null);
                              itemHandled = true;
                        }
                        else
                        {
                              itemHandled = false;
                        }
                        break;

                  case R.id.repeat_mode_single:
                        if (playlist != null)
                        {
                              setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                              itemHandled = true;
                        }
                        else
                        {
                              itemHandled = false;
                        }

                        break;

                  case R.id.repeat_mode_all:
                        if (playlist != null)
                        {
                              setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                              itemHandled = true;
                        }
                        else
                        {
                              itemHandled = false;
                        }

                        break;

                  case R.id.shuffle_mode_on:
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                        itemHandled = false;
                        break;

                  case R.id.shuffle_mode_off:
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                        itemHandled = false;
                        break;

                  // This entry only shows the no_current_track toast.
                  case R.id.goto_current_track:
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                        itemHandled = true;
                        break;

                  case R.id.refresh:
                        saveListState();
                        expandPlaylist();

                        getAnalyticsEventName();

                        getActivityTitleForAnalytics();

                        itemHandled = true;
                        break;

                  case R.id.stop:
                        if (audioService != null)
                        {
                              startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }

                        itemHandled = true;
                        break;

                  case R.id.share:
                  {
                        // isPrepared is true for a paused but prepared track too, so sharing while
                        // paused still uses the service's text.
                        final boolean isPlaying = (audioService != null) && audioService.isPrepared();

                        String shareMessage = "";

                        if (isPlaying)
                        {
                              final String title = audioService.getNowPlayingText();

                              // The no_track placeholder is never shared as if it were a title.
                              if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
                              {
                                    shareMessage = getString(R.string.listening_to, title);
                              }

                              final AudioItem audioItem = audioService.getCurrentItem();

                              if ((audioItem != null) && audioItem.isRemote())
                              {
                                    if (shareMessage.length() > 0)
                                    {
                                          shareMessage += " ";
                                    }

                                    shareMessage += audioItem.uri;
                              }
                        }
                        else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                        {
                              final AudioItem audioItem = playlist.getCurrentItem();

                              shareMessage = formatNowPlaying(audioItem);
                        }

                        // With no track text, the message falls back to the app's name, as in the
                        // context-menu share.
                        if (shareMessage.length() == 0)
                        {
                              shareMessage = getString(R.string.listening_to, AppLabel.getLabel(this, appLabelId));
                        }

                        final Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        startActivity(sendIntent);

                        itemHandled = true;
                        break;
                  }

                  default:
                        itemHandled = false;
                        break;
            }

            return(itemHandled || super.onOptionsItemSelected(item));
      }

      /**
       * Saves the scroll position and player state each time the screen leaves the foreground, so
       * restoreListScroll has a position on return.
       */
      @Override
      public void onPause()
      {
            super.onPause();

            saveListState();

            retainingInstance = false;
      }

      /**
       * Checks the submenu entries that match the effective shuffle and repeat modes. Because
       * these read the saved preferences first, the menu agrees with the indicators even before a
       * playlist exists.
       */
      @Override
      public boolean onPrepareOptionsMenu(final Menu menu)
      {
            // Check the current shuffle and repeat modes
            MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);

            if (shuffleModeItem != null)
            {
                  SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();

                  if (shuffleModeMenu != null)
                  {
                        int checkedItemResId = (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                        shuffleModeItem = shuffleModeMenu.findItem(checkedItemResId);

                        if (shuffleModeItem != null)
                        {
                              shuffleModeItem.setChecked(true);
                        }
                  }
            }

            MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);

            if (repeatModeItem != null)
            {
                  SubMenu repeatModeMenu = repeatModeItem.getSubMenu();

                  if (repeatModeMenu != null)
                  {
                        final Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                        int checkedItemResId = R.id.repeat_mode_off;

                        switch (repeatMode)
                        {
                              case OFF:
                                    checkedItemResId = R.id.repeat_mode_off;
                                    break;

                              case ONE_TRACK:
                                    checkedItemResId = R.id.repeat_mode_single;
                                    break;

                              case ALL_TRACKS:
                                    checkedItemResId = R.id.repeat_mode_all;
                                    break;

                              default:
                                    break;
                        }

                        repeatModeItem = repeatModeMenu.findItem(checkedItemResId);
                        if (repeatModeItem != null)
                        {
                              repeatModeItem.setChecked(true);
                        }
                  }
            }

            return(super.onPrepareOptionsMenu(menu));
      }

      /**
       * Fills managed dialogs each time they are shown. For id 2 it writes the saved track-info
       * texts and hides every row (heading, divider and text) whose value is empty. For id 3 it
       * starts the background lookup that picks the task by item kind, or, with no item, posts an
       * error toast instead.
       */
      @Override
      protected void onPrepareDialog(final int id, final Dialog dialog)
      {
            super.onPrepareDialog(id, dialog);
            TextView textView;
            View labelView;
            View lineView;

            switch (id)
            {
                  case 2:
                        // Filled only while the dialog is marked as showing and its view exists.
                        // Otherwise the dialog keeps whatever it showed last.
                        if ((showingTrackInfo == true) && (trackInfoView != null))
                        {
                              textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                              if (textView != null)
                              {
                                    // An empty or missing title shows the track_has_no_title text
                                    // instead of a blank line.
                                    textView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
                              }

                              labelView = trackInfoView.findViewById(R.id.artist_heading);
                              lineView = trackInfoView.findViewById(R.id.artist_line);
                              textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                              // Heading, divider and text are shown or hidden together, so an
                              // empty field leaves no stray label behind. The album, year,
                              // trackInfoShoutcast and description blocks below follow the same
                              // rule.
                              if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                              {
                                    if (labelView != null)
                                    {
                                          labelView.setVisibility(View.VISIBLE);
                                    }

                                    if (lineView != null)
                                    {
                                          lineView.setVisibility(View.VISIBLE);
                                    }

                                    if (textView != null)
                                    {
                                          textView.setText(trackInfoArtist);
                                          textView.setVisibility(View.VISIBLE);
                                    }
                              }
                              else
                              {
                                    if (labelView != null)
                                    {
                                          labelView.setVisibility(View.GONE);
                                    }

                                    if (lineView != null)
                                    {
                                          lineView.setVisibility(View.GONE);
                                    }

                                    if (textView != null)
                                    {
                                          textView.setVisibility(View.GONE);
                                    }
                              }

                              labelView = trackInfoView.findViewById(R.id.album_heading);
                              lineView = trackInfoView.findViewById(R.id.album_line);
                              textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                              if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                              {
                                    if (labelView != null)
                                    {
                                          labelView.setVisibility(View.VISIBLE);
                                    }

                                    if (lineView != null)
                                    {
                                          lineView.setVisibility(View.VISIBLE);
                                    }

                                    if (textView != null)
                                    {
                                          textView.setText(trackInfoAlbum);
                                          textView.setVisibility(View.VISIBLE);
                                    }
                              }
                              else
                              {
                                    if (labelView != null)
                                    {
                                          labelView.setVisibility(View.GONE);
                                    }

                                    if (lineView != null)
                                    {
                                          lineView.setVisibility(View.GONE);
                                    }

                                    if (textView != null)
                                    {
                                          textView.setVisibility(View.GONE);
                                    }
                              }

                              labelView = trackInfoView.findViewById(R.id.year_heading);
                              lineView = trackInfoView.findViewById(R.id.year_line);
                              textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                              if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                              {
                                    if (labelView != null)
                                    {
                                          labelView.setVisibility(View.VISIBLE);
                                    }

                                    if (lineView != null)
                                    {
                                          lineView.setVisibility(View.VISIBLE);
                                    }

                                    if (textView != null)
                                    {
                                          textView.setText(trackInfoYear);
                                          textView.setVisibility(View.VISIBLE);
                                    }
                              }
                              else
                              {
                                    if (labelView != null)
                                    {
                                          labelView.setVisibility(View.GONE);
                                    }

                                    if (lineView != null)
                                    {
                                          lineView.setVisibility(View.GONE);
                                    }

                                    if (textView != null)
                                    {
                                          textView.setVisibility(View.GONE);
                                    }
                              }

                              labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                              lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                              textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                              if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                              {
                                    if (labelView != null)
                                    {
                                          labelView.setVisibility(View.VISIBLE);
                                    }

                                    if (lineView != null)
                                    {
                                          lineView.setVisibility(View.VISIBLE);
                                    }

                                    if (textView != null)
                                    {
                                          textView.setText(trackInfoShoutcast);
                                          textView.setVisibility(View.VISIBLE);
                                    }
                              }
                              else
                              {
                                    if (labelView != null)
                                    {
                                          labelView.setVisibility(View.GONE);
                                    }

                                    if (lineView != null)
                                    {
                                          lineView.setVisibility(View.GONE);
                                    }

                                    if (textView != null)
                                    {
                                          textView.setVisibility(View.GONE);
                                    }
                              }

                              labelView = trackInfoView.findViewById(R.id.description_heading);
                              lineView = trackInfoView.findViewById(R.id.description_line);
                              textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                              if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                              {
                                    if (labelView != null)
                                    {
                                          labelView.setVisibility(View.VISIBLE);
                                    }

                                    if (lineView != null)
                                    {
                                          lineView.setVisibility(View.VISIBLE);
                                    }

                                    if (textView != null)
                                    {
                                          textView.setText(trackInfoDescription);
                                          textView.setVisibility(View.VISIBLE);

                                          // The description is the last block, so its scroll
                                          // container is restored here to the saved
                                          // trackInfoScrollY.
                                          final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                                          if (scrollView != null)
                                          {
                                                // Scroll after the layout pass has run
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
                                    if (labelView != null)
                                    {
                                          labelView.setVisibility(View.GONE);
                                    }

                                    if (lineView != null)
                                    {
                                          lineView.setVisibility(View.GONE);
                                    }

                                    if (textView != null)
                                    {
                                          textView.setVisibility(View.GONE);
                                    }
                              }
                        }

                        break;

                  case 3:
                        // Read once, so that the item the task reports on stays fixed if the field
                        // is cleared in the meantime.
                        final AudioItem audioItem = gettingTrackInfoItem;

                        if (audioItem != null)
                        {
                              // For live streams, a fetch is started only when the URI differs
                              // from lastBadHtml. Otherwise the dialog opens at once with empty
                              // stream info.
                              if (audioItem.type.isLiveStream())
                              {
                                    // A URI equal to lastBadHtml skips the fetch, and the dialog
                                    // opens at once with empty stream info.
                                    if (isNewHtml(audioItem.uri))
                                    {
                                          gettingTrackInfoItem = audioItem;

                                          // Not used: the task reports to Audio573637TrackListener, which also keeps a failed stream's URL.
                                          final TrackInfoListener done = new TrackInfoListener()
                                          {
                                                @Override
                                                public void onTrackInfoCompleted(String html, StreamInfo streamInfo)
                                                {
                                                      // Returned html equal to lastBadHtml is shown as
                                                      // empty stream info. New html is stored and its
                                                      // stream info is displayed.
                                                      if (isNewHtml(html))
                                                      {
                                                            lastBadHtml = html;
                                                            showTrackInfo(audioItem, streamInfo);
                                                      }
                                                      else
                                                      {
                                                            showTrackInfo(audioItem, StreamInfo.empty());
                                                      }
                                                }
                                          };

                                          // Getting stream info from a URL is slow so it runs in a background task
                                          final MetadataTask metadataTask = new MetadataTask(new Audio573637TrackListener(this, audioItem));
                                          // Stored so that cancelling the progress dialog or
                                          // destroying the screen can cancel it. The return skips
                                          // the error path at the end of this case.
                                          infoTask = metadataTask;
                                          metadataTask.execute(new String[]{audioItem.uri});
                                          return;
                                    }

                                    showTrackInfo(audioItem, StreamInfo.empty());
                                    return;
                              }

                              gettingTrackInfoItem = audioItem;

                              // Not used: the tag tasks report to Audio573637TrackDetailsCallback, which also shows the tags.
                              final TrackInfoListener done = new TrackInfoListener()
                              {
                                    @Override
                                    public void onTrackInfoCompleted(String html, StreamInfo streamInfo)
                                    {
                                          showTrackInfo(audioItem, streamInfo);
                                    }
                              };

                              // Assets are read through a file descriptor opened here on the UI
                              // thread. Other non-stream items go to StreamMetadataTask with their
                              // URI.
                              if (audioItem.isAsset())
                              {
                                    final AssetInfoTask assetInfoTask = new AssetInfoTask(new Audio573637TrackDetailsCallback(this, audioItem));
                                    infoTask = assetInfoTask;

                                    try
                                    {
                                          String filename = audioItem.uri;
                                          // For example, folder "music" and URI "a.mp3" open
                                          // "music/a.mp3". A null or empty folder opens the bare
                                          // URI.
                                          String assetPath = (playlist == null) ? Playlist.DEFAULT_ASSET_FOLDER : playlist.folder; // No list yet after a rotation

                                          if ((assetPath != null) && !"".equals(assetPath))
                                          {
                                                filename = assetPath + "/" + filename;
                                          }

                                          // AssetManager.openFd throws an IOException, for example
                                          // for an asset stored compressed in the package. The
                                          // catch then ends the lookup and posts the fallback
                                          // runnable.
                                          AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filename);
                                          assetInfoTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                                    }
                                    catch (IOException e)
                                    {
                                          e.printStackTrace();
                                          // Both are cleared at once, so a rotation before the
                                          // posted runnable runs does not start the lookup again.
                                          infoTask = null;
                                          gettingTrackInfoItem = null;

                                          if (handler != null)
                                          {
                                                // Run in UI thread
                                                // Not used: Audio573637ShowInfoRunnable does the same and also redraws the list.
                                                Runnable inlineFallback = new Runnable()
                                                {
                                                      @Override
                                                      public void run()
                                                      {
                                                            showTrackInfo(audioItem, StreamInfo.empty());
                                                      }
                                                };
                                                handler.post(new Audio573637ShowInfoRunnable(this, audioItem));
                                          }
                                    }

                                    return;
                              }

                              final StreamMetadataTask streamMetadataTask = new StreamMetadataTask(new Audio573637TrackDetailsCallback(this, audioItem));
                              infoTask = streamMetadataTask;
                              streamMetadataTask.execute(new String[]{audioItem.uri});
                              return;
                        }

                        // Reached only when no item is pending, for example after a cancel cleared
                        // it. The posted runnable closes the dialog and toasts.
                        if (handler != null)
                        {
                              // Run in UI thread
                              // Not used: Audio573637ErrorToastRunnable does the same with the unable_to_get_track_info toast.
                              Runnable inlineError = new Runnable()
                              {
                                    @Override
                                    public void run()
                                    {
                                          removeDialog(3);

                                          Toast.makeText(Audio573637.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                    }
                              };
                              handler.post(new Audio573637ErrorToastRunnable(this));
                        }

                        break;

                  default:
                        break;
            }
      }

      /**
       * Maps the storage-permission answer back to a sound type through the request code, which is
       * the menu group (1 ringtone, 2 notification, 3 alarm). Only a grant in the first result
       * sets the pending row. Every outcome, including codes handled by the superclass, clears the
       * pending group and row.
       */
      @Override
      public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
      {
            // Request codes 1, 2 and 3 map to the ringtone, notification and alarm types
            switch (requestCode)
            {
                  case 1:
                        // If request is cancelled, the result arrays are empty.
                        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                        {
                              setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                        }
                        break;

                  case 2:
                        // If request is cancelled, the result arrays are empty.
                        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                        {
                              setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                        }
                        break;

                  case 3:
                        // If request is cancelled, the result arrays are empty.
                        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                        {
                              setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                        }
                        break;

                  default:
                        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                        break;
            }

            permissionRequestCode = -1;
            pendingTrackIndex = -1;
      }

      /**
       * Runs when the screen comes back from being stopped. For an expandable list, it refreshes
       * the ad and asks the manager for the file's status: EXPANDED re-runs the expansion, SAVED
       * reloads with a one-day maximum age, and any other status leaves the list alone.
       */
      @Override
      protected void onRestart()
      {
            super.onRestart();

            // See if we need to re-create the file
            if (playlistExpandable)
            {
                  AdManager.refresh();

                  final PlaylistStatus playlistStatus = Audio573637_PlaylistManager.getStatus(this);

                  if (playlistStatus == PlaylistStatus.EXPANDED)
                  {
                        expandPlaylist();
                  }
                  else if (playlistStatus == PlaylistStatus.SAVED)
                  {
                        // See if it's past due
                        loadPlaylist(86400000L);
                  }
            }
      }

      @Override
      protected void onRestoreInstanceState(Bundle savedInstanceState)
      {
            super.onRestoreInstanceState(savedInstanceState);
      }

      @Override
      public void onResume()
      {
            super.onResume();
      }

      @Override
      public Object onRetainCustomNonConfigurationInstance()
      {
            retainingInstance = true;
            return(super.onRetainCustomNonConfigurationInstance());
      }

      /**
       * Saves the dialog and title state under the keys that onCreate reads back. The description
       * scroll is captured only while the track-info dialog is showing with its view. Otherwise no
       * scroll is saved and onCreate defaults it to 0.
       */
      @Override
      public void onSaveInstanceState(Bundle outState)
      {
            super.onSaveInstanceState(outState);

            if (gettingTrackInfoItem != null)
            {
                  // Put only when a lookup is pending. A missing key reads back as null.
                  outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
            }

            outState.putString("LastBad7Html", lastBadHtml);

            outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

            if ((showingTrackInfo == true) && (trackInfoView != null))
            {
                  final View scrollView = trackInfoView.findViewById(R.id.scrollview);

                  if (scrollView != null)
                  {
                        trackInfoScrollY = scrollView.getScrollY();

                        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                  }
            }

            outState.putString("TrackInfoTitle", trackInfoTitle);
            outState.putString("TrackInfoAlbum", trackInfoAlbum);
            outState.putString("TrackInfoArtist", trackInfoArtist);
            outState.putString("TrackInfoYear", trackInfoYear);
            outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
            outState.putString("TrackInfoDescription", trackInfoDescription);

            outState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);

            outState.putBoolean("NeedRefreshAction", needRefreshAction);

            outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

            outState.putString("StatusText", statusText);
      }

      /**
       * Binds the services and registers the receivers for the visible period. The audio bind is
       * skipped while one is already requested or bound. The cache service is started as well as
       * bound, so its work goes on after onStop unbinds. Each receiver is registered only when its
       * field is null, which onStop restores. The final redraw shows idle controls until
       * onServiceConnected arrives.
       */
      @Override
      public void onStart()
      {
            super.onStart();

            // The player type preference is read again on every start.
            playerType = PodcastPreferences.getPlayerType(this);

            // Bind to the audio service. If the service hasn't been started, it will be. This
            // call will invoke onServiceConnected if the service is successfully bound.
            if ((serviceBound == false) && (serviceBindRequested == false))
            {
                  serviceBindRequested = true;
                  // The START action with the stream player type is what the bind intent carries
                  // when nothing is playing yet.
                  final Intent intent = new Intent("com.valleza.audio.action.START", null, this, AudioService.class);
                  intent.putExtra("com.valleza.extra.PLAYER_TYPE", 0);
                  bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }

            // The cache service is started too, so that downloads go on after this screen stops.
            if (!cacheBound)
            {
                  final Intent intent = new Intent("com.valleza.AudioCache.action.START", null, this, AudioCacheService.class);
                  startService(intent);
                  bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
            }

            // Register to receive notifications from the audio service
            if (audioServiceReceiver == null)
            {
                  // The filter matches the five actions that AudioServiceReceiver checks, through
                  // LocalBroadcastManager, so only broadcasts sent inside this process reach it.
                  IntentFilter intentFilter = new IntentFilter("com.valleza.broadcast.STATE_CHANGED");
                  intentFilter.addAction("com.valleza.broadcast.NOW_PLAYING_TEXT_CHANGED");
                  intentFilter.addAction("com.valleza.broadcast.POSITION_CHANGED");
                  intentFilter.addAction("com.valleza.broadcast.TRACK_CHANGED");
                  intentFilter.addAction("com.valleza.broadcast.ERROR");
                  intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

                  audioServiceReceiver = new AudioServiceReceiver();
                  if (audioServiceReceiver != null)
                  {
                        localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
                  }
            }

            // Register to receive notifications from the set ringtone service
            if (setRingtoneReceiver == null)
            {
                  IntentFilter intentFilter = new IntentFilter("com.valleza.SetRingtoneService.RINGTONE_SET");
                  intentFilter.addAction("com.valleza.SetRingtoneService.ERROR");
                  intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

                  setRingtoneReceiver = new SetRingtoneReceiver();
                  if (setRingtoneReceiver != null)
                  {
                        localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
                  }
            }

            // Register to receive notifications from the playlist manager
            if (playlistManagerReceiver == null)
            {
                  // The filter covers all five manager replies, including PLAYLIST_SAVED, which
                  // the receiver lets pass without change.
                  IntentFilter intentFilter = new IntentFilter("com.valleza.Audio573637.PlaylistManager.broadcast.PLAYLIST_LOADED");
                  intentFilter.addAction("com.valleza.Audio573637.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  intentFilter.addAction("com.valleza.Audio573637.PlaylistManager.broadcast.PLAYLIST_SAVED");
                  intentFilter.addAction("com.valleza.Audio573637.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                  intentFilter.addAction("com.valleza.Audio573637.PlaylistManager.broadcast.ERROR");
                  intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

                  playlistManagerReceiver = new PlaylistManagerReceiver();

                  if (playlistManagerReceiver != null)
                  {
                        localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
                  }
            }

            updateNowPlayingUi();
      }

      /**
       * Reconciles cache records with disk and player on a background thread. Pinned rows whose
       * file is gone, or whose caching is off, are unpinned. Downloaded rows are pinned when the
       * file exists and reset to NONE otherwise. With a service, queued rows start auto-downloads,
       * and the service's current row is marked PLAYING, STREAMING or PAUSED while stale playing
       * rows become STOPPED. It returns whether any record changed.
       */
      final class CacheSyncTask extends AsyncTask
      {
            Audio573637 owner;

            @Override
            protected Object doInBackground(final Object[] parameters)
            {
                  boolean changes = false;

                  // With no playlist or cache service, the task returns false and nothing is
                  // redrawn.
                  if ((owner.playlist != null) && (owner.cacheService != null))
                  {
                        final boolean cachingEnabled = CacheSettings.isEnabled();
                        final boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                        if (owner.audioService != null)
                        {
                              // The player state below is applied only when the service is playing
                              // this same playlist. Otherwise AudioItem.empty() stands in for the
                              // playing item, so that no row matches it.
                              final boolean playingServiceList = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                              final AudioItem playingServiceItem = playingServiceList ? owner.audioService.getCurrentItem() : AudioItem.empty();

                              final int count = owner.playlist.size();

                              // isCancelled is checked on every row, so the cancel from onStop
                              // ends the loop early.
                              for (int i = 0; (i < count) && !isCancelled(); i++)
                              {
                                    final AudioItem audioItem = owner.playlist.getItem(i);

                                    if (audioItem != null)
                                    {
                                          final String uri = audioItem.uri;
                                          final boolean matchesPlayer = audioItem.isSameAs(playingServiceItem);

                                          if (owner.cacheService.isDownloaded(uri))
                                          {
                                                final CacheItem cacheItem = owner.cacheService.getItem(uri);

                                                // A pinned row stays pinned only while caching is
                                                // enabled and its file exists.
                                                if (cacheItem.pinned)
                                                {
                                                      // The file is gone so it's no longer permanently cached
                                                      if (!(cachingEnabled && owner.isFileCached(uri)))
                                                      {
                                                            owner.cacheService.setItemPinned(uri, false);
                                                            changes = true;
                                                      }
                                                }
                                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                                {
                                                      if (cachingEnabled && owner.isFileCached(uri))
                                                      {
                                                            owner.cacheService.setItemPinned(uri, true);
                                                      }
                                                      else
                                                      {
                                                            owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                                      }

                                                      changes = true;
                                                }

                                                final CacheItem.CacheState cacheState = cacheItem.state;
                                                // Auto-download starts only queued rows that can be
                                                // downloaded and are not live streams.
                                                if (autoDownloadEnabled && (cacheState == CacheItem.CacheState.QUEUED))
                                                {
                                                      if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                                      {
                                                            owner.cacheService.downloadFile(audioItem.uri);
                                                      }
                                                }
                                                else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && (!playingServiceList || !matchesPlayer))
                                                {
                                                      owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                                      changes = true;
                                                }
                                          }

                                          // Only the service's current row of this list gets a
                                          // player state.
                                          if (playingServiceList && matchesPlayer)
                                          {
                                                if (owner.audioService.isPlaying())
                                                {
                                                      if (owner.audioService.isStreaming())
                                                      {
                                                            owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                                      }
                                                      else
                                                      {
                                                            owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                                      }
                                                }
                                                else
                                                {
                                                      // Neither playing nor paused, for example stopped or
                                                      // preparing: the row keeps its status and is not
                                                      // counted as a change.
                                                      if (!owner.audioService.isPaused())
                                                      {
                                                            continue;
                                                      }

                                                      owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                                }

                                                changes = true;
                                          }
                                    }
                              }
                        }
                        else
                        {
                              final int count = owner.playlist.size();

                              for (int i = 0; (i < count) && !isCancelled(); i++)
                              {
                                    final AudioItem audioItem = owner.playlist.getItem(i);

                                    if (audioItem != null)
                                    {
                                          final String uri = audioItem.uri;

                                          if (owner.cacheService.isDownloaded(uri))
                                          {
                                                final CacheItem cacheItem = owner.cacheService.getItem(uri);

                                                // Same pin rules as above, written with continue. A
                                                // row that needs no change skips the changes flag.
                                                if (cacheItem.pinned)
                                                {
                                                      if (cachingEnabled && owner.isFileCached(uri))
                                                      {
                                                            continue;
                                                      }

                                                      owner.cacheService.setItemPinned(uri, false);
                                                }
                                                else
                                                {
                                                      if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                                      {
                                                            continue;
                                                      }

                                                      if (cachingEnabled && owner.isFileCached(uri))
                                                      {
                                                            owner.cacheService.setItemPinned(uri, true);
                                                      }
                                                      else
                                                      {
                                                            owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                                      }
                                                }

                                                changes = true;
                                          }
                                    }
                              }
                        }
                  }

                  return changes;
            }

            /**
             * Runs on the UI thread. A cancelled task or a pass with no changes leaves the list as
             * drawn, and otherwise every row is redrawn.
             */
            @Override
            protected void onPostExecute(final Object result)
            {
                  final Boolean hasChanges = (Boolean)result;

                  if (!isCancelled() && hasChanges && (owner.recyclerView != null))
                  {
                        final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                              adapter.notifyDataSetChanged();
                        }
                  }
            }

            @Override
            protected void onCancelled()
            {
            }
      }

      /**
       * Shows the current playlist. The adapter is created on the first call and has its list
       * swapped later. The saved scroll is then restored. With the service present, a pending
       * auto-play row starts only when the service is stopped, or paused on a different list, so a
       * paused track of this list is not restarted. The row is consumed either way.
       */
      void refreshPlaylistView()
      {
            if (recyclerView != null)
            {
                  if (recyclerView.getAdapter() == null)
                  {
                        // The adapter receives this screen as context and as both the click and
                        // context-menu listener, so row taps reach onItemClick and
                        // onCreateTrackMenu.
                        final AudioListAdapter audioListAdapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio573637);

                        recyclerView.setAdapter(audioListAdapter);
                  }
                  else
                  {
                        final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

                        if (adapter != null)
                        {
                              adapter.setPlaylist(playlist);
                        }
                  }

                  restoreListScroll();

                  if ((playlist != null) && (audioService != null))
                  {
                        if (autoPlayTrack >= 0)
                        {
                              boolean playingServiceList = playlist.isSamePlaylist(audioService.getPlaylist());

                              if (audioService.isStopped() || (audioService.isPaused() && !playingServiceList))
                              {
                                    playTrack(autoPlayTrack);
                              }

                              autoPlayTrack = -1;
                        }
                        else if (pendingAutoPlay)
                        {
                              boolean playingServiceList = playlist.isSamePlaylist(audioService.getPlaylist());

                              if (audioService.isStopped() || (audioService.isPaused() && !playingServiceList))
                              {
                                    playTrack(0);
                              }
                        }

                        pendingAutoPlay = false;
                  }
            }
      }

      /**
       * Makes this list the manager's current playlist and sends SAVE for the JSON file that
       * loadPlaylist reads.
       */
      private void savePlaylist()
      {
            // Fire the service to save the file
            final Intent intent = new Intent("com.valleza.Audio573637.PlaylistManager.action.SAVE", null, this, Audio573637_PlaylistManager.class);

            intent.putExtra("com.valleza.PlaylistManager.extra.FILENAME", "Audio573637_playlist.json");

            Audio573637_PlaylistManager.setCurrentPlaylist(playlist);

            startService(intent);
      }

      /**
       * Expands the refresh item's action view as the spinner. Before the menu exists, the flag
       * defers the start to onCreateOptionsMenu.
       */
      private void startRefreshAnimation()
      {
            // Run the animation if we've created the menu, otherwise start it once the menu is ready
            if (refreshMenuItem != null)
            {
                  MenuItemCompat.expandActionView(refreshMenuItem);
                  startProgressOnReady = false;
            }
            else
            {
                  startProgressOnReady = true;
            }
      }

      /**
       * Clears the deferred flag even when the menu is missing, so a later onCreateOptionsMenu
       * does not start a spinner that has already ended.
       */
      private void stopRefreshAnimation()
      {
            if (refreshMenuItem != null)
            {
                  MenuItemCompat.collapseActionView(refreshMenuItem);
            }

            startProgressOnReady = false;
      }

      /**
       * The same click listener serves both buttons and tells them apart by the which argument.
       * Backing out goes to cancelListener instead.
       */
      private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener)
      {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
      }

      /**
       * Undoes onStart. An expandable list is saved unless the manager is already saving. The
       * cache sync is cancelled, both services unbound, and all three receivers unregistered with
       * their fields nulled so that onStart registers fresh ones. The cached title and seek bar
       * views are dropped, and the refresh spinner is stopped.
       */
      @Override
      public void onStop()
      {
            super.onStop();

            if (playlistExpandable)
            {
                  if (!Audio573637_PlaylistManager.isSaving(this))
                  {
                        savePlaylist();
                  }
            }

            if (cacheSyncTask != null)
            {
                  cacheSyncTask.cancel(true);
                  cacheSyncTask = null;
            }

            if (serviceBound)
            {
                  unbindService(audioServiceConnection);
                  serviceBound = false;
                  // Cleared together with serviceBound so that the next onStart binds again.
                  serviceBindRequested = false;
            }

            if (cacheBound)
            {
                  unbindService(cacheServiceConnection);
                  cacheBound = false;
            }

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

            trackTitleView = null;
            seekBar = null;

            stopRefreshAnimation();
      }

      @Override
      protected void onUserLeaveHint()
      {
      }

      @Override
      protected void setContentView()
      {
            // Supplies the screen's layout to the base class.
            setContentView(R.layout.audio_main);
      }

      /**
       * Ends a track-info lookup and opens dialog 2. The pending task and item are cleared at
       * once, and the view work is posted to the UI thread, since callers can be task callbacks.
       * That work closes the progress dialog, fills the trackInfo texts and shows the dialog.
       */
      void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo)
      {
            infoTask = null;
            gettingTrackInfoItem = null;

            if (handler != null)
            {
                  // Run in UI thread
                  handler.post(new Runnable()
                  {
                        @Override
                        public void run()
                        {
                              removeDialog(3);

                              String shoutCastInfo = "";

                              // StreamInfo.empty() is compared by reference, so only a non-null
                              // object other than the one it returns adds the status block.
                              if ((streamInfo != null) && (streamInfo != StreamInfo.empty()))
                              {
                                    final String LINE_SEPARATOR = System.getProperty("line.separator");

                                    // For example, title "Radio" with song title "Tune" gives
                                    // "Radio", a blank line, then "Tune". An empty song title
                                    // leaves just "Radio".
                                    trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? audioItem.title + LINE_SEPARATOR + LINE_SEPARATOR + streamInfo.getSongTitle() : audioItem.title;

                                    // A status of 0 reads as offline and any other value as
                                    // online. Listener counts and bitrate follow, one per line.
                                    shoutCastInfo = getString((streamInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + LINE_SEPARATOR
                                          + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + LINE_SEPARATOR
                                          + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + LINE_SEPARATOR
                                          + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + LINE_SEPARATOR
                                          + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                              }
                              else
                              {
                                    trackInfoTitle = audioItem.title;
                              }

                              trackInfoShoutcast = shoutCastInfo;
                              // Artist, album and year are cleared on each call here, so their
                              // rows stay hidden in the dialog.
                              trackInfoArtist = "";
                              trackInfoAlbum = "";
                              trackInfoYear = "";
                              trackInfoDescription = audioItem.description;

                              trackInfoScrollY = 0; // Make sure the dialog shows the top of the text

                              showingTrackInfo = true;

                              showDialog(2);

                              isNewHtml(audioItem.uri);
                        }
                  });
            }
      }
}
