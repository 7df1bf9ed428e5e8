package com.velsavia.dicom.association;

import com.velsavia.dicom.DicomDataException;
import com.velsavia.dicom.DicomDebug;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The PDU Header.
 */
class PduHeader
{
    /** The PDU Type field. */
    final PduType type;
    /** The PDU Length field. */
    final int length;

    /**
     * Reads a PDU Header from an input stream.
     *
     * @param stream
     *         the stream to read from.
     * @throws com.velsavia.dicom.DicomDataException
     *         if the PDU Header could not be read.
     */
    PduHeader(InputStream stream)
            throws DicomDataException
    {
        DataInputStream input = new DataInputStream(stream);
        try
        {
            int b = input.read(); // read the PDU Type field
            if (b == -1)
            {
                throw new IOException("End-of-Input");
            }
            this.type = PduType.fromCode((byte)(b & 0xff));
            input.read(); // skip the reserved byte
            this.length = input.readInt(); // read the length field
            if (DicomDebug.servicesDebug)
                DicomDebug.printDebug("DUL", "read PDU Header: type: " + this.type.toString() + " length: " + this.length);
        }
        catch (IOException e)
        {
            if (DicomDebug.servicesDebug)
                DicomDebug.printDebug("DUL", e.getMessage() + " while reading PDU Header");
            throw new DicomDataException(e.getMessage() + " while reading PDU Header");
        }
    }

    public String toString()
    {
        return "PDUHeader " + this.type.toString();
    }
}
