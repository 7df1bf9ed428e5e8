package com.velsavia.util;

import com.velsavia.platform.Platform;
import com.velsavia.platform.Platform;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.text.MessageFormat;

import javax.swing.UIManager;
import javax.swing.filechooser.FileSystemView;

/**
 * An extension to FileSystemView that enables different standard behaviour
 * on different platforms.
 */
public class VelsaviaFileSystemView extends FileSystemView
{
	// define the localized strings for creating a file (folder)
	private static final String NEW_FOLDER_STRING = UIManager.getString("FileChooser.other.newFolder");
	/**
	 * Both names come from the current look and feel. The subsequent name is a MessageFormat
	 * pattern that takes the number.
	 */
	private static final String NEW_FOLDER_NEXT_STRING = UIManager.getString("FileChooser.other.newFolder.subsequent");

	/**
	 * Creates a new folder with a default folder name.
	 */
	@Override
	public File createNewFolder(File containingDir)
		throws IOException
	{
		if (containingDir == null)
		{
			throw new IOException("containing folder is null:");
		}

		File newFolder;
		newFolder = createFileObject(containingDir, NEW_FOLDER_STRING);

		// The plain name is tried first. After that, numbered names are tried starting at 1 (2 on
		// Windows), up to 99.
		int i = 1;
		final int max = 100;

		// numbering of subsequent folder names starts at 2 on Windows
		if (Platform.CURRENT.isWindows())
			i = 2;

		while (newFolder.exists() && (i < max))
		{
			newFolder = createFileObject(containingDir, MessageFormat.format(NEW_FOLDER_NEXT_STRING, i));
			i++;
		}

		// Once every candidate name exists, an exception is thrown rather than reusing a folder.
		if (newFolder.exists())
		{
			throw new IOException("folder already exists:"
				+ newFolder.getAbsolutePath());
		}

		// The File object alone creates nothing on disk; the directory is only created here.
		Platform.createDirectory(FileSystems.getDefault().getPath(newFolder.getPath()));

		return newFolder;
	}

} // class VelsaviaFileSystemView
