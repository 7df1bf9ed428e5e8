package com.velsavia.dicom.header;

import com.velsavia.siemens.SiemensFormatException;

import com.velsavia.platform.Platform;
import com.velsavia.util.InfoList;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A class to read and display the Image Presentation Information from a Siemens image, in group 0x28 of the Siemens shadow header.
 *
 */
class PresentationInfo2
{
	/**
	 * Image dimension.
	 */
	short imageDimension;

	/**
	 * Number of rows.
	 */
	short numberOfRows;

	/**
	 * Number of columns.
	 */
	short numberOfColumns;

	/**
	 * Pixel size.
	 */
	PixelSize pixelSize;

	/**
	 * Pixel format.
	 */
	PixelFormat pixelFormat;

	/**
	 * Compression code.
	 */
	CompressionCode compressionCode;

	/**
	 * Bits allocated.
	 */
	short bitsAllocated;

	/**
	 * Bits stored.
	 */
	short bitsStored;

	/**
	 * High bit.
	 */
	short highBit;

	/**
	 * Pixel representation.
	 */
	short pixelRepresentation;

	/**
	 * Window centre.
	 */
	WindowValue windowCentre;

	/**
	 * Window width.
	 */
	WindowValue windowWidth;

	/**
	 * Rescale intercept.
	 */
	int rescaleIntercept;

	/**
	 * Rescale slope.
	 */
	int rescaleSlope;

	/**
	 * Constructor to read the Image Presentation Information from a Siemens image file.
	 */
	public PresentationInfo2(RandomAccessFile inFile) throws SiemensFormatException, IOException
	{
		// The group starts at the absolute offset 0x1380, byte 4992, whatever the previous reader
		// consumed.
		inFile.seek(0x1380L);
		this.imageDimension = inFile.readShort();
		this.numberOfRows = inFile.readShort();
		// The row count is checked before the column count is read. An out-of-range value throws
		// SiemensFormatException, which SiemensImage turns into InvalidImageException. Zero is
		// accepted. The 5192 limit keeps ncols*nrows*2 in SiemensImage within an int: 5192*5192*2
		// = 53,913,728.
		if (this.numberOfRows >= 0 && this.numberOfRows <= 5192)
		{
			this.numberOfColumns = inFile.readShort();
			if (this.numberOfColumns >= 0 && this.numberOfColumns <= 5192)
			{
				// The two bytes are consumed and discarded, so the pixel size is read from the
				// correct position.
				inFile.readShort(); // skip over 2 bytes
				this.pixelSize = new PixelSize(inFile);
				this.pixelFormat = PixelFormat.read(inFile);
				this.compressionCode = CompressionCode.read(inFile);
				this.bitsAllocated = inFile.readShort();
				this.bitsStored = inFile.readShort();
				this.highBit = inFile.readShort();
				this.pixelRepresentation = inFile.readShort();
				this.windowCentre = new WindowValue(inFile);
				this.windowWidth = new WindowValue(inFile);
				// The intercept is stored before the slope. getIntensityRescale returns them in
				// the opposite order.
				this.rescaleIntercept = inFile.readInt();
				this.rescaleSlope = inFile.readInt();
			}
			else
			{
				throw new SiemensFormatException("invalid number of image columns: " + this.numberOfColumns);
			}
		}
		else
		{
			throw new SiemensFormatException("invalid number of image rows: " + this.numberOfRows);
		}
	} // constructor

	/**
	 * Gets a list of the information in this entry.
	 * This is used to generate reports in a standardised way.
	 *
	 * @return an InfoList object containing information on the entries in this group.
	 */
	public InfoList toInfoList()
	{
		InfoList infoList = new InfoList();
		infoList.putInfo("image_dimension", this.imageDimension);
		infoList.putInfo("number_of_rows", this.numberOfRows);
		infoList.putInfo("number_of_columns", this.numberOfColumns);
		infoList.putInfo("pixel_size", this.pixelSize.toString());
		infoList.putInfo("pixel_format", this.pixelFormat.toString());
		infoList.putInfo("compression_code", this.compressionCode.toString());
		infoList.putInfo("bits_allocated", this.bitsAllocated);
		infoList.putInfo("bits_stored", this.bitsStored);
		infoList.putInfo("high_bit", this.highBit);
		infoList.putInfo("pixel_representation", this.pixelRepresentation);
		infoList.putInfo("window_centre", this.windowCentre.toString());
		infoList.putInfo("window_width", this.windowWidth.toString());
		infoList.putInfo("rescale_intercept", this.rescaleIntercept);
		infoList.putInfo("rescale_slope", this.rescaleSlope);
		return infoList;
	}


	@Override
	public String toString()
	{
		return "Image Presentation Information (Group 0x28):" +
			Platform.LINE_SEPARATOR + "  Image dimension: " + imageDimension +
			Platform.LINE_SEPARATOR + "  Number of rows: " + numberOfRows +
			Platform.LINE_SEPARATOR + "  Number of columns: " + numberOfColumns +
			Platform.LINE_SEPARATOR + "  Pixel size: " + pixelSize.toString() +
			Platform.LINE_SEPARATOR + "  Pixel format: " + pixelFormat.toString() +
			Platform.LINE_SEPARATOR + "  Compression code: " + compressionCode.toString() +
			Platform.LINE_SEPARATOR + "  Bits allocated: " + bitsAllocated +
			Platform.LINE_SEPARATOR + "  Bits stored: " + bitsStored +
			Platform.LINE_SEPARATOR + "  High bit: " + highBit +
			Platform.LINE_SEPARATOR + "  Pixel representation: " + pixelRepresentation +
			Platform.LINE_SEPARATOR + "  Window centre: " + windowCentre.toString() +
			Platform.LINE_SEPARATOR + "  Window width: " + windowWidth.toString() +
			Platform.LINE_SEPARATOR + "  Rescale intercept: " + rescaleIntercept +
			Platform.LINE_SEPARATOR + "  Rescale slope: " + rescaleSlope + Platform.LINE_SEPARATOR;
	} // toString() method


} // PresentationInfo2 class
