package com.velsavia.multisliceimage.roi;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A file filter that accepts directories and ROI files (files with the suffix .roi).
 */
class ROIFileFilter extends FileFilter
{
	/**
	 * The description of the filter.
	 */
	private final String description;

	/**
	 * The suffix of the accepted files, in lower case, with its dot.
	 */
	private final String suffix;

	/**
	 * Constructs a filter for ROI files (*.roi).
	 */
	ROIFileFilter()
	{
		this("ROI files (*.roi)", ".roi");
	}

	/**
	 * Constructs a filter for files with another suffix.
	 *
	 * @param description the description of the filter.
	 * @param suffix      the suffix of the accepted files, in lower case, with its dot.
	 */
	ROIFileFilter(final String description, final String suffix)
	{
		this.description = description;
		this.suffix = suffix;
	}

	/**
	 * Get the description of the filter, for use in file dialogs.
	 *
	 * @return the description string.
	 */
	@Override
	public String getDescription()
	{
		return this.description;
	}

	/**
	 * Test whether a file is a directory or has the expected suffix (in any case).
	 *
	 * @param f the File to test.
	 * @return true if the file is a directory or has the expected suffix.
	 */
	@Override
	public boolean accept(final File f)
	{
		if (f == null)
			return false;
		if (f.isDirectory())
			return true;
		return f.getName().toLowerCase().endsWith(this.suffix);
	}
}
