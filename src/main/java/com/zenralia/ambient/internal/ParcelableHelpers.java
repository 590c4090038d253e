package com.zenralia.ambient.internal;

import android.os.Parcel;

/**
 * Versioned sections inside a Parcel.
 * <p>
 * A section starts with a header of three ints: a marker, the writer's version and the size of the
 * whole section in bytes (header included). The size is filled in by {@link HeaderWriter#finish()},
 * and {@link HeaderReader#finish()} moves to the end of the section, so a newer writer may append
 * fields that an older reader skips.
 */
public final class ParcelableHelpers {

    /**
     * Marks the start of a header, so a reader can tell a header from ordinary data.
     */
    private static final int HEADER_MARKER = 0x414d4248;
    private static final int HEADER_SIZE = 12;

    private ParcelableHelpers() {
    }

    /**
     * Reads a header that must be present. Same as {@code readVersionHeader(in, false)}.
     */
    public static HeaderReader readVersionHeader(Parcel in) {
        return readVersionHeader(in, false);
    }

    /**
     * Reads the header at the current position.
     *
     * @param in the parcel to read from
     * @param optional true if the header may be absent, as in parcels from writers older than the
     *        header; such a parcel reads as version 0. When false, a missing or invalid header
     *        gives a negative version.
     * @return the reader, whose {@link HeaderReader#finish()} closes the section
     */
    public static HeaderReader readVersionHeader(Parcel in, boolean optional) {
        final int start = in.dataPosition();
        if (in.dataAvail() >= HEADER_SIZE && in.readInt() == HEADER_MARKER) {
            int version = in.readInt();
            int size = in.readInt();
            if (version >= 0 && size >= HEADER_SIZE && size <= in.dataSize() - start) {
                return new HeaderReader(in, version, start + size);
            }
        }
        // No usable header: leave the position where it was, so the fields read as they are.
        in.setDataPosition(start);
        return new HeaderReader(in, optional ? 0 : -1, -1);
    }

    /**
     * Writes a header. Same as {@code writeVersionHeader(version, out, false)}.
     */
    public static HeaderWriter writeVersionHeader(int version, Parcel out) {
        return writeVersionHeader(version, out, false);
    }

    /**
     * Writes a header at the current position. The fields of the section follow, and
     * {@link HeaderWriter#finish()} must be called after the last one.
     *
     * @param version the version of the fields that follow
     * @param out the parcel to write to
     * @param optional whether readers treat the header as optional. The header is written in full
     *        either way, so readers of both kinds find it.
     * @return the writer, whose {@link HeaderWriter#finish()} records the section size
     */
    public static HeaderWriter writeVersionHeader(int version, Parcel out, boolean optional) {
        final int start = out.dataPosition();
        out.writeInt(HEADER_MARKER);
        out.writeInt(version);
        // Placeholder for the size, written by finish().
        out.writeInt(0);
        return new HeaderWriter(out, start);
    }

    /**
     * Reading side of a section.
     */
    public static final class HeaderReader {
        private final Parcel mIn;
        private final int mVersion;
        /**
         * End of the section, or -1 when there was no header and finish() has nothing to skip.
         */
        private final int mEnd;

        private HeaderReader(Parcel in, int version, int end) {
            mIn = in;
            mVersion = version;
            mEnd = end;
        }

        /**
         * The version the writer wrote, 0 for an absent optional header, or a negative value for a
         * missing or invalid required header.
         */
        public int getVersion() {
            return mVersion;
        }

        /**
         * Moves past any fields of the section that this reader did not read.
         */
        public void finish() {
            if (mEnd >= 0) {
                mIn.setDataPosition(mEnd);
            }
        }
    }

    /**
     * Writing side of a section.
     */
    public static final class HeaderWriter {
        private final Parcel mOut;
        private final int mStart;

        private HeaderWriter(Parcel out, int start) {
            mOut = out;
            mStart = start;
        }

        /**
         * Writes the section size into the header. The position is left after the last field.
         */
        public void finish() {
            final int end = mOut.dataPosition();
            mOut.setDataPosition(mStart + 8);
            mOut.writeInt(end - mStart);
            mOut.setDataPosition(end);
        }
    }
}
