/*
 * Checks the parcel layouts of several library types. Each value is written by its own
 * writeToParcel or by hand in its expected layout, read back through its CREATOR and written
 * again, and the two byte arrays must match. The event helper hand-writes events with no header,
 * or with a header that holds an extra field. A trailing sentinel shows that the reader stopped
 * exactly at the end of the event.
 */
package com.zenralia.ambient.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import com.dratano.host.Device;
import com.zenralia.ambient.analytics.Event;
import com.zenralia.ambient.auth.AuthTokenImpl;
import com.zenralia.ambient.callerinfo.core.PluginStatusResult;
import com.zenralia.ambient.callerinfo.extension.CallerInfo;
import com.zenralia.ambient.callerinfo.extension.LookupRequest;
import com.zenralia.ambient.camera.Effect;
import com.zenralia.ambient.camera.Plugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelableHelpersTest {

    /** Reads the parcel through the creator, which must use all of it, and writes the same bytes. */
    private static <T extends Parcelable> T roundTrip(Parcel written, Parcelable.Creator<T> creator) {
        // Rewind first, because a parcel that was just written has its position at the end.
        written.setDataPosition(0);
        T value = creator.createFromParcel(written);
        // A position equal to the size means the creator read every byte, no more and no fewer.
        assertEquals(written.dataSize(), written.dataPosition());
        Parcel again = Parcel.obtain();
        value.writeToParcel(again, 0);
        // Equal bytes need writeToParcel to emit fields in the same order and encoding that the
        // creator reads.
        assertArrayEquals(written.marshall(), again.marshall());
        return value;
    }

    private static Parcel write(Parcelable value) {
        Parcel p = Parcel.obtain();
        value.writeToParcel(p, 0);
        return p;
    }

    private static Event event(int headerVersion, boolean extraField) {
        Parcel p = Parcel.obtain();
        p.writeString("share");
        p.writeString("video");
        p.writeLong(1234L);
        p.writeParcelable(new ContentValues(), 0);
        // A negative version writes no header, the layout of a writer from before headers.
        if (headerVersion >= 0) {
            ParcelableHelpers.HeaderWriter hw = ParcelableHelpers.writeVersionHeader(headerVersion, p, true);
            p.writeInt(Event.Priority.HIGH.ordinal());
            if (extraField) {
                p.writeInt(99);
            }
            // finish closes the header block; any extra int written inside it is what the reader
            // has to skip.
            hw.finish();
        }
        p.writeInt(42);
        p.setDataPosition(0);
        Event e = Event.CREATOR.createFromParcel(p);
        // The sentinel 42 must be the next int, which shows the header let the reader skip exactly
        // to the end of the event.
        assertEquals(42, p.readInt());
        return e;
    }

    @Test
    public void parcelablesSurviveAParcel() {
        ContentValues fields = new ContentValues();
        fields.put("title", "clip.mp4");
        fields.put("effect_id", 7L);
        Event event = roundTrip(write(new Event("share", "video", fields, Event.Priority.HIGH)),
                Event.CREATOR);
        assertEquals(Event.Priority.HIGH, event.getPriority());
        assertEquals(fields, event.getCustomFields());

        Plugin plugin = new Plugin.Builder(Device.app()).build();
        Parcel effect = Parcel.obtain();
        // The effect is written by hand in the layout its creator reads, inside a version-0
        // header.
        ParcelableHelpers.HeaderWriter hw = ParcelableHelpers.writeVersionHeader(0, effect, false);
        effect.writeLong(1);
        effect.writeLong(7);
        effect.writeParcelable(plugin, 0);
        // The null fourth string checks that a null value survives the round trip.
        for (String s : new String[] {"name", "icon", "share", null}) {
            effect.writeString(s);
        }
        effect.writeInt(4);
        effect.writeInt(33);
        hw.finish();
        assertEquals(plugin, roundTrip(effect, Effect.CREATOR).getPlugin());

        roundTrip(write(new CallerInfo()), CallerInfo.CREATOR);
        roundTrip(write(new PluginStatusResult(3)), PluginStatusResult.CREATOR);
        roundTrip(write(new PluginStatusResult.PluginBooleanResult()),
                PluginStatusResult.PluginBooleanResult.CREATOR);
        Parcel lookup = Parcel.obtain();
        lookup.writeString("+15550100");
        lookup.writeInt(2);
        // A header with nothing inside it, finished at once.
        ParcelableHelpers.writeVersionHeader(0, lookup, true).finish();
        roundTrip(lookup, LookupRequest.CREATOR);
        Parcel token = Parcel.obtain();
        token.writeByte((byte) 1);
        token.writeString("account");
        token.writeByte((byte) 0);
        token.writeByte((byte) 1);
        token.writeString("bearer");
        roundTrip(token, AuthTokenImpl.CREATOR);
    }

    @Test
    public void headersLetOlderAndNewerWritersBeRead() {
        // A writer from before the header: the event keeps the default priority.
        assertEquals(Event.Priority.NORMAL, event(-1, false).getPriority());
        // A newer writer's extra field is skipped.
        assertEquals(Event.Priority.HIGH, event(2, true).getPriority());
        // An effect requires its header.
        Parcel p = Parcel.obtain();
        p.writeLong(1);
        p.setDataPosition(0);
        try {
            Effect.CREATOR.createFromParcel(p);
            // fail() throws an AssertionError, which is not a RuntimeException, so the catch below
            // does not swallow it.
            fail();
        } catch (RuntimeException expected) {
        }
    }
}
