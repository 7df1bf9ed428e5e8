package com.velsavia.util.prefs;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A file filter for the startup directory chooser: it shows directories only.
 */
class StartupDirectoryFilter extends FileFilter
{
	/** The listener whose chooser uses this filter. */
	final StartupDirectoryListener owner;

	StartupDirectoryFilter(final StartupDirectoryListener owner)
	{
		this.owner = owner;
	}

	@Override
	public boolean accept(File f)
	{
		return f != null && f.isDirectory();
	}

	@Override
	public String getDescription()
	{
		return "Directories";
	}
} // class StartupDirectoryFilter
