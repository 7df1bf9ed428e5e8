package com.velsavia.apps.convert;

import com.velsavia.dicomdir.DicomDirReader;
import com.velsavia.util.InvalidArgumentException;

import java.io.File;
import java.io.IOException;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A worker that reads a DICOMDIR file and builds the image converter frame's tree of studies,
 * series and images from it.
 */
class DicomDirLoadWorker extends ImageLoadWorker
{
	/**
	 * The DICOMDIR file to read.
	 */
	private final File dicomDirFile;

	/**
	 * Creates the worker.
	 *
	 * @param frame        the image converter frame.
	 * @param dicomDirFile the DICOMDIR file to read.
	 * @throws InvalidArgumentException if the DICOMDIR file does not exist.
	 */
	DicomDirLoadWorker(final ImageConverterFrame frame, final File dicomDirFile)
		throws InvalidArgumentException
	{
		super(frame, new File[] { dicomDirFile });
		if (!dicomDirFile.exists())
			throw new InvalidArgumentException("DICOMDIR file " + dicomDirFile + " does not exist");
		this.dicomDirFile = dicomDirFile;
	}

	/**
	 * Reads the DICOMDIR into the frame's tree, in the background.
	 *
	 * @param root the root node of the tree to build.
	 */
	@Override
	void loadTree(final DefaultMutableTreeNode root)
	{
		try
		{
			DicomDirReader.readDicomDir(root, this.dicomDirFile, (java.io.PrintStream)null);
		}
		catch (IOException e)
		{
			this.errorMessage = this.dicomDirFile + ": " + e.getMessage();
		}
	}
}
