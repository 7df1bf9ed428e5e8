package com.velsavia.multisliceimage.Analyze;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A file filter that passes if a file is an Analyze (or NIFTI header/image pair) image file, by its file name ending.
 */
public final class AnalyzeFileFilter extends FileFilter
{
	/**
	 * A description of the files passed by this filter.
	 */
	private static final String DESCRIPTION = "Analyze Images (.hdr/.img)";

	/**
	 * The single reusable instance of this class.
	 */
	public static final AnalyzeFileFilter INSTANCE = new AnalyzeFileFilter();

	/**
	 * Private constructor - implements singleton pattern.
	 */
	private AnalyzeFileFilter()
	{
	}

	/**
	 * Returns a description of the file types accepted by this filter.
	 *
	 * @return the description: "Analyze Images (.hdr/.img)".
	 */
	@Override
	public String getDescription()
	{
		return AnalyzeFileFilter.DESCRIPTION;
	}

	/**
	 * Tests whether a file object is to be passed through this file filter.
	 *
	 * @param file file to test for acceptance.
	 * @return true if the file is a directory, or its name ends with ".hdr" or ".img"
	 * (optionally followed by ".gz"), otherwise false.
	 */
	@Override
	public boolean accept(final File file)
	{
		// Directories always pass, so the chooser can still navigate into them.
		if (file.isDirectory())
			return true;

		final String filename = file.getName().toLowerCase();
		return filename.endsWith(".hdr") || filename.endsWith(".img") ||
			   filename.endsWith(".hdr.gz") || filename.endsWith(".img.gz");
	}
}
