package com.velsavia.apps.register;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A file filter that accepts directories and registration transform files (files with the suffix
 * .rtp).
 */
class TransformFileFilter
	extends FileFilter
{
	/**
	 * Get the description of the filter, for use in file dialogs.
	 *
	 * @return the description string.
	 */
	@Override
	public String getDescription()
	{
		return "Transform files (*.rtp)";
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
		return f.getName().toLowerCase().endsWith(".rtp");
	}

} // class TransformFileFilter
