package com.velsavia.image;

import com.velsavia.io.UnsetImageException;
import com.velsavia.util.ComponentUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MessageShower;
import com.velsavia.util.PreferencesSettable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

/**
 * A panel for displaying details of an input image(s). The user can
 * select whether they have a single input image, or multiple input images.
 */
public class SingleOrMultipleInputImageSelectionPanel extends JPanel implements PreferencesSettable
{
	/**
	 * Used for busy cursors, status text and errors. If it is a JFrame it also becomes the
	 * multi-image panel's parent window.
	 */
	final MessageShower messageShower;
	
	/** button to choose single input images */
	final JRadioButton singleInputButton;
	
	/** button to choose multiple input images */
	final JRadioButton multipleInputButton;
	
	// panel to show a single input image
	final InputImageSelectionPanel singleInputImageSelectionPanel;
	
	// panel to show multiple input images
	final MultipleImageSelectionPanel multipleInputImagesSelectionPanel = new MultipleImageSelectionPanel();
	
	/**
	 * Constructor. Default input configuration is single input image.
	 * @param messageShower  Used to show error and status messages.
	 * @param preferencesPath path of the preferences node from which the preferred
	 * input image configuration is read.
	 */
	public SingleOrMultipleInputImageSelectionPanel(final MessageShower messageShower, final String preferencesPath)
	{
		this.messageShower = messageShower;
		this.singleInputImageSelectionPanel = new InputImageSelectionPanel(messageShower);

		// get the preferences for this type of panel
		InputConfigurationType preferredInputConfigurationType = InputConfigurationType.getPreferredInputConfigurationType(Preferences.userRoot().node(preferencesPath));
		
		// One listener serves both buttons and tells them apart by the event source.
		SingleMultipleActionListener l = new SingleMultipleActionListener(this);
		this.multipleInputButton = new JRadioButton("Multiple input images");
		this.multipleInputButton.setToolTipText("Select if you have multiple input images");
		this.multipleInputButton.addActionListener(l);
		this.multipleInputButton.setMargin(ComponentUtils.NULL_INSETS);
		this.singleInputButton = new JRadioButton("Single input image");
		this.singleInputButton.addActionListener(l);
		this.singleInputButton.setToolTipText("Select if you have a single input image");
		this.singleInputButton.setMargin(ComponentUtils.NULL_INSETS);
		// The group makes the two buttons mutually exclusive, so exactly one configuration is
		// selected.
		ButtonGroup group = new ButtonGroup();
		group.add(this.multipleInputButton);
		group.add(this.singleInputButton);
			
		// give the multi-input panel a parent window
		if (messageShower instanceof JFrame)
			this.multipleInputImagesSelectionPanel.setParentWindow((JFrame)messageShower);
		
		// configure panel
		this.setLayout(new GridBagLayout());
		this.setBorder(new TitledBorder("Input image configuration"));
		// Each later component uses RELATIVE rows, so the order of these calls sets the vertical
		// order: buttons, then panels.
		GridBagConstrainer.constrain(this,
				this.singleInputButton,
				0,0,
				1,1,
				GridBagConstraints.NONE, GridBagConstraints.NORTHWEST,
				0.0, 0.0,
				0, 0, 0, 0);
		GridBagConstrainer.constrain(this,
				this.multipleInputButton,
				0,GridBagConstraints.RELATIVE,
				1,1,
				GridBagConstraints.NONE, GridBagConstraints.NORTHWEST,
				0.0, 0.0,
				0, 0, 0, 0);		
		GridBagConstrainer.constrain(this,
				this.singleInputImageSelectionPanel,
				0,GridBagConstraints.RELATIVE,
				1,1,
				GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
				1.0, 0.0,
				0, 0, 0, 0);
		// Only the multi-image panel fills both ways with vertical weight, so it takes spare
		// height. The single panel only stretches sideways.
		GridBagConstrainer.constrain(this,
				this.multipleInputImagesSelectionPanel,
				0,GridBagConstraints.RELATIVE,
				1,1,
				GridBagConstraints.BOTH, GridBagConstraints.WEST,
				1.0, 1.0,
				0, 0, 0, 0);

		// set default input configuration
		this.singleInputButton.doClick();
		
		// change input configuration to saved configuration
		if (preferredInputConfigurationType == InputConfigurationType.MULTIPLE_INPUT_IMAGES)
			this.multipleInputButton.doClick();
	} // full constructor
	
	
	/**
	 * Gets the input images.
	 * @return the input images.
	 * @throws InvalidArgumentException if the image is not set or it's configuration
	 * is invalid (e.g. different input images have different dimensions). 
	 */
	public ReadableImage[] getInputImages() throws InvalidArgumentException
	{
		// The finally block restores cursors even when a failure below is thrown as
		// InvalidArgumentException.
		this.messageShower.busyCursors();
		ReadableImage[] inputImages = null;
		try
		{
			if (this.singleInputButton.isSelected())
			{
				try
				{
					inputImages = new ReadableImage[] { this.singleInputImageSelectionPanel.getReadableImage() };
				}
				catch (UnsetImageException e)
				{
					throw new InvalidArgumentException("the input image is not set");
				}
				catch (InvalidImageException e)
				{
					throw new InvalidArgumentException("invalid input image: " + e.getMessage());					
				}
			}
			else
			{
				// An empty multi-image list is shown as status and then rejected.
				if (this.multipleInputImagesSelectionPanel.getNImages() < 1)
				{
					this.messageShower.showStatus("the input images have not been selected");
					throw new InvalidArgumentException("no input images selected");
				}
				else
				{
					try
					{
						inputImages = this.multipleInputImagesSelectionPanel.getReadableImages();
					}
					catch (IOException e)
					{
						throw new InvalidArgumentException("could not read input image: " + e.getMessage());
					}
					catch (InvalidImageException e)
					{
						throw new InvalidArgumentException("invalid input image: " + e.getMessage());
					}
				}
			} // multiple images
			
			// if we reached here, then we have some input images.
			// check if internally consistent:
			SingleOrMultipleInputImageSelectionPanel.checkInputImages(inputImages);
		}
		finally
		{
			this.messageShower.readyCursors();				
		}
		// Only reached with a non-empty array that passed checkInputImages.
		return inputImages; // we've got here so ok
	} // getInputImages()

	/**
	 * Checks an array of input images to make sure they are capable of being used as the input to this operation.
	 * @param inputImages the array of input images.
	 * @throws com.velsavia.util.InvalidArgumentException if the images are not valid.
	 */
	private static void checkInputImages(final ReadableImage[] inputImages) throws InvalidArgumentException
	{
		// An empty array is rejected before image 0 is used as the reference.
		final int nImages = inputImages.length;
		if (nImages < 1)
			throw new InvalidArgumentException("no input images");
		
		final int firstImage = 0;
		final int refNDim = inputImages[firstImage].getNDim();
		final int[] refDims = inputImages[firstImage].getDims();
		
		for (int imageIndex = 1; imageIndex < nImages; imageIndex++)
		{
			// Two single-slice images with equal rows and columns pass even if their
			// dimensionality differs, for example 256x256 and 1x256x256.
			if (inputImages[imageIndex].getTotalNSlices() == 1 && inputImages[0].getTotalNSlices() == 1 &&
				inputImages[imageIndex].getNRows() == inputImages[0].getNRows() && 
				inputImages[imageIndex].getNCols() == inputImages[0].getNCols())
				{
					// the 'odd' case of 2D images with same size different dimensionality is OK
				}
			else
			{
				// Otherwise dimensionality and every dimension must equal the first image's.
				// Messages count images and dimensions from 1.
				if (inputImages[imageIndex].getNDim() != refNDim)
					throw new InvalidArgumentException("invalid input image " + (imageIndex + 1) + ":  dimensionality (" +
							inputImages[imageIndex].getNDim() + ") is different from first image (" + refNDim + ")");
				int[] imageDims = inputImages[imageIndex].getDims();
				for (int dimIndex = 0; dimIndex < refNDim; dimIndex++)
					if (imageDims[dimIndex] != refDims[dimIndex])
						throw new InvalidArgumentException("invalid input image " + (imageIndex + 1) + ":  dimension " +
								(dimIndex + 1) + " (" + imageDims[dimIndex] + ") is different from first image (" + refDims[dimIndex] + ")");
			}
		}
	} // checkInputImages() method
	
	/**
	 * Tells the calling program if a single input image has been selected.
	 * @return true if a single input image has been selected, false otherwise.
	 */
	public boolean isSingleInputImage()
	{
		return this.singleInputButton.isSelected();
	} // isSingleInputImage() method
	
	
	/**
	 * Sets the state of the input image configuration.
	 * @param isSingleInput A Boolean specifying if single input has been chosen, or null
	 * if the state of the configuration should not changed.
	 */
	public void  setInputImageConfiguration(final Boolean isSingleInput)
	{
		// Null leaves the configuration unchanged.
		if (isSingleInput != null)
		{
			// doClick fires the listener, so the shown panel swaps just as on a user click.
			if (isSingleInput)
				this.singleInputButton.doClick();
			else
				this.multipleInputButton.doClick();			
		}
	} // setInputImageConfiguration() method

	/**
	 * Sets the input files to their default values, if possible. Doesn't do anything at present.
	 */
	@Override
	public void setDefaults()
	{
		
	} // setDefaults() method
	
	/**
	 * Save any preferences that may have been changed by a manual GUI invocation.
	 * @param preferences the root Preferences node to which any changed preferences should be written.
	 */
	@Override
	public void savePreferences(final Preferences preferences)
	{
		// Only the single/multiple choice is saved, not the selected files.
		if (this.singleInputButton.isSelected())
			InputConfigurationType.savePreferences(InputConfigurationType.SINGLE_INPUT_IMAGE, preferences);
		else
			InputConfigurationType.savePreferences(InputConfigurationType.MULTIPLE_INPUT_IMAGES, preferences);
	} // savePreferences() method

	/**
	 * Clears the images files from the panel.
	 */
	public void clearFiles()
	{
		// A null file clears the single-image selection.
		this.singleInputImageSelectionPanel.setFile((File)null);
		this.multipleInputImagesSelectionPanel.clearFiles();
	} // clearFiles() method
		
	/**
	 * Show an error message.
	 * @param msg the error message.
	 */
	@Override
	public void showError(final String msg)
	{
		this.messageShower.showError(msg);		
	} // showError() method
	
	/**
	 * Sets the enabled state of this panel.
	 * @param enabled state to set.
	 */
	@Override
	public void setEnabled(final boolean enabled)
	{
		// Swing's setEnabled does not cascade to children, so each child is set explicitly.
		super.setEnabled(enabled);
		this.singleInputButton.setEnabled(enabled);
		this.multipleInputButton.setEnabled(enabled);
		this.singleInputImageSelectionPanel.setEnabled(enabled);
		this.multipleInputImagesSelectionPanel.setEnabled(enabled);
	} // setEnabled() method
	
    
    /**
     * Listener to process input configuration (single/multiple) changes:
     */
    class SingleMultipleActionListener implements ActionListener
    {
        SingleOrMultipleInputImageSelectionPanel parentPanel = null;
        
        SingleMultipleActionListener(final SingleOrMultipleInputImageSelectionPanel parentPanel)
        {
            this.parentPanel = parentPanel;
        }
        
        /** Respond to an action performed. */
        @Override
        public void actionPerformed(final ActionEvent e)
        {
            // Any source other than the single button is treated as the multiple button. Removing
            // a panel that is not currently added does nothing.
            if (e.getSource() == this.parentPanel.singleInputButton)
            {
                // remove any active components
                this.parentPanel.remove(this.parentPanel.multipleInputImagesSelectionPanel);
            	
                // add the inactive ones
                GridBagConstrainer.constrain(this.parentPanel,
                    this.parentPanel.singleInputImageSelectionPanel,
                    0,GridBagConstraints.RELATIVE,
                    1,1,
                    GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                    1.0, 0.0,
                    0, 0, 0, 0);
            }
            else
            {
                // remove any active components
                this.parentPanel.remove(this.parentPanel.singleInputImageSelectionPanel);
            	
                // add the inactive ones
                GridBagConstrainer.constrain(this.parentPanel,
                		this.parentPanel.multipleInputImagesSelectionPanel,
                    0,GridBagConstraints.RELATIVE,
                    1,1,
                    GridBagConstraints.BOTH, GridBagConstraints.WEST,
                    1.0, 1.0,
                    0, 0, 0, 0);
            }
            // Needed after adding or removing components so the layout is recomputed and the
            // swapped panel is drawn.
            this.parentPanel.revalidate();
            this.parentPanel.repaint();
        } // actionPerformed()
    } // class SingleMultipleActionListener

} // SingleOrMultipleInputImageSelectionPanel class
