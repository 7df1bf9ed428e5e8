package com.velsavia.dicom.association;

import com.velsavia.dicom.DicomDataException;
import com.velsavia.dicom.Uid;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * SyntaxItems describe Abstract and Transfer Syntaxes.
 * 
 */
public abstract class SyntaxItem
{
	
	static final byte ABSTRACT_SYNTAX_TYPE = 0x30;
	static final byte TRANSFER_SYNTAX_TYPE = 0x40;
	
    // the UID representing the syntax
	final Uid uid;  
	
	/** the length of the Abstract or Transfer Syntax String */ 
	final int nameLength;

	/**
	 * Constructor: sets the UID of the syntax from its String value.
	 * @param value the UID of the Abstract or Transfer Syntax.
	 */
	SyntaxItem(String value)
	{
	    this.uid = Uid.getInstance(value, true);
	    this.nameLength = value.length();
	}

	/**
	 * Constructor reads an Abstract or Transfer Syntax from the input stream at the type byte.
	 */
	SyntaxItem(DataInputStream input)
	throws DicomDataException
	{
	    try
	    {
			byte nextByte = (byte)input.read();
			if (nextByte == -1)
			    throw new DicomDataException("End-of-Input");
			input.read(); // skip 1 byte
            this.nameLength = input.readShort() & 0xffff;
			try
			{
				byte[] stringBytes = new byte[this.nameLength];
				input.readFully(stringBytes);
				this.uid = Uid.getInstance(new String(stringBytes), true);
			}
			catch(IOException e)
			{
				throw new DicomDataException(e.getMessage() + " reading syntax name");
			}
	    }
	    catch(IOException e)
	    {
			throw new DicomDataException(e.getMessage() + " reading syntax type");
	    }
	} // constructor
	
	/** Get the UID (or name in DICOM terminology) of the Abstract or Transfer Syntax */
	public Uid getUid() { return this.uid; }

	/** Write this Syntax Item to the output stream, for later transmission */
	abstract void write(DataOutputStream output)
		throws DicomDataException;
	
    /**
     * Get the encoded length of this object
     */
    int getEncodedLength()
    {
        return 4 + this.nameLength;
    }
} // class SyntaxItem
