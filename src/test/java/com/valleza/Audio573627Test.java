/*
 * Robolectric tests that launch Audio573627 through a fresh Host and check its first screen and a
 * rotation in the middle of a tag read. The rows fill in asynchronously, so each test waits for
 * all four before touching them.
 */
package com.valleza;

import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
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

@RunWith(RobolectricTestRunner.class)
public class Audio573627Test
{
    /**
     * Created for each test in setUp and closed in tearDown, so no host state carries over between
     * tests.
     */
    private Host host;

    @Before
    public void setUp() throws Exception
    {
        host = new Host();
    }

    @After
    public void tearDown()
    {
        host.close();
    }

    @Test
    public void opensWithTitleControlsAndOneRowPerTrack() throws Exception
    {
        Audio573627 screen = host.<Audio573627>launch("Audio573627").setup().get();
        RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
        host.waitFor("the expanded playlist", () -> list.getChildCount() == 4);

        assertEquals("Audio 573627", screen.getTitle().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("No track playing", ((TextView)screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals("Morning Bells", ((TextView)list.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Valleza Radio", ((TextView)list.getChildAt(3).findViewById(R.id.row_title)).getText().toString());
    }

    /**
     * A rotation while an asset's tags are being read: the restored progress dialog starts the
     * read again before the list is back.
     */
    @Test
    public void aRotationDuringTrackInfoOfAnAssetReadsItsTagsAgain() throws Exception
    {
        ActivityController<Audio573627> controller = host.<Audio573627>launch("Audio573627").setup();
        RecyclerView list = (RecyclerView)controller.get().findViewById(R.id.recycler);
        host.waitFor("the expanded playlist", () -> list.getChildCount() == 4);
        // The long click opens the row's menu, pump lets it show, and item 0 of that menu is Track
        // info.
        list.getChildAt(0).performLongClick();
        host.pump();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(0);
        // Recreating now acts as a rotation while the tag read is still under way.
        controller.recreate();
        // Robolectric keeps managed dialogs out of the saved state; this is Android's restore of
        // the progress dialog.
        controller.get().showDialog(3);
        // The latest dialog must be a showing AlertDialog and not the restored progress dialog, so
        // the wait ends only once the info dialog has replaced it.
        host.waitFor("the track info dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());

        // The artist shown comes from the asset's tags as read after the rotation.
        assertEquals("Valleza Ensemble", ((TextView)ShadowDialog.getLatestDialog().findViewById(R.id.artist_text)).getText().toString());
    }
}
