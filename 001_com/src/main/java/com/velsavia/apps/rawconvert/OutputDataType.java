package com.velsavia.apps.rawconvert;

import com.velsavia.image.PixelDataType;

/**
 * The data types that the converted image may be saved as. Each is named on the command line and
 * in the window by its enum name.
 */
enum OutputDataType
{
	Byte(PixelDataType.BYTE),
	UByte(PixelDataType.UBYTE),
	Short(PixelDataType.SHORT),
	UShort(PixelDataType.USHORT),
	Int(PixelDataType.INT),
	Float(PixelDataType.FLOAT),
	Double(PixelDataType.DOUBLE),
	Complex(PixelDataType.COMPLEX);

	/** The pixel type of the saved image. */
	private final PixelDataType pixelType;

	OutputDataType(final PixelDataType pixelType)
	{
		this.pixelType = pixelType;
	}

	/**
	 * Gets the pixel type of the saved image.
	 *
	 * @return the pixel type.
	 */
	PixelDataType getPixelDataType()
	{
		return this.pixelType;
	}

	@Override
	public String toString()
	{
		return this.pixelType.toString();
	}
}
