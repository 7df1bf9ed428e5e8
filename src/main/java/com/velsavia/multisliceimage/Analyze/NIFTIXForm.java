package com.velsavia.multisliceimage.Analyze;

import com.velsavia.io.Input;
import com.velsavia.io.Output;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;

/**
 * Defines the NIFTI-1 XForm codes
 */
public enum NIFTIXForm
{
    /** Arbitrary coordinates (Method 1). */
    UNKNOWN(0, "Unknown"),
    /** Scanner-based anatomical coordinates. */
    SCANNER_ANAT(1, "scanner-based anatomical coords."),
    /** coordinates aligned to another file's, or to anatomical truth. */
    ALIGNED_ANAT(2, "aligned anatomical coords."),
    /** Talariach anatomical coordinates. */
    TALAIRACH(3, "Talariach"),
    /** MNI_152 normalized anatomical coordinates. */
    MNI_152(4, "MNI_152");

    /**
     * Held as int although headers may store it as a short. The write methods narrow it.
     */
    private int code;
    private String description;

    NIFTIXForm(final int code, final String description)
    {
        this.code = code;
        this.description = description;
    }

    /**
     * Gets the appropriate <code>NIFTIXForm</code> enum type from the code.
     *
     * @param code the NIFTI-1 code.
     * @return the <code>NIFTIXForm</code>.
     */
    static NIFTIXForm getInstance(final short code)
    {
        // Widens to int so that both overloads share one lookup loop.
        return NIFTIXForm.getInstance((int)code);
    }

    /**
     * Gets the appropriate <code>NIFTIXForm</code> enum type from the code.
     *
     * @param code the NIFTI-1 code.
     * @return the <code>NIFTIXForm</code>.
     */
    static NIFTIXForm getInstance(final int code)
    {
        // Linear scan over values(). Codes must be unique because the first match wins.
        for (NIFTIXForm form : NIFTIXForm.values())
        {
            if (code == form.code)
                return form;
        }
        // Unrecognised codes map to UNKNOWN, which is also code 0. A header holding, say, 7 is
        // therefore written back as 0.
        return NIFTIXForm.UNKNOWN;
    }

    /**
     * Gets the appropriate <code>NIFTIXForm</code> enum type from the InputStream.
     *
     * @param is       the InputStream.
     * @param order     the byte order.
     * @param isShort whether the code is stored as a short (2 bytes).
     * @return the <code>NIFTIXForm</code>.
     */
    static NIFTIXForm getInstance (final InputStream is,
                                   final ByteOrder order,
                                   final boolean isShort)
            throws IOException
    {
        // isShort chooses a 2-byte or 4-byte read and must agree with the header layout, or later
        // fields are misaligned.
        if (isShort)
            return NIFTIXForm.getInstance(Input.Short(is, order));
        else
            return NIFTIXForm.getInstance(Input.Integer(is, order));
    }

    /**
     * Gets the appropriate <code>NIFTIXForm</code> enum type from the RandomAccessFile.
     *
     * @param raf       the RandomAccessFile.
     * @param order     the byte order.
     * @param isShort whether the code is stored as a short (2 bytes).
     * @return the <code>NIFTIXForm</code>.
     */
    static NIFTIXForm getInstance (final RandomAccessFile raf,
                                   final ByteOrder order,
                                   final boolean isShort)
           throws IOException
    {
        if (isShort)
            return NIFTIXForm.getInstance(Input.Short(raf, order));
        else
            return NIFTIXForm.getInstance(Input.Integer(raf, order));
    }

    /**
     * Writes this NIFTI-1 xform code to an OutputStream.
     *
     * @param os       the OutputStream.
     * @param order     the byte order.
     * @param isShort whether the Nifti code is stored as a short (2 bytes) or integer (4 bytes).
     * @return the number of bytes written.
     */
    long write(final OutputStream os,
                      final ByteOrder order,
                      final boolean isShort)
    throws IOException
    {
        // Narrowing to short is lossless because every code here is between 0 and 4.
        if (isShort)
            return Output.Short((short)(this.code), os, order);
        else
            return Output.Integer(this.code, os, order);
    }


    /**
     * Writes this NIFTI-1 xform code to a RandomAccessFile.
     *
     * @param raf       the RandomAccessFile.
     * @param order     the byte order.
     * @param isShort whether the Nifti code is stored as a short (2 bytes) or integer (4 bytes).
     * @return the number of bytes written.
     */
    long write(final RandomAccessFile raf,
                      final ByteOrder order,
                      final boolean isShort)
    throws IOException
    {
        // Same lossless narrowing as the stream version. The return value is 2 or 4 bytes.
        if (isShort)
            return Output.Short((short)(this.code), raf, order);
        else
            return Output.Integer(this.code, raf, order);
    }


    /**
     * Returns a String representation of this NIFTI-1 xform code.
     * @return the String
     */
    public String toString()
    {
        return this.description;
    }

    /**
     * Test method.
     */
    public static void main(String[] args)
    {
        System.out.println("Testing " + NIFTIXForm.class.getName());
        System.out.println(NIFTIXForm.class.getSimpleName() + " enumerated types are:");
        for (NIFTIXForm type : NIFTIXForm.values())
            System.out.println(type.name() + ": code=" + type.code + " " + type.toString());
        System.out.println(NIFTIXForm.class.getSimpleName() + ": PASSED");
    }
}
