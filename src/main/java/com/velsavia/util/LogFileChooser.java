package com.velsavia.util;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * A JFileChooser pre-configured for choosing a text (log or report) file to write.
 */
public class LogFileChooser extends JFileChooser
{
	/**
	 * Constructor.
	 *
	 * @param currentDir the directory to start in, or <code>null</code> for the current working
	 *                   directory.
	 */
	public LogFileChooser(final String currentDir)
	{
		super(new File(currentDir != null ? currentDir : System.getProperty("user.dir")),
		      new VelsaviaFileSystemView());
		this.setDialogTitle("Write text file");
		this.setApproveButtonText("Write");
		this.setFileSelectionMode(JFileChooser.FILES_ONLY);
		FileNameExtensionFilter filter = new FileNameExtensionFilter("Text files (*.txt, *.log)", "txt", "log");
		this.addChoosableFileFilter(filter);
		this.setFileFilter(filter);
	}
}
