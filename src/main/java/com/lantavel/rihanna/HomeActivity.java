package com.lantavel.rihanna;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

/**
 * The launcher ("activity 000"): lists the nine playlist screens and opens the one tapped.
 */
public class HomeActivity extends ListActivity {

    static final String[] SCREENS = {
            "Audio556225", "Audio556231", "Audio556253", "Audio556255", "Audio556259",
            "Audio556263", "Audio556312", "Audio556317", "Audio556323"
    };
    static final int[] TITLES = {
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
        Intent intent = screenIntent(position);
        if (intent == null) {
            Toast.makeText(this, R.string.screen_not_built, Toast.LENGTH_SHORT).show();
        } else {
            startActivity(intent);
        }
    }

    /** The intent that opens screen <code>position</code>, or null when its class is not built. */
    Intent screenIntent(int position) {
        try {
            return new Intent(this, Class.forName(getPackageName() + "." + SCREENS[position]));
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
