/*
 * Checks the track-info dialog opened from a row's context menu on Audio573627, for an asset
 * track, a remote file and a live stream. setUp waits for the four expanded rows. trackInfo
 * long-presses a row, clicks the first menu item, sees the progress dialog and waits for the info
 * alert, which it returns. text reads one section of the dialog, or null when that section is
 * hidden. The last test adds a handler on host.server that counts requests for the stream's status
 * page.
 */
package com.valleza;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * On Audio573627: track info from a row's context menu shows the "getting track info"
 * progress, then the track-info dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    private Host host;
    private Audio573627 screen;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception
    {
        host = new Host();
        screen = host.<Audio573627>launch("Audio573627").setup().get();
        list = (RecyclerView)screen.findViewById(R.id.recycler);
        // Rows exist only after expansion, so the tests wait for all four.
        host.waitFor("the expanded playlist", () -> list.getChildCount() == 4);
    }

    @After
    public void tearDown()
    {
        host.close();
    }

    /**
     * Long-presses the row, picks Track info and waits for the track-info dialog, which it
     * returns once the screen has removed the progress dialog.
     */
    private Dialog trackInfo(int row)
    {
        list.getChildAt(row).performLongClick();
        host.pump();
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Track info is clicked by position 0, so the test first checks that it is the first menu
        // item.
        assertEquals(screen.getString(R.string.audio_context_menu_track_info), ((MenuItem)items.getItemAtPosition(0)).getTitle().toString());
        shadowOf(items).performItemClick(0);
        // Right after the click the latest dialog is the ProgressDialog shown while the info is
        // fetched.
        assertEquals(ProgressDialog.class, ShadowDialog.getLatestDialog().getClass());
        // An AlertDialog that is latest and showing marks the end of the fetch.
        host.waitFor("the track info dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        // Robolectric's removeDialog forgets the dialog without dismissing it.
        assertNull(shadowOf(screen).getDialogById(3));
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The text of a section of the dialog, or null when the section is hidden.
     */
    private static String text(Dialog dialog, int id)
    {
        TextView view = (TextView)dialog.findViewById(id);
        // Returning null for a hidden section lets a test assert that the section is absent.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void assetTrackShowsItsTags()
    {
        Dialog dialog = trackInfo(0);
        assertEquals("Morning Bells", text(dialog, R.id.title_text));
        assertEquals("Valleza Ensemble", text(dialog, R.id.artist_text));
        assertEquals("Quiet Hours", text(dialog, R.id.album_text));
        assertEquals("2019", text(dialog, R.id.year_text));
        // An asset has no stream status, so that section is hidden.
        assertEquals(null, text(dialog, R.id.shoutcast_text));
        assertEquals("Bells at first light, from the app itself.", text(dialog, R.id.description_text));
    }

    @Test
    public void remoteFileShowsItsTags()
    {
        Dialog dialog = trackInfo(2);
        assertEquals("Harbour Song", text(dialog, R.id.title_text));
        assertEquals("The Dockside Trio", text(dialog, R.id.artist_text));
        assertEquals("Salt and Rope", text(dialog, R.id.album_text));
        assertEquals("2021", text(dialog, R.id.year_text));
        assertEquals("A song from the harbour, downloaded from the server.", text(dialog, R.id.description_text));
    }

    @Test
    public void liveStreamShowsItsStatusPage()
    {
        Dialog dialog = trackInfo(3);
        // The dialog joins its lines with the platform line separator.
        String eol = System.getProperty("line.separator");
        // For a stream, the title section holds the station name, a blank line and the current
        // title from the status page.
        assertEquals("Valleza Radio" + eol + eol + "Valleza Radio - Night Shift", text(dialog, R.id.title_text));
        // The status section lists the status page's figures one per line: state, listeners with
        // unique count, peak, maximum and bitrate.
        assertEquals("Stream is online" + eol + "Listeners: 3 (5 unique)" + eol + "Peak listeners: 7" + eol + "Max listeners: 50" + eol + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        assertEquals(null, text(dialog, R.id.artist_text));
    }

    @Test
    public void streamWithoutStatusPageShowsItsTitleAndIsNotAskedAgain()
    {
        AtomicInteger asked = new AtomicInteger();
        // Answers the status-page request with 404 and no body (length -1), counting each request.
        host.server.createContext("/7.html", exchange ->
        {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        // The dialog is closed with its positive button before the second open.
        Dialog dialog = trackInfo(3);
        assertEquals("Valleza Radio", text(dialog, R.id.title_text));
        assertEquals(null, text(dialog, R.id.shoutcast_text));
        ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // A stream known to have no status page is not asked again.
        trackInfo(3);
        // Only one request over two opens, because the stream's missing status page is remembered.
        assertEquals(1, asked.get());
    }
}
