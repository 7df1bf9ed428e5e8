package com.velsavia.dicom;

import com.velsavia.platform.Platform;
import com.velsavia.util.VelsaviaFileSystemView;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Listens for events to do with setting the debug log file, attached to the dialog for DICOM
 * debugging options.
 */
class DebugLogFileListener
		implements ActionListener
{
	/**
	 * The dialog to be watched.
	 */
	final DicomDebugDialog dialog;

	/**
	 * Constructor.
	 *
	 * @param dialog the dialog being watched
	 */
	DebugLogFileListener(final DicomDebugDialog dialog)
	{
		this.dialog = dialog;
	}

	public void actionPerformed(final ActionEvent ae)
	{
		// The open dialog only picks a file; the file need not exist.
		final JFileChooser fc = new JFileChooser(new VelsaviaFileSystemView());
		if (fc.showOpenDialog(this.dialog) == JFileChooser.APPROVE_OPTION)
		{
			try
			{
				final File logFile = fc.getSelectedFile();
				// Checked before opening, because opening the FileOutputStream creates the file.
				boolean createdFile = !logFile.exists();
				// Append keeps earlier logs, and auto-flush writes each println out promptly.
				final PrintStream logStream = new PrintStream(new FileOutputStream(logFile, true), true); // append, with auto-flush
				if (createdFile)
				{
					try
					{
						// Any failure to set permissions, such as on a non-POSIX file system, is
						// ignored and logging still goes ahead.
						Files.setPosixFilePermissions(logFile.toPath(), Platform.DEFAULT_FILE_PERMISSIONS);
					}
					catch (Exception _e)
					{
						// do nothing
					}
				}
				// All later debug output from DicomDebug goes to this stream.
				DicomDebug.setDebugStream(logStream);
			}
			catch (FileNotFoundException e)
			{
				// the log file could not be opened; tell the user
				JOptionPane.showMessageDialog(this.dialog,
											  "Error opening debug log file: " +
													  e.getMessage(),
											  "Log file not set", JOptionPane.ERROR_MESSAGE);
			}
		}
	}
}
