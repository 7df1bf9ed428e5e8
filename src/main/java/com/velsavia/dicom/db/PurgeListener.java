package com.velsavia.dicom.db;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listens to the Purge database menu item.
 */
class PurgeListener implements ActionListener
{
	private final DatabaseManagerFrame frame;

	/**
	 * Creates the listener.
	 *
	 * @param frame the database manager frame.
	 */
	PurgeListener(final DatabaseManagerFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public void actionPerformed(final ActionEvent ev)
	{
		this.frame.purgeDatabase();
	}
}
