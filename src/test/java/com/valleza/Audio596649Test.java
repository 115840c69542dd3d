/*
 * setUp only builds the launch controller, and open() runs the lifecycle and waits for four rows,
 * so a test can write files or register server paths before the screen first starts. Each test
 * then drives the screen by clicks, menus and service intents, polling through host.waitFor.
 * tearDown ends the activity before it closes the host.
 */
package com.valleza;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Audio596649 from its launcher entry, and two paths no other test takes: its stream listener's
 * record of a stream without status page, and the cache sync's check of a downloaded file.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio596649Test
{
    /**
     * Download URL on localhost, the key of the cache entry written by hand in the cache test.
     */
    private static final String URI = "http://localhost:8080/harbour_song.mp3";

    private Host host;
    private ActivityController<Audio596649> controller;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception
    {
        host = new Host();
        // Only the controller is made here; the activity is first created in open().
        controller = host.launch("Audio596649");
    }

    @After
    public void tearDown()
    {
        controller.pause().stop().destroy();
        host.close();
    }

    private Audio596649 open()
    {
        // setup() drives create, start and resume, and makes the activity visible.
        Audio596649 screen = controller.setup().get();
        list = (RecyclerView)screen.findViewById(R.id.recycler);
        host.waitFor("the playlist", () -> list.getChildCount() == 4);
        return screen;
    }

    private static String text(Window window, int id)
    {
        TextView view = (TextView)window.findViewById(id);
        // A view that is not VISIBLE reads as null, so an assertion on null checks that the row is
        // hidden, not merely empty.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * Picks the row's Track info and returns the track-info dialog.
     */
    private Dialog trackInfo(int row)
    {
        list.getChildAt(row).performLongClick();
        host.pump();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(0);
        // The showing AlertDialog is the info dialog, not the progress dialog shown before it.
        host.waitFor("the track info dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void opensFromItsLauncherEntryAndPlaysATappedRow()
    {
        Audio596649 screen = open();
        assertEquals("Audio 596649", screen.getTitle().toString());
        assertEquals("No track playing", text(screen.getWindow(), R.id.track_title));

        list.getChildAt(1).performClick();
        host.pump();
        assertEquals(AudioService.PlaybackState.Playing, host.service(AudioService.class, null).getState());
        assertEquals("Evening Tide", text(screen.getWindow(), R.id.track_title));
        // While a track plays, the pause control is shown.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void aStreamWithoutStatusPageIsNotAskedAgain()
    {
        AtomicInteger asked = new AtomicInteger();
        host.server.createContext("/7.html", exchange ->
        {
            asked.incrementAndGet();
            // A bare 404 with no body: a length of -1 tells HttpServer to send none.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        open();
        // The failed status page leaves the status row hidden in the first dialog.
        assertEquals(null, text(trackInfo(3).getWindow(), R.id.shoutcast_text));
        // Dismissed so that the next wait cannot be met by this dialog still showing.
        ShadowDialog.getLatestDialog().dismiss();

        // Audio596649TrackListener kept the stream's URL, which isNewHtml now turns away.
        Dialog dialog = trackInfo(3);
        // The count stays at 1 because the second dialog did not fetch the status page.
        assertEquals(1, asked.get());
        assertEquals("Valleza Radio", text(dialog.getWindow(), R.id.title_text));
    }

    @Test
    public void aDownloadedFileStaysCachedWhenTheScreenComesBack() throws Exception
    {
        // No map stays registered under this name from an earlier test in this JVM.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService cache = host.service(AudioCacheService.class, null);
        File file = new File(host.app.getCacheDir(), "kept.mp3");
        // A real file behind the entry, for the sync's check of a downloaded file to find.
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        old.setFileName(URI, file.getName());
        old.setDownloaded(URI, true);
        // Written before open(), so the screen starts with this map on disk.
        old.writeTo(host.app, "Audio596649_cache.dat");
        open();
        // isCached turns true once the screen has merged the saved map into the service.
        host.waitFor("the merged cache", () -> cache.isCached(URI));

        // Coming back binds the cache service again, which runs CacheSyncTask over the rows.
        controller.pause().stop().restart().resume();
        host.waitFor("the sync", () ->
        {
            // cacheTask is private and read by reflection. It is null until the sync starts, and
            // AsyncTask reports FINISHED only after onPostExecute has run.
            AsyncTask<?, ?, ?> sync = ReflectionHelpers.getField(controller.get(), "cacheTask");
            return sync != null && sync.getStatus() == AsyncTask.Status.FINISHED;
        });
        // The file exists, so the entry is still cached after the sync.
        assertTrue(cache.isCached(URI));
    }

    /**
     * A rotation while an asset's tags are being read: the restored progress dialog starts the
     * read again before the saved list has been loaded.
     */
    @Test
    public void aRotationDuringTrackInfoOfAnAssetReadsItsTagsAgain()
    {
        open();
        list.getChildAt(0).performLongClick();
        host.pump();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(0);
        // Recreating while the tag read is under way acts as a rotation.
        controller.recreate();
        // Robolectric keeps managed dialogs out of the saved state; this is Android's restore of
        // the progress dialog.
        controller.get().showDialog(3);
        host.waitFor("the track info dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());

        // The artist comes from the tags read again after the rotation.
        assertEquals("Valleza Ensemble", text(ShadowDialog.getLatestDialog().getWindow(), R.id.artist_text));
    }

    /**
     * An EXPAND that comes after a CANCEL reports the cancel and nothing more.
     */
    @Test
    public void anExpandAfterACancelReportsTheCancelOnly()
    {
        open();
        final List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter(Audio596649_PlaylistManager.BROADCAST_ACTION_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                heard.add(intent.getStringExtra("com.valleza.PlaylistManager.extra.STATUS"));
            }
        }, filter);
        // A bare playlist is set as the manager's current one before the three actions arrive.
        Audio596649_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Audio596649/list", "list").build());
        // Order matters: CANCEL goes first so the EXPAND meets it, and SAVE goes last so its error
        // closes the sequence.
        for (String action : new String[]{Audio596649_PlaylistManager.ACTION_CANCEL, Audio596649_PlaylistManager.ACTION_EXPAND, Audio596649_PlaylistManager.ACTION_SAVE})
        {
            host.app.startService(new Intent(action, null, host.app, Audio596649_PlaylistManager.class));
        }
        // The SAVE, given no file name, answers last with its error.
        host.waitFor("the answers", () -> heard.contains("ERROR_SAVING"));

        // Exactly these two, in order: the EXPAND reports its cancel and nothing else before the
        // SAVE's error.
        assertEquals(Arrays.asList("CANCELLED_EXPANDING", "ERROR_SAVING"), heard);
    }
}
