/*
 * A Swing tool window that lets the user pick an input image and a slice-selection rule, then
 * hands the work to a SliceExtractorWorker run in the background. The rule is one of five: a
 * first/last range with a fixed step, the odd or even slices in that range, or a comma-separated
 * list to keep or to exclude. The constructor builds, packs and places the window. buildLayout
 * hooks a RadioButtonListener to the five grouped buttons so that only the fields the chosen rule
 * uses are enabled, and it restores the last settings from a Preferences node. doIt checks the
 * fields, opens the image, starts the worker, and only if the start succeeds writes the settings
 * back to that same node.
 */
package com.velsavia.apps.organise;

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
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * A component to create a new image from a set of slices from another image.
 */
final public class SliceExtractorFrame extends ImageOrganiserFrame
{
	// key strings for Preferences
	private final static String firstSliceKey = "firstSlice";
	private final static String lastSliceKey = "lastSlice";
	private final static String sliceStepKey = "sliceStep";
	private final static String selectionKey = "selection";
	private final static String sliceListKey = "sliceList";
	
	/**
	 * Values stored under selectionKey to record which radio button was chosen. buildLayout
	 * matches them ignoring case, so a stored value that matches none of them leaves the step
	 * button selected.
	 */
	private final static String stepSelectKey = "stepSelect";
	private final static String oddSelectKey = "oddSelect";
	private final static String evenSelectKey = "evenSelect";
	private final static String listSelectKey = "listSelect";
	private final static String notListSelectKey = "notListSelect";
	/**
	 * With no saved selection, prefs.get returns this value and buildLayout clicks the step
	 * button.
	 */
	private final static String stepSelectDefaultKey = stepSelectKey;
	
	/**
	 * Created in the constructor before buildLayout runs, because buildLayout places it in the
	 * "Input image" panel.
	 */
	private InputImageSelectionPanel inputImagePanel;
	/**
	 * Holds the five radio buttons so that only one can be selected at a time. doIt and the
	 * preference save use a chain of isSelected checks that relies on this.
	 */
	private ButtonGroup selectionGroup = new ButtonGroup();
	
	/**
	 * These controls are package-private because RadioButtonListener reads them and switches their
	 * enabled state directly.
	 */
	JLabel firstSliceLabel = new JLabel("First slice: ");
	JLabel lastSliceLabel = new JLabel("Last slice: ");
	JTextField firstSliceField = new JTextField(8);
	JTextField lastSliceField = new JTextField(8);
	JTextField stepField = new JTextField(8);
	JLabel sliceListLabel = new JLabel("List: ");
	JTextField sliceListField = new JTextField();
	JRadioButton stepButton = new JRadioButton("Step");
	JRadioButton oddButton = new JRadioButton("Odd");
	JRadioButton evenButton = new JRadioButton("Even");
	JRadioButton listButton = new JRadioButton("Extract all in list");
	JRadioButton notListButton = new JRadioButton("Extract all not in list");
		
	/**
	 * Create a new SliceExtractorFrame with no associated ImageDisplay.
	 */
	SliceExtractorFrame()
	{
		// With no display, the window is centred horizontally and placed near the top of the
		// screen.
		this((ImageViewer)null);
	}
	
	/**
	 * Creates a new SliceExtractorFrame and registers the associated ImageDisplay.
	 * @param theImageDisplay the associated image display, or null.
	 */
	public SliceExtractorFrame(ImageViewer theImageDisplay)
	{	
		super(theImageDisplay, "Slice Extractor", null);
		
		this.setIconImages(OrganiseIcons.getImages());

		this.inputImagePanel = new InputImageSelectionPanel(this);

		this.buildLayout();

	 	// pack must run before getSize so the size used for placement reflects the finished
	 	// layout.
	 	this.pack();
    
		Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension dim = this.getSize();
		// Example without a display: a 1920-wide screen and a 400-wide window give x =
		// (1920-400)/2 = 760, with y fixed at 25.
		if (theImageDisplay == null)	{
			this.setLocation((screenDim.width-dim.width)/2, 25);
		}
		else {
			// Example with a display: an image window at y=100 that is 600 high and an extractor
			// 400 high give y = (600-400)/2 + 100 = 200, which centres the tool vertically on the
			// image window at x=25.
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

		this.setActionDescription("slice extraction");
		
		this.doItButton.setText("Extract");
		this.doItButton.setToolTipText("Extract the slices to create a new image");

		this.doneButton.setToolTipText("Finish with Slice Extractor");

		// start with the input image.
		JPanel inputPanel = new JPanel();
		inputPanel.setBorder(new TitledBorder("Input image"));
		inputPanel.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(inputPanel, this.inputImagePanel,
									 0, 0,
									 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
									 1.0, 0.0,
									 0, 0, 0, 0);
		
		// now set up the slice extraction panel
		JPanel extractionPanel = new JPanel();
		extractionPanel.setBorder(new TitledBorder("Extraction selection"));
		extractionPanel.setLayout(new GridBagLayout());
		
		JPanel sliceRangePanel = new JPanel();
		JPanel stepPanel = new JPanel();
		JPanel oddEvenPanel = new JPanel();
		JPanel listPanel = new JPanel();

		sliceRangePanel.setLayout(new GridBagLayout());
		sliceRangePanel.setBorder(new TitledBorder("Slice range"));
		stepPanel.setLayout(new GridBagLayout());
		stepPanel.setBorder(new TitledBorder("Regular steps"));
		oddEvenPanel.setLayout(new GridBagLayout());
		oddEvenPanel.setBorder(new TitledBorder("Odd- or even-numbered"));
		listPanel.setLayout(new GridBagLayout());
		listPanel.setBorder(new TitledBorder("Numbered slices"));
		
		this.firstSliceLabel.setToolTipText("first slice to extract");
		this.firstSliceField.setToolTipText("first slice to extract");
		this.firstSliceField.setText("");
		
		this.lastSliceLabel.setToolTipText("last slice to extract");
		this.lastSliceField.setToolTipText("last slice to extract");
		this.lastSliceField.setText("");
		
		GridBagConstrainer.constrain(sliceRangePanel, this.firstSliceLabel,
									 0, 0,
									 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 0);
		// RELATIVE x places each component after the previous one in row 0, giving the sequence
		// label, field, label, field, filler.
		GridBagConstrainer.constrain(sliceRangePanel, this.firstSliceField,
									 GridBagConstraints.RELATIVE, 0,
									 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(sliceRangePanel, this.lastSliceLabel,
									 GridBagConstraints.RELATIVE, 0,
									 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(sliceRangePanel, this.lastSliceField,
									 GridBagConstraints.RELATIVE, 0,
									 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(sliceRangePanel, new JPanel(),
									 GridBagConstraints.RELATIVE, 0,
									 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);  // take up space on right hand side

		// RELATIVE y stacks the sub-panels downward in the order they are added: range, step,
		// odd/even, list.
		GridBagConstrainer.constrain(extractionPanel, sliceRangePanel,
									 0, GridBagConstraints.RELATIVE,
									 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);
		
		// add action listeners to all the selection controls.
		RadioButtonListener selectionListener = new RadioButtonListener(this);
		
		// A single listener serves all five buttons and tells them apart by comparing the event
		// source with these fields.
		this.stepButton.addActionListener(selectionListener);
		this.oddButton.addActionListener(selectionListener);
		this.evenButton.addActionListener(selectionListener);
		this.listButton.addActionListener(selectionListener);
		this.notListButton.addActionListener(selectionListener);

		this.selectionGroup.add(this.stepButton);
		this.stepButton.setToolTipText("Extract slices in regular steps");
		this.selectionGroup.add(this.oddButton);
		this.oddButton.setToolTipText("Extract odd-numbered slices");
		this.selectionGroup.add(this.evenButton);
		this.evenButton.setToolTipText("Extract even-numbered slices");
		this.selectionGroup.add(this.listButton);
		this.listButton.setToolTipText("Extract slices in the list below");
		this.selectionGroup.add(this.notListButton);
		this.notListButton.setToolTipText("Extract slices NOT in the list below");
		
		// Selecting step here fires the listener, so the enabled states are set up even when no
		// preferences exist or the stored selection is unrecognised.
		this.stepButton.doClick();	
		
		this.stepField.setToolTipText("Specify the step size between slices");

		GridBagConstrainer.constrain(stepPanel, this.stepButton,
									 0, 0,
									 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(stepPanel, this.stepField,
									 GridBagConstraints.RELATIVE, 0,
									 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(stepPanel, new JPanel(),
									 GridBagConstraints.RELATIVE, 0,
									 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
									 2.0, 0.0,
									 0, 0, 0, 0);  // take up space on right hand side
		
		GridBagConstrainer.constrain(oddEvenPanel, this.oddButton,
									 0, 0,
									 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(oddEvenPanel, new JPanel(),
									 GridBagConstraints.RELATIVE, 0,
									 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0); // filler on right hand side
		
		// RELATIVE y puts the even button on the row after the odd button, which is row 1. The
		// filler added next names row 1 explicitly so it sits beside the button.
		GridBagConstrainer.constrain(oddEvenPanel, this.evenButton,
									 0, GridBagConstraints.RELATIVE,
									 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(oddEvenPanel, new JPanel(),
									 GridBagConstraints.RELATIVE, 1,
									 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0); // filler on right hand side

		this.sliceListField.setToolTipText("Enter a comma-separated list of slices and slice ranges");

		GridBagConstrainer.constrain(listPanel, this.listButton,
									 0, 0,
									 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(listPanel, new JPanel(),
									 GridBagConstraints.RELATIVE, 0,
									 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);  // take up space on right hand side
		GridBagConstrainer.constrain(listPanel, this.notListButton,
									 0, 1,
									 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(listPanel, new JPanel(),
									 GridBagConstraints.RELATIVE, 1,
									 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);  // take up space on right hand side
		// The list label takes row 2, and the text field below it on row 3 spans two columns, so
		// it runs under both the buttons and their fillers.
		GridBagConstrainer.constrain(listPanel, this.sliceListLabel,
									 0, 2,
									 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(listPanel, this.sliceListField,
									 0, 3,
									 2, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);
		
		// Unlike the range panel, the three selection panels are added with BOTH fill and non-zero
		// second weights, so they absorb extra height.
		GridBagConstrainer.constrain(extractionPanel, stepPanel,
									 0, GridBagConstraints.RELATIVE,
									 1, 1,
									 GridBagConstraints.BOTH, GridBagConstraints.WEST,
									 1.0, 1.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(extractionPanel, oddEvenPanel,
									 0, GridBagConstraints.RELATIVE,
									 1, 1,
									 GridBagConstraints.BOTH, GridBagConstraints.WEST,
									 1.0, 1.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(extractionPanel, listPanel,
									 0, GridBagConstraints.RELATIVE,
									 1, 1,
									 GridBagConstraints.BOTH, GridBagConstraints.WEST,
									 1.0, 1.0,
									 0, 0, 0, 0);
		
		// finally lay out the content pane.
		this.getContentPane().setLayout(new GridBagLayout());

		// The content pane stacks the inherited output panel, the input image, the selection
		// controls and the inherited bottom panel, top to bottom.
		GridBagConstrainer.constrain(this.getContentPane(), this.outputPanel,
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
		
		GridBagConstrainer.constrain(this.getContentPane(), extractionPanel,
									 0, GridBagConstraints.RELATIVE,
									 1, 1,
									 GridBagConstraints.BOTH, GridBagConstraints.NORTHWEST,
									 1.0, 1.0,
									 0, 0, 0, 0);
		
		GridBagConstrainer.constrain(this.getContentPane(), this.bottomPanel,
									 0, GridBagConstraints.RELATIVE,
									 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.SOUTH,
									 1.0, 0.0,
									 0, 0, 0, 0);		
		
		// load some preferences if they exist.
		Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/organise/SliceExtractor");
		// The node path here must stay identical to the one in doIt, or saved settings will never
		// be read back.
		try	{
			// The key list lets the code tell a stored value apart from a missing one. Without
			// this check, getInt's default would write "1" into fields that should stay blank.
			String[] keysArray = prefs.keys();
			List<String> prefsList = new LinkedList<String>();
			for (String key : keysArray)
				prefsList.add(key);
			
			// For example, a stored firstSlice of 5 fills the field with "5". If the key is
			// absent, the field stays empty and doIt passes null.
			if (prefsList.contains(firstSliceKey))
				this.firstSliceField.setText(Integer.toString(prefs.getInt(firstSliceKey, 1)));
			if (prefsList.contains(lastSliceKey))
				this.lastSliceField.setText(Integer.toString(prefs.getInt(lastSliceKey, 1)));
			// set-up the slice range settings
			String selectionString = prefs.get(selectionKey, stepSelectDefaultKey);
			if (selectionString.equalsIgnoreCase(stepSelectKey)) {
				this.stepButton.doClick();
				// The step size is restored only when the saved selection is step. In other modes
				// the step field keeps its blank text.
				if (prefsList.contains(sliceStepKey))
					this.stepField.setText(Integer.toString(prefs.getInt(sliceStepKey, 1)));
			}
			else if (selectionString.equalsIgnoreCase(oddSelectKey)) {
				this.oddButton.doClick();
			}
			else if (selectionString.equalsIgnoreCase(evenSelectKey)) {
				this.evenButton.doClick();
			}
			else if (selectionString.equalsIgnoreCase(listSelectKey)) {
				this.listButton.doClick();
				// Both list modes restore the same stored list text, defaulting to empty.
				this.sliceListField.setText(prefs.get(sliceListKey, ""));
			}
			else if (selectionString.equalsIgnoreCase(notListSelectKey)) {
				this.notListButton.doClick();
				this.sliceListField.setText(prefs.get(sliceListKey, ""));
			}

		}
		catch (BackingStoreException bse) {
			// If the backing store cannot be read, the controls keep their initial state: blank
			// range fields with step selected.
			; // ignore, we'll just use the defaults
		}
		
	} // end of buildLayout()
	
	/**
	 * Set the status displayed.
	 * @param status The status to show, or null if no status to show.
	 */
	@Override
	public synchronized void showStatus(String status)
	{
		// A null status still shows the tool prefix so the status line is never left with stale
		// text.
		if (status != null)
			this.statusText.setText("Slice extractor: " + status);
		else
			this.statusText.setText("Slice extractor: ");
	}
	
	/**
	 * Method to be called when user hits "Extract" button.
	 * The extraction runs in a new thread.
	 */
	@Override
	public void doIt()
		throws InvalidArgumentException
	{
		// Paired with readyCursors in the finally block, so the cursor is restored on every exit,
		// including validation exceptions and the early return.
		this.busyCursors();

		try	{
			// check the selections
			Integer firstSlice = null;
			Integer lastSlice = null;
			Integer sliceStep = null;
			String sliceList = null;
			
			// The first and last slices are parsed only outside the list modes, and a blank field
			// leaves the value null. For example, " 12 " becomes 12, while "1.5" raises
			// InvalidArgumentException.
			if (!(this.listButton.isSelected() || this.notListButton.isSelected()))	{
				try	{
					if (!this.firstSliceField.getText().trim().equals(""))
						firstSlice = Integer.valueOf(this.firstSliceField.getText().trim());
				}
				catch (NumberFormatException nfe)	{
					throw new InvalidArgumentException("invalid first slice (must be an integer)");
				}
				try	{
					if (!this.lastSliceField.getText().trim().equals(""))
						lastSlice = Integer.valueOf(this.lastSliceField.getText().trim());
				}
				catch (NumberFormatException nfe)	{
					throw new InvalidArgumentException("invalid last slice (must be an integer)");
				}
			}
			// In step mode a step size is required. The blank-field exception is not a
			// NumberFormatException, so it passes straight out of this try to the caller.
			if (this.stepButton.isSelected())	{
				try	{
					if ( (this.stepField.getText().trim()).equals(""))
						throw new InvalidArgumentException("enter the step size");
					
					sliceStep = Integer.valueOf(this.stepField.getText().trim());
				}
				catch (NumberFormatException nfe)	{
					throw new InvalidArgumentException("invalid step size (must be an integer)");
				}
			}
			// In list modes the trimmed text is required but is not parsed here. For example, "1,
			// 4, 5-11" is passed to the worker as is.
			if (this.listButton.isSelected() || this.notListButton.isSelected()) {
				if (this.sliceListField.getText().trim().equals(""))
					throw new InvalidArgumentException("enter a slice list (e.g. 1, 4, 5-11, 2)");
				sliceList = this.sliceListField.getText().trim();
			}
			
			ReadableImage inputImage =  null;
			
			// read the input image parameters
			try
			{
				// The image is opened only after all text checks pass, so a bad field never leaves
				// an opened image behind.
				inputImage = this.inputImagePanel.getReadableImage();
			}
			catch (UnsetImageException ue)
			{
				// The status is updated before throwing so the window shows the problem even
				// though the caller handles the exception.
				this.showStatus("set input image");
				throw new InvalidArgumentException("set the input image");
			}
			catch (InvalidImageException ie)
			{
				this.showStatus("couldn't open input image");
				throw new InvalidArgumentException("could not open input image: " + ie.getMessage(), ie);
			}
			

			// start a new thread that does the actual work, so that we can return to the GUI straight away.
			try
			{
				// The worker receives the odd, even and exclude-list flags as read at this moment,
				// plus the parsed values, which may be null.
				SliceExtractorWorker sliceExtractorWorker = new SliceExtractorWorker(this.oddButton.isSelected(),
																				     this.evenButton.isSelected(),
																				     firstSlice,
																				     lastSlice,
																				     sliceStep,
																				     sliceList,
																				     this.notListButton.isSelected(),
																				     inputImage,
																				     true,
				                                                                     this,
																				     this.imageDisplayer,
																				     this.saveToDiskButton.isSelected());
				// start the worker in the background
				this.showStatus("extraction started ...");
				// The worker is registered with the frame before execute starts it.
				this.addActionWorker(sliceExtractorWorker);
				sliceExtractorWorker.execute(); 
			} // end of try
			catch (Throwable t) // Catches Java Errors and Exceptions
			{ 
				// If the worker could not be created or started, the image opened above is closed
				// here. Close failures are ignored so that the original error is the one reported.
				if (inputImage != null)
					try {
						inputImage.close();
					}
					catch (InvalidImageException e) {}
					catch (IOException e) {}
				// A cancellation only updates the status. An InvalidArgumentException is shown to
				// the user. Any other Throwable is also sent to ErrorConsole. In every case the
				// method returns without saving preferences.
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
			Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/organise/SliceExtractor");
			// A null value removes the key rather than storing a number, which is what makes
			// buildLayout leave the field blank next time.
			if (firstSlice != null)
				prefs.putInt(firstSliceKey, firstSlice);
			else
				prefs.remove(firstSliceKey);
			if (lastSlice != null)
				prefs.putInt(lastSliceKey, lastSlice);
			else
				prefs.remove(lastSliceKey);
			if (this.stepButton.isSelected()) {
				prefs.put(selectionKey, stepSelectKey);
				if (sliceStep != null)
					prefs.putInt(sliceStepKey, sliceStep);
				else
					prefs.remove(sliceStepKey);
			}
			else if (this.oddButton.isSelected()) {
				prefs.put(selectionKey, oddSelectKey);
			}
			else if (this.evenButton.isSelected()) {
				prefs.put(selectionKey, evenSelectKey);
			}
			else if (this.listButton.isSelected()) {
				prefs.put(selectionKey, listSelectKey);
			}
			else if (this.notListButton.isSelected()) {
				prefs.put(selectionKey, notListSelectKey);
			}
			// The list is saved only in the two list modes. Other modes leave any previously
			// stored list untouched, so buildLayout can restore it later.
			if (this.listButton.isSelected() || this.notListButton.isSelected()) {
				if (sliceList != null)
					prefs.put(sliceListKey, sliceList);
				else
					prefs.remove(sliceListKey);
			}
		}
		finally
		{
			this.readyCursors();
		}
		
	} // end of doIt() method
	
	
	/**
	 * Set the visibility of the frame.
	 * @param value <code>true</code> if the frame is to be visible, <code>false</code> otherwise.
	 */
	@Override
	public void setVisible(boolean value)
	{
		super.setVisible(value);
		
		// The visibility check runs after super.setVisible. If the user preference asks for it,
		// the input file is cleared only when the frame is actually hidden.
		if (!value && !this.isVisible() && Util.getPreferredClearInputFieldOnToolClose())
			this.inputImagePanel.setFile((File)null);
	}

} // end of SliceExtractorFrame class
