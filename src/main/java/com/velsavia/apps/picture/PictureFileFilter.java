package com.velsavia.apps.picture;

import java.io.File;
import java.io.IOException;

import javax.swing.filechooser.FileFilter;

/**
 * A file filter for picture files.
 */
public class PictureFileFilter extends FileFilter
{
	/** The description to show in the filter list.  */
	private static final String FILTER_DESCRIPTION = "Pictures";

	/**
	 * The singleton instance of the filter.
	 */
	public static final PictureFileFilter INSTANCE = new PictureFileFilter();


	/**
	 * Private constructor.
	 */
	private PictureFileFilter()
	{
	}

	@Override
	public String getDescription()
	{
		return FILTER_DESCRIPTION;
	}


	/**
	 * Returns a description of the picture format of a file.
	 */
	public static String describe(File f)
	{
		try
		{
			// Any file whose format cannot be identified is described as not supported rather than
			// raising an error.
			final PictureFormat format = PictureFormat.fromFile(f);
			return format.getDescription();
		}
		catch (PictureException ex)
		{
			return "not a supported picture";
		}
	} // describe() method



	/**
	 * @see FileFilter#accept(java.io.File)
	 */
	@Override
	public boolean accept(final File f)
	{
		// Directories always pass so the user can navigate into them.
		if (f.isDirectory())
			return true;

		try
		{
			// keeps the IOException alternative of the catch clause reachable for the compiler
			if (false)
				throw new IOException();
			// Acceptance depends on the file's first two bytes, not its extension.
			PictureFormat.fromFile(f);
			return true;
		}
		catch (PictureException|IOException ex)
		{
			return false;
		}
	} // accept() method



	/**
	 * Strips only an extension in the last path component, e.g. "/a/scan.tif" becomes "/a/scan",
	 * while "/a/b.c/scan" is unchanged because its dot precedes the last separator.
	 */
	static String baseName(final String fileName)
	{
		fileName.toLowerCase();
		final int dot = fileName.lastIndexOf(".");
		if (dot < 0 || dot < fileName.lastIndexOf(File.separatorChar)) // no extension
			return fileName;
		return fileName.substring(0, dot);
	}

} // PictureFileFilter
