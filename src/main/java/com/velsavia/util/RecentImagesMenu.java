package com.velsavia.util;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * A menu which lists the most recent images opened in this application.
 * <p>
 * Use this menu if you have a class which can load an image.
 * <p>
 * Use RecentImagesMenu$RecentImagesPopupMenu if you have a com.velsavia.image.ImageSelectionPanel.
 */
public class RecentImagesMenu extends JMenu
{
	// preference names
	private static final String PREFERENCES_NODE_NAME = "com/velsavia/util";
	private static final String N_RECENT_IMAGES_PREFERENCE_NAME = "numberOfRecentImages";
	private static final String RECENT_IMAGES_PREFERENCE_NAME = "recentImages";

	/**
	 * Shared by every menu, most recent first. Access is guarded by synchronizing on the list
	 * itself.
	 */
	static final List<String> recentImages = new LinkedList<>();
	private static final List<RecentImagesMenu> recentImagesMenus = new LinkedList<>();

	public static final int DEFAULT_N_RECENT_IMAGES = 10;
	public static final int MAX_N_RECENT_IMAGES = 30;
	static int preferredNRecentImages = DEFAULT_N_RECENT_IMAGES;

	/**
	 * Reads entries 0 to preferredNRecentImages - 1, skipping any that are missing or empty.
	 */
	static
	{
		final Preferences prefs = Preferences.userRoot().node(PREFERENCES_NODE_NAME);
		preferredNRecentImages = prefs.getInt(N_RECENT_IMAGES_PREFERENCE_NAME, DEFAULT_N_RECENT_IMAGES);
		for (int i = 0; i < preferredNRecentImages; i++)
		{
			String recentImage = prefs.get(RECENT_IMAGES_PREFERENCE_NAME + Integer.toString(i), "");
			if (recentImage != null && recentImage.length() > 0)
				recentImages.add(recentImage);
		}
	}

	private final CanLoadImage canLoadImage;

	/**
	 * Constructs a menu which lists the most recent images opened in this application.
	 * Use this constructor if you have a class which can load an image.
	 *
	 * @param canLoadImage interface reference to a class which can load images.
	 */
	public RecentImagesMenu(final CanLoadImage canLoadImage)
	{
		super("Recent Images");
		this.canLoadImage = canLoadImage;
		this.repopulate();
		// The menu is registered so that addImage repopulates it. removeMenu must be called when
		// it closes, or the list keeps a reference to it.
		recentImagesMenus.add(this); // add this menu to the list of recent image menus
	}

	/**
	 * Repopulates this menu based on the recently opened images.
	 */
	private void repopulate()
	{
		// repopulate the recent image menu
		this.removeAll();
		RecentImagesMenu$RecentImageMenuListener recentImageMenuListener = new RecentImagesMenu$RecentImageMenuListener(this.canLoadImage);
		synchronized (recentImages)
		{
			for (int i = 0; i < recentImages.size(); i++)
			{
				final JMenuItem item = new JMenuItem(Integer.toString(i + 1) + ": " + recentImages.get(i));
				item.setActionCommand(recentImages.get(i));
				item.addActionListener(recentImageMenuListener);
				item.setToolTipText("Click to select this image");
				this.add(item);
			}
		}
	}

	/**
	 * Adds an image to the list of recently opened images.
	 * <p>
	 * This method can be called with a nonexistent name without harm, the call will be ignored.
	 * This is useful for calling this method from catch blocks where we don't know whether
	 * the file exists or not.
	 * <p>
	 * The image name is stored as a canonical image name.
	 *
	 * @param imageName name of image file (directory + filename).
	 */
	public static void addImage(final String imageName)
	{
		synchronized (recentImages)
		{
			// A name that does not exist changes nothing, although the stored preferences below
			// are still rewritten.
			File file = new File(imageName);
			if (file.exists())
			{
				String canonicalImageName;
				try
				{
					// Canonical paths make two spellings of the same file count as one entry. The
					// absolute path is used if the canonical one cannot be found.
					canonicalImageName = file.getCanonicalPath();
				}
				catch (IOException ioe)
				{
					canonicalImageName = file.getAbsolutePath();
				}
				if (!recentImages.contains(canonicalImageName))
				{
					recentImages.add(0, canonicalImageName);
					// Drops entries from the tail until the list is no longer than
					// preferredNRecentImages.
					while (recentImages.size() > preferredNRecentImages)
						recentImages.remove(preferredNRecentImages);
				}
				else // move an image we've seen before to first position in the list
				{
					int position = recentImages.indexOf(canonicalImageName);
					recentImages.remove(position);
					recentImages.add(0, canonicalImageName);
				}
				// update the recent images menus on all frames
				for (RecentImagesMenu menu : recentImagesMenus)
				{
					// Menus built without an image loader are not repopulated.
					if (menu.canLoadImage != null) // if frame can load image
						menu.repopulate();
				} // for each RecentImagesMenu
			}
		// save the changes through the preferences for the next run
		Preferences prefs = Preferences.userRoot().node(PREFERENCES_NODE_NAME);
		for (int i = 0; i < recentImages.size(); i++)
			prefs.put(RECENT_IMAGES_PREFERENCE_NAME + Integer.toString(i), recentImages.get(i));
		// wipe out any later values, which might have been left over from a previous use
		// when more images have been stored, or a larger max number of images requested
		for (int i = recentImages.size(); i < MAX_N_RECENT_IMAGES; i++)
			prefs.remove(RECENT_IMAGES_PREFERENCE_NAME + Integer.toString(i));
		}
	} // addImage method

	/**
	 * Called when an application with a recent images menu is closing.
	 *
	 * @param recentImagesMenu reference to the menu which is being closed.
	 */
	public static void removeMenu(final RecentImagesMenu recentImagesMenu)
	{
		recentImagesMenus.remove(recentImagesMenu);
	} // removeMenu method

	/**
	 * Gets the number of images we should retain for display in the recent images menu.
	 *
	 * @return number of recent images to keep.
	 */
	public static int getPreferredNRecentImages()
	{
		return preferredNRecentImages;
	}

	/**
	 * Save the selected preferences for the number of Recent Images to remember.
	 * The number will be truncated if it is greater than some maximum.
	 */
	public static void savePreferences(int nRecentImages)
	{
		// Only the upper limit is enforced.
		if (nRecentImages > MAX_N_RECENT_IMAGES)
			nRecentImages = MAX_N_RECENT_IMAGES;
		Preferences prefs = Preferences.userRoot().node(PREFERENCES_NODE_NAME);
		prefs.putInt(N_RECENT_IMAGES_PREFERENCE_NAME, nRecentImages);
		// A shorter limit trims the current list only when the next new image is added.
		preferredNRecentImages = nRecentImages;
	}

} // RecentImagesMenu class
