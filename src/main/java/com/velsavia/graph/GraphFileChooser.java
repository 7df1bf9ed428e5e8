package com.velsavia.graph;

import com.velsavia.util.Util;
import com.velsavia.util.VelsaviaFileSystemView;

import javax.swing.JFileChooser;

/**
 * The file chooser for writing graph data to a text file.
 */
class GraphFileChooser extends JFileChooser
{
	/**
	 * Creates a chooser that starts in the preferred startup directory.
	 */
	GraphFileChooser()
	{
		super(Util.getPreferredStartupDirectory(), new VelsaviaFileSystemView());
		this.setDialogTitle("Write graph data");
		this.setDialogType(JFileChooser.SAVE_DIALOG);
		this.setFileSelectionMode(JFileChooser.FILES_ONLY);
		this.setMultiSelectionEnabled(false);
	}
}
