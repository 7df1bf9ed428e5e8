package com.velsavia.multisliceimage.Analyze;

import com.velsavia.image.PixelDataType;
import com.velsavia.io.Input;
import com.velsavia.io.Output;
import com.velsavia.platform.ExitStatus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.ByteOrder;
import java.util.EnumSet;

/**
 * The enumeration for Analyze storage (pixel) formats.
 * <p>
 * NIfTI formats are also defined.
 *
 */
public enum ANZPixFormat
{
    /**
     * Codes are the on-disk short values and must stay unique, because getInstance(short) returns
     * the first constant whose code matches. The constants from UNKNOWN through RGB form the core
     * Analyze set, so their order matters (see isAnalyze).
     */
    UNKNOWN((short)0, "UNKNOWN", "UNKNOWN", PixelDataType.UNDEFINED),
    BINARY((short)1, "Binary (1-bit)", "BINARY", PixelDataType.BINARY),
    UBYTE((short)2, "Unsigned Byte (8-bit)", "CHAR", PixelDataType.UBYTE),
    SHORT((short)4, "Signed Short (16-bit)", "SHORT", PixelDataType.SHORT),
    INT((short)8, "Signed Int (32-bit)", "INT", PixelDataType.INT),
    FLOAT((short)16, "Float (32-bit)", "FLOAT", PixelDataType.FLOAT),
    COMPLEX((short)32, "Complex (64-bits per pixel)", "COMPLEX", PixelDataType.COMPLEX),
    DOUBLE((short)64, "Double (64-bit)", "DOUBLE", PixelDataType.DOUBLE),
    RGB((short)128, "R,G,B (24-bit) by plane", "RGB", PixelDataType.RGB_BY_PLANE),
    /**
     * The NIfTI codes are multiples of 256, so none collides with a core code, which is 0 or a
     * power of two up to 128.
     */
    NIFTI_INT8((short)256, "Signed Byte (8-bit)", "INT8", PixelDataType.BYTE),
    NIFTI_UINT16((short)512, "Unsigned Short (16-bit)", "UINT16", PixelDataType.USHORT),
    NIFTI_UINT32((short)768, "Unsigned Int (32-bit)", "UINT32", PixelDataType.UINT),
    NIFTI_INT64((short)1024, "Signed Long (64-bit)", "INT64", PixelDataType.LONG),
    NIFTI_UINT64((short)1280, "Unsigned long (64-bit)", "UINT64", PixelDataType.ULONG),
    NIFTI_FLOAT128((short)1536, "Double Double (128-bit)", "FLOAT128", PixelDataType.DOUBLEDOUBLE),
    NIFTI_COMPLEX128((short)1792, "Double Complex (128-bit)", "COMPLEX128", PixelDataType.DOUBLECOMPLEX),
    NIFTI_COMPLEX256((short)2048, "Long Double Complex (256-bit)", "COMPLEX256", PixelDataType.DOUBLEDOUBLECOMPLEX);

    /**
     * These fields are set once in the constructor. The code is written to and read from the
     * header as a 2-byte value in the caller's byte order.
     */
    private short code;
    private String formatString;
    private String dataTypeString;
    private PixelDataType pixelDataType;

    /**
     * Private constructor.
     */
    private ANZPixFormat(short code, String formatString, String dataTypeString, PixelDataType pixelDataType)
    {
        this.code = code;
        this.formatString = formatString;
        this.dataTypeString = dataTypeString;
        this.pixelDataType = pixelDataType;
    }

    /**
     * Gets the pixel format corresponding to a given Analyze pixel format code.
     *
     * @param code the code for the pixel format.
     * @return the corresponding ANZPixFormat instance.
     * @throws ANZException for an illegal code.
     */
    static ANZPixFormat getInstance(short code) throws ANZException
    {
        // This is a linear scan over all constants. Code 0 yields UNKNOWN rather than an
        // exception, while any unlisted code, such as 3, throws.
        for (ANZPixFormat format : ANZPixFormat.values())
        {
            if (code == format.code)
                return format;
        }

        throw new ANZException("illegal Analyze pixel format code: " + code);
    }

    /**
     * Gets the pixel format given an Input Stream to read an Analyze header.
     *
     * @param stream    the Input Stream to read from.
     * @param byteOrder the byte order to use for reading multi-byte entities.
     * @return the corresponding ANZPixFormat instance.
     * @throws ANZException for an illegal code.
     */
    static ANZPixFormat getInstance(InputStream stream, ByteOrder byteOrder) throws ANZException, IOException
    {
        // The byte order must match the one the header was written with. Otherwise code 4, stored
        // little-endian as bytes 04 00, reads back big-endian as 1024, which is NIFTI_INT64.
        short code = Input.Short(stream, byteOrder);

        return ANZPixFormat.getInstance(code);
    }

    /**
     * Gets the pixel format given a RandomAccessFile to read an Analyze header.
     *
     * @param raFile    the RandomAccessFile to read from.
     * @param byteOrder the byte order to use for reading multi-byte entities.
     * @return the corresponding ANZPixFormat instance.
     * @throws ANZException for an illegal code.
     * @throws IOException  if there was a problem with the read.
     */
    static ANZPixFormat getInstance(RandomAccessFile raFile, ByteOrder byteOrder) throws ANZException, IOException
    {
        short code = Input.Short(raFile, byteOrder);
        return ANZPixFormat.getInstance(code);
    }

    /**
     * Writes the short code for a given ANZPixFormat instance to an OutputStream.
     *
     * @param out       the OutputStream to write to.
     * @param byteOrder the byte order to use when writing the code.
     * @return the number of bytes written to the OutputStream.
     * @throws IOException If there was a problem writing to the Output Stream.
     */
    long write(OutputStream out, ByteOrder byteOrder) throws IOException
    {
        return Output.Short(this.code, out, byteOrder);
    }

    /**
     * Writes the short code for a given ANZPixFormat instance to a RandomAccessFile.
     *
     * @param raFile    the RandomAccessFile to write to.
     * @param byteOrder the byte order to use when writing the code.
     * @return the number of bytes written to the File.
     * @throws IOException If there was a problem writing to the File.
     */
    long write(RandomAccessFile raFile, ByteOrder byteOrder) throws IOException
    {
        return Output.Short(this.code, raFile, byteOrder);
    }

    /**
     * Gets the data type string formatted as a byte array for this pixel format, info for the Analyze "data_type" header variable.
     */
    byte[] getDataTypeByteArray()
    {
        // The data_type field is 10 bytes. Shorter names are padded with zeros, and a 10-byte name
        // such as "COMPLEX256" fills the field with no terminating zero. Anything longer is cut at
        // 10 bytes.
        byte[] dataTypeBArray = new byte[10];

        byte[] typeNameBytes;

        try
        {
            // All names here are ASCII, so each character takes exactly one byte.
            typeNameBytes = this.dataTypeString.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException uee)
        {
            typeNameBytes = this.dataTypeString.getBytes();
        }

        // the number of characters we are going to copy is either the length of the name string,
        // or the number of bytes we are allowed to use, whichever is the least
        for (int i = 0; i < typeNameBytes.length && i < dataTypeBArray.length; i++)
            dataTypeBArray[i] = typeNameBytes[i];

        // now zero the remaining bytes
        for (int i = typeNameBytes.length; i < dataTypeBArray.length; i++)
            dataTypeBArray[i] = 0;

        return dataTypeBArray;
    }

    /**
     * Get the equivalent pixel data type for a given Analyze format.
     *
     * @return the equivalent pixel data type.
     */
    public PixelDataType getPixelDataType()
    {
        return this.pixelDataType;
    }

    /**
     * Gets the Analyze format corresponding to the given pixel data type.
     *
     * @param type the pixel data type to convert.
     * @return the Analyze Format.
     * @throws ANZException for a bad Analyze Format.
     */
    public static ANZPixFormat getInstance(PixelDataType type) throws ANZException
    {
        // Declaration order decides which constant is returned, and RGB_BY_PLANE maps straight to
        // RGB through this loop.
        for (ANZPixFormat format : ANZPixFormat.values())
        {
            if (type == format.pixelDataType)
                return format;
        }

        // Any other colour type falls back to RGB. A null type matches no constant and fails at
        // isColourType with a NullPointerException.
        if (type.isColourType())
            return RGB;
        else
            throw rethrow(new ANZException("no analyze pixel format corresponding to " + type.toString()));
    }

    // throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // T is inferred as RuntimeException at the call site, so the checked ANZException escapes
        // with no throws clause. The cast is unchecked and has no effect at run time, and callers
        // write "throw rethrow(...)" so the compiler sees the branch end.
        throw (T) thrown;
    }

    // EnumSet with only the analyze formats
    private static final EnumSet ANALYZE_SET = EnumSet.range(UNKNOWN, RGB);

    /**
     * Determines whether this Analyze format is a core Analyze format, rather than a NIFTI one.
     */
    public boolean isAnalyze()
    {
        // This relies on declaration order: EnumSet.range covers every constant from UNKNOWN to
        // RGB, so a new constant declared between them would count as core Analyze.
        return ANALYZE_SET.contains(this);
    }

    /**
     * Gets a description of this ANZPixFormat, suitable for a menu item or such.
     *
     * @return a description of this ANZPixFormat, suitable for a menu item or such.
     */
    @Override
    public String toString()
    {
        return formatString;
    }

    /**
     * Unit test for this enum.
     */
    public static void main(String[] args)
    {
        System.out.println("Testing " + ANZPixFormat.class.getName());

        // show the list of enum types
        System.out.println(ANZPixFormat.class.getSimpleName() + " enumerated types are:");
        for (ANZPixFormat x : ANZPixFormat.values())
            System.out.println(x.name() + ": code=" + x.code + " " + x.toString() +
                    ". Equivalent " + PixelDataType.class.getSimpleName() + " is " +
                    x.getPixelDataType() + (x.isAnalyze() ? " (core Analyze)" : "(NIFTI)"));

        // try to create a ANZPixFormat from every possible short value
        System.out.println("Getting " + ANZPixFormat.class.getSimpleName() + " from short codes:");
        // The loop stops short of Short.MAX_VALUE because with <= the short counter would wrap to
        // Short.MIN_VALUE and never end. As a result, 32767 itself is not tried.
        for (short s = Short.MIN_VALUE; s < Short.MAX_VALUE; s++)
        {
            try (ByteArrayOutputStream bos = new ByteArrayOutputStream(2);
                 DataOutputStream dos = new DataOutputStream(bos))
            {
                ANZPixFormat format = ANZPixFormat.getInstance(s);
                // The code is written and read back in the same byte order, so every legal code
                // should survive the round trip unchanged.
                format.write(dos, ByteOrder.LITTLE_ENDIAN);

                try (InputStream bis = new DataInputStream(new ByteArrayInputStream(bos.toByteArray())))
                {
                    ANZPixFormat sameFormat = ANZPixFormat.getInstance(bis, ByteOrder.LITTLE_ENDIAN);
                    System.out.println("Code " + s + " gives " + format.name() + " -> " + sameFormat.code +
                            " " + "(" + new String(sameFormat.getDataTypeByteArray()) + ")");

                    if (s != sameFormat.code)
                        System.err.println("FAILED: mismatch between codes.");
                }
            }
            catch (ANZException e)
            {
                // silently absorb
            }
            catch (IOException ioe)
            {
                System.err.println("FAILED: " + ioe.getMessage());
                System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
            }
        }

        // try to get each PixDataType as an ANZPixFormat
        System.out.println("Getting " + ANZPixFormat.class.getSimpleName() + " from " +
                PixelDataType.class.getSimpleName() + ":");
        for (PixelDataType pdt: PixelDataType.values())
        {
            try
            {
                ANZPixFormat format = ANZPixFormat.getInstance(pdt);
                System.out.println(pdt + " -> " + format);
            }
            catch (ANZException e)
            {
                System.out.println(pdt + " -> " + e.getMessage());
            }
        }

        System.out.println(ANZPixFormat.class.getSimpleName() + ": PASSED");
    }

}
