package com.velsavia.dicom.header;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A vector in the patient coordinate system of the shadow relationship information (Group 0x21):
 * the image position, the image normal, the image row or the image column.
 * <p>
 * It is stored as three big-endian doubles (24 bytes), x then y then z. SiemensImage negates y and
 * z to give the DICOM image position and orientation.
 */
class OrientationVector
{
	/**
	 * The components, in file order.
	 */
	final double x;
	final double y;
	final double z;

	/**
	 * Constructor: reads the three components from the file at the current position.
	 *
	 * @param file the file to read.
	 * @throws IOException if there was an I/O error reading the file.
	 */
	OrientationVector(final RandomAccessFile file)
			throws IOException
	{
		this.x = file.readDouble();
		this.y = file.readDouble();
		this.z = file.readDouble();
	}

	/**
	 * Returns the components as "x,y,z".
	 *
	 * @return the vector as text.
	 */
	@Override
	public String toString()
	{
		return this.x + "," + this.y + "," + this.z;
	}
} // class OrientationVector
