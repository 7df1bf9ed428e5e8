package com.velsavia.dicom.genesis;

import com.velsavia.util.InfoList;

import java.io.IOException;
import java.io.RandomAccessFile;

import static com.velsavia.platform.Platform.LINE_SEPARATOR;

/**
 * Genesis Suite Header class.
 * This class stores the Suite Header for a Genesis File.
 */
class SuiteHeader
{
	/////// data members

	String suiteId; // Suite ID

	/**
	 * The length is 114 bytes for other files and is raised to 116 when the constructor is told
	 * the file is Genesis.
	 */
	int length = 114; // length of the header in bytes

	/////// constructor methods

	/**
	 * Reads a Suite Header from a file.
	 *
	 * @param is        the input RandomAccessFile
	 * @param seekpos   position in the file to start reading the header
	 * @param isGenesis true if this is a Genesis data file.
	 */
	SuiteHeader(RandomAccessFile is, long seekpos, boolean isGenesis) throws IOException
	{
		// read all the fields from the contents of the file header
		is.seek(seekpos);
		// Only the 4-byte suite ID is read. The rest of the 114- or 116-byte header is left
		// unparsed, so the header ends at seekpos plus getLength(), not at the file pointer.
		this.suiteId = ByteStrings.readString(is, 4); // read 4 character's as the suiteId
		if (isGenesis)
			this.length += 2;
	}

	/**
	 * Get the length of the suite header.
	 *
	 * @return the length.
	 */
	public int getLength()
	{
		return this.length;
	}

	/**
	 * Get a presentable InfoList that can be rendered for the user.
	 *
	 * @return a presentable InfoList.
	 */
	public InfoList toInfoList()
	{
		InfoList il = new InfoList();
		il.putInfo("suite_ID", this.suiteId);

		return il;
	}

	/**
	 * Return a textual description of the contents of this Suite header object.
	 *
	 * @return the textual description.
	 */
	@Override
	public String toString()
	{
		return "Suite Header:" + LINE_SEPARATOR +
				"  Suite ID=" + this.suiteId + LINE_SEPARATOR;
	}

} // end of SuiteHeader class
