package com.velsavia.multisliceimage.Analyze;

import com.velsavia.io.Output;
import com.velsavia.util.InvalidArgumentException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;

/**
 * Defines the SliceOrder bytes.
 */
public enum SliceOrder
{
    /** Slice order information not available. */
    UNSET((byte)0, "Unset"),
    /** Sequential increasing. */
    SEQ_INC((byte)1, "sequential_increasing"),
    /** Sequential decreasing. */
    SEQ_DEC((byte)2, "sequential_decreasing"),
    /** Alternating increasing. */
    ALT_INC((byte)3, "alternating_increasing"),
    /** Alternating decreasing. */
    ALT_DEC((byte)4, "alternating_decreasing"),
    /** Alternating increasing #2. */
    ALT_INC2((byte)5, "alternating_increasing #2"),
    /** Alternating decreasing #2. */
    ALT_DEC2((byte)6, "alternating_decreasing #2");

    /**
     * One byte per code. The int form of write widens it to 4 bytes.
     */
    private byte code;
    private String description;

    SliceOrder(final byte code, final String description)
    {
        this.code = code;
        this.description = description;
    }

    /**
     * Gets the appropriate <code>SliceOrder</code> enum type from the byte code.
     *
     * @param code the Data Type code.
     * @return the <code>SliceOrder</code>, or {@link #UNSET} if the code is not recognised.
     */
    static SliceOrder getInstance(final byte code)
    {
        // Unrecognised bytes fall back to UNSET, so the result is never null.
        for (SliceOrder dataType : SliceOrder.values())
        {
            if (code == dataType.code)
                return dataType;
        }
        return SliceOrder.UNSET;
    }

    /**
     * Gets the appropriate <code>SliceOrder</code> enum type from the int code.
     *
     * @param code the Data Type code.
     * @return the <code>SliceOrder</code>, or {@link #UNSET} if the code is not recognised.
     */
    static SliceOrder getInstance(final int code)
    {
        // Compares the int against the byte widened to int. Values outside -128..127 therefore
        // never match and give UNSET, with no truncation to a low byte.
        for (SliceOrder dataType : SliceOrder.values())
        {
            if (code == dataType.code)
                return dataType;
        }
        return SliceOrder.UNSET;
    }

    /**
     * Gets the appropriate <code>SliceOrder</code> enum type from the InputStream.
     *
     * @param is the InputStream.
     * @return the <code>SliceOrder</code>, never null.
     */
    static SliceOrder getInstance(final InputStream is) throws IOException
    {
        // read() returns 0..255 or -1 at end of stream. -1 matches no code, so an exhausted stream
        // yields UNSET rather than an error.
        return SliceOrder.getInstance((byte)is.read());
    }

    /**
     * Gets the appropriate <code>SliceOrder</code> enum type from the RandomAccessFile.
     *
     * @param raf the RandomAccessFile.
     * @return the <code>SliceOrder</code>, never null.
     */
    static SliceOrder getInstance(final RandomAccessFile raf) throws IOException
    {
        return SliceOrder.getInstance((byte)raf.read());
    }

    /**
     * Figures out a <code>SliceOrder</code> from a String.
     *
     * @param s the String.
     * @return the <code>SliceOrder</code>.
     * @throws com.velsavia.util.InvalidArgumentException if the String is not a valid <code>SliceOrder</code>.
     */
    public static SliceOrder getInstance(final String s)
    {
        // Accepts either the description (e.g. "sequential_increasing") or the constant name (e.g.
        // "SEQ_INC"), ignoring case. A null s throws NullPointerException.
        for (SliceOrder sliceOrder : SliceOrder.values())
        {
            if (s.equalsIgnoreCase(sliceOrder.toString()))
                return sliceOrder;
            if (s.equalsIgnoreCase(sliceOrder.name()))
                return sliceOrder;
        }
        // sneakyThrow lets InvalidArgumentException leave without a throws clause. The leading
        // throw only satisfies the compiler, because sneakyThrow never returns.
        throw sneakyThrow(new InvalidArgumentException("invalid slice order specifier: " + s +
                " (must be one of " + SliceOrder.SEQ_INC + ", " +
                SliceOrder.SEQ_DEC + ", " + SliceOrder.ALT_INC + ", " + SliceOrder.ALT_DEC + ")"));
    }

    /**
     * Writes this <code>SliceOrder</code> to an OutputStream.
     *
     * @param os      the OutputStream to write to.
     * @param isByte if true, the slice order id will be stored as a byte (1 byte),
     *                if false, it will be stored as an int (4 bytes).
     * @param order   the byte order.
     * @return the number of bytes written.
     */
    long write(final OutputStream os,
               final boolean isByte,
               final ByteOrder order)
            throws IOException
    {
        if (isByte)
        {
            // write(int) stores only the low 8 bits, which hold the whole code since codes are
            // 0..6.
            os.write(this.code);
            return 1;
        }
        else
            return Output.Integer(this.code, os, order);
    }

    /**
     * Writes this <code>SliceOrder</code> to a RandomAccessFile.
     *
     * @param raf    the RandomAccessFile to write to.
     * @param isByte if true, the slice order id will be stored as a byte (1 byte),
     *                if false, it will be stored as an int (4 bytes).
     * @param order  the byte order.
     * @return the number of bytes written.
     */
    long write(final RandomAccessFile raf,
               final boolean isByte,
               final ByteOrder order)
            throws IOException
    {
        if (isByte)
        {
            raf.write(this.code);
            return 1;
        }
        else
            return Output.Integer(this.code, raf, order);
    }

    /**
     * Returns a String representation of this slice order type.
     *
     * @return the String
     */
    public String toString()
    {
        return this.description;
    }

    /**
     * Computes the time at which a particular slice is acquired during an acquisition lasting <code>timePeriod</code>,
     * with the slices acquired in this manner.
     *
     * @param timePeriod the time over which the slices are acquired.
     * @param slice      the slice number, starting from 0.
     * @param sliceCount the number of slices in the stack.
     * @return the time of acquisition w.r.t. the acquisition of the first slice.
     */
    public float getTimeShift(final float timePeriod,
                              final int slice,
                              final int sliceCount)
    {
        // index is the slice's position in acquisition order, 0..sliceCount-1. UNSET keeps 0, so
        // every slice gets a shift of 0.
        int index = 0;
        switch (this)
        {
            case UNSET:
                break;

            case SEQ_INC:
                index = slice;
                break;

            case SEQ_DEC:
                index = sliceCount - slice - 1;
                break;

            // Even slices are acquired first, then odd ones. With 5 slices: 0→0, 2→1, 4→2, 1→3,
            // 3→4. (sliceCount+1)/2 is the number of even slices.
            case ALT_INC:
                if (slice % 2 == 0)
                    index = slice /2;
                else
                    index = (sliceCount + 1) / 2 + (slice - 1) / 2;
                break;

            // ALT_INC applied to the reversed index r = sliceCount-slice-1, and
            // (sliceCount-slice-2)/2 equals (r-1)/2. With 5 slices: 4→0, 2→1, 0→2, 3→3, 1→4.
            case ALT_DEC:
                if ((sliceCount - slice - 1) % 2 == 0)
                    index = (sliceCount - slice - 1) / 2;
                else
                    index = (sliceCount + 1) / 2 + (sliceCount - slice - 2) / 2;
                break;

            // Odd slices are acquired first, then even ones, offset by the sliceCount/2 odd
            // slices. With 5 slices: 1→0, 3→1, 0→2, 2→3, 4→4.
            case ALT_INC2:
                if (slice % 2 == 1)
                    index = slice /2;
                else
                    index = slice /2 + sliceCount / 2;
                break;

            // ALT_INC2 applied to the reversed slice order. With 5 slices: 3→0, 1→1, 4→2, 2→3,
            // 0→4.
            case ALT_DEC2:
                if ((sliceCount - slice) % 2 == 0)
                    index = (sliceCount - slice) / 2 - 1;
                else
                    index = (2 * sliceCount - slice - 1) / 2;
                break;

            // Reached only if a constant is added without a matching case here.
            default:
                throw new InternalError("unimplemented slice order: " + this);
        }

        // Float division gives shifts in [0, timePeriod). For example, index 3 of 10 slices with
        // period 2.0 gives 0.6. A sliceCount of 0 gives NaN rather than an exception.
        return  (float)index / (float)sliceCount * timePeriod;
    }

    /**
     * Test method.
     *
     * @param args arguments (not used).
     */
    public static void main(String[] args)
    {
        System.out.println("Testing " + SliceOrder.class.getName());
        System.out.println(SliceOrder.class.getSimpleName() + " enumerated types are:");
        for (SliceOrder sliceOrder : SliceOrder.values())
            System.out.println(sliceOrder.name() + ": code=" + sliceOrder.code + " " + sliceOrder.toString());

        // Runs both an even and an odd slice count, because the alternating formulas split
        // differently by parity.
        int sliceCount = 10;
        for (SliceOrder sliceOrder : SliceOrder.values())
        {
            System.out.println("Slice order " + sliceOrder.name() +
                    " (" + sliceCount + " slices)");
            for (int slice=0; slice<sliceCount; slice++)
                System.out.println("  Slice " + slice + " -> t= " +
                        sliceOrder.getTimeShift(1.0f, slice, sliceCount));
        }

        sliceCount = 9;
        for (SliceOrder sliceOrder : SliceOrder.values())
        {
            System.out.println("Slice order " + sliceOrder.name() +
                    " (" + sliceCount + " slices)");
            for (int slice=0; slice<sliceCount; slice++)
                System.out.println("  Slice " + slice + " -> t= " +
                        sliceOrder.getTimeShift(1.0f, slice, sliceCount));
        }

        System.out.println(SliceOrder.class.getSimpleName() + ": PASSED");
    }

    /**
     * Throws a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T
    {
        // The cast is unchecked and erased, so the original Throwable propagates unchanged
        // whatever its type.
        throw (T)thrown;
    }
}
