package com.velsavia.apps.rawconvert;

import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.WritableImage;
import com.velsavia.multisliceimage.Analyze.ANZImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.UNC.UNCImage;
import com.velsavia.multisliceimage.UNC.UNCPixFormat;
import com.velsavia.util.InvalidArgumentException;

/**
 * The data types that the converted image may be saved as. Each is named on the command line and
 * in the window by its enum name.
 */
public enum OutputDataType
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

	/**
	 * Gets the pixel type that an image of the given class is saved with for this output type.
	 *
	 * @param imageClass the class of the image.
	 * @return the pixel type.
	 * @throws InvalidArgumentException if images of that class cannot hold this type.
	 */
	public PixelDataType pixelDataTypeFor(final Class<? extends WritableImage> imageClass)
		throws InvalidArgumentException
	{
		try
		{
			if (UNCImage.class.isAssignableFrom(imageClass))
				UNCPixFormat.getInstance(this.pixelType);
			else if (ANZImage.class.isAssignableFrom(imageClass))
				ANZPixFormat.getInstance(this.pixelType);
		}
		catch (InvalidImageException e)
		{
			throw new InvalidArgumentException(imageClass.getSimpleName() + " images cannot hold " + this.pixelType + " data", e);
		}
		return this.pixelType;
	}

	@Override
	public String toString()
	{
		return this.pixelType.toString();
	}
}
