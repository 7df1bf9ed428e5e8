package com.velsavia.io;

import com.velsavia.util.BitSet;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

/**
 * Methods to write various data types into a data stream.
 */
public abstract class Output
{
	/**
	 * Buffer size to use when dumping a byte array to an output stream.
	 */
	private static final int BUFFER_SIZE = 512;
	
	/**
	 * The default character set to use when writing Strings.
	 */
	static final Charset DEFAULT_CHARSET = Charset.forName("UTF-8");
	
	/**
	 * Hidden constructor for this all-static class.
	 */
	private Output()
	{
	}
	
	/**
	 * Writes a Byte.
	 *
	 * @param b   the byte to write.  Written as a 1 byte unsigned integer.
	 * @param out the stream to write it to.
	 * @return the number of bytes written (always 1)
	 * @throws IOException if an I/O error occurs.
	 */
	public static long Byte(byte b, OutputStream out)
		throws IOException
	{
		// A null stream writes nothing but the byte count is still returned. Every method here
		// follows this rule, so a call with null measures the encoded size.
		if (out != null)
			out.write(b);
		return 1L;
	} // Byte()
	
	
	/**
	 * Writes a Byte to a RandomAccessFile.
	 *
	 * @param b    the byte to write.  Written as a 1 byte unsigned integer.
	 * @param file to write it to.
	 * @return the number of bytes written (always 1).
	 * @throws IOException if an I/O error occurs.
	 */
	public static long Byte(byte b, RandomAccessFile file)
		throws IOException
	{
		if (file != null)
			file.write(b);
		return 1L;
	} // Byte()
	
	
	/**
	 * Writes a Short.
	 *
	 * @param s   the short to write.  Written as a 2 byte signed integer.
	 * @param out the stream to write it to.
	 * @return the number of bytes written (always 2).
	 * @throws IOException if an I/O error occurs.
	 */
	public static long Short(Short s, OutputStream out, ByteOrder byteOrder)
		throws IOException
	{
		return Short(s.shortValue(), out, byteOrder);
	} // Short()
	
	
	/**
	 * Writes a primitive short.
	 *
	 * @param s   the short to write.  Written as a 2 byte signed integer.
	 * @param out the stream to write it to.
	 * @return the number of bytes written (always 2).
	 * @throws IOException if an I/O error occurs.
	 */
	public static long Short(short s, OutputStream out, ByteOrder byteOrder)
		throws IOException
	{
		if (out != null)
		{
			byte[] b = new byte[2];
			// The short is promoted to a sign-extended int, and masking with 0xff00 removes the
			// sign bits before the shift. For example, -2 (0xfffe) gives bytes 0xff, 0xfe.
			b[0] = (byte) ((s & 0xff00) >> 8);
			b[1] = (byte) (s & 0x00ff);
			// The bytes are laid out most significant first above. swapBytes is then applied with
			// byteOrder, so the caller's order decides the final layout.
			ByteSwap.swapBytes(b, byteOrder);
			out.write(b);
		}
		
		return 2L;
	} // Short()
	
	
	/**
	 * Writes a Short to a RandomAccessFile.
	 *
	 * @param s    the short to write.  Written as a 2 byte signed integer.
	 * @param file to write it to.
	 * @return the number of bytes written (always 2).
	 * @throws IOException if an I/O error occurs.
	 */
	public static long Short(Short s, RandomAccessFile file, ByteOrder byteOrder)
		throws IOException
	{
		return Short(s.shortValue(), file, byteOrder);
	} // Short()
	
	
	/**
	 * Writes a primitive short to a RandomAccessFile.
	 *
	 * @param s    the short to write.  Written as a 2 byte signed integer.
	 * @param file to write it to.
	 * @return the number of bytes written (always 2)
	 * @throws IOException if an I/O error occurs.
	 */
	public static long Short(short s, RandomAccessFile file, ByteOrder byteOrder)
		throws IOException
	{
		if (file != null)
		{
			byte[] b = new byte[2];
			b[0] = (byte) ((s & 0xff00) >> 8);
			b[1] = (byte) (s & 0x00ff);
			ByteSwap.swapBytes(b, byteOrder);
			file.write(b);
		}
		
		return 2L;
	} // Short()
	
	
	/**
	 * Writes an UShort to an OutputStream.
	 *
	 * @param s   the short to write.  Written as a 2 byte unsigned integer.
	 * @param out the stream to write it to.
	 * @return the number of bytes written (always 2).
	 * @throws IOException if an I/O error occurs.
	 */
	public static long UShort(Integer s, OutputStream out, ByteOrder byteOrder)
		throws IOException
	{
		return UShort(s.intValue(), out, byteOrder);
	} // UShort()
	
	
	/**
	 * Writes a primitive int as an UShort.
	 *
	 * @param s   the short to write.  Written as a 2 byte unsigned integer.
	 * @param out the stream to write it to.
	 * @return the number of bytes written (always 2).
	 * @throws IOException if an I/O error occurs.
	 */
	public static long UShort(int s, OutputStream out, ByteOrder byteOrder)
		throws IOException
	{
		if (out != null)
		{
			byte[] b = new byte[2];
			// Only the low 16 bits of the int are written; higher bits are dropped. For example,
			// 65535 gives 0xff 0xff, and 70000 (0x11170) gives 0x11 0x70.
			b[0] = (byte) ((s & 0xff00) >>> 8);
			b[1] = (byte) (s & 0x00ff);
			ByteSwap.swapBytes(b, byteOrder);
			out.write(b);
		}
		
		return 2L;
	} // UShort()
	
	
	/**
	 * Writes an UShort to a RandomAccessFile.
	 *
	 * @param s    the short to write.  Written as a 2 byte unsigned integer.
	 * @param file to write it to.
	 * @return the number of bytes written (always 2).
	 * @throws IOException if an I/O error occurs.
	 */
	public static long UShort(Integer s, RandomAccessFile file, ByteOrder byteOrder)
		throws IOException
	{
		return UShort(s.intValue(), file, byteOrder);
	} // UShort()
	
	
	/**
	 * Writes a primitive int as an UShort to a RandomAccessFile.
	 *
	 * @param s    the short to write.  Written as a 2 byte unsigned integer.
	 * @param file to write it to.
	 * @return the number of bytes written (always 2)
	 * @throws IOException if an I/O error occurs.
	 */
	public static long UShort(int s, RandomAccessFile file, ByteOrder byteOrder)
		throws IOException
	{
		if (file != null)
		{
			byte[] b = new byte[2];
			b[0] = (byte) ((s & 0xff00) >>> 8);
			b[1] = (byte) (s & 0x00ff);
			ByteSwap.swapBytes(b, byteOrder);
			file.write(b);
		}
		
		return 2L;
	} // UShort()
	
	
	/**
	 * Writes an Integer (Signed).
	 *
	 * @param i   the integer to write.  Written as a 4 byte signed integer.
	 * @param out the stream to write it to.
	 * @return the number of bytes written (always 4).
	 * @throws IOException if an I/O error occurs.
	 */
	public static long Integer(Integer i, OutputStream out, ByteOrder byteOrder)
		throws IOException
	{
		return Integer(i.intValue(), out, byteOrder);
	} // Integer()
	
	
	/**
	 * Writes a primitive int.
	 *
	 * @param i   the integer to write.  Written as a 4 byte signed integer.
	 * @param out the stream to write it to.
	 * @return the number of bytes written (always 4).
	 * @throws IOException if an I/O error occurs.
	 */
	public static long Integer(int i, OutputStream out, ByteOrder byteOrder)
		throws IOException
	{
		if (out != null)
		{
			byte[] b = new byte[4];
			// The arithmetic shift sign-extends, but the cast to byte keeps only the low 8 bits,
			// so each byte is exact. For example, -1 gives ff ff ff ff.
			b[0] = (byte) ((i & 0xff000000) >> 24);
			b[1] = (byte) ((i & 0x00ff0000) >> 16);
			b[2] = (byte) ((i & 0x0000ff00) >> 8);
			b[3] = (byte) (i & 0x000000ff);
			ByteSwap.swapBytes(b, byteOrder);
			out.write(b);
		}
		
		return 4L;
	} // Integer()
	
	
	/**
	 * Writes an Integer to a RandomAccessFile.
	 *
	 * @param i    the integer to write.  Written as a 4 byte signed integer.
	 * @param file to write it to.
	 * @return the number of bytes written (always 4).
	 * @throws IOException if an I/O error occurs.
	 */
	public static long Integer(Integer i, RandomAccessFile file, ByteOrder byteOrder)
		throws IOException
	{
		return Integer(i.intValue(), file, byteOrder);
	} // Integer()
	
	
	/**
	 * Writes a primitive int to a RandomAccessFile.
	 *
	 * @param i    the integer to write.  Written as a 4 byte signed integer.
	 * @param file to write it to.
	 * @return the number of bytes written (always 4)
	 * @throws IOException if an I/O error occurs.
	 */
	public static long Integer(int i, RandomAccessFile file, ByteOrder byteOrder)
		throws IOException
	{
		if (file != null)
		{
			byte[] b = new byte[4];
			b[0] = (byte) ((i & 0xff000000) >> 24);
			b[1] = (byte) ((i & 0x00ff0000) >> 16);
			b[2] = (byte) ((i & 0x0000ff00) >> 8);
			b[3] = (byte) (i & 0x000000ff);
			ByteSwap.swapBytes(b, byteOrder);
			file.write(b);
		}
		
		return 4L;
	} // Integer()
	
	
	/**
	 * Writes an UInteger (Unsigned Integer) to an OutputStream.
	 *
	 * @param i   the (unsigned) integer to write.  Written as a 4 byte unsigned integer.
	 * @param out the stream to write it to.
	 * @return the number of bytes written (always 4).
	 * @throws IOException if an I/O error occurs.
	 */
	public static long UInteger(Long i, OutputStream out, ByteOrder byteOrder)
		throws IOException
	{
		return UInteger(i.longValue(), out, byteOrder);
	} // UInteger()
	
	
	/**
	 * Writes a primitive UInteger (Unsigned Integer) to an OutputStream.
	 * <p>
	 * NB: if any of the top 32 bits are set, this will not work as expected.
	 *
	 * @param i   the (unsigned) integer to write.  Written as a 4 byte unsigned integer.
	 * @param out the stream to write it to.
	 * @return the number of bytes written (always 4).
	 * @throws IOException if an I/O error occurs.
	 */
	public static long UInteger(long i, OutputStream out, ByteOrder byteOrder)
		throws IOException
	{
		if (out != null)
		{
			byte[] b = new byte[4];
			// The long masks take bits 0 to 31 only. For example, 4294967295L gives ff ff ff ff,
			// and 0x100000001L gives 00 00 00 01.
			b[0] = (byte) ((i & 0xff000000L) >>> 24);
			b[1] = (byte) ((i & 0x00ff0000L) >>> 16);
			b[2] = (byte) ((i & 0x0000ff00L) >>> 8);
			b[3] = (byte) (i & 0x000000ffL);
			ByteSwap.swapBytes(b, byteOrder);
			out.write(b);
		}
		
		return 4L;
	} // UInteger()
	
	
	/**
	 * Writes an UInteger (Unsigned Integer) to a RandomAccessFile.
	 *
	 * @param i    the integer to write.  Written as a 4 byte unsigned integer.
	 * @param file to write it to.
	 * @return the number of bytes written (always 4).
	 * @throws IOException if an I/O error occurs.
	 */
	public static long UInteger(Long i, RandomAccessFile file, ByteOrder byteOrder)
		throws IOException
	{
		// Masking to 32 bits here drops everything above bit 31 before delegating.
		return UInteger(i.longValue() & 0xffffffffL, file, byteOrder);
	} // UInteger()
	
	
	/**
	 * Writes a primitive UInteger (Unsigned Integer) to a RandomAccessFile.
	 * <p>
	 * NB: if any of the top 32 bits are set, this will not work as expected.
	 *
	 * @param i    the integer to write.  Written as a 4 byte unsigned integer.
	 * @param file to write it to.
	 * @return the number of bytes written (always 4).
	 * @throws IOException if an I/O error occurs.
	 */
	public static long UInteger(long i, RandomAccessFile file, ByteOrder byteOrder)
		throws IOException
	{
		if (file != null)
		{
			// Only the low 32 bits are kept, so the int arithmetic below covers the full unsigned
			// range.
			int j = (int) (i & 0xffffffffL);
			byte[] b = new byte[4];
			b[0] = (byte) ((j & 0xff000000) >> 24);
			b[1] = (byte) ((j & 0x00ff0000) >> 16);
			b[2] = (byte) ((j & 0x0000ff00) >> 8);
			b[3] = (byte) (j & 0x000000ff);
			ByteSwap.swapBytes(b, byteOrder);
			file.write(b);
		}
		
		return 4L;
	} // UInteger()
	
	
	/**
	 * Writes a primitive long.
	 *
	 * @param i   the long integer to write.  Written as an 8 byte signed integer.
	 * @param out the stream to write it to.
	 * @return the number of bytes written (always 8).
	 * @throws IOException if an I/O error occurs.
	 */
	public static long Long(long i, OutputStream out, ByteOrder byteOrder)
		throws IOException
	{
		if (out != null)
		{
			byte[] b = new byte[8];
			// The unsigned shift plus byte cast extracts each byte from most significant to least
			// before swapBytes applies byteOrder.
			b[0] = (byte) ((i & 0xff00000000000000L) >>> 56);
			b[1] = (byte) ((i & 0x00ff000000000000L) >>> 48);
			b[2] = (byte) ((i & 0x0000ff0000000000L) >>> 40);
			b[3] = (byte) ((i & 0x000000ff00000000L) >>> 32);
			b[4] = (byte) ((i & 0x00000000ff000000L) >>> 24);
			b[5] = (byte) ((i & 0x0000000000ff0000L) >>> 16);
			b[6] = (byte) ((i & 0x000000000000ff00L) >>> 8);
			b[7] = (byte) (i & 0x00000000000000ffL);
			ByteSwap.swapBytes(b, byteOrder);
			out.write(b);
		}
		
		return 8L;
	} // Long()
	
	
	/**
	 * Writes a primitive long to a RandomAccessFile.
	 *
	 * @param i    the long integer to write.  Written as an 8 byte signed integer.
	 * @param file to write it to.
	 * @return the number of bytes written (always 8).
	 * @throws IOException if an I/O error occurs.
	 */
	public static long Long(long i, RandomAccessFile file, ByteOrder byteOrder)
		throws IOException
	{
		if (file != null)
		{
			byte[] b = new byte[8];
			b[0] = (byte) ((i & 0xff00000000000000L) >>> 56);
			b[1] = (byte) ((i & 0x00ff000000000000L) >>> 48);
			b[2] = (byte) ((i & 0x0000ff0000000000L) >>> 40);
			b[3] = (byte) ((i & 0x000000ff00000000L) >>> 32);
			b[4] = (byte) ((i & 0x00000000ff000000L) >>> 24);
			b[5] = (byte) ((i & 0x0000000000ff0000L) >>> 16);
			b[6] = (byte) ((i & 0x000000000000ff00L) >>> 8);
			b[7] = (byte) (i & 0x00000000000000ffL);
			ByteSwap.swapBytes(b, byteOrder);
			file.write(b);
		}
		
		return 8L;
	} // Long()
	
	
	/**
	 * Writes a Float.
	 *
	 * @param f   the float to write.  Written as a 4 byte float.
	 * @param out the stream to write it to.
	 * @return the number of bytes written (always 4).
	 * @throws IOException if an I/O error occurs.
	 */
	public static long Float(Float f, OutputStream out, ByteOrder byteOrder)
		throws IOException
	{
		return Float(f.floatValue(), out, byteOrder);
	} // Float()
	
	
	/**
	 * Writes a primitive float to an OutputStream.
	 *
	 * @param f   the float to write.  Written as a 4 byte float.
	 * @param out the stream to write it to.
	 * @return the number of bytes written (always 4).
	 * @throws IOException if an I/O error occurs.
	 */
	public static long Float(float f, OutputStream out, ByteOrder byteOrder)
		throws IOException
	{
		if (out != null)
		{
			byte[] b = new byte[4];
			// The raw conversion keeps the exact bit pattern of the float, including NaN payloads,
			// rather than a canonical NaN.
			int i = Float.floatToRawIntBits(f);
			// i is promoted to a sign-extended long, and the 32-bit masks cut off the extension.
			b[0] = (byte) ((i & 0xff000000L) >>> 24);
			b[1] = (byte) ((i & 0x00ff0000L) >>> 16);
			b[2] = (byte) ((i & 0x0000ff00L) >>> 8);
			b[3] = (byte) (i & 0x000000ffL);
			ByteSwap.swapBytes(b, byteOrder);
			out.write(b);
		}
		
		return 4L;
	} // Float()
	
	
	/**
	 * Writes a Float to a RandomAccessFile.
	 *
	 * @param f    the float to write.  Written as a 4 byte float.
	 * @param file to write it to.
	 * @return the number of bytes written (always 4).
	 * @throws IOException if an I/O error occurs.
	 */
	public static long Float(Float f, RandomAccessFile file, ByteOrder byteOrder)
		throws IOException
	{
		return Float(f.floatValue(), file, byteOrder);
	} // Float()
	
	
	/**
	 * Writes a primitive float to a RandomAccessFile.
	 *
	 * @param f    the float to write.  Written as a 4 byte float.
	 * @param file to write it to.
	 * @return the number of bytes written (always 4).
	 * @throws IOException if an I/O error occurs.
	 */
	public static long Float(float f, RandomAccessFile file, ByteOrder byteOrder)
		throws IOException
	{
		if (file != null)
		{
			byte[] b = new byte[4];
			int i = Float.floatToRawIntBits(f);
			b[0] = (byte) ((i & 0xff000000L) >>> 24);
			b[1] = (byte) ((i & 0x00ff0000L) >>> 16);
			b[2] = (byte) ((i & 0x0000ff00L) >>> 8);
			b[3] = (byte) (i & 0x000000ffL);
			ByteSwap.swapBytes(b, byteOrder);
			file.write(b);
		}
		
		return 4L;
	} // Float()
	
	
	/**
	 * Writes a Double.
	 *
	 * @param d   the double to write.  Written as an 8 byte double.
	 * @param out the stream to write it to.
	 * @return the number of bytes written (always 8).
	 * @throws IOException if an I/O error occurs.
	 */
	public static long Double(Double d, OutputStream out, ByteOrder byteOrder)
		throws IOException
	{
		return Double(d.doubleValue(), out, byteOrder);
	} // Double()
	
	
	/**
	 * Writes a primitive double to an OutputStream.
	 *
	 * @param d   the double to write.  Written as an 8 byte double.
	 * @param out the stream to write it to.
	 * @return the number of bytes written (always 8).
	 * @throws IOException if an I/O error occurs.
	 */
	public static long Double(double d, OutputStream out, ByteOrder byteOrder)
		throws IOException
	{
		if (out != null)
		{
			byte[] b = new byte[8];
			// The raw conversion writes the exact bits of the double, NaN payloads included.
			long i = Double.doubleToRawLongBits(d);
			b[0] = (byte) ((i & 0xff00000000000000L) >>> 56);
			b[1] = (byte) ((i & 0x00ff000000000000L) >>> 48);
			b[2] = (byte) ((i & 0x0000ff0000000000L) >>> 40);
			b[3] = (byte) ((i & 0x000000ff00000000L) >>> 32);
			b[4] = (byte) ((i & 0x00000000ff000000L) >>> 24);
			b[5] = (byte) ((i & 0x0000000000ff0000L) >>> 16);
			b[6] = (byte) ((i & 0x000000000000ff00L) >>> 8);
			b[7] = (byte) (i & 0x00000000000000ffL);
			ByteSwap.swapBytes(b, byteOrder);
			out.write(b);
		}
		
		return 8L;
	} // Double()
	
	
	/**
	 * Writes a Double to a RandomAccessFile.
	 *
	 * @param d    the double to write.  Written as an 8 byte double.
	 * @param file to write it to.
	 * @return the number of bytes written (always 8).
	 * @throws IOException if an I/O error occurs.
	 */
	public static long Double(Double d, RandomAccessFile file, ByteOrder byteOrder)
		throws IOException
	{
		return Double(d.doubleValue(), file, byteOrder);
	} // Double()
	
	
	/**
	 * Writes a primitive double to a RandomAccessFile.
	 *
	 * @param d    the double to write.  Written as an 8 byte double.
	 * @param file to write it to.
	 * @return the number of bytes written (always 8).
	 * @throws IOException if an I/O error occurs.
	 */
	public static long Double(double d, RandomAccessFile file, ByteOrder byteOrder)
		throws IOException
	{
		if (file != null)
		{
			byte[] b = new byte[8];
			long i = Double.doubleToRawLongBits(d);
			b[0] = (byte) ((i & 0xff00000000000000L) >>> 56);
			b[1] = (byte) ((i & 0x00ff000000000000L) >>> 48);
			b[2] = (byte) ((i & 0x0000ff0000000000L) >>> 40);
			b[3] = (byte) ((i & 0x000000ff00000000L) >>> 32);
			b[4] = (byte) ((i & 0x00000000ff000000L) >>> 24);
			b[5] = (byte) ((i & 0x0000000000ff0000L) >>> 16);
			b[6] = (byte) ((i & 0x000000000000ff00L) >>> 8);
			b[7] = (byte) (i & 0x00000000000000ffL);
			ByteSwap.swapBytes(b, byteOrder);
			file.write(b);
		}
		
		return 8L;
	} // Double()
	
	
	/**
	 * Writes a String.
	 *
	 * @param s   the String.
	 * @param out the stream to write it to.
	 * @return the number of bytes written.
	 * @throws IOException if an I/O error occurs.
	 */
	public static long String(String s, OutputStream out)
		throws IOException
	{
		return String(s, out, DEFAULT_CHARSET);
	}
	
	
	
	/**
	 * Writes a String.
	 *
	 * @param s   the String.
	 * @param out the stream to write it to.
	 * @param charset the character encoding to use.
	 * @return the number of bytes written.
	 * @throws IOException if an I/O error occurs.
	 */
	public static long String(String s, OutputStream out, Charset charset)
		throws IOException
	{
		// A null String writes nothing and returns 0.
		if (s != null)
		{
			try
			{
				// The return value is the encoded byte length, not the character count. For
				// example, "é" in UTF-8 counts 2.
				byte[] b = s.getBytes(charset.name());
				if (out != null)
					out.write(b);
				// The length is returned even when out is null, so the encoded size can be found
				// without a stream.
				return (long) b.length;
			}
			catch (UnsupportedEncodingException e)
			{
				// The encoding failure is rethrown as an IOException, so callers handle a single
				// exception type.
				throw new IOException("unsupported character-encoding: " + e.getMessage());	
			}
		}
		else
			return 0L;
	} // String()
	
	
	/**
	 * Writes a byte array.
	 *
	 * @param b the byte-array.
	 * @param out the stream to write it to.
	 * @return the number of bytes written.
	 * @throws IOException if an I/O error occurs.
	 */
	public static long ByteArray(byte[] b, OutputStream out)
		throws IOException
	{
		// A null array writes nothing and counts 0 bytes.
		if (b == null)
			return 0L;

		if (out != null)
			out.write(b);
		return (long) b.length;
		
	} // ByteArray()
	
	
	/**
	 * Writes a BitSet.
	 *
	 * @param bits BitSet of bits to write.
	 * @param out  stream to write it to.
	 * @return number of bytes written.
	 * @throws IOException if an I/O error occurs.
	 */
	public static long BitSet(BitSet bits, OutputStream out)
		throws IOException
	{
		if (out != null)
		{
			// Bits are packed most significant first, 8 per byte. A trailing partial byte is
			// padded with zero bits. For example, 10 bits give 2 bytes, with bits 8 and 9 in the
			// top two positions of the second byte.
			int remainingBits = bits.size();
			byte[] buffer = new byte[BUFFER_SIZE];
			int index = 0;

			while (remainingBits > 0)
			{
				int bytesToProcess;
				// Each pass writes at most BUFFER_SIZE bytes, covering 4096 bits. A remaining
				// count that is not a multiple of 8 rounds up by one byte.
				if ((remainingBits / 8) >= BUFFER_SIZE)
					bytesToProcess = BUFFER_SIZE;
				else
				{
					bytesToProcess = remainingBits / 8;
					if ((bytesToProcess * 8) != remainingBits)
						bytesToProcess++;
				}
				for (int byteIndex = 0; byteIndex < bytesToProcess; byteIndex++)
				{
					int mask = 1 << 7;
					buffer[byteIndex] = 0;
					// The inner loop always runs all 8 positions. In the last byte, remainingBits
					// therefore drops to zero or below, which ends the outer loop.
					for (int maskIndex = 0; maskIndex < 8; maskIndex++, mask >>= 1, index++, remainingBits--)
					{
						// The bounds check keeps padding positions past bits.size() at 0 instead
						// of reading beyond the set.
						if ((index < bits.size()) && (bits.get(index)))
							buffer[byteIndex] = (byte) (buffer[byteIndex] | (byte) mask);
					}
				}
	
				out.write(buffer, 0, bytesToProcess);
			}
		}
		
		// Returns ceil(size / 8) even when out is null, so a null stream gives the encoded size
		// without writing anything.
		return (long) (Math.ceil(((double) bits.size()) / 8.0));
	} // BitSet()
	
	
	/**
	 * Write a BitSet to a data output stream.
	 * <p>
	 * The output stream may not be at the beginning of a byte when this is called.  For that reason, the output stream
	 * must be either a RandomAccessFile or have an underlying RandomAccessFile from which it is written.
	 * <p>
	 * This method assumes that the output stream is already positioned such that this is the first bit output to the
	 * file stream, i.e. if bitOffset > 0 then the value of the last byte has already been set in the stream.
	 * <p>
	 * This method is not appropriate to use for appending bit-sets, even if the bitOffset is correct.
	 *
	 * @param bits      the bits to write.
	 * @param out       the data output stream.
	 * @param bitOffset first bit-position in the output stream where we will start to output these bits.  This must
	 *                  lie between 0 and 7.
	 * @return number of bytes written.
	 * @throws IOException if an I/O error occurs.
	 */
	public static long BitSet(BitSet bits, RandomAccessFile out, int bitOffset)
		throws IOException
	{
		if (out != null)
		{
			int remainingBits = bits.size();
			byte[] buffer = new byte[BUFFER_SIZE];
			int bitsLeftAtLastByte = remainingBits;
			int index = 0;

			while (remainingBits > 0)
			{
				int bytesToProcess;
				// The offset counts toward the bytes touched, since the first bits share a byte
				// with earlier data. For example, 10 bits at offset 3 span 13 bit positions. That
				// gives 13 / 8 = 1, and 1 * 8 - 3 = 5 < 10 bumps it to 2 bytes.
				if (((remainingBits + bitOffset) / 8) >= BUFFER_SIZE)
					bytesToProcess = BUFFER_SIZE;
				else
				{
					bytesToProcess = (remainingBits + bitOffset) / 8;
					if ((bytesToProcess * 8 - bitOffset) < remainingBits)
						bytesToProcess++;
				}
				for (int byteIndex = 0; byteIndex < bytesToProcess; byteIndex++)
				{
					int mask = 1 << 7;
					int maskIndex = 0;
					buffer[byteIndex] = 0;
					if (bitOffset != 0)
					{
						// The first byte already holds bitOffset leading bits from earlier output.
						// It is read back so those bits are kept, and the pointer is rewound one
						// byte so the buffer overwrites it in place.
						buffer[0] = out.readByte();	// read the previous value of byte 0
						out.seek(out.getFilePointer() - 1L);	// rewind 1 byte
						// Starts filling at bit position bitOffset, counting from the most
						// significant bit. For example, bitOffset 3 gives a first mask of 0x10.
						mask >>= bitOffset;
						maskIndex = bitOffset;
						// Clearing bitOffset makes this read-back happen only for the very first
						// byte of the first chunk. Every later byte starts at bit 7.
						bitOffset = 0;
					}
					// Records how many bits were still unwritten when this byte began. After the
					// loop it holds the figure for the chunk's last byte, which decides how many
					// of its low bits on file are kept.
					bitsLeftAtLastByte = remainingBits;	// bits still to write when this byte was started
					// Always steps through all remaining mask positions, so remainingBits can go
					// negative in the final byte. The index guard leaves the positions past the
					// end as 0.
					for (; maskIndex < 8; maskIndex++, mask >>= 1, index++, remainingBits--)
					{
						if ((index < bits.size()) && (bits.get(index)))
							buffer[byteIndex] = (byte) (buffer[byteIndex] | (byte) mask);
					}
				}

				if (bitsLeftAtLastByte == 0)
				{
					// the last byte is written whole
					out.write(buffer, 0, bytesToProcess);
				}
				else
				{
					// we must preserve the bits of the last byte that follow the bits written here
					out.write(buffer, 0, bytesToProcess - 1);
					// Only bytesToProcess - 1 bytes have gone out at this point, so the file
					// pointer sits on the last byte of this chunk.
					byte byteValue = 0;
					try
					{
						// Reads the byte now on file at the last position, then steps back so
						// writeByte overwrites that same byte. At end of file, byteValue stays 0
						// and the last byte holds only the new bits.
						byteValue = out.readByte();	// read the contents of the last byte
						out.seek(out.getFilePointer() - 1L);	// rewind 1 byte
					}
					catch (EOFException e)
					{
						// reached end of file. Do nothing
					}
					// Combines the kept tail of the existing byte with the new leading bits. 0xff
					// >> bitsLeftAtLastByte keeps only the low bits that follow the new ones. For
					// example, with 3 bits left the mask is 0x1f, so the 5 low bits on file
					// survive. With 8 or more bits left the mask is 0 and the byte is replaced
					// whole.
					out.writeByte((byte) ((byte) (byteValue & (0xff >> Math.min(bitsLeftAtLastByte, 8))) | buffer[bytesToProcess - 1]));
				}
			}
		}

		// The count comes from the bit count alone, ceil(size / 8). It is the same whether or not
		// out is null and whatever bitOffset is.
		return (long) (Math.ceil(((double) bits.size()) / 8.0));
	} // BitSet()
	
	
	/**
	 * Writes an array of signed shorts into a data output stream.
	 *
	 * @param shorts an array of Java signed shorts.
	 * @param out    a data output stream.
	 * @param byteOrder order (endianness) of bytes to write.
	 * @return number of bytes written.
	 * @throws IOException if an I/O error occurs.
	 */
	public static long ShortArray(short[] shorts, OutputStream out, ByteOrder byteOrder)
		throws IOException
	{
		// shorts must be non-null even when out is null, because its length is read first.
		int numShorts = shorts.length;
		
		if (out != null)
			for (int k = 0; k < numShorts; k++)
				Short(shorts[k], out, byteOrder);
		
		// The count is multiplied as a long, so large arrays cannot overflow int.
		return numShorts * 2L;
	} // ShortArray()
	
	
	/**
	 * Writes an array of signed shorts into a RandomAccessFile.
	 *
	 * @param shorts an array of Java signed shorts.
	 * @param out    a RandomAccessFile.
	 * @param byteOrder order (endianness) of bytes to write.
	 * @return number of bytes written.
	 * @throws IOException if an I/O error occurs.
	 */
	public static long ShortArray(short[] shorts, RandomAccessFile out, ByteOrder byteOrder)
		throws IOException
	{
		return ShortArray(shorts, 0, shorts.length, out, byteOrder);
	} // ShortArray()
	
	
	/**
	 * Writes part of an array of signed shorts into a RandomAccessFile.
	 *
	 * @param shorts         an array of Java signed shorts.
	 * @param startIndex     start of the elements of the array to write.
	 * @param numShortsToPut number of short elements of the array to write.
	 * @param out            a RandomAccessFile.
	 * @param byteOrder order (endianness) of bytes to write.
	 * @return number of bytes written.
	 * @throws IOException if an I/O error occurs.
	 */
	public static long ShortArray(short[] shorts, int startIndex, int numShortsToPut, RandomAccessFile out,
								  ByteOrder byteOrder)
		throws IOException
	{
		// startIndex + numShortsToPut must lie within the array, but it is only indexed when out
		// is non-null.
		int numShorts = numShortsToPut;
		long numBytes = numShorts * 2L;
		
		if (out != null)
		{
			byte[] b = new byte[BUFFER_SIZE];
			while (numShorts > 0)
			{
				int bytesToOutput;
				// A 512-byte buffer holds 256 shorts, so the array is written in chunks of at most
				// that many.
				if ((numShorts * 2) > BUFFER_SIZE)
					bytesToOutput = BUFFER_SIZE;
				else
					bytesToOutput = numShorts * 2;
				
				for (int k = 0; k < (bytesToOutput / 2); k++)
				{
					if (byteOrder == ByteOrder.BIG_ENDIAN)
					{
						// The sign-extended int keeps bits 8 to 15 intact after >>> 8 and the byte
						// cast. For example, -2 gives fe ff little-endian and ff fe big-endian.
						b[2 * k] = (byte) (shorts[startIndex + k] >>> 8);
						b[2 * k + 1] = (byte) (shorts[startIndex + k] & 0xff);
					}
					else
					{
						b[2 * k + 1] = (byte) (shorts[startIndex + k] >>> 8);
						b[2 * k] = (byte) (shorts[startIndex + k] & 0xff);
					}
				}
				out.write(b, 0, bytesToOutput);
				numShorts -= bytesToOutput / 2;	// update number of shorts to output
				startIndex += bytesToOutput / 2;	// update array index
			}
		}
		
		return numBytes;
	} // ShortArray()
	
	
	/**
	 * Writes an array of signed integers into a data output stream.
	 *
	 * @param ints   an array of Java signed ints.
	 * @param out    a data output stream.
	 * @param byteOrder order (endianness) of bytes to write.
	 * @return number of bytes written.
	 * @throws IOException if an I/O error occurs.
	 */
	public static long IntArray(int[] ints, OutputStream out, ByteOrder byteOrder)
		throws IOException
	{
		// ints must be non-null even when out is null, since its length is read first.
		int numInts = ints.length;
		
		if (out != null)
			for (int k = 0; k < numInts; k++)
				Integer(ints[k], out, byteOrder);
		
		return numInts * 4L;
	} // IntArray()
	
	
	/**
	 * Writes an array of signed integers into a RandomAccessFile.
	 *
	 * @param ints   an array of Java signed ints.
	 * @param out    a RandomAccessFile.
	 * @param byteOrder order (endianness) of bytes to write.
	 * @return number of bytes written.
	 * @throws IOException if an I/O error occurs.
	 */
	public static long IntArray(int[] ints, RandomAccessFile out, ByteOrder byteOrder)
		throws IOException
	{
		return IntArray(ints, 0, ints.length, out, byteOrder);
	} // IntArray()
	
	
	/**
	 * Writes part of an array of signed integers into a RandomAccessFile.
	 *
	 * @param ints   an array of Java signed ints.
	 * @param startIndex     start of the elements of the array to write.
	 * @param numIntsToPut number of int elements of the array to write.
	 * @param out    a RandomAccessFile.
	 * @param byteOrder order (endianness) of bytes to write.
	 * @return number of bytes written.
	 * @throws IOException if an I/O error occurs.
	 */
	public static long IntArray(int[] ints, int startIndex, int numIntsToPut, RandomAccessFile out,
								ByteOrder byteOrder)
		throws IOException
	{
		int numInts = numIntsToPut;
		long numBytes = numInts * 4L;
		
		if (out != null)
		{
			byte[] b = new byte[BUFFER_SIZE];
			while (numInts > 0)
			{
				int bytesToOutput;
				// A 512-byte buffer holds 128 ints per write.
				if ((numInts * 4) > BUFFER_SIZE)
					bytesToOutput = BUFFER_SIZE;
				else
					bytesToOutput = numInts * 4;
				int numIntsInBuffer = bytesToOutput / 4;
				int bufferIndex = 0;
				for (int k = 0; k < numIntsInBuffer; k++)
				{
					if (byteOrder == ByteOrder.BIG_ENDIAN)
					{
						b[bufferIndex] = (byte) (ints[startIndex + k] >>> 24 & 0xff);
						b[bufferIndex + 1] = (byte) (ints[startIndex + k] >>> 16 & 0xff);
						b[bufferIndex + 2] = (byte) (ints[startIndex + k] >>> 8 & 0xff);
						b[bufferIndex + 3] = (byte) (ints[startIndex + k] & 0xff);
					}
					else
					{
						// Little-endian layout mirrors the big-endian case, with the least
						// significant byte at bufferIndex.
						b[bufferIndex + 3] = (byte) (ints[startIndex + k] >>> 24 & 0xff);
						b[bufferIndex + 2] = (byte) (ints[startIndex + k] >>> 16 & 0xff);
						b[bufferIndex + 1] = (byte) (ints[startIndex + k] >>> 8 & 0xff);
						b[bufferIndex] = (byte) (ints[startIndex + k] & 0xff);
					}
					bufferIndex += 4;
				}
				out.write(b, 0, bytesToOutput);
				// Both the remaining count and the array position advance by the ints just
				// written, so the next chunk continues where this one stopped.
				numInts -= numIntsInBuffer;	// update number of ints to output
				startIndex += numIntsInBuffer;	// update array index
			}
		}
		
		return numBytes;
	} // IntArray()
	
	
	/**
	 * Writes an array of signed longs into a data output stream.
	 *
	 * @param longs  an array of Java signed longs.
	 * @param out    a data output stream.
	 * @param byteOrder order (endianness) of bytes to write.
	 * @return number of bytes written.
	 * @throws IOException if an I/O error occurs.
	 */
	public static long LongArray(long[] longs, OutputStream out, ByteOrder byteOrder)
		throws IOException
	{
		// longs must be non-null; its length is read whether or not out is null.
		int numLongs = longs.length;
		
		if (out != null)
			for (int k = 0; k < numLongs; k++)
				Long(longs[k], out, byteOrder);
		
		return numLongs * 8L;
	} // LongArray()
	
	
	/**
	 * Writes an array of signed longs into a RandomAccessFile.
	 *
	 * @param longs  an array of Java signed longs.
	 * @param out    a RandomAccessFile.
	 * @param byteOrder order (endianness) of bytes to write.
	 * @return number of bytes written.
	 * @throws IOException if an I/O error occurs.
	 */
	public static long LongArray(long[] longs, RandomAccessFile out, ByteOrder byteOrder)
		throws IOException
	{
		return LongArray(longs, 0, longs.length, out, byteOrder);
	} // LongArray()
	
	
	/**
	 * Writes part of an array of signed longs into a RandomAccessFile.
	 *
	 * @param longs   an array of Java signed longs.
	 * @param startIndex     start of the elements of the array to write.
	 * @param nlongsToPut number of long elements of the array to write.
	 * @param out    a RandomAccessFile.
	 * @param byteOrder order (endianness) of bytes to write.
	 * @return number of bytes written.
	 * @throws IOException if an I/O error occurs.
	 */
	public static long LongArray(long[] longs, int startIndex, int nlongsToPut, RandomAccessFile out,
								ByteOrder byteOrder)
		throws IOException
	{
		int nlongs = nlongsToPut;
		long nbytes = nlongs * 8L;
		
		if (out != null)
		{
			// One 8-byte buffer is reused, and each long is written separately, rather than in
			// 512-byte chunks.
			byte[] b = new byte[8];
			for (int k = 0; k < nlongs; k++)
			{
				// Advances the local copy of startIndex; the caller's value is unchanged.
				long thisLong = longs[startIndex++];
				b[0] = (byte) ((thisLong & 0xff00000000000000L) >>> 56);
				b[1] = (byte) ((thisLong & 0x00ff000000000000L) >>> 48);
				b[2] = (byte) ((thisLong & 0x0000ff0000000000L) >>> 40);
				b[3] = (byte) ((thisLong & 0x000000ff00000000L) >>> 32);
				b[4] = (byte) ((thisLong & 0x00000000ff000000L) >>> 24);
				b[5] = (byte) ((thisLong & 0x0000000000ff0000L) >>> 16);
				b[6] = (byte) ((thisLong & 0x000000000000ff00L) >>> 8);
				b[7] = (byte) (thisLong & 0x00000000000000ffL);
				ByteSwap.swapBytes(b, byteOrder);
				out.write(b);
			}
		}
		
		return nbytes;
	} // LongArray()
	
	
	/**
	 * Writes an array of floats to a data output stream.
	 *
	 * @param floats an array of floats.
	 * @param out    a data output stream.
	 * @param byteOrder order (endianness) of bytes to write.
	 * @return number of bytes written.
	 * @throws IOException if an I/O error occurs.
	 */
	public static long FloatArray(float[] floats, OutputStream out, ByteOrder byteOrder)
		throws IOException
	{
		// floats must be non-null; its length is read whether or not out is null.
		int numFloats = floats.length;
		
		if (out != null)
			for (int k = 0; k < numFloats; k++)
				Float(floats[k], out, byteOrder);
		
		return numFloats * 4L;
	} // FloatArray()
	
	
	/**
	 * Writes an array of floats to a RandomAccessFile.
	 *
	 * @param floats an array of floats.
	 * @param out    a RandomAccessFile.
	 * @param byteOrder order (endianness) of bytes to write.
	 * @return number of bytes written.
	 * @throws IOException if an I/O error occurs.
	 */
	public static long FloatArray(float[] floats, RandomAccessFile out, ByteOrder byteOrder)
		throws IOException
	{
		return FloatArray(floats, 0, floats.length, out, byteOrder);
	} // FloatArray()
	
	
	/**
	 * Writes part of an array of floats into a RandomAccessFile.
	 *
	 * @param floats        an array of floats.
	 * @param startIndex    start of the elements of the array to write.
	 * @param numfloatsToPut number of float elements of the array to write.
	 * @param out           a RandomAccessFile.
	 * @param byteOrder order (endianness) of bytes to write.
	 * @return number of bytes written.
	 * @throws IOException if an I/O error occurs.
	 */
	public static long FloatArray(float[] floats, int startIndex, int numfloatsToPut, RandomAccessFile out,
			ByteOrder byteOrder)
		throws IOException
	{
		int numFloats = numfloatsToPut;
		// The count is computed up front as a long, so it stays correct after numFloats counts
		// down to zero.
		long numBytes = numFloats * 4L;
		
		if (out != null)
		{
			byte[] b = new byte[BUFFER_SIZE];
			while (numFloats > 0)
			{
				int bytesToOutput;
				// A 512-byte buffer holds 128 floats per write.
				if ((numFloats * 4) > BUFFER_SIZE)
					bytesToOutput = BUFFER_SIZE;
				else
					bytesToOutput = numFloats * 4;
				
				int numFloatsInBuffer = bytesToOutput / 4;
				int bufferIndex = 0;
				for (int k = 0; k < numFloatsInBuffer; k++)
				{
					// Raw bits are written, so NaN payloads are kept as they are.
					int i = Float.floatToRawIntBits(floats[startIndex + k]);
					if (byteOrder == ByteOrder.BIG_ENDIAN)
					{
						b[bufferIndex] = (byte) ((i & 0xff000000L) >>> 24);
						b[bufferIndex + 1] = (byte) ((i & 0x00ff0000L) >>> 16);
						b[bufferIndex + 2] = (byte) ((i & 0x0000ff00L) >>> 8);
						b[bufferIndex + 3] = (byte) (i & 0x000000ffL);
					}
					else
					{
						b[bufferIndex + 3] = (byte) ((i & 0xff000000L) >>> 24);
						b[bufferIndex + 2] = (byte) ((i & 0x00ff0000L) >>> 16);
						b[bufferIndex + 1] = (byte) ((i & 0x0000ff00L) >>> 8);
						b[bufferIndex] = (byte) (i & 0x000000ffL);
					}
					bufferIndex += 4;
				}
				out.write(b, 0, bytesToOutput);
				numFloats -= numFloatsInBuffer;	// update number of floats to output
				startIndex += numFloatsInBuffer;	// update array index
			}
		}
		
		return numBytes;
	} // FloatArray()
	
	
	/**
	 * Writes an array of doubles to an OutputStream.
	 *
	 * @param doubles an array of doubles.
	 * @param out     an OutputStream.
	 * @param byteOrder order (endianness) of bytes to write.
	 * @return number of bytes written.
	 * @throws IOException if an I/O error occurs.
	 */
	public static long DoubleArray(double[] doubles, OutputStream out, ByteOrder byteOrder)
		throws IOException
	{
		// doubles must be non-null; its length is read whether or not out is null.
		int numDoubles = doubles.length;
		
		if (out != null)
			for (int k = 0; k < numDoubles; k++)
				Double(doubles[k], out, byteOrder);
		
		return numDoubles * 8L;
	} // DoubleArray()
	
	
	/**
	 * Writes an array of doubles to a RandomAccessFile.
	 *
	 * @param doubles an array of doubles.
	 * @param out     a RandomAccessFile.
	 * @param byteOrder order (endianness) of bytes to write.
	 * @return number of bytes written.
	 * @throws IOException if an I/O error occurs.
	 */
	public static long DoubleArray(double[] doubles, RandomAccessFile out, ByteOrder byteOrder)
		throws IOException
	{
		return DoubleArray(doubles, 0, doubles.length, out, byteOrder);
	} // DoubleArray()
	
	
	/**
	 * Writes part of an array of doubles to a RandomAccessFile.
	 *
	 * @param doubles          an array of doubles.
	 * @param startIndex       start of the elements of the array to write.
	 * @param numdoublesToPut  number of double elements of the array to write.
	 * @param out              a RandomAccessFile.
	 * @param byteOrder order (endianness) of bytes to write.
	 * @return number of bytes written.
	 * @throws IOException if an I/O error occurs.
	 */
	public static long DoubleArray(double[] doubles, int startIndex, int numdoublesToPut, RandomAccessFile out,
			ByteOrder byteOrder)
		throws IOException
	{
		// The array is indexed even when out is null, so startIndex + numdoublesToPut must lie
		// within it. The null check happens per element inside Double.
		for (int k = startIndex; k < startIndex + numdoublesToPut; k++)
			Double(doubles[k], out, byteOrder);
		
		// The count is numdoublesToPut * 8, computed as a long.
		return numdoublesToPut * 8L;
	} // DoubleArray()
	
	
} // Output
