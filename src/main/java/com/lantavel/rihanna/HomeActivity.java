/*
 * Shows a list of screen titles read from string resources and starts the screen at the same
 * position when a row is tapped. SCREENS and TITLES are parallel arrays: the adapter's rows follow
 * TITLES, and the click handler indexes SCREENS with the row's position.
 */
package com.lantavel.rihanna;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher ("activity 000"): lists the nine playlist screens and opens the one tapped.
 */
public class HomeActivity extends ListActivity {

    static final Class<?>[] SCREENS = {
            Audio556225.class, Audio556231.class, Audio556253.class, Audio556255.class, Audio556259.class,
            Audio556263.class, Audio556312.class, Audio556317.class, Audio556323.class
    };
    /**
     * Must match SCREENS in length and order. For example, row 2 shows Audio556253_activity_title
     * and opens Audio556253.
     */
    private static final int[] TITLES = {
            R.string.Audio556225_activity_title, R.string.Audio556231_activity_title,
            R.string.Audio556253_activity_title, R.string.Audio556255_activity_title,
            R.string.Audio556259_activity_title, R.string.Audio556263_activity_title,
            R.string.Audio556312_activity_title, R.string.Audio556317_activity_title,
            R.string.Audio556323_activity_title
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // If TITLES grew past SCREENS, tapping one of the extra rows would throw
        // ArrayIndexOutOfBoundsException here.
        startActivity(new Intent(this, SCREENS[position]));
    }
}
