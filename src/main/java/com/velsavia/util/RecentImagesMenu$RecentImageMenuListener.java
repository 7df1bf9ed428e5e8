/*
 * Opens the image whose path is the clicked menu item's action command. Each instance holds
 * exactly one target, either a CanLoadImage or an ImageSelectionPanel. With a CanLoadImage, the
 * current image must unload first, and then an ImageLoaderWorker loads the new file in the
 * background. With a panel, the file is only selected in the panel and not loaded.
 */
package com.velsavia.util;

import com.velsavia.image.ImageSelectionPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;

import javax.swing.JMenuItem;

/**
 * A listener for recent image options (e.g. in the File menu).
 */
class RecentImagesMenu$RecentImageMenuListener implements ActionListener
{
	private final CanLoadImage canLoadImage;
	private final ImageSelectionPanel imageSelectionPanel;

	RecentImagesMenu$RecentImageMenuListener(final CanLoadImage canLoadImage)
	{
		this.canLoadImage = canLoadImage;
		this.imageSelectionPanel = null;
	}

	RecentImagesMenu$RecentImageMenuListener(final ImageSelectionPanel imageSelectionPanel)
	{
		this.canLoadImage = null;
		this.imageSelectionPanel = imageSelectionPanel;
	}

	@Override
	public void actionPerformed(final ActionEvent evt)
	{
		JMenuItem menuItem = (JMenuItem) evt.getSource();
		try
		{
			String imageFileName = menuItem.getActionCommand();
			if (this.canLoadImage != null)
			{
				// If unloading is refused, the current image stays and nothing new is loaded.
				if (this.canLoadImage.unloadImage())
				{
					ImageLoaderWorker ilw = new ImageLoaderWorker(this.canLoadImage,
																  new File(imageFileName),
																  true,
																  null);
					ilw.execute();
				}
			}
			if (this.imageSelectionPanel != null)
				this.imageSelectionPanel.setFile(new File(imageFileName));
		}
		catch (FileNotFoundException fnfe)
		{
			this.canLoadImage.showError(fnfe.getMessage());
		}
		catch (CancelledException ce)
		{
			// The loader's cancellation is reported as a status message rather than as an error.
			this.canLoadImage.showStatus("image load cancelled");
		}
	}
}
