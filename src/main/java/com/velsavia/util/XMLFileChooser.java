package com.velsavia.util;

import com.velsavia.multisliceimage.ImageName;

import java.io.File;

import javax.swing.Icon;
import javax.swing.JFileChooser;

/**
 * A file chooser for loading from and saving to XML disk files.
 */
public class XMLFileChooser extends JFileChooser
{
	// Class variables

	/**
	 * A file filter for XML Files.
	 */
	static final XMLFileChooser$XMLFileFilter XML_FILE_FILTER = new XMLFileChooser$XMLFileFilter();

	/**
	 * The Icon used to identify an XMLFile.
	 */
	public static final Icon XML_ICON = SVG.getIcon(XMLFileChooser.class, "svg/XMLFile.svg",
		14, 14);

	/**
	 * Constructor.
	 *
	 * @param save           set to <i>true</i> for a save-file chooser,
	 *                       or <i>false</i> for an open-file chooser.
	 * @param selectedString an optional string of the initially selected file.
	 */
	public XMLFileChooser(boolean save, String selectedString)
	{
		// The chooser opens in the working directory given by user.dir.
		super(new File(System.getProperty("user.dir")), new VelsaviaFileSystemView());

		this.setSave(save);
		// With a null string, no file is preselected.
		if (selectedString != null)
			this.setSelectedFile(selectedString);
		// The filter is added to the list first and is then made the current filter below, so XML
		// files show by default.
		this.addChoosableFileFilter(XML_FILE_FILTER);
		this.setFileView(new XMLFileChooser$XMLFileView());

		// set the file format selected to XML
		this.setFileFilter(XML_FILE_FILTER);
	} // constructor


	/**
	 * Sets the title of dialog and the "save" button.
	 *
	 * @param save sets the dialog to save (true) or load (false).
	 */
	public void setSave(boolean save)
	{
		if (save)
		{
			this.setDialogTitle("Save to XML disk file");
			this.setApproveButtonText("Save");
		} // if
		else
		{
			this.setDialogTitle("Load from XML disk file");
			this.setApproveButtonText("Load");
		} // else
	} // method setSave


	/**
	 * Set the currently selected file, ensuring that it has a suitable extension
	 * if it doesn't yet have one.
	 *
	 * @param filename the filename to set.
	 */
	public void setSelectedFile(final String filename)
	{
		String fileName = filename;
		// This check lower-cases with the default locale. A name already ending in ".xml" in any
		// case is kept as is.
		if (!filename.toLowerCase().endsWith("." + XMLFileChooser$XMLFileFilter.FILE_EXTENSION))
		{
			// ensure the filename has a suitable extension
			fileName = ImageName.addExtension(filename, XMLFileChooser$XMLFileFilter.FILE_EXTENSION);
		} // if

		// Hands off to the File overload of JFileChooser.
		this.setSelectedFile(new File(fileName));
	} // method setSelectedFile

} // XMLFileChooser class
