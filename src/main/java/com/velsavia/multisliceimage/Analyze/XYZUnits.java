package com.velsavia.multisliceimage.Analyze;

/**
 * Defines the the spatial units codes.
 */
public enum XYZUnits
{
    /**
     * Factor 1.0 means unknown units are scaled as if they were mm.
     */
    UNKNOWN((byte)0x00, "UNKNOWN", 1.0f),
    /** Space coordinates in m. */
    METRE((byte)0x01, "m", 1.0e3f),
    /** Space coordinates in mm. */
    MM((byte)0x02, "mm", 1.0f),
    /** space coordinates in um. */
    MICRON((byte)0x03, "microns", 1.0e-3f);

    /**
     * Spatial codes share the units byte with TUnits and live in bits 0-2.
     */
    private byte code;
    private String description;
    private float scalingFactor;

    XYZUnits(final byte code, final String description, final float scalingFactor)
    {
        this.code = code;
        this.description = description;
        this.scalingFactor = scalingFactor;
    }

    /**
     * Gets the appropriate <code>XYZUnits</code> enum type from the code.
     *
     * @param code the Data Type code.
     * @return the <code>XYZUnits</code>.
     */
    static XYZUnits getInstance(final int code)
    {
        // Narrows the int to its low byte before masking.
        return XYZUnits.getInstance((byte)code);
    }

    /**
     * Gets the appropriate <code>XYZUnits</code> enum type from the byte code.
     *
     * @param code the Data Type code.
     * @return the <code>XYZUnits</code>.
     */
    static XYZUnits getInstance(final byte code)
    {
        // Masking with 0x07 discards the time bits 3-5. For example, 0x12 gives 0x02, which is MM.
        // Codes with no match fall back to MM.
        byte bits = (byte)(code & 0x07);
        for (XYZUnits xyzUnit : XYZUnits.values())
        {
            if (xyzUnit.code == bits)
                return xyzUnit;
        }
        return XYZUnits.MM;
    }

    /**
     * Returns the byte value for this enum type, which may then be ORed along with the others to
     * generate the header representation.
     * @return the bit value.
     */
    byte getBits()
    {
        // ORed with TUnits.getBits() to build the header byte, e.g. MM with MSEC gives 0x12.
        return this.code;
    }

    /**
     * Returns the scaling factor to multiply the pixel size by to get mm.
     * @return scaling factor to get mm.
     */
    float getScalingFactor()
    {
        // Multiply by this to get mm, e.g. a pixel size of 0.001 in METRE gives 1.0 mm.
        return this.scalingFactor;
    }

    /**
     * Returns a String representation of this <code>XYZUnits</code> 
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
        System.out.println("Testing " + XYZUnits.class.getName());
        System.out.println(XYZUnits.class.getSimpleName() + " enumerated types are:");
        for (XYZUnits type : XYZUnits.values())
            System.out.println(type.name() + ": " + type.toString());
        System.out.println(XYZUnits.class.getSimpleName() + ": PASSED");
    }
}
