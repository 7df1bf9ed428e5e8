package com.velsavia.image;

import com.velsavia.util.RecentImagesMenu$RecentImagesPopupMenu;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Listener for the popup trigger (usually a right-click) on an ImageSelectionPanel and its
 * components, which shows a popup menu of the recently-used images.
 */
class ImageSelectionPanel$RecentImagesPopupListener extends MouseAdapter
{
	final ImageSelectionPanel panel;

	ImageSelectionPanel$RecentImagesPopupListener(final ImageSelectionPanel panel0) {
		this.panel = panel0;
	}

	/**
	 * Shows the popup if the press is the popup trigger on this platform.
	 */
	@Override
	public void mousePressed(final MouseEvent e)
	{
		this.maybeShowPopup(e);
	}

	/**
	 * Shows the popup if the release is the popup trigger on this platform.
	 */
	@Override
	public void mouseReleased(final MouseEvent e)
	{
		this.maybeShowPopup(e);
	}

	/**
	 * Shows the recent images popup menu where the mouse is, if the event is the popup trigger
	 * and the panel is enabled.
	 *
	 * @param e the mouse event.
	 */
	private void maybeShowPopup(final MouseEvent e)
	{
		if (e.isPopupTrigger() && this.panel.isEnabled())
		{
			final RecentImagesMenu$RecentImagesPopupMenu popup = new RecentImagesMenu$RecentImagesPopupMenu(this.panel);
			popup.show(e.getComponent(), e.getX(), e.getY());
		}
	}
}
