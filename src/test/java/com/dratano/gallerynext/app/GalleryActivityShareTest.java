/*
 * Checks how shared videos are recorded for analytics. The test sets the metrics that a two-video
 * share hands over, delivers a successful share result and settles. It then reads the data back
 * through the app's analytics content provider: there must be one event per video, stamped no
 * earlier than the start, and the first event's custom fields must name its title and effect. The
 * host service must also hold exactly one token for the package.
 */
package com.dratano.gallerynext.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;

import com.dratano.gallerynext.common.DownloadHelper;
import com.dratano.gallerynext.data.CameraPluginEffectsManager;
import com.dratano.gallerynext.util.MetricsHelper;
import com.dratano.host.Device;
import com.zenralia.ambient.core.host.AmbientHost;
import com.zenralia.ambient.core.host.AmbientHostService;
import com.zenralia.ambient.internal.AnalyticsContract.AnalyticsCustomFieldContract;
import com.zenralia.ambient.internal.AnalyticsContract.AnalyticsEventContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityShareTest {

    /**
     * This value is used both as the first video's title and as the key for looking up its effect,
     * so the first event carries effect fields while the second, built with null, does not.
     */
    private static final String VINTAGE_VIDEO = "com.zenralia.ambient.plugin.sample_7_beach.mp4";

    @Test
    public void sharedVideosAreStoredForTheHost() throws Exception {
        Device.install(Device.SAMPLE_PHOTOS);
        // Installed again for a handle on the host's service, which the app binds from now on.
        AmbientHostService host = AmbientHost.install();
        GalleryActivity activity = Device.launch(GalleryActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // Taken before the result is delivered, so every stored event_time must be at or after it.
        long before = System.currentTimeMillis();

        // What DownloadHelper hands over for a share of two videos, one made with an effect.
        activity.setLastShareMetrics(Arrays.asList(
                MetricsHelper.buildVideoShareEvent(VINTAGE_VIDEO,
                        CameraPluginEffectsManager.getInstance(activity).getEffectByTitle(VINTAGE_VIDEO)),
                MetricsHelper.buildVideoShareEvent("VID_0002.mp4", null)));
        // A successful result whose request code is SHARE's ordinal is what leads the activity to
        // store the metrics set just above.
        activity.onActivityResult(DownloadHelper.RequestType.SHARE.ordinal(), Activity.RESULT_OK, null);
        Device.settle();

        // Read as the host reads them, through the app's analytics provider.
        ContentResolver resolver = activity.getContentResolver();
        String pkg = activity.getPackageName();
        // Passing "_id" as the sort order puts the rows in id order, and the first row's id then
        // selects the custom fields.
        Cursor events = resolver.query(AnalyticsEventContract.eventsUri(pkg), null, null, null, "_id");
        assertEquals(2, events.getCount());
        events.moveToFirst();
        // Category and action are joined with a slash, so a single comparison checks both.
        assertEquals("share/video", events.getString(events.getColumnIndex("event_category")) + "/"
                + events.getString(events.getColumnIndex("event_action")));
        assertTrue(events.getLong(events.getColumnIndex("event_time")) >= before);
        long first = events.getLong(events.getColumnIndex("_id"));
        events.close();

        // Only the first event's fields are selected, by its id, and they are sorted by label so
        // the joined string has a fixed order: effect, effect_id, title.
        Cursor fields = resolver.query(AnalyticsCustomFieldContract.customFieldsUri(pkg),
                new String[] {"event_label", "event_value_text", "event_value_float"},
                "event_identifier=?", new String[] {String.valueOf(first)}, "event_label");
        StringBuilder text = new StringBuilder();
        while (fields.moveToNext()) {
            // A field carries either text or a number. When the text column is null the number is
            // read with getLong, so a stored 7.0 prints as 7.
            text.append(fields.getString(0)).append('=')
                    .append(fields.isNull(1) ? fields.getLong(2) : fields.getString(1)).append(' ');
        }
        fields.close();
        assertEquals("effect=effect_vintage_name effect_id=7 title=" + VINTAGE_VIDEO + " ",
                text.toString());
        // The app's binding must have left exactly one token for this package on the host.
        assertEquals(1, host.getTokenCount(pkg));
    }
}
