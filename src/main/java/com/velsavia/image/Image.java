package com.velsavia.image;

import com.velsavia.dicom.DCMImage;
import com.velsavia.multisliceimage.Analyze.ANZImage;
import com.velsavia.multisliceimage.UNC.UNCImage;

/**
 * Static methods about the kinds of image.
 */
public final class Image
{
	/**
	 * Private constructor: this class has only static methods.
	 */
	private Image()
	{
	}

	/**
	 * Gets the pixel data type in which an image class stores colour (RGB) pixels.
	 * <p>
	 * Analyze and NIFTI images store RGB by plane, UNC images store packed colour, and DICOM
	 * images store RGB interlaced.
	 *
	 * @param imageClass the image class.
	 * @return the colour pixel data type, or null if images of this class cannot hold colour.
	 */
	public static PixelDataType getColourPixelDataType(final Class<?> imageClass)
	{
		if (imageClass == null)
			return null;
		if (ANZImage.class.isAssignableFrom(imageClass))
			return PixelDataType.RGB_BY_PLANE;
		if (UNCImage.class.isAssignableFrom(imageClass))
			return PixelDataType.COLOURPACKED;
		if (DCMImage.class.isAssignableFrom(imageClass))
			return PixelDataType.RGB_INTERLACED;
		return null;
	} // getColourPixelDataType()

} // class Image
