package com.velsavia.util;

import com.velsavia.image.ImageSelectionPanel;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * A popup menu which lists the most recent images opened in this application.
 */
public class RecentImagesMenu$RecentImagesPopupMenu extends JPopupMenu
{
	/**
	 * Constructs a popup menu which lists the most recent images opened in the application.
	 * Use this if you have a com.velsavia.image.ImageSelectionPanel.
	 *
	 * @param imageSelectionPanel a ImageSelectionPanel which wants to show this menu.
	 */
	public RecentImagesMenu$RecentImagesPopupMenu(final ImageSelectionPanel imageSelectionPanel)
	{
		// The items are built once, from the list as it is now. This menu is not registered with
		// RecentImagesMenu, so addImage never refreshes it.
		RecentImagesMenu$RecentImageMenuListener recentImageMenuListener = new RecentImagesMenu$RecentImageMenuListener(imageSelectionPanel);
		// Locks the shared list, as the other users of RecentImagesMenu.recentImages do.
		synchronized (RecentImagesMenu.recentImages)
		{
			for (int i = 0; i < RecentImagesMenu.recentImages.size(); i++)
			{
				final JMenuItem item = new JMenuItem(Integer.toString(i + 1) + ": " + RecentImagesMenu.recentImages.get(i));
				item.setActionCommand(RecentImagesMenu.recentImages.get(i));
				item.addActionListener(recentImageMenuListener);
				item.setToolTipText("Click to select this image");
				this.add(item);
			}
		}
	}
} // RecentImagesMenu$RecentImagesPopupMenu class
