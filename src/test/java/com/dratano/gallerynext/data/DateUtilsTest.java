/*
 * Checks the DateUtils time ranges. Today must contain the current time, and yesterday must end
 * one millisecond before today begins. This week must end before yesterday, this month before this
 * week, and the month must start no later than the week. A date in an older month is named by its
 * month and year.
 */
package com.dratano.gallerynext.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dratano.gallerynext.util.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DateUtilsTest {

    @Test
    public void recentRangesRunBackWithoutOverlapAndOlderMonthsGetAMonthName() {
        long now = System.currentTimeMillis();
        assertTrue(DateUtils.getMinimumTodayTime() <= now && now <= DateUtils.getMaximumTodayTime());
        assertEquals(DateUtils.getMinimumTodayTime() - 1, DateUtils.getMaximumYesterdayTime());
        assertTrue(DateUtils.getMaximumThisWeekTime() < DateUtils.getMinimumYesterdayTime());
        assertTrue(DateUtils.getMaximumThisMonthTime() < DateUtils.getMinimumThisWeekTime());
        assertTrue(DateUtils.getMinimumThisMonthTime() <= DateUtils.getMinimumThisWeekTime());

        Calendar march = Calendar.getInstance();
        // Only the date is set, and the time of day stays as it is now; any time on this date
        // still falls in March 2015.
        march.set(2015, Calendar.MARCH, 20);
        long t = march.getTimeInMillis();
        assertEquals("March 2015",
                DateUtils.makeMomentNameFromRange(RuntimeEnvironment.getApplication(), t, t));
    }
}
