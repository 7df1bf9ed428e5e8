package com.velsavia.multisliceimage.roi;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A file filter that accepts directories and ImageJ ROI set archives (files with the suffix .zip).
 */
class ImageJROIFileFilter extends FileFilter
{
	/**
	 * Get the description of the filter, for use in file dialogs.
	 *
	 * @return the description string.
	 */
	@Override
	public String getDescription()
	{
		return "ImageJ ROI sets (*.zip)";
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
		return f.getName().toLowerCase().endsWith(".zip");
	}
}
