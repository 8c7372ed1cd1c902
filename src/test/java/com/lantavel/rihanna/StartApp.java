package com.lantavel.rihanna;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (not a test; surefire leaves it out of plain runs):
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListAdapter list = home.getListView().getAdapter();
        System.out.println("Home screen: " + home.getTitle());
        for (int i = 0; i < list.getCount(); i++) {
            Intent intent = home.screenIntent(i);
            String shown;
            if (intent == null) {
                shown = "not built yet";
            } else {
                try {
                    Class<? extends Activity> screen =
                            Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                    shown = "opened: " + Robolectric.buildActivity(screen, intent).setup().get().getTitle();
                } catch (Throwable t) {
                    shown = "failed to open: " + t;
                }
            }
            System.out.println("  " + list.getItem(i) + " -> " + shown);
        }
    }
}
