package com.velsavia.dicom.header;

import com.velsavia.siemens.SiemensFormatException;

import com.velsavia.platform.Platform;
import com.velsavia.util.InfoList;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * This class reads in the shadow image presentation information (Group 0x29) - starting at location 5248 in the DICOM header.
 */
class PresentationInfo
{
	WindowStyle windowStyle;
	PixelQualityCode pixelQualityCode;
	PixelQualityValue pixelQualityValue;
	ShadowCode archiveCode;
	ShadowCode exposureCode;
	int sortCode;
	int splash;

	/**
	 * Constructor: read the shadow image presentation information from the file.
	 * @param inputStream  file to read from.
	 * @throws IOException          if a read error occurred.
	 * @throws SiemensFormatException if a coded field cannot be decoded.
	 */
	public PresentationInfo(RandomAccessFile inputStream)
		throws SiemensFormatException, IOException
	{
		// This is an absolute offset. Each read below starts where the previous one stopped, so
		// their order must match the file.
		inputStream.seek(5248);
		// Coded reads here throw SiemensFormatException when the stored code cannot be decoded.
		this.windowStyle = WindowStyle.read(inputStream);
		// These two objects consume their own bytes; archiveCode starts wherever they leave the
		// pointer.
		this.pixelQualityCode = new PixelQualityCode(inputStream);
		this.pixelQualityValue = new PixelQualityValue(inputStream);
		// The same ShadowCode reader is called twice in succession: the first value is the archive
		// code, the second the exposure code.
		this.archiveCode = ShadowCode.read(inputStream);
		this.exposureCode = ShadowCode.read(inputStream);
		this.sortCode = inputStream.readInt();
		this.splash = inputStream.readInt();
	} // constructor

	/**
	 * Returns the info contained in this shadow image presentation information as an InfoList.
	 *
	 * @return a populated InfoList object.
	 */
	public InfoList toInfoList()
	{
		// Keys are the names under which each value appears in the list. A caller looking a value
		// up must use exactly this spelling.
		InfoList infoList = new InfoList();

		infoList.putInfo("window_style", this.windowStyle.toString());
		infoList.putInfo("pixel_quality_code", this.pixelQualityCode.toString());
		infoList.putInfo("pixel_quality_value", this.pixelQualityValue.toString());
		infoList.putInfo("archive_code", this.archiveCode.toString());
		infoList.putInfo("exposure_code", this.exposureCode.toString());
		infoList.putInfo("sort_code", this.sortCode);
		infoList.putInfo("splash", this.splash);

		return infoList;
	} // toInfoList()

	/**
	 * Returns the info string contained in this shadow image presentation information.
	 *
	 * @return a string.
	 */
	@Override
	public String toString()
	{
		return "Shadow Image Presentation Information (Group 0x29):" + Platform.LINE_SEPARATOR +
			"  Window style=" + this.windowStyle.toString() + Platform.LINE_SEPARATOR +
			"  Pixel quality code=" + this.pixelQualityCode.toString() + Platform.LINE_SEPARATOR +
			"  Pixel quality value=" + this.pixelQualityValue.toString() + Platform.LINE_SEPARATOR +
			"  Archive code=" + this.archiveCode.toString() + Platform.LINE_SEPARATOR +
			"  Exposure code=" + this.exposureCode.toString() + Platform.LINE_SEPARATOR +
			"  Sort code=" + this.sortCode + Platform.LINE_SEPARATOR +
			"  Splash=" + this.splash + Platform.LINE_SEPARATOR;
	} // toString()
} // class PresentationInfo
