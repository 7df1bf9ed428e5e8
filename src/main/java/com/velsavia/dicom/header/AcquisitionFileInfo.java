package com.velsavia.dicom.header;

import com.velsavia.siemens.FixedStringReader;

import com.velsavia.dicom.ScanningSequence;
import com.velsavia.platform.Platform;
import com.velsavia.util.InfoList;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * This class reads in the shadow data acquisition file information (Part 4) (Group 0x19) - starting at location 2944 in the DICOM header.
 * These fields are stored as strings in Part 4 of the shadow acquisition information
 *
 */
class AcquisitionFileInfo
{
	final String parameterFile;
	final String sequenceFile;
	final String sequenceOwner;
	final String sequenceDescription;
	/**
	 * This is not read from the file: it is derived from sequenceDescription in the constructor.
	 * It is not included in toInfoList or toString.
	 */
	ScanningSequence dicomSequenceType; // the scanning sequence found in the sequence description

	/**
	 * Constructor: read the shadow information part 4 from the file.
	 * @param inputStream  file to read from.
	 * @throws IOException          if a read error occurred.
	 */
	public AcquisitionFileInfo(RandomAccessFile inputStream)
		throws IOException
	{
		// Four fixed-width strings of 65, 65, 9 and 9 bytes, 148 in all, so this section spans
		// 2944 to 3092.
		inputStream.seek(2944);
		this.parameterFile = FixedStringReader.readFixedString(inputStream, 64);
		this.sequenceFile = FixedStringReader.readFixedString(inputStream, 64);
		this.sequenceOwner = FixedStringReader.readFixedString(inputStream, 8);
		this.sequenceDescription = FixedStringReader.readFixedString(inputStream, 8);

		// determine the ScanningSequence from the sequenceDescription
		this.dicomSequenceType = ScanningSequence.SE; // default value
		// Only the description is upper-cased. Constant names are compared exactly as declared.
		String upperDescription = this.sequenceDescription.toUpperCase(); // convert to upper case
		// Every constant is tried, and a later match overwrites an earlier one, so when several
		// names occur the one declared last wins. Any substring counts: a description "XSEQ"
		// matches "SE". With no match, SE stays.
		for (ScanningSequence nextDICOMSeq : ScanningSequence.values())
		{
			if (upperDescription.indexOf(nextDICOMSeq.name()) >= 0) // see if the description contains the sequence label
			{
				this.dicomSequenceType = nextDICOMSeq;
			}
		}

	} // constructor

	/**
	 * Returns the info contained in this acquisition file information as an InfoList.
	 *
	 * @return a populated InfoList object.
	 */
	public InfoList toInfoList()
	{
		InfoList infoList = new InfoList();

		infoList.putInfo("parameter_file", this.parameterFile);
		infoList.putInfo("sequence_file", this.sequenceFile);
		infoList.putInfo("sequence_owner", this.sequenceOwner);
		infoList.putInfo("sequence_description", this.sequenceDescription);

		return infoList;
	} // toInfoList()

	/**
	 * Returns the info string contained in this acquisition file information.
	 *
	 * @return a string.
	 */
	@Override
	public String toString()
	{
		return "Shadow Acquisition Information  Part 4 (Group 0x19):" + Platform.LINE_SEPARATOR +
			"  Parameter file=" + this.parameterFile + Platform.LINE_SEPARATOR +
			"  Sequence file=" + this.sequenceFile + Platform.LINE_SEPARATOR +
			"  Sequence owner=" + this.sequenceOwner + Platform.LINE_SEPARATOR +
			"  Sequence description=" + this.sequenceDescription + Platform.LINE_SEPARATOR;

	} // toString()
} // class AcquisitionFileInfo
