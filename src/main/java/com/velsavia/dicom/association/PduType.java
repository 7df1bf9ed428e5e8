package com.velsavia.dicom.association;

import com.velsavia.dicom.DicomDataException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An enum of the PDU types.
 *
 */
enum PduType
{
    A_ASSOCIATE_RQ((byte)0x01, "A-ASSOCIATE-RQ"),
    A_ASSOCIATE_AC((byte)0x02, "A-ASSOCIATE-AC"),
    A_ASSOCIATE_RJ((byte)0x03, "A-ASSOCIATE-RJ"),
    P_DATA_TF((byte)0x04, "P-DATA-TF"),
    A_RELEASE_RQ((byte)0x05, "A-RELEASE-RQ"),
    A_RELEASE_RP((byte)0x06, "A-RELEASE-RP"),
    A_ABORT((byte)0x07, "A-ABORT");

    /**
     * The byte value representing the PDU Type.
     */
    private final byte code;

    /**
     * The name used to represent the PDU Type.
     */
    private final String name;

    /**
     * Constructs a PDU Type.
     *
     * @param code the byte value representing the PDU Type.
     * @param name the name used to represent the PDU Type.
     */
    private PduType(byte code,
                    String name)
    {
        this.code = code;
        this.name = name;
    }

    /**
     * Get the PDU Type from its Code.
     *
     * @param code the code as a byte value.
     * @return the corresponding PDU Type.
     * @throws com.velsavia.dicom.DicomDataException
     *          if the code does not correspond to a valid PDU Type.
     */
    static PduType fromCode(byte code)
            throws DicomDataException
    {
        for (PduType type : PduType.values())
        {
            if (code == type.code)
                return type;
        }

        throw new DicomDataException("invalid PDU Type: " + code);
    }

    /**
     * Write the PDU Type to a stream.
     *
     * @param output the stream to write to.
     * @throws com.velsavia.dicom.DicomDataException if there was a problem writing to the stream.
     */
    void write(OutputStream output)
            throws DicomDataException
    {
        try
        {
            output.write(this.code);
        }
        catch (IOException e)
        {
            throw new DicomDataException(e.getMessage() + " writing PDU Type " + this.toString());
        }
    }

    public String toString()
    {
        return this.name;
    }
}
