package com.velsavia.util;

import java.util.prefs.Preferences;

import javax.swing.JComboBox;

/**
 * A Swing {@link JComboBox} used to select the orientation for PDF pages.
 * <p>
 * This encapsulates the PageOrientation.values() array into a JComboBox for easy global use.
 *
 */
public class PageOrientationComboBox extends JComboBox<PageOrientation>
{
	/**
	 * Constructor.
	 * @param preferences Preferences object to get the preferred page orientation from.
	 */
	public PageOrientationComboBox(Preferences preferences)
	{
		super(PageOrientation.values());
		// The preferred orientation is always one of the enum constants, so it matches a list
		// item.
		this.setSelectedItem(PDF.getPreferredPageOrientation(preferences));
	}

	/**
	 * Gets the page orientation as set in the combo box.
	 * @return a PageOrientation for the selected item.
	 */
	public PageOrientation getSelectedPageOrientation()
	{
		return (PageOrientation)this.getSelectedItem();
	}

	/**
	 * Sets the page orientation.
	 * @param pageOrientation the orientation to select.
	 */
	public void setSelectedPageOrientation(PageOrientation pageOrientation)
	{
		// Every PageOrientation is in the list, so any non-null value can be selected.
		this.setSelectedItem(pageOrientation);
	}
}
