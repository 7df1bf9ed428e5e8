package com.velsavia.multisliceimage.Analyze;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A file filter that passes if a file is a single-file NIFTI image file, by its file name ending.
 */
public final class NIFTIFileFilter extends FileFilter
{
	/**
	 * A description of the files passed by this filter.
	 */
	private static final String DESCRIPTION = "NIFTI Images (.nii)";

	/**
	 * The single reusable instance of this class.
	 */
	public static final NIFTIFileFilter INSTANCE = new NIFTIFileFilter();

	/**
	 * Private constructor - implements singleton pattern.
	 */
	private NIFTIFileFilter()
	{
	}

	/**
	 * Returns a description of the file types accepted by this filter.
	 *
	 * @return the description: "NIFTI Images (.nii)".
	 */
	@Override
	public String getDescription()
	{
		return NIFTIFileFilter.DESCRIPTION;
	}

	/**
	 * Tests whether a file object is to be passed through this file filter.
	 *
	 * @param file file to test for acceptance.
	 * @return true if the file is a directory, or its name ends with ".nii" or ".nii.gz",
	 * otherwise false.
	 */
	@Override
	public boolean accept(final File file)
	{
		// Directories always pass, so the chooser can still navigate into them.
		if (file.isDirectory())
			return true;

		final String filename = file.getName().toLowerCase();
		return filename.endsWith(".nii") || filename.endsWith(".nii.gz");
	}
}
