package com.velsavia.multisliceimage.Analyze;

/**
 * Defines the time units.
 */
public enum TUnits
{
    /** Units not known. */
    UNKNOWN((byte)0x00, "UNKNOWN", 1.0f),
    /** Time in s. */
    SEC((byte)0x08, "s", 1.0f),
    /** Time in ms. */
    MSEC((byte)0x10, "ms", 1.0e-3f),
    /** Time in us. */
    USEC((byte)0x18, "us", 1.0e-6f),
    /** Frequency in Hz. */
    HERTZ((byte)0x20, "Hz", 1.0f),
    /** Frequency in ppm. */
    PPM((byte)0x28, "PPM", 1.0f);

    /**
     * The code occupies bits 3-5 of the shared units byte, and the bits are ORed with the XYZUnits
     * bits.
     */
    private byte code;
    private String description;
    private float scalingFactor;

    TUnits(final byte code, final String description, final float scalingFactor)
    {
        this.code = code;
        this.description = description;
        this.scalingFactor = scalingFactor;
    }

    /**
     * Gets the appropriate <code>TUnits</code> enum type from the code.
     *
     * @param code the Data Type code.
     * @return the <code>TUnits</code>.
     */
    static TUnits getInstance(final int code)
    {
        // Narrows the int to its low byte before masking.
        return TUnits.getInstance((byte)code);
    }

    /**
     * Gets the appropriate <code>TUnits</code> enum type from the byte code.
     *
     * @param code the Data Type code.
     * @return the <code>TUnits</code>.
     */
    static TUnits getInstance(final byte code)
    {
        // Masking with 0x38 keeps only the time bits and ignores spatial units in bits 0-2. For
        // example, 0x12 gives 0x10, which is MSEC.
        byte bits = (byte)(code & 0x38);
        for (TUnits tUnit : TUnits.values())
        {
            if (tUnit.code == bits)
                return tUnit;
        }
        // Only 0x30 and 0x38 can reach this point, because 0x00 matches UNKNOWN. They fall back to
        // SEC.
        return TUnits.SEC;
    }

    /**
     * Returns the byte value for this enum type, which may then be ORed along with the others to
     * generate the header representation.
     * @return the bit value.
     */
    byte getBits()
    {
        return this.code;
    }

    /**
     * Returns the scaling factor to multiply the TR by to get seconds.
     * @return scaling factor to get seconds.
     */
    float getScalingFactor()
    {
        // Multiply by this to get seconds, e.g. a TR of 2000 in MSEC gives 2.0 s. HERTZ and PPM
        // use 1.0.
        return this.scalingFactor;
    }

    /**
     * Returns a String representation of this <code>TUnits</code>.
     * @return the String
     */
    public String toString()
    {
        return this.description;
    }

    /**
     * Test method.
     *
     * @param args arguments (unused)
     */
    public static void main(String args[])
    {
        System.out.println("Testing " + TUnits.class.getName());
        System.out.println(TUnits.class.getSimpleName() + " enumerated types are:");
        for (TUnits type : TUnits.values())
            System.out.println(type.name() + ": " + type.toString());
        System.out.println(TUnits.class.getSimpleName() + ": PASSED");
    }
}
