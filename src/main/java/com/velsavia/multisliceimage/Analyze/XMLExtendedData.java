package com.velsavia.multisliceimage.Analyze;

import com.velsavia.io.Input;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;

/**
 * Class for holding XML metadata.
 */
public class XMLExtendedData extends ExtendedData
{
    /**
     * The ecode for XML metadata.
     */
    public static final int CODE = 24;
    private static final String XML_DESCR = "XML";

    /**
     * The XML data.
     */
    String data;
    /**
     * Private constructor.
     * @param esize  the size of the extension block (bytes).
     * @param data  the XML data.
     */
    private XMLExtendedData(final int esize,
                            final byte[] data)
    {
        // The ecode is always CODE (24).
        super(esize, CODE);
        // Decodes with the platform default charset. write re-encodes with the same default, so
        // the byte length stays esize-8 only when the bytes round-trip through that charset.
        this.data = new String(data);
    }

    /**
     * Constructor that reads the XML data from the RandomAccessFile.
     * @param raf the RandomAccessFile to read from.
     * @param esize  the size of the extension block (bytes).
     * @throws java.io.IOException if an error occurred reading from the file.
     */
    XMLExtendedData(final RandomAccessFile raf,
                    final int esize)
            throws IOException
    {
        // esize includes the 8 bytes of esize and ecode. For example, esize 100 leaves 92 bytes of
        // XML text.
        this(esize,
             Input.ByteArray(raf, esize - 8));
    }

    /**
     * Constructor that reads the XML data from the InputStream.
     * @param dis the InputStream to read from.
     * @param esize  the size of the extension block (bytes).
     */
    XMLExtendedData(final InputStream dis,
                    final int esize)
            throws IOException
    {
        this(esize,
             Input.ByteArray(dis, esize - 8));
    }

    /**
     * Writes this XML extension to the RandomAccessFile.
     * @param raf the RandomAccessFile.
     * @param order the byte order.
     * @throws java.io.IOException if an error occurred writing to the file.
     */
    void write(final RandomAccessFile raf,
                      final ByteOrder order)
    throws IOException
    {
        super.write(raf, order, false); // write esize & ecode
        // Encodes with the platform default charset, matching the decoding in the constructor.
        raf.write(this.data.getBytes());
    }

    /**
     * Writes this XML extension to the OutputStream.
     * @param os the OutputStream.
     * @param order the byte order.
     * @throws java.io.IOException if an error occurred writing to the file.
     */
    void write(final OutputStream os,
                      final ByteOrder order)
    throws IOException
    {
        super.write(os, order, false); // write esize & ecode
        os.write(this.data.getBytes());
    }

    /**
     * Clones this object.
     */
    public XMLExtendedData clone()
    {
        // No copy of data is needed, because a String is immutable and can be shared.
        return (XMLExtendedData)super.clone();
    }

    /**
     * Returns a textual representation of this XML extension data.
     * @return a String.
     */
    public String toString()
    {
        return this.toString(false);
    }

    String toString(final boolean mnemonicDecode)
    {
        String prefix = "";
        if (mnemonicDecode)
        {
            prefix = "<br>";
        }
        String eol = prefix + System.getProperty("line.separator");
        StringBuilder result = new StringBuilder();
        result.append(XML_DESCR + " " + super.toString() + eol);

        // With mnemonicDecode, the XML goes inside <pre> so its line breaks and indentation
        // survive in HTML.
        if (mnemonicDecode)
            result.append("<pre>");
        // Skips the payload when data is null, so toString never prints "null".
        if (this.data != null)
            result.append(mnemonicDecode ? escapeHtml(this.data) : this.data);
        if (mnemonicDecode)
            result.append("</pre>");

        return result.toString();
    }

    private static String escapeHtml(final String s)
    {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
