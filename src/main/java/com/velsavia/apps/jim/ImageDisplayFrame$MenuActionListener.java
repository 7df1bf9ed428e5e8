package com.velsavia.apps.jim;

import com.velsavia.platform.ErrorConsole;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The event handler for the menu items of an image display frame: the File and View menu items
 * that every frame has, and the Spawn, About, Disclaimer and Error Console items that the master
 * frames add.
 */
final class ImageDisplayFrame$MenuActionListener implements ActionListener
{
	/**
	 * The frame whose menu items are handled.
	 */
	private final ImageDisplayFrame frame;

	/**
	 * Constructor.
	 *
	 * @param frame the frame whose menu items are handled.
	 */
	ImageDisplayFrame$MenuActionListener(final ImageDisplayFrame frame)
	{
		this.frame = frame;
	}

	/**
	 * Called when a menu item is selected. The frame's own items are known by the item itself;
	 * the items added by the master frames are known by their text.
	 *
	 * @param event the event object from the selected menu item.
	 */
	@Override
	public void actionPerformed(final ActionEvent event)
	{
		final ImageDisplayFrame f = this.frame;
		final Object source = event.getSource();
		if (source == f.loadMenuItem)
			f.chooseFile();
		else if (source == f.reloadMenuItem)
			f.loadFromPath(f.getCurrentFileName(), true, true, null);
		else if (source == f.imageConverterMenuItem)
			f.showImageConverter();
		else if (source == f.rawDataConverterMenuItem)
			f.showRawDataConverter();
		else if (source == f.pictureConverterMenuItem)
			f.showPictureConverter();
		else if (source == f.dicomQueryMenuItem)
			f.showFormatConverter();
		else if (source == f.anonymiserMenuItem)
			f.showImageAnonymiser();
		else if (source == f.saveAsMenuItem)
			f.saveImage((String) null, null, false);
		else if (source == f.manageFastSavesMenuItem)
			f.showManageFastSaves();
		else if (source == f.unloadMenuItem)
			f.unloadImage();
		else if (source == f.fileManagerMenuItem)
			f.openFileManager();
		else if (source == f.closeMenuItem)
			f.setVisible(false); // hiding the frame runs its close or exit checks
		else if (source == f.profilesMenuItem)
			f.showProfiles();
		else if (source == f.orthoViewsMenuItem)
			f.showOrthogonalViews();
		else if (source == f.overlayMenuItem)
			f.showImageOverlay();
		else if (source == f.imageStatsMenuItem)
			f.showImageStats();
		else if (source == f.interpolatedMenuItem)
		{
			final boolean interpolate = f.interpolatedMenuItem.isSelected();
			// The master frame and the slave frames keep separate settings.
			if (f.parentFrame == null)
				ImageDisplayFrame.setInterpolationEnabled(interpolate);
			else
				ImageDisplayFrame.setSlaveInterpolationEnabled(interpolate);
			f.interpolationButton.setEnabled(interpolate);
			f.refreshDisplay();
		}
		else if (source == f.zoomMenuItem)
			f.showZoomDialog();
		else
		{
			final String command = event.getActionCommand();
			if ("Spawn".equals(command))
			{
				if (f instanceof MovieFrame)
					new MovieFrame(f).setVisible(true);
				else
					new MainDisplayFrame(Jim.mainFrame).setVisible(true);
			}
			else if ("About".equals(command))
				ImageDisplayFrame.showAboutDialog(f);
			else if ("Disclaimer".equals(command))
				new DisclaimerDialog(f);
			else if ("Error Console".equals(command))
				ErrorConsole.showConsole();
		}
	} // actionPerformed()
} // class ImageDisplayFrame$MenuActionListener
