package com.lantavel.rihanna;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

    /** The services bound so far, and the intents they were bound with. */
    final Map<Class<?>, ServiceController<? extends Service>> bound = new HashMap<>();
    final List<Intent> binds = new ArrayList<>();
    private int startId;

    /**
     * Makes bindService hand the screens this real service, as a device does (Robolectric's
     * default is a null binder).
     */
    <S extends Service> S bind(Class<S> cls, Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<S> controller = Robolectric.buildService(cls, intent).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls),
                controller.get().onBind(intent));
        bound.put(cls, controller);
        binds.add(intent);
        return controller.get();
    }

    /**
     * Does the host's part: runs the main looper and hands every started service intent to its
     * service (the bound one, else a new one; an IntentService gets it in onHandleIntent) until
     * all is quiet.
     */
    @SuppressWarnings("unchecked")
    void settle() {
        Application app = RuntimeEnvironment.getApplication();
        for (int quiet = 0; quiet < 3; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                quiet++;
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                continue;
            }
            quiet = 0;
            if (isBind(intent)) {
                continue; // Robolectric lists binds among the started services
            }
            try {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                ServiceController<? extends Service> c = bound.get(cls);
                if (c != null) {
                    c.withIntent(intent).startCommand(0, ++startId);
                } else {
                    Service service = Robolectric.buildService(cls, intent).create().get();
                    if (service instanceof IntentService) {
                        Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
                        handle.setAccessible(true);
                        handle.invoke(service, intent);
                    } else {
                        service.onStartCommand(intent, 0, ++startId);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    private boolean isBind(Intent intent) {
        for (Intent bind : binds) {
            if (bind.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    /** The titles of a screen's rows, in the order its list shows them. */
    static List<String> rows(Activity a) {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(((AudioItem) adapter.getItem(i)).title);
        }
        return titles;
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
            Activity screen = Robolectric.buildActivity(HomeActivity.SCREENS[i].asSubclass(Activity.class), intent).setup().get();
            settle();
            System.out.println("  " + list.getItem(i) + " -> opened: " + screen.getTitle());
            for (String title : rows(screen)) {
                System.out.println("    " + title);
            }
        }
    }
}
