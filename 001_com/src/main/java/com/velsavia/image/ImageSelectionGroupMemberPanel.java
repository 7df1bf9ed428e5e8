package com.velsavia.image;

import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.SVG;
import com.velsavia.util.SVG$Button;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

/**
 * An input image selection panel with a button to remove it from its group.
 */
class ImageSelectionGroupMemberPanel extends InputImageSelectionPanel
{

	/**
	 * SVG resource name for the remove image icon.
	 */
	private final static String UNLOAD_IMAGE_RESOURCE_NAME = "svg/UnloadImage.svg";

	/**
	 * An icon-button to remove this image from the set.
	 */
	private final SVG$Button removeButton = new SVG$Button( ImageSelectionGroupMemberPanel.class,
		UNLOAD_IMAGE_RESOURCE_NAME,
		16, 16,
		"Remove this image from the set" );

	/**
	 * This is the group that owns this panel. Remove requests and propagated settings are sent to
	 * it.
	 */
	private final ImageSelectionGroupPanel groupPanel;

	/*
	 * Private fields.
	 */
	private final Component userComponent;

	/**
	 * Constructor.
	 *
	 * @param groupPanel the panel hosting this one.
	 */
	ImageSelectionGroupMemberPanel( ImageSelectionGroupPanel groupPanel )
	{
		// With no working directory, filter class or user component, the user-component slot stays
		// empty.
		this( groupPanel, null, null );
	} // constructor

	/**
	 * Constructor.
	 *
	 * @param groupPanel    the panel hosting this one.
	 * @param workDir       the initial working directory.
	 * @param filterClass   the initial input image class.
	 */
	ImageSelectionGroupMemberPanel( ImageSelectionGroupPanel groupPanel,
									File workDir,
									Class<? extends ReadableImage> filterClass )
	{
		// The default weight of 1 only matters when a user component is given, and here none is.
		this( groupPanel, workDir, filterClass, null, (double)1.0 );
	}

	/**
	 * Constructor.
	 *
	 * @param groupPanel    the panel hosting this one.
	 * @param workDir       the initial working directory.
	 * @param filterClass   the initial input image class.
	 * @param userComponent a component that the user can add to this panel.
	 * @param weightx       the weight given to the user component.
	 */
	ImageSelectionGroupMemberPanel( ImageSelectionGroupPanel groupPanel,
									File workDir,
									Class<? extends ReadableImage> filterClass,
									Component userComponent,
									double weightx )
	{
		// groupPanel must not be null here because its parent is read before any null check.
		super( groupPanel.parent, workDir, filterClass, false );

		this.groupPanel = groupPanel;

		this.userComponent = userComponent;
		// The user component is placed at grid column 3, spanning three rows. weightx is used as
		// both the horizontal and vertical weight.
		if ( userComponent != null )
			GridBagConstrainer.constrain( this,
				userComponent,
				3, 0,
				1, 3,
				1,
				GridBagConstraints.NORTH,
				weightx, weightx, // weightx, weighty
				0, 0, 0, 0 );

		this.removeButton.addActionListener( new ImageSelectionGroupMemberPanel.RemoveButtonListener() );
		// RELATIVE places the button after the last component added in row 0, so it follows the
		// user component when one is present.
		GridBagConstrainer.constrain( this,
			removeButton,
			GridBagConstraints.RELATIVE, 0,
			1, 3,
			0,
			GridBagConstraints.NORTHEAST,
			0, 0, // weightx, weighty
			0, 0, 0, 0 );
	} // constructor

	/**
	 * This method is called when this panel's remove button is pressed.
	 *
	 * @param event the trigger event.
	 */
	final void removeButtonActionPerformed( ActionEvent event )
	{
		// The group panel removes this panel. What happens to the rest of the group is decided
		// there.
		this.groupPanel.removePanel( this );
	} // removeButtonActionPerformed()

	/**
	 * Controls whether the remove button is enabled.
	 */
	void setEnableRemove( boolean isEnabled )
	{
		// This only enables or disables the button. The group panel decides when removal is
		// allowed.
		this.removeButton.setEnabled( isEnabled );
	} // setEnableRemove()

	/**
	 * Set the working directory in the file chooser.
	 * This override also sets the working directory in the group panel.
	 *
	 * @param workingDirectory the working directory.
	 */
	@Override
	public void setWorkingDirectory( File workingDirectory )
	{
		// External callers always propagate, so the group panel learns of the change.
		this.setWorkingDirectory( workingDirectory, true );
	}

	/**
	 * Set the working directory in the file chooser.
	 *
	 * @param workingDirectory the working directory.
	 * @param propagate        if true then propagate this choice to the group panel.
	 */
	void setWorkingDirectory( File workingDirectory, boolean propagate )
	{
		super.setWorkingDirectory( workingDirectory );
		// With propagate false, only this panel's chooser changes. That lets the group panel
		// update members without each one reporting back.
		if ( propagate && this.groupPanel != null )
			this.groupPanel.setWorkingDirectory( workingDirectory );
	} // setWorkingDirectory()

	/**
	 * Set the filter for the particular image type that we want to load.
	 * This override also sets the input image class in the group panel.
	 *
	 * @param imageClass the filter for the input image.
	 */
	@Override
	public void setImageFilterClass( Class<? extends ReadableImage> imageClass )
	{
		// External callers always propagate the class choice to the group panel.
		this.setImageFilterClass( imageClass, true );
	} // setImageFilterClass()

	/**
	 * Set the filter for the particular image type that we want to load.
	 *
	 * @param imageClass the filter for the input image.
	 * @param propagate  if true then propagate this choice to the group panel.
	 */
	void setImageFilterClass( Class<? extends ReadableImage> imageClass,
							  boolean propagate )
	{
		super.setImageFilterClass( imageClass );
		// With propagate false, only this panel's filter changes.
		if ( propagate && this.groupPanel != null )
			this.groupPanel.setImageFilterClass( imageClass );
	} // setImageFilterClass()

	/**
	 * This returns the component passed to the constructor, or null when none was given.
	 */
	Component getUserComponent()
	{
		return this.userComponent;
	} // getUserComponent()

	/**
	 * An action listener for the remove button.
	 */
	private class RemoveButtonListener implements ActionListener
	{

		/**
		 * Remove button pressed.  Remove this panel.
		 *
		 * @param event the triggering event.
		 */
		public void actionPerformed( ActionEvent event )
		{
			// The button click is forwarded to the enclosing panel's handler, so all removal logic
			// stays in one place.
			removeButtonActionPerformed( event );
		} // actionPerformed()

	} // class RemoveButtonListener

} // ImageSelectionGroupMemberPanel
