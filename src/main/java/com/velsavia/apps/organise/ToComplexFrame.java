package com.velsavia.apps.organise;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.InputImageSelectionPanel;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.imagedisplay.ImageViewer;
import com.velsavia.io.UnsetImageException;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.util.CancelledException;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.Util;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * Tool to create a new complex image from two input images.
 */
final public class ToComplexFrame extends ImageOrganiserFrame
{
	final static String prefsNodePath = "/com/velsavia/apps/organise/ToComplex";
	private final static String negatePhasesKey = "negatePhases";

	// the two input image panels
	private final InputImageSelectionPanel[] inputPanels = new InputImageSelectionPanel[2];
	
	// selects which component the images represent
	private final ComplexComponentPanel componentPanel;
	
	// check box for negate phases
	private final JCheckBox negatePhasesBox = new JCheckBox("Negate (reverse) the phase values");

	/**
	 * Create a new To Complex tool with no associated ImageDisplay.
	 */
	ToComplexFrame()
	{
		this((ImageViewer)null);
	}

	
	
	/**
	 * Creates a new To Complex tool and registers the associated ImageDisplay.
	 * @param theImageDisplay the associated image display, or null.
	 */
	public ToComplexFrame(ImageViewer theImageDisplay)
	{	
		super(theImageDisplay, "To Complex", null);
		
		this.setIconImages(ToComplexIcons.getIcons());

		// The component panel must exist before buildLayout, because updateInputBorders reads its
		// selection to title the input borders.
		this.componentPanel = new ComplexComponentPanel(this);
		this.negatePhasesBox.setToolTipText("<html>Select if the phase values in the output image<br>" +
											"are to be negated (reversed) compared to the input.");
		Preferences prefs = Preferences.userRoot().node(prefsNodePath);
		// The negate setting is restored here with a default of false. It is saved again only
		// after a run starts.
		this.negatePhasesBox.setSelected(prefs.getBoolean(negatePhasesKey, false));
		
		this.buildLayout();

	 	this.pack();
    
		Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension dim = this.getSize();
		if (theImageDisplay == null)	{
			this.setLocation((screenDim.width-dim.width)/2, 25);
		}
		else {
			Point imLocation = theImageDisplay.getFrame().getLocation();
			double im_height = theImageDisplay.getFrame().getSize().height;
			double extractor_height = dim.height;
			this.setLocation(25,
							 (int)((im_height - extractor_height)/2.0F + imLocation.getY()));
		}
		FrameUtils.makeFullyVisible(this);
	}

		
	/**
	 * Build the layout.  Sets up the components in the right layout in the JFrame.
	 */
	void buildLayout()
	{

		this.setActionDescription("create a complex image");
		
		this.doItButton.setText("Create");
		this.doItButton.setToolTipText("Create a new complex image from the 2 input images");

		this.doneButton.setToolTipText("Finish with To Complex");

		// start with the input images
		JPanel inputPanel = new JPanel();
		inputPanel.setBorder(new TitledBorder("Input images"));
		inputPanel.setLayout(new GridBagLayout());

		for (int i = 0; i < 2; i++) {
			// Index i is the component position passed to ToComplexWorker.componentName. Panel 0
			// is laid out on row 0 and panel 1 on row 1, and their order must match the order of
			// the images given to the worker.
			this.inputPanels[i] = new InputImageSelectionPanel(this, false);
			int x = 0;
			int y = i;
			GridBagConstrainer.constrain(inputPanel, this.inputPanels[i],
										 x, y,
										 1, 1,
										 GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
										 1.0, 0.0,
										 0, 0, 0, 0);
		}
        
        // This must follow the loop above, since it sets borders on both input panels.
        this.updateInputBorders();
		
		// finally lay out the content pane.
		this.getContentPane().setLayout(new GridBagLayout());

		GridBagConstrainer.constrain(this.getContentPane(), this.outputPanel,
									 0, GridBagConstraints.RELATIVE,
									 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTHWEST,
									 1.0, 0.0,
									 0, 0, 0, 0);

        GridBagConstrainer.constrain(this.getContentPane(), this.componentPanel,
                0, GridBagConstraints.RELATIVE,
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTHWEST,
                1.0, 0.0,
                0, 0, 0, 0);

        GridBagConstrainer.constrain(this.getContentPane(), this.negatePhasesBox,
                0, GridBagConstraints.RELATIVE,
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTHWEST,
                1.0, 0.0,
                0, 0, 0, 0);
        
		GridBagConstrainer.constrain(this.getContentPane(), inputPanel,
									 0, GridBagConstraints.RELATIVE,
									 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTHWEST,
									 1.0, 0.0,
									 0, 0, 0, 0);
		
		// The filler takes all spare vertical space, so the rows above stay at the top and the
		// button panel stays at the bottom.
		GridBagConstrainer.constrain(this.getContentPane(), new JPanel(),
									 0, GridBagConstraints.RELATIVE,
									 1, 1,
									 GridBagConstraints.BOTH, GridBagConstraints.CENTER,
									 1.0, 1.0,
									 0, 0, 0, 0);
		
		GridBagConstrainer.constrain(this.getContentPane(), this.bottomPanel,
									 0, GridBagConstraints.RELATIVE,
									 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.SOUTH,
									 1.0, 0.0,
									 0, 0, 0, 0);		
		

	} // end of buildLayout()
	
	/**
	 * Set the status displayed.
	 * @param status The status to show, or null if no status to show.
	 */
	@Override
	public synchronized void showStatus(String status)
	{
		if (status != null)
			this.statusText.setText("To Complex: " + status);
		else
			this.statusText.setText("To Complex: ");
	}
	
	/**
	 * Method to be called when user hits "Create" button.
	 * The creation runs in a new thread.
	 */
	@Override
	public void doIt()
		throws InvalidArgumentException
	{
		this.busyCursors();

		// get the ComplexComponents
		ComplexComponents components = this.componentPanel.getSelectedComponents();
		boolean negatePhases = this.negatePhasesBox.isSelected();

		try	{
						
			ReadableImage inputImages[] =  new ReadableImage[2];
			
			// read the input image parameters
			for (int i = 0; i < 2; i++) {
				try {
					inputImages[i] = this.inputPanels[i].getReadableImage();
				}
				catch (UnsetImageException ue) {
					// The message names the missing component by its index, e.g. "set the image
					// for the ... component".
					ImageUtils.closeImages(inputImages);
					throw new InvalidArgumentException("set the image for the " + ToComplexWorker.componentName(components, i) + " component");
				}
				catch (InvalidImageException ie) {
					ImageUtils.closeImages(inputImages);
					throw new InvalidArgumentException("for " + ToComplexWorker.componentName(components, i) + " component image: " + ie.getMessage());
				}
			}

			// start a new thread that does the actual work, so that we can return to the GUI straight away.
			try	{

				ToComplexWorker selectorWorker = new ToComplexWorker(inputImages,
																	 this,
																	 this.imageDisplayer,
																	 components,
																	 negatePhases,
																	 this.saveToDiskButton.isSelected());
				// start the worker in the background
				this.showStatus("to complex started ...");
				this.addActionWorker(selectorWorker);
				selectorWorker.execute(); 
			} // end of try
			catch (Throwable t) {
				// Every image opened in the loop above is closed when the worker cannot be created
				// or started. Errors while closing are ignored, so the original failure is still
				// reported.
				for (ReadableImage inputImage : inputImages) {
					if (inputImage != null) {
						try {
							inputImage.close();
						}
						catch (InvalidImageException e) {
						}
						catch (IOException e) {
						}
					}
				}
				if (t instanceof CancelledException) {
					this.showStatus("cancelled");
				}
				else if (t instanceof InvalidArgumentException) {
					this.showError(t.getMessage());
					this.showStatus(t.getMessage());
				}
				else {
					this.showError(t.getMessage());
					this.showStatus(t.getMessage());
					ErrorConsole.report(t);
				}
				return;
			}

			// save the preferences
			Preferences prefs = Preferences.userRoot().node(prefsNodePath);
			prefs.putBoolean(negatePhasesKey, this.negatePhasesBox.isSelected());
			this.componentPanel.savePreference();
		}
		finally	{
			this.readyCursors();
		}

	}
	
	/**
	 * Update the input frame borders to show what we expect.
	 */
    void updateInputBorders()
	{
		ComplexComponents components = this.componentPanel.getSelectedComponents();

		for (int i = 0; i < 2; i++)
			this.inputPanels[i].setBorder(new TitledBorder("Input image for " + ToComplexWorker.componentName(components, i) + " component"));
    }
	
	/**
	 * Set the visibility of the frame.
	 * @param value <code>true</code> if the frame is to be visible, <code>false</code> otherwise.
	 */
	@Override
	public void setVisible(boolean value)
	{
		super.setVisible(value);
		
		// Both input fields are cleared, and only if the frame really ended up hidden and the user
		// preference asks for it.
		if (!value && !this.isVisible() && Util.getPreferredClearInputFieldOnToolClose()) {
			for (int i = 0; i < 2; i++)
				this.inputPanels[i].setFile((File)null);
		}
	}

} // end of ToComplexFrame class

// end of ToComplexFrame.java
