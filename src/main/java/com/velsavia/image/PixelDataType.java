package com.velsavia.image;

import com.velsavia.platform.ExitStatus;
import com.velsavia.util.BitSet;

import java.awt.Color;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.IntStream;

import org.jogamp.vecmath.Color3f;

/**
 * Define the data types for the pixels in a PixArray.
 * <ul>
 *     <li>{@link #BINARY}</li>
 *     <li>{@link #BYTE}</li>
 *     <li>{@link #UBYTE}</li>
 *     <li>{@link #SHORT}</li>
 *     <li>{@link #USHORT}</li>
 *     <li>{@link #INT}</li>
 *     <li>{@link #UINT}</li>
 *     <li>{@link #LONG}</li>
 *     <li>{@link #FLOAT}</li>
 *     <li>{@link #DOUBLE}</li>
 *     <li>{@link #COMPLEX}</li>
 *     <li>{@link #DOUBLECOMPLEX}</li>
 *     <li>{@link #DOUBLEDOUBLE}</li>
 *     <li>{@link #DOUBLEDOUBLECOMPLEX}</li>
 *     <li>{@link #COLOURPACKED}</li>
 *     <li>{@link #RGB_BY_PLANE}</li>
 *     <li>{@link #RGB_INTERLACED}</li>
 * </ul>
 */
public enum PixelDataType
{
    /**
     * Undefined, which is used for errors and exceptions.
     */
    UNDEFINED("undefined", 0, 0, 0.0f, 0.0f),

    /**
     * A set of binary bitplanes.
     * Will be represented by a BinaryPixArray.
     * Implemented by a BitSet.
     */
    BINARY("Binary (1-bit)", 1, 1, 0.0f, 1.0f),

    /**
     * 8-bit signed integer data.
     * Will be represented by a BytePixArray.
     * Implemented by a byte[].
     */
    BYTE("Signed byte (8-bit)", 8, 1, -128.0f, 127.0f),

    /**
     * 8-bit unsigned integer data (actually stored as signed integers using two's complement)
     * Will be represented by a UBytePixArray.
     * Implemented by a byte[].
     */
    UBYTE("Unsigned Byte (8-bit)", 8, 1, 0.0f, 255.0f),

    /**
     * 16-bit signed integer data.
     * Will be represented by a ShortPixArray
     * Implemented by a short[].
     */
    SHORT("Signed Short (16-bit)", 16, 1, -32768.0f, 32767.0f),

    /**
     * 16-bit unsigned integer data (stored using two's complement)
     * Will be represented by a UShortPixArray.
     * Implemented by a short[].
     */
    USHORT("Unsigned Short (16-bit)", 16, 1, 0.0f, 65535.0f),

    /**
     * 32-bit signed integer data.
     * Will be represented by an IntPixArray
     * Implemented by an int[].
     */
    INT("Signed Int (32-bit)", 32, 1, -2147483648.0, 2147483647.0),

    /**
     * 32-bit unsigned integer data. This can represent values greater than 2^31 - 1.
     * Will be represented by a UIntPixArray
     * Implemented by an int[], though long is needed to represent values larger than 2^31 - 1.
     */
    UINT("Unsigned Int (32-bit)", 32, 1, 0.0f, 4294967295.0),

    /**
     * 32-bit floating data.
     * Will be represented by a FloatPixArray.
     * Implemented by a float[].
     */
    FLOAT("Float (32-bit)", 32, 1, -Float.MAX_VALUE, Float.MAX_VALUE),

    /**
     * 64-bit floating data.
     * Will be represented by a DoublePixArray.
     * Implemented by a double[].
     */
    DOUBLE("Double (64-bit)", 64, 1, -Double.MAX_VALUE, Double.MAX_VALUE),

    /**
     * Complex 2 x 32-bit floating data values.
     * Will be represented by a ComplexPixArray.
     * Implemented by a float[]. Consecutive pairs of elements represent the real and imaginary parts of each complex
     * pixel value.
     */
    COMPLEX("Complex (2 x 32-bit)", 64, 2, -Float.MAX_VALUE, Float.MAX_VALUE),

    /**
     * Packed colour data: one byte per colour plane in R, G, B order, with the fourth byte unused.
     * Will be represented by a ColourPackedPixArray.
     * Implemented as a byte[], with 4 consecutive elements per pixel.
     */
    COLOURPACKED("Colour packed (R,G,B,A 32-bit)", 32, 4, 0, 255),

    /**
     * Colour data with all red pixels first, then all green pixels, and finally all blue pixels.
     * Will be represented by a RGBByPlanePixArray.
     * Implemented as a byte[], with one plane of bytes per colour component.
     */
    RGB_BY_PLANE("R,G,B (24-bit) by plane", 24, 3, 0, 255),

    /**
     * Colour data with consecutive pixels stored in RGB order (interlaced).
     * Will be represented by an RGBInterlacedPixArray.
     * Implemented as a byte[], with 3 consecutive bytes per pixel.
     */
    RGB_INTERLACED("R,G,B (24-bit) interlaced", 24, 3, 0, 255),

    /**
     * 64-bit signed integer data.
     * Will be represented by a LongPixArray.
     * Implemented by a long[].
     */
    LONG("Signed Long Int (64-bit)", 64, 1, -9223372036854775808.0f, 9223372036854775807.0f),

    /**
     * 64-bit unsigned long integer data.
     */
    ULONG("Unsigned Long Int (64-bit)", 64, 1, 0, 18446744073709551615.0),

    /**
     * Complex Double 2 x 64-bit floating data values.
     * Will be represented by a DoubleComplexPixArray.
     * Implemented by a double[]. Consecutive pairs of elements represent the real and imaginary parts of each complex
     * pixel value.
     */
    DOUBLECOMPLEX("Double Complex (2 x 64-bit)", 128, 2, -Double.MAX_VALUE, Double.MAX_VALUE),
    /**
     * 128-bit floating data.
     */
    DOUBLEDOUBLE("Double Double (128-bit)", 128, 1, -Double.MAX_VALUE, Double.MAX_VALUE),

    /**
     * Complex Double Double 2 x 128-bit floating data values.
     */
    DOUBLEDOUBLECOMPLEX("Double Double Complex (2 x 128-bit)", 256, 2, -Double.MAX_VALUE, Double.MAX_VALUE);

    // Instance variables
    private final String formatString;
    /**
     * Counts the whole pixel across all its array elements: 64 for COMPLEX (two 32-bit floats),
     * and 32 for COLOURPACKED, including its unused byte.
     */
    private final int bitsPerPixel; // number of bits per pixel
    /**
     * This is the factor from a pixel index to an element index for interleaved layouts.
     * RGB_BY_PLANE keeps 3 here, although its components sit in separate planes.
     */
    private final int arrayElementsPerPixel;
    /**
     * These limits are applied by coerceOneValue to its input value. The array conversions use
     * their own literal limits.
     */
    private final double minValue;
    private final double maxValue;

    /**
     * Constructor for pixel data types.
     *
     * @param formatString        The String representation, to be returned by Object.toString().
     * @param bitsPerPixel        The number of bits used per pixel.
     * @param arrayElementsPerPixel The number of array elements used per pixel.
     *                              Normally 1. Complex pixels use 2 elements, RGB colour pixels use 3 elements
     *                              and colour packed pixels use 4 elements per pixel.
     * @param minValue            the minimum possible valid value that can be stored in a pixel of this type
     * @param maxValue            the maximum possible valid value that can be stored in a pixel of this type
     */
    PixelDataType(final String formatString,
                  final int bitsPerPixel,
                  final int arrayElementsPerPixel,
                  final double minValue,
                  final double maxValue)
    {
        this.formatString = formatString;
        this.bitsPerPixel = bitsPerPixel;
        this.arrayElementsPerPixel = arrayElementsPerPixel;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    /**
     * Get the minimum possible valid value that can be stored in a pixel of this type.
     */
    public double getRangeMin()
    {
        return this.minValue;
    }

    /**
     * Get the maximum possible valid value that can be stored in a pixel of this type.
     */
    public double getRangeMax()
    {
        return this.maxValue;
    }

    /**
     * Is this a colour type?
     *
     * @return true if and only if this is COLOURPACKED, RGB_INTERLACED or RGB_BY_PLANE.
     */
    public boolean isColourType()
    {
        // All three colour types store byte[] and hold several components per pixel.
        switch (this)
        {
            case COLOURPACKED:
            case RGB_INTERLACED:
            case RGB_BY_PLANE:
                return true;
            default:
                return false;
        }
    }

    /**
     * Is this a floating point type?
     *
     * @return true if and only if this is a Float, Double or Double Double type.
     */
    public boolean isFloatingPointType()
    {
        switch (this)
        {
            case FLOAT:
            case DOUBLE:
            case DOUBLEDOUBLE:
                return true;
            default:
                return false;
        }
    }

    /**
     * Is this an integer type?
     *
     * @return true if and only if this is BINARY, BYTE, UBYTE, SHORT, USHORT or INT.
     */
    public boolean isIntegerType()
    {
        switch (this)
        {
            case BINARY:
            case BYTE:
            case UBYTE:
            case SHORT:
            case USHORT:
            case INT:
                return true;
            default:
                return false;
        }
    }

    /**
     * Get the String representation of this pixel type.
     */
    @Override
    public String toString()
    {
        return this.formatString;
    }

    /**
     * Get the number of bits per pixel used by this pixel type.
     *
     * @return the number of bits per pixel.
     */
    public int getBitsPerPixel()
    {
        return bitsPerPixel;
    }

    /**
     * Get the number of array elements per pixel.
     * Normally 1. Complex pixels use 2 elements, RGB colour pixels use 3 elements and colour packed pixels use
     * 4 elements per pixel.
     *
     * @return the number of array elements per pixel.
     */
    public int getArrayElementsPerPixel()
    {
        return this.arrayElementsPerPixel;
    }

    /**
     * Get the primitive class used to hold a pixel array of the type specified.
     *
     * @return a Class object representing the type of the array returned by
     * {@link #getPixels(Object, int)}.
     */
    @SuppressWarnings("rawtypes")
    public Class getPrimitiveClass()
    {
        switch (this)
        {
            case RGB_INTERLACED:
            case RGB_BY_PLANE:
            case COLOURPACKED:
            case BYTE:
            case UBYTE:
                return byte[].class;
            case SHORT:
            case USHORT:
                return short[].class;
            case INT:
            case UINT:
                return int[].class;
            case LONG:
                return long[].class;
            case FLOAT:
            case COMPLEX:
                return float[].class;
            case DOUBLE:
            case DOUBLECOMPLEX:
                return double[].class;
            // BINARY's storage class is this package's BitSet, not an array.
            case BINARY:
                return BitSet.class;
            // UNDEFINED, ULONG and the DOUBLEDOUBLE types have no storage class here.
            default:
                throw new IllegalArgumentException("pixel type " + this.toString() + " is not supported");
        }
    }

    /**
     * Is this a complex type?
     *
     * @return true if the primitive class holds a complex type.
     */
    public boolean isComplex()
    {
        // DOUBLEDOUBLECOMPLEX counts as complex here, but most conversions reach their unsupported
        // branch for it.
        return (this == COMPLEX || this == DOUBLECOMPLEX || this == DOUBLEDOUBLECOMPLEX);
    }

    /**
     * Test if this data type is "narrower" than the one supplied.
     * <dl>
     * <dt>"narrow"</dt><dd>one type can contain a subset of the data values that can be held by
     * another.</dd>
     * <dd>E.g. an UNSIGNED BYTE can hold a subset of the data values that can be held by a SIGNED SHORT</dd>
     * </dl>
     *
     * @param type the type to compare with.
     * @return true if this PixelDataType is narrower than the supplied type. Returns false if
     * types are identical.
     */
    public boolean isNarrowerThan(final PixelDataType type)
    {
        // The relation is irreflexive: a type is never narrower than itself. main prints the whole
        // table.
        if (type == this) return false;

        switch (this)
        {
            // BINARY is narrower than every other type, UNDEFINED included.
            case BINARY:
                return true;

            case BYTE:
            case UBYTE:
                return type != BINARY;

            case SHORT:
                return type != BINARY && type != BYTE && type != UBYTE;

            case USHORT:
                return type != BINARY && type != UBYTE;

            case INT:
                return type != BINARY && type != BYTE && type != UBYTE && type != SHORT && type != USHORT;

            case UINT:
                return type != BINARY && type != UBYTE && type != USHORT;

            case LONG:
                return type.isColourType() || type.isFloatingPointType() || type.isComplex();

            case ULONG:
                return type == LONG || type.isColourType() || type.isFloatingPointType() || type.isComplex();

            case FLOAT:
            case DOUBLE:
            case DOUBLEDOUBLE:
                return type.isColourType() || type.isComplex();

            case COMPLEX:
            case DOUBLECOMPLEX:
            case DOUBLEDOUBLECOMPLEX:
                // Complex types are narrower only than the colour types.
                return type.isColourType();

            case RGB_INTERLACED:
            case RGB_BY_PLANE:
            case COLOURPACKED:
                // Colour types count as narrower than every non-colour type, BINARY included, and
                // never than each other.
                return !type.isColourType();

            default:
                throw new IllegalArgumentException("pixel type " + this.toString() + " is not supported");
        }
    }

    /**
     * Get the number of pixels from a pixel array, which depends on the pixel data type.
     *
     * @param pixels the pixels whose length is required.
     * @return the length of the pixel array.
     * @throws IllegalArgumentException if the primitive class of the array is not correct
     *                                  for the data type specified, or if the length of the array is not a whole number
     *                                  of pixels.
     */
    public int getNPixels(final Object pixels)
    {
        int nPixels;
        try
        {
            switch (this)
            {
                case RGB_INTERLACED:
                case RGB_BY_PLANE:
                case COLOURPACKED:
                case BYTE:
                case UBYTE:
                    byte[] bytePixels = (byte[]) pixels;
                    nPixels = bytePixels.length / this.getArrayElementsPerPixel();
                    if (nPixels * this.getArrayElementsPerPixel() > bytePixels.length)
                        throw new IllegalArgumentException("array is not enough to hold whole number" +
                                " of pixels (expected " + nPixels * this.getArrayElementsPerPixel() +
                                " got " + bytePixels.length + " bytes)");
                    break;
                case FLOAT:
                case COMPLEX:
                    float[] floatPixels = (float[]) pixels;
                    // The length must be a whole number of pixels. A COMPLEX array of 7 floats
                    // gives 3 pixels, and 6 ≠ 7 is rejected.
                    nPixels = floatPixels.length / this.getArrayElementsPerPixel();
                    if (nPixels * this.getArrayElementsPerPixel() != floatPixels.length)
                        throw new IllegalArgumentException("array is not correct length to hold whole" +
                                " number of pixels (expected " + nPixels * this.getArrayElementsPerPixel() +
                                " got " + floatPixels.length + " floats)");
                    break;
                case DOUBLE:
                case DOUBLECOMPLEX:
                    double[] doublePixels = (double[]) pixels;
                    nPixels = doublePixels.length / this.getArrayElementsPerPixel();
                    if (nPixels * this.getArrayElementsPerPixel() != doublePixels.length)
                        throw new IllegalArgumentException("array is not correct length to hold whole" +
                                " number of pixels (expected " + nPixels * this.getArrayElementsPerPixel() +
                                " got " + doublePixels.length + " doubles)");
                    break;
                case BINARY:
                    // The pixel count for BINARY is the size() of the bit set.
                    nPixels = ((BitSet) pixels).size();
                    break;
                case SHORT:
                case USHORT:
                    nPixels = ((short[]) pixels).length;
                    break;
                case INT:
                case UINT:
                    nPixels = ((int[]) pixels).length;
                    break;
                case LONG:
                    nPixels = ((long[]) pixels).length;
                    break;
                // ULONG, UNDEFINED and the DOUBLEDOUBLE types have no array handling here.
                default:
                    throw new IllegalArgumentException("pixel type " + this.toString() + " is not supported");
            }
            return nPixels;
        }
        catch (final ClassCastException e)
        {
            // The stack trace is printed, then the error is rethrown as IllegalArgumentException
            // with the original as its cause.
            e.printStackTrace();
            throw new IllegalArgumentException("array is of wrong primitive type: " + e.getMessage(), e);
        }
    }

    /**
     * Get a pixel array of the correct primitive type, and the required size.
     * If <tt>pixels</tt> is <tt>null</tt>, a new pixel array is allocated. If it is larger than required,
     * a copy truncated to the required size is returned; if it is exactly the required size it is returned
     * unchanged.
     *
     * @param pixels  An array of the correct primitive class for this data type, or <tt>null</tt>.
     * @param nPixels The number of pixels in the array.
     * @return a pixel array of the required size and primitive class.
     * @throws IllegalArgumentException if the primitive class of
     *                                  <tt>pixels</tt> is not correct for the data type specified, or if
     *                                  <tt>pixels</tt> is too short to hold <tt>nPixels</tt>.
     * @throws InternalError            if the pixel type is not supported.
     * @see #getPrimitiveClass
     */
    public Object getPixels(Object pixels, final int nPixels)
    {
        // Worked example: 100 RGB_INTERLACED pixels need 300 bytes, and 100 COMPLEX pixels need
        // 200 floats. BINARY sizes its BitSet by nPixels directly.
        int arraySize = nPixels * this.getArrayElementsPerPixel();

        switch (this)
        {
            case RGB_INTERLACED:
            case RGB_BY_PLANE:
            case COLOURPACKED:
            case BYTE:
            case UBYTE:
                // A null array is replaced by a new zero-filled one.
                if (pixels == null)
                    pixels = new byte[arraySize];
                else if (!(pixels instanceof byte[]))
                    throw new IllegalArgumentException("supplied array is of the wrong type for a " +
                            this.toString() + " image");
                else if (((byte[]) pixels).length > arraySize) // large: make smaller
                    pixels = Arrays.copyOf((byte[]) pixels, arraySize);
                else if (((byte[]) pixels).length < arraySize)
                    throw new IllegalArgumentException("supplied array is of the wrong length; " +
                            "expected " + arraySize + " elements, got " + ((byte[]) pixels).length);
                break;

            case SHORT:
            case USHORT:
                if (pixels == null)
                    pixels = new short[arraySize];
                else if (!(pixels instanceof short[]))
                    throw new IllegalArgumentException("supplied array is of the wrong type for a " +
                            this.toString() + " image");
                else if (((short[]) pixels).length > arraySize) // large: make smaller
                    pixels = Arrays.copyOf((short[]) pixels, arraySize);
                else if (((short[]) pixels).length < arraySize)
                    throw new IllegalArgumentException("supplied array is of the wrong length; " +
                            "expected " + arraySize + " elements, got " + ((short[]) pixels).length);
                break;

            case INT:
            case UINT:
                if (pixels == null)
                    pixels = new int[arraySize];
                else if (!(pixels instanceof int[]))
                    throw new IllegalArgumentException("supplied array is of the wrong type for a " +
                            this.toString() + " image");
                else if (((int[]) pixels).length > arraySize) // large: make smaller
                    pixels = Arrays.copyOf((int[]) pixels, arraySize);
                else if (((int[]) pixels).length < arraySize)
                    throw new IllegalArgumentException("supplied array is of the wrong length; " +
                            "expected " + arraySize + " elements, got " + ((int[]) pixels).length);
                break;

            case LONG:
                if (pixels == null)
                    pixels = new long[arraySize];
                else if (!(pixels instanceof long[]))
                    throw new IllegalArgumentException("supplied array is of the wrong type for a " +
                            this.toString() + " image");
                else if (((long[]) pixels).length > arraySize) // large: make smaller
                    pixels = Arrays.copyOf((long[]) pixels, arraySize);
                else if (((long[]) pixels).length < arraySize)
                    throw new IllegalArgumentException("supplied array is of the wrong length; " +
                            "expected " + arraySize + " elements, got " + ((long[]) pixels).length);
                break;

            case FLOAT:
            case COMPLEX:
                if (pixels == null)
                    pixels = new float[arraySize];
                else if (!(pixels instanceof float[]))
                    throw new IllegalArgumentException("supplied array is of the wrong type for a " +
                            this.toString() + " image");
                else if (((float[]) pixels).length > arraySize) // large: make smaller
                    pixels = Arrays.copyOf((float[]) pixels, arraySize);
                else if (((float[]) pixels).length < arraySize)
                    throw new IllegalArgumentException("supplied array is of the wrong length; " +
                            "expected " + arraySize + " elements, got " + ((float[]) pixels).length);
                break;

            case DOUBLE:
            case DOUBLECOMPLEX:
                if (pixels == null)
                    pixels = new double[arraySize];
                else if (!(pixels instanceof double[]))
                    throw new IllegalArgumentException("supplied array is of the wrong type for a " +
                            this.toString() + " image");
                else if (((double[]) pixels).length > arraySize) // large: make smaller
                    pixels = Arrays.copyOf((double[]) pixels, arraySize);
                else if (((double[]) pixels).length < arraySize)
                    throw new IllegalArgumentException("supplied array is of the wrong length; " +
                            "expected " + arraySize + " elements, got " + ((double[]) pixels).length);
                break;

            case BINARY:
                if (pixels == null)
                    pixels = new BitSet(nPixels);
                else if (!(pixels instanceof BitSet))
                    throw new IllegalArgumentException("supplied array is of the wrong type for a " +
                            this.toString() + " image");
                else if (((BitSet) pixels).size() > nPixels) // large: make smaller
                    pixels = ((BitSet) pixels).get(0, nPixels);
                else if (((BitSet) pixels).size() < nPixels)
                    throw new IllegalArgumentException("supplied array is of the wrong length; " +
                            "expected " + nPixels + " elements, got " + ((BitSet) pixels).size());
                break;

            default:
                throw new InternalError("pixel type " + this.toString() + " is not supported");
        }

        return pixels;
    }


    /**
     * Copy pixels from a source array into another array.
     * A new destination array will be allocated and returned.
     *
     * @param source The pixel array to copy from.
     * @return The destination pixel array, or <tt>null</tt> if <tt>source</tt> is <tt>null</tt>.
     * @throws IllegalArgumentException if source or destination
     *                                  arrays are the wrong type.
     */
    public Object copyPixels(final Object source)
    {
        // With no dest supplied, a new array of the source's length is always allocated.
        return this.copyPixels(source, null);
    }

    /**
     * Copy pixels from a source array into another array.
     *
     * @param source The pixel array to copy from.
     * @param dest   An array to copy the pixels into. If it is <tt>null</tt>, of the wrong type or the wrong
     *               length, then a new array will be allocated.
     * @return The destination pixel array, or <tt>dest</tt> if <tt>source</tt> is <tt>null</tt>.
     * @throws IllegalArgumentException if source or destination
     *                                  arrays are the wrong type.
     */
    public Object copyPixels(final Object source, Object dest)
    {
        try
        {
            // With a null source, nothing is allocated and dest is returned as passed, possibly
            // null.
            if (null != source)
                switch (this)
                {
                    case RGB_INTERLACED:
                    case RGB_BY_PLANE:
                    case COLOURPACKED:
                    case BYTE:
                    case UBYTE:
                        byte[] bytePixels = (byte[]) source;
                        final int byteLength = bytePixels.length;
                        // dest is reused only when it has the right class and exactly the source
                        // length; otherwise a new array replaces it. Callers must use the returned
                        // array rather than the one they passed.
                        if (dest == null || !(dest instanceof byte[]) || ((byte[]) dest).length != byteLength)
                            dest = new byte[byteLength];
                        break;

                    case SHORT:
                    case USHORT:
                        short[] shortPixels = (short[]) source;
                        final int shortLength = shortPixels.length;
                        if (dest == null || !(dest instanceof short[]) || ((short[]) dest).length != shortLength)
                            dest = new short[shortLength];
                        break;

                    case INT:
                    case UINT:
                        int[] intPixels = (int[]) source;
                        final int intLength = intPixels.length;
                        if (dest == null || !(dest instanceof int[]) || ((int[]) dest).length != intLength)
                            dest = new int[intLength];
                        break;

                    case LONG:
                        long[] longPixels = (long[]) source;
                        final int longLength = longPixels.length;
                        if (dest == null || !(dest instanceof long[]) || ((long[]) dest).length != longLength)
                            dest = new long[longLength];
                        break;

                    case FLOAT:
                    case COMPLEX:
                        float[] floatPixels = (float[]) source;
                        final int floatLength = floatPixels.length;
                        if (dest == null || !(dest instanceof float[]) || ((float[]) dest).length != floatLength)
                            dest = new float[floatLength];
                        break;

                    case DOUBLE:
                    case DOUBLECOMPLEX:
                        double[] doublePixels = (double[]) source;
                        final int doubleLength = doublePixels.length;
                        if (dest == null || !(dest instanceof double[]) || ((double[]) dest).length != doubleLength)
                            dest = new double[doubleLength];
                        break;

                    case BINARY:
                        final int size = ((BitSet) source).size();
                        if (dest == null || !(dest instanceof BitSet) || ((BitSet) dest).size() != size)
                            dest = new BitSet(size);
                        break;

                    default:
                        throw new InternalError("pixel type " + this.toString() + " is not supported");
                }
        }
        catch (final ClassCastException e)
        {
            e.printStackTrace();
            throw new IllegalArgumentException("array is of wrong primitive type: " + e.getMessage(), e);
        }

        // The offset-0 overload writes the whole source into dest from element 0, so together with
        // the sizing above this is a full copy.
        return this.copyPixels(source, dest, 0);
    }

    /**
     * Copy pixels from a source array with a given offset into another array.
     *
     * @param source The pixel array to copy from.
     * @param offset The skip to the first pixel to copy from <tt>source</tt>.
     * @param dest   An array to copy the pixels into. Its length determines how many elements are copied.
     * @return The destination pixel array.
     * @throws IllegalArgumentException if source or destination
     *                                  arrays are the wrong type.
     */
    public Object copyPixels(final Object source, final int offset, final Object dest)
    {
        final int index;
        // The offset is in pixels and is turned into an element index. COLOURPACKED offset 10
        // starts at element 40, and COMPLEX offset 10 at element 20. RGB_BY_PLANE keeps the pixel
        // offset, because each plane is indexed by pixel.
        if (this == RGB_INTERLACED)
            index = 3 * offset;
        else if (this == COLOURPACKED)
            index = 4 * offset;
        else if (this.isComplex())
            index = 2 * offset;
        else
            index = offset;

        try
        {
            if (null != source)
            {
                switch (this)
                {
                    case RGB_INTERLACED:
                    case COLOURPACKED:
                    case BYTE:
                    case UBYTE:
                        byte[] bSource = (byte[]) source;
                        byte[] bDest = (byte[]) dest;
                        // dest.length elements are read from source starting at index. source must
                        // hold at least index + dest.length elements, or an
                        // ArrayIndexOutOfBoundsException escapes untranslated. Each k writes a
                        // distinct element of dest, so running in parallel gives the same result
                        // as a plain loop.
                        IntStream.range(0, bDest.length).parallel().forEach(k -> bDest[k] = bSource[k + index]);
                        break;

                    case RGB_BY_PLANE:
                        byte[] bSourceRGB = (byte[]) source;
                        byte[] bDestRGB = (byte[]) dest;
                        // Plane sizes come from each array's own length. Example: a source of 30
                        // bytes (planes of 10) and a dest of 12 bytes (planes of 4) with offset 2
                        // fill dest red, green and blue from source 2-5, 12-15 and 22-25.
                        int planeSize = bSourceRGB.length / 3;
                        int destPlaneSize = bDestRGB.length / 3;
                        IntStream.range(0, destPlaneSize).parallel()
                                .forEach(
                                        k ->
                                        {
                                            bDestRGB[k] = bSourceRGB[k + index];
                                            bDestRGB[k + destPlaneSize] = bSourceRGB[k + index + planeSize];
                                            bDestRGB[k + (2 * destPlaneSize)] = bSourceRGB[k + index + (2 * planeSize)];
                                        });
                        break;

                    case FLOAT:
                    case COMPLEX:
                        float[] fSource = (float[]) source;
                        float[] fDest = (float[]) dest;
                        IntStream.range(0, fDest.length).parallel()
                                .forEach(k -> fDest[k] = fSource[k + index]);
                        break;

                    case DOUBLE:
                    case DOUBLECOMPLEX:
                        double[] dSource = (double[]) source;
                        double[] dDest = (double[]) dest;
                        IntStream.range(0, dDest.length).parallel()
                                .forEach(k -> dDest[k] = dSource[k + index]);
                        break;

                    case BINARY:
                        BitSet bitsetSource = (BitSet) source;
                        BitSet bitsetDest = (BitSet) dest;
                        final int size = bitsetDest.size();
                        // Bits are copied one at a time in order. The count comes from
                        // dest.size().
                        for (int i = 0; i < size; i++)
                            bitsetDest.set(i, bitsetSource.get(i + index));
                        break;

                    case SHORT:
                    case USHORT:
                        short[] sSource = (short[]) source;
                        short[] sDest = (short[]) dest;
                        IntStream.range(0, sDest.length).parallel()
                                .forEach(k -> sDest[k] = sSource[k + index]);
                        break;

                    case INT:
                    case UINT:
                        int[] iSource = (int[]) source;
                        int[] iDest = (int[]) dest;
                        IntStream.range(0, iDest.length).parallel()
                                .forEach(k -> iDest[k] = iSource[k + index]);
                        break;

                    case LONG:
                        long[] lSource = (long[]) source;
                        long[] lDest = (long[]) dest;
                        IntStream.range(0, lDest.length).parallel()
                                .forEach(k -> lDest[k] = lSource[k + index]);
                        break;

                    default:
                        throw new InternalError("pixel type " + this.toString() + " is not supported");
                }
            }
            return dest;
        }
        catch (final ClassCastException e)
        {
            e.printStackTrace();
            throw new IllegalArgumentException("array is of wrong type: " + e.getMessage(), e);
        }
    }


    /**
     * Copy pixels from a source array into another array with a given offset.
     *
     * @param source The pixel array to copy from.
     * @param dest   An array to copy the pixels into. It must be the correct length.
     * @param offset The skip to the first pixel in the array in which to start placing
     *               the <tt>source</tt> pixels.
     * @return The destination pixel array.
     * @throws IllegalArgumentException if source or destination
     *                                  arrays are the wrong type.
     */
    public Object copyPixels(final Object source, final Object dest, final int offset)
    {
        final int index;
        if (this == RGB_INTERLACED)
            index = 3 * offset;
        else if (this == COLOURPACKED)
            index = 4 * offset;
        else if (this.isComplex())
            index = 2 * offset;
        else
            index = offset;

        try
        {
            if (null != source)
            {
                switch (this)
                {
                    case RGB_INTERLACED:
                    case COLOURPACKED:
                    case BYTE:
                    case UBYTE:
                        byte[] bSource = (byte[]) source;
                        byte[] bDest = (byte[]) dest;
                        // In this overload, all of source is written into dest starting at index,
                        // so dest must hold index + source.length elements.
                        IntStream.range(0, bSource.length).parallel()
                                .forEach(k -> bDest[k + index] = bSource[k]);
                        break;

                    case RGB_BY_PLANE:
                        byte[] bSourceRGB = (byte[]) source;
                        byte[] bDestRGB = (byte[]) dest;
                        // Example: a source of 12 bytes (planes of 4) into a dest of 30 bytes
                        // (planes of 10) with offset 2 writes red to 2-5, green to 12-15 and blue
                        // to 22-25.
                        int planeSize = bSourceRGB.length / 3;
                        int destPlaneSize = bDestRGB.length / 3;
                        IntStream.range(0, planeSize).parallel()
                                .forEach(k ->
                                         {
                                             bDestRGB[k + index] = bSourceRGB[k];
                                             bDestRGB[k + index + destPlaneSize] = bSourceRGB[k + planeSize];
                                             bDestRGB[k + index + (2 * destPlaneSize)] = bSourceRGB[k + (2 * planeSize)];
                                         });
                        break;

                    case FLOAT:
                    case COMPLEX:
                        float[] fSource = (float[]) source;
                        float[] fDest = (float[]) dest;
                        IntStream.range(0, fSource.length).parallel()
                                .forEach(k -> fDest[k + index] = fSource[k]);
                        break;

                    case DOUBLE:
                    case DOUBLECOMPLEX:
                        double[] dSource = (double[]) source;
                        double[] dDest = (double[]) dest;
                        IntStream.range(0, dSource.length).parallel()
                                .forEach(k -> dDest[k + index] = dSource[k]);
                        break;

                    case BINARY:
                        BitSet bitsetSource = (BitSet) source;
                        final int size = bitsetSource.size();
                        BitSet bitsetDest = (BitSet) dest;
                        for (int i = 0; i < size; i++)
                            bitsetDest.set(i + index, bitsetSource.get(i));
                        break;

                    case SHORT:
                    case USHORT:
                        short[] sSource = (short[]) source;
                        short[] sDest = (short[]) dest;
                        IntStream.range(0, sSource.length).parallel()
                                .forEach(k -> sDest[k + index] = sSource[k]);
                        break;

                    case INT:
                    case UINT:
                        int[] iSource = (int[]) source;
                        int[] iDest = (int[]) dest;
                        // A plain loop here, unlike the other types; the result is the same.
                        for (int i = 0; i < iSource.length; i++)
                            iDest[i + index] = iSource[i];
                        break;

                    case LONG:
                        long[] lSource = (long[]) source;
                        long[] lDest = (long[]) dest;
                        IntStream.range(0, lSource.length).parallel()
                                .forEach(k -> lDest[k + index] = lSource[k]);
                        break;

                    default:
                        throw new InternalError("pixel type " + this.toString() + " is not supported");
                }
            }
            return dest;
        }
        catch (final ClassCastException e)
        {
            e.printStackTrace();
            throw new IllegalArgumentException("array is of wrong type: " + e.getMessage(), e);
        }
    }


    /**
     * Set a destination pixel array to equal a source array.
     *
     * @param source The pixel array to copy from.
     * @param dest   An array to copy the pixels into. It must be the correct length.
     * @throws IllegalArgumentException if source and dest arrays
     *                                  are different sizes, or if they are of the wrong type.
     */
    public void setPixels(final Object source, final Object dest)
    {
        try
        {
            int length;

            switch (this)
            {
                case RGB_INTERLACED:
                case RGB_BY_PLANE:
                case COLOURPACKED:
                case BYTE:
                case UBYTE:
                    byte[] bytePixels = (byte[]) source;
                    byte[] newBytePixels = (byte[]) dest;
                    length = bytePixels.length;
                    // The lengths must match exactly; there is no partial copy.
                    if (newBytePixels.length != length)
                        throw new IllegalArgumentException("source and destination arrays are different " +
                                "sizes");
                    for (int i = 0; i < length; i++)
                        newBytePixels[i] = bytePixels[i];
                    break;

                case SHORT:
                case USHORT:
                    short[] shortPixels = (short[]) source;
                    short[] newShortPixels = (short[]) dest;
                    length = shortPixels.length;
                    if (newShortPixels.length != length)
                        throw new IllegalArgumentException("source and destination arrays are different " +
                                "sizes");
                    for (int i = 0; i < length; i++)
                        newShortPixels[i] = shortPixels[i];
                    break;

                case INT:
                case UINT:
                    int[] intPixels = (int[]) source;
                    int[] newIntPixels = (int[]) dest;
                    length = intPixels.length;
                    if (newIntPixels.length != length)
                        throw new IllegalArgumentException("source and destination arrays are different " +
                                "sizes");
                    for (int i = 0; i < length; i++) newIntPixels[i] = intPixels[i];
                    break;

                case LONG:
                    long[] longPixels = (long[]) source;
                    long[] newLongPixels = (long[]) dest;
                    length = longPixels.length;
                    if (newLongPixels.length != length)
                        throw new IllegalArgumentException("source and destination arrays are different " +
                                "sizes");
                    for (int i = 0; i < length; i++) newLongPixels[i] = longPixels[i];
                    break;

                case FLOAT:
                case COMPLEX:
                    float[] floatPixels = (float[]) source;
                    float[] newFloatPixels = (float[]) dest;
                    length = floatPixels.length;
                    if (newFloatPixels.length != length)
                        throw new IllegalArgumentException("source and destination arrays are different " +
                                "sizes");
                    for (int i = 0; i < length; i++)
                        newFloatPixels[i] = floatPixels[i];
                    break;

                case DOUBLE:
                case DOUBLECOMPLEX:
                    double[] dPixels = (double[]) source;
                    double[] newDPixels = (double[]) dest;
                    int nDPixels = dPixels.length;
                    if (newDPixels.length != nDPixels)
                        throw new IllegalArgumentException("source and destination arrays are different " +
                                "sizes");
                    for (int i = 0; i < nDPixels; i++) newDPixels[i] = dPixels[i];
                    break;

                case BINARY:
                    BitSet newBitPixels = (BitSet) dest;
                    BitSet bitPixels = (BitSet) source;
                    length = bitPixels.size();
                    if (newBitPixels.size() != length)
                        throw new IllegalArgumentException("source and destination BitSets are different " +
                                "sizes");
                    // Clearing first makes dest an exact copy. Without the clear, bits already set
                    // in dest would survive the or.
                    newBitPixels.clear();
                    newBitPixels.or(bitPixels);
                    break;

                default:
                    throw new InternalError("pixel type " + this.toString() + " is not supported");
            }
        }
        catch (final ClassCastException e)
        {
            e.printStackTrace();
            throw new IllegalArgumentException("array is of wrong primitive type: " + e.getMessage(), e);
        }
    }


    /**
     * Get pixels as floats.
     * Colour pixel values will be converted to their luminance; complex values to their magnitude.
     *
     * @param pixels Pixels to get as floats.
     * @return pixels as floats.
     * @throws IllegalArgumentException if pixels is of the wrong class.
     */
    public float[] getPixelsAsFloat(final Object pixels)
    {
        // Clipping is allowed, so only DOUBLE values beyond the float range are altered, to plus
        // or minus Float.MAX_VALUE. Complex input becomes its magnitude and colour input its
        // luminance.
        return (float[]) this.coerce(pixels, FLOAT, true);
    }

    /**
     * Get pixels as floats.
     * Colour pixel values will be converted to their luminance; complex values to their magnitude.
     *
     * @param pixels  Pixels to get as floats.
     * @param offset  The offset in the pixels array to start getting pixels (usually 0).
     * @param nPixels The number of pixels to get.
     * @return pixels as floats.
     * @throws IllegalArgumentException if pixels is of the wrong class or the offset, nPixels
     *                                  combination is not valid.
     * @see #coerce(Object, PixelDataType, int, int, ComplexMode, boolean)
     */
    public float[] getPixelsAsFloat(final Object pixels, final int offset, final int nPixels)
    {
        // Complex input is reduced to its magnitude; offset and nPixels are in pixels.
        return (float[]) this.coerce(pixels, FLOAT, offset, nPixels, ComplexMode.MAGNITUDE, true);
    }

    /**
     * Get a pixel value as a double.
     * For colour image pixels, the colour value will be converted to an 8-bit greyscale value in the
     * range 0-255.
     *
     * @param pixels Pixels to get the value from.
     * @param index  the pixel index to get the value of.
     * @return the pixel value at pixel <tt>index</tt>, converted to a double.
     */
    public double getDoubleValue(final Object pixels, final int index)
    {
        double outputValue;
        try
        {
            switch (this)
            {
                case BINARY:
                    final BitSet bitPixels = (BitSet) pixels;
                    outputValue = bitPixels.get(index) ? 1.0 : 0.0;
                    break;
                case BYTE:
                    final byte[] bytePixels = (byte[]) pixels;
                    outputValue = bytePixels[index];
                    break;
                case UBYTE:
                    final byte[] ubytePixel = (byte[]) pixels;
                    // UBYTE values sit in a signed byte[], so the mask recovers the unsigned
                    // value. A stored byte of -56 (bit pattern 0xC8) reads as 200, and -1 reads as
                    // 255. Without the mask every value above 127 would come out negative.
                    outputValue = (0x0ff) & ubytePixel[index];
                    break;
                case SHORT:
                    final short[] shortPixels = (short[]) pixels;
                    outputValue = shortPixels[index];
                    break;
                case USHORT:
                    final short[] ushortPixel = (short[]) pixels;
                    // USHORT values sit in a signed short[]. The mask turns a stored -1 into 65535
                    // and -32768 into 32768.
                    outputValue = (0x0ffff) & ushortPixel[index];
                    break;
                case INT:
                    final int[] intPixels = (int[]) pixels;
                    outputValue = intPixels[index];
                    break;
                case UINT:
                    final int[] uintPixel = (int[]) pixels;
                    // The mask is a long literal, so the int is widened to long before masking and
                    // a stored -1 becomes 4294967295. The int literal 0xffffffff is itself -1, so
                    // masking with it would leave the value at -1.
                    outputValue = (0xffffffffL) & uintPixel[index];
                    break;
                case LONG:
                    final long[] longPixels = (long[]) pixels;
                    outputValue = longPixels[index];
                    break;
                case FLOAT:
                    final float[] floatPixels = (float[]) pixels;
                    outputValue = floatPixels[index];
                    break;
                case DOUBLE:
                    final double[] doublePixels = (double[]) pixels;
                    outputValue = doublePixels[index];
                    break;
                case RGB_INTERLACED:
                case RGB_BY_PLANE:
                case COLOURPACKED:
                    // Asking getPixelValue for (0, 0) of a 1 x 1 image with the pixel index as
                    // offset makes it a plain index lookup; its bounds check always passes. For
                    // colour types the result is a Color.
                    final Color colourValue = (Color) this.getPixelValue(pixels, 0, 0, 1, 1, index);
                    outputValue = getLuminance(colourValue);
                    break;
                default:
                    // Complex types are not converted here; getDoubleValue(Object, ComplexMode)
                    // takes a boxed complex value and a mode.
                    throw new InternalError("pixel type " + this.toString() + " cannoy be converted to a double");
            }
        }
        catch (final ClassCastException e)
        {
            e.printStackTrace();
            throw new IllegalArgumentException("array is of wrong primitive type: " + e.getMessage(), e);
        }

        return outputValue;
    }

    /**
     * Get a pixel value as a double.
     * For colour values, the luminance value will be converted to an 8-bit greyscale value in the
     * range 0-255. For Complex values, the part selected by mode is returned.
     *
     * @param value pixel value to convert, of the correct class.
     * @param mode  the ComplexMode, which controls conversion <tt>value</tt> to a double value,
     *              if the pixel data type is complex.
     * @return the pixel value converted to a double.
     * @throws IllegalArgumentException if the wrong pixel value class is supplied.
     * @throws InternalError            if the pixel type is not supported.
     */
    public double getDoubleValue(final Object value, final ComplexMode mode)
    {
        try
        {
            switch (this)
            {
                case BINARY:
                    return ((Boolean) value) ? 1.0d : 0.0d;
                case BYTE:
                    return ((Byte) value).doubleValue();
                case UBYTE:
                    // Unsigned types are boxed one size up so that their whole range fits. A UBYTE
                    // pixel value is a Short (0-255), a USHORT an Integer (0-65535) and a UINT a
                    // Long (0-4294967295). getPixelValue, setPixelValue, coerceOneValue and
                    // interpolate use the same convention. Passing a Byte for UBYTE ends in the
                    // IllegalArgumentException below.
                    return ((Short) value).doubleValue();
                case SHORT:
                    return ((Short) value).doubleValue();
                case USHORT:
                    return ((Integer) value).doubleValue();
                case INT:
                    return ((Integer) value).doubleValue();
                case UINT:
                    return ((Long) value).doubleValue();
                case LONG:
                    return ((Long) value).doubleValue();
                case FLOAT:
                    return ((Float) value).doubleValue();
                case DOUBLE:
                    return ((Double) value).doubleValue();
                case RGB_INTERLACED:
                case RGB_BY_PLANE:
                case COLOURPACKED:
                    return getLuminance((Color) value);
                case COMPLEX:
                    final FloatComplex floatComplexValue = (FloatComplex) value;
                    // mode must be non-null for complex types. Switching on a null enum reference
                    // throws NullPointerException, which the handler below does not catch.
                    switch (mode)
                    {
                        case REAL:
                            return floatComplexValue.getReal();
                        case IMAGINARY:
                            return floatComplexValue.getImag();
                        case MAGNITUDE:
                            return floatComplexValue.getMod();
                        case PHASE:
                            return floatComplexValue.getArg();
                        default:
                            // Any mode value not listed gives the phase.
                            return floatComplexValue.getArg();
                    }
                case DOUBLECOMPLEX:
                    final DoubleComplex doubleComplexValue = (DoubleComplex) value;
                    switch (mode)
                    {
                        case REAL:
                            return doubleComplexValue.getReal();
                        case IMAGINARY:
                            return doubleComplexValue.getImag();
                        case MAGNITUDE:
                            return doubleComplexValue.getMod();
                        case PHASE:
                            return doubleComplexValue.getArg();
                        default:
                            return doubleComplexValue.getArg();
                    }
                default:
                    throw new InternalError("pixel type " + this.toString() + " is not supported");
            }
        }
        catch (final ClassCastException e)
        {
            // Unlike the array methods, no stack trace is printed before the exception is
            // rethrown.
            throw new IllegalArgumentException("pixel value is of wrong class: " + e.getMessage(), e);
        }
    }


    /**
     * Set an element of a pixel array to a given value.
     * If the range of the PixArray is exceeded, the value will be truncated at the maximum or minimum.
     *
     * @param pixels The pixels whose element is to be set.
     * @param index  The pixel index to set. This is assumed to be valid.
     * @param value  The value to set the pixel value to.
     */
    public void setValue(final Object pixels, final int index, final double value)
    {
        try
        {
            switch (this)
            {
                case BINARY:
                    final BitSet bitPixels = (BitSet) pixels;
                    // BINARY thresholds at 0.5: 0.5 and above sets the bit; anything lower,
                    // including negative values, clears it.
                    bitPixels.set(index, value >= 0.5);
                    break;
                case BYTE:
                    // Math.round of a double returns a long, held here as a double. The range
                    // tests come before the narrowing cast, so out-of-range values saturate
                    // instead of wrapping. 200.4 rounds to 200, which exceeds 127, so 127 is
                    // stored.
                    double nearestByte = Math.round(value);
                    final byte[] bytePixels = (byte[]) pixels;
                    if (nearestByte < -128)
                        bytePixels[index] = -128;
                    else if (nearestByte > 127)
                        bytePixels[index] = 127;
                    else
                        bytePixels[index] = (byte) nearestByte;
                    break;
                case UBYTE:
                    double nearestByte2 = Math.round(value);
                    final byte[] ubytePixels = (byte[]) pixels;
                    if (nearestByte2 < 0)
                        ubytePixels[index] = 0;
                    else if (nearestByte2 > 255)
                        ubytePixels[index] = (byte) 0x0ff;
                    else
                        ubytePixels[index] = (byte) (((int) nearestByte2) & 0x0ff);
                    break;
                case SHORT:
                    double nearestShort = Math.round(value);
                    final short[] shortPixels = (short[]) pixels;
                    if (nearestShort < -32768)
                        shortPixels[index] = -32768;
                    else if (nearestShort > 32767)
                        shortPixels[index] = 32767;
                    else
                        shortPixels[index] = (short) (nearestShort);
                    break;
                case USHORT:
                    double nearestShort2 = Math.round(value);
                    final short[] ushortPixels = (short[]) pixels;
                    if (nearestShort2 < 0)
                        ushortPixels[index] = 0x0;
                    else if (nearestShort2 > 65535)
                        ushortPixels[index] = (short) 0x0ffff;
                    else
                        ushortPixels[index] = (short) (((int) nearestShort2) & 0x0ffff);
                    break;
                case INT:
                    double nearestInt = Math.round(value);
                    final int[] intPixels = (int[]) pixels;
                    if (nearestInt < Integer.MIN_VALUE)
                        intPixels[index] = Integer.MIN_VALUE;
                    else if (nearestInt > Integer.MAX_VALUE)
                        intPixels[index] = Integer.MAX_VALUE;
                    else
                        intPixels[index] = (int) (nearestInt);
                    break;
                case UINT:
                    double nearestInt2 = Math.round(value);
                    final int[] uintPixels = (int[]) pixels;
                    if (nearestInt2 < 0)
                        uintPixels[index] = 0;
                    else if (nearestInt2 > 4294967295L)
                        uintPixels[index] = (int) 0xffffffffL;
                    else
                        uintPixels[index] = (int) (((long) nearestInt2) & 0xffffffffL);
                    break;
                case LONG:
                    double nearestLong = Math.round(value);
                    final long[] longPixels = (long[]) pixels;
                    if (nearestLong < Long.MIN_VALUE)
                        longPixels[index] = Long.MIN_VALUE;
                    else if (nearestLong > Long.MAX_VALUE)
                        longPixels[index] = Long.MAX_VALUE;
                    else
                        longPixels[index] = (long) (nearestLong);
                    break;
                case FLOAT:
                    final float[] floatPixels = (float[]) pixels;
                    floatPixels[index] = (float) value;
                    break;
                case DOUBLE:
                    final double[] doublePixels = (double[]) pixels;
                    doublePixels[index] = value;
                    break;
                case RGB_INTERLACED:
                case RGB_BY_PLANE:
                case COLOURPACKED:
                    // A colour pixel set from a number becomes a grey: the same byte goes to red,
                    // green and blue. For COLOURPACKED, the fourth byte of the pixel is left as it
                    // was.
                    double nearestColourByte = Math.round(value);
                    byte colourByte;
                    // Rounded and clamped once, then written to all three components below.
                    if (nearestColourByte < 0)
                        colourByte = (byte) 0x00;
                    else if (nearestColourByte > 255)
                        colourByte = (byte) 0x0ff;
                    else
                        colourByte = (byte) nearestColourByte;
                    final byte[] colourPixels = (byte[]) pixels;
                    if (this == PixelDataType.RGB_INTERLACED)
                    {
                        colourPixels[3 * index] = (byte) (colourByte & 0x0ff);
                        colourPixels[(3 * index) + 1] = (byte) (colourByte & 0x0ff);
                        colourPixels[(3 * index) + 2] = (byte) (colourByte & 0x0ff);
                    }
                    else if (this == PixelDataType.RGB_BY_PLANE)
                    {
                        // The plane size comes from the whole array length, so pixels must hold
                        // exactly three full planes. With 12 bytes the planes are 4 long, and
                        // pixel 1 lives at 1, 5 and 9.
                        final int planeSize = colourPixels.length / 3;
                        colourPixels[index] = (byte) (colourByte & 0x0ff);
                        colourPixels[index + planeSize] = (byte) (colourByte & 0x0ff);
                        colourPixels[index + planeSize + planeSize] = (byte) (colourByte & 0x0ff);
                    }
                    else if (this == PixelDataType.COLOURPACKED)
                    {
                        colourPixels[4 * index] = (byte) (colourByte & 0x0ff);
                        colourPixels[(4 * index) + 1] = (byte) (colourByte & 0x0ff);
                        colourPixels[(4 * index) + 2] = (byte) (colourByte & 0x0ff);
                    }
                    break;
                case COMPLEX:
                    final float[] floatComplexPixels = (float[]) pixels;
                    // A real value is stored as the real part, and the imaginary part is zeroed,
                    // discarding any previous imaginary component.
                    floatComplexPixels[2 * index] = (float) value;
                    floatComplexPixels[(2 * index) + 1] = (float) 0.0;
                    break;
                case DOUBLECOMPLEX:
                    final double[] doubleComplexPixels = (double[]) pixels;
                    doubleComplexPixels[2 * index] = value;
                    doubleComplexPixels[(2 * index) + 1] = 0.0;
                    break;
                default:
                    throw new InternalError("pixel type " + this + " is not supported");
            }
        }
        catch (final ClassCastException e)
        {
            e.printStackTrace();
            throw new IllegalArgumentException("array is of wrong primitive type: " + e.getMessage(), e);
        }
    }


    /**
     * Get a colour at a specified index into a pixel byte array.
     *
     * @param pixels The array to get colour from.
     * @param index  The index of the pixel whose colour is to be returned.
     * @return the colour value of the specified pixel as a Color object.
     */
    public Color getColorValue(final Object pixels, final int index)
    {
        try
        {
            // The cast comes before the type switch, so a non-byte array fails with
            // IllegalArgumentException even for a non-colour type.
            byte[] colourPixels = (byte[]) pixels;
            switch (this)
            {
                case COLOURPACKED:
                    // Masking turns the signed bytes back into 0-255, the range AWT's Color(int,
                    // int, int) accepts.
                    return new Color(colourPixels[4 * index] & 0xff,
                                     colourPixels[(4 * index) + 1] & 0xff,
                                     colourPixels[(4 * index) + 2] & 0xff);

                case RGB_BY_PLANE:
                    // The plane size comes from the whole array, so the array must hold exactly
                    // three full planes.
                    final int planeSize = colourPixels.length / 3;
                    return new Color(colourPixels[index] & 0xff,
                                     colourPixels[index + planeSize] & 0xff,
                                     colourPixels[index + planeSize + planeSize] & 0xff);
                case RGB_INTERLACED:
                    return new Color(colourPixels[3 * index] & 0xff,
                                     colourPixels[(3 * index) + 1] & 0xff,
                                     colourPixels[(3 * index) + 2] & 0xff);
                default:
                    throw new IllegalArgumentException("pixel type " + this +
                            " is not a Colour data type");
            }
        }
        catch (final ClassCastException e)
        {
            e.printStackTrace();
            throw new IllegalArgumentException("array is of wrong primitive type: " + e.getMessage(), e);
        }
    }

    /**
     * Set colour value at a specified index into a pixel byte array.
     *
     * @param pixels The array to set colour value of.
     * @param value  The colour value to set the pixel index to.
     * @param index  The index of the pixel whose colour is to be set.
     */
    public void setColorValue(final Object pixels, final Color value, final int index)
    {
        try
        {
            byte[] colourPixels = (byte[]) pixels;
            // Components 0-255 become signed bytes, so 200 is stored as -56. For COLOURPACKED, the
            // fourth byte is left untouched.
            byte redByte = (byte) (value.getRed() & 0x0ff);
            byte greenByte = (byte) (value.getGreen() & 0x0ff);
            byte blueByte = (byte) (value.getBlue() & 0x0ff);

            switch (this)
            {
                case RGB_INTERLACED:
                    colourPixels[3 * index] = redByte;
                    colourPixels[(3 * index) + 1] = greenByte;
                    colourPixels[(3 * index) + 2] = blueByte;
                    break;
                case RGB_BY_PLANE:
                    final int planeSize = colourPixels.length / 3;
                    colourPixels[index] = redByte;
                    colourPixels[index + planeSize] = greenByte;
                    colourPixels[index + planeSize + planeSize] = blueByte;
                    break;
                case COLOURPACKED:
                    colourPixels[4 * index] = redByte;
                    colourPixels[(4 * index) + 1] = greenByte;
                    colourPixels[(4 * index) + 2] = blueByte;
                    break;
                default:
                    throw new IllegalArgumentException("pixel type " + this + " is not a Colour data type");
            }
        }
        catch (final ClassCastException e)
        {
            e.printStackTrace();
            throw new IllegalArgumentException("array is of wrong primitive type: " + e.getMessage(), e);
        }
    }

    /**
     * Get a <tt>Complex</tt> value from a pixel array.
     *
     * @param pixels The array to get {@link Complex} from.
     * @param index  The complex value at this index to be returned.
     * @return the complex value at this index.
     */
    public Complex getComplexValue(final Object pixels, final int index)
    {
        try
        {
            switch (this)
            {
                case COMPLEX:
                    final float[] floatPixels = (float[]) pixels;
                    return new FloatComplex(floatPixels[2 * index],
                                            floatPixels[(2 * index) + 1]);
                case DOUBLECOMPLEX:
                    final double[] doublePixels = (double[]) pixels;
                    return new DoubleComplex(doublePixels[2 * index],
                                             doublePixels[(2 * index) + 1]);
                case DOUBLEDOUBLECOMPLEX:
                    // DOUBLEDOUBLECOMPLEX is recognised but has no storage class here.
                    throw new IllegalArgumentException("pixel type " + this.toString() + " is not implemented");
                default:
                    throw new IllegalArgumentException("pixel type " + this.toString() + " is not a Complex data type");
            }

        }
        catch (final ClassCastException e)
        {
            e.printStackTrace();
            throw new IllegalArgumentException("array is of wrong primitive type: " + e.getMessage(), e);
        }
    }

    /**
     * Set the value of a <tt>Complex</tt> value from a pixel array.
     *
     * @param pixels The array to set the value of.
     * @param value  The complex value to write.
     * @param index  The complex value at this index to be set with the supplied value.
     */
    public void setComplexValue(final Object pixels, final Complex value, final int index)
    {
        try
        {
            // The parts are read before the type check, so a null value throws
            // NullPointerException, which the handler below does not catch.
            double realPart = value.getReal();
            double imagPart = value.getImag();
            switch (this)
            {
                case COMPLEX:
                    final float[] floatPixels = (float[]) pixels;
                    floatPixels[2 * index] = (float) realPart;
                    floatPixels[(2 * index) + 1] = (float) imagPart;
                    break;
                case DOUBLECOMPLEX:
                    final double[] doublePixels = (double[]) pixels;
                    doublePixels[2 * index] = realPart;
                    doublePixels[(2 * index) + 1] = imagPart;
                    break;
                default:
                    throw new IllegalArgumentException("pixel type " + this.toString() + " is not a complex data type");
            }

        }
        catch (final ClassCastException e)
        {
            e.printStackTrace();
            throw new IllegalArgumentException("array is of wrong primitive type: " + e.getMessage(), e);
        }
    }

    /**
     * Get the minimum and maximum pixel values of an array.
     * <tt>MAGNITUDE</tt> will be assumed for complex data.
     *
     * @param pixels The array whose minimum and maximum is to be returned.
     * @return an array of two doubles, containing the minimum and maximum.
     */
    public double[] getMinMax(final Object pixels)
    {
        // Complex data is measured by magnitude unless a mode is given.
        return this.getMinMax(pixels, ComplexMode.MAGNITUDE);
    }

    /**
     * Get the minimum and maximum pixel values of an array.
     *
     * @param pixels The array whose minimum and maximum is to be returned.
     * @param mode   the ComplexMode, which controls what value
     *               ({@link ComplexMode#MAGNITUDE},
     *               {@link ComplexMode#REAL} etc) will be used for complex data. May be <tt>null</tt> if
     *               pixels is not a complex data type.
     * @return an array of two doubles, containing the minimum and maximum.
     */
    public double[] getMinMax(final Object pixels, final ComplexMode mode)
    {
        // The range covers every pixel, as counted by getNPixels.
        return this.getMinMax(pixels, 0, this.getNPixels(pixels), mode);
    }

    /**
     * Get the minimum and maximum pixel values of an array over a range.
     *
     * @param pixels  The array whose minimum and maximum is to be returned.
     * @param offset  the offset to start from.
     * @param nPixels the number of pixels to get the min and max from.
     * @param mode    the ComplexMode, which controls what value
     *                ({@link ComplexMode#MAGNITUDE},
     *                {@link ComplexMode#REAL} etc) will be used for complex data. May be <tt>null</tt> if
     *                pixels is not a complex data type.
     * @return an array of two doubles, containing the minimum and maximum.
     */
    public double[] getMinMax(final Object pixels, final int offset, final int nPixels, final ComplexMode mode)
    {
        int i;
        double minValue, maxValue;
        int intValue;
        int shortValue;
        long longValue;
        final int planeSize;
        double retval[] = new double[2];

        try
        {
            switch (this)
            {
                case BINARY:
                    // min starts at 1 and max at 0, so the first clear bit lowers min and the
                    // first set bit raises max. An empty range returns [1, 0].
                    minValue = 1.0;
                    maxValue = 0.0;
                    final BitSet bitPixels = (BitSet) pixels;
                    // stop as soon as both a clear and a set bit have been found
                    for (i = offset; i < offset + nPixels && (minValue == 1.0 || maxValue == 0.0); i++)
                    {
                        if (bitPixels.get(i))
                            maxValue = 1.0;
                        else
                            minValue = 0.0;
                    }
                    break;
                case BYTE:
                    // Both limits start at the opposite extreme, so the first pixel replaces both.
                    // With nPixels 0 the result has min above max, for example [127, -128].
                    minValue = 127.0;
                    maxValue = -128.0;
                    final byte[] bytePixels = (byte[]) pixels;
                    for (i = offset; i < offset + nPixels; i++)
                    {
                        if (bytePixels[i] < minValue)
                            minValue = bytePixels[i];
                        if (bytePixels[i] > maxValue)
                            maxValue = bytePixels[i];
                    }
                    break;
                case UBYTE:
                    minValue = 0x0ff;
                    maxValue = 0x0;
                    final byte[] ubytePixels = (byte[]) pixels;
                    for (i = offset; i < offset + nPixels; i++)
                    {
                        // The UBYTE mask makes stored negatives count as 128-255.
                        intValue = (0x0ff) & ubytePixels[i];
                        if (intValue < minValue)
                            minValue = intValue;
                        if (intValue > maxValue)
                            maxValue = intValue;
                    }
                    break;
                case SHORT:
                    minValue = 32767.0;
                    maxValue = -32768.0;
                    final short[] shortPixels = (short[]) pixels;
                    for (i = offset; i < offset + nPixels; i++)
                    {
                        if (shortPixels[i] < minValue)
                            minValue = shortPixels[i];
                        if (shortPixels[i] > maxValue)
                            maxValue = shortPixels[i];
                    }
                    break;
                case USHORT:
                    minValue = 0x0ffff;
                    maxValue = 0x0;
                    final short[] ushortPixels = (short[]) pixels;
                    for (i = offset; i < offset + nPixels; i++)
                    {
                        shortValue = (0x0ffff) & ushortPixels[i];
                        if (shortValue < minValue)
                            minValue = shortValue;
                        if (shortValue > maxValue)
                            maxValue = shortValue;
                    }
                    break;
                case LONG:
                    minValue = Long.MAX_VALUE;
                    maxValue = Long.MIN_VALUE;
                    final long[] longPixels = (long[]) pixels;
                    for (i = offset; i < offset + nPixels; i++)
                    {
                        if (longPixels[i] < minValue)
                            minValue = longPixels[i];
                        if (longPixels[i] > maxValue)
                            maxValue = longPixels[i];
                    }
                    break;
                case INT:
                    minValue = Integer.MAX_VALUE;
                    maxValue = Integer.MIN_VALUE;
                    final int[] intPixels = (int[]) pixels;
                    for (i = offset; i < offset + nPixels; i++)
                    {
                        if (intPixels[i] < minValue)
                            minValue = intPixels[i];
                        if (intPixels[i] > maxValue)
                            maxValue = intPixels[i];
                    }
                    break;
                case UINT:
                    minValue = (0xffffffffL);
                    maxValue = 0;
                    final int[] uintPixels = (int[]) pixels;
                    for (i = offset; i < offset + nPixels; i++)
                    {
                        // The long mask makes stored negatives count as values above 2147483647.
                        longValue = (0xffffffffL) & uintPixels[i];
                        if (longValue < minValue)
                            minValue = longValue;
                        if (longValue > maxValue)
                            maxValue = longValue;
                    }
                    break;
                case FLOAT:
                    minValue = Float.MAX_VALUE;
                    maxValue = -Float.MAX_VALUE;
                    final float[] floatPixels = (float[]) pixels;
                    for (i = offset; i < offset + nPixels; i++)
                    {
                        if (floatPixels[i] < minValue)
                            minValue = floatPixels[i];
                        if (floatPixels[i] > maxValue)
                            maxValue = floatPixels[i];
                    }
                    break;
                case DOUBLE:
                    minValue = Double.MAX_VALUE;
                    maxValue = -Double.MAX_VALUE;
                    final double[] doublePixels = (double[]) pixels;
                    for (i = offset; i < offset + nPixels; i++)
                    {
                        if (doublePixels[i] < minValue)
                            minValue = doublePixels[i];
                        if (doublePixels[i] > maxValue)
                            maxValue = doublePixels[i];
                    }
                    break;
                case RGB_INTERLACED:
                case RGB_BY_PLANE:
                case COLOURPACKED:
                    // Luminance never exceeds 255, so 65535 is replaced by the first pixel. An
                    // empty range returns [65535, 0].
                    minValue = 65535.0;
                    maxValue = 0.0;
                    double dValue;
                    final byte[] colourPixels = (byte[]) pixels;
                    final int colourLength = colourPixels.length;

                    if (this == PixelDataType.RGB_INTERLACED)
                    {
                        planeSize = colourPixels.length / 3;
                        for (i = offset; i < offset + nPixels; i++)
                        {
                            // Pixel i's components are at 3i, 3i + 1 and 3i + 2.
                            dValue = toLuminance(colourPixels[3 * i],
                                                 colourPixels[(3 * i) + 1],
                                                 colourPixels[(3 * i) + 2]);
                            if (dValue < minValue)
                                minValue = dValue;
                            if (dValue > maxValue)
                                maxValue = dValue;
                        }
                    }
                    else if (this == PixelDataType.RGB_BY_PLANE)
                    {
                        planeSize = colourPixels.length / 3;
                        for (i = offset; i < offset + nPixels; i++)
                        {
                            dValue = toLuminance(colourPixels[i],
                                                 colourPixels[i + planeSize],
                                                 colourPixels[i + planeSize + planeSize]);
                            if (dValue < minValue)
                                minValue = dValue;
                            if (dValue > maxValue)
                                maxValue = dValue;
                        }
                    }
                    else if (this == PixelDataType.COLOURPACKED)
                    {
                        planeSize = colourPixels.length / 4;
                        for (i = offset; i < offset + nPixels; i++)
                        {
                            dValue = toLuminance(colourPixels[4 * i],
                                                 colourPixels[(4 * i) + 1],
                                                 colourPixels[(4 * i) + 2]);
                            if (dValue < minValue)
                                minValue = dValue;
                            if (dValue > maxValue)
                                maxValue = dValue;
                        }
                    }
                    break;
                case COMPLEX:
                    minValue = Float.MAX_VALUE;
                    maxValue = -Float.MAX_VALUE;
                    final float[] floatComplexPixels = (float[]) pixels;
                    float reValue, imValue;
                    for (i = offset; i < offset + nPixels; i++)
                    {
                        reValue = floatComplexPixels[2 * i];
                        imValue = floatComplexPixels[(2 * i) + 1];
                        // mode must be non-null here: a switch on a null enum throws
                        // NullPointerException, which is not translated.
                        switch (mode)
                        {
                            case REAL:
                                if (reValue < minValue)
                                    minValue = reValue;
                                if (reValue > maxValue)
                                    maxValue = reValue;
                                break;
                            case IMAGINARY:
                                if (imValue < minValue)
                                    minValue = imValue;
                                if (imValue > maxValue)
                                    maxValue = imValue;
                                break;
                            case MAGNITUDE:
                                // The magnitude is rounded to float precision before comparison.
                                double modValue = (float) Math.sqrt((reValue * reValue) + (imValue * imValue));
                                if (modValue < minValue)
                                    minValue = modValue;
                                if (modValue > maxValue)
                                    maxValue = modValue;
                                break;
                            case PHASE:
                                double argValue = (float) Math.atan2(imValue, reValue);
                                if (argValue < minValue)
                                    minValue = argValue;
                                if (argValue > maxValue)
                                    maxValue = argValue;
                                break;
                        }
                    }
                    break;
                case DOUBLECOMPLEX:
                    minValue = Double.MAX_VALUE;
                    maxValue = -Double.MAX_VALUE;
                    final double[] doubleComplexPixels = (double[]) pixels;
                    double rDoubleValue, iDoubleValue;
                    for (i = offset; i < offset + nPixels; i++)
                    {
                        rDoubleValue = doubleComplexPixels[2 * i];
                        iDoubleValue = doubleComplexPixels[(2 * i) + 1];
                        switch (mode)
                        {
                            case REAL:
                                if (rDoubleValue < minValue)
                                    minValue = rDoubleValue;
                                if (rDoubleValue > maxValue)
                                    maxValue = rDoubleValue;
                                break;
                            case IMAGINARY:
                                if (iDoubleValue < minValue)
                                    minValue = iDoubleValue;
                                if (iDoubleValue > maxValue)
                                    maxValue = iDoubleValue;
                                break;
                            case MAGNITUDE:
                                final double modValue = Math.sqrt((rDoubleValue * rDoubleValue) +
                                        (iDoubleValue * iDoubleValue));
                                if (modValue < minValue)
                                    minValue = modValue;
                                if (modValue > maxValue)
                                    maxValue = modValue;
                                break;
                            case PHASE:
                                final double argValue = Math.atan2(iDoubleValue, rDoubleValue);
                                if (argValue < minValue)
                                    minValue = argValue;
                                if (argValue > maxValue)
                                    maxValue = argValue;
                                break;
                        }
                    }
                    break;
                default:
                    throw new InternalError("pixel type " + this + " is not supported");
            }
        }
        catch (final ClassCastException e)
        {
            e.printStackTrace();
            throw new IllegalArgumentException("array is of wrong primitive type: " + e.getMessage(), e);
        }

        retval[0] = minValue;
        retval[1] = maxValue;
        return retval;
    }


    /**
     * Coerce pixels of this data type into another data type.
     * This is done by clipping values to the max and min of the output type.
     *
     * @param pixels  Pixels to get at the current data type.
     * @param newType the pixel data type to coerce pixels into.
     * @param clip    Set to <code>true</code> to allow clipping when coercing to another data type.
     * @return new pixels as the desired type.
     * @throws IllegalArgumentException if clipping would be required and clipping is not allowed.
     * @see #coerce(Object, PixelDataType, int, int, ComplexMode, boolean)
     */
    public Object coerce(final Object pixels, final PixelDataType newType, final boolean clip)
    {
        // Clipping is controlled by clip; complex input is reduced by magnitude.
        return this.coerce(pixels, newType, ComplexMode.MAGNITUDE, clip); // default to MAGNITUDE if complex values are being coerced
    }

    /**
     * Coerce pixels of this data type into another data type.
     * This is done by clipping values to the max and min of the output type.
     * <p>
     * If the output type is an integer type and the input is
     * non-integer then values are rounded to the nearest integer.
     *
     * @param pixels   Pixels to get at the current data type.
     * @param newType  the pixel data type to coerce pixels into.
     * @param mode     value used when coercing complex values to another data type. May be <tt>null</tt> if this or
     *                 <tt>otherType</tt> is not a complex data type.
     * @param clip     Set to <code>true</code> to allow clipping when coercing to another data type.
     * @return new pixels as the desired type.
     * @throws IllegalArgumentException if either this data type or newType are not supported, if clipping would be
     *                                  required and is not allowed, or mode is null and this data type is complex.
     * @see #coerce(Object, PixelDataType, int, int, ComplexMode, boolean)
     */
    public Object coerce(final Object pixels, final PixelDataType newType, final ComplexMode mode, final boolean clip)
    {
        // The range covers every pixel of the input, as counted by getNPixels.
        return this.coerce(pixels, newType, 0, this.getNPixels(pixels), mode, clip);
    }

    /**
     * Coerce pixels of this data type into another data type.
     * This is done by clipping values to the max and min of the output type.
     *
     * @param pixels       Pixels to get at the current data type.
     * @param newType      the pixel data type to coerce pixels into.
     * @param offset       optional offset to the pixels that are coerced.
     * @param nPixels      the number of pixels to coerce.
     * @param mode         value used when coercing complex values to another data type. May be <tt>null</tt> if this or
     *                     <tt>otherType</tt> is not a complex data type.
     * @param clip         Set to <tt>true</tt> to allow clipping when coercing to another data type.
     * @return new pixels as the desired type.
     * @throws IllegalArgumentException if either this data type or newType is not supported, if clipping would be
     *                                  required and is not allowed, or mode is null and this data type is complex.
     */
    public Object coerce(final Object pixels, final PixelDataType newType,
                         final int offset, final int nPixels, final ComplexMode mode, final boolean clip)
    {
        // The order of the checks that follow matters. Colour input is caught first, so colour to
        // complex goes through luminance. Complex input comes next: coerceComplex reduces it to
        // FLOAT or DOUBLE and then re-enters coerce. Only after that is colour output caught. A
        // same-type request is a plain copy of the requested range. getPixels(null, nPixels)
        // allocates nPixels times the elements per pixel (nPixels bits for BINARY), and the copy
        // starts offset pixels into the source. clip and mode play no part in that copy.
        if (this == newType)
            return this.copyPixels(pixels, offset, this.getPixels(null, nPixels));

        // next section deals with colour type
        if (this.isColourType())
            return coerceColour(pixels, newType, offset, nPixels, clip);

        // next section deals with complex input
        if (this.isComplex())
            return coerceComplex(pixels, newType, offset, nPixels, mode, clip);

        // next section deals with output to colour type
        if (newType.isColourType())
        {
            // Non-colour input bound for a colour type is first converted to UBYTE over the whole
            // input array. Values outside 0-255 are clipped or rejected according to clip.
            // offset and nPixels are applied only afterwards, by coerceToColour, as indices into
            // that full UBYTE array. mode is null because complex input was already diverted.
            final byte[] ubytePixels = (byte[]) this.coerce(pixels, UBYTE, (ComplexMode) null, clip);
            return coerceToColour(ubytePixels, newType, offset, nPixels);
        }

        // This is the element count of the output type. It is 1 except for COMPLEX and
        // DOUBLECOMPLEX output (2), where each value goes to element ii * 2 and the element after
        // it keeps 0.0 as its imaginary part.
        final int elementsPerPixel = newType.getArrayElementsPerPixel(); // elements per pixel

        // the next objects will be used to get the pixel values from the input array depending on its type
        BitSet bitPixels = null;
        byte[] bytePixels = null;
        short[] shortPixels = null;
        int[] intPixels = null;
        long[] longPixels = null;
        float[] floatPixels = null;
        double[] doublePixels = null;

        // Only the array matching this type is set; the per-value switches below read from it. A
        // wrong array class fails at these casts as a ClassCastException, which this method does
        // not turn into IllegalArgumentException.
        switch (this)
        {
            case BINARY:
                bitPixels = (BitSet) pixels;
                break;
            case BYTE:
            case UBYTE:
                bytePixels = (byte[]) pixels;
                break;
            case SHORT:
            case USHORT:
                shortPixels = (short[]) pixels;
                break;
            case INT:
            case UINT:
                intPixels = (int[]) pixels;
                break;
            case LONG:
            case ULONG:
                longPixels = (long[]) pixels;
                break;
            case FLOAT:
                floatPixels = (float[]) pixels;
                break;
            case DOUBLE:
                doublePixels = (double[]) pixels;
                break;
            default:
                throw new IllegalArgumentException("input pixel type " + this + " is not supported");
        }

        switch (newType)
        {
            case BINARY:
                final BitSet newbinpixels = new BitSet(nPixels);
                for (int i = offset, ii = 0; i < offset + nPixels; i++, ii++) // counters
                    switch (this)
                    {
                        case BYTE:
                            // Signed inputs set the bit only when strictly positive, so -5 gives a
                            // clear bit. Unsigned inputs set it for any non-zero bit pattern, so a
                            // UBYTE stored as -5 (251) gives a set bit. Floating inputs use the
                            // same 0.5 threshold as setValue.
                            newbinpixels.set(ii, bytePixels[i] > 0);
                            break;
                        case UBYTE:
                            newbinpixels.set(ii, (bytePixels[i] & 0x0ff) != 0);
                            break;
                        case SHORT:
                            newbinpixels.set(ii, shortPixels[i] > 0);
                            break;
                        case USHORT:
                            newbinpixels.set(ii, (shortPixels[i] & 0x0ffff) != 0);
                            break;
                        case INT:
                            newbinpixels.set(ii, intPixels[i] > 0);
                            break;
                        case UINT:
                            newbinpixels.set(ii, (intPixels[i] & 0xffffffffL) != 0);
                            break;
                        case LONG:
                            newbinpixels.set(ii, longPixels[i] > 0);
                            break;
                        case FLOAT:
                            newbinpixels.set(ii, floatPixels[i] >= 0.5);
                            break;
                        case DOUBLE:
                            newbinpixels.set(ii, doublePixels[i] >= 0.5);
                            break;
                        case RGB_INTERLACED:
                        case RGB_BY_PLANE:
                        case COLOURPACKED:
                            throw new IllegalArgumentException("pixel type " + this + " cannot be converted to " +
                                    newType);
                        default:
                            throw new IllegalArgumentException("pixel type " + this + " cannot be converted to " +
                                    newType);
                    }
                return newbinpixels;

            case BYTE:
            case UBYTE:
                final byte[] newbytepixels = new byte[nPixels * elementsPerPixel];
                // Every input is widened to a long before the range test, so UINT values up to
                // 4294967295 and LONG values compare correctly against the byte limits. For float
                // input, Math.round(float) returns an int that saturates at the int limits. That
                // value is still outside the byte range, so it still clips or throws.
                long byteValue = 0;
                for (int i = offset, ii = 0; i < offset + nPixels; i++, ii++) // counters
                {
                    switch (this)
                    {
                        case BINARY:
                            byteValue = bitPixels.get(i) ? 1 : 0;
                            break;
                        case BYTE:
                            byteValue = bytePixels[i];
                            break;
                        case UBYTE:
                            byteValue = (bytePixels[i] & 0x0ff);
                            break;
                        case SHORT:
                            byteValue = shortPixels[i];
                            break;
                        case USHORT:
                            byteValue = (shortPixels[i] & 0x0ffff);
                            break;
                        case INT:
                            byteValue = intPixels[i];
                            break;
                        case UINT:
                            byteValue = intPixels[i] & 0xffffffffL;
                            break;
                        case LONG:
                            byteValue = longPixels[i];
                            break;
                        case FLOAT:
                            byteValue = Math.round(floatPixels[i]);
                            break;
                        case DOUBLE:
                            byteValue = Math.round(doublePixels[i]);
                            break;
                        case RGB_INTERLACED:
                        case RGB_BY_PLANE:
                        case COLOURPACKED:
                            throw new IllegalArgumentException("pixel type " + this + " cannot be converted to " +
                                    newType);
                        default:
                            throw new IllegalArgumentException("pixel type " + this + " cannot be converted to " +
                                    newType);
                    }

                    // With BYTE output, 300 becomes 127 when clip is true and raises
                    // IllegalArgumentException otherwise. With UBYTE output, -3 becomes 0 or
                    // raises the same exception. A rejected value abandons the whole array, so no
                    // partly filled result is returned.
                    switch (newType)
                    {
                        case BYTE:
                            if (byteValue > Byte.MAX_VALUE)
                                if (clip)
                                    newbytepixels[ii] = Byte.MAX_VALUE;
                                else
                                    throw new IllegalArgumentException("input data exceeds dynamic range of output data " +
                                            "type");
                            else if (byteValue < Byte.MIN_VALUE)
                                if (clip)
                                    newbytepixels[ii] = Byte.MIN_VALUE;
                                else
                                    throw new IllegalArgumentException("input data exceeds dynamic range of output data " +
                                            "type");
                            else
                                newbytepixels[ii] = (byte) byteValue;
                            break;
                        case UBYTE:
                            if (byteValue > (0x0ff))
                                if (clip)
                                    newbytepixels[ii] = (byte) 0x0ff;
                                else
                                    throw new IllegalArgumentException("input data exceeds dynamic range of output data " +
                                            "type");
                            else if (byteValue < 0)
                                if (clip)
                                    newbytepixels[ii] = (byte) 0x00;
                                else
                                    throw new IllegalArgumentException("input data exceeds dynamic range of output data " +
                                            "type");
                            else
                                newbytepixels[ii] = (byte) (byteValue & (0x0ff));
                            break;
                        default:
                            throw new IllegalArgumentException("pixel type " + this + " cannot be converted to " +
                                    newType);
                    }
                }

                return newbytepixels;

            case SHORT:
            case USHORT:
                short[] newshortpixels = new short[nPixels * elementsPerPixel];
                // Widened to long for the same reason as byteValue. The limits applied below are
                // -32768..32767 for SHORT and 0..65535 for USHORT.
                long shortValue = 0;
                for (int i = offset, ii = 0; i < offset + nPixels; i++, ii++) // counters
                {
                    switch (this)
                    {
                        case BINARY:
                            shortValue = bitPixels.get(i) ? 1 : 0;
                            break;
                        case BYTE:
                            shortValue = bytePixels[i];
                            break;
                        case UBYTE:
                            shortValue = (short) (bytePixels[i] & 0x0ff);
                            break;
                        case SHORT:
                            shortValue = shortPixels[i];
                            break;
                        case USHORT:
                            shortValue = shortPixels[i] & 0x0ffff;
                            break;
                        case INT:
                            shortValue = intPixels[i];
                            break;
                        case UINT:
                            shortValue = intPixels[i] & 0xffffffffL;
                            break;
                        case LONG:
                            shortValue = longPixels[i];
                            break;
                        case FLOAT:
                            shortValue = Math.round(floatPixels[i]);
                            break;
                        case DOUBLE:
                            shortValue = Math.round(doublePixels[i]);
                            break;
                        case RGB_INTERLACED:
                        case RGB_BY_PLANE:
                        case COLOURPACKED:
                            throw new IllegalArgumentException("pixel type " + this + " cannot be converted to " +
                                    newType);
                        default:
                            throw new IllegalArgumentException("pixel type " + this + " cannot be converted to " +
                                    newType);
                    }

                    switch (newType)
                    {
                        case SHORT:
                            if (shortValue > Short.MAX_VALUE)
                                if (clip)
                                    newshortpixels[ii] = Short.MAX_VALUE;
                                else
                                    throw new IllegalArgumentException("input data exceeds dynamic range of output data " +
                                            "type");
                            else if (shortValue < Short.MIN_VALUE)
                                if (clip)
                                    newshortpixels[ii] = Short.MIN_VALUE;
                                else
                                    throw new IllegalArgumentException("input data exceeds dynamic range of output data " +
                                            "type");
                            else
                                newshortpixels[ii] = (short) shortValue;
                            break;
                        case USHORT:
                            if (shortValue > (0x0ffff))
                                if (clip)
                                    newshortpixels[ii] = (short) (0x0ffff);
                                else
                                    throw new IllegalArgumentException("input data exceeds dynamic range of output data " +
                                            "type");
                            else if (shortValue < 0)
                                if (clip)
                                    newshortpixels[ii] = (short) 0;
                                else
                                    throw new IllegalArgumentException("input data exceeds dynamic range of output data " +
                                            "type");
                            else
                                newshortpixels[ii] = (short) (shortValue & (0x0ffff));
                            break;
                        default:
                            throw new IllegalArgumentException("pixel type " + this + " cannot be converted to " +
                                    newType);
                    }
                }

                return newshortpixels;

            case INT:
            case UINT:
                final int[] newintpixels = new int[nPixels * elementsPerPixel];
                // Widened to long so that UINT input and LONG input compare correctly. The UINT
                // limit 4294967295 is stored as the int -1, which reads back as 4294967295 through
                // the long mask.
                long intValue = 0;
                for (int i = offset, ii = 0; i < offset + nPixels; i++, ii++) // counters
                {
                    switch (this)
                    {
                        case BINARY:
                            intValue = bitPixels.get(i) ? 1 : 0;
                            break;
                        case BYTE:
                            intValue = bytePixels[i];
                            break;
                        case UBYTE:
                            intValue = (short) (bytePixels[i] & 0x0ff);
                            break;
                        case SHORT:
                            intValue = shortPixels[i];
                            break;
                        case USHORT:
                            intValue = shortPixels[i] & 0x0ffff;
                            break;
                        case INT:
                            intValue = intPixels[i];
                            break;
                        case UINT:
                            intValue = intPixels[i] & 0xffffffffL;
                            break;
                        case LONG:
                            intValue = longPixels[i];
                            break;
                        case FLOAT:
                            intValue = Math.round(floatPixels[i]);
                            break;
                        case DOUBLE:
                            intValue = Math.round(doublePixels[i]);
                            break;
                        case RGB_INTERLACED:
                        case RGB_BY_PLANE:
                        case COLOURPACKED:
                            throw new IllegalArgumentException("pixel type " + this + " cannot be converted to " +
                                    newType);
                        default:
                            throw new IllegalArgumentException("pixel type " + this + " cannot be converted to " +
                                    newType);
                    }

                    switch (newType)
                    {
                        case INT:
                            if (intValue > Integer.MAX_VALUE)
                                if (clip)
                                    newintpixels[ii] = Integer.MAX_VALUE;
                                else
                                    throw new IllegalArgumentException("input data exceeds dynamic range of output data " +
                                            "type");
                            else if (intValue < Integer.MIN_VALUE)
                                if (clip)
                                    newintpixels[ii] = Integer.MIN_VALUE;
                                else
                                    throw new IllegalArgumentException("input data exceeds dynamic range of output data " +
                                            "type");
                            else
                                newintpixels[ii] = (int) intValue;
                            break;
                        case UINT:
                            if (intValue > (0xffffffffL))
                                if (clip)
                                    newintpixels[ii] = (int) (0xffffffffL);
                                else
                                    throw new IllegalArgumentException("input data exceeds dynamic range of output data " +
                                            "type");
                            else if (intValue < 0)
                                if (clip)
                                    newintpixels[ii] = 0;
                                else
                                    throw new IllegalArgumentException("input data exceeds dynamic range of output data " +
                                            "type");
                            else
                                newintpixels[ii] = (int) (intValue & (0xffffffffL));
                            break;
                        default:
                            throw new IllegalArgumentException("pixel type " + this + " cannot be converted to " +
                                    newType);
                    }
                }

                return newintpixels;

            case LONG:
                // Every integer input fits a long unchanged, so only FLOAT and DOUBLE inputs are
                // range-checked against the long limits.
                final long[] newlongpixels = new long[nPixels * elementsPerPixel];
                for (int i = offset, ii = 0; i < offset + nPixels; i++, ii++) // counters
                {
                    switch (this)
                    {
                        case BINARY:
                            newlongpixels[ii] = bitPixels.get(i) ? 1 : 0;
                            break;
                        case BYTE:
                            newlongpixels[ii] = bytePixels[i];
                            break;
                        case UBYTE:
                            newlongpixels[ii] = (short) (bytePixels[i] & 0x0ff);
                            break;
                        case SHORT:
                            newlongpixels[ii] = shortPixels[i];
                            break;
                        case USHORT:
                            newlongpixels[ii] = shortPixels[i] & 0x0ffff;
                            break;
                        case INT:
                            newlongpixels[ii] = intPixels[i];
                            break;
                        case UINT:
                            newlongpixels[ii] = intPixels[i] & 0xffffffffL;
                            break;
                        case LONG:
                            newlongpixels[ii] = longPixels[i];
                            break;
                        case FLOAT:
                            if (floatPixels[i] > Long.MAX_VALUE)
                                if (clip)
                                    newlongpixels[ii] = Long.MAX_VALUE;
                                else
                                    throw new IllegalArgumentException("input data exceeds dynamic range of output data " +
                                            "type");
                            else if (floatPixels[i] < Long.MIN_VALUE)
                                if (clip)
                                    newlongpixels[ii] = Long.MIN_VALUE;
                                else
                                    throw new IllegalArgumentException("input data exceeds dynamic range of output data " +
                                            "type");
                            else
                                newlongpixels[ii] = Math.round(floatPixels[i]);
                            break;
                        case DOUBLE:
                            if (doublePixels[i] > Long.MAX_VALUE)
                                if (clip)
                                    newlongpixels[ii] = Long.MAX_VALUE;
                                else
                                    throw new IllegalArgumentException("input data exceeds dynamic range of output data " +
                                            "type");
                            else if (doublePixels[i] < Long.MIN_VALUE)
                                if (clip)
                                    newlongpixels[ii] = Long.MIN_VALUE;
                                else
                                    throw new IllegalArgumentException("input data exceeds dynamic range of output data " +
                                            "type");
                            else
                                newlongpixels[ii] = Math.round(doublePixels[i]);
                            break;
                        case RGB_INTERLACED:
                        case RGB_BY_PLANE:
                        case COLOURPACKED:
                            throw new IllegalArgumentException("pixel type " + this + " cannot be converted to " +
                                    newType);
                        default:
                            throw new IllegalArgumentException("pixel type " + this + " cannot be converted to " +
                                    newType);
                    }
                }

                return newlongpixels;

            case FLOAT:
            case COMPLEX:
                // complex output gets the value as its real part
                final float[] newfloatpixels = new float[nPixels * elementsPerPixel];
                // Pixel ii goes to element ii * elementsPerPixel. For COMPLEX output, pixel 3
                // lands in element 6, and element 7 keeps the 0.0 it was allocated with as its
                // imaginary part.
                for (int i = offset, ii = 0; i < offset + nPixels; i++, ii++) // counters
                {
                    switch (this)
                    {
                        case BINARY:
                            newfloatpixels[ii * elementsPerPixel] = bitPixels.get(i) ? 1.0f : 0.0f;
                            break;
                        case BYTE:
                            newfloatpixels[ii * elementsPerPixel] = bytePixels[i];
                            break;
                        case UBYTE:
                            newfloatpixels[ii * elementsPerPixel] = bytePixels[i] & 0x0ff;
                            break;
                        case SHORT:
                            newfloatpixels[ii * elementsPerPixel] = shortPixels[i];
                            break;
                        case USHORT:
                            newfloatpixels[ii * elementsPerPixel] = shortPixels[i] & 0x0ffff;
                            break;
                        case INT:
                            newfloatpixels[ii * elementsPerPixel] = intPixels[i];
                            break;
                        case UINT:
                            newfloatpixels[ii * elementsPerPixel] = intPixels[i] & 0xffffffffL;
                            break;
                        case LONG:
                            newfloatpixels[ii * elementsPerPixel] = longPixels[i];
                            break;
                        case FLOAT:
                            newfloatpixels[ii * elementsPerPixel] = floatPixels[i];
                            break;
                        case DOUBLE:
                            // Only DOUBLE input can exceed the float range, so only it is clipped
                            // or rejected. Integer inputs are converted directly; LONG and large
                            // UINT values are rounded to float's 24-bit mantissa on the way.
                            if (doublePixels[i] > Float.MAX_VALUE)
                                if (clip)
                                    newfloatpixels[ii * elementsPerPixel] = Float.MAX_VALUE;
                                else
                                    throw new IllegalArgumentException("input data exceeds dynamic range of output data " +
                                            "type");
                            else if (doublePixels[i] < -Float.MAX_VALUE)
                                if (clip)
                                    newfloatpixels[ii * elementsPerPixel] = -Float.MAX_VALUE;
                                else
                                    throw new IllegalArgumentException("input data exceeds dynamic range of output data " +
                                            "type");
                            else
                                newfloatpixels[ii * elementsPerPixel] = (float) doublePixels[i];
                            break;
                        default:
                            throw new IllegalArgumentException("pixel type " + this + " cannot be converted to " +
                                    newType);
                    }
                }

                return newfloatpixels;

            case DOUBLE:
            case DOUBLECOMPLEX:
                // complex output gets the value as its real part
                final double[] newdoublepixels = new double[nPixels * elementsPerPixel];
                // Every listed input fits a double, so nothing is clipped here. For DOUBLECOMPLEX
                // output, the odd elements stay 0.0 as imaginary parts.
                for (int i = offset, ii = 0; i < offset + nPixels; i++, ii++) // counters
                {
                    switch (this)
                    {
                        case BINARY:
                            newdoublepixels[ii * elementsPerPixel] = bitPixels.get(i) ? 1.0 : 0.0;
                            break;
                        case BYTE:
                            newdoublepixels[ii * elementsPerPixel] = bytePixels[i];
                            break;
                        case UBYTE:
                            newdoublepixels[ii * elementsPerPixel] = bytePixels[i] & 0x0ff;
                            break;
                        case SHORT:
                            newdoublepixels[ii * elementsPerPixel] = shortPixels[i];
                            break;
                        case USHORT:
                            newdoublepixels[ii * elementsPerPixel] = shortPixels[i] & 0x0ffff;
                            break;
                        case INT:
                            newdoublepixels[ii * elementsPerPixel] = intPixels[i];
                            break;
                        case UINT:
                            newdoublepixels[ii * elementsPerPixel] = intPixels[i] & 0xffffffffL;
                            break;
                        case LONG:
                            newdoublepixels[ii * elementsPerPixel] = longPixels[i];
                            break;
                        case FLOAT:
                            newdoublepixels[ii * elementsPerPixel] = floatPixels[i];
                            break;
                        case DOUBLE:
                            newdoublepixels[ii * elementsPerPixel] = doublePixels[i];
                            break;
                        default:
                            throw new IllegalArgumentException("pixel type " + this + " cannot be converted to " +
                                    newType);
                    }
                }

                return newdoublepixels;

            case RGB_INTERLACED:
            case RGB_BY_PLANE:
            case COLOURPACKED:
            default:
                // Colour outputs were diverted earlier, so reaching this point means an output
                // type with no conversion here, such as ULONG or DOUBLEDOUBLE.
                throw new IllegalArgumentException("pixel type " + this + " cannot be converted to " +
                        newType);
        }
    }


    /**
     * Coerce a value represented by an Object to another data type.
     *
     * @param value   the value to coerce.
     * @param newType the data type to coerce to.
     * @return <tt>value</tt> converted into the new data type.
     */
    public Object coerceOneValue(final Object value, final PixelDataType newType)
    {
        return this.coerceOneValue(value, newType, (ComplexMode) null); // no complex modes required in this method
    }

    /**
     * Coerce a value represented by an Object to another data type.
     *
     * @param value   the value to coerce.
     * @param newType the data type to coerce to.
     * @param mode    value used when coercing complex values to another data type. May be <tt>null</tt>, in which
     *                case the magnitude is used.
     * @return <tt>value</tt> converted into the new data type.
     * @throws IllegalArgumentException if either this data type or newType is not supported.
     */
    public Object coerceOneValue(final Object value, final PixelDataType newType, final ComplexMode mode)
    {
        // A same-type request returns the very object passed in, not a copy.
        if (this == newType)
            return value;

        if (this.isColourType())
        {
            // A colour value becomes its luminance (0-255), which always fits SHORT. It then takes
            // the SHORT path to newType.
            short shortLuminance = getLuminance((Color) value);
            return SHORT.coerceOneValue(shortLuminance, newType, mode);
        }

        if (this.isComplex())
            return coerceOneComplexValue((Complex) value, newType, mode);

        // the input value is converted to a double depending on its type
        double inputValue;

        // Each type expects the boxed class listed at getDoubleValue(Object, ComplexMode). A
        // mismatch throws ClassCastException, which this method does not translate.
        switch (this)
        {
            case BINARY:
                inputValue = ((Boolean) value ? 1 : 0);
                break;
            case BYTE:
                inputValue = ((Byte) value).doubleValue();
                break;
            case UBYTE:
                inputValue = ((Short) value).doubleValue();
                break;
            case SHORT:
                inputValue = ((Short) value).doubleValue();
                break;
            case USHORT:
                inputValue = ((Integer) value).doubleValue();
                break;
            case INT:
                inputValue = ((Integer) value).doubleValue();
                break;
            case UINT:
                inputValue = ((Long) value).doubleValue();
                break;
            case LONG:
            case ULONG:
                inputValue = ((Long) value).doubleValue();
                break;
            case FLOAT:
                inputValue = ((Float) value).doubleValue();
                break;
            case DOUBLE:
                inputValue = ((Double) value).doubleValue();
                break;
            case RGB_INTERLACED:
            case RGB_BY_PLANE:
            case COLOURPACKED:
            case COMPLEX:
            case DOUBLECOMPLEX:
            default:
                throw new IllegalArgumentException("input pixel type " + this + " is not supported");
        }

        // The value is held within this type's own limits (minValue and maxValue from the
        // constructor), not those of newType.
        if (inputValue < this.minValue)
            inputValue = this.minValue;
        if (inputValue > this.maxValue)
            inputValue = this.maxValue;

        switch (newType)
        {
            case RGB_INTERLACED:
            case RGB_BY_PLANE:
            case COLOURPACKED:
                // Colour output is a grey Color. AWT's Color(int, int, int) accepts only 0-255 per
                // component and throws IllegalArgumentException otherwise.
                return new Color((int) inputValue, (int) inputValue, (int) inputValue);
            case COMPLEX:
                return new FloatComplex((float) inputValue, 0.0f);
            case DOUBLECOMPLEX:
                return new DoubleComplex(inputValue, 0.0);
            case FLOAT:
                return (float) inputValue;
            case DOUBLE:
                return inputValue;
            case BINARY:
                // The test is strictly greater than 0.5, so exactly 0.5 gives false. setValue, by
                // contrast, sets the bit at 0.5.
                return inputValue > 0.5;
            case BYTE:
                return (byte) StrictMath.round(inputValue);
            case UBYTE:
                // Unsigned outputs use the one-size-up boxing: Short for UBYTE, Integer for
                // USHORT, Long for UINT.
                return (short) StrictMath.round(inputValue);
            case SHORT:
                return (short) StrictMath.round(inputValue);
            case USHORT:
                return (int) StrictMath.round(inputValue);
            case INT:
                return (int) StrictMath.round(inputValue);
            case UINT:
                return StrictMath.round(inputValue);
            case LONG:
            case ULONG:
                return StrictMath.round(inputValue);
            default:
                throw new IllegalArgumentException("output pixel type " + newType + " is not supported");
        }
    }

    /**
     * Coerce a complex value to another data type.
     *
     * @param value   the value to coerce.
     * @param newType the data type to coerce to.
     * @param mode    value used when coercing complex values to a non-complex data type. May be <tt>null</tt>,
     *                in which case the magnitude is used.
     * @return <tt>value</tt> converted into the new data type.
     * @throws IllegalArgumentException if newType is not supported.
     */
    private static Object coerceOneComplexValue(final Complex value, final PixelDataType newType, ComplexMode mode)
    {
        // Complex to complex changes only the precision; mode plays no part.
        if (newType == COMPLEX)
            return new FloatComplex(value);
        else if (newType == DOUBLECOMPLEX)
            return new DoubleComplex(value);

        // A null mode means magnitude here, whereas coerceComplex rejects a null mode with
        // IllegalArgumentException.
        if (mode == null)
            mode = ComplexMode.MAGNITUDE;
        // if the value is complex, and the new type not, then we need to choose a mode
        double realValue = 0.0;
        switch (mode)
        {
            case MAGNITUDE:
                realValue = value.getMod();
                break;
            case PHASE:
                realValue = value.getArg();
                break;
            case REAL:
                realValue = value.getReal();
                break;
            case IMAGINARY:
                realValue = value.getImag();
                break;
        }

        // we delegate to DOUBLE to do further coercion
        return DOUBLE.coerceOneValue(realValue, newType, (ComplexMode) null);
    }


    /**
     * Coerce a colour type to another type.
     *
     * @param pixels   the pixels to coerce.
     * @param newType  the pixel type to coerce into.
     * @param offset   the offset to the first pixel to coerce.
     * @param nPixels  the number of pixels to coerce.
     * @param clip     set to true to allow clipping.
     * @return an array of pixels of the desired type.
     */
    private Object coerceColour(final Object pixels,
                                final PixelDataType newType,
                                final int offset, final int nPixels, final boolean clip)
    {
        final byte[] colourPixels = (byte[]) pixels;

        if (newType.isColourType())
            switch (newType)
            {
                case RGB_INTERLACED:
                    // Colour-to-colour coercion only rearranges bytes; no component value changes.
                    final byte[] newRGBIntPixels = new byte[nPixels * 3]; // we make three bytes per pixel
                    switch (this)
                    {
                        case COLOURPACKED:
                            for (int i = offset, j = 0; i < offset + nPixels; i++, j++)
                            {
                                newRGBIntPixels[3 * j] = colourPixels[4 * i];
                                newRGBIntPixels[(3 * j) + 1] = colourPixels[(4 * i) + 1];
                                newRGBIntPixels[(3 * j) + 2] = colourPixels[(4 * i) + 2];
                            }
                            break;
                        case RGB_BY_PLANE:
                            for (int i = offset, j = 0; i < offset + nPixels; i++, j++)
                            {
                                newRGBIntPixels[3 * j] = colourPixels[i];
                                // Input planes are taken to be nPixels long, so green starts at
                                // nPixels and blue at 2 * nPixels.
                                newRGBIntPixels[(3 * j) + 1] = colourPixels[nPixels + i];
                                newRGBIntPixels[(3 * j) + 2] = colourPixels[nPixels + nPixels + i];
                            }
                            break;
                        default:
                            throw new IllegalArgumentException("pixel type " + this + " cannot be converted to " +
                                    newType);
                    }

                    return newRGBIntPixels;

                case RGB_BY_PLANE:
                    final byte[] newRGBPixels = new byte[nPixels * 3]; // we make three bytes per pixel
                    switch (this)
                    {
                        case COLOURPACKED:
                            for (int i = offset, j = 0; i < offset + nPixels; i++, j++)
                            {
                                newRGBPixels[j] = colourPixels[4 * i];
                                newRGBPixels[nPixels + j] = colourPixels[(4 * i) + 1];
                                newRGBPixels[nPixels + nPixels + j] = colourPixels[(4 * i) + 2];
                            }
                            break;
                        case RGB_INTERLACED:
                            for (int i = offset, j = 0; i < offset + nPixels; i++, j++)
                            {
                                newRGBPixels[j] = colourPixels[3 * i];
                                newRGBPixels[nPixels + j] = colourPixels[(3 * i) + 1];
                                newRGBPixels[nPixels + nPixels + j] = colourPixels[(3 * i) + 2];
                            }
                            break;
                        default:
                            throw new IllegalArgumentException("pixel type " + this + " cannot be converted to " +
                                    newType);
                    }

                    return newRGBPixels;

                case COLOURPACKED:
                    final byte[] newPackedPixels = new byte[nPixels * 4]; // we make four bytes per pixel
                    switch (this)
                    {
                        case RGB_BY_PLANE:
                            for (int i = offset, j = 0; i < offset + nPixels; i++, j++)
                            {
                                newPackedPixels[4 * j] = colourPixels[i];
                                newPackedPixels[(4 * j) + 1] = colourPixels[nPixels + i];
                                newPackedPixels[(4 * j) + 2] = colourPixels[nPixels + nPixels + i];
                                // The fourth byte of each COLOURPACKED pixel carries no colour and
                                // is set to 0.
                                newPackedPixels[(4 * j) + 3] = (byte) 0x00;
                            }
                            break;
                        case RGB_INTERLACED:
                            for (int i = offset, j = 0; i < offset + nPixels; i++, j++)
                            {
                                newPackedPixels[4 * j] = colourPixels[3 * i];
                                newPackedPixels[(4 * j) + 1] = colourPixels[(3 * i) + 1];
                                newPackedPixels[(4 * j) + 2] = colourPixels[(3 * i) + 2];
                                newPackedPixels[(4 * j) + 3] = (byte) 0x00;
                            }
                            break;
                        default:
                            throw new IllegalArgumentException("pixel type " + this + " cannot be converted to " +
                                    newType);
                    }

                    return newPackedPixels;

                default:
                    throw new IllegalArgumentException("pixel type " + this + " cannot be converted to " +
                            newType);
            }
        else
        {
            // output is a greyscale type
            final byte[] byteLuminances = new byte[nPixels];
            switch (this)
            {
                case COLOURPACKED:
                    for (int i = offset, j = 0; i < offset + nPixels; i++, j++)
                        byteLuminances[j] = (byte) (toLuminance(colourPixels[4 * i],
                                                                colourPixels[(4 * i) + 1],
                                                                colourPixels[(4 * i) + 2]) & 0x0ff);
                    break;
                case RGB_BY_PLANE:
                    for (int i = offset, j = 0; i < offset + nPixels; i++, j++)
                        byteLuminances[j] = (byte) (toLuminance(colourPixels[i],
                                                                colourPixels[i + nPixels],
                                                                colourPixels[i + nPixels + nPixels]) & 0x0ff);
                    break;
                case RGB_INTERLACED:
                    for (int i = offset, j = 0; i < offset + nPixels; i++, j++)
                        byteLuminances[j] = (byte) (toLuminance(colourPixels[3 * i],
                                                                colourPixels[(3 * i) + 1],
                                                                colourPixels[(3 * i) + 2]) & 0x0ff);
                    break;
                default:
                    throw new IllegalArgumentException("input pixel type " + this + " is not supported");
            }

            // now convert the luminances to the required type
            return UBYTE.coerce(byteLuminances, newType, (ComplexMode) null, clip);
        }
    }


    /**
     * Expand unsigned byte greyscale values into a colour type.
     *
     * @param colourPixels the unsigned byte pixels to expand.
     * @param newType      the required colour output type.
     * @param offset       the offset from which to take the input pixels.
     * @param nPixels      the number of pixels to extract.
     * @return an array of colour pixel values, of the same primitive class as the input.
     */
    private static byte[] coerceToColour(final byte[] colourPixels,
                                         final PixelDataType newType,
                                         final int offset, final int nPixels)
    {
        // colourPixels holds UBYTE grey values. offset indexes it in pixels, and the output starts
        // at pixel 0.
        final byte[] newRGBPixels;
        byte inputValue;

        switch (newType)
        {
            case RGB_BY_PLANE:
                newRGBPixels = new byte[nPixels * 3]; // we make three bytes per pixel
                for (int i = offset, j = 0; i < offset + nPixels; i++, j++)
                {
                    inputValue = colourPixels[i];
                    // The grey byte is copied into all three colour components. For COLOURPACKED,
                    // the fourth byte keeps the 0 it was allocated with.
                    newRGBPixels[j + nPixels + nPixels] = inputValue;
                    newRGBPixels[j + nPixels] = inputValue;
                    newRGBPixels[j] = inputValue;
                }

                return newRGBPixels;

            case RGB_INTERLACED:
                newRGBPixels = new byte[nPixels * 3]; // we make three bytes per pixel
                for (int i = offset, j = 0; i < offset + nPixels; i++, j++)
                {
                    inputValue = colourPixels[i];
                    newRGBPixels[3 * j + 2] = inputValue;
                    newRGBPixels[(3 * j) + 1] = inputValue;
                    newRGBPixels[3 * j] = inputValue;
                }

                return newRGBPixels;

            case COLOURPACKED:
                newRGBPixels = new byte[nPixels * 4]; // we make four bytes per pixel
                for (int i = offset, j = 0; i < offset + nPixels; i++, j++)
                {
                    inputValue = colourPixels[i];
                    newRGBPixels[4 * j + 2] = inputValue;
                    newRGBPixels[(4 * j) + 1] = inputValue;
                    newRGBPixels[4 * j] = inputValue;
                }

                return newRGBPixels;

            default:
                throw new IllegalArgumentException("output pixel type " + newType + " is not supported");
        }
    }


    /**
     * Coerce a complex type to another type.
     *
     * @param pixels   the pixels to coerce.
     * @param newType  the pixel type to coerce into.
     * @param offset   the offset to the first pixel to coerce.
     * @param nPixels  the number of pixels to coerce.
     * @param mode     the ComplexMode, which controls what value
     *                 ({@link com.velsavia.image.ComplexMode#MAGNITUDE},
     *                 {@link com.velsavia.image.ComplexMode#REAL} etc) will be used.
     * @param clip     set to <tt>true</tt> to allow clipping.
     * @return an array of pixels of the desired type.
     */
    private Object coerceComplex(final Object pixels,
                                 final PixelDataType newType,
                                 final int offset, final int nPixels,
                                 ComplexMode mode,
                                 final boolean clip)
    {
        // Complex to complex only changes precision: float to double or double to float. Real and
        // imaginary parts stay interleaved in the same order.
        if (newType.isComplex())
            switch (this)
            {
                case COMPLEX:
                    final float[] floatPixels = (float[]) pixels;
                    final double[] newDoublePixels = new double[nPixels * 2];
                    // This loop counts array elements, not pixels. Each complex pixel is two
                    // elements, so 2 * nPixels values are converted.
                    for (int i = 2 * offset, j = 0; i < 2 * (offset + nPixels); i++, j++)
                        newDoublePixels[j] = (double) floatPixels[i];

                    return newDoublePixels;

                case DOUBLECOMPLEX:
                    final double[] doublePixels = (double[]) pixels;
                    final float[] newFloatPixels = new float[nPixels * 2];
                    for (int i = 2 * offset, j = 0; i < 2 * (offset + nPixels); i++, j++)
                        newFloatPixels[j] = (float) doublePixels[i];

                    return newFloatPixels;

                default:
                    throw new IllegalArgumentException("input pixel type " + this + " is not supported");
            }

        // if the input is complex, and the new type not, then we need to choose a mode
        if (mode == null)
            throw new IllegalArgumentException("ComplexMode must be non-null to coerce Complex values to " +
                    newType);

        switch (this)
        {
            case COMPLEX:
                final float[] floatPixels = (float[]) pixels;
                final float[] newFloatPixels = new float[nPixels];
                for (int i = offset, j = 0; i < offset + nPixels; i++, j++)
                    switch (mode)
                    {
                        case MAGNITUDE:
                            // Worked example: real 3 and imaginary 4 give magnitude 5. The squares
                            // are formed in float arithmetic before the square root is taken in
                            // double.
                            newFloatPixels[j] = (float) StrictMath.sqrt((floatPixels[2 * i] * floatPixels[2 * i]) +
                                                                                (floatPixels[(2 * i) + 1] * floatPixels[(2 * i) + 1]));
                            break;
                        case PHASE:
                            // Both tests are true for +0.0 and -0.0 alike. atan2 of signed zeros
                            // can give +π or -π, so the origin is pinned to phase 0.
                            if (floatPixels[(2 * i) + 1] == 0.0 && floatPixels[2 * i] == 0.0)
                                newFloatPixels[j] = (float) 0.0;
                            else
                                newFloatPixels[j] = (float) StrictMath.atan2(floatPixels[(2 * i) + 1], // imaginary part
                                                                                     floatPixels[2 * i]);        // real part
                            break;
                        case REAL:
                            newFloatPixels[j] = floatPixels[2 * i];
                            break;
                        case IMAGINARY:
                            newFloatPixels[j] = floatPixels[(2 * i) + 1];
                            break;
                    }

                // newFloatPixels already has the offset applied and holds nPixels values, so the
                // recursive coerce runs over all of it from index 0. Clipping follows clip.
                return FLOAT.coerce(newFloatPixels, newType, (ComplexMode) null, clip);

            case DOUBLECOMPLEX:
                final double[] newDoublePixels = new double[nPixels];
                final double[] doublePixels = (double[]) pixels;
                for (int i = offset, j = 0; i < offset + nPixels; i++, j++)
                    switch (mode)
                    {
                        case MAGNITUDE:
                            newDoublePixels[j] = StrictMath.sqrt((doublePixels[2 * i] * doublePixels[2 * i]) +
                                                                         (doublePixels[(2 * i) + 1] * doublePixels[(2 * i) + 1]));
                            break;
                        case PHASE:
                            if (doublePixels[(2 * i) + 1] == 0 && doublePixels[2 * i] == 0.0)
                                newDoublePixels[j] = 0.0;
                            else
                                newDoublePixels[j] = StrictMath.atan2(doublePixels[(2 * i) + 1],        // imaginary part
                                                                              doublePixels[2 * i]      // real part
                                );
                            break;
                        case REAL:
                            newDoublePixels[j] = doublePixels[2 * i];
                            break;
                        case IMAGINARY:
                            newDoublePixels[j] = doublePixels[(2 * i) + 1];
                            break;
                    }

                // As for COMPLEX: the reduced values start at index 0 and go through the DOUBLE
                // path to newType.
                return DOUBLE.coerce(newDoublePixels, newType, (ComplexMode) null, clip);

            default:
                throw new IllegalArgumentException("input pixel type " + this + " is not supported");
        }
    }


    /**
     * Rescale an array of pixels by a multiplicative factor.
     *
     * @param pixels the pixels to rescale.
     * @param factor the multiplication factor.
     */
    public void scale(final Object pixels,
                      final double factor)
    {
        this.scale(pixels, factor, 0, this.getNPixels(pixels));
    }


    /**
     * Rescale an array of pixels by a multiplicative factor.
     *
     * @param pixels  the pixels to rescale.
     * @param factor  the multiplication factor.
     * @param offset  the offset to the first pixel to change.
     * @param nPixels the number of pixels to change.
     */
    public void scale(final Object pixels,
                      final double factor,
                      final int offset, final int nPixels)
    {
        int start;
        int stop1;
        if (this.isColourType())
        {
            // Offsets become element indices. For complex types both elements of each pixel are
            // scaled: COMPLEX offset 5 with 2 pixels covers elements 10 to 13.
            start = offset * this.getArrayElementsPerPixel();
            stop1 = (offset + nPixels) * this.getArrayElementsPerPixel();
        }
        else if (this.isComplex())
        {
            start = offset * 2;
            stop1 = (offset + nPixels) * 2;
        }
        else // all other types
        {
            start = offset;
            stop1 = offset + nPixels;
        }

        // The stream is parallel. Each index is written by one task only, so no two tasks touch
        // the same element.
        IntStream stream = IntStream.range(start, stop1).parallel();

        switch (this)
        {
            case BINARY:
                // binary pixels are cleared if the factor is below 0.5, otherwise left unchanged
                if (factor < 0.5)
                    ((BitSet) pixels).clear(start, stop1);
                break;

            case BYTE:
                final byte[] bytePixels = (byte[]) pixels;
                stream.forEach(k -> {
                    // Rounded then clamped. A factor of 1.5 on 100 gives 150, stored as 127; a
                    // factor of -1 on -128 gives 128, also stored as 127.
                    long rescaled = Math.round(factor * bytePixels[k]);
                    if (rescaled < -128)
                        rescaled = -128;
                    if (rescaled > 127)
                        rescaled = 127;
                    bytePixels[k] = (byte) rescaled;
                });
                break;

            case UBYTE:
                final byte[] ubytePixels = (byte[]) pixels;
                stream.forEach(k -> {
                    // The pixel is read as unsigned: a stored -56 (200) times 2 gives 400, stored
                    // as 255.
                    long rescaled = Math.round(factor * (ubytePixels[k] & 0x0ff));
                    if (rescaled < 0)
                        rescaled = 0;
                    if (rescaled > 255)
                        rescaled = 255;
                    ubytePixels[k] = (byte) ((short) rescaled & 0x0ff);
                });
                break;

            case RGB_BY_PLANE:
            case RGB_INTERLACED:
            case COLOURPACKED:
                final byte[] colourPixels = (byte[]) pixels;
                stream.forEach(k -> {
                    // Every component byte is scaled on its own and clamped to 0-255.
                    if (this == COLOURPACKED && k % 4 == 3)
                        return;
                    long rescaled = Math.round(factor * (colourPixels[k] & 0x0ff));
                    if (rescaled < 0)
                        rescaled = 0;
                    if (rescaled > 255)
                        rescaled = 255;
                    colourPixels[k] = (byte) ((short) rescaled & 0x0ff);
                });
                break;

            case SHORT:
                final short[] shortPixels = (short[]) pixels;
                stream.forEach(k -> {
                    long rescaled = Math.round(factor * shortPixels[k]);
                    if (rescaled < -32768)
                        rescaled = -32768;
                    if (rescaled > 32767)
                        rescaled = 32767;
                    shortPixels[k] = (short) rescaled;
                });
                break;

            case USHORT:
                final short[] ushortPixels = (short[]) pixels;
                stream.forEach(k -> {
                    long rescaled = Math.round(factor * (ushortPixels[k] & 0x0ffff));
                    if (rescaled < 0)
                        rescaled = 0;
                    if (rescaled > 65535)
                        rescaled = 65535;
                    ushortPixels[k] = (short) (rescaled & 0x0ffFF);
                });
                break;

            case INT:
                final int[] intPixels = (int[]) pixels;
                stream.forEach(k -> {
                    long rescaled = Math.round(factor * intPixels[k]);
                    if (rescaled < Integer.MIN_VALUE)
                        rescaled = Integer.MIN_VALUE;
                    if (rescaled > Integer.MAX_VALUE)
                        rescaled = Integer.MAX_VALUE;
                    intPixels[k] = (int) rescaled;
                });
                break;

            case UINT:
                final int[] uintPixels = (int[]) pixels;
                stream.forEach(k -> {
                    // The pixel is read as unsigned through the long mask, and the result is
                    // clamped to 0-4294967295.
                    long rescaled = Math.round(factor * (uintPixels[k] & 0x0ffffffffL));
                    if (rescaled < 0)
                        rescaled = 0;
                    if (rescaled > 4294967295L)
                        /* 0xffffffff */
                        rescaled = 4294967295L;
                    uintPixels[k] = (int) (rescaled & 0x0ffffffffL);
                });
                break;

            case LONG:
                final long[] longPixels = (long[]) pixels;
                stream.forEach(k -> {
                    // No clamp is applied. The product is a double, so values beyond 2^53 lose low
                    // bits, and Math.round saturates at the long limits.
                    longPixels[k] = Math.round(factor * longPixels[k]);
                });
                break;

            case FLOAT:
            case COMPLEX:
                final float[] floatPixels = (float[]) pixels;
                // For COMPLEX the range covers both elements of each pixel, so the whole complex
                // value is scaled.
                stream.forEach(k -> floatPixels[k] = (float) (floatPixels[k] * factor));
                break;

            case DOUBLE:
            case DOUBLECOMPLEX:
                final double[] doublePixels = (double[]) pixels;
                stream.forEach(k -> doublePixels[k] = (doublePixels[k] * factor));
                break;

            default:
                throw new IllegalArgumentException("cannot rescale " + this + " pixels");
        }
    }


    /**
     * Add an offset to an array of pixels.
     *
     * @param pixels the pixels to rescale.
     * @param amount the amount to add to every pixel.
     */
    public void shift(final Object pixels,
                      final double amount)
    {
        this.shift(pixels, amount, 0, this.getNPixels(pixels));
    }


    /**
     * Add an offset to an array of pixels.
     *
     * @param pixels  the pixels to rescale.
     * @param amount  the amount to add to every pixel.
     * @param offset  the offset to the first pixel to change.
     * @param nPixels the number of pixels to change.
     */
    public void shift(final Object pixels,
                      final double amount,
                      final int offset, final int nPixels)
    {
        int start;
        int stop1;
        if (this.isColourType())
        {
            start = offset * this.getArrayElementsPerPixel();
            stop1 = (offset + nPixels) * this.getArrayElementsPerPixel();
        }
        else if (this.isComplex())
        {
            start = offset * 2;
            stop1 = (offset + nPixels) * 2;
        }
        else // all other types
        {
            start = offset;
            stop1 = offset + nPixels;
        }

        IntStream stream = IntStream.range(start, stop1).parallel();

        switch (this)
        {
            case BINARY:
                // binary pixels are cleared below 0.5, set above 0.5 and left unchanged at exactly 0.5
                if (amount < 0.5)
                    ((BitSet) pixels).clear(start, stop1);
                else if (amount > 0.5)
                    ((BitSet) pixels).set(start, stop1);
                break;

            case BYTE:
                final byte[] bytePixels = (byte[]) pixels;
                stream.forEach(k -> {
                    // Rounded then clamped: 120 + 10.6 gives 131, stored as 127.
                    long rescaled = Math.round(bytePixels[k] + amount);
                    if (rescaled < -128)
                        rescaled = -128;
                    if (rescaled > 127)
                        rescaled = 127;
                    bytePixels[k] = (byte) rescaled;
                });
                break;

            case UBYTE:
                final byte[] ubytePixels = (byte[]) pixels;
                stream.forEach(k -> {
                    long rescaled = Math.round((ubytePixels[k] & 0x0ff) + amount);
                    if (rescaled < 0)
                        rescaled = 0;
                    if (rescaled > 255)
                        rescaled = 255;
                    ubytePixels[k] = (byte) ((short) rescaled & 0x0ff);
                });
                break;

            case RGB_BY_PLANE:
            case RGB_INTERLACED:
            case COLOURPACKED:
                final byte[] colourPixels = (byte[]) pixels;
                stream.forEach(k -> {
                    if (this == COLOURPACKED && k % 4 == 3)
                        return;
                    long rescaled = Math.round((colourPixels[k] & 0x0ff) + amount);
                    if (rescaled < 0)
                        rescaled = 0;
                    if (rescaled > 255)
                        rescaled = 255;
                    colourPixels[k] = (byte) ((short) rescaled & 0x0ff);
                });
                break;

            case SHORT:
                final short[] shortPixels = (short[]) pixels;
                stream.forEach(k -> {
                    long rescaled = Math.round(shortPixels[k] + amount);
                    if (rescaled < -32768)
                        rescaled = -32768;
                    if (rescaled > 32767)
                        rescaled = 32767;
                    shortPixels[k] = (short) rescaled;
                });
                break;

            case USHORT:
                final short[] ushortPixels = (short[]) pixels;
                stream.forEach(k -> {
                    long rescaled = Math.round((ushortPixels[k] & 0x0ffff) + amount);
                    if (rescaled < 0)
                        rescaled = 0;
                    if (rescaled > 65535)
                        rescaled = 65535;
                    ushortPixels[k] = (short) ((int) rescaled & (0x0ffff));
                });
                break;

            case INT:
                final int[] intPixels = (int[]) pixels;
                stream.forEach(k -> {
                    long rescaled = Math.round(intPixels[k] + amount);
                    if (rescaled < Integer.MIN_VALUE)
                        rescaled = Integer.MIN_VALUE;
                    if (rescaled > Integer.MAX_VALUE)
                        rescaled = Integer.MAX_VALUE;
                    intPixels[k] = (int) rescaled;
                });
                break;

            case UINT:
                final int[] uintPixels = (int[]) pixels;
                stream.forEach(k -> {
                    long rescaled = Math.round((uintPixels[k] & 0x0ffffffffL) + amount);
                    if (rescaled < 0)
                        rescaled = 0;
                    if (rescaled > 4294967295L)
                        /* 0xffffffff */
                        rescaled = 4294967295L;
                    uintPixels[k] = (int) (rescaled & 0x0ffffffffL);
                });
                break;

            case LONG:
                final long[] longPixels = (long[]) pixels;
                stream.forEach(k -> {
                    // No clamp is applied. The sum is a double, so values beyond 2^53 lose low
                    // bits, and Math.round saturates at the long limits.
                    longPixels[k] = Math.round(longPixels[k] + amount);
                });
                break;

            case FLOAT:
            case COMPLEX:
                final float[] floatPixels = (float[]) pixels;
                stream.forEach(k -> {
                    // For COMPLEX, the amount is added to both the real and the imaginary element
                    // of each pixel.
                    floatPixels[k] = (float) (floatPixels[k] + amount);
                });
                break;

            case DOUBLE:
            case DOUBLECOMPLEX:
                final double[] doublePixels = (double[]) pixels;
                stream.forEach(k -> {
                    doublePixels[k] = (doublePixels[k] + amount);
                });
                break;


            default:
                throw new IllegalArgumentException("cannot rescale " + this + " pixels");
        }
    }


    /**
     * Convert 8 bit red, green, and blue values into an intensity value.
     * The intensity (i.e. false 'grey' value) calculated by:
     * <pre>
     * i = 0.299 * red + 0.587 * green + 0.114 * blue
     * </pre>
     *
     * @param red   the colour component red (0 <= red <= 255).
     * @param green the colour component green (0 <= green <= 255).
     * @param blue  the colour component blue (0 <= blue <= 255).
     * @return the intensity value as a 16-bit short in the range 0 - 255.
     */
    public static short toLuminance(final byte red, final byte green, final byte blue)
    {
        // The bytes are signed, so each component is masked back to 0-255 before weighting. The
        // weights sum to 1.0, so the result stays within 0-255. Worked example: (200, 100, 50)
        // gives 59.8 + 58.7 + 5.7 = 124.2, which rounds to 124.
        return (short) Math.round(0.299f * (red & 0x0ff) +
                                          0.587f * (green & 0x0ff) +
                                          0.114f * (blue & 0x0ff)
        );
    }


    /**
     * Get the luminance for a Java {@link Color} object.
     *
     * @param c the Color to get the luminance of.
     * @return the luminance for the Color provided.
     */
    public static short getLuminance(final Color c)
    {
        // Color components are already 0-255, so no mask is needed. The weights are the same as in
        // toLuminance, so both methods agree for the same red, green and blue.
        return (short) Math.round(0.299f * c.getRed()
                                          + 0.587f * c.getGreen()
                                          + 0.114f * c.getBlue());
    }

    /**
     * Get the value of a pixel with offset(x, y).
     *
     * @param pixels the pixel array.
     * @param x      the x offset.
     * @param y      the y offset.
     * @param width  the width of the pixel array.
     * @param height the height of the pixel array.
     * @param offset the offset to the first pixel to consider (usually 0).
     * @return The current value of the pixel at position (x, y), or <tt>null</tt> if (x, y) is out of range.
     * @throws InternalError            if the pixel type is not supported.
     */
    public Object getPixelValue(final Object pixels,
                                final int x, final int y,
                                final int width, final int height,
                                final int offset)
    {
        // Out-of-range coordinates give null rather than an exception. offset itself is not
        // range-checked.
        if (pixels == null || x < 0 || x >= width || y < 0 || y >= height)
            return null;

        // The index is in pixels and is scaled below for multi-element types. With width 256, (x
        // 3, y 2) and offset 0 the index is 515; for RGB_INTERLACED that is bytes 1545-1547.
        final int index = offset + (y * width + x);

        switch (this)
        {
            case BINARY:
                return ((BitSet) pixels).get(index);

            case BYTE:
                return ((byte[]) pixels)[index];

            case UBYTE:
                // Boxed as Short rather than Byte so that values 128-255 stay positive. This is
                // the class that setPixelValue and getDoubleValue(Object, ComplexMode) expect for
                // UBYTE.
                return (short) (((byte[]) pixels)[index] & 0x0ff);

            case RGB_INTERLACED:
            case RGB_BY_PLANE:
            case COLOURPACKED:
                int redInt, greenInt, blueInt;
                byte[] colourPixels = (byte[]) pixels;
                if (this == RGB_INTERLACED)
                {
                    redInt = (colourPixels[3 * index] & 0x0ff);
                    greenInt = (colourPixels[(3 * index) + 1] & 0x0ff);
                    blueInt = (colourPixels[(3 * index) + 2] & 0x0ff);
                }
                else if (this == RGB_BY_PLANE)
                {
                    // The plane size comes from the whole array, so the array must hold exactly
                    // three full planes.
                    final int planeSize = colourPixels.length / 3;
                    redInt = (colourPixels[index] & 0x0ff);
                    greenInt = (colourPixels[index + planeSize] & 0x0ff);
                    blueInt = (colourPixels[index + planeSize + planeSize] & 0x0ff);
                }
                else
                {
                    redInt = (colourPixels[4 * index] & 0x0ff);
                    greenInt = (colourPixels[(4 * index) + 1] & 0x0ff);
                    blueInt = (colourPixels[(4 * index) + 2] & 0x0ff);
                }
                return new Color(redInt, greenInt, blueInt);

            case SHORT:
                return ((short[]) pixels)[index];

            case USHORT:
                // The masked int is boxed to Integer, so USHORT callers get an Integer in 0-65535,
                // not a Short.
                return ((short[]) pixels)[index] & 0x0ffff;

            case LONG:
                return ((long[]) pixels)[index];

            case INT:
                return ((int[]) pixels)[index];

            case UINT:
                // The long mask makes the result a Long, so UINT callers get a Long in
                // 0-4294967295.
                return ((int[]) pixels)[index] & 0x0ffffffffL;

            case FLOAT:
                return ((float[]) pixels)[index];

            case COMPLEX:
                final float[] floatPixels = (float[]) pixels;
                return new FloatComplex(floatPixels[2 * index],
                                        floatPixels[(2 * index) + 1]);
            case DOUBLE:
                return ((double[]) pixels)[index];

            case DOUBLECOMPLEX:
                final double[] doublePixels = (double[]) pixels;
                return new DoubleComplex(doublePixels[2 * index],
                                         doublePixels[(2 * index) + 1]);
            case DOUBLEDOUBLE:
            default:
                throw new InternalError("can't get pixel value for images of type " + this);
        }
    }


    /**
     * Set the value of a pixel with offset(x, y).
     *
     * @param pixels the pixel array.
     * @param x      the x offset.
     * @param y      the y offset.
     * @param width  the width of the pixel array.
     * @param height the height of the pixel array.
     * @param offset the offset to the first pixel to consider (usually 0).
     * @param value  the value to set the pixel to. Must be of the correct class (e.g. Byte
     *               for BYTE images; Short for SHORT images; Integer for INT images).
     * @throws InternalError            if the pixel type is not supported.
     * @throws IllegalArgumentException if the class of value is wrong.
     */
    public void setPixelValue(final Object pixels,
                              final int x, final int y,
                              final int width, final int height,
                              final int offset,
                              final Object value)
    {
        // Out-of-range coordinates are ignored without any signal to the caller.
        if (pixels == null || x < 0 || x >= width || y < 0 || y >= height)
            return;

        final Color colourValue;
        final byte[] colourPixels;
        final byte redValue, greenValue, blueValue;
        final FloatComplex floatComplexValue;
        final DoubleComplex doubleComplexValue;

        try
        {
            final int index = offset + (y * width + x);
            switch (this)
            {
                case BINARY:
                    ((BitSet) pixels).set(index, (Boolean) value);
                    break;

                case BYTE:
                    // value must be non-null: unboxing null throws NullPointerException, which the
                    // ClassCastException handler does not catch.
                    final byte byteValue = (Byte) value;
                    ((byte[]) pixels)[index] = byteValue;
                    break;

                case SHORT:
                    short shortValue = (Short) value;
                    if (shortValue < Short.MIN_VALUE)
                        shortValue = Short.MIN_VALUE;
                    if (shortValue > Short.MAX_VALUE)
                        shortValue = Short.MAX_VALUE;
                    ((short[]) pixels)[index] = shortValue;
                    break;

                case LONG:
                    final long longValue = (Long) value;
                    ((long[]) pixels)[index] = longValue;
                    break;

                case INT:
                    final int intValue = (Integer) value;
                    ((int[]) pixels)[index] = intValue;
                    break;

                case FLOAT:
                    final float floatValue = (Float) value;
                    ((float[]) pixels)[index] = floatValue;
                    break;

                case DOUBLE:
                    final double doubleValue = (Double) value;
                    ((double[]) pixels)[index] = doubleValue;
                    break;

                case RGB_INTERLACED:
                case RGB_BY_PLANE:
                case COLOURPACKED:
                    colourValue = (Color) value;
                    colourPixels = (byte[]) pixels;
                    // Components 0-255 become signed bytes: 200 is stored as -56. For
                    // COLOURPACKED, the fourth byte is left untouched.
                    redValue = (byte) colourValue.getRed();
                    greenValue = (byte) colourValue.getGreen();
                    blueValue = (byte) colourValue.getBlue();

                    if (this == PixelDataType.RGB_INTERLACED)
                    {
                        colourPixels[3 * index] = redValue;
                        colourPixels[(3 * index) + 1] = greenValue;
                        colourPixels[(3 * index) + 2] = blueValue;
                    }
                    else if (this == PixelDataType.RGB_BY_PLANE)
                    {
                        final int planeSize = colourPixels.length / 3;
                        colourPixels[index] = redValue;
                        colourPixels[index + planeSize] = greenValue;
                        colourPixels[index + planeSize + planeSize] = blueValue;
                    }
                    else
                    {
                        colourPixels[4 * index] = redValue;
                        colourPixels[(4 * index) + 1] = greenValue;
                        colourPixels[(4 * index) + 2] = blueValue;
                    }
                    break;

                case UBYTE:
                    // UBYTE takes a Short and clamps it to 0-255, so 300 is stored as 255.
                    short ubyteValue = (Short) value;
                    if (ubyteValue < 0)
                        ubyteValue = 0;
                    if (ubyteValue > 255)
                        ubyteValue = 255;
                    ((byte[]) pixels)[index] = (byte) (ubyteValue & 0x0ff);
                    break;

                case USHORT:
                    // USHORT takes an Integer and clamps it to 0-65535 before keeping the low
                    // sixteen bits.
                    int ushortValue = (Integer) value;
                    if (ushortValue < 0)
                        ushortValue = 0;
                    if (ushortValue > 65535)
                        ushortValue = 65535;
                    ((short[]) pixels)[index] = (short) (ushortValue & (0x0ffff));
                    break;

                case UINT:
                    // UINT takes a Long. 5000000000 clamps to 4294967295, which is stored as the
                    // int -1.
                    long uintValue = (Long) value;
                    if (uintValue < 0)
                        uintValue = 0;
                    if (uintValue > 4294967295L)
                        /*0xffffffff*/
                        uintValue = 4294967295L;
                    ((int[]) pixels)[index] = (int) (uintValue & (0xffffffffL));
                    break;

                case COMPLEX:
                    floatComplexValue = (FloatComplex) value;
                    ((float[]) pixels)[2 * index] = (float) floatComplexValue.getReal();
                    ((float[]) pixels)[(2 * index) + 1] = (float) floatComplexValue.getImag();
                    break;

                case DOUBLECOMPLEX:
                    doubleComplexValue = (DoubleComplex) value;
                    ((double[]) pixels)[2 * index] = doubleComplexValue.getReal();
                    ((double[]) pixels)[(2 * index) + 1] = doubleComplexValue.getImag();
                    break;

                case DOUBLEDOUBLE:
                default:
                    throw new InternalError("can't set pixel value for images of type " + this);
            }
        }
        catch (final ClassCastException e)
        {
            throw new IllegalArgumentException("wrong type supplied: " + e.getMessage(), e);
        }
    }


    /**
     * Interpolate between two values.
     *
     * @param value1   the first value to interpolate between.
     * @param value2   the second value to interpolate between.
     * @param fraction Controls the interpolation. If fraction is 0.0, returns value1; if 1.0, returns value2.
     * @return an Object representing the interpolated value (e.g. a Float for FLOAT data type; a Color for RGB Colour types).
     * @throws InternalError            if the pixel type is not supported.
     * @throws IllegalArgumentException if the class of value1 is wrong.
     */
    public Object interpolate(final Object value1,
                              final double value2,
                              final double fraction)
    {
        try
        {
            if (this.isColourType())
            {
                Color c1 = (Color) value1;

                // Components are scaled to 0.0-1.0 for vecmath.
                Color3f v1 = new Color3f((float) c1.getRed() / 255.0f,
                        (float) c1.getGreen() / 255.0f,
                        (float) c1.getBlue() / 255.0f);
                // value2 is a single grey level on the 0-255 scale, used for all three channels.
                Color3f v2 = new Color3f((float) value2 / 255.0f,
                        (float) value2 / 255.0f,
                        (float) value2 / 255.0f);
                // vecmath's interpolate sets v1 to (1 - fraction) * v1 + fraction * v2, component
                // by component.
                v1.interpolate(v2, (float) fraction);
                float floats[] = new float[3];
                v1.get(floats);
                // A fraction outside 0-1 can push components out of range. AWT's Color(float,
                // float, float) throws IllegalArgumentException for components outside 0.0-1.0,
                // hence the clamp.
                for (int i = 0; i < 3; i++)
                {
                    if (floats[i] < 0)
                        floats[i] = 0;
                    if (floats[i] > 1)
                        floats[i] = 1;
                }

                return new Color(floats[0], floats[1], floats[2]);
            }
            else if (this.isComplex())
            {
                if (this == COMPLEX)
                {
                    FloatComplex c1 = (FloatComplex) value1;
                    // value2 is real, so the imaginary part moves linearly toward 0. With c1 = 2 +
                    // 4i, value2 = 10 and fraction 0.25, the result is 4 + 3i.
                    double realValue = (1 - fraction) * c1.getReal() + fraction * value2;
                    double imagValue = (1 - fraction) * c1.getImag();

                    return new FloatComplex((float) realValue, (float) imagValue);
                }
                else // DOUBLECOMPLEX
                {
                    DoubleComplex c1 = (DoubleComplex) value1;
                    double realValue = (1 - fraction) * c1.getReal() + fraction * value2;
                    double imagValue = (1 - fraction) * c1.getImag();

                    return new DoubleComplex(realValue, imagValue);
                }
            }
            else // greyscale type
            {
                double value, value3;

                switch (this)
                {
                    case BINARY:
                        // true counts as 1.0, and the result is thresholded at 0.5. true, value2 0
                        // and fraction 0.4 give 0.6, so true.
                        value = ((Boolean) value1 ?
                                (1.0d - fraction) :
                                0.0d) + fraction * value2;
                        return value >= 0.5;
                    case BYTE:
                        value = ((Byte) value1).doubleValue();
                        value3 = (1.0d - fraction) * value + fraction * value2;
                        // Clamping happens before rounding so the result saturates at the byte
                        // limits instead of wrapping. The result is a boxed Byte.
                        if (value3 >= Byte.MAX_VALUE)
                            return Byte.MAX_VALUE;
                        else if (value3 <= Byte.MIN_VALUE)
                            return Byte.MIN_VALUE;
                        else
                            return (byte) StrictMath.round(value3);
                    case UBYTE:
                        value = ((Short) value1).doubleValue();
                        value3 = (1.0d - fraction) * value + fraction * value2;
                        // UBYTE results are boxed as Short in 0-255, matching the class
                        // getPixelValue returns.
                        if (value3 >= 255)
                            return (short) 255;
                        else if (value3 <= 0)
                            return (short) 0;
                        else
                            return (short) StrictMath.round(value3);
                    case SHORT:
                        value = ((Short) value1).doubleValue();
                        value3 = (1.0d - fraction) * value + fraction * value2;
                        if (value3 >= Short.MAX_VALUE)
                            return Short.MAX_VALUE;
                        else if (value3 <= Short.MIN_VALUE)
                            return Short.MIN_VALUE;
                        else
                            return (short) StrictMath.round(value3);
                    case USHORT:
                        value = ((Integer) value1).doubleValue();
                        value3 = (1.0d - fraction) * value + fraction * value2;
                        if (value3 >= 65535)
                            return (0x0ffff);
                        else if (value3 <= 0.0d)
                            return 0;
                        else
                            return (int) StrictMath.round(value3);
                    case INT:
                        value = ((Integer) value1).doubleValue();
                        value3 = (1.0d - fraction) * value + fraction * value2;
                        if (value3 >= Integer.MAX_VALUE)
                            return Integer.MAX_VALUE;
                        else if (value3 <= Integer.MIN_VALUE)
                            return Integer.MIN_VALUE;
                        else
                            return (int) StrictMath.round(value3);
                    case UINT:
                        value = ((Long) value1).doubleValue();
                        value3 = (1.0d - fraction) * value + fraction * value2;
                        // UINT results are boxed as Long in 0-4294967295.
                        if (value3 >= 4294967295L)      /*0xffffffff*/
                            return 4294967295L;     /*0xffffffff*/
                        else if (value3 <= 0.0d)
                            return 0L;
                        else
                            return StrictMath.round(value3);
                    case LONG:
                        value = ((Long) value1).doubleValue();
                        value3 = (1.0d - fraction) * value + fraction * value2;
                        if (value3 >= Long.MAX_VALUE)
                            return Long.MAX_VALUE;
                        else if (value3 <= Long.MIN_VALUE)
                            return Long.MIN_VALUE;
                        else
                            return StrictMath.round(value3);
                    case FLOAT:
                        value = ((Float) value1).doubleValue();
                        value3 = (1.0d - fraction) * value + fraction * value2;
                        // No clamp is applied: a double beyond the float range becomes infinity
                        // when cast.
                        return (float) value3;
                    case DOUBLE:
                        value = ((Double) value1).doubleValue();
                        value3 = (1.0d - fraction) * value + fraction * value2;
                        return value3;
                    default:
                        throw new InternalError("pixel type " + this.toString() + " is not supported");
                }
            }
        }
        catch (final ClassCastException e)
        {
            throw new IllegalArgumentException("wrong primitive type supplied: " + e.getMessage(), e);
        }
    }

    /**
     * Flip an array of pixels about the X axis (i.e. top to bottom), reversing the order of the rows in each
     * slice.
     *
     * @param pixels the array of pixels to flip.
     * @param width  the width of the image in pixels.
     * @param height the height of the image in pixels.
     * @throws InvalidImageException if the array does not hold a whole number of slices, or the type is not
     *                               supported.
     */
    public void flipX(final Object pixels,
                      final int width,
                      final int height)
            throws InvalidImageException
    {
        int nSlices;

        // Dispatch is on the array class. Types sharing a class (byte[], float[], double[]) are
        // told apart by this inside each branch.
        if (pixels instanceof BitSet)
        {
            // reverse the order of the lines in each slice
            boolean savedBit;
            final BitSet bitPixels = (BitSet) pixels;
            // Integer division, then a check that the array holds whole slices. With width 4 and
            // height 3, 36 bits give 3 slices, while 40 also divides to 3 slices but 36 ≠ 40, so
            // it is rejected.
            nSlices = bitPixels.size() / height / width;
            if ((nSlices * height * width) != bitPixels.size())
                throw new InvalidImageException("can't flip a partial slice");
            for (int slice = 0; slice < nSlices; slice++)
            {
                final int offset = slice * height * width;
                // height / 2 row swaps reverse the rows; for an odd height the middle row stays
                // where it is.
                for (int i = 0; i < height / 2; i++)
                {
                    // swap this line of pixels
                    final int offset1 = offset + (i * width);
                    final int offset2 = offset + ((height - i - 1) * width);
                    for (int j = 0; j < width; j++)
                    {
                        savedBit = bitPixels.get(offset2 + j);
                        bitPixels.set(offset2 + j, bitPixels.get(offset1 + j));
                        bitPixels.set(offset1 + j, savedBit);
                    }
                }
            }
        }
        else if (pixels instanceof byte[])
        {
            final int elementsPerPixel;
            if ((this == BYTE) || (this == UBYTE))
                elementsPerPixel = 1;
            else if ((this == RGB_INTERLACED) || (this == COLOURPACKED))
                elementsPerPixel = this.getArrayElementsPerPixel();
            else if (this == RGB_BY_PLANE)
            {
                elementsPerPixel = 1;
                final byte[] bytePixels = (byte[]) pixels;
                // The planes hold every slice in turn, so planeSize is nSlices * height * width. A
                // row of slice s in plane k starts at s * height * width + k * planeSize.
                nSlices = bytePixels.length / 3 / height / width;
                if ((nSlices * height * width * 3) != bytePixels.length)
                    throw new InvalidImageException("can't flip a partial slice");
                final int planeSize = nSlices * height * width;
                for (int slice = 0; slice < nSlices; slice++)
                {
                    final int offset = slice * height * width;
                    for (int i = 0; i < height / 2; i++)
                    {
                        // swap this line of pixels
                        final int offset1 = offset + (i * width);
                        final int offset2 = offset + ((height - i - 1) * width);
                        for (int j = 0; j < width; j++)
                            for (int k = 0; k < 3; k++)
                            {
                                byte savedByte = bytePixels[offset2 + j + (k * planeSize)];
                                bytePixels[offset2 + j + (k * planeSize)] = bytePixels[offset1 + j + (k * planeSize)];
                                bytePixels[offset1 + j + (k * planeSize)] = savedByte;
                            }
                    }
                }
                return;
            }
            else
                throw new InvalidImageException("cannot flip images of type " + this.toString());

            final byte[] bytePixels = (byte[]) pixels;
            // A row here is width * elementsPerPixel bytes and is swapped as one block, so every
            // pixel's components keep their order.
            nSlices = bytePixels.length / elementsPerPixel / height / width;
            if ((nSlices * height * width * elementsPerPixel) != bytePixels.length)
                throw new InvalidImageException("can't flip a partial slice");
            for (int slice = 0; slice < nSlices; slice++)
            {
                final int offset = slice * height * width * elementsPerPixel;
                for (int i = 0; i < height / 2; i++)
                {
                    // swap this line of pixels
                    final int offset1 = offset + (i * width * elementsPerPixel);
                    final int offset2 = offset + ((height - i - 1) * width * elementsPerPixel);
                    for (int j = 0; j < (width * elementsPerPixel); j++)
                    {
                        byte savedByte = bytePixels[offset2 + j];
                        bytePixels[offset2 + j] = bytePixels[offset1 + j];
                        bytePixels[offset1 + j] = savedByte;
                    }
                }
            }
        }
        else if (pixels instanceof short[])
        {
            final short[] shortPixels = (short[]) pixels;
            nSlices = shortPixels.length / height / width;
            if ((nSlices * height * width) != shortPixels.length)
                throw new InvalidImageException("can't flip a partial slice");
            for (int slice = 0; slice < nSlices; slice++)
            {
                final int offset = slice * height * width;
                for (int i = 0; i < height / 2; i++)
                {
                    // swap this line of pixels
                    final int offset1 = offset + (i * width);
                    final int offset2 = offset + ((height - i - 1) * width);
                    for (int j = 0; j < width; j++)
                    {
                        short savedShort = shortPixels[offset2 + j];
                        shortPixels[offset2 + j] = shortPixels[offset1 + j];
                        shortPixels[offset1 + j] = savedShort;
                    }
                }
            }
        }
        else if (pixels instanceof int[])
        {
            final int[] intPixels = (int[]) pixels;
            nSlices = intPixels.length / height / width;
            if ((nSlices * height * width) != intPixels.length)
                throw new InvalidImageException("can't flip a partial slice");
            for (int slice = 0; slice < nSlices; slice++)
            {
                final int offset = slice * height * width;
                for (int i = 0; i < height / 2; i++)
                {
                    // swap this line of pixels
                    final int offset1 = offset + (i * width);
                    final int offset2 = offset + ((height - i - 1) * width);
                    for (int j = 0; j < width; j++)
                    {
                        int savedInt = intPixels[offset2 + j];
                        intPixels[offset2 + j] = intPixels[offset1 + j];
                        intPixels[offset1 + j] = savedInt;
                    }
                }
            }
        }
        else if (pixels instanceof long[])
        {
            final long[] longPixels = (long[]) pixels;
            nSlices = longPixels.length / height / width;
            if ((nSlices * height * width) != longPixels.length)
                throw new InvalidImageException("can't flip a partial slice");
            for (int slice = 0; slice < nSlices; slice++)
            {
                final int offset = slice * height * width;
                for (int i = 0; i < height / 2; i++)
                {
                    // swap this line of pixels
                    final int offset1 = offset + (i * width);
                    final int offset2 = offset + ((height - i - 1) * width);
                    for (int j = 0; j < width; j++)
                    {
                        long savedLong = longPixels[offset2 + j];
                        longPixels[offset2 + j] = longPixels[offset1 + j];
                        longPixels[offset1 + j] = savedLong;
                    }
                }
            }
        }
        else if (pixels instanceof float[])
        {
            if (this == FLOAT)
            {
                final float[] floatPixels = (float[]) pixels;
                nSlices = floatPixels.length / height / width;
                if ((nSlices * height * width) != floatPixels.length)
                    throw new InvalidImageException("can't flip a partial slice");
                for (int slice = 0; slice < nSlices; slice++)
                {
                    final int offset = slice * height * width;
                    for (int i = 0; i < height / 2; i++)
                    {
                        // swap this line of pixels
                        final int offset1 = offset + (i * width);
                        final int offset2 = offset + ((height - i - 1) * width);
                        for (int j = 0; j < width; j++)
                        {
                            float savedFloat = floatPixels[offset2 + j];
                            floatPixels[offset2 + j] = floatPixels[offset1 + j];
                            floatPixels[offset1 + j] = savedFloat;
                        }
                    }
                }
            }
            else // complex
            {
                if (this != COMPLEX)
                    throw new InvalidImageException("cannot flip images of type " + this.toString());
                final float[] floatPixels = (float[]) pixels;
                nSlices = floatPixels.length / height / width / 2;
                if ((nSlices * height * width * 2) != floatPixels.length)
                    throw new InvalidImageException("can't flip a partial slice");
                for (int slice = 0; slice < nSlices; slice++)
                {
                    final int offset = slice * height * width * 2;
                    for (int i = 0; i < height / 2; i++)
                    {
                        // swap this line of pixels
                        final int offset1 = offset + (i * width * 2);
                        final int offset2 = offset + ((height - i - 1) * width * 2);
                        // Real and imaginary elements are swapped together, keeping each pixel's
                        // pair intact.
                        for (int j = 0; j < width; j++)
                        {
                            float savedFloat = floatPixels[offset2 + (2 * j)];
                            floatPixels[offset2 + (j * 2)] = floatPixels[offset1 + (j * 2)];
                            floatPixels[offset1 + (2 * j)] = savedFloat;

                            float savedFloatI = floatPixels[offset2 + (2 * j) + 1];
                            floatPixels[offset2 + (j * 2) + 1] = floatPixels[offset1 + (j * 2) + 1];
                            floatPixels[offset1 + (2 * j) + 1] = savedFloatI;
                        }
                    }
                }
            }
        }
        else if (pixels instanceof double[])
        {
            if (this == DOUBLE)
            {
                final double[] doublePixels = (double[]) pixels;
                nSlices = doublePixels.length / height / width;
                if ((nSlices * height * width) != doublePixels.length)
                    throw new InvalidImageException("can't flip a partial slice");
                for (int slice = 0; slice < nSlices; slice++)
                {
                    final int offset = slice * height * width;
                    for (int i = 0; i < height / 2; i++)
                    {
                        // swap this line of pixels
                        final int offset1 = offset + (i * width);
                        final int offset2 = offset + ((height - i - 1) * width);
                        for (int j = 0; j < width; j++)
                        {
                            double savedDouble = doublePixels[offset2 + j];
                            doublePixels[offset2 + j] = doublePixels[offset1 + j];
                            doublePixels[offset1 + j] = savedDouble;
                        }
                    }
                }
            }
            else // complex
            {
                if (this != DOUBLECOMPLEX)
                    throw new InvalidImageException("cannot flip images of type " + this.toString());
                final double[] doublePixels = (double[]) pixels;
                nSlices = doublePixels.length / height / width / 2;
                if ((nSlices * height * width * 2) != doublePixels.length)
                    throw new InvalidImageException("can't flip a partial slice");
                for (int slice = 0; slice < nSlices; slice++)
                {
                    final int offset = slice * height * width * 2;
                    for (int i = 0; i < height / 2; i++)
                    {
                        // swap this line of pixels
                        final int offset1 = offset + (i * width * 2);
                        final int offset2 = offset + ((height - i - 1) * width * 2);
                        for (int j = 0; j < width; j++)
                        {
                            double savedDouble = doublePixels[offset2 + (2 * j)];
                            doublePixels[offset2 + (j * 2)] = doublePixels[offset1 + (j * 2)];
                            doublePixels[offset1 + (2 * j)] = savedDouble;

                            double savedDoubleI = doublePixels[offset2 + (2 * j) + 1];
                            doublePixels[offset2 + (j * 2) + 1] = doublePixels[offset1 + (j * 2) + 1];
                            doublePixels[offset1 + (2 * j) + 1] = savedDoubleI;
                        }
                    }
                }
            }
        }
        else
            throw new InvalidImageException("cannot flip images of type " + this.toString());
    }


    /**
     * Flip an array of pixels about the Y axis (i.e. left to right), reversing the order of the pixels in
     * each row.
     *
     * @param pixels the array of pixels to flip.
     * @param width  the width of the image in pixels.
     * @throws InvalidImageException if the array does not hold a whole number of rows, or the type is not
     *                               supported.
     */
    public void flipY(final Object pixels,
                      final int width)
            throws InvalidImageException
    {
        int nPixels;

        if (pixels instanceof BitSet)
        {
            // reverse the order of the bits on one line at a time
            boolean savedBit;
            final BitSet bitPixels = (BitSet) pixels;
            // Here nPixels counts rows across all slices. Each row is mirrored on its own, so
            // slice boundaries do not matter.
            nPixels = bitPixels.size() / width;
            if ((nPixels * width) != bitPixels.size())
                throw new InvalidImageException("can't flip a partial row");
            for (int i = 0; i < nPixels; i++)
            {
                // swap this line of pixels
                final int offset = i * width;
                // width / 2 swaps mirror each row; for an odd width the middle pixel stays where
                // it is.
                for (int j = 0; j < width / 2; j++)
                {
                    savedBit = bitPixels.get(offset + width - j - 1);
                    bitPixels.set(offset + width - j - 1, bitPixels.get(offset + j));
                    bitPixels.set(offset + j, savedBit);
                }
            }
        }
        else if (pixels instanceof byte[])
        {
            final int elementsPerPixel;
            if ((this == BYTE) || (this == UBYTE))
                elementsPerPixel = 1;
            else if ((this == RGB_INTERLACED) || (this == COLOURPACKED))
                elementsPerPixel = this.getArrayElementsPerPixel();
            else if (this == RGB_BY_PLANE)
            {
                elementsPerPixel = 1;
                final byte[] bytePixels = (byte[]) pixels;
                // Rows per plane. Each row is mirrored in all three planes at the same position.
                nPixels = bytePixels.length / 3 / width;
                if ((nPixels * width * 3) != bytePixels.length)
                    throw new InvalidImageException("can't flip a partial row");
                final int planeSize = nPixels * width;
                for (int i = 0; i < nPixels; i++)
                {
                    // swap this line of pixels
                    final int offset = i * width;
                    byte savedByte;
                    for (int j = 0; j < width / 2; j++)
                        for (int k = 0; k < 3; k++)
                        {
                            savedByte = bytePixels[offset + width - j - 1 + (k * planeSize)];
                            bytePixels[offset + width - j - 1 + (k * planeSize)] = bytePixels[offset + j + (k * planeSize)];
                            bytePixels[offset + j + (k * planeSize)] = savedByte;
                        }
                }
                return;
            }
            else
                throw new InvalidImageException("cannot flip images of type " + this.toString());

            final byte[] bytePixels = (byte[]) pixels;
            nPixels = bytePixels.length / elementsPerPixel / width;
            if ((nPixels * width * elementsPerPixel) != bytePixels.length)
                throw new InvalidImageException("can't flip a partial row");
            for (int i = 0; i < nPixels; i++)
            {
                final int offset = i * width * elementsPerPixel;
                // j steps a whole pixel at a time and k copies each component, so a pixel's bytes
                // stay in order. For width 4 with three bytes per pixel, bytes 0-2 swap with 9-11
                // and bytes 3-5 with 6-8.
                for (int j = 0; j < (width / 2 * elementsPerPixel); j += elementsPerPixel)
                    for (int k = 0; k < elementsPerPixel; k++)
                    {
                        // swap this line of pixels
                        final byte savedByte = bytePixels[offset + width * elementsPerPixel - j - elementsPerPixel + k];
                        bytePixels[offset + width * elementsPerPixel - j - elementsPerPixel + k] = bytePixels[offset + j + k];
                        bytePixels[offset + j + k] = savedByte;
                    }
            }
        }
        else if (pixels instanceof short[])
        {
            final short[] shortPixels = (short[]) pixels;
            nPixels = shortPixels.length / width;
            if ((nPixels * width) != shortPixels.length)
                throw new InvalidImageException("can't flip a partial row");
            for (int i = 0; i < nPixels; i++)
            {
                // swap this line of pixels
                final int offset = i * width;
                for (int j = 0; j < width / 2; j++)
                {
                    short savedShort = shortPixels[offset + width - j - 1];
                    shortPixels[offset + width - j - 1] = shortPixels[offset + j];
                    shortPixels[offset + j] = savedShort;
                }
            }
        }
        else if (pixels instanceof int[])
        {
            final int[] intPixels = (int[]) pixels;
            nPixels = intPixels.length / width;
            if ((nPixels * width) != intPixels.length)
                throw new InvalidImageException("can't flip a partial row");
            for (int i = 0; i < nPixels; i++)
            {
                // swap this line of pixels
                final int offset = i * width;
                for (int j = 0; j < width / 2; j++)
                {
                    int savedInt = intPixels[offset + width - j - 1];
                    intPixels[offset + width - j - 1] = intPixels[offset + j];
                    intPixels[offset + j] = savedInt;
                }
            }
        }
        else if (pixels instanceof long[])
        {
            final long[] longPixels = (long[]) pixels;
            nPixels = longPixels.length / width;
            if ((nPixels * width) != longPixels.length)
                throw new InvalidImageException("can't flip a partial row");
            for (int i = 0; i < nPixels; i++)
            {
                // swap this line of pixels
                final int offset = i * width;
                for (int j = 0; j < width / 2; j++)
                {
                    long savedLong = longPixels[offset + width - j - 1];
                    longPixels[offset + width - j - 1] = longPixels[offset + j];
                    longPixels[offset + j] = savedLong;
                }
            }
        }
        else if (pixels instanceof float[])
        {
            if (this == FLOAT)
            {
                final float[] floatPixels = (float[]) pixels;
                nPixels = floatPixels.length / width;
                if ((nPixels * width) != floatPixels.length)
                    throw new InvalidImageException("can't flip a partial row");
                for (int i = 0; i < nPixels; i++)
                {
                    // swap this line of pixels
                    final int offset = i * width;
                    for (int j = 0; j < width / 2; j++)
                    {
                        float savedFloat = floatPixels[offset + width - j - 1];
                        floatPixels[offset + width - j - 1] = floatPixels[offset + j];
                        floatPixels[offset + j] = savedFloat;
                    }
                }
            }
            else // complex
            {
                if (this != COMPLEX)
                    throw new InvalidImageException("cannot flip images of type " + this.toString());
                final float[] floatPixels = (float[]) pixels;
                nPixels = floatPixels.length / width / 2;
                if ((nPixels * width * 2) != floatPixels.length)
                    throw new InvalidImageException("can't flip a partial row");
                for (int i = 0; i < nPixels; i++)
                {
                    // swap this line of pixels
                    final int offset = i * width * 2;
                    // Real and imaginary parts are swapped together, so each pixel moves as a
                    // pair.
                    for (int j = 0; j < width / 2; j++)
                    {
                        float savedFloat = floatPixels[offset + (2 * (width - j - 1))];
                        floatPixels[offset + (2 * (width - j - 1))] = floatPixels[offset + (2 * j)];
                        floatPixels[offset + (2 * j)] = savedFloat;

                        float savedFloatI = floatPixels[offset + (2 * (width - j - 1)) + 1];
                        floatPixels[offset + (2 * (width - j - 1) + 1)] = floatPixels[offset + (2 * j) + 1];
                        floatPixels[offset + (2 * j) + 1] = savedFloatI;
                    }
                }
            }
        }
        else if (pixels instanceof double[])
        {
            if (this == DOUBLE)
            {
                final double[] doublePixels = (double[]) pixels;
                nPixels = doublePixels.length / width;
                if ((nPixels * width) != doublePixels.length)
                    throw new InvalidImageException("can't flip a partial row");
                for (int i = 0; i < nPixels; i++)
                {
                    // swap this line of pixels
                    final int offset = i * width;
                    for (int j = 0; j < width / 2; j++)
                    {
                        double savedDouble = doublePixels[offset + width - j - 1];
                        doublePixels[offset + width - j - 1] = doublePixels[offset + j];
                        doublePixels[offset + j] = savedDouble;
                    }
                }
            }
            else // complex
            {
                if (this != DOUBLECOMPLEX)
                    throw new InvalidImageException("cannot flip images of type " + this.toString());
                final double[] doublePixels = (double[]) pixels;
                nPixels = doublePixels.length / width / 2;
                if ((nPixels * width * 2) != doublePixels.length)
                    throw new InvalidImageException("can't flip a partial row");
                for (int i = 0; i < nPixels; i++)
                {
                    // swap this line of pixels
                    final int offset = i * width * 2;
                    for (int j = 0; j < width / 2; j++)
                    {
                        double savedDouble = doublePixels[offset + (2 * (width - j - 1))];
                        doublePixels[offset + (2 * (width - j - 1))] = doublePixels[offset + (2 * j)];
                        doublePixels[offset + (2 * j)] = savedDouble;

                        double savedDoubleI = doublePixels[offset + (2 * (width - j - 1)) + 1];
                        doublePixels[offset + (2 * (width - j - 1) + 1)] = doublePixels[offset + (2 * j) + 1];
                        doublePixels[offset + (2 * j) + 1] = savedDoubleI;
                    }
                }
            }
        }
        else
            throw new InvalidImageException("cannot flip images of type " + this.toString());
    }


    /**
     * Transpose an array of pixels, one slice at a time.
     *
     * @param pixels the array of pixels to transpose.
     * @param width  the width of the image in pixels.
     * @param height the height of the image in pixels.
     * @throws InvalidImageException if the array does not hold a whole number of slices, or the type is not
     *                               supported.
     */
    public void transpose(final Object pixels,
                          final int width,
                          final int height)
            throws InvalidImageException
    {
        final int nPixels = width * height;
        int nSlices;

        if (pixels instanceof BitSet)
        {
            // transpose one slice at a time
            final BitSet bitPixels = (BitSet) pixels;
            nSlices = bitPixels.size() / nPixels;
            if ((nPixels * nSlices) != bitPixels.size())
                throw new InvalidImageException("can't transpose a partial slice");
            // One temporary slice is reused for every slice. Every one of its nPixels entries is
            // rewritten before it is copied back.
            final BitSet tempSlice = new BitSet(nPixels);
            for (int slice = 0; slice < nSlices; slice++)
            {
                final int slicOffset = slice * nPixels;
                for (int y = 0; y < height; y++)
                    for (int x = 0; x < width; x++)
                    {
                        // Transposition maps (x, y) to new index x * height + y, giving an image
                        // height wide and width high. For a 3 x 2 image, source (2, 0) at index 2
                        // moves to index 4. The whole slice is built in tempSlice because writing
                        // in place would overwrite pixels not yet read.
                        tempSlice.set((x * height) + y,
                                      bitPixels.get(slicOffset + (y * width) + x));
                    }
                for (int j = 0; j < nPixels; j++)
                    bitPixels.set(slicOffset + j, tempSlice.get(j));
            }
        }
        else if (pixels instanceof byte[])
        {
            final int elementsPerPixel;
            if ((this == BYTE) || (this == UBYTE))
                elementsPerPixel = 1;
            else if ((this == RGB_INTERLACED) || (this == COLOURPACKED))
                elementsPerPixel = this.getArrayElementsPerPixel();
            else if (this == RGB_BY_PLANE)
            {
                elementsPerPixel = 1;
                final byte[] bytePixels = (byte[]) pixels;
                final int planeSize = bytePixels.length / 3;
                nSlices = planeSize / nPixels;
                if ((nPixels * nSlices * 3) != bytePixels.length)
                    throw new InvalidImageException("can't transpose a partial slice");
                // tempSlice holds three planes of nPixels each. The source planes are planeSize
                // long and cover all slices.
                final byte[] tempSlice = new byte[nPixels * 3];
                for (int slice = 0; slice < nSlices; slice++)
                {
                    // This offset is within each plane, not the whole array. Plane k of this slice
                    // starts at slicOffset + k * planeSize.
                    final int slicOffset = slice * nPixels;
                    for (int y = 0; y < height; y++)
                        for (int x = 0; x < width; x++)
                            for (int k = 0; k < 3; k++)
                                tempSlice[(x * height) + y + (k * nPixels)] = bytePixels[slicOffset + (y * width) + x + (k * planeSize)];
                    // Each of the three transposed planes is copied back to its own plane.
                    for (int k = 0; k < 3; k++)
                        System.arraycopy(tempSlice, k * nPixels, bytePixels, slicOffset + (k * planeSize),
                                         tempSlice.length / 3);
                }
                return;
            }
            else
                throw new InvalidImageException("cannot transpose images of type " + this.toString());

            final byte[] bytePixels = (byte[]) pixels;
            nSlices = bytePixels.length / elementsPerPixel / nPixels;
            if ((nPixels * nSlices * elementsPerPixel) != bytePixels.length)
                throw new InvalidImageException("can't transpose a partial slice");
            final byte[] tempSlice = new byte[nPixels * elementsPerPixel];
            for (int slice = 0; slice < nSlices; slice++)
            {
                final int slicOffset = slice * nPixels * elementsPerPixel;
                // x runs outermost here but the mapping is the same as in the other branches. All
                // elementsPerPixel bytes of a pixel move together.
                for (int x = 0; x < width; x++)
                    for (int y = 0; y < height; y++)
                        for (int k = 0; k < elementsPerPixel; k++)
                            tempSlice[((x * height) + y) * elementsPerPixel + k] = bytePixels[slicOffset + ((y * width) + x) * elementsPerPixel + k];
                System.arraycopy(tempSlice, 0, bytePixels, slicOffset, tempSlice.length);
            }
        }
        else if (pixels instanceof short[])
        {
            final short[] shortPixels = (short[]) pixels;
            nSlices = shortPixels.length / nPixels;
            if ((nPixels * nSlices) != shortPixels.length)
                throw new InvalidImageException("can't transpose a partial slice");
            final short[] tempSlice = new short[nPixels];
            for (int slice = 0; slice < nSlices; slice++)
            {
                final int slicOffset = slice * nPixels;
                for (int y = 0; y < height; y++)
                    for (int x = 0; x < width; x++)
                        tempSlice[(x * height) + y] = shortPixels[slicOffset + (y * width) + x];
                System.arraycopy(tempSlice, 0, shortPixels, slicOffset, tempSlice.length);
            }
        }
        else if (pixels instanceof int[])
        {
            final int[] intPixels = (int[]) pixels;
            nSlices = intPixels.length / nPixels;
            if ((nPixels * nSlices) != intPixels.length)
                throw new InvalidImageException("can't transpose a partial slice");
            final int[] tempSlice = new int[nPixels];
            for (int slice = 0; slice < nSlices; slice++)
            {
                final int slicOffset = slice * nPixels;
                for (int y = 0; y < height; y++)
                    for (int x = 0; x < width; x++)
                        tempSlice[(x * height) + y] = intPixels[slicOffset + (y * width) + x];
                System.arraycopy(tempSlice, 0, intPixels, slicOffset, tempSlice.length);
            }
        }
        else if (pixels instanceof long[])
        {
            final long[] longPixels = (long[]) pixels;
            nSlices = longPixels.length / nPixels;
            if ((nPixels * nSlices) != longPixels.length)
                throw new InvalidImageException("can't transpose a partial slice");
            final long[] tempSlice = new long[nPixels];
            for (int slice = 0; slice < nSlices; slice++)
            {
                final int slicOffset = slice * nPixels;
                for (int y = 0; y < height; y++)
                    for (int x = 0; x < width; x++)
                        tempSlice[(x * height) + y] = longPixels[slicOffset + (y * width) + x];
                System.arraycopy(tempSlice, 0, longPixels, slicOffset, tempSlice.length);
            }
        }
        else if (pixels instanceof float[])
        {
            if (this == FLOAT)
            {
                final float[] floatPixels = (float[]) pixels;
                nSlices = floatPixels.length / nPixels;
                if ((nPixels * nSlices) != floatPixels.length)
                    throw new InvalidImageException("can't transpose a partial slice");
                final float[] tempSlice = new float[nPixels];
                for (int slice = 0; slice < nSlices; slice++)
                {
                    final int slicOffset = slice * nPixels;
                    for (int y = 0; y < height; y++)
                        for (int x = 0; x < width; x++)
                            tempSlice[(x * height) + y] = floatPixels[slicOffset + (y * width) + x];
                    System.arraycopy(tempSlice, 0, floatPixels, slicOffset, tempSlice.length);
                }
            }
            else // complex
            {
                if (this != COMPLEX)
                    throw new InvalidImageException("cannot transpose images of type " + this.toString());
                final float[] floatPixels = (float[]) pixels;
                nSlices = floatPixels.length / nPixels / 2;
                if ((nPixels * nSlices * 2) != floatPixels.length)
                    throw new InvalidImageException("can't transpose a partial slice");
                final float[] tempSlice = new float[nPixels * 2];
                for (int slice = 0; slice < nSlices; slice++)
                {
                    final int slicOffset = slice * nPixels * 2;
                    for (int y = 0; y < height; y++)
                        for (int x = 0; x < width; x++)
                        {
                            tempSlice[((x * height) + y) * 2] = floatPixels[slicOffset + (((y * width) + x) * 2)];
                            tempSlice[(((x * height) + y) * 2) + 1] = floatPixels[slicOffset + (((y * width) + x) * 2) + 1];
                        }
                    System.arraycopy(tempSlice, 0, floatPixels, slicOffset, tempSlice.length);
                }
            }
        }
        else if (pixels instanceof double[])
        {
            if (this == DOUBLE)
            {
                final double[] doublePixels = (double[]) pixels;
                nSlices = doublePixels.length / nPixels;
                if ((nPixels * nSlices) != doublePixels.length)
                    throw new InvalidImageException("can't transpose a partial slice");
                final double[] tempSlice = new double[nPixels];
                for (int slice = 0; slice < nSlices; slice++)
                {
                    final int slicOffset = slice * nPixels;
                    for (int y = 0; y < height; y++)
                        for (int x = 0; x < width; x++)
                            tempSlice[(x * height) + y] = doublePixels[slicOffset + (y * width) + x];
                    System.arraycopy(tempSlice, 0, doublePixels, slicOffset, tempSlice.length);
                }
            }
            else // complex
            {
                if (this != DOUBLECOMPLEX)
                    throw new InvalidImageException("cannot transpose images of type " + this.toString());
                final double[] doublePixels = (double[]) pixels;
                nSlices = doublePixels.length / nPixels / 2;
                if ((nPixels * nSlices * 2) != doublePixels.length)
                    throw new InvalidImageException("can't transpose a partial slice");
                final double[] tempSlice = new double[nPixels * 2];
                for (int slice = 0; slice < nSlices; slice++)
                {
                    final int slicOffset = slice * nPixels * 2;
                    for (int y = 0; y < height; y++)
                        for (int x = 0; x < width; x++)
                        {
                            tempSlice[((x * height) + y) * 2] = doublePixels[slicOffset + (((y * width) + x) * 2)];
                            tempSlice[(((x * height) + y) * 2) + 1] = doublePixels[slicOffset + (((y * width) + x) * 2) + 1];
                        }
                    System.arraycopy(tempSlice, 0, doublePixels, slicOffset, tempSlice.length);
                }
            }
        }
        else
            throw new InvalidImageException("cannot transpose images of type " + this.toString() +
                                                    " (primitive type=" + pixels.getClass() + ")");
    }


    /**
     * Rotate an array of pixels in a specified sense.
     *
     * @param pixels the array of pixels to rotate.
     * @param angle  the angle to rotate by.
     * @param width  the width of the image in pixels.
     * @param height the height of the image in pixels.
     * @throws InvalidImageException if the array does not hold a whole number of slices, or the type is not
     *                               supported.
     */
    public void rotate(final Object pixels,
                       final RotationAngle angle,
                       final int width,
                       final int height)
            throws InvalidImageException
    {
        // every rotation starts with one quarter turn; further quarter turns follow for larger angles
        rotate90(pixels, width, height);

        // Every angle starts with one quarter turn. Later turns pass height and width swapped,
        // because after each turn the image is as wide as it was high. After PLUS_90 or MINUS_90,
        // callers must treat the slices as height wide and width high.
        switch (angle)
        {
            case PLUS_90:
                break;

            case MINUS_90:
                // Three quarter turns in total make minus 90. The dimensions alternate between the
                // two calls.
                rotate90(pixels, height, width);
                rotate90(pixels, width, height);
                break;

            case PLUS_180:
                // Two quarter turns in total make 180, and the dimensions end as they started.
                rotate90(pixels, height, width);
                break;

            default:
                // This is reached only after the first quarter turn, so the pixels are already
                // changed when this throws.
                throw new InternalError("unimplemented rotation: " + angle);
        }
    }

    /**
     * Internal method to rotate an array of pixels by 90 degrees, one slice at a time.
     *
     * @param pixels the array of pixels to rotate.
     * @param width  the width of the image in pixels.
     * @param height the height of the image in pixels.
     * @throws InvalidImageException if the array does not hold a whole number of slices, or the type is not
     *                               supported.
     */
    private void rotate90(final Object pixels,
                          final int width,
                          final int height)
            throws InvalidImageException
    {
        final int nPixels = width * height;
        int nSlices;

        if (pixels instanceof BitSet)
        {
            // rotate one slice at a time
            final BitSet bitPixels = (BitSet) pixels;
            nSlices = bitPixels.size() / nPixels;
            if ((nPixels * nSlices) != bitPixels.size())
                throw new InvalidImageException("can't rotate a partial slice");
            final BitSet tempSlice = new BitSet(nPixels);
            for (int slice = 0; slice < nSlices; slice++)
            {
                final int slicOffset = slice * nPixels;
                for (int y = 0; y < height; y++)
                    for (int x = 0; x < width; x++)
                    {
                        // A quarter turn maps (x, y) to new index x * height + (height - 1 - y).
                        // The result is height pixels wide and width pixels high. For a 3 x 2
                        // image, the top-left pixel (0, 0) goes to index 1, the top-right corner
                        // of the 2-wide result, and (0, 1) goes to index 0.
                        tempSlice.set((x * height) + (height - y - 1),
                                      bitPixels.get(slicOffset + (y * width) + x));
                    }
                for (int j = 0; j < nPixels; j++)
                    bitPixels.set(slicOffset + j, tempSlice.get(j));
            }
        }
        else if (pixels instanceof byte[])
        {
            final int elementsPerPixel;
            if ((this == BYTE) || (this == UBYTE))
                elementsPerPixel = 1;
            else if ((this == PixelDataType.RGB_INTERLACED) || (this == PixelDataType.COLOURPACKED))
                elementsPerPixel = this.getArrayElementsPerPixel();
            else if (this == PixelDataType.RGB_BY_PLANE)
            {
                elementsPerPixel = 1;
                final byte[] bytePixels = (byte[]) pixels;
                final int planeSize = bytePixels.length / 3;
                nSlices = planeSize / nPixels;
                if ((nPixels * nSlices * 3) != bytePixels.length)
                    throw new InvalidImageException("can't rotate a partial slice");
                final byte[] tempSlice = new byte[nPixels * 3];
                for (int slice = 0; slice < nSlices; slice++)
                {
                    // As in transpose, the offset is within each plane, and plane k of the slice
                    // lies at slicOffset + k * planeSize.
                    final int slicOffset = slice * nPixels;
                    for (int y = 0; y < height; y++)
                        for (int x = 0; x < width; x++)
                            for (int k = 0; k < 3; k++)
                                tempSlice[(x * height) + (height - y - 1) + (k * nPixels)] = bytePixels[slicOffset + (y * width) + x + (k * planeSize)];
                    for (int k = 0; k < 3; k++)
                        System.arraycopy(tempSlice, k * nPixels, bytePixels, slicOffset + (k * planeSize),
                                         tempSlice.length / 3);
                }
                return;
            }
            else
                throw new InvalidImageException("cannot rotate images of type " + this.toString());

            final byte[] bytePixels = (byte[]) pixels;
            nSlices = bytePixels.length / elementsPerPixel / nPixels;
            if ((nPixels * nSlices * elementsPerPixel) != bytePixels.length)
                throw new InvalidImageException("can't rotate a partial slice");
            final byte tempSlice[] = new byte[nPixels * elementsPerPixel];
            for (int slice = 0; slice < nSlices; slice++)
            {
                final int slicOffset = slice * nPixels * elementsPerPixel;
                for (int y = 0; y < height; y++)
                    for (int x = 0; x < width; x++)
                        for (int k = 0; k < elementsPerPixel; k++)
                            tempSlice[((x * height) + (height - y - 1)) * elementsPerPixel + k] = bytePixels[slicOffset + ((y * width) + x) * elementsPerPixel + k];
                System.arraycopy(tempSlice, 0, bytePixels, slicOffset, tempSlice.length);
            }
        }
        else if (pixels instanceof short[])
        {
            final short[] shortPixels = (short[]) pixels;
            nSlices = shortPixels.length / nPixels;
            if ((nPixels * nSlices) != shortPixels.length)
                throw new InvalidImageException("can't rotate a partial slice");
            final short tempSlice[] = new short[nPixels];
            for (int slice = 0; slice < nSlices; slice++)
            {
                final int slicOffset = slice * nPixels;
                for (int y = 0; y < height; y++)
                    for (int x = 0; x < width; x++)
                        tempSlice[(x * height) + (height - y - 1)] = shortPixels[slicOffset + (y * width) + x];
                System.arraycopy(tempSlice, 0, shortPixels, slicOffset, tempSlice.length);
            }
        }
        else if (pixels instanceof int[])
        {
            final int[] intPixels = (int[]) pixels;
            nSlices = intPixels.length / nPixels;
            if ((nPixels * nSlices) != intPixels.length)
                throw new InvalidImageException("can't rotate a partial slice");
            final int[] tempSlice = new int[nPixels];
            for (int slice = 0; slice < nSlices; slice++)
            {
                final int slicOffset = slice * nPixels;
                for (int y = 0; y < height; y++)
                    for (int x = 0; x < width; x++)
                        tempSlice[(x * height) + (height - y - 1)] = intPixels[slicOffset + (y * width) + x];
                System.arraycopy(tempSlice, 0, intPixels, slicOffset, tempSlice.length);
            }
        }
        else if (pixels instanceof long[])
        {
            final long[] longPixels = (long[]) pixels;
            nSlices = longPixels.length / nPixels;
            if ((nPixels * nSlices) != longPixels.length)
                throw new InvalidImageException("can't rotate a partial slice");
            final long[] tempSlice = new long[nPixels];
            for (int slice = 0; slice < nSlices; slice++)
            {
                final int slicOffset = slice * nPixels;
                for (int y = 0; y < height; y++)
                    for (int x = 0; x < width; x++)
                        tempSlice[(x * height) + (height - y - 1)] = longPixels[slicOffset + (y * width) + x];
                System.arraycopy(tempSlice, 0, longPixels, slicOffset, tempSlice.length);
            }
        }
        else if (pixels instanceof float[])
        {
            if (this == FLOAT)
            {
                final float[] floatPixels = (float[]) pixels;
                nSlices = floatPixels.length / nPixels;
                if ((nPixels * nSlices) != floatPixels.length)
                    throw new InvalidImageException("can't rotate a partial slice");
                final float[] tempSlice = new float[nPixels];
                for (int slice = 0; slice < nSlices; slice++)
                {
                    final int slicOffset = slice * nPixels;
                    for (int y = 0; y < height; y++)
                        for (int x = 0; x < width; x++)
                            tempSlice[(x * height) + (height - y - 1)] = floatPixels[slicOffset + (y * width) + x];
                    System.arraycopy(tempSlice, 0, floatPixels, slicOffset, tempSlice.length);
                }
            }
            else // complex
            {
                if (this != COMPLEX)
                    throw new InvalidImageException("cannot rotate images of type " + this.toString());
                final float[] floatPixels = (float[]) pixels;
                nSlices = floatPixels.length / nPixels / 2;
                if ((nPixels * nSlices * 2) != floatPixels.length)
                    throw new InvalidImageException("can't rotate a partial slice");
                final float tempSlice[] = new float[nPixels * 2];
                for (int slice = 0; slice < nSlices; slice++)
                {
                    final int slicOffset = slice * nPixels * 2;
                    for (int y = 0; y < height; y++)
                        for (int x = 0; x < width; x++)
                        {
                            tempSlice[((x * height) + (height - y - 1)) * 2] = floatPixels[slicOffset + (((y * width) + x) * 2)];
                            tempSlice[(((x * height) + (height - y - 1)) * 2) + 1] = floatPixels[slicOffset + (((y * width) + x) * 2) + 1];
                        }
                    System.arraycopy(tempSlice, 0, floatPixels, slicOffset, tempSlice.length);
                }
            }
        }
        else if (pixels instanceof double[])
        {
            if (this == DOUBLE)
            {
                final double[] doublePixels = (double[]) pixels;
                nSlices = doublePixels.length / nPixels;
                if ((nPixels * nSlices) != doublePixels.length)
                    throw new InvalidImageException("can't rotate a partial slice");
                final double[] tempSlice = new double[nPixels];
                for (int slice = 0; slice < nSlices; slice++)
                {
                    final int slicOffset = slice * nPixels;
                    for (int y = 0; y < height; y++)
                        for (int x = 0; x < width; x++)
                            tempSlice[(x * height) + (height - y - 1)] = doublePixels[slicOffset + (y * width) + x];
                    System.arraycopy(tempSlice, 0, doublePixels, slicOffset, tempSlice.length);
                }
            }
            else // complex
            {
                if (this != DOUBLECOMPLEX)
                    throw new InvalidImageException("cannot rotate images of type " + this.toString());
                final double[] doublePixels = (double[]) pixels;
                nSlices = doublePixels.length / nPixels / 2;
                if ((nPixels * nSlices * 2) != doublePixels.length)
                    throw new InvalidImageException("can't rotate a partial slice");
                final double tempSlice[] = new double[nPixels * 2];
                for (int slice = 0; slice < nSlices; slice++)
                {
                    final int slicOffset = slice * nPixels * 2;
                    for (int y = 0; y < height; y++)
                        for (int x = 0; x < width; x++)
                        {
                            tempSlice[((x * height) + (height - y - 1)) * 2] = doublePixels[slicOffset + (((y * width) + x) * 2)];
                            tempSlice[(((x * height) + (height - y - 1)) * 2) + 1] = doublePixels[slicOffset + (((y * width) + x) * 2) + 1];
                        }
                    System.arraycopy(tempSlice, 0, doublePixels, slicOffset, tempSlice.length);
                }
            }
        }
        else
            throw new InvalidImageException("cannot rotate images of type " + this.toString() +
                                                    " (primitive type=" + pixels.getClass() + ")");
    }

    /**
     * Resample pixels by delegating to the PixArray class for this data type.
     *
     * @param factor      the resampling factor.
     * @param originalPix pixel values to be resampled.
     * @param transPix    a second pixel array passed on to the resampling.
     * @param interp      the interpolation type to use.
     * @param type        the sub-sampling type.
     * @param exactRatio  if true, the factor is recomputed from the rounded output length (passed on to the resampling of the PixArray class).
     * @return the resampled pixels.
     * @throws InvalidImageException if resampling is not implemented for this pixel type.
     */
    Object resample(double factor,
                    Object originalPix,
                    Object transPix,
                    InterpolationType interp,
                    SubSampleType type,
                    boolean exactRatio)
            throws InvalidImageException
    {
        // The work is passed to the static resample of the PixArray class for this type. Types
        // without one throw InvalidImageException.
        switch (this)
        {
            case RGB_INTERLACED:
                return RGBInterlacedPixArray.resample(factor, originalPix, transPix, interp, type, exactRatio);
            case RGB_BY_PLANE:
                return RGBByPlanePixArray.resample(factor, originalPix, transPix, interp, type, exactRatio);
            case COLOURPACKED:
                return ColourPackedPixArray.resample(factor, originalPix, transPix, interp, type, exactRatio);
            case FLOAT:
                return FloatPixArray.resample(factor, originalPix, transPix, interp, type, exactRatio);
            case DOUBLE:
                return DoublePixArray.resample(factor, originalPix, transPix, interp, type, exactRatio);
            case BINARY:
                return BinaryPixArray.resample(factor, originalPix, transPix, interp, type, exactRatio);
            case BYTE:
                return BytePixArray.resample(factor, originalPix, transPix, interp, type, exactRatio);
            case UBYTE:
                return UBytePixArray.resample(factor, originalPix, transPix, interp, type, exactRatio);
            case SHORT:
                return ShortPixArray.resample(factor, originalPix, transPix, interp, type, exactRatio);
            case USHORT:
                return UShortPixArray.resample(factor, originalPix, transPix, interp, type, exactRatio);
            case INT:
                return IntPixArray.resample(factor, originalPix, transPix, interp, type, exactRatio);
            case UINT:
                return UIntPixArray.resample(factor, originalPix, transPix, interp, type, exactRatio);
            case COMPLEX:
                return ComplexPixArray.resample(factor, originalPix, transPix, interp, type, exactRatio);
            case DOUBLECOMPLEX:
                return DoubleComplexPixArray.resample(factor, originalPix, transPix, interp, type, exactRatio);
            case LONG:
                return LongPixArray.resample(factor, originalPix, transPix, interp, type, exactRatio);
            default:
                throw new InvalidImageException("resampling of pixel type " + this.toString() + " is not implemented");
        }
    }


    /**
     * Main method for testing purposes only.
     *
     * @param args command line arguments (not used)
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void main(final String[] args)
    {
        for (PixelDataType vt : PixelDataType.values())
        {
            // UNDEFINED is skipped on both sides. As the receiver it reaches the default branch of
            // isNarrowerThan and throws.
            if (vt != UNDEFINED)
            {
                System.out.println("PixelDataType " + vt + " is narrower than:");
                List list = new LinkedList<>();
                for (PixelDataType vt1 : PixelDataType.values())
                {
                    if (vt1 != UNDEFINED && vt.isNarrowerThan(vt1))
                        list.add(vt1.name());
                }
                if (list.size() == 0)
                    System.out.println("  none");
                else
                    System.out.println("  " + String.join(" ", (String[]) list.toArray(new String[0])));
            }
        }

        // Ends the JVM with the normal exit status once the table is printed.
        System.exit(ExitStatus.NORMAL.getStatus());
    }
}
