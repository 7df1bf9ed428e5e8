package com.velsavia.apps.jim;

/**
 * An Exception thrown if a slice is out of range for this image.
 *
 */
final class SliceOutOfRangeException extends Exception
{
	/** Constructor. */
	public SliceOutOfRangeException()
	{
		super("slice is out of range for this image");
	} // constructor

	/**
	 * Constructor.
	 *
	 * @param slice the out-of-range slice number.
	 */
	public SliceOutOfRangeException(final int slice)
	{
		// The slice number appears as given, for example "slice 12 is out of range for this
		// image".
		super("slice " + slice + " is out of range for this image");
	} // constructor

} // SliceOutOfRangeException
