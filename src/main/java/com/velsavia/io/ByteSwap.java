package com.velsavia.io;

import java.nio.ByteOrder;

/**
 * Conversions between primitive values and their bytes in a given byte order, and swapping of the
 * byte order of values.
 * <p>
 * Byte arrays given to the conversion methods hold the value's bytes as they are stored: most
 * significant byte first for BIG_ENDIAN, least significant first for LITTLE_ENDIAN.
 */
public class ByteSwap
{
	/**
	 * Puts bytes laid out most significant first into the given byte order, in place: they are
	 * reversed for LITTLE_ENDIAN and left as they are for BIG_ENDIAN.
	 *
	 * @param b         the bytes, most significant first; changed in place.
	 * @param byteOrder the byte order wanted.
	 */
	public static void swapBytes(byte[] b, ByteOrder byteOrder)
	{
		if (byteOrder == ByteOrder.LITTLE_ENDIAN)
		{
			for (int i = 0, j = b.length - 1; i < j; i++, j--)
			{
				byte temp = b[i];
				b[i] = b[j];
				b[j] = temp;
			}
		}
	}

	/**
	 * Assembles the bytes of a value, stored in the given order, into a long, most significant
	 * byte first.
	 *
	 * @param b     the bytes.
	 * @param order the order in which they are stored.
	 * @return the bits of the value in the low bytes of a long.
	 */
	private static long bits(byte[] b, ByteOrder order)
	{
		long bits = 0L;
		if (order == ByteOrder.LITTLE_ENDIAN)
		{
			for (int i = b.length - 1; i >= 0; i--)
				bits = (bits << 8) | (b[i] & 0xffL);
		}
		else
		{
			for (int i = 0; i < b.length; i++)
				bits = (bits << 8) | (b[i] & 0xffL);
		}
		return bits;
	}

	/**
	 * Converts 2 bytes to a 16-bit 2's complement short.
	 *
	 * @param b     the 2 bytes.
	 * @param order the byte order.
	 * @return the short.
	 */
	public static short Short(byte[] b, ByteOrder order)
	{
		return (short) bits(b, order);
	}

	/**
	 * Converts 2 bytes to a 16-bit unsigned short.
	 *
	 * @param b     the 2 bytes.
	 * @param order the byte order.
	 * @return the value, 0 to 65535.
	 */
	public static int UShort(byte[] b, ByteOrder order)
	{
		return (int) (bits(b, order) & 0xffffL);
	}

	/**
	 * Converts 4 bytes to a 32-bit 2's complement integer.
	 *
	 * @param b     the 4 bytes.
	 * @param order the byte order.
	 * @return the integer.
	 */
	public static int Integer(byte[] b, ByteOrder order)
	{
		return (int) bits(b, order);
	}

	/**
	 * Converts 4 bytes to a 32-bit unsigned integer.
	 *
	 * @param b     the 4 bytes.
	 * @param order the byte order.
	 * @return the value, 0 to 2^32 - 1.
	 */
	public static long UInteger(byte[] b, ByteOrder order)
	{
		return bits(b, order) & 0xffffffffL;
	}

	/**
	 * Converts 8 bytes to a 64-bit 2's complement long.
	 *
	 * @param b     the 8 bytes.
	 * @param order the byte order.
	 * @return the long.
	 */
	public static long Long(byte[] b, ByteOrder order)
	{
		return bits(b, order);
	}

	/**
	 * Converts 4 bytes to an IEEE 754 single-precision float.
	 *
	 * @param b     the 4 bytes.
	 * @param order the byte order.
	 * @return the float.
	 */
	public static float Float(byte[] b, ByteOrder order)
	{
		return java.lang.Float.intBitsToFloat((int) bits(b, order));
	}

	/**
	 * Converts 8 bytes to an IEEE 754 double-precision double.
	 *
	 * @param b     the 8 bytes.
	 * @param order the byte order.
	 * @return the double.
	 */
	public static double Double(byte[] b, ByteOrder order)
	{
		return java.lang.Double.longBitsToDouble(bits(b, order));
	}

	/**
	 * Reverses the byte order of a short.
	 *
	 * @param s the short.
	 * @return the short with its 2 bytes swapped.
	 */
	public static short Short(short s)
	{
		return java.lang.Short.reverseBytes(s);
	}

	/**
	 * Reverses the byte order of an integer.
	 *
	 * @param i the integer.
	 * @return the integer with its 4 bytes reversed.
	 */
	public static int Integer(int i)
	{
		return java.lang.Integer.reverseBytes(i);
	}
}
