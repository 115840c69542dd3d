/*
 * Every test starts from setUp, which resets the static cache-map registry, launches the screen
 * through a fresh Host and waits for its four rows. It ends in tearDown, which runs the activity
 * through pause, stop and destroy before closing the host. In between, the tests drive the screen
 * by clicks, menu items and service intents. Playback, downloads, broadcasts and dialogs arrive
 * asynchronously, so the tests poll with host.waitFor instead of asserting at once.
 */
package com.valleza;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Audio573637 opened from its launcher entry, and the paths its own code takes: its manager's
 * expand after a CANCEL, its cache sync on start, and its stream-status helper.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio573637Test
{
    /**
     * Download URL on localhost, used as the cache key in the pin test.
     */
    private static final String URI = "http://localhost:8080/harbour_song.mp3";

    private Host host;
    private ActivityController<Audio573637> controller;
    private Audio573637 screen;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception
    {
        // A new process holds no registered cache maps.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        // The registry is static and outlives earlier tests in this JVM, so the reset runs first,
        // before the host starts the screen.
        host = new Host();
        controller = host.<Audio573637>launch("Audio573637").setup();
        screen = controller.get();
        list = (RecyclerView)screen.findViewById(R.id.recycler);
        host.waitFor("the expanded playlist", () -> list.getChildCount() == 4);
    }

    @After
    public void tearDown()
    {
        // The autoplay test replaces controller, so this ends whichever activity it holds last.
        controller.pause().stop().destroy();
        host.close();
    }

    private String text(int id)
    {
        // Reads from screen, the activity kept in setUp or by the relaunch, not from one made by a
        // later recreate.
        return ((TextView)screen.findViewById(id)).getText().toString();
    }

    @Test
    public void opensFromItsLauncherEntryAndPlaysATappedRow()
    {
        AudioService player = host.service(AudioService.class, null);
        assertEquals("Audio 573637", screen.getTitle().toString());

        list.getChildAt(1).performClick();
        // Playback starts after the click is handled, so isPlaying is polled.
        host.waitFor("playing", player::isPlaying);

        assertEquals("Evening Tide", text(R.id.track_title));
    }

    @Test
    public void aRefreshAfterACancelEndsOnceAndStopsTheProgress()
    {
        final List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter(Audio573637_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        // With the default category in the filter, broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                heard.add(intent.getStringExtra("com.valleza.PlaylistManager.extra.STATUS"));
            }
        }, filter);
        // The CANCEL goes out before the refresh, so the expand that the refresh starts meets a
        // cancel.
        host.app.startService(new Intent(Audio573637_PlaylistManager.getActionPrefix() + "action.CANCEL", null, host.app, Audio573637_PlaylistManager.class));
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);

        screen.onOptionsItemSelected(refresh);
        // A later load marks the end of the expand's broadcasts.
        host.app.startService(Audio573637_PlaylistManager.createLoadIntent(host.app, "Audio573637_playlist.json"));
        host.waitFor("the load after the expand", () -> heard.contains("CANCELLED_LOADING"));

        // Exactly one CANCELLED_EXPANDING and then the load's status: any further report from the
        // expand would have shown up in this list.
        assertEquals(Arrays.asList("CANCELLED_EXPANDING", "CANCELLED_LOADING"), heard);
        // The refresh item's action view, open while the refresh runs, must be collapsed again.
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void theNextStartPinsAFinishedDownloadAgain()
    {
        final AudioCacheService cache = host.service(AudioCacheService.class, null);
        cache.downloadFile(URI);
        // Unpinning only after the download is done leaves a finished, unpinned item, so isCached
        // can turn true again only through the sync on restart.
        host.waitFor("the download", () -> cache.getItem(URI).state == CacheItem.CacheState.DOWNLOADED);
        cache.setItemPinned(URI, false);

        // Stop and restart bring the screen back to its start, where its cache sync runs.
        controller.pause().stop().restart().resume();

        host.waitFor("the pin of the cache sync", () -> cache.isCached(URI));
    }

    /**
     * Picks Track info from the row's menu and returns the title the info dialog shows, then
     * closes the dialog.
     */
    private String trackInfoTitle(int row)
    {
        list.getChildAt(row).performLongClick();
        host.pump();
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        shadowOf(items).performItemClick(0);
        // The wait needs a showing AlertDialog, so it passes over the progress dialog shown while
        // the info loads.
        host.waitFor("the track info dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        String title = ((TextView)dialog.findViewById(R.id.title_text)).getText().toString();
        ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return title;
    }

    @Test
    public void aStreamWithoutStatusPageIsNotAskedAgain()
    {
        final AtomicInteger asked = new AtomicInteger();
        host.server.createContext("/7.html", exchange ->
        {
            asked.incrementAndGet();
            // A length of -1 tells HttpServer to send no body, so the status page is a bare 404.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });

        assertEquals("Valleza Radio", trackInfoTitle(3));
        assertEquals("Valleza Radio", trackInfoTitle(3));
        // Both dialogs show the title, but the status page was fetched only for the first one.
        assertEquals(1, asked.get());
    }

    /**
     * A rotation while an asset's tags are being read: the restored progress dialog starts the
     * read again before the saved list has been loaded.
     */
    @Test
    public void aRotationDuringTrackInfoOfAnAssetReadsItsTagsAgain()
    {
        list.getChildAt(0).performLongClick();
        host.pump();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(0);
        // Recreating while the tag read is under way acts as a rotation.
        controller.recreate();
        // Robolectric keeps managed dialogs out of the saved state; this is Android's restore of
        // the progress dialog.
        controller.get().showDialog(3);
        host.waitFor("the track info dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());

        assertEquals("Valleza Ensemble", ((TextView)ShadowDialog.getLatestDialog().findViewById(R.id.artist_text)).getText().toString());
    }

    /**
     * The AutoPlayTrack launch extra plays its row once: a rotation after a stop starts nothing.
     */
    @Test
    public void aRotationDoesNotPlayTheAutoPlayTrackAgain() throws Exception
    {
        // setUp's activity is ended first, so only the relaunched one, which carries the extra,
        // can start playback.
        controller.pause().stop().destroy();
        AudioService player = host.service(AudioService.class, null);
        controller = host.<Audio573637>launch("Audio573637");
        // The extra has to be on the intent before setup() creates the activity.
        controller.getIntent().putExtra("AutoPlayTrack", 1);
        screen = controller.setup().get();
        host.waitFor("playing", player::isPlaying);
        screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(R.id.stop));
        // Lets the stop reach the service before isStopped is checked.
        host.pump();
        assertTrue(player.isStopped());

        controller.recreate();
        // The recreated activity keeps the intent, extra included. Waiting for its four rows gives
        // any replay of the extra time to start before the check.
        host.waitFor("the playlist", () -> ((RecyclerView)controller.get().findViewById(R.id.recycler)).getChildCount() == 4);
        assertTrue(player.isStopped());
    }
}
