package com.mivorio.dev413647.app938445;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;

/** Audio535586's jobs, done as a user does them. */
@RunWith(RobolectricTestRunner.class)
public class Audio535586Test {

    AudioPageTestSupport device;
    ActivityController<Audio535586> controller;
    Audio535586 page;

    @Before
    public void setUp() throws Exception {
        device = new AudioPageTestSupport();
        controller = device.start(Audio535586.class);
        page = controller.get();
    }

    @After
    public void tearDown() {
        device.tearDown();
    }

    String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    String row(int index) {
        RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler);
        return ((TextView) list.findViewHolderForAdapterPosition(index).itemView.findViewById(R.id.row_title)).getText().toString();
    }

    @Test
    public void listShowsThePagesTracks() {
        String[] titles = page.getResources().getStringArray(R.array.Audio535586_track_titles);
        assertEquals(titles.length, ((RecyclerView) page.findViewById(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], row(i));
        }
        assertEquals("No track", text(R.id.track_title));
    }
}
