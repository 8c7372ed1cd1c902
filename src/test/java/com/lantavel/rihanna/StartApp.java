package com.lantavel.rihanna;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The start command (not a test; surefire leaves it out of plain runs):
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /** The intents the screens bind AudioService and AudioCacheService with. */
    static Intent audioBinding(Application app) {
        return new Intent("com.lantavel.rihanna.audio.action.START", null, app, AudioService.class);
    }

    static Intent cacheBinding(Application app) {
        return new Intent(app, AudioCacheService.class);
    }

    /**
     * Makes bindService hand the screens this real service, as a device does (Robolectric's
     * default is a null binder).
     */
    static <S extends Service> ServiceController<S> bind(Class<S> cls, Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<S> controller = Robolectric.buildService(cls, intent).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls),
                controller.get().onBind(intent));
        return controller;
    }

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        bind(AudioService.class, audioBinding(app));
        bind(AudioCacheService.class, cacheBinding(app));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListAdapter list = home.getListView().getAdapter();
        System.out.println("Home screen: " + home.getTitle());
        for (int i = 0; i < list.getCount(); i++) {
            home.getListView().performItemClick(null, i, i);
            Intent intent = shadowOf(home).getNextStartedActivity();
            System.out.println("  " + list.getItem(i) + " -> opened: " + Robolectric.buildActivity(
                    HomeActivity.SCREENS[i].asSubclass(Activity.class), intent).setup().get().getTitle());
        }
    }
}
