/*
 * Exercises the file cache from two sides: the row menu of the Audio573627 screen and intents
 * started straight at AudioCacheService. Every test starts from a fresh Host, whose local server
 * answers for localhost:8080, and from cleared static cache maps. A receiver records each cache
 * broadcast. Helpers long-press a row, read or pick a menu label, and poll the service's item for
 * URI until it reaches a given state. Two tests end the Host and build a new one, to act out a new
 * process that must read the saved or the old cache file from disk.
 */
package com.valleza;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cache actions of Audio573627's row menu, and the cache service's own intents and cache file,
 * against the local server.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest
{
    /**
     * Host's proxy selector sends requests for localhost:8080 to its local server, which serves
     * this name from the www test resources.
     */
    private static final String URI = "http://localhost:8080/harbour_song.mp3";

    private Host host;
    private ActivityController<Audio573627> controller;
    private RecyclerView list;
    private AudioCacheService cache;
    /**
     * Each cache broadcast received, with its action prefix stripped, in order of delivery; tests
     * only check membership.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception
    {
        // A new process holds no registered cache maps.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        // The screen's own map name is cleared as well, so an old screen cache written by one test
        // is not seen as already registered in the next.
        AudioCacheService.putCacheMap("Audio573627_cache.dat", null);
        host = new Host();
        // Taken before any screen opens, this is the instance Host created and bound, so every
        // later getItem reads the same service the screen talks to.
        cache = host.service(AudioCacheService.class, null);
        IntentFilter filter = new IntentFilter();
        // One filter covers the five outcomes, so a single receiver records saves, loads, deletes,
        // downloads and errors.
        for (String action : new String[] {"DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED"})
        {
            filter.addAction("com.valleza.AudioCache.broadcast." + action);
        }
        // An intent matches only if each of its categories is in the filter, so listing the
        // default category admits broadcasts sent with it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // For example, an action ending in ".SAVED" is stored as "SAVED".
                broadcasts.add(intent.getAction().replace("com.valleza.AudioCache.broadcast.", ""));
            }
        }, filter);
    }

    @After
    public void tearDown()
    {
        host.close();
    }

    private void open() throws Exception
    {
        // setup takes the activity through creation to a resumed, visible screen; the rows then
        // appear later, hence the wait.
        controller = host.<Audio573627>launch("Audio573627").setup();
        list = (RecyclerView)controller.get().findViewById(R.id.recycler);
        host.waitFor("the expanded playlist", () -> list.getChildCount() == 4);
    }

    /**
     * Long-presses the row and returns its context menu, still open.
     */
    private ListView menu(int row)
    {
        // performLongClick returns true only when a listener handled it, so a row without a
        // long-press handler fails here and does not go on to read an older dialog.
        assertTrue(list.getChildAt(row).performLongClick());
        host.pump();
        // The menu is whichever dialog was shown last, and the pump above is what lets it appear.
        return ((AlertDialog)ShadowDialog.getLatestDialog()).getListView();
    }

    private List<String> labels(int row)
    {
        ListView menu = menu(row);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
        {
            labels.add(menu.getAdapter().getItem(i).toString());
        }
        // Closing the menu lets labels be called twice in a row, each time on a freshly opened
        // menu.
        ShadowDialog.getLatestDialog().dismiss();
        return labels;
    }

    /**
     * Long-presses the row and picks the menu item of that label.
     */
    private void pick(int row, String label)
    {
        ListView menu = menu(row);
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
        {
            if (menu.getAdapter().getItem(i).toString().equals(label))
            {
                // With a null view this still calls the list's item click listener with the
                // position and id, as a tap would; the pump then runs what the choice started.
                menu.performItemClick(null, i, menu.getAdapter().getItemId(i));
                host.pump();
                return;
            }
        }
        // Reached only when no item's text equals the label, for example "Download" on a row whose
        // file is already cached.
        throw new AssertionError("No " + label + " in the menu of row " + row);
    }

    private void waitForState(CacheItem.CacheState state)
    {
        // The state changes on the download thread, so this polls every 10 ms while pumping, for
        // up to ten seconds.
        host.waitFor(state.name(), () -> cache.getItem(URI).state == state);
    }

    private static IntentFilter progressFilter()
    {
        // The default category is needed here for the same reason as in the cache filter, so the
        // downloader's progress broadcasts match.
        IntentFilter filter = new IntentFilter("com.valleza.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private File cachedFile()
    {
        // Resolves the path from the item's file name whether or not the file exists, so tests
        // also use it to prove absence.
        return new File(host.app.getCacheDir(), cache.getItem(URI).fileName);
    }

    @Test
    public void downloadShowsProgressAndKeepsTheFileInTheCacheFolder() throws Exception
    {
        open();
        final List<String> progress = new ArrayList<>();
        final NotificationManager notifications = (NotificationManager)host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                // Each progress broadcast samples the notification at that moment as "progress/max
                // title".
                progress.add(shown.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX) + " " + shown.extras.getString(Notification.EXTRA_TITLE));
            }
        }, progressFilter());

        pick(2, "Download");
        waitForState(CacheItem.CacheState.DOWNLOADED);

        byte[] served = Host.readAll(Host.class.getResourceAsStream("/www/harbour_song.mp3"));
        assertArrayEquals(served, Files.readAllBytes(cachedFile().toPath()));
        assertEquals(cachedFile().getPath(), cache.getFilePath(URI));
        // The last sample shows the served length as both progress and maximum, so the
        // notification reached completion before it was taken down.
        assertEquals(served.length + "/" + served.length + " Downloading", progress.get(progress.size() - 1));
        // Once the download is done, no notification with the download id remains.
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        // Once the file is cached, the row's menu offers deletion in place of Download.
        assertTrue(labels(2).contains("Delete downloaded file"));
        assertFalse(labels(2).contains("Download"));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() throws Exception
    {
        final List<DataSource> played = new ArrayList<>();
        // Records each data source the player is given while keeping Host's three-minute media
        // info.
        ShadowMediaPlayer.setMediaInfoProvider(source ->
        {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(180000, 0);
        });
        open();
        AudioService player = host.service(AudioService.class, null);

        pick(2, "Download and play");
        host.waitFor("playing", player::isPlaying);

        // The last source handed to the player is the cached file's path, not the URL.
        assertEquals(DataSource.toDataSource(cachedFile().getPath()), played.get(played.size() - 1));
        assertFalse(player.isStreaming());
        assertEquals("Harbour Song", ((TextView)controller.get().findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void cancelStopsADownloadUnderWay() throws Exception
    {
        open();
        final CountDownLatch release = new CountDownLatch(1);
        final byte[] served = Host.readAll(Host.class.getResourceAsStream("/www/harbour_song.mp3"));
        // Replaces Host's handler with one that sends the first 1000 bytes and then holds the
        // response until the latch is released or ten seconds pass, so the download stays in
        // DOWNLOADING long enough to cancel.
        host.server.removeContext("/");
        host.server.createContext("/", exchange ->
        {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The header announces the full length, so the client keeps waiting for more bytes
            // instead of finishing at 1000.
            exchange.sendResponseHeaders(200, served.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(served, 0, 1000);
                out.flush();
                release.await(10, TimeUnit.SECONDS);
                out.write(served, 1000, served.length - 1000);
            }
            catch (Exception e)
            {
                // The client has gone.
            }
            exchange.close();
        });
        try
        {
            pick(2, "Download");
            waitForState(CacheItem.CacheState.DOWNLOADING);
            pick(2, "Cancel download");
            waitForState(CacheItem.CacheState.CANCELLED);
        }
        finally
        {
            // Releasing in finally lets the handler thread finish whether or not the waits above
            // passed.
            release.countDown();
        }

        // Neither the finished name nor the same name with ".part" may remain after the cancel.
        assertFalse(cachedFile().exists());
        assertFalse(new File(cachedFile().getPath() + ".part").exists());
        assertTrue(labels(2).contains("Download"));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception
    {
        open();
        pick(2, "Download");
        waitForState(CacheItem.CacheState.DOWNLOADED);
        File file = cachedFile();

        pick(2, "Delete downloaded file");
        waitForState(CacheItem.CacheState.READY);

        assertFalse(file.exists());
        assertTrue(broadcasts.contains("DELETED"));
        assertTrue(labels(2).contains("Download"));
        assertFalse(labels(2).contains("Delete downloaded file"));
    }

    @Test
    public void restartTakesThePlayingTrackBackToItsStart() throws Exception
    {
        open();
        AudioService player = host.service(AudioService.class, null);
        pick(2, "Play");
        host.waitFor("playing", player::isPlaying);
        // idleFor advances the main looper's clock by thirty seconds, and the shadow player's
        // position follows that clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(player.getCurrentPosition() >= 30000);

        // Restart acts at once: no wait follows, and the position is checked straight after the
        // pick.
        pick(2, "Restart");

        assertTrue(player.getCurrentPosition() < 1000);
        assertTrue(((SeekBar)controller.get().findViewById(R.id.seekbar)).getProgress() < 1000);
        // Row 2 is the playing row, so row 1's menu offers no Restart.
        assertFalse(labels(1).contains("Restart"));
    }

    @Test
    public void playPauseAndStopActOnTheCurrentRow() throws Exception
    {
        open();
        AudioService player = host.service(AudioService.class, null);
        pick(2, "Play");
        host.waitFor("playing", player::isPlaying);
        // Pause is offered only on the row that is playing, not on row 0.
        assertFalse(labels(0).contains("Pause"));

        pick(2, "Pause");
        assertTrue(player.isPaused());
        pick(2, "Stop");
        assertTrue(player.isStopped());
    }

    @Test
    public void theCacheIsSavedAndLoadedAgainOnTheNextStart() throws Exception
    {
        open();
        pick(2, "Download");
        // The wait is for the SAVED broadcast, not the download, so audio_cache.dat is known to be
        // written.
        host.waitFor("the saved cache", () -> broadcasts.contains("SAVED"));
        assertTrue(host.app.getFileStreamPath("audio_cache.dat").exists());

        // The app ends: the screen closes, the process and its registered maps go.
        controller.pause().stop().destroy();
        host.close();
        // Clearing the registered map means the new service has to read audio_cache.dat from disk.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        host = new Host();
        // The new Host creates new service instances, so the field must point at the new one.
        cache = host.service(AudioCacheService.class, null);
        open();

        host.waitFor("the loaded cache", () -> cache.isCached(URI));
        assertTrue(cachedFile().exists());
        assertTrue(labels(2).contains("Play downloaded file"));
    }

    @Test
    public void theScreensOldCacheFileIsMergedAndDeleted() throws Exception
    {
        // Writes a three-byte file and an old screen map that names it as the downloaded copy of
        // URI, under the screen's own map name, before the screen opens.
        File file = new File(host.app.getCacheDir(), "old.mp3");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        old.setFileName(URI, file.getName());
        old.setDownloaded(URI, true);
        old.writeTo(host.app, "Audio573627_cache.dat");

        open();

        // Both parts hold only after the screen's map is merged into the service and its file
        // deleted; the path stays old.mp3 rather than a new name.
        host.waitFor("the merged cache", () -> cache.isCached(URI) && !host.app.getFileStreamPath("Audio573627_cache.dat").exists());
        assertEquals(file.getPath(), cache.getFilePath(URI));
        assertTrue(labels(2).contains("Delete downloaded file"));
    }

    @Test
    public void downloadAndDeleteIntentsFromAnyCaller() throws Exception
    {
        // The intent goes straight to the service, as any component could send it, and waitFor's
        // pumping hands it to onStartCommand.
        host.app.startService(new Intent("com.valleza.AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class).putExtra("com.valleza.extra.FROM_URI", URI));
        waitForState(CacheItem.CacheState.DOWNLOADED);
        File file = cachedFile();
        assertTrue(file.exists());

        // A file already in the cache is not fetched, and the notification does not stay.
        host.app.startService(new Intent("com.valleza.AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class).putExtra("com.valleza.extra.FROM_URI", URI));
        host.pump();
        // With URI already cached, the service leaves foreground without fetching anything.
        assertTrue(shadowOf(cache).isForegroundStopped());
        // OVERWRITE fetches it again.
        Files.write(file.toPath(), new byte[] {1});
        host.app.startService(new Intent("com.valleza.AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class).putExtra("com.valleza.extra.FROM_URI", URI).putExtra("com.valleza.extra.OVERWRITE", true));
        host.waitFor("the file fetched again", () -> shadowOf(cache).isForegroundStopped());
        assertArrayEquals(Host.readAll(Host.class.getResourceAsStream("/www/harbour_song.mp3")), Files.readAllBytes(file.toPath()));

        host.app.startService(new Intent("com.valleza.AudioCache.action.DELETE", null, host.app, AudioCacheService.class).putExtra("com.valleza.extra.FROM_URI", URI));
        waitForState(CacheItem.CacheState.READY);
        assertFalse(file.exists());
    }

    @Test
    public void aFailedDownloadLeavesNoFileAndEndsTheNotification() throws Exception
    {
        // Host's server answers 404 for any path with no resource under www, so this download
        // fails.
        String missing = "http://localhost:8080/missing.mp3";
        host.app.startService(new Intent("com.valleza.AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class).putExtra("com.valleza.extra.FROM_URI", missing));
        host.waitFor("the error", () -> cache.getItem(missing).state == CacheItem.CacheState.ERROR);

        // The item still carries a file name, but no file of that name is left in the cache
        // folder.
        assertFalse(new File(host.app.getCacheDir(), cache.getItem(missing).fileName).exists());
        assertTrue(broadcasts.contains("ERROR"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    /**
     * A file downloaded before any screen set the cache's key stays in the cache the screen opens.
     */
    @Test
    public void aFileDownloadedBeforeTheScreenOpensStaysCached() throws Exception
    {
        // The download finishes while no screen exists, so the screen has not yet set the cache's
        // key, and opening it must keep this entry.
        host.app.startService(new Intent("com.valleza.AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class).putExtra("com.valleza.extra.FROM_URI", URI));
        waitForState(CacheItem.CacheState.DOWNLOADED);

        open();
        assertTrue(labels(2).contains("Delete downloaded file"));
    }
}
