package com.velsavia.dicom.association;

import com.velsavia.dicom.DicomDataException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** 
 * A User Info item in an AAssociate PDU.
 */
public class UserItem
{
	/**
	 * Max length sub-item type.
	 */
	private static final byte MAX_LENGTH_TYPE = (byte)0x51;
	/**
	 * Implementation Class sub-item type.
	 */
	static final byte IMPLEMENTATION_CLASS_UID_TYPE = (byte)0x52;
	/**
	 * Scp/Scu Role Selection sub-item type.
	 */
	static final byte ROLE_SELECTION_TYPE = (byte)0x54;
	/**
	 * Implementation Version Name sub-item type.
	 */
	static final byte IMPLEMENTATION_VERSION_TYPE = (byte)0x55;
	
	/**
	 * The item's type.
	 */
	final short type;
	/**
	 * The item length.
	 */
	int length;
	
	/**
	 * The item value as a string.
	 */
	String value; 

	/**
	 * Constructor for sub-classes.
	 * 
	 * @param type the item type.
	 */
	UserItem(final short type)
	{
		// For sub-classes, value stays null and length stays 0 until the sub-class fills them in.
		this.type = type;
	}
	
	/**
	 * Constructor for a user item with a string value. 
	 * 
	 * @param type the item type.
	 * @param value the item value as a String.
	 */
	UserItem(final short type, 
			 final String value)
	{
		this.type = type;
		this.value = value;
		// The length is the number of chars in the value, so "1.2.3" gives 5. This count is what
		// write() puts in the 2-byte length field.
		this.length = this.value.length();
	}

	
    /**
     * Reads and creates a UserItem object from the DICOM data input stream.
     * It could be a specialised sub-class.
     *
     * @param input the input stream to read from.
     */
    static UserItem read(final DataInputStream input)
        throws DicomDataException
    {
    	try
    	{
	        // Masking gives the unsigned value of the type byte, 0 to 255.
	        short type = (short)(input.read() & 0xFF);
	        if (type == -1)
	        {
	            throw new DicomDataException("End-of-Input");
	        }

	        // Types below 0x51 are rejected. Every type from 0x51 upward is accepted, known or
	        // not.
	        if (type < MAX_LENGTH_TYPE)
	        {
	            throw new DicomDataException("type is less than 0x51 in User Item (" + type + ")");
	        }
	        
	        // A role selection item is parsed by ScuScpRole from the stream just after the type
	        // byte. All other types fall through to the generic string handling below.
	        if (type == ROLE_SELECTION_TYPE)
	        {
	        	return new ScuScpRole(input);
	        }

	        // we found a User Item type that we haven't defined
	        // so read it in as a String
	        // skip 1 reserved byte
	        input.read();

	        // read user info length (2 bytes)
	        int length = input.readShort() & 0xFFFF;

	        // get the user content data and write to a new String
	        byte[] userBytes = new byte[length];
	        // readFully blocks until exactly length bytes (0 to 65535) have arrived. On a short
	        // stream it throws EOFException, an IOException, which is wrapped below.
	        input.readFully(userBytes);
	        // The bytes are decoded with the platform default charset.
	        String content = new String(userBytes);

	        // create a new UserItem to hold the new bytes, keeping the byte count read from the stream
    		UserItem item = new UserItem(type, content);
    		item.length = length;
    		return item;
    	}
    	catch (IOException ioEx)
    	{
    		throw new DicomDataException(ioEx.getMessage() + " reading Extended User Item.");
    	}
    }

    
	/**
	 * Write this UserItem on an output stream.
	 * 
	 * @param output the stream to write to.
	 * @throws DicomDataException if an error occurs writing the item.
	 */
	void write(final DataOutputStream output)
    	throws DicomDataException
    {
    	// Layout written: type (1 byte), a zero reserved byte, the length as a 2-byte big-endian
    	// value, then the UTF-8 bytes of the value.
    	try
    	{
    		// write the user item type
    		output.write((byte) (this.type & 0xFF));

    		// skip 1 reserved byte
    		output.write(0);

    		// write the user item length as 2 bytes
    		output.writeShort((short)(this.length & 0xFFFF));

    		// write the user item content
    		output.write(this.value.getBytes("UTF-8"));
    	}
    	catch (IOException ioEx)
    	{
    		throw new DicomDataException(ioEx.getMessage() + " writing Max Item Len");
    	}
	}
	
	/**
	 * Get the encoded length of this UserItem, including the user item header.
	 *  
	 * @return the length of this UserItem, including the header.
	 */
	public int getItemLength()
	{
		// Adds the 4 header bytes (type, reserved byte, 2-byte length). A value of length 5 gives
		// 9.
		return this.length + 4;
	}
	
    /**
     * Get the value as a human-readable string,
     *
     * @return a String representing the value.
     */
    public String toString()
    {
        return "User item type " + this.type + " length=" + this.length + 
        	" content \"" + this.value + "\"";
    }

}
