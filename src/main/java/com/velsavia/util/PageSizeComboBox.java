package com.velsavia.util;

import java.util.prefs.Preferences;

import javax.swing.JComboBox;

/******************************************************************************
 * A Swing {@link JComboBox} used to select the page size for PDF pages.
 * <p>
 * This encapsulates the PageSize.values() array into a JComboBox for easy global use.
 *
 */
public class PageSizeComboBox extends JComboBox<PageSize>
{
	/**
	 * Constructor.
	 * @param preferences the Preferences object to get the preferred page size from.
	 */
	public PageSizeComboBox(Preferences preferences)
	{
		super(PageSize.values());
		// An unknown stored size already falls back to A4. The returned value is one of the listed
		// constants, so a listed entry is selected.
		this.setSelectedItem(PDF.getPreferredPageSize(preferences));
	}

	/**
	 * Gets the page size as set in the combo box.
	 * @return a PageSize for the selected item.
	 */
	public PageSize getSelectedPageSize()
	{
		return (PageSize)this.getSelectedItem();
	}

	/**
	 * Sets the page size.
	 * @param pageSize the page size to select.
	 */
	public void setSelectedPageSize(PageSize pageSize)
	{
		// The constructor is private, so every PageSize is one of the listed constants. Any
		// non-null value therefore matches an item.
		this.setSelectedItem(pageSize);
	}
}
