package com.velsavia.multisliceimage.Analyze;

import com.velsavia.io.Input;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;

/**
 * Class for holding XCEDE metadata.
 */
public class XCEDEExtendedData extends ExtendedData
{
    /**
     * The ecode for XCEDE metadata.
     */
    public static final int CODE = 8;
    /**
     * Prefix used by toString. The payload itself is never included in the text.
     */
    private static final String XCEDE_DESCR = "XCEDE metadata";

    /**
     * The XCEDE data.
     */
    byte[] data;
    /**
     * Private constructor.
     * @param esize  the size of the extension block (bytes).
     * @param data  the XCEDE data.
     */
    private XCEDEExtendedData(final int esize,
                              final byte[] data)
    {
        // The ecode is always CODE (8), whatever the caller read.
        super(esize, CODE);
        this.data = data;
    }

    /**
     * Constructor that reads the XCEDE data from the RandomAccessFile.
     * @param raf the RandomAccessFile to read from.
     * @param esize  the size of the extension block (bytes).
     * @throws java.io.IOException if an error occurred reading from the file.
     */
    XCEDEExtendedData(final RandomAccessFile raf,
                      final int esize)
            throws IOException
    {
        // esize covers the 8 bytes of esize and ecode as well as the payload. For example, esize
        // 32 leaves 24 data bytes.
        this(esize,
             Input.ByteArray(raf, esize - 8));
    }

    /**
     * Constructor that reads the XCEDE data from the InputStream.
     * @param dis the InputStream to read from.
     * @param esize  the size of the extension block (bytes).
     */
    XCEDEExtendedData(final InputStream dis,
                      final int esize)
            throws IOException
    {
        this(esize,
             Input.ByteArray(dis, esize - 8));
    }

    /**
     * Writes this XCEDE extension to the RandomAccessFile.
     * @param raf the RandomAccessFile.
     * @param order the byte order.
     * @throws java.io.IOException if an error occurred writing to the file.
     */
    void write(final RandomAccessFile raf,
                      final ByteOrder order)
    throws IOException
    {
        super.write(raf, order, false); // write esize & ecode
        // The payload is written unchanged after the header. Its length must stay esize-8 so that
        // the next extension starts where esize says.
        raf.write(this.data);
    }

    /**
     * Writes this XCEDE extension to the OutputStream.
     * @param os the OutputStream.
     * @param order the byte order.
     * @throws java.io.IOException if an error occurred writing to the file.
     */
    void write(final OutputStream os,
                      final ByteOrder order)
    throws IOException
    {
        super.write(os, order, false); // write esize & ecode
        os.write(this.data);
    }

    /**
     * Clones this object.
     */
    public XCEDEExtendedData clone()
    {
        XCEDEExtendedData result = (XCEDEExtendedData)super.clone();
        // Copies the array so the clone and the original never share payload bytes.
        result.data = this.data.clone();
        return result;
    }

    /**
     * Returns a textual representation of this XCEDE extension data.
     * @return a String.
     */
    public String toString()
    {
        return this.toString(false);
    }

    /**
     * mnemonicDecode adds "<br>" before each line separator for HTML display.
     */
    String toString(final boolean mnemonicDecode)
    {
        String prefix = "";
        if (mnemonicDecode)
        {
            prefix = "<br>";
        }
        String eol = prefix + System.getProperty("line.separator");
        StringBuilder result = new StringBuilder();
        result.append(XCEDE_DESCR + " " + super.toString() + eol);

        return result.toString();
    }
}
