package com.lantavel.rihanna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void listsTheNineScreensAndOpensTheOneTapped() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = home.getListView();
        assertEquals(9, list.getAdapter().getCount());
        for (int i = 0; i < 9; i++) {
            assertEquals("Playlist " + (i + 1), list.getAdapter().getItem(i));
            list.performItemClick(null, i, i);
            String name = "com.lantavel.rihanna." + HomeActivity.SCREENS[i];
            Intent started = shadowOf(home).getNextStartedActivity();
            if (built(name)) {
                assertEquals(name, started.getComponent().getClassName());
            } else {
                assertNull(started);
                assertEquals(home.getString(R.string.screen_not_built), ShadowToast.getTextOfLatestToast());
            }
        }
    }

    private static boolean built(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
