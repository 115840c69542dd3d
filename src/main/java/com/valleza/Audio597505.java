/*
 * Shows one playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle
 * and repeat controls, and drives playback through a bound AudioService and downloads through a
 * bound AudioCacheService. The playlist is built straight from resource arrays, or, when those
 * arrays make it expandable, is loaded, expanded and saved by Audio597505_PlaylistManager. The
 * manager's results come back as local broadcasts to PlaylistManagerReceiver, which swaps the new
 * playlist in and hands it to the service. AudioServiceReceiver and progressUpdater keep the seek
 * bar, times, title and buttons current, but only while isPlayingCurrentPlaylist holds. onStart
 * binds both services and registers the receivers; onStop saves the playlist, cancels
 * CacheSyncTask, unbinds and unregisters, so the two pair up for each visible period.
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
import android.media.RingtoneManager;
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as AudioListAdapter's listener for
 * row taps and row context menus, so onClick, onItemClick and onCreateTrackMenu are called by the
 * views and the adapter rather than by this class.
 */
public class Audio597505 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener {
	private static boolean defaultFlag = true;
	/**
	 * Static, so it is shared by every instance; isParentReachable asks it about this activity
	 * with the key "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Text last put in the track title view by setTrackTitle. It is saved and restored across
	 * recreation, and comparing it with the no_track string decides whether later service updates
	 * may overwrite or blank the title.
	 */
	private String statusText;

	/**
	 * Both are filled from the service binders in the two ServiceConnections and stay null until
	 * then, so each use is guarded; audioService is set back to null in onDestroy.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;

	/**
	 * showingTrackInfo and pendingTrackItem survive recreation through onSaveInstanceState: a
	 * restored pendingTrackItem makes onPrepareDialog for the progress dialog start the lookup
	 * again, and a restored showingTrackInfo lets the info dialog be refilled from the saved
	 * trackInfo fields.
	 */
	boolean showingTrackInfo;
	AudioItem pendingTrackItem;
	InfoTask trackInfoTask;
	/**
	 * Compared with a live stream's URI in isNewStreamUri; a match makes the info lookup skip the
	 * metadata request. It is volatile so a write made on another thread is seen here.
	 */
	volatile String lastBadHtml;

	private View trackInfoView;

	/**
	 * Contents of the track info dialog, set before INFO_DIALOG_ID is shown (by setStreamTrackInfo
	 * for streams) and saved with the instance state so a recreated dialog shows the same text; a
	 * null or empty field hides its section.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
	String trackInfoShoutcast, trackInfoDescription;
	/**
	 * Vertical offset of the info dialog's ScrollView, captured in onSaveInstanceState and
	 * reapplied after layout in onPrepareDialog; showTrackInfo resets it to 0 for a new dialog.
	 */
	int trackInfoScrollY;

	/**
	 * pendingAutoPlay asks for track 0 to start once both the playlist and the service are ready;
	 * startProgressWhenReady remembers a spinner requested before the options menu existed;
	 * needRefreshAction keeps the refresh action in the menu; playlistExpandable selects the
	 * playlist-manager path over the resource-built playlist.
	 */
	private boolean pendingAutoPlay;
	private boolean playlistExpandable;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * serviceBound becomes true only in onServiceConnected, while serviceBindRequested is set as
	 * soon as bindService is called, so onStart does not bind a second time while a connection is
	 * pending; onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean cacheBound;
	private AudioCacheApi cacheProgressListener;
	private CacheSyncTask cacheTask;
	/**
	 * Read from PodcastPreferences each time onStart runs.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Created with the default constructor, so it posts to the looper of the thread constructing
	 * the activity, the main thread; the track info path uses it to touch dialogs and views.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * Lower-cases the literal, giving "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio597505_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * The stored preference wins whenever getSavedRepeatMode returns a value, which with an
	 * existing preferences object is the saved name, or OFF if none was saved. Only a null result
	 * falls back to the playlist's mode, then the service's, then OFF.
	 */
	private Playlist.RepeatMode getEffectiveRepeatMode() {
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same precedence as getEffectiveRepeatMode: stored preference, else the playlist's mode, else
	 * the service's, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getEffectiveShuffleMode() {
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Reads the REPEAT_MODE name written by setRepeatMode; Enum.valueOf throws
	 * IllegalArgumentException if the stored text is not the name of a RepeatMode constant.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getModePreferences();
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
				: null;
	}

	/**
	 * Same as getSavedRepeatMode but for the PLAYLIST_MODE key that setShuffleMode writes.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = getModePreferences();
		return prefs != null
				? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * -1 means the label resource has not been looked up yet; onCreate fills it once from AppLabel
	 * and the share texts fall back to that label.
	 */
	int appNameResId = -1;
	/**
	 * The ringtone request in flight: one of the three *_REQUEST_PERMISSION codes and the playlist
	 * position it applies to, or -1 for none. They carry the request across the write-settings
	 * screen and the storage permission prompt, and each end of that chain resets them to -1.
	 */
	private int permissionRequestCode = -1;
	private int permissionPosition = -1;

	/**
	 * Second step of setting a track as a sound, once write-settings access is settled. Without
	 * WRITE_EXTERNAL_STORAGE it asks for it, first through a rationale dialog when Android says
	 * one is due, and the answer arrives in onRequestPermissionsResult under the same code. With
	 * the permission it maps the code to a RingtoneManager type and calls setRingtone at once:
	 * code 3 maps to TYPE_ALARM, while an unknown code leaves 0 and nothing is set.
	 */
	private void setRingtoneWithPermission(int requestCode, int position) {
		permissionRequestCode = requestCode;
		// onActivityResult and onRequestPermissionsResult read it back as the position to set.
		permissionPosition = position;
		if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String promptMessage = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener promptListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored field because the listener runs later; it still
								// holds the code saved at the top of this method.
								ActivityCompat.requestPermissions(Audio597505.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Declining or any other button abandons the request, so a later
								// result cannot act on a stale position.
								permissionRequestCode = -1;
								permissionPosition = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionPosition = -1;
					}
				};
				showConfirmDialog(promptMessage, promptListener, cancelListener);
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else {
			// 0 marks "no type"; the RingtoneManager TYPE constants are all non-zero.
			int ringtoneType = 0;
			switch (requestCode) {
				case RINGTONE_REQUEST_PERMISSION:
					ringtoneType = RingtoneManager.TYPE_RINGTONE;
					break;
				case NOTIFICATION_REQUEST_PERMISSION:
					ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
					break;
				case ALARM_REQUEST_PERMISSION:
					ringtoneType = RingtoneManager.TYPE_ALARM;
					break;
			}
			if (ringtoneType != 0) {
				setRingtone(position, ringtoneType);
			}
			// Clearing ends the request so onActivityResult or onRequestPermissionsResult cannot
			// repeat it.
			permissionRequestCode = -1;
			permissionPosition = -1;
		}
	}

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Used both as permission request codes and, in setRingtoneWithPermission and
	 * onRequestPermissionsResult, as the key choosing the ringtone type; they are a separate
	 * number space from the dialog ids below.
	 */
	protected static final int RINGTONE_REQUEST_PERMISSION = 1;
	protected static final int NOTIFICATION_REQUEST_PERMISSION = 2;
	protected static final int ALARM_REQUEST_PERMISSION = 3;

	/**
	 * Ids passed to showDialog and removeDialog and received by onCreateDialog and
	 * onPrepareDialog.
	 */
	protected static final int INFO_DIALOG_ID = 2;
	protected static final int INFO_PROGRESS_ID = 3;

	private Playlist playlist;
	/**
	 * Request code for the system write-settings screen started in requestWriteSettingsPermission
	 * and matched in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingConfig;

	/**
	 * The refresh action from the options menu, or null when it was removed or the menu is not
	 * built yet; the spinner methods act on it only when present.
	 */
	private MenuItem refreshItem;

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return (getResources().getStringArray(R.array.activity_000_classes));
	}

	@Override
	protected boolean isDetailActivity() {
		return (false);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return (false);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Builds the controls and the list, restores saved state, reads the launch intent, then picks
	 * the playlist path. Restoring comes first because showingTrackInfo and pendingTrackItem
	 * decide the maximum age of the saved playlist, and needRefreshAction must be set before the
	 * options menu is created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio597505_activity_title);

		// Inflates the music_controls layout into the stub; View.NO_ID keeps the id from that
		// layout on the inflated root instead of giving it a new one from the stub.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// updatePlayPauseButtons also fills these fields lazily, so the null checks let either
		// place find the buttons first.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// setHasFixedSize tells RecyclerView that changes to the rows do not change the list's own
		// size, so updates need no full relayout.
		playlistView = (RecyclerView)findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppLabel.getLabelResId(this);
		}

		boolean trackInfoPending = false;
		if (savedInstanceState != null) {
			// Keys here must match those written in onSaveInstanceState.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved item means a track info lookup was running; it makes the saved playlist be
			// reloaded below with a maximum age of 0.
			trackInfoPending = (pendingTrackItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// AutoPlayTrack is read only on a fresh launch, so recreating the activity does not start
		// the track again; -1 means none. refreshPlaylistAdapter and onServiceConnected consume
		// it.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;

		// With the playlist manager idle, an expandable playlist is loaded from its saved file
		// with a maximum age of 86400000 ms (24 hours), or 0 while track info is showing or
		// pending, and the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. A
		// non-expandable playlist is built synchronously from the resource arrays and shown at
		// once.
		if (!Audio597505_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio597505_track_types,
					R.array.Audio597505_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge = 86400000;
				if (showingTrackInfo || trackInfoPending) {
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			}
			else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// Same name, origin, modes and owner as expandPlaylist uses, so a built and an
				// expanded playlist are set up alike.
				builder.name = "Audio597505/playlist_1013661_796455_597505";
				builder = builder.fromResources(this, R.array.Audio597505_track_files,
						R.array.Audio597505_track_titles,
						R.array.Audio597505_track_descriptions,
						R.array.Audio597505_track_types);
				builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
				builder.shuffleMode = getEffectiveShuffleMode();
				builder.repeatMode = getEffectiveRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshPlaylistAdapter();
			}
		}
		else {
			// The manager is already loading or expanding, so the result will come through
			// PlaylistManagerReceiver. The flags are computed here only on a fresh launch, since
			// after recreation they were restored above; an expansion in progress brings the
			// spinner back.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio597505_track_types,
						R.array.Audio597505_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio597505_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);

		// Stores the display's current rotation in the rotation field.
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// -1 derives the control colours from the toolbar theme until onToolbarSwatchReady
		// supplies a foreground colour.
		applyThemeColors(-1);
	}

	/**
	 * Display rotation read in onCreate; -1 until then.
	 */
	private int rotation = -1;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case INFO_DIALOG_ID:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						// Clearing the flag on OK or cancel keeps a closed dialog from being
						// reopened after recreation.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case INFO_PROGRESS_ID: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Cancelling the progress dialog cancels the running lookup and forgets
						// the pending item; removeDialog discards the dialog so the next request
						// creates a fresh one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(INFO_PROGRESS_ID);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == INFO_DIALOG_ID) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// A null or empty title shows the track_has_no_title text instead.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each of the artist, album, year, stream and description sections shows its
				// heading, divider and text only when its field is non-empty; otherwise all three
				// become GONE. For a stream, setStreamTrackInfo sets artist, album and year to ""
				// so only title, stream status and description appear.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the saved offset is applied after the new text has been
							// laid out and the content has its full height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == INFO_PROGRESS_ID) {
			// Chooses the lookup by track kind: a live stream whose URI differs from lastBadHtml
			// gets a MetadataTask, any other live stream shows empty stream info at once, an asset
			// track is read through its file descriptor by an AssetInfoTask, and anything else
			// uses StreamMetadataTask. Each started task is kept in trackInfoTask so cancelling
			// the dialog or onDestroy can cancel it.
			AudioItem trackItem = pendingTrackItem;
			if (trackItem != null) {
				if (trackItem.type.isLiveStream()) {
					if (isNewStreamUri(trackItem.uri)) {
						pendingTrackItem = trackItem;
						Audio597505TrackListener listener = new Audio597505TrackListener(this, trackItem);
						MetadataTask task = new MetadataTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{trackItem.uri});
						return;
					}
					showTrackInfo(trackItem, StreamInfo.empty());
					return;
				}
				pendingTrackItem = trackItem;
				Audio597505TrackDetailsCallback listener = new Audio597505TrackDetailsCallback(this, trackItem);
				if (trackItem.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					trackInfoTask = task;
					try {
						String uri = trackItem.uri;
						String folder = playlist != null ? playlist.folder : Playlist.DEFAULT_ASSET_FOLDER; // No list yet after a rotation
						// Folder "audio" and URI "a.mp3" give "audio/a.mp3"; a null or empty
						// folder leaves just "a.mp3".
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					}
					catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						if (mainHandler != null) {
							mainHandler.post(new Audio597505ShowInfoRunnable(this, trackItem));
						}
						return;
					}
				}
				StreamMetadataTask task = new StreamMetadataTask(listener);
				trackInfoTask = task;
				task.execute(new String[]{trackItem.uri});
				return;
			}
			// Reached when the progress dialog is prepared with no pending item; an error toast is
			// posted instead.
			if (mainHandler != null) {
				mainHandler.post(new Audio597505ErrorToastRunnable(this));
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode) {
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
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before expanding so refreshPlaylistAdapter can
				// restore it when the expanded playlist arrives.
				saveListState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.share: {
				// Share text comes from the service's now-playing text when it has a prepared
				// track, with the URI appended for a remote item; otherwise from the playlist's
				// current item through buildNowPlayingText; if both give nothing it names the app.
				// A now-playing text equal to no_track counts as empty.
				String bodyText = "";
				if (audioService != null && audioService.isPrepared()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track))) {
						bodyText = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (bodyText.length() > 0) {
							bodyText = bodyText + " ";
						}
						bodyText = bodyText + currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					bodyText = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (bodyText.length() == 0) {
					bodyText = getString(R.string.listening_to, AppLabel.getLabel(this, appNameResId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, bodyText);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Only MEDIA_MOUNTED counts; a read-only mount reports a different state and is treated as
	 * unavailable.
	 */
	private static boolean isExternalStorageMounted() {
		return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio597505_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				long playlistExpirationTime = 86400000;
				loadPlaylist(playlistExpirationTime);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;

		// A paused track's blinking time ends with the screen.
		blinker.stop();

		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();

		saveListState();

		retainingConfig = false;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() != -1) {
			switch (item.getGroupId()) {
				case 6: {
					// Track Info
					if (playlist != null) {
						// Setting the pending item before showDialog lets onPrepareDialog start
						// the lookup for it.
						int playlistPosition = item.getItemId();
						AudioItem trackItem = playlist.getItem(playlistPosition);
						if (trackItem != null) {
							pendingTrackItem = trackItem;
							showDialog(INFO_PROGRESS_ID);
						}
					}

					break;
				}
				// Ringtone, notification and alarm follow the same chain: with write-settings
				// access the storage permission step runs directly; without it the user is first
				// sent to the system settings screen, and onActivityResult resumes with the saved
				// code and position.
				case 1: {
					if (ringtoneMenuEnabled) {
						int position = item.getItemId();
						if (canWriteSettings()) {
							setRingtoneWithPermission(RINGTONE_REQUEST_PERMISSION, position);
						} else {
							requestWriteSettingsPermission(RINGTONE_REQUEST_PERMISSION, position);
						}
					}
					break;
				}
				case 2: {
					if (notificationMenuEnabled) {
						int position = item.getItemId();
						if (canWriteSettings()) {
							setRingtoneWithPermission(NOTIFICATION_REQUEST_PERMISSION, position);
						} else {
							requestWriteSettingsPermission(NOTIFICATION_REQUEST_PERMISSION, position);
						}
					}
					break;
				}
				case 3: {
					if (alarmMenuEnabled) {
						int position = item.getItemId();
						if (canWriteSettings()) {
							setRingtoneWithPermission(ALARM_REQUEST_PERMISSION, position);
						} else {
							requestWriteSettingsPermission(ALARM_REQUEST_PERMISSION, position);
						}
					}
					break;
				}
				case 4: {
					if (shareMenuEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							int position = item.getItemId();
							AudioItem trackItem = playlist.getItem(position);
							if (trackItem != null) {
								String bodyText = buildNowPlayingText(trackItem);
								if (bodyText.length() == 0) {
									bodyText = getString(R.string.listening_to, AppLabel.getLabel(this, appNameResId));
								}
								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, bodyText);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				}
				case 11: {
					// Download Now
					if (playlist != null) {
						int playlistPosition = item.getItemId();
						AudioItem trackItem = playlist.getItem(playlistPosition);
						if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
							// Builds a PLAY intent for this track and wraps it in a PendingIntent
							// that goes to the cache service as the autoplay intent. Fresh
							// NotificationIds request codes keep each PendingIntent distinct,
							// because PendingIntent matching ignores extras.
							int notificationId = NotificationIds.next();
							Playlist currentPlaylist = playlist;
							String trackTitle = trackItem.title;
							Intent nowPlayingIntent = new Intent("com.valleza.audio.action.PLAY",
									null, this, AudioService.class);
							nowPlayingIntent.putExtra(
									"com.valleza.extra.TRACK_INDEX", playlistPosition);
							nowPlayingIntent.putExtra("com.valleza.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								nowPlayingIntent.putExtra("com.valleza.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							nowPlayingIntent.putExtra("com.valleza.extra.PLAYLIST_MANAGER_PREFIX",
									Audio597505_PlaylistManager.getActionPrefix());
							if (trackTitle != null && !trackTitle.isEmpty()) {
								nowPlayingIntent.putExtra("com.valleza.extra.TITLE", trackTitle);
							}

							// A PendingIntent for loading the saved playlist file travels inside
							// the play intent.
							Intent loadIntent = Audio597505_PlaylistManager.createLoadIntent(this,
									"Audio597505_playlist.json");
							nowPlayingIntent.putExtra("com.valleza.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));

							PendingIntent pendingIntent = PendingIntent.getService(this, notificationId, nowPlayingIntent, 0);
							if (pendingIntent != null) {
								// A bound cache service is called directly; otherwise the same
								// request goes to AudioCacheService as a DOWNLOAD intent carrying
								// the URI and the autoplay intent.
								if (cacheService != null) {
									cacheService.download(trackItem.uri, false, true, pendingIntent);
								}
								else {
									Intent updateIntent = new Intent("com.valleza.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									updateIntent.putExtra(
											"com.valleza.extra.FROM_URI", trackItem.uri);

									updateIntent.putExtra("com.valleza.extra.AUTOPLAY", true);
									updateIntent.putExtra("com.valleza.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(updateIntent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				case 12: {
					// Download Later
					if (playlist != null) {
						// Same as Download Now but queued without autoplay, and only for
						// downloadable tracks that are not live streams.
						int playlistPosition = item.getItemId();
						AudioItem trackItem = playlist.getItem(playlistPosition);
						if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
							if (cacheService == null) {
								Intent updateIntent = new Intent("com.valleza.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								updateIntent.putExtra(
										"com.valleza.extra.FROM_URI", trackItem.uri);
								updateIntent.putExtra("com.valleza.extra.AUTOPLAY", false);
								startService(updateIntent);
							}
							else {
								cacheService.downloadFile(trackItem.uri);
							}
						}
					}
					break;
				}
				case 13: {
					// Edit Cache
					if (playlist != null && cacheService != null) {
						// Needs the bound cache service; while it is unbound the choice does
						// nothing.
						int playlistPosition = item.getItemId();
						AudioItem trackItem = playlist.getItem(playlistPosition);
						if (trackItem != null) {
							cacheService.cancelDownload(trackItem.uri);
						}
					}
					break;
				}
				case 14: {
					int playlistPosition = item.getItemId();
					playTrack(playlistPosition);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case 15: {
					int playlistPosition = item.getItemId();
					playTrack(playlistPosition);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case 16: {
					// Pause
					int playlistPosition = item.getItemId();
					// Acts only when the service plays this playlist and the chosen row is its
					// current track; startPosition is zeroed and auto-resume turned off before the
					// pause action is sent. Stop below follows the same rule.
					if (audioService != null && playlist != null) {
						Playlist audioServicePlaylist = audioService.getPlaylist();
						if (playlist.isSamePlaylist(audioServicePlaylist)) {
							if (playlist.isCurrentIndex(playlistPosition)) {
								audioService.startPosition = 0;
								audioService.setAutoResume(false);
								Intent intent = new Intent(audioService.getPauseAction(),
										null, this, audioService.getClass());
								startService(intent);
							}
						}
					}
					break;
				}
				case 17: {
					// Stop
					int playlistPosition = item.getItemId();
					if (audioService != null && playlist != null) {
						Playlist audioServicePlaylist = audioService.getPlaylist();
						if (playlist.isSamePlaylist(audioServicePlaylist)) {
							if (playlist.isCurrentIndex(playlistPosition)) {
								audioService.startPosition = 0;
								audioService.setAutoResume(false);

								Intent intent = new Intent(audioService.getStopAction(),
										null, this, audioService.getClass());
								startService(intent);
							}
						}
					}
					break;
				}
				case 18: {
					// Reset Playback
					boolean positionReset = false;
					// Resets the stored position to 0. The playing track is also seeked to 0,
					// while any other track only has its cache record reset, which needs the bound
					// cache service. The list is redrawn only if something was reset.
					int playlistPosition = item.getItemId();
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistPosition)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setPlaybackPosition(playlist.getItemKey(playlistPosition), 0);
							}
							positionReset = true;
						}
						else if (cacheService != null) {
							cacheService.setPlaybackPosition(playlist.getItemKey(playlistPosition), 0);
							positionReset = true;
						}
						if (positionReset) {
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case 19: {
					// Delete Cache Now
					if (playlist != null) {
						// Deletes the cached file directly through a bound service, or by a DELETE
						// intent to AudioCacheService when unbound.
						int playlistPosition = item.getItemId();
						AudioItem trackItem = playlist.getItem(playlistPosition);
						if (trackItem != null) {
							if (cacheService == null) {
								Intent updateIntent = new Intent("com.valleza.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								updateIntent.putExtra(
										"com.valleza.extra.FROM_URI", trackItem.uri);
								startService(updateIntent);
							}
							else {
								cacheService.deleteCachedFile(trackItem.uri);
							}
						}
					}
					break;
				}
				default:
					return super.onContextItemSelected(item);
			}
		}
		else {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Moves the playlist cursor, then asks the service to play that index by startService; nothing
	 * is sent when the adapter has no item there or the service is not connected. titleView is
	 * cleared so the next title update looks the view up again. If not bound yet it binds with the
	 * same intent, otherwise updateProgress refreshes the controls.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
		AudioItem trackItem = null;
		if (adapter != null) {
			trackItem = adapter.getItem(position);
		}
		if (trackItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.valleza.extra.TRACK_INDEX", position);
			startService(intent);
			titleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateProgress();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS: {
				if (canWriteSettings()) {
					if (permissionRequestCode != -1 && permissionPosition != -1) {
						setRingtoneWithPermission(permissionRequestCode, permissionPosition);
					}
				}
				else {
					permissionRequestCode = -1;
					permissionPosition = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		int ringtoneType = 0;
		switch (requestCode) {
			case RINGTONE_REQUEST_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					ringtoneType = RingtoneManager.TYPE_RINGTONE;
				}
				break;
			case NOTIFICATION_REQUEST_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
				}
				break;
			case ALARM_REQUEST_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					ringtoneType = RingtoneManager.TYPE_ALARM;
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
				break;
		}
		if (ringtoneType != 0) {
			setRingtone(permissionPosition, ringtoneType);
		}
		permissionRequestCode = -1;
		permissionPosition = -1;
	}

	/**
	 * Turns a RingtoneManager type into its display name for toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int resId = R.string.ringtone;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the position is valid,
	 * the track is not a live stream, and, for a ringtone only, that the device has telephony;
	 * each failure shows its own toast. Otherwise the work goes to SetRingtoneService with the
	 * item, the playlist folder and the type.
	 */
	private void setRingtone(int position, int ringtoneType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem trackItem = null;
			if (playlist.isValidIndex(position)) {
				trackItem = playlist.getItem(position);
			}
			if (trackItem != null) {
				if (trackItem.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasTelephony()) {
					if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.valleza.SetRingtoneService.AUDIO_ITEM", trackItem);
				intent.putExtra("com.valleza.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.valleza.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A null TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, a device without a
	 * voice radio, counts as none.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Below Android 6.0 WRITE_SETTINGS is granted at install, so only API 23 and later ask
	 * Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return (Settings.System.canWrite(this));
		}
		return true;
	}

	/**
	 * First step of the ringtone chain when write-settings access is missing: it saves the code
	 * and position, explains in a dialog, and on OK opens the system screen for this package; the
	 * return arrives in onActivityResult under REQUEST_WRITE_SETTINGS. Declining or cancelling
	 * clears the saved request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
		permissionRequestCode = requestCode;
		permissionPosition = position;
		String promptMessage = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener promptListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The literal must equal the app's installed package name, or the settings
						// screen opens for a different package.
						intent.setData(Uri.parse("package:com.valleza"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = -1;
						permissionPosition = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				permissionPosition = -1;
			}
		};
		showConfirmDialog(promptMessage, promptListener, cancelListener);
	}

	/**
	 * One listener handles both buttons and tells them apart by the which argument; back or an
	 * outside touch goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Reuses a single Toast, so rapid mode changes replace the shown text instead of queueing
	 * separate toasts; null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Starts a rebuild of the playlist from its sources: an empty playlist with the current name,
	 * origin, modes and owner goes to the manager through its static setCurrentPlaylist, and the
	 * EXPAND intent carries the resource ids and the file to save into afterwards. The result
	 * arrives as PLAYLIST_EXPANDED or an ERROR status, both of which stop the spinner started
	 * here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.valleza.Audio597505.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio597505_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio597505/playlist_1013661_796455_597505";
		builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
		builder.shuffleMode = getEffectiveShuffleMode();
		builder.repeatMode = getEffectiveRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio597505_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.valleza.PlaylistManager.extra.FILES_RES_ID", R.array.Audio597505_track_files);
		intent.putExtra("com.valleza.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio597505_track_titles);
		intent.putExtra("com.valleza.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio597505_track_descriptions);
		intent.putExtra("com.valleza.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio597505_track_types);

		intent.putExtra("com.valleza.PlaylistManager.extra.FILENAME", "Audio597505_playlist.json");
		intent.putExtra("com.valleza.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * The playlist itself travels through the manager's static current playlist, not the intent;
	 * only the file name is an extra.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.valleza.Audio597505.PlaylistManager.action.SAVE",
				null, this, Audio597505_PlaylistManager.class);
		intent.putExtra("com.valleza.PlaylistManager.extra.FILENAME", "Audio597505_playlist.json");
		Audio597505_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Asks the manager to read the saved file, with maximumAge in milliseconds as the age limit
	 * passed along. The answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maximumAge) {
		Intent intent = new Intent("com.valleza.Audio597505.PlaylistManager.action.LOAD",
				null, this, Audio597505_PlaylistManager.class);
		intent.putExtra("com.valleza.PlaylistManager.extra.FILENAME", "Audio597505_playlist.json");
		intent.putExtra("com.valleza.PlaylistManager.extra.MAX_AGE_MILLISECS", maximumAge);
		startService(intent);
	}

	/**
	 * Expands the refresh action view as a spinner; before the menu is built the request is parked
	 * in startProgressWhenReady and onCreateOptionsMenu starts it.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else {
			// the refresh action is not created yet, start once it is
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears the parked request too, so a later menu build does not start a spinner.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Creates the adapter on first use and otherwise swaps the playlist into it, restores the
	 * saved scroll, then handles auto-play once both playlist and service exist. A requested
	 * track, or track 0 when pendingAutoPlay is set, plays only if the service is stopped or
	 * paused on another playlist. Example: AutoPlayTrack 3 with the service playing another
	 * playlist does not play, but autoPlayTrack still becomes -1. Without a playlist or service
	 * the request waits for onServiceConnected.
	 */
	void refreshPlaylistAdapter() {
		if (playlistView == null) {
			return;
		}
		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new AudioListAdapter(this,
					this, this, playlist, R.layout.audio_list_row_audio597505));
		}
		else {
			AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListScroll();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !playlistMatch)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (!pendingAutoPlay) {
				return;
			}
			else {
				boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !playlistMatch)) {
					playTrack(0);
				}
			}
			pendingAutoPlay = false;
		}
	}

	/**
	 * One private preferences file holds the shuffle and repeat modes; getPreferences, used for
	 * the list state, reads a different file.
	 */
	private SharedPreferences getModePreferences() {
		return getSharedPreferences("com.valleza.AudioActivity", Context.MODE_PRIVATE);
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(foregroundColor);
	}

	private Toast toast = null;
	private int toolbarColor;
	/**
	 * Defaults until applyThemeColors sets them; textColor marks active elements and iconColor
	 * inactive mode icons.
	 */
	private int textColor = 0xdfffffff;
	private int iconColor = 0xdfffffff;

	/**
	 * -1 means no foreground color is given, so the text color is derived as the contrast of the
	 * toolbar theme color. Play, pause, title and times use textColor; shuffle and repeat use
	 * iconColor.
	 */
	private void applyThemeColors(int foregroundColor) {
		// If no toolbar theme is found here, textColor keeps its previous value.
		if (foregroundColor == -1) {
			int toolbarThemeResId = ThemeUtils.getStyleResource(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarThemeResId);
				foregroundColor = ThemeUtils.getForegroundColor(toolbarContext);
				textColor = foregroundColor;
			}
		}
		else {
			textColor = foregroundColor;
		}
		// Without a toolbar theme iconColor stays equal to textColor; with one it becomes the
		// theme's inactive variant of textColor.
		iconColor = textColor;

		int toolbarThemeResId = ThemeUtils.getStyleResource(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarThemeResId);
			iconColor = ThemeUtils.getInactiveColor(toolbarContext, textColor);
		}

		ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = (TextView)findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(textColor);
		}
		TextView currentTimeText = (TextView)findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(textColor);
		}
		ImageView prevImage = (ImageView)findViewById(R.id.prev);
		if (prevImage != null) {
			prevImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImage = (ImageView)findViewById(R.id.next);
		if (nextImage != null) {
			nextImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			shuffleImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			repeatImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeText = (TextView)findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(textColor);
		}
	}

	/**
	 * Switches for the row menu entries and the toolbar share action; all start true.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("com.valleza.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.valleza.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					// isPlayingCurrentPlaylist returns true only with a non-null audioService, and
					// this dereference relies on that.
					Intent intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Applies the mode to the local playlist, shuffling it for SHUFFLE, and to the service's
	 * playlist, which is shuffled too unless hasSameOrder says it already matches the local order.
	 * The icon is updated and the mode stored with commit, which writes before returning, so
	 * getEffectiveShuffleMode returns it from then on.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getModePreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sets the mode on the service, the local playlist and the icon, then stores it under
	 * REPEAT_MODE so getEffectiveRepeatMode returns it from then on.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getModePreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Formats the share text for one track. With a title, any artist, album and year follow in
	 * parentheses separated by commas: title "Song", artist "A", year "1999" gives "Song (A,
	 * 1999)", and album "B" alone gives "Song (B)". A remote track gets a space and its URI
	 * appended; without a title the URI alone is used. A non-empty result is wrapped in
	 * listening_to; a null item or one with neither title nor URI returns "".
	 */
	private String buildNowPlayingText(AudioItem trackItem) {
		String text = "";
		if (trackItem != null) {
			String title = trackItem.title;
			if (title != null && title.length() > 0) {
				String artist = trackItem.artist;
				String album = trackItem.album;
				String year = trackItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					}
					else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				text = trackItem.isRemote() ? (title.length() > 0 ? title + " " : title) + trackItem.uri : title;
			}
			else {
				String uri = trackItem.uri;
				if (uri != null && uri.length() > 0) {
					text = trackItem.uri;
				}
			}
		}
		return text.length() > 0 ? getString(R.string.listening_to, text) : text;
	}

	/**
	 * Clears the lookup state first, so a later rotation does not restart the lookup, then on the
	 * main thread closes the progress dialog, fills the dialog fields, resets the scroll and shows
	 * the info dialog. Posting lets callers on any thread use it.
	 */
	void showTrackInfo(final AudioItem trackItem, final StreamInfo metadata) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(INFO_PROGRESS_ID);
					setStreamTrackInfo(trackItem, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(INFO_DIALOG_ID);
					isNewStreamUri(trackItem.uri);
				}
			});
		}
	}

	/**
	 * Fills the dialog fields for a stream. With metadata the title becomes the track title, two
	 * line separators, then the song title, unless the song title is empty, and the stream section
	 * lists status, current and unique listeners, peak, maximum and bitrate one per line. Artist,
	 * album and year are cleared so their sections hide; the description comes from the item.
	 */
	private void setStreamTrackInfo(AudioItem trackItem, StreamInfo metadata) {
		String shoutcastText;
		// StreamInfo.empty() is compared by identity. It and null both mean no metadata: title
		// only and an empty stream section.
		if (metadata != null && metadata != StreamInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0
					? trackItem.title + lineSeparator + lineSeparator + metadata.getSongTitle() : trackItem.title;
			shoutcastText = new StringBuilder()
					.append(getString(metadata.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							metadata.peakListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							metadata.maxListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, metadata.bitrate))
					.toString();
		}
		else {
			trackInfoTitle = trackItem.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = trackItem.description;
	}

	/**
	 * Ends the pending track-info lookup, so that no later rotation starts it again.
	 */
	void stopProgressDialog() {
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	/**
	 * A null URI counts as not new; any other URI is new unless it equals lastBadHtml.
	 */
	private boolean isNewStreamUri(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Brings a freshly loaded or expanded playlist into line with the service. If the service
	 * holds a non-identical copy of the same playlist, the new playlist's cursor is set to the
	 * service's track: the service playlist's index if it points at the service's current item,
	 * else that item searched in the new list by identity, then by URI. Example: service index -1
	 * but the item found at 6 sets the cursor to 6. A different playlist in the service returns
	 * early.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist serviceCurrentPlaylist = audioService.getPlaylist();
			if (serviceCurrentPlaylist != null) {
				Playlist.sync();
				if (!serviceCurrentPlaylist.isIdenticalTo(playlist)) {
					if (!serviceCurrentPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int playlistIndex = serviceCurrentPlaylist.getCurrentIndex();
					if (playlistIndex == -1 || !AudioItem.areSame(serviceCurrentPlaylist.getItem(playlistIndex),
							audioService.getCurrentItem())) {
						AudioItem trackItem = audioService.getCurrentItem();
						if (trackItem != null) {
							playlistIndex = newPlaylist.indexOf(trackItem);
							if (playlistIndex == -1) {
								playlistIndex = newPlaylist.indexOfUri(trackItem.uri);
							}
						}
						else {
							playlistIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(playlistIndex)) {
						newPlaylist.setCurrentIndex(playlistIndex);
					}
				}
				// Copies the service's playback state into the new playlist before handing it
				// over.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getEffectiveShuffleMode());
		updateRepeatIcon(getEffectiveRepeatMode());
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Stops only when the time view exists, and leaves it visible so a pause ending mid-blink does
	 * not leave the time hidden.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns the seek bar and current time to the start; the total time is left as it is.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.valleza.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.valleza.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles the playlist manager's results. For LOADED and EXPANDED, whether the service takes
	 * the new playlist is decided before the field is replaced: it does when the service has no
	 * playlist or the same one. The new playlist gets the effective modes, so stored preferences
	 * override the file's. NOT_LOADED falls back to expanding from the sources, and ERROR stops
	 * the spinner for expansion failures.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.valleza.Audio597505.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean playlistMatch = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
						playlistMatch = true;
					}
				}
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				Playlist loadedPlaylist = Audio597505_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIcons();
					// The loaded playlist is written back to its file after its modes were
					// replaced.
					savePlaylist();
					// playlistMatch is true only with a non-null audioService, so the dereference
					// happens only then.
					if (playlistMatch) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateProgress();
					// A service paused on this playlist restarts the blinking time.
					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							startBlinking();
						}
					}
				}
			}
			else if ("com.valleza.Audio597505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.valleza.Audio597505.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistMatch = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
						playlistMatch = true;
					}
				}
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				Playlist expandedPlaylist = Audio597505_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIcons();
					// No save here, since expandPlaylist asked the manager to save after
					// expanding.
					if (playlistMatch) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.valleza.Audio597505.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.valleza.Audio597505.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.valleza.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// An unknown status string makes valueOf throw. Only the expansion errors need
					// handling, to stop the spinner started by expandPlaylist.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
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

	/**
	 * Keeps the controls in step with the service's local broadcasts. Every broadcast is ignored
	 * while the service is unconnected or plays another playlist. The last condition amounts to a
	 * test for ERROR, so TRACK_CHANGED passes through with no effect.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.valleza.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra(
						"com.valleza.extra.STATE");
				intent.getIntExtra(
						"com.valleza.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException for an unknown state name and
				// NullPointerException when the extra is missing.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				// Preparing shows the new title, the pause button and a zeroed position; Playing
				// starts progress polling; Paused switches to play and blinks the time; Stopped
				// resets progress and blanks the title unless it already reads no_track. The list
				// is redrawn after every state change.
				switch (state) {
					case Preparing:
						if (audioService != null) {
							String text = audioService.getNowPlayingText();
							setTrackTitle(text);
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						updateProgress();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.valleza.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.valleza.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String timeText = TimeFormat.format(position);
					setCurrentTimeText(timeText);
				}
			}
			else if ("com.valleza.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text becomes no_track. With the service stopped, a title other than
				// no_track is blanked instead of being replaced.
				String text = intent.getStringExtra("com.valleza.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			}
			else if (!"com.valleza.broadcast.TRACK_CHANGED".equals(action)
					&& "com.valleza.broadcast.ERROR".equals(action)) {
				String errorText = intent.getStringExtra("com.valleza.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setTrackTitle(errorText);
				}
			}
		}
	}

	/**
	 * Track requested by the launch intent, or -1 for none; cleared once played or checked.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Runs when a bindService from onStart or playTrack connects. It takes the service from the
	 * binder, refreshes the controls and reconciles playlists: an empty service receives this
	 * playlist, while a service already holding the same playlist has its instance adopted here
	 * and in the adapter, so both sides work on one object. A waiting auto-play request is then
	 * served.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The later null checks on audioService cover a binder reference that yields null.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			updateProgress();
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * On connection the cache service is set to the shared key and mergeAndDelete is called with
	 * this activity's own cache file name, then CacheSyncTask reconciles the playlist against the
	 * cache in the background.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentKey("audio_cache.dat");
			cacheService.mergeAndDelete("Audio597505_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio597505.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheProgressListener = null;
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Runs off the main thread after the cache service connects and walks every playlist item,
	 * bringing cache records in line with the files on disk and with the service's playback state.
	 * It returns whether any record changed, and onPostExecute then redraws the list. onStop
	 * cancels it, and the loop checks isCancelled before each item.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio597505 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] args) {
			// For each cached item: an unpinned DOWNLOADED record is pinned if its file exists and
			// reset to NONE if not, and a pinned record whose file is gone is unpinned. With
			// caching off no file is looked for, so both cases take the missing-file branch.
			boolean changed = false;
			Playlist playlist = activity.playlist;
			if (playlist != null && activity.cacheService != null) {
				boolean cachingEnabled = CacheSettings.isEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playlistIsCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem serviceCurrentItem = playlistIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int playlistSize = activity.playlist.size();

					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							boolean isCurrentTrack = item.isSameAs(serviceCurrentItem);
							boolean hasCacheItem = activity.cacheService.isDownloaded(fromUri);
							if (hasCacheItem) {
								CacheItem cacheItem = activity.cacheService.getItem(fromUri);
								if (!cacheItem.pinned) {
									boolean fileExists = false;
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										// A file is looked for only when caching is on. Otherwise
										// fileExists stays false, so downloaded records are reset.
										if (cachingEnabled && activity.cacheService != null && cacheItem.fileName != null &&
												cacheItem.fileName.length() > 0 &&
												(new File(activity.cacheService.getFilePath(fromUri))).exists()) {
											fileExists = true;
										}
										if (fileExists) {
											activity.cacheService.setItemPinned(fromUri, true);
										} else {
											activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								} else {
									boolean fileExists = false;
									if (cachingEnabled && activity.cacheService != null && cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											(new File(activity.cacheService.getFilePath(fromUri))).exists()) {
										fileExists = true;
									}
									if (!fileExists) {
										activity.cacheService.setItemPinned(fromUri, false);
										changed = true;
									}
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto download on, queued items are queued again with
								// the cache service, but only if they are downloadable and not
								// live streams.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.downloadFile(item.uri);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									if (!playlistIsCurrent || !isCurrentTrack) {
										activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current track gets STREAMING or PLAYING while playing, PAUSED
							// when paused, and keeps its state otherwise; this runs whether or not
							// it had a cache record.
							if (playlistIsCurrent && isCurrentTrack) {
								CacheItem.CacheState newState = null;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else if (activity.audioService.isPaused()) {
									newState = CacheItem.CacheState.PAUSED;
								}
								if (newState != null) {
									activity.cacheService.setItemStatus(fromUri, newState);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a connected playback service only the pin and file checks run; play
					// states are left alone.
					int playlistSize = activity.playlist.size();
					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							boolean hasCacheItem = activity.cacheService.isDownloaded(fromUri);
							if (hasCacheItem) {
								CacheItem cacheItem = activity.cacheService.getItem(fromUri);
								if (cacheItem.pinned) {
									boolean fileExists = false;
									if (cachingEnabled && activity.cacheService != null && cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											(new File(activity.cacheService.getFilePath(fromUri))).exists()) {
										fileExists = true;
									}
									if (!fileExists) {
										activity.cacheService.setItemPinned(fromUri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = false;
									if (cachingEnabled && activity.cacheService != null && cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											(new File(activity.cacheService.getFilePath(fromUri))).exists()) {
										fileExists = true;
									}
									if (fileExists) {
										activity.cacheService.setItemPinned(fromUri, true);
									} else {
										activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return changed;
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The result is the Boolean from doInBackground; the list is redrawn only when
			// something changed and the task was not cancelled.
			Boolean changed = (Boolean)result;
			if (!isCancelled()) {
				if (changed) {
					if (activity.playlistView != null) {
						RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * Looked up on first use and kept; onStop clears titleView and seekBar so they are found
	 * again.
	 */
	private TextView totalTimeView;

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	private TextView currentTimeView;

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private TextView titleView;

	/**
	 * statusText is recorded even when the view is missing, so the text is still saved and
	 * restored with the instance state.
	 */
	private void setTrackTitle(String titleText) {
		statusText = titleText;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(titleText);
		}
	}

	private ImageButton playButton;

	private ImageButton pauseButton;

	/**
	 * Exactly one of play and pause stays visible; pause shows only when playing is true and the
	 * service plays this playlist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = (playing && isPlayingCurrentPlaylist());

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Flipped on each blink tick; the time view is shown when it was true and hidden when it was
	 * false.
	 */
	private boolean blinkVisible = false;

	/**
	 * BlinkTimer runs this on each tick while a track is paused; stopBlinking stops it and
	 * restores visibility.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service for the position and reschedules itself 1000 ms later on the seek bar
	 * while the service is playing; it stops once playback stops or the seek bar or service is
	 * gone. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						String timeText = TimeFormat.format(position);
						setCurrentTimeText(timeText);
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private SeekBar seekBar;

	/**
	 * Looks the seek bar up again, then either enables it for this playlist's playback or resets
	 * every control to the idle no_track state. When prepared, the seek bar's maximum becomes the
	 * duration and the title is replaced only if none is shown or it reads no_track, so other text
	 * such as an error stays. A listener is installed and the buttons follow isPlaying.
	 */
	private void updateProgress() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekProgress = audioService.getCurrentPosition();
					String timeText = "0:00";
					if (seekProgress != -1) {
						seekBar.setProgress(seekProgress);
						timeText = TimeFormat.format(seekProgress);
					}
					else {
						seekBar.setProgress(0);
					}
					setCurrentTimeText(timeText);

					// A duration of -1 shows 0:00 as the total.
					int mediaDuration = audioService.getDuration();
					timeText = "0:00";
					if (mediaDuration != -1) {
						timeText = TimeFormat.format(mediaDuration);
					}
					setTotalTimeText(timeText);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek; setProgress calls from the updater arrive with
						// fromUser false and are ignored. A drag while another playlist plays only
						// moves the time text.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							String timeText = TimeFormat.format(progress);
							setCurrentTimeText(timeText);
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				String timeText = "0:00";
				setCurrentTimeText(timeText);
				setTotalTimeText(timeText);
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * OFF shows the plain icon in iconColor; ONE_TRACK shows the repeat-one icon and ALL_TRACKS
	 * the plain icon, both in textColor. For ALL_TRACKS the SRC_IN filter applied after the switch
	 * replaces the colorPrimary filter set first.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = iconColor;
					break;
				case ONE_TRACK:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = textColor;
					break;
				case ALL_TRACKS:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = textColor;
					break;
				default:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and only recolours it with textColor; SEQUENTIAL sets the
	 * shuffle drawable in iconColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = iconColor;
					break;
				case SHUFFLE:
					color = textColor;
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound) {
			if (!serviceBindRequested) {
				serviceBindRequested = true;
				Intent intent = new Intent("com.valleza.audio.action.START",
						null, this, AudioService.class);
				intent.putExtra("com.valleza.extra.PLAYER_TYPE", 0);
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
		}
		// The cache service is started too, so that downloads go on after this screen stops.
		if (!cacheBound) {
			Intent intent = new Intent("com.valleza.AudioCache.action.START", null, this, AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.valleza.broadcast.STATE_CHANGED");
			filter.addAction("com.valleza.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.valleza.broadcast.POSITION_CHANGED");
			filter.addAction("com.valleza.broadcast.TRACK_CHANGED");
			filter.addAction("com.valleza.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.valleza.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.valleza.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.valleza.Audio597505.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.valleza.Audio597505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.valleza.Audio597505.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.valleza.Audio597505.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.valleza.Audio597505.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updateProgress();
	}
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio597505_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * The gate for most control updates: true only when the service is connected, a playlist is
	 * loaded and the service's playlist is the same one by isSamePlaylist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * getPreferences uses a file private to this activity; a missing entry scrolls to row 0.
	 */
	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, together with the
	 * playlist's playback state name and current index.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());

					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored before anything is played.
		if (position < 0) {
			return;
		}

		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateTrackMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem trackItem = playlist.getItem(position);

			if (trackItem != null) {
				menu.setHeaderTitle(trackItem.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
			if (trackItem != null) {
				AudioListAdapter.addCacheItems(menu, position, playlist, audioService, cacheService);
			}
		}
	}
}
