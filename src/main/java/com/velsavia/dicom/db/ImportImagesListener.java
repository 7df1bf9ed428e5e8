package com.velsavia.dicom.db;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listens to the Import images menu item: lets the user choose files to import to the database.
 */
class ImportImagesListener implements ActionListener
{
	private final DatabaseManagerFrame frame;

	/**
	 * Creates the listener.
	 *
	 * @param frame the database manager frame.
	 */
	ImportImagesListener(final DatabaseManagerFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public void actionPerformed(final ActionEvent ev)
	{
		this.frame.importImages();
	}
}
