/*
 * Checks playback on the Audio573627 screen through its own controls. setUp creates a Host and its
 * AudioService but only builds the controller, so each test may add launch extras before open runs
 * setup and waits for four rows. Helpers tap rows or views, choose options items from a freshly
 * prepared menu, and move the main looper's clock forward, then pump Host so that service intents
 * and UI updates land before each assertion. Host's media info gives every track 180000 ms, so
 * advancing the clock by that much reaches a track's end. One test drives Playlist directly for
 * the end-of-list rules.
 */
package com.valleza;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback on Audio573627, through its rows, buttons, seek bar and options menu. Every
 * track lasts three minutes (Host's media info).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
    private Host host;
    private ActivityController<Audio573627> controller;
    private Audio573627 screen;
    private AudioService service;

    @Before
    public void setUp() throws Exception
    {
        host = new Host();
        service = host.service(AudioService.class, null);
        controller = host.launch("Audio573627");
    }

    @After
    public void tearDown()
    {
        // The screen's receivers stay in the app-wide LocalBroadcastManager until it is destroyed.
        if (screen != null)
        {
            // screen stays null when a test never opened it, as in theListEndsFollowTheRepeatMode,
            // and destroying an activity that was never set up is skipped.
            controller.pause().stop().destroy();
        }
        host.close();
    }

    private void open()
    {
        screen = controller.setup().get();
        // Every test here uses the same four-row playlist.
        host.waitFor("the playlist", () -> list().getChildCount() == 4);
    }

    private RecyclerView list()
    {
        return (RecyclerView)controller.get().findViewById(R.id.recycler);
    }

    private void tapRow(int row)
    {
        list().getChildAt(row).performClick();
        host.pump();
    }

    private void tap(int id)
    {
        screen.findViewById(id).performClick();
        host.pump();
    }

    private String text(int id)
    {
        return ((TextView)screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id)
    {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void play(int millis)
    {
        // idleFor runs whatever falls due while the clock moves forward, which also advances the
        // shadow player; the pump then delivers any service intents those runs started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.pump();
    }

    /**
     * The options menu as it is when opened.
     */
    private Menu menu()
    {
        Menu menu = shadowOf(screen).getOptionsMenu();
        // Preparing the menu applies the current check states, as when the user opens it.
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void choose(int id)
    {
        // The item comes from the prepared menu, so an id the menu lacks gives findItem null.
        screen.onOptionsItemSelected(menu().findItem(id));
        host.pump();
    }

    @Test
    public void tappingARowPlaysThatTrackAlsoWhileAnotherIsPaused()
    {
        open();
        tapRow(1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Evening Tide", text(R.id.track_title));
        assertEquals("3:00", text(R.id.time_total));
        assertTrue(shown(R.id.pause));

        play(5000);
        tap(R.id.pause);
        tapRow(0);
        assertEquals("Morning Bells", text(R.id.track_title));
        // The new row starts from zero even though the paused track stood at five seconds.
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.pause));
    }

    @Test
    public void playButtonPlaysAndResumesWhereItWasPaused()
    {
        open();
        tap(R.id.play);
        assertEquals("Morning Bells", text(R.id.track_title));
        play(10000);
        tap(R.id.pause);
        assertTrue(shown(R.id.play));
        play(5000);
        tap(R.id.play);

        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // Within 100 ms of ten seconds: the five seconds spent paused added nothing to the
        // position.
        assertEquals(10000, service.getCurrentPosition(), 100);
        assertEquals("0:10", text(R.id.time_current));
    }

    @Test
    public void nextAndPreviousMoveThroughTheList()
    {
        open();
        tapRow(0);
        tap(R.id.next);
        assertEquals("Evening Tide", text(R.id.track_title));
        tap(R.id.prev);
        assertEquals("Morning Bells", text(R.id.track_title));
        // At the first row, previous stays on that row and keeps it playing.
        tap(R.id.prev);

        assertEquals("Morning Bells", text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void underShuffleNextPlaysEveryOtherTrackOnceAndPreviousGoesBack()
    {
        open();
        tap(R.id.indicator_shuffle);
        tapRow(1);
        Set<String> heard = new HashSet<>();
        heard.add(text(R.id.track_title));
        // Three nexts after the starting row must yield four distinct titles, so shuffle reached
        // every track once.
        for (int i = 0; i < 3; i++)
        {
            tap(R.id.next);
            heard.add(text(R.id.track_title));
        }
        assertEquals(4, heard.size());
        String last = text(R.id.track_title);
        // Going back and then forward returns to the same track, so the shuffled order is kept
        // rather than drawn again.
        tap(R.id.prev);
        tap(R.id.next);
        assertEquals(last, text(R.id.track_title));
    }

    /**
     * The rules at the ends of the list that the screen's tests do not reach.
     */
    @Test
    public void theListEndsFollowTheRepeatMode()
    {
        // Three tracks with indices 0 to 2; the other arrays are empty.
        Playlist list = new Playlist.PlaylistBuilder("rules", "rules").addTracks(new String[]{"a", "b", "c"}, new String[0], new String[0], new String[0]).build();
        list.setCurrentIndex(2);
        // At the last index under the default mode, next returns -1, meaning nothing follows.
        assertEquals(-1, list.next(Playlist.AdvanceReason.MANUAL));
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        list.setCurrentIndex(1);
        // ONE_TRACK does not hold a manual next: from 1 it moves to 2.
        assertEquals(2, list.next(Playlist.AdvanceReason.MANUAL));
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps 2 to 0, and previous wraps 0 back to 2.
        assertEquals(0, list.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, list.previous());
    }

    @Test
    public void theEndOfATrackGoesOnAsTheRepeatModeSays()
    {
        open();
        tapRow(0);
        // Without repeat, the end of row 0 goes on to row 1, while the end of row 3, the last,
        // stops playback.
        play(180000);
        assertEquals("Evening Tide", text(R.id.track_title));
        tapRow(3);
        play(180000);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());

        // One tap repeats the current song, so row 3 starts again after its end.
        tap(R.id.indicator_repeat);
        tapRow(3);
        play(180000);
        assertEquals("Valleza Radio", text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        // A second tap changes the mode so that the end of the last row wraps to the first.
        tap(R.id.indicator_repeat);
        play(180000);
        assertEquals("Morning Bells", text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void stopFromTheMenuStops()
    {
        open();
        tapRow(2);
        play(3000);
        choose(R.id.stop);

        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertTrue(shown(R.id.play));
        // Stop resets the shown time to zero as well as the state.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void seekBarFollowsAndSeeksAndTheTimeBlinksWhilePaused()
    {
        open();
        tapRow(0);
        play(3500);
        SeekBar bar = (SeekBar)screen.findViewById(R.id.seekbar);
        // The bar's range is the track length in milliseconds.
        assertEquals(180000, bar.getMax());
        assertEquals(3000, bar.getProgress(), 100);
        assertEquals("0:03", text(R.id.time_current));

        long now = android.os.SystemClock.uptimeMillis();
        // A press and release at the bar's middle seeks to about half of 180000, checked within
        // ten seconds of 90000.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, bar.getWidth() / 2f, bar.getHeight() / 2f, 0));
        host.pump();
        assertEquals(90000, service.getCurrentPosition(), 10000);
        // After the seek, the time text is the bar's progress put through TimeFormat.
        assertEquals(TimeFormat.format(bar.getProgress()), text(R.id.time_current));

        tap(R.id.pause);
        // While paused, the time is hidden after 500 ms and shown again after another 500.
        play(500);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        play(500);
        assertTrue(shown(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreToldAndKeptAfterARestart() throws Exception
    {
        open();
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        tap(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        choose(R.id.repeat_mode_all);
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
        // The whole life cycle ends, and the new controller is a fresh activity, so the modes
        // checked below come from what the app kept.
        controller.pause().stop().destroy();

        controller = host.launch("Audio573627");
        open();
        Menu menu = menu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        tapRow(3);
        // Tapping a row hands the kept modes to the service.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    @Test
    public void shareSendsTheNowPlayingTextAndGoToCurrentTrackAnswers()
    {
        open();
        tapRow(2);
        choose(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Harbour Song http://localhost:8080/harbour_song.mp3", share.getStringExtra(Intent.EXTRA_TEXT));

        choose(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoPlayTrackPlaysThatRowAndARotationKeepsTheControls()
    {
        // The extra is added before setup, so onCreate sees it in the launch intent.
        controller.getIntent().putExtra("AutoPlayTrack", 1);
        open();
        assertEquals("Evening Tide", text(R.id.track_title));
        play(2000);
        // recreate builds a new activity, so screen must be fetched again because the helpers read
        // from it.
        controller.recreate();
        screen = controller.get();
        host.waitFor("the playlist", () -> list().getChildCount() == 4);

        assertEquals("Evening Tide", text(R.id.track_title));
        assertEquals("3:00", text(R.id.time_total));
        assertTrue(shown(R.id.pause));

        // The launch extra was used up: a rotation after a stop starts nothing.
        choose(R.id.stop);
        controller.recreate();
        screen = controller.get();
        host.waitFor("the playlist", () -> list().getChildCount() == 4);
        assertTrue(service.isStopped());
    }

    @Test
    public void remoteFilesAndStreamsPlayByUrl()
    {
        final List<DataSource> sources = new ArrayList<>();
        // Records each data source in the order the player receives them.
        ShadowMediaPlayer.setMediaInfoProvider(source ->
        {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(180000, 0);
        });
        open();
        tapRow(2);
        tapRow(3);

        // Row 2 is passed to the player as the remote file's URL, and row 3 as the stream URL, in
        // tap order.
        assertEquals(DataSource.toDataSource("http://localhost:8080/harbour_song.mp3"), sources.get(0));
        assertEquals(DataSource.toDataSource("http://localhost:8080/stream"), sources.get(1));
        assertEquals("Valleza Radio", text(R.id.track_title));
    }

    @Test
    public void aTrackThatFailsToPlayReportsTheError()
    {
        ShadowMediaPlayer.setMediaInfoProvider(source ->
        {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(180000, 0);
            // An error is scheduled one second into every track, which play(1000) reaches; the two
            // codes appear verbatim in the title.
            info.scheduleErrorAtOffset(1000, 1, -1004);
            return info;
        });
        open();
        tapRow(2);
        play(1000);

        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("Unable to play the track (error 1, -1004)", text(R.id.track_title));
    }

    @Test
    public void aLaterPlayIntentLoadsItsSavedPlaylistAndPlaysTheTrack() throws Exception
    {
        open();
        String id = service.getPlaylist().id;
        Playlist other = new Playlist.PlaylistBuilder("other", "other").addTracks(new String[]{"morning_bells.mp3"}, new String[]{"Other"}, new String[]{""}, new String[]{"asset"}).build();
        // Swaps in a one-track list with another id, so playing must bring back the saved list.
        service.setPlaylist(other);
        Intent load = Audio573627_PlaylistManager.createLoadIntent(host.app, "Audio573627_playlist.json");
        Intent play = new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class);
        play.putExtra("com.valleza.extra.TRACK_INDEX", 2);
        play.putExtra("com.valleza.extra.PLAYLIST_ID", id);
        play.putExtra("com.valleza.extra.PLAYLIST_MANAGER_PREFIX", Audio573627_PlaylistManager.getActionPrefix());
        play.putExtra("com.valleza.extra.TITLE", "Harbour Song");
        // The load intent travels inside the play intent as a PendingIntent, so the service can
        // load the saved list whose id it was given.
        play.putExtra("com.valleza.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, load, 0));
        // Sending starts AudioService, and Host's pump picks that up from the started services.
        PendingIntent.getService(host.app, 2, play, 0).send();

        // Loading runs on another thread, so this waits until the service plays.
        host.waitFor("the saved playlist", () -> service.isPlaying());
        assertEquals(id, service.getPlaylist().id);
        assertEquals("Harbour Song", service.getCurrentItem().title);
    }
}
