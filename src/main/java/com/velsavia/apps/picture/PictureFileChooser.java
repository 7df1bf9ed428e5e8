package com.velsavia.apps.picture;

import com.velsavia.platform.Platform;
import com.velsavia.util.SVG;
import com.velsavia.util.UIScaling;
import com.velsavia.util.VelsaviaFileSystemView;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.File;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * File chooser for pictures, with a thumbnail preview, a picture-only filter by default and a
 * dialog that grows with the number of pictures in the directory.
 */
public class PictureFileChooser extends JFileChooser
{
	/** The dimension of the icon in pixels. */
	private static final int ICON_SIZE = 16;

	/** the icon. */
	static final Icon icon = SVG.getIcon(PictureFileChooser.class, "svg/Picture.svg", ICON_SIZE, ICON_SIZE);

	/**
	 * Constructor for the chooser using the current working directory.
	 */
	public PictureFileChooser()
	{
		// Starts in the JVM's working directory.
		this(new File(System.getProperty("user.dir")));
	}

	/**
	 * Constructor for the chooser.
	 *
	 * @param currentDirectory set the working directory of the file chooser to
	 *                         the specified file.
	 */
	public PictureFileChooser(final File currentDirectory)
	{
		super(currentDirectory, new VelsaviaFileSystemView());

		// set initial properties
		this.setApproveButtonText("Load");
		this.setDialogTitle("Select Picture Files");

		// set the file filter to only show picture files by default
		this.addChoosableFileFilter(PictureFileFilter.INSTANCE);
        // Directories are selectable as well as files; the picture filter accepts directories so
        // they stay visible.
        this.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		// The filter is both added to the choosable list and made current, so it is selected when
		// the dialog opens.
		this.setFileFilter(PictureFileFilter.INSTANCE);

		this.setFileView(new PictureFileView());

		// add preview
		this.setAccessory(new PicturePreview(this));

	} // constructor

	/**
	 * @see JFileChooser#JFileChooser(String)
	 */
	public PictureFileChooser(String currentDirectoryPath)
	{
		// This constructor uses the default file system view and sets no picture filter, file view
		// or preview.
		super(currentDirectoryPath);
	} // constructor

	/**
	 * Shows the load dialog.
	 *
	 * @param parent Dialog is positioned in the centre of this frame.
	 */
	public int showLoadDialog(final Component parent)
	{
		// check for the current directory existing
		final File currentDir = this.getCurrentDirectory();
		// Falls back to the user's home directory when the current directory no longer exists.
		if (!currentDir.exists()) // choose the home directory instead
			this.setCurrentDirectory(new File(System.getProperty("user.home")));

		return super.showDialog(parent, "Load");

	} // showLoadDialog method

	/**
	 * Get the default picture file chooser size - we make the dialog bigger than the
	 * default when the current directory holds many picture files.
	 */
	public Dimension getPreferredSize()
	{
		// Counting uses the currently selected filter, so with an all-files filter every entry
		// counts.
		final File[] files = this.getCurrentDirectory().listFiles();
		if (files == null) // directory cannot be listed
			return super.getPreferredSize();
		final FileFilter fileFilter = this.getFileFilter();
		int numFiles = 0;
		for (File file : files)
		{
			if (fileFilter.accept(file))
				numFiles++;
		}
		final Dimension preferredSize = super.getPreferredSize();
		Dimension largerSize;
		// Example: 120 matching files give 900x750 before UI scaling; 20 or fewer keep the default
		// size.
		if (numFiles > 150)
			largerSize = UIScaling.scaleDimension(new Dimension(1000, 800));
		else if (numFiles > 100)
			largerSize = UIScaling.scaleDimension(new Dimension(900, 750));
		else if (numFiles > 50)
			largerSize = UIScaling.scaleDimension(new Dimension(800, 600));
		else if (numFiles > 20)
			largerSize = UIScaling.scaleDimension(new Dimension(700, 500));
		else // too few files to bother
			return preferredSize;

		// need to make sure that the larger size fits on the screen
		// get screen bounds and Toolkit in order to calculate screen insets
		final GraphicsDevice[] screenDevices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
		final Toolkit toolkit = Toolkit.getDefaultToolkit();
		for (GraphicsDevice device : screenDevices)
		{
			for (GraphicsConfiguration graphicsConfiguration : device.getConfigurations())
			{
				final Rectangle bounds = graphicsConfiguration.getBounds();
				final Insets screenInsets = toolkit.getScreenInsets(graphicsConfiguration);

				// Each screen can only shrink the size, and never below the default preferred
				// size. E.g. a width of 1000 on a 900-wide screen with 40 pixels of side insets
				// becomes 860, provided 860 exceeds the default width.
				if (largerSize.width > bounds.width - screenInsets.left - screenInsets.right)
				{
					final int newWidth = bounds.width - screenInsets.left - screenInsets.right;
					if (newWidth > preferredSize.width)
						largerSize = new Dimension(newWidth, largerSize.height);
				}
				if (largerSize.height > bounds.height - screenInsets.top - screenInsets.bottom)
				{
					final int newHeight = bounds.height - screenInsets.top - screenInsets.bottom;
					if (newHeight > preferredSize.height)
						largerSize = new Dimension(largerSize.width, newHeight);
				}
			}
		}

		// On Windows only the height is enlarged; the width stays at the default.
		if (Platform.CURRENT.isWindows())
			return new Dimension(preferredSize.width, largerSize.height);
		else
			return largerSize;
	} // getPreferredSize() method

} // PictureFileChooser
