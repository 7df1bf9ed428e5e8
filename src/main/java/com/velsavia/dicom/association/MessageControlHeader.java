package com.velsavia.dicom.association;

import com.velsavia.dicom.DicomDataException;
import com.velsavia.dicom.DicomDebug;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A Message Control Header.
 */
class MessageControlHeader
{
    private final boolean command;
    private final boolean lastFragment;

    /**
     * Reads MessageControlHeader from an input stream.
     *
     * @param input
     *         the stream to read from.
     * @throws com.velsavia.dicom.DicomDataException
     *         if the Message Control Header could not be read.
     */
    MessageControlHeader(InputStream input)
            throws DicomDataException
    {
        try
        {
            byte b = (byte)input.read();
            if (b == -1)
            {
                if (DicomDebug.servicesDebug) DicomDebug.printDebug("DUL", "invalid MessageControlHeader: End-of-Input");
                throw new DicomDataException("End-of-Input");
            }
            command = (b & 1) == 1;
            lastFragment = (b & 2) == 2;
        }
        catch (IOException e)
        {
            if (DicomDebug.servicesDebug)
                DicomDebug.printDebug("DUL", "invalid MessageControlHeader: " + e.getMessage());
            throw new DicomDataException(e.getMessage() + " reading Msg Ctrl Hdr");
        }
    }

    /**
     * Creates a MessageControlHeader.
     */
    MessageControlHeader(boolean isCommand, boolean isLastFragment)
    {
        this.command = isCommand;
        this.lastFragment = isLastFragment;
    }

    /**
     * Returns true if this fragment contains control information.
     *
     * @return true if this fragment contains control information, otherwise false.
     */
    boolean isCommand()
    {
        return this.command;
    }

    /**
     * Returns true if this fragment contains message data
     * (containing header data and other binary data.)
     *
     * @return true if this fragment contains message data, otherwise false.
     */
    boolean isDataSet()
    {
        return !this.command;
    }

    /**
     * Returns true if this is the last message fragment of this message.
     *
     * @return true if this is the last message fragment of this message, otherwise false.
     */
    boolean isLastFragment()
    {
        return this.lastFragment;
    }

    /**
     * Write this Message Control header.
     *
     * @param output
     *         the stream to write to.
     * @throws com.velsavia.dicom.DicomDataException
     *         if there's a problem writing this data structure.
     */
    void write(OutputStream output)
            throws DicomDataException
    {
        int flags = 0;
        if (this.isCommand())
            flags = 1;
        if (this.isLastFragment())
            flags = flags | 2; // turn on the second bit if this is last fragment

        try
        {
            output.write(flags);
        }
        catch (IOException e)
        {
            throw new DicomDataException(e.getMessage() + " writing Msg Ctrl Hdr");
        }
    }

    public String toString()
    {
        String result = "Msg Ctl Hdr: ";

        if (this.isCommand())
            result += "command";
        else
            result += "data set";
        if (this.isLastFragment())
            result = result + " (last frag.)";

        return result;
    }
}
