package com.velsavia.dicomdir;

/**
 * A record of a DICOM directory or import tree: a patient/study, series, acquisition or slice.
 * Records are ordered so that they can be kept sorted in a tree.
 *
 */
public abstract class DicomRecord implements Comparable
{
	/**
	 * Compares this record with another for order.
	 *
	 * @param other the record to compare with.
	 * @return a negative number, zero or a positive number as this record is less than, equal to
	 *         or greater than the other.
	 */
	public abstract int compareRecord(DicomRecord other);

	/**
	 * Makes a string that can be used to form the (base part of the) file name of the image that
	 * this record describes.
	 *
	 * @param anonymize set to true if the name being formed is to be anonymized.
	 * @return the file name.
	 */
	public abstract String makeFileName(boolean anonymize);
} // class DicomRecord
