/*
 * Shows the app's start list. onCreate resolves each title resource into a string for a one-line
 * list, and a tap starts the page class at the same position. PAGES and PAGE_TITLES are parallel
 * arrays: index i of one must describe the same page as index i of the other.
 */
package com.mivorio.dev413647.app938445;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start: lists every page by its title; a tap opens the page.
 */
public class MainActivity extends ListActivity {

    /**
     * The order here is the order of the list; adding a page means adding its class here and its
     * title at the same index in PAGE_TITLES.
     */
    static final Class<?>[] PAGES = {
        Audio535586.class,
        Audio535598.class,
        Audio535642.class,
        Audio535644.class,
        Audio535647.class,
        Audio535648.class,
        Audio535652.class,
        Audio535595.class,
        Audio535641.class,
        Audio535643.class,
        Audio500589.class,
        Custompage872605.class,
        Website736537.class,
    };

    /**
     * Must have the same length as PAGES, since the list rows come from this array while taps
     * index into PAGES.
     */
    static final int[] PAGE_TITLES = {
        R.string.Audio535586_activity_title,
        R.string.Audio535598_activity_title,
        R.string.Audio535642_activity_title,
        R.string.Audio535644_activity_title,
        R.string.Audio535647_activity_title,
        R.string.Audio535648_activity_title,
        R.string.Audio535652_activity_title,
        R.string.Audio535595_activity_title,
        R.string.Audio535641_activity_title,
        R.string.Audio535643_activity_title,
        R.string.Audio500589_activity_title,
        R.string.Custompage872605_activity_title,
        R.string.Website736537_activity_title,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[PAGE_TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(PAGE_TITLES[i]);
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // position is the row index, which is also the PAGES index because the adapter was built
        // from PAGE_TITLES in order.
        startActivity(new Intent(this, PAGES[position]));
    }
}
