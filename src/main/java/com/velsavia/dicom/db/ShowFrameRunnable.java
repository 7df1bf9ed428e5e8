package com.velsavia.dicom.db;

/**
 * Brings the database manager frame to the front once it has been shown, and fills its tree
 * with the studies found by the search options.
 */
class ShowFrameRunnable implements Runnable
{
	private final DatabaseManagerFrame frame;

	/**
	 * Creates the runnable.
	 *
	 * @param frame the database manager frame that has been shown.
	 */
	ShowFrameRunnable(final DatabaseManagerFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public void run()
	{
		this.frame.toFront();
		this.frame.search();
	}
}
