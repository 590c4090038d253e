/*
 * Checks how events are named and regrouped. The groups in the events grid must be named by date
 * and place. After two photos get new dates and the provider URI is notified, the groups must be
 * named today and yesterday. The next alarm must be set for the coming local midnight. shown joins
 * each Group's name and description as "name at description" for set lookups.
 */
package com.dratano.gallerynext.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.dratano.gallerynext.R;
import com.dratano.gallerynext.data.Group;
import com.dratano.gallerynext.data.MomentGroupStrategy;
import com.dratano.gallerynext.data.ProviderDatabase;
import com.dratano.gallerynext.data.ProviderWrapper;
import com.dratano.gallerynext.views.HeaderGridView;
import com.dratano.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MomentsTest {

    @Test
    public void eventsAreNamedByTimeAndPlaceAndFollowChanges() throws Exception {
        Device.install(Device.SAMPLE_PHOTOS);
        GalleryActivity activity = Screen.launch();
        HeaderGridView grid = Screen.grid(activity.getFragmentManager()
                .findFragmentByTag(MomentGroupStrategy.TAG));
        // Each group's text is its period followed by the place held in its description.
        assertTrue(shown(grid).contains("May 2024 at City Hall, New York, New York"));
        assertTrue(shown(grid).contains("July 2025 at Praia da Conceição, Cascais, Lisbon"));

        // Two photos change their dates: the groups follow.
        long now = System.currentTimeMillis();
        SQLiteDatabase db = ProviderDatabase.getInstance(activity).getWritableDatabase();
        // datetaken is in milliseconds. beach is set 24 * 3600 * 1000L = 86,400,000 ms before now,
        // and the L suffix keeps the product in long.
        db.execSQL("UPDATE images SET datetaken=? WHERE title='skyline'", new Object[] {now});
        db.execSQL("UPDATE images SET datetaken=? WHERE title='beach'",
                new Object[] {now - 24 * 3600 * 1000L});
        // Notifying this URI is the signal the test uses to make the events screen pick up the
        // changed rows.
        activity.getContentResolver().notifyChange(ProviderWrapper.PROVIDER_NOTIFICATION_URI, null);
        Device.settle();
        assertTrue(shown(grid).contains(activity.getString(R.string.today)
                + " at City Hall, New York, New York"));
        assertTrue(shown(grid).contains(activity.getString(R.string.yesterday)
                + " at Praia da Conceição, Cascais, Lisbon"));

        // The next regroup is at midnight.
        Calendar midnight = Calendar.getInstance();
        // The next midnight is tomorrow's date with hour, minute and second set to zero.
        // Milliseconds are left as they were, which is why both sides are compared in whole
        // seconds by dividing by 1000.
        midnight.add(Calendar.DATE, 1);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // peekNextScheduledAlarm returns the earliest scheduled alarm, whose trigger time must be
        // that midnight.
        assertEquals(midnight.getTimeInMillis() / 1000,
                shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs() / 1000);
    }

    private static Set<String> shown(HeaderGridView grid) {
        Set<String> names = new HashSet<>();
        // getItemAtPosition walks the whole header grid, and any position whose item is not a
        // Group is skipped.
        for (int i = 0; i < grid.getCount(); i++) {
            Object item = grid.getItemAtPosition(i);
            if (item instanceof Group) {
                names.add(((Group) item).getName() + " at " + ((Group) item).getDescription());
            }
        }
        return names;
    }
}
