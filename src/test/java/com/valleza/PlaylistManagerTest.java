/*
 * Drives the playlist manager through a launched Audio573627 screen and through intents started
 * straight on the app, then checks what the manager reports. setUp builds a fresh Host and
 * registers one local receiver that appends to heard. Because the manager answers asynchronously,
 * most tests wait on heard or on the screen's rows with host.waitFor before asserting. The saved
 * list lives in the app file FILE, which tests read, delete or overwrite to set up the stale and
 * broken cases. status() asks the manager for its stored status apart from any broadcast, and
 * tearDown closes the Host after each test.
 */
package com.valleza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Audio573627's playlist manager as a user meets it: first start, stop and start again, refresh,
 * a stale or unreadable saved list, CANCEL; and the reading of .m3u and .pls files.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Name of the saved-list file. getFileStreamPath turns it into a path in the app's files
     * directory.
     */
    private static final String FILE = "Audio573627_playlist.json";
    /**
     * Playlist id expected in the saved JSON. Tests that build their own list also pass it as both
     * builder arguments.
     */
    private static final String ID = "Audio573627/playlist_1013661_796455_573627";
    /**
     * Row titles the screen shows, in order, once the default list is expanded. Waits compare the
     * row count against this length of 4.
     */
    private static final String[] ROWS = {"Morning Bells", "Evening Tide", "Harbour Song", "Valleza Radio"};

    /**
     * Built anew in setUp and closed in tearDown.
     */
    private Host host;
    /**
     * The manager's broadcasts as they arrive: the action's last word and the status they carry.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception
    {
        host = new Host();
        IntentFilter filter = new IntentFilter();
        // Listens for five broadcast actions, each formed as the manager's action prefix plus
        // "broadcast." plus the name.
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"})
        {
            filter.addAction(Audio573627_PlaylistManager.getActionPrefix() + "broadcast." + name);
        }
        // An intent matches only if every category it carries is in the filter, so this admits
        // broadcasts sent with the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // A LocalBroadcastManager receiver only hears broadcasts sent through
        // LocalBroadcastManager inside this app.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String status = intent.getStringExtra("com.valleza.PlaylistManager.extra.STATUS");
                // Keeps the text after the last dot of the action, so
                // "...broadcast.PLAYLIST_SAVED" becomes "PLAYLIST_SAVED". It then appends ":" and
                // the status extra when there is one, as in "ERROR:CANCELLED_EXPANDING".
                heard.add(intent.getAction().replaceAll(".*\\.", "") + (status != null ? ":" + status : ""));
            }
        }, filter);
    }

    @After
    public void tearDown()
    {
        host.close();
    }

    @Test
    public void firstStartExpandsTheArraysShowsTheRowsAndSavesTheList() throws Exception
    {
        // setup() takes the screen through create, start and resume. With no saved file the
        // manager reports NOT_FOUND and expands the list.
        Audio573627 screen = host.<Audio573627>launch("Audio573627").setup().get();
        // Waits on the broadcast and on the row count, because the broadcast and the filled list
        // view need not arrive together.
        host.waitFor("the saved list", () -> heard.contains("PLAYLIST_SAVED") && rows(screen).size() == ROWS.length);

        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals(Arrays.asList(ROWS), rows(screen));
        // The exact order is the missing file, then the expansion, then the save of the expanded
        // list.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(host.app.getFileStreamPath(FILE).toPath()), UTF_8));
        assertEquals(ID, saved.getString("id"));
        // The fourth saved track (index 3) carries the stream URI produced by the expansion.
        assertEquals("http://localhost:8080/stream", saved.getJSONArray("tracks").getJSONObject(3).getString("uri"));
    }

    @Test
    public void stopSavesTheListAndAStartWithinADayLoadsIt() throws Exception
    {
        ActivityController<Audio573627> controller = host.<Audio573627>launch("Audio573627").setup();
        host.waitFor("the saved list", () -> heard.contains("PLAYLIST_SAVED"));
        File file = host.app.getFileStreamPath(FILE);
        // Deleting the file written on first start means file.exists below can only pass if the
        // stop wrote the file again.
        assertTrue(file.delete());
        // Clears the log so that the count below starts from the stop.
        heard.clear();

        // Pausing and stopping the screen makes the manager save the current list.
        controller.pause().stop();
        host.waitFor("the save on stop", () -> heard.contains("PLAYLIST_SAVED"));
        assertTrue(file.exists());
        // The file is only moments old, so the restart loads it rather than expanding it, and then
        // saves again.
        controller.restart().resume();
        // Waits for three entries: the save on stop, the load on start and the save after the
        // load.
        host.waitFor("the loaded list", () -> heard.size() == 3);

        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
        assertEquals(Arrays.asList(ROWS), rows(controller.get()));
    }

    @Test
    public void refreshExpandsAgainWithProgressOnTheRefreshItem() throws Exception
    {
        Audio573627 screen = host.<Audio573627>launch("Audio573627").setup().get();
        host.waitFor("the saved list", () -> heard.contains("PLAYLIST_SAVED"));
        heard.clear();
        // The refresh item from the options menu that Robolectric recorded for the screen.
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);

        // Selecting refresh expands the item's action view as progress straight away, before any
        // broadcast arrives.
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.waitFor("the expanded list", () -> heard.contains("PLAYLIST_SAVED"));

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        // The action view is collapsed again once the save has been reported.
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(Arrays.asList(ROWS), rows(screen));
    }

    @Test
    public void cancelStopsAnExpandUnderWay() throws Exception
    {
        // asked opens when the request for stream.pls arrives, and answer holds that request open
        // until the test releases it.
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch answer = new CountDownLatch(1);
        // Serves /stream.pls with a handler that sends no response, so the expand stays in
        // EXPANDING long enough to be cancelled.
        host.server.createContext("/stream.pls", exchange ->
        {
            asked.countDown();
            try
            {
                answer.await(10, TimeUnit.SECONDS);
            }
            catch (InterruptedException e)
            {
                // Restores the interrupt flag that await cleared.
                Thread.currentThread().interrupt();
            }
            // Closes the exchange without response headers, so the reader gets no playlist body.
            exchange.close();
        });
        try
        {
            Audio573627 screen = host.<Audio573627>launch("Audio573627").setup().get();
            // Once the request has arrived the expand is under way, so the status and the progress
            // view can be checked.
            host.waitFor("the read of stream.pls", () -> asked.getCount() == 0);
            MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
            assertEquals(PlaylistStatus.EXPANDING, status());
            assertTrue(refresh.isActionViewExpanded());

            // Sends CANCEL straight to the manager service, using the prefix plus "action." form.
            host.app.startService(new Intent(Audio573627_PlaylistManager.getActionPrefix() + "action.CANCEL", null, host.app, Audio573627_PlaylistManager.class));
            host.waitFor("the cancelled expand", () -> heard.contains("ERROR:CANCELLED_EXPANDING"));

            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
            assertFalse(refresh.isActionViewExpanded());
            // The cancelled expand leaves the list view empty.
            assertEquals(0, rows(screen).size());
        }
        finally
        {
            // Runs in finally so the server thread is not left waiting out its 10 seconds after a
            // failed assertion.
            answer.countDown();
        }
    }

    @Test
    public void anExpandAfterACancelReportsTheCancelOnly()
    {
        String prefix = Audio573627_PlaylistManager.getActionPrefix();
        // Sets the manager's current list directly, an id with no tracks, so EXPAND and SAVE have
        // a list to work on without a screen.
        Audio573627_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(ID, ID).build());
        // Starts CANCEL, EXPAND and SAVE one after another.
        for (String action : new String[]{"CANCEL", "EXPAND", "SAVE"})
        {
            host.app.startService(new Intent(prefix + "action." + action, null, host.app, Audio573627_PlaylistManager.class));
        }
        // The SAVE, given no file name, answers last with its error.
        host.waitFor("the three answers", () -> heard.contains("ERROR:ERROR_SAVING"));

        // Only two answers arrive. The expand after the cancel sends neither PLAYLIST_EXPANDED nor
        // a second error, and the save fails.
        assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING", "ERROR:ERROR_SAVING"), heard);
    }

    @Test
    public void aSavedListOlderThanADayIsExpandedAnew() throws Exception
    {
        // The first three factors stay in int (172800), and the long 1000L lifts the product to
        // 172,800,000 ms, which is two days.
        saveList("Old Song", System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);

        Audio573627 screen = host.<Audio573627>launch("Audio573627").setup().get();
        host.waitFor("the expanded list", () -> heard.contains("PLAYLIST_EXPANDED") && rows(screen).size() == ROWS.length);

        // The two-day-old file is reported as NOT_LOADED with status STALE instead of being
        // loaded.
        assertEquals("PLAYLIST_NOT_LOADED:STALE", heard.get(0));
        // Old Song is gone, so the rows come from a new expansion.
        assertEquals(Arrays.asList(ROWS), rows(screen));
    }

    @Test
    public void anUnreadableSavedListIsALoadErrorAndTheNextStartExpands() throws Exception
    {
        // Writes JSON that stops in the middle of a value, so parsing the saved list fails.
        Files.write(host.app.getFileStreamPath(FILE).toPath(), "{\"timestamp\": 1".getBytes(UTF_8));

        // Starts only the load, without a screen, so its single answer can be checked on its own.
        host.app.startService(Audio573627_PlaylistManager.createLoadIntent(host.app, FILE));
        host.waitFor("the load", () -> !heard.isEmpty());
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:ERROR_LOADING"), heard);
        assertEquals(PlaylistStatus.ERROR_LOADING, status());

        Audio573627 screen = host.<Audio573627>launch("Audio573627").setup().get();
        // A later start with the same broken file still ends with the four expanded rows.
        host.waitFor("the expanded list", () -> rows(screen).size() == ROWS.length);
    }

    @Test
    public void expandingReadsTheTracksOfM3uAndPlsFiles()
    {
        // Two list URIs go in, and build() yields four tracks: two read from night.m3u, typed
        // REMOTE like their list, and two from radio.pls, typed STREAM. Their titles come from the
        // files rather than from the given "Night" and "Radio".
        Playlist playlist = new Playlist.PlaylistBuilder(ID, ID).addTracks(
                new String[]{"http://localhost:8080/lists/night.m3u", "http://localhost:8080/lists/radio.pls"},
                new String[]{"Night", "Radio"}, new String[]{"", ""}, new String[]{"remote", "stream"}).build();

        List<String> tracks = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++)
        {
            // Joins each item's title, URI and type so the whole list compares in one assertion.
            tracks.add(playlist.getItem(i).title + " " + playlist.getItem(i).uri + " " + playlist.getItem(i).type);
        }
        assertEquals(Arrays.asList(
                "Harbour Song Live http://localhost:8080/lists/harbour_song.mp3 REMOTE",
                "Night Stream http://localhost:8080/stream?format=mp3 REMOTE",
                "Valleza Radio Low http://localhost:8080/stream STREAM",
                "Valleza Radio High http://localhost:8080/stream?quality=high STREAM"), tracks);
    }

    private PlaylistStatus status()
    {
        // Reads the status through the app context, apart from any broadcast.
        return Audio573627_PlaylistManager.readStatus(host.app);
    }

    private static List<String> rows(Audio573627 screen)
    {
        RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        // Walks the attached child views, so this counts rows that are laid out rather than the
        // adapter's items. An empty list gives an empty result.
        for (int i = 0; i < list.getChildCount(); i++)
        {
            titles.add(((TextView)list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    /**
     * Saves a one-track list as the screen's saved list, as if saved at that time.
     */
    private void saveList(String title, long timestamp) throws Exception
    {
        // Builds a one-track asset list and saves it through Playlist.PlaylistFile, so the file
        // has the format the manager reads.
        Playlist playlist = new Playlist.PlaylistBuilder(ID, ID).addTracks(new String[]{"old_song.mp3"}, new String[]{title}, new String[]{""}, new String[]{"asset"}).build();
        new Playlist.PlaylistFile(playlist).save(host.app, FILE);
        File file = host.app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), UTF_8));
        // Rewrites only the timestamp field, leaving the rest as PlaylistFile wrote it, to age the
        // list.
        Files.write(file.toPath(), json.put("timestamp", timestamp).toString().getBytes(UTF_8));
    }
}
