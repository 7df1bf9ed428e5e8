package com.velsavia.util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A file filter that accepts directories and PDF files (by their ".pdf" extension).
 */
class PDFFileFilter extends FileFilter
{
	/**
	 * Test whether a file is a directory or a PDF file.
	 *
	 * @param f the File to test.
	 * @return true if the file is a directory or has the ".pdf" extension (of any case).
	 */
	@Override
	public boolean accept(File f)
	{
		if (f == null)
			return false;
		if (f.isDirectory())
			return true;
		return f.getName().toLowerCase(java.util.Locale.ROOT).endsWith(".pdf");
	}

	/**
	 * Get the description of the filter.
	 *
	 * @return the description string.
	 */
	@Override
	public String getDescription()
	{
		return "PDF Files (*.pdf)";
	}
}
