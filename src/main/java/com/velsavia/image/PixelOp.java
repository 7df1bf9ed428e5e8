package com.velsavia.image;

/**
 * Enumeration of the operations on pixels of a pixel array: either the pixels are fetched from the
 * array, or they are put into the array.
 *
 * @see PixArray
 */
public enum PixelOp
{
	/**
	 * Get (fetch) pixels from the pixel array.
	 */
	GET,

	/**
	 * Put pixels into the pixel array.
	 */
	PUT

}
