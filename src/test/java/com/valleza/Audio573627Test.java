package com.valleza;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class Audio573627Test
{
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
}
