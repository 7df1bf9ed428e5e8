package com.velsavia.util;

import java.io.File;

import javax.swing.Icon;
import javax.swing.filechooser.FileView;

/**
 * A class to provide the label and icon of XML files in JFileChooser dialog lists.
 */
class XMLFileChooser$XMLFileView extends FileView
{
	// inherited methods

	/**
	 * Returned icon is the XMLFile file icon.
	 */
	@Override
	public Icon getIcon(File f)
	{
		// Returning null lets the look and feel supply its own icon.
		if (f.isDirectory())   // no icon for a directory
			return null;

		// This reuses the chooser's filter, so the icon appears on exactly the files that filter
		// accepts.
		if (XMLFileChooser.XML_FILE_FILTER.accept(f))
			return XMLFileChooser.XML_ICON;
		else
			// not an interesting file
			return null;
	} // method getIcon


	/**
	 * Returns the type description of an XML file.
	 */
	@Override
	public String getTypeDescription(File f)
	{
		if (f.isDirectory())   // no description for a directory
			return null;

		// Null for anything else, so the look and feel's default description is used.
		if (XMLFileChooser.XML_FILE_FILTER.accept(f))
			return "Extensible Markup Language (XML) File";

		else
			// not an interesting file
			return null;
	} // method getTypeDescription

} // class XMLFileChooser$XMLFileView
