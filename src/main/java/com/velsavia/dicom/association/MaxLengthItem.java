package com.velsavia.dicom.association;

import com.velsavia.dicom.DicomDataException;
import com.velsavia.dicom.DicomSettings;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The Maximum Length Item of the A-ASSOCIATE-RQ and A-ASSOCIATE-AC PDUs.
 */
class MaxLengthItem
{
    /** The Maximum Length Item Type. */
    private static final byte ITEM_TYPE = (byte)0x51;
    /** The Maximum Length Item Length. */
    private static final int ITEM_LENGTH = 4;
    /** The Maximum Length */
    final long maxLength;

    /**
     * Constructor used to create a Max Length Item in an A-ASSOCIATE-RQ PDU.
     */
    MaxLengthItem()
    {
        this.maxLength = DicomSettings.MAX_PDU_LENGTH;
    }

    /**
     * Constructor used to read the Maximum Length Item in an A-ASSOCIATE-AC PDU.
     *
     * @param input
     *         the stream to read from.
     * @throws com.velsavia.dicom.DicomDataException
     *         if there's a problem reading the
     *         Maximum Length Item.
     */
    MaxLengthItem(DataInputStream input)
            throws DicomDataException
    {
        try
        {
            int b;

            b = input.read(); // read the Item Type
            if (b == -1)
                throw new DicomDataException("End-of-Input");
            else if (b != ITEM_TYPE)
                throw new DicomDataException("type is not 0x51 in Max Length Item (" + b + ")");

            input.read(); // skip a byte

            int l = (int)input.readShort() & 0xffff; // read Item Length
            if (l != ITEM_LENGTH)
                throw new DicomDataException("length is not 4 in Max Length Item (" + l + ")");

            this.maxLength = (long)input.readInt() & 0xffffffffL;
        }
        catch (IOException e)
        {
            throw new DicomDataException(e.getMessage() + " reading abstract syntax name");
        }
    }

    /**
     * Write the Maximum Length Item.
     *
     * @param output the stream to write to.
     * @throws com.velsavia.dicom.DicomDataException if there's a problem writing the item.
     */
    void write(DataOutputStream output)
            throws DicomDataException
    {
        try
        {
            output.write(ITEM_TYPE); // Max Length Item type
            output.write(0);         // skip
            output.writeShort(ITEM_LENGTH); // Max Length Item length
            output.writeInt((int)(this.maxLength & (~(long)0))); // max length
        }
        catch (IOException e)
        {
            throw new DicomDataException(e.getMessage() + " writing Max Item Len");
        }
    }

    /**
     * Get the size (in bytes) of this item.
     *
     * @return the size of this item.
     */
    public int getEncodedSize()
    {
        return 2 + 2 + ITEM_LENGTH;
    }

    public String toString()
    {
        return "Max Len rec length=" + ITEM_LENGTH + " max len=" + this.maxLength;
    }
} // MaxLengthItem
