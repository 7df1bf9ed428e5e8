package com.velsavia.dicom;

/**
 * Checked exception raised while reading DICOM data.
 */
public class DicomException extends AbstractDicomException
{
	/**
	 * Default constructor
	 */
	public DicomException()
	{
		// With no message, getMessage() returns null.
		super();
	}

	/**
	 * Constructor that allows an error message to be set.
	 *
	 * @param message the error message.
	 */
	public DicomException(String message)
	{
		super(message);
	}
}
