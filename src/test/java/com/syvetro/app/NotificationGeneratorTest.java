/*
 * Checks NotificationGenerator's schedule, which persists per service in the notificationGen
 * SharedPreferences. showNotification says whether the stored date has come, and calculateNext
 * stores the next date. Without intervals of its own, the gaps follow the Fibonacci numbers in
 * days and then stop for good.
 */
package com.syvetro.app;

import static org.junit.Assert.*;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationGeneratorTest {
    /**
     * A double, so the division in storedDays keeps fractions for Math.round.
     */
    private static final double DAY = 24 * 60 * 60 * 1000;
    private final Context context = RuntimeEnvironment.getApplication();

    /** Days from now to the stored next date, rounded; -1 for the stored end marker 0. */
    private long storedDays(String service) {
        String info = context.getSharedPreferences("notificationGen", Context.MODE_PRIVATE).getString(service, "");
        // The stored value starts with the next date in milliseconds, before the first comma.
        long next = Long.parseLong(info.substring(0, info.indexOf(',')));
        return next == 0 ? -1 : Math.round((next - System.currentTimeMillis()) / DAY);
    }

    @Test
    public void showsOnceThenWaitsForTheNextDate() {
        NotificationGenerator generator = new NotificationGenerator(context, "mail");
        assertTrue(generator.showNotification());
        generator.calculateNext();
        assertFalse(new NotificationGenerator(context, "mail").showNotification());
    }

    @Test
    public void fibonacciIntervalsEndAndNeverShowAgain() {
        NotificationGenerator generator = new NotificationGenerator(context, "news");
        List<Long> days = new ArrayList<>();
        // Twelve calls give eleven Fibonacci gaps up to 89 days, then the end marker.
        for (int i = 0; i < 12; i++) {
            generator.calculateNext();
            days.add(storedDays("news"));
        }
        assertEquals(Arrays.asList(1L, 1L, 2L, 3L, 5L, 8L, 13L, 21L, 34L, 55L, 89L, -1L), days);
        assertFalse(generator.showNotification());
        NotificationGenerator later = new NotificationGenerator(context, "news");
        // Once the schedule has ended, a new generator for the same service stays silent even
        // after calculateNext.
        later.calculateNext();
        assertFalse(later.showNotification());
    }

    @Test
    public void ownIntervalsAreUsedAndZeroShowsAgain() {
        // Interval 0 for the first call sets the next date to now, so the notification shows at
        // once; the second call waits 3 days.
        NotificationGenerator generator = new NotificationGenerator(context, "own", index -> index == 0 ? 0 : 3);
        generator.calculateNext();
        assertTrue(generator.showNotification());
        generator.calculateNext();
        assertFalse(generator.showNotification());
        assertEquals(3, storedDays("own"));
    }

    @Test
    public void resetForgetsOnlyItsOwnService() {
        NotificationGenerator first = new NotificationGenerator(context, "first");
        first.calculateNext();
        new NotificationGenerator(context, "second").calculateNext();
        // reset clears only the first service's entry, so second keeps its future date.
        first.reset();
        assertTrue(new NotificationGenerator(context, "first").showNotification());
        assertFalse(new NotificationGenerator(context, "second").showNotification());
    }
}
