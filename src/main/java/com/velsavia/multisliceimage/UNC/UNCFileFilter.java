package com.velsavia.multisliceimage.UNC;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.swing.filechooser.FileFilter;

/**
 * A file filter that passes if a file is a UNC image file.
 */
public final class UNCFileFilter extends FileFilter
{
	/**
	 * A description of the files passed by this filter.
	 */
	private static final String DESCRIPTION = "UNC Images";

	/**
	 * The single reusable instance of this class.
	 */
	public static final UNCFileFilter INSTANCE = new UNCFileFilter();

	/**
	 * Private constructor - implements singleton pattern.
	 */
	private UNCFileFilter()
	{
	}

	/**
	 * Returns a description of the file types accepted by this filter.
	 *
	 * @return the description: "UNC Images".
	 */
	@Override
	public String getDescription()
	{
		return UNCFileFilter.DESCRIPTION;
	}

	/**
	 * The number of field addresses at the start of a UNC image file.
	 */
	private static final int N_ADDRESSES = 9;

	/**
	 * The index of the version number among the field addresses.
	 */
	private static final int I_VERNO = 8;

	/**
	 * Tests whether a file object is to be passed through this file filter.
	 * <p>
	 * A UNC file starts with the (big-endian) addresses of its data fields, followed by
	 * the title field; each address must lie within the file.
	 *
	 * @param file file to test for acceptance.
	 * @return true if the file is a directory, its name ends with ".unc", or its field addresses
	 * are those of a UNC image, otherwise false.
	 */
	@Override
	public boolean accept(final File file)
	{
		// Directories always pass, so the chooser can still navigate into them.
		if (file.isDirectory())
			return true;

		// try file ending first, which is quick
		if (file.getName().toLowerCase().endsWith(".unc"))
			return true;

		// try the field addresses at the start of the file
		try (final DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(file))))
		{
			final long length = file.length();
			for (int i = 0; i < N_ADDRESSES; i++)
			{
				final int address = dis.readInt();
				if (address < 0)
					return false;
				// every field follows the addresses and lies within the file
				if (i != I_VERNO && (address < 4 * N_ADDRESSES || address > length))
					return false;
			}
			return true;
		}
		catch (final IOException e)
		{
			// too short, or unreadable
			return false;
		}
	}
}
