package com.velsavia.geom3d.scenegraph;

/**
 * Utility class that holds static character tables.
 */
public abstract class VrmlCharTable {
	
	private VrmlCharTable() { }
			
	/**
	 * Flag value to show that a character is a separator.
	 */
	final private static byte SEPARATOR_FLAG = (byte)1;

	/**
	 * Flag value to show that the character could be the start of an identifier.
	 */
	final private static byte NAME_START_FLAG = (byte)2;

	/**
	 * Flag value to show that the character is numeric.
	 */
	final private static byte NUMERIC_FLAG = (byte)4;
	
	private static byte [] charTable = new byte[256];
	static {
		// Every byte from 33 to 255 starts as both numeric and a name start; the lines below
		// narrow that.
		byte flag = (byte)(NUMERIC_FLAG | NAME_START_FLAG);
		
		// identify characters which are valid name starts.
		for (int c = 33; c < 256; c++)
		  charTable[c] = flag;

		// strip out the characters which cannot. 
		charTable['"'] = 0;
		// The comma is cleared here and then set as a separator below. The '.' stays cleared, so
		// it is neither numeric nor a name start.
		charTable['#'] = 0;
		charTable['\''] = 0;
		charTable[','] = 0;
		charTable['.'] = 0;
		charTable['['] = 0;
		charTable['\\'] = 0;
		charTable[']'] = 0;
		charTable['{'] = 0;
		charTable['}'] = 0;
		
		// digits are numeric but cannot start a name.
		for (int c = '0'; c <= '9'; c++)
			charTable[c] = NUMERIC_FLAG;
		
		// Only these five are separators. Other control bytes below 33 keep flag 0.
		charTable[' '] = SEPARATOR_FLAG;
		charTable['\t'] = SEPARATOR_FLAG;
		charTable['\n'] = SEPARATOR_FLAG;
		charTable['\r'] = SEPARATOR_FLAG;
		charTable[','] = SEPARATOR_FLAG;
	}
	
	/**
	 * Check if a certain byte is a separator.
	 */
	public static final boolean isSeparator(byte b) {
		// The mask maps negative bytes to 128-255, so every byte value indexes the 256-entry
		// table.
		return ((charTable[b & 0xFF] & SEPARATOR_FLAG) != 0);
	}

	/**
	 * Check if a certain byte is the start of a name.
	 */
	public static final boolean isNameStart(byte b) {
		return ((charTable[b & 0xFF] & NAME_START_FLAG) != 0);
	}
	
	/**
	 * Check if a certain byte is numeric.
	 */
	public static final boolean isNumeric(byte b) {
		return ((charTable[b & 0xFF] & NUMERIC_FLAG) != 0);
	}
}
