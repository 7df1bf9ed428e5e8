package com.velsavia.multisliceimage.UNC;

import com.velsavia.image.PixelDataType;
import com.velsavia.io.Output;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;

import lombok.SneakyThrows;

/**
 * The UNC 'pix_format' field.
 */
public enum UNCPixFormat
{
	/** Undefined. */
	UNKNOWN(0, "UNKNOWN"),

	/** Unsigned byte. */
	BYTE(1, "UNSIGNED BYTE"),

	/** Short (signed short). */
	SHORT(2, "SHORT"),

	/** Long (signed int). */
	LONG(3, "LONG"),

	/** Real (float). */
	REAL(4, "REAL"),

	/** Complex. */
	COMPLEX(5, "COMPLEX"),

	/** Double. */
	DOUBLE(6, "DOUBLE"),

	/** Grey (signed short). */
	GREY(8, "GREY"),

	/** Colour. */
	COLOR(16, "COLOR"),

	/** Packed colour. */
	COLORPACKED( 32, "COLORPACKED"),

	/** User-defined. */
	USERPACKED( 128, "USERPACKED");

	/** The format code. */
	private int formatCode;

	/** The format string. */
	private String formatString;

	/**
	 * Private constructor for enum.
	 * @param formatCode the format code.
	 * @param formatString the format String.
	 */
	UNCPixFormat(final int formatCode,
				 final String formatString)
	{
		this.formatCode = formatCode;
		this.formatString = formatString;
	} // private constructor

	/**
	 * Gets the instance corresponding to a big-endian format code read from an input stream.
	 * @param stream the input stream to read from.
	 * @return the instance corresponding to the format code.
	 * @throws com.velsavia.multisliceimage.UNC.UNCException for an invalid format code.
	 * @throws java.io.IOException if an I/O error occurred while reading from the stream.
	 */
	static UNCPixFormat getInstance(final DataInputStream stream)
		throws UNCException, IOException
	{
		// DataInputStream.readInt always reads 4 bytes as big-endian, so the code is read the same
		// way on every platform. A short stream throws EOFException.
		final int formatCode = stream.readInt();
		return getInstance(formatCode);
	} // getInstance()

	/**
	 * Gets the instance corresponding to a big-endian format code read from a file.
	 * @param stream the file to read from.
	 * @return the instance corresponding to the format code.
	 * @throws com.velsavia.multisliceimage.UNC.UNCException for an invalid format code.
	 * @throws java.io.IOException if an I/O error occurred while reading from the file.
	 */
	static UNCPixFormat getInstance(final RandomAccessFile stream)
		throws UNCException, IOException
	{
		// RandomAccessFile.readInt is also big-endian, so this matches the stream overload and
		// write().
		final int formatCode = stream.readInt();
		return getInstance(formatCode);
	} // getInstance()

	/**
	 * Gets an instance corresponding to a format code.
	 * @param formatCode the format code.
	 * @return the instance corresponding to the format code.
	 * @throws UNCException for an invalid format code.
	 */
	private static UNCPixFormat getInstance(final int formatCode)
		throws UNCException
	{
		// find the pixel format that corresponds to this format code
		for (UNCPixFormat f : UNCPixFormat.values())
		{
			// Codes are distinct, so the first match is the only one. Codes with no constant, such
			// as 7 or 9, fall through to the exception.
			if (formatCode == f.formatCode)
			{
				return f;
			}
		}

		throw new UNCException("invalid UNC pixel format code: " + formatCode);
	} // getInstance

	/**
	 * Writes the format code for this pixel format to a BufferedOutputStream in big-endian byte order.
	 *
	 * @param stream the stream to write to.
	 * @return the number of bytes written (should be 4).
	 * @throws IOException if an I/O error occurred while writing to the stream.
	 */
	long write(final BufferedOutputStream stream)
		throws IOException
	{
		// This writes big-endian so that both getInstance readers decode the same code.
		return Output.Integer(this.formatCode, stream, ByteOrder.BIG_ENDIAN);
	} // write()

	/**
	 * Gets the number of bytes used to represent a pixel in this pixel format.
	 *
	 * @return the number of bytes used to represent a pixel.
	 */
	public int getBytesPerPixel()
	{
		// The size comes from the mapped PixelDataType, not from this constant. For example, GREY
		// reports the size of SHORT. COLOR and USERPACKED map to UNDEFINED.
		return this.getPixelDataType().getBitsPerPixel() / 8;
	} // getBytesPerPixel()

	/**
	 * Returns the pixel format as a string.
	 *
	 * @return the pixel format as a string.
	 */
	public String toString()
	{
		return this.formatString;
	}

	/**
	 * Gets an instance corresponding to a com.velsavia.image PixelDataType.
	 * Colour data types (packed, interlaced or by-plane RGB) all return COLORPACKED.
	 *
	 * @param dataType the data type.
	 * @return the instance corresponding to the PixelDataType.
	 * @throws UNCException       if there is no instance corresponding to the specified data type.
	 */
	@SneakyThrows
	public static UNCPixFormat getInstance(final PixelDataType dataType) throws UNCException
	{
		// Switching on a null dataType throws NullPointerException. The mapping does not
		// round-trip. BYTE and SHORT both become GREY, which maps back to SHORT. USHORT is widened
		// to LONG, which maps back to INT, because its range does not fit a signed short. The
		// SHORT constant is never returned here.
		switch (dataType)
		{
			case UNDEFINED :
				return UNCPixFormat.UNKNOWN;

			case UBYTE :
				return UNCPixFormat.BYTE;

			case BYTE :
			case SHORT :
				return UNCPixFormat.GREY;
			case USHORT :
			case INT:
				return UNCPixFormat.LONG;
			case FLOAT:
				return UNCPixFormat.REAL;
			case COMPLEX:
				return UNCPixFormat.COMPLEX;
			case DOUBLE :
				return UNCPixFormat.DOUBLE;
			case RGB_INTERLACED: // not quite accurate unless its a packed RGB image, but whatever
			case RGB_BY_PLANE: // not quite accurate unless its a packed RGB image, but whatever
			case COLOURPACKED:
				return UNCPixFormat.COLORPACKED;
			default :
				// Because of @SneakyThrows, this checked UNCException escapes without a throws
				// clause, so callers are not forced to catch it.
				throw new UNCException("no UNC pixel format corresponding to " + dataType.toString());
		}
	} // getInstance()

	/**
	 * Gets the corresponding PixelDataType.
	 * @return the corresponding PixelDataType.
	 */
	public PixelDataType getPixelDataType()
	{
		switch (this)
		{
			case UNKNOWN : return PixelDataType.UNDEFINED;
			case BYTE : return PixelDataType.UBYTE;
			case SHORT : return PixelDataType.SHORT;
			case LONG : return PixelDataType.INT;
			case REAL : return PixelDataType.FLOAT;
			case COMPLEX : return PixelDataType.COMPLEX;
			case DOUBLE : return PixelDataType.DOUBLE;
			case GREY : return PixelDataType.SHORT;
			case COLORPACKED : return PixelDataType.COLOURPACKED;
			// COLOR and USERPACKED have no PixelDataType and land here.
			default : return PixelDataType.UNDEFINED;
		} // switch
	} // getPixelDataType()
} // UNCPixFormat
