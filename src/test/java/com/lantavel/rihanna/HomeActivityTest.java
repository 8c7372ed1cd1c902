/*
 * Checks that the home list shows nine entries labelled "Playlist 1" to "Playlist 9", and that
 * tapping entry i starts the activity class HomeActivity.SCREENS[i].
 */
package com.lantavel.rihanna;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void listsTheNineScreensAndOpensTheOneTapped() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = home.getListView();
        assertEquals(9, list.getAdapter().getCount());
        for (int i = 0; i < 9; i++) {
            assertEquals("Playlist " + (i + 1), list.getAdapter().getItem(i));
            // A null view is enough, because the click reaches the list's item listener by
            // position and id.
            list.performItemClick(null, i, i);
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals(HomeActivity.SCREENS[i].getName(), started.getComponent().getClassName());
        }
    }
}
