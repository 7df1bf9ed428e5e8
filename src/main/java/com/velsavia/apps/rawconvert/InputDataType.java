package com.velsavia.apps.rawconvert;

import com.velsavia.image.PixelDataType;
import com.velsavia.image.WritableImage;
import com.velsavia.util.InvalidArgumentException;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The data types that raw input data may have. Each is named on the command line and in the
 * window by its enum name, and is read into the array type of its {@link PixelDataType}.
 */
enum InputDataType
{
	Byte(PixelDataType.BYTE),
	UByte(PixelDataType.UBYTE),
	Short(PixelDataType.SHORT),
	UShort(PixelDataType.USHORT),
	Int(PixelDataType.INT),
	UInt(PixelDataType.UINT),
	Long(PixelDataType.LONG),
	Float(PixelDataType.FLOAT),
	Double(PixelDataType.DOUBLE),
	Complex(PixelDataType.COMPLEX),
	DoubleComplex(PixelDataType.DOUBLECOMPLEX);

	/** The pixel type that data of this type are read into. */
	private final PixelDataType pixelType;

	InputDataType(final PixelDataType pixelType)
	{
		this.pixelType = pixelType;
	}

	/**
	 * Gets the input data type of the given enum name.
	 *
	 * @param name the enum name.
	 * @return the input data type.
	 * @throws InvalidArgumentException if no type has that name.
	 */
	static InputDataType fromName(final String name)
		throws InvalidArgumentException
	{
		try
		{
			return InputDataType.valueOf(name);
		}
		catch (IllegalArgumentException e)
		{
			throw new InvalidArgumentException("unknown input data type: " + name);
		}
	}

	/**
	 * Compares the range of this input type with that of an output type.
	 *
	 * @param outputType the output type, or null where the output type follows the input.
	 * @return a negative number if the output type cannot hold every value of this type, else zero.
	 */
	int compareRange(final OutputDataType outputType)
	{
		if (outputType == null || outputType.getPixelDataType() == this.pixelType)
			return 0;
		return outputType.getPixelDataType().isNarrowerThan(this.pixelType) ? -1 : 0;
	}

	/**
	 * Gets the pixel type of the converted data: that of the output type if one is given, else
	 * that of the input type.
	 *
	 * @param inputType  the input data type.
	 * @param outputType the output data type, or null to follow the input.
	 * @param imageType  the class of the image that is created.
	 * @return the pixel type of the output image.
	 * @throws InvalidArgumentException if images of that class cannot hold the output type.
	 */
	PixelDataType getPixelDataType(final InputDataType inputType,
								   final OutputDataType outputType,
								   final Class<? extends WritableImage> imageType)
		throws InvalidArgumentException
	{
		if (outputType != null)
			return outputType.pixelDataTypeFor(imageType);
		return inputType.pixelType;
	}

	/**
	 * Reads data of this type from a stream.
	 *
	 * @param is        the stream to read.
	 * @param nValues   the number of values to read (two per complex pixel).
	 * @param byteOrder the byte order of the data in the stream.
	 * @return the data, in the array type of this type's pixel type.
	 * @throws IOException if the stream does not hold enough data.
	 */
	Object readData(final DataInputStream is, final int nValues, final ByteOrder byteOrder)
		throws IOException
	{
		final int bytesPerValue = this.pixelType.getBitsPerPixel() / 8 / this.pixelType.getArrayElementsPerPixel();
		final byte[] bytes = new byte[nValues * bytesPerValue];
		is.readFully(bytes);
		final ByteBuffer buffer = ByteBuffer.wrap(bytes).order(byteOrder);
		switch (this)
		{
			case Byte:
			case UByte:
				return bytes;
			case Short:
			case UShort:
			{
				final short[] data = new short[nValues];
				buffer.asShortBuffer().get(data);
				return data;
			}
			case Int:
			case UInt:
			{
				final int[] data = new int[nValues];
				buffer.asIntBuffer().get(data);
				return data;
			}
			case Long:
			{
				final long[] data = new long[nValues];
				buffer.asLongBuffer().get(data);
				return data;
			}
			case Float:
			case Complex:
			{
				final float[] data = new float[nValues];
				buffer.asFloatBuffer().get(data);
				return data;
			}
			default:
			{
				final double[] data = new double[nValues];
				buffer.asDoubleBuffer().get(data);
				return data;
			}
		}
	}

	/**
	 * Converts data of this type to another pixel type.
	 *
	 * @param data      the data, as read by {@link #readData(DataInputStream, int, ByteOrder)}.
	 * @param pixelType the pixel type to convert to.
	 * @param clip      true to allow clipping to the range of the new type.
	 * @return the converted data.
	 */
	Object convert(final Object data, final PixelDataType pixelType, final boolean clip)
	{
		return this.pixelType.coerce(data, pixelType, clip);
	}

	@Override
	public String toString()
	{
		return this.pixelType.toString();
	}
}
