package com.velsavia.dicom;

/**
 * An exception relating to DICOM elements that hold a String.
 */
public class DicomStringElement extends DicomElementException
{
	/**
	 * Constructs an instance of <code>DicomStringElement</code> with a null detail message.
	 */
	public DicomStringElement()
	{
		// Passes no detail message up to DicomElementException.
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
