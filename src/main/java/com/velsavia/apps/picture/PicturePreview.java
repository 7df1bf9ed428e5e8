package com.velsavia.apps.picture;

import java.awt.Dimension;
import java.awt.Graphics;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.JComponent;
import javax.swing.JFileChooser;

/**
 * A Swing compoment to display a preview of an picture in a JFileChooser.
 * <p>
 *
 * @see JFileChooser
 * @see javax.swing.filechooser.FileFilter
 */
public class PicturePreview extends JComponent
	implements PropertyChangeListener
{
	/** The key for the preview enabled preference. */
	private static final String PREFERENCE_KEY = "picturePreview";

    /** Default enabled status. */
    public static final boolean DEFAULT_ENABLED = true;

    /**
     * Gets the preview enabled status.
     * @return true if preview is enabled.
     */
    public static boolean isPreviewEnabled()
    {
        // Stored per user under the package's preference node; an absent key means enabled.
        return Preferences.userRoot().node("/com/velsavia/apps/picture").getBoolean(PREFERENCE_KEY, DEFAULT_ENABLED);
    }

    /**
     * Sets the preview enabled status.
     * @param enabled true if the picture preview is to be enabled.
     */
    public static void setPreviewEnabled(final boolean enabled)
    {
        Preferences.userRoot().node("/com/velsavia/apps/picture").putBoolean(PREFERENCE_KEY, enabled);
    }

	/** The default size of a thumbnail preview within the picture preview accessory. */
	private static final Dimension PREVIEW_SIZE = new Dimension(PictureInfo.ICON_WIDTH, PictureInfo.ICON_HEIGHT + PictureInfo.LABEL_HEIGHT);

	/** The preview icon. */
	PictureInfo previewIcon = null;

	/** The selected file. */
	File selectedFile = null;


	/**
	 * The only constructor.
	 *
	 * @param fileChooser the FileChooser that this accessory is to work with.
	 *                     This component registers itself as a listener to this.
	 */
	public PicturePreview(final JFileChooser fileChooser)
	{
		// set up a listener for when the user has chosen a different file
		fileChooser.addPropertyChangeListener(this);
	}


	/**
	 * Returns the preferred size of the thumbnail preview.
	 *
	 * @return the preferred size of the thumbnail preview.
	 */
	public Dimension getPreferredSize()
	{
		return PREVIEW_SIZE;
	}


	/**
	 * Load the preview image for the selected file.
	 */
	private void loadPreview()
	{
		// No selection clears the icon; for a directory the icon stays null because propertyChange
		// has already reset it.
		if (this.selectedFile == null)
		{
			this.previewIcon = null;
		}
		else
		{
			if (!this.selectedFile.isDirectory())
			{
                // load the thumbnail from file
                this.previewIcon = PictureReader.readPictureInfo(this.selectedFile);
			}
		}
	} // loadPreview() method


	/**
	 * Called when a property changes. This method is implemented from the
	 * PropertyChangeListener interface and responds when the selected file
	 * has changed - either by the user picking from the file chooser, or by
	 * the user selecting a different directory.
	 *
	 * @param propertyChangeEvent the property event.
	 */
	public void propertyChange(final PropertyChangeEvent propertyChangeEvent)
	{
		boolean selectedFileChanged = false;
		final String propertyName = propertyChangeEvent.getPropertyName();

		/*
		 * Check for property change originating from change of directory:
		 */
		if (JFileChooser.DIRECTORY_CHANGED_PROPERTY.equals(propertyName))
		{
			this.selectedFile = null;
			// A directory change clears the selection; any other chooser property is ignored.
			selectedFileChanged = true;
		}
		else if (JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(propertyName))
		{
			this.selectedFile = (File) propertyChangeEvent.getNewValue();
			selectedFileChanged = true;
		}

		if (selectedFileChanged)
		{ // we'll be doing a file change
			this.previewIcon = null;
			// The preview is loaded only while the accessory is showing, so a hidden chooser reads
			// no files.
			if (this.isShowing())
			{
				this.loadPreview();
				this.repaint();
			}
		}
	} // propertyChange() method


    /**
     * Draws the preview when appropriate.
     *
     * @param g the <code>Graphics</code> object
     */
	@Override
    protected void paintComponent(final Graphics g)
    {
        if (previewIcon != null)
        {
			/*
			 * Centre the preview icon:
			 */
        	final int left = this.getWidth() / 2 - this.previewIcon.getIconWidth() / 2;
        	int top =  this.getHeight() / 2 - this.previewIcon.getIconHeight() / 2;
            // An icon taller than the component is anchored at the top edge instead of being
            // centred off-screen.
            if (top < 0)
            {
                top = 0;
            }
            // A left margin of at least 5 pixels is kept when the icon is nearly as wide as the
            // component.
            if (left < 5)
            {
                previewIcon.paintIcon(this, g, 5, top);
            }
            else
            {
                previewIcon.paintIcon(this, g, left, top);
            }
        }
    }

} // class PicturePreview
