package com.velsavia.util;

import java.io.File;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

/**
 * A file filter for .xml files.
 */
class XMLFileChooser$XMLFileFilter extends FileFilter
{
	public static final String FILE_EXTENSION = "xml";

	public XMLFileChooser$XMLFileFilter()
	{
	}

	/**
	 * Returns whether the given file is accepted by this filter.
	 *
	 * @param f the file to be judged.
	 * @return true if acceptable otherwise false.
	 */
	@Override
	public boolean accept(File f)
	{
		// A null file is rejected.
		if (f != null)
		{
			// Directories are accepted so the user can still navigate into them.
			if (f.isDirectory())
				return true;

			// Locale.US keeps the case folding independent of the default locale. Only the end of
			// the path matters.
			String filename = f.getAbsolutePath().toLowerCase(Locale.US);
			if (filename.endsWith("." + FILE_EXTENSION))
				return true;
		}

		return false;
	} // method accept


	/**
	 * Returns the description of this filter's acceptable files.
	 */
	@Override
	public String getDescription()
	{
		return "Extensible Markup Language (XML) Files";
	} // method getDescription

} // class XMLFileChooser$XMLFileFilter
