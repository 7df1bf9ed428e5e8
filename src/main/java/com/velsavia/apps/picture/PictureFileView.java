/*
 * Gives the picture chooser its per-file type text and icon by testing each non-directory file
 * with the shared picture filter, which opens it and reads two bytes.
 */
package com.velsavia.apps.picture;

import java.io.File;
import java.io.FileNotFoundException;

import javax.swing.Icon;
import javax.swing.filechooser.FileView;

class PictureFileView extends FileView
{

	/* (non-Javadoc)
	 * @see javax.swing.filechooser.FileView#getTypeDescription(java.io.File)
	 */
	@Override
	public String getTypeDescription(final File file)
	{
		try
		{
			// keeps the catch clause below reachable for the compiler
			if (false)
				throw new FileNotFoundException();
			if (file.isDirectory())
				return null;
			if (PictureFileFilter.INSTANCE.accept(file))
				return "picture";
			// Only reached after accept failed, so describe usually returns its fallback text.
			return PictureFileFilter.describe(file);
		}
		catch (FileNotFoundException e)
		{
			return "picture not found";
		}
	}

	/* (non-Javadoc)
	 * @see javax.swing.filechooser.FileView#getIcon(java.io.File)
	 */
	@Override
	public Icon getIcon(final File file)
	{
		if (file.isDirectory())
			return null;
		// Non-pictures get null, leaving the default icon.
		if (PictureFileFilter.INSTANCE.accept(file))
			return PictureFileChooser.icon;
		else
			return null;
	}

} // class PictureFileView
