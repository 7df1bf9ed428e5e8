package com.velsavia.dicom;

/**
 * An exception relating to DICOM elements that hold a String.
 */
public class DicomStringElement extends DCMException
{
	/**
	 * Constructs an instance of <code>DicomStringElement</code> with a null detail message.
	 */
	public DicomStringElement()
	{
		// Passes no detail message up to DCMException.
		super();
	}

	/**
	 * Constructs an instance of <code>DicomStringElement</code> with the specified detail message.
	 * @param message the detail message.
	 */
	public DicomStringElement(String message)
	{
		super(message);
	}
}
