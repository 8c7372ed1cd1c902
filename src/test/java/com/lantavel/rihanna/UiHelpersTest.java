/*
 * Checks TimeFormatter at the minute-to-hour boundary and BlinkTimer's half-second ticks on the
 * main looper.
 */
package com.lantavel.rihanna;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UiHelpersTest {

    @Test
    public void timeFormatterSwitchesToHoursAtOneHour() {
        // 60999 ms is 60.999 s, and the fraction is dropped, giving 1:00.
        assertEquals("1:00", TimeFormatter.format(60999));
        assertEquals("59:59", TimeFormatter.format(3599999));
        // At exactly 3600000 ms, one hour, the format gains an hours field.
        assertEquals("1:00:00", TimeFormatter.format(3600000));
        // 36123000 ms is 36123 s, which is 10 h 2 min 3 s.
        assertEquals("10:02:03", TimeFormatter.format(36123000));
    }

    @Test
    public void blinkTimerTicksEveryHalfSecondOnlyWhileStarted() {
        final int[] ticks = new int[1];
        BlinkTimer timer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                ticks[0]++;
            }
        });
        timer.start();
        // A second start must not add a second tick chain: 1500 ms still gives only 3 ticks.
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(1500, TimeUnit.MILLISECONDS);
        assertEquals(3, ticks[0]);

        timer.stop();
        shadowOf(Looper.getMainLooper()).idleFor(2000, TimeUnit.MILLISECONDS);
        // After stop, 2000 more ms pass with no tick.
        assertEquals(3, ticks[0]);

        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        // After a restart the first tick comes 500 ms later.
        assertEquals(4, ticks[0]);
        timer.stop();
    }
}
