package com.velsavia.apps.convert;

import com.velsavia.dicomdir.SeriesTree;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.io.File;

/**
 * A worker that scans the source files chosen in the image converter frame for images, and
 * builds the frame's tree of studies, series and images from them.
 */
class ImageLoadWorker extends MonitorWorker
{
	/**
	 * The frame whose tree is built.
	 */
	final ImageConverterFrame frame;

	/**
	 * The files and folders to scan.
	 */
	private final File[] files;

	/**
	 * Creates the worker for the source files chosen in the frame.
	 *
	 * @param frame the image converter frame.
	 * @throws InvalidArgumentException if no source files are chosen.
	 */
	ImageLoadWorker(final ImageConverterFrame frame)
		throws InvalidArgumentException
	{
		this(frame, frame.layoutComponents());
	}

	/**
	 * Creates the worker for the given files.
	 *
	 * @param frame the image converter frame.
	 * @param files the files and folders to scan.
	 * @throws InvalidArgumentException if there are no files to scan.
	 */
	ImageLoadWorker(final ImageConverterFrame frame, final File[] files)
		throws InvalidArgumentException
	{
		super(frame, "Scan for Images");
		this.frame = frame;
		this.files = files;
		if (files == null || files.length == 0)
			throw new InvalidArgumentException("no source files or folders have been selected");
		this.frame.busyCursors();
	}

	/**
	 * Reads the files into the frame's tree, in the background.
	 *
	 * @param root the root node of the tree to build.
	 * @throws CancelledException if the user cancels the scan.
	 */
	void loadTree(final javax.swing.tree.DefaultMutableTreeNode root)
		throws CancelledException
	{
		SeriesTree.loadFiles(root, this.files, null, null, this.frame, this, false);
	}

	@Override
	public ExitStatus doInBackground()
	{
		// Below normal priority, so the scan yields to the interface.
		Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 1);
		try
		{
			this.loadTree(this.frame.rootNode);
		}
		catch (CancelledException e)
		{
			this.errorMessage = "cancelled";
			return ExitStatus.CANCELLED_BY_USER;
		}
		return ExitStatus.NORMAL;
	}

	@Override
	public void done()
	{
		super.done();
		this.frame.readyCursors();
		if (this.errorMessage != null)
			this.frame.showStatus(this.errorMessage);
		else
		{
			// show the tree that has been built, and report the studies found
			((javax.swing.tree.DefaultTreeModel)this.frame.tree.getModel()).reload();
			this.frame.chooseStorageDirectory();
		}
	}
}
