package com.velsavia.jpeg;

import java.text.ParseException;

/**
 * Attributes of a spectral selection/successive approximation marker segment.
 */
class ProgressionSpec {
    /**
     * Values in progspec.
     */
    final byte ssStart, ssEnd, approx;

    /**
     * Number of bytes read.
     */
    int offset = 0;

    /**
     * Constructs a progspec object
     *
     * @param byteArray    the input byte array.
     * @param startOfProgs offset to start of progspec
     * @throws ParseException if not a valid progspec
     */
    ProgressionSpec(final byte[] byteArray, final int startOfProgs) throws ParseException {
        // Needs three bytes from startOfProgs. This is checked before reading, so a short array
        // gives a ParseException.
        if (byteArray.length < startOfProgs + 3)
            throw new ParseException("not a Progspec: out of data", startOfProgs);
        this.ssStart = byteArray[startOfProgs + this.offset];
        this.offset++;
        this.ssEnd = byteArray[startOfProgs + this.offset];
        this.offset++;
        this.approx = byteArray[startOfProgs + this.offset];
        this.offset++;
        // Only the spectral start and end bytes are validated; approx is stored as read. offset is
        // 3 afterwards, the number of bytes consumed.
        if (!(Marker2.isValidProgressionByte(this.ssStart) && Marker2.isValidProgressionByte(this.ssEnd)))
            throw new ParseException("not a Progspec object", startOfProgs);
    }

    /**
     * Get a string description of the object.
     *
     * @return a string description of the object.
     */
    @Override public String toString() {
        String info = "<prog_spec (";
        info += "ssstart=" + this.ssStart + " ssend=" + this.ssEnd + " approx=" + this.approx;
        info += ")>";
        return info;
    }
}
