package com.velsavia.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.swing.filechooser.FileFilter;

/**
 * A file filter that accepts directories and serialized object files.
 *
 */
public final class SerializedFileFilter extends FileFilter
{
	/**
	 * The file extension to use.
	 */
	public static final String EXTENSION = "ser";

	private static final String DESCRIPTION = "Serialized Object Files";

	/**
	 * The only instance of this filter.
	 */
	public static final SerializedFileFilter INSTANCE = new SerializedFileFilter();

	// private constructor - use the singleton.
	private SerializedFileFilter()
	{
	} // constructor


	/**
	 * Get the description of the filter.
	 * This method returns the description string for use in file dialogs.
	 *
	 * @return the description string.
	 */
	@Override
	public String getDescription()
	{
		return DESCRIPTION;
	} // getDescription()


	/**
	 * Test whether a file is a directory or starts with the expected magic number.
	 *
	 * @param f the File to test.
	 *
	 * @return true if the file is a directory or starts with the expected magic number;
	 *         false otherwise, or if the file cannot be read.
	 */
	@Override
	public boolean accept(File f)
	{
		// A null file is rejected instead of throwing.
		if (f == null)
			return false;

		// Directories are always accepted so a file chooser can navigate into them.
		if (f.isDirectory())
			return true;

		// check the magic number at the start of the file
		try (RandomAccessFile raf = new RandomAccessFile(f, "r"))
		{
			byte[] buffer = new byte[4];
			// readFully throws EOFException for files shorter than 4 bytes, so short or unreadable
			// files are rejected. Only the content decides acceptance; the extension is not
			// checked.
			raf.readFully(buffer);
			if (buffer[0] == (byte) 0xAC &&
				buffer[1] == (byte) 0xED &&
				buffer[2] == 0x00 &&
				buffer[3] == 0x05)
				return true;

			return false;
		}
		catch (IOException e)
		{
			return false;
		}
	} // accept()

} // class SerializedFileFilter
