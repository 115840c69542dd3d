/*
 * Drives the Audio597505 screen under Robolectric through Host. setUp launches the screen from its
 * launcher entry and waits until the playlist shows four rows. Each test then taps or long-presses
 * a row and checks the title, the track fields or the dialogs. tearDown takes the activity through
 * pause, stop and destroy, and only then does Host.close destroy the services and stop the local
 * server. Every check reads views from the controller's current activity, so after a recreate the
 * checks see the new activity without holding old references.
 */
package com.valleza;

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

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Audio597505 opened from its launcher entry.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio597505Test
{
    private Host host;
    private ActivityController<Audio597505> controller;

    @Before
    public void setUp() throws Exception
    {
        host = new Host();
        controller = host.<Audio597505>launch("Audio597505").setup();
        // The rows are filled on other threads, so waitFor pumps the main looper and any
        // started-service intents until four children exist, and fails after ten seconds.
        host.waitFor("the expanded playlist", () -> list().getChildCount() == 4);
    }

    @After
    public void tearDown()
    {
        // The activity is destroyed first, while the services it talks to still exist; Host.close
        // then calls onDestroy on each service.
        controller.pause().stop().destroy();
        host.close();
    }

    private RecyclerView list()
    {
        return (RecyclerView)controller.get().findViewById(R.id.recycler);
    }

    private String text(int id)
    {
        return ((TextView)controller.get().findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithItsRowsAndPlaysATappedRow()
    {
        assertEquals("Audio 597505", controller.get().getTitle().toString());
        assertEquals("No track playing", text(R.id.track_title));

        // Child 1 is the second row; the click only queues work, so pump runs it and hands any
        // service intent it started to onStartCommand before the state is read.
        list().getChildAt(1).performClick();
        host.pump();
        // Host created this service in its constructor, so service returns that instance and the
        // null intent is not used.
        assertEquals(AudioService.PlaybackState.Playing, host.service(AudioService.class, null).getState());
        assertEquals("Evening Tide", text(R.id.track_title));
        assertEquals("3:00", text(R.id.time_total));
    }

    /**
     * A rotation while an asset's tags are being read: the restored progress dialog starts the
     * read again before the saved list has been loaded.
     */
    @Test
    public void aRotationDuringTrackInfoOfAnAssetReadsItsTagsAgain()
    {
        list().getChildAt(0).performLongClick();
        host.pump();
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals("Track info", ((MenuItem)items.getItemAtPosition(0)).getTitle().toString());
        // Choosing the first item starts the tag read, and recreate tears the activity down while
        // that read is still under way.
        shadowOf(items).performItemClick(0);
        controller.recreate();
        // Robolectric keeps managed dialogs out of the saved state; this is Android's restore of
        // the progress dialog.
        controller.get().showDialog(3);
        // The wait ends only once the latest dialog is a support AlertDialog that is showing, that
        // is, once the restored progress dialog has given way to the info dialog.
        host.waitFor("the track info dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());

        assertEquals("Valleza Ensemble", ((TextView)ShadowDialog.getLatestDialog().findViewById(R.id.artist_text)).getText().toString());
    }
}
