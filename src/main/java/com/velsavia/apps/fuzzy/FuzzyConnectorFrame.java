package com.velsavia.apps.fuzzy;

import com.velsavia.image.ImageSelectionGroupPanel;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.imagedisplay.ImageViewer;
import com.velsavia.io.UnsetFileException;
import com.velsavia.io.UnsetImageException;
import com.velsavia.multisliceimage.roi.CanAddROIToFrame;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.multisliceimage.roi.ROIFileChooser;
import com.velsavia.multisliceimage.roi.ROIFileSelectionPanel;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.IntensityRelation;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.PreferencesSettable;
import com.velsavia.util.Util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.IOException;
import java.text.ParseException;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * A class to implement a fuzzy connector frame.
 */
@SuppressWarnings("ALL")
public class FuzzyConnectorFrame extends ImageOrganiserFrame implements PreferencesSettable
{
	/**
	 * Panel for selecting input images.
	 */
	ImageSelectionGroupPanel imageSelector;

	/**
	 * Panel for setting theta X value.
	 */
	final JPanel thresholdPanel = new JPanel();

	/**
	 * Panel for selecting a file containing the seed ROIs.
	 */
	final ROIFileSelectionPanel seedFilePanel;

	/**
	 * Panel for selecting options.
	 */
	final JPanel optionsPanel = new JPanel();

	/**
	 * The number of slider steps from 0 to 1.
	 */
	private static final int SLIDER_SCALE = 1000;

	/**
	 * The slider for setting threshold.
	 */
	private final JSlider thresholdSlider = new JSlider(1, SLIDER_SCALE - 1);

	/**
	 * The text field for setting threshold.
	 */
	private JTextField thresholdField = new JTextField();

	/**
	 * The radio button for getting the seeds from the image ROI.
	 */
	private final JRadioButton imageSeedButton = new JRadioButton("image");

	/**
	 * The radio button for getting the seeds from a file.
	 */
	final JRadioButton roiFileSeedButton = new JRadioButton("ROI file");

	/**
	 * The button to set combine all seeds into a single composite seed.
	 */
	final JCheckBox combineSeedsBox = new JCheckBox("Combine all ROIs as one seed");

	/**
	 * The button to set 3D or 2D connections.
	 */
	final JCheckBox connect3DBox = new JCheckBox("Connect in 3-D");

	/**
	 * The button to set hole filling.
	 */
	final JCheckBox fillHolesBox = new JCheckBox("Fill holes in features");

	/**
	 * The button to set whether we write the feature to VRML.
	 */
	final JCheckBox vrmlBox = new JCheckBox("Write fuzzy-connected features to VRML file");

	/**
	 * The computational engine of the fuzzy connector.
	 */
	FuzzyConnector connector = new FuzzyConnector();

	/**
	 * Creates a new fuzzy connector frame.
	 */
	public FuzzyConnectorFrame()
	{
		// A null viewer means no display: seeds then come only from a ROI file, the output file is
		// always asked for, and the frame is centred on screen.
		this((ImageViewer)null);
	}

	/**
	 * Creates a new fuzzy connector frame, associated with the given image display frame.
	 *
	 * @param displayerFrame the associated image display frame.
	 */
	public FuzzyConnectorFrame(ImageViewer displayerFrame)
	{
		// The title and package path are fixed here; the three-argument constructor is
		// package-private.
		this(displayerFrame,
			 "Fuzzy Connector",
			 "com/velsavia/apps/fuzzy"
		);
	}

	/**
	 * Creates a new fuzzy connector frame.
	 *
	 * @param displayerFrame the associated image display frame, or null if there is no associated display.
	 * @param frameTitle     the frame title.
	 * @param debugPrefix    the path of this tool's package.
	 */
	FuzzyConnectorFrame(ImageViewer displayerFrame,
						String frameTitle,
						String debugPrefix)
	{
		super(displayerFrame,
			  frameTitle,
			  debugPrefix
		);

		this.setIconImages(AppIcons.getIcons());
		this.setActionDescription("fuzzy connections");

		// add do-it button with label to suit this class
		this.doItButton.setText("Connect");
		this.doItButton.setToolTipText("Find the connected feature");
		this.doneButton.setToolTipText("Finish with Fuzzy Connector");

		// The generator gives each image an IntensityRelation panel. getIntensityRelations and
		// setIntensityRelations cast the user components back to that panel type, so the generator
		// cannot change without them.
		this.imageSelector = new ImageSelectionGroupPanel(
			this,
			1,
			new IntensityRelation.PanelGenerator(),
			0.0
		);
		this.imageSelector.setBorder(new TitledBorder("Input image(s)"));
		// The image count must be set before the relations are restored, because
		// setIntensityRelations only fills panels that already exist.
		this.imageSelector.setNImages(FuzzyConnectionWorker.getInputImageCount());
		this.setIntensityRelations(FuzzyConnectionWorker.getSavedRelations());

		// add the threshold slider
		this.thresholdSlider.setOrientation(JSlider.HORIZONTAL);
		this.thresholdSlider.setPaintLabels(false);
		this.thresholdSlider.setPaintTicks(false);
		// Set before the listeners are added, so this initial value does not fire the slider
		// listener.
		this.setThreshold(FuzzyConnectionWorker.getSavedThetaX());
		// Slider and field are kept in step through setThreshold. The slider listener calling back
		// into it does not loop, because setting the slider to its current value fires no further
		// change.
		this.thresholdSlider.addChangeListener(new ThresholdSliderListener(this));
		this.thresholdField.addActionListener(new ThresholdFieldListener(this));
		this.thresholdSlider.setToolTipText("Set the fuzzy threshold value");
		this.thresholdField.setToolTipText("Set the fuzzy threshold value");
		this.thresholdPanel.setBorder(new TitledBorder("Fuzzy threshold"));

		this.thresholdPanel.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(this.thresholdPanel,
									 this.thresholdSlider,
									 0, 0, // gridx, gridy
									 1, 1, // gridwidth, gridheight
									 GridBagConstraints.HORIZONTAL, // fill
									 GridBagConstraints.WEST, // anchor
									 1.0, 0.0, // weightx, weighty
									 0, 0, 0, 0 // top, left, bottom, right padding
		);
		GridBagConstrainer.constrain(this.thresholdPanel,
									 this.thresholdField,
									 1, 0, // gridx, gridy
									 1, 1, // gridwidth, gridheight
									 GridBagConstraints.HORIZONTAL, // fill
									 GridBagConstraints.EAST, // anchor
									 1.0, 0.0, // weightx, weighty
									 0, 0, 0, 0 // top, left, bottom, right padding
		);

		// build the panel to collect seed ROIs
		JLabel seedFileLabel = new JLabel("Seeds ROI file: ");
		this.seedFilePanel = new ROIFileSelectionPanel(this,
													   "contains the ROIs to be used as seeds"
		);

		// build the fuzzy connections options panel
		this.optionsPanel.setBorder(new TitledBorder("Connection options"));
		this.optionsPanel.setLayout(new GridBagLayout());

		// The group makes the two seed sources mutually exclusive.
		ButtonGroup roiSourceSelector = new ButtonGroup();
		roiSourceSelector.add(this.imageSeedButton);
		roiSourceSelector.add(this.roiFileSeedButton);

		RoiSourceListener roiSourceListener = new RoiSourceListener(this);
		this.imageSeedButton.addActionListener(roiSourceListener);
		this.roiFileSeedButton.addActionListener(roiSourceListener);
		// Clicked after the listener is attached, so RoiSourceListener runs and makes the seed
		// file panel visible to match the selection.
		this.roiFileSeedButton.doClick();

		JPanel roiSourcePanel = new JPanel();
		roiSourcePanel.setLayout(new GridBagLayout());
		// The choice of seed source is offered only when a display exists. Without one,
		// getSeedROIs always reads the file.
		if (displayerFrame != null)
		{
			GridBagConstrainer.constrain(roiSourcePanel, new JLabel("Get seed ROIs from: "),
										 GridBagConstraints.RELATIVE, 0, // gridx, gridy
										 1, 1, // gridwidth, gridheight
										 GridBagConstraints.NONE, // fill
										 GridBagConstraints.WEST, // anchor
										 0.0, 0.0, // weightx, weighty
										 0, 0, 0, 0 // top, left, bottom, right padding
			);
			GridBagConstrainer.constrain(roiSourcePanel, this.roiFileSeedButton,
										 GridBagConstraints.RELATIVE, 0, // gridx, gridy
										 1, 1, // gridwidth, gridheight
										 GridBagConstraints.NONE, // fill
										 GridBagConstraints.WEST, // anchor
										 0.0, 0.0, // weightx, weighty
										 0, 0, 0, 0 // top, left, bottom, right padding
			);
			GridBagConstrainer.constrain(roiSourcePanel, this.imageSeedButton,
										 GridBagConstraints.RELATIVE, 0, // gridx, gridy
										 1, 1, // gridwidth, gridheight
										 GridBagConstraints.NONE, // fill
										 GridBagConstraints.WEST, // anchor
										 0.0, 0.0, // weightx, weighty
										 0, 0, 0, 0 // top, left, bottom, right padding
			);
			// An empty filler holds all the spare weight, which keeps the label and buttons packed
			// to the left.
			GridBagConstrainer.constrain(roiSourcePanel, new JPanel(),
										 GridBagConstraints.RELATIVE, 0, // gridx, gridy
										 1, 1, // gridwidth, gridheight
										 GridBagConstraints.BOTH, // fill
										 GridBagConstraints.WEST, // anchor
										 1.0, 1.0, // weightx, weighty
										 0, 0, 0, 0 // top, left, bottom, right padding
			);
		}
		else
		{
			this.roiFileSeedButton.setSelected(true);
		}

		GridBagConstrainer.constrain(roiSourcePanel, seedFileLabel,
									 0, 1, // gridx, gridy
									 1, 1, // gridwidth, gridheight
									 GridBagConstraints.NONE, // fill
									 GridBagConstraints.WEST, // anchor
									 0.0, 0.0, // weightx, weighty
									 0, 0, 0, 0 // top, left, bottom, right padding
		);
		GridBagConstrainer.constrain(roiSourcePanel, this.seedFilePanel,
									 1, 1, // gridx, gridy
									 GridBagConstraints.REMAINDER, 1, // gridwidth, gridheight
									 GridBagConstraints.HORIZONTAL, // fill
									 GridBagConstraints.WEST, // anchor
									 1.0, 0.0, // weightx, weighty
									 0, 0, 0, 0 // top, left, bottom, right padding
		);

		// Restores the options stored by the last savePreferences call.
		this.combineSeedsBox.setSelected(FuzzyConnectionWorker.getSavedCombineROIs());
		this.connect3DBox.setSelected(FuzzyConnectionWorker.getSavedConnect3D());
		this.fillHolesBox.setSelected(FuzzyConnectionWorker.getSavedFillHoles());
		this.vrmlBox.setSelected(FuzzyConnectionWorker.getSavedWriteVRML());

		this.combineSeedsBox.setToolTipText("Select to connect from a single seed made by combining all ROIs");
		this.connect3DBox.setToolTipText("Select to connect in three dimensions");
		this.fillHolesBox.setToolTipText("Select to fill holes in the fuzzy-connected feature");
		this.vrmlBox.setToolTipText("<html>Select to write a VRML (virtual reality modelling language)<br>" +
									" file of the fuzzy-connected feature");

		GridBagConstrainer.constrain(this.optionsPanel, roiSourcePanel,
									 0, 0, // gridx, gridy
									 1, 1, // gridwidth, gridheight
									 GridBagConstraints.HORIZONTAL, // fill
									 GridBagConstraints.WEST, // anchor
									 1.0, 0.0, // weightx, weighty
									 0, 0, 0, 0 // top, left, bottom, right padding
		);
		GridBagConstrainer.constrain(this.optionsPanel, this.combineSeedsBox, 0, 1, 1, 1, GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0
		);
		GridBagConstrainer.constrain(this.optionsPanel, this.connect3DBox,
									 0, 2, // gridx, gridy
									 1, 1, // gridwidth, gridheight
									 GridBagConstraints.HORIZONTAL, // fill
									 GridBagConstraints.WEST, // anchor
									 1.0, 0.0, // weightx, weighty
									 0, 0, 0, 0 // top, left, bottom, right padding
		);
		GridBagConstrainer.constrain(this.optionsPanel, this.fillHolesBox,
									 0, 3, // gridx, gridy
									 1, 1, // gridwidth, gridheight
									 GridBagConstraints.HORIZONTAL, // fill
									 GridBagConstraints.WEST, // anchor
									 1.0, 0.0, // weightx, weighty
									 0, 0, 0, 0 // top, left, bottom, right padding
		);
		GridBagConstrainer.constrain(this.optionsPanel, this.vrmlBox,
									 0, 4, // gridx, gridy
									 1, 1, // gridwidth, gridheight
									 GridBagConstraints.HORIZONTAL, // fill
									 GridBagConstraints.WEST, // anchor
									 1.0, 0.0, // weightx, weighty
									 0, 0, 0, 0 // top, left, bottom, right padding
		);

		Container contentPane = this.getContentPane();

		// build content pane
		contentPane.setLayout(new GridBagLayout());

		this.loadResultButton.setToolTipText("Select if you want to load the resulting ROIs to the image");
		this.loadResultButton.setText("Load resulting ROIs");
		this.saveToDiskButton.setToolTipText("Select if you want to save the resulting ROIs to disk");
		this.saveToDiskButton.setText("Save resulting ROIs to disk");

		// The image selector sits in the scroll pane. That pane takes all extra height (weighty
		// 1), so many image rows stay reachable.
		this.setScrollableContent(this.imageSelector);

		// Add the panels to the content pane
		GridBagConstrainer.constrain(contentPane, this.outputPanel,
									 0, 0, // gridx, gridy
									 1, 1, // gridwidth, gridheight
									 GridBagConstraints.HORIZONTAL, // fill
									 GridBagConstraints.CENTER, // anchor
									 1.0, 0.0, // weightx, weighty
									 0, 0, 0, 0 // top, left, bottom, right padding
		);
		GridBagConstrainer.constrain(contentPane, this.getScrollPane(),
									 0, 1, // gridx, gridy
									 1, 1, // gridwidth, gridheight
									 GridBagConstraints.BOTH, // fill
									 GridBagConstraints.CENTER, // anchor
									 1.0, 1.0, // weightx, weighty
									 0, 0, 0, 0 // top, left, bottom, right padding
		);
		GridBagConstrainer.constrain(contentPane, this.thresholdPanel,
									 0, 2, // gridx, gridy
									 1, 1, // gridwidth, gridheight
									 GridBagConstraints.HORIZONTAL, // fill
									 GridBagConstraints.CENTER, // anchor
									 1.0, 0.0, // weightx, weighty
									 0, 0, 0, 0 // top, left, bottom, right padding
		);
		GridBagConstrainer.constrain(contentPane, this.optionsPanel,
									 0, 4, // gridx, gridy
									 1, 1, // gridwidth, gridheight
									 GridBagConstraints.HORIZONTAL, // fill
									 GridBagConstraints.CENTER, // anchor
									 1.0, 0.0, // weightx, weighty
									 0, 0, 0, 0 // top, left, bottom, right padding
		);
		GridBagConstrainer.constrain(contentPane, this.bottomPanel,
									 0, 5, // gridx, gridy
									 1, 1, // gridwidth, gridheight
									 GridBagConstraints.HORIZONTAL, // fill
									 GridBagConstraints.SOUTH, // anchor
									 1.0, 0.0, // weightx, weighty
									 0, 0, 0, 0 // top, left, bottom, right padding
		);
		// Packed before the size is read, since the centring below depends on it.
		this.pack();

		// place frame in centre of screen, or near the top left if there is a display window
		Dimension screenDimension = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
		Dimension frameDimension = this.getSize();
		if (displayerFrame == null)
		{
			// Centres the frame; e.g. a 600x800 frame on a 1920x1080 screen goes to (660, 140).
			this.setLocation((screenDimension.width - frameDimension.width) / 2,
							 (screenDimension.height - frameDimension.height) / 2
			);
		}
		else
		{
			this.setLocation(10, 10);
		}

		// make sure frame not too big for screen
		FrameUtils.makeFullyVisible(this);
	} // constructor

	/**
	 * Gets the threshold value.
	 *
	 * @return the threshold.
	 * @throws InvalidArgumentException if the threshold value is invalid.
	 */
	public float getThreshold()
		throws InvalidArgumentException
	{
		// The field must hold a number strictly between 0 and 1. An empty field is an error, not a
		// default.
		if (!((this.thresholdField.getText()).trim()).equals(""))
		{
			try
			{
				float theta = Float.parseFloat((this.thresholdField.getText()).trim());
				// These range checks throw InvalidArgumentException, which the
				// NumberFormatException handler does not catch, so their messages reach the caller
				// unchanged.
				if (theta <= 0.0f)
					throw new InvalidArgumentException("fuzzy threshold must be greater than 0");
				else if (theta >= 1.0f)
					throw new InvalidArgumentException("fuzzy threshold must be less than 1");
				// A valid entry also moves the slider, so reading the threshold changes the
				// display.
				this.setThreshold(theta);
				return theta;
			}
			catch (NumberFormatException ex)
			{
				// Only unparseable text is reported in the status line; out-of-range values just
				// throw.
				this.showStatus("invalid theta X value");
				throw new InvalidArgumentException(
					"invalid fuzzy threshold value: " + (this.thresholdField.getText()).trim()
				);
			}
		}
		else
			throw new InvalidArgumentException("set the fuzzy threshold (between 0 and 1 exclusive)");

	} // getThreshold()

	/**
	 * Sets the threshold.
	 *
	 * @param thresh the threshold.
	 */
	void setThreshold(float thresh)
	{
		// Clamped to [0.001, 0.999] so the slider value falls inside its range 1..SLIDER_SCALE-1.
		// The field also shows the clamped value.
		if (thresh > 0.999f)
			thresh = 0.999f;
		if (thresh < 0.001f)
			thresh = 0.001f;
		// e.g. 0.4567 x 1000 rounds to 457. The second clamp guards against rounding at the ends.
		int value = Math.round(thresh * (float)FuzzyConnectorFrame.SLIDER_SCALE);
		if (value > FuzzyConnectorFrame.SLIDER_SCALE - 1)
			value = FuzzyConnectorFrame.SLIDER_SCALE - 1;
		if (value < 1)
			value = 1;
		this.thresholdSlider.setValue(value);
		// Written after the slider. The slider listener's rounded value (0.457 above) is
		// overwritten here, so the field keeps the full value (0.4567).
		this.thresholdField.setText(Float.toString(thresh));

	} // setThreshold()

	/**
	 * Returns true if we are to combine all seeds into a single composite seed.
	 *
	 * @return true if we are to combine all seeds into a single composite seed.
	 */
	boolean isCombineSeeds()
	{
		return this.combineSeedsBox.isSelected();
	}

	/**
	 * Gets the image intensity relations.
	 *
	 * @return the image intensity relations.
	 */
	public IntensityRelation[] getIntensityRelations()
	{
		// One relation per image panel, in panel order. Every user component must be an
		// IntensityRelation.PanelGenerator.Panel, or the cast throws ClassCastException.
		Component[] panels = this.imageSelector.getUserComponents();
		IntensityRelation[] relations = new IntensityRelation[panels.length];
		int i = 0;
		for (Component panel1 : panels)
		{
			IntensityRelation.PanelGenerator.Panel panel =
				(IntensityRelation.PanelGenerator.Panel)panel1;
			relations[i++] = panel.getIntensityRelation();
		}
		return relations;
	}

	/**
	 * Sets the image intensity relations.
	 *
	 * @param relations the image intensity relations.
	 */
	void setIntensityRelations(IntensityRelation[] relations)
	{
		Component[] panels = this.imageSelector.getUserComponents();
		int i = 0;
		for (Component panel1 : panels)
		{
			// A null or short array leaves the remaining panels unchanged; extra relations are
			// ignored.
			if (relations != null && relations.length > i)
			{
				IntensityRelation.PanelGenerator.Panel panel =
					(IntensityRelation.PanelGenerator.Panel)panel1;
				panel.setIntensityRelation(relations[i]);
				i++;
			}
		}
	}

	/**
	 * Selects whether you wish to connect in 3 dimensions.
	 *
	 * @return true if you wish to connect in 3 dimensions.
	 */
	public boolean isConnect3D()
	{
		return this.connect3DBox.isSelected();
	}

	/**
	 * Selects whether you wish to fill holes in the feature.
	 *
	 * @return true if you wish to fill holes in the feature.
	 */
	public boolean isFillHoles()
	{
		return this.fillHolesBox.isSelected();
	}

	/**
	 * Selects whether you wish to write the feature to a VRML file.
	 *
	 * @return true if you wish to write the feature to a VRML file.
	 */
	public boolean isWriteVrml()
	{
		return this.vrmlBox.isSelected();

	} // isWriteVrml()

	/**
	 * Sets default values.
	 */
	@Override
	public void setDefaults()
	{
		// Reduced to one image first, so only that panel's relation is reset.
		this.imageSelector.setNImages(1);
		try
		{
			// On a parse failure the relations are left as they are.
			this.setIntensityRelations(IntensityRelation.parseRelations(""));
		}
		catch (ParseException pe)
		{
		}
		// Defaults: threshold 0.5, hole filling on, all other options off.
		this.setThreshold(0.5f);
		this.combineSeedsBox.setSelected(false);
		this.connect3DBox.setSelected(false);
		this.fillHolesBox.setSelected(true);
		this.vrmlBox.setSelected(false);
		this.showStatus("defaults set");
	}

	/**
	 * Saves preferences.
	 *
	 * @param prefs the preferences node to save to.
	 * @throws InvalidArgumentException if one of the parameters is invalid.
	 */
	@Override
	public void savePreferences(Preferences prefs)
		throws InvalidArgumentException
	{
		super.savePreferences(prefs);

		// Stored through the same FuzzyConnectionWorker settings that the constructor reads back
		// with the getSaved methods.
		FuzzyConnectionWorker.setInputImageCount(this.imageSelector.getNImages());
		FuzzyConnectionWorker.setSavedRelations(this.getIntensityRelations());
		FuzzyConnectionWorker.setSavedCombineROIs(this.combineSeedsBox.isSelected());
		FuzzyConnectionWorker.setSavedConnect3D(this.connect3DBox.isSelected());
		FuzzyConnectionWorker.setSavedFillHoles(this.fillHolesBox.isSelected());
		FuzzyConnectionWorker.setSavedWriteVRML(this.vrmlBox.isSelected());
		// The threshold is read last. It throws if invalid, after the other settings have already
		// been stored.
		FuzzyConnectionWorker.setSavedThetaX(this.getThreshold());
		this.showStatus("settings saved");

	} // savePreferences(Preferences)

	/**
	 * Do it! Perform fuzzy connect on the current images.
	 *
	 * @throws InvalidArgumentException if one of the parameters is invalid.
	 */
	@SuppressWarnings("ObjectEquality")
	@Override
	public void doIt()
		throws InvalidArgumentException
	{
		// busyCursors also disables the frame; the finally block re-enables it whether or not the
		// worker started.
		this.busyCursors();
		this.showStatus("checking input images ...");
		// Declared outside the try so the handler can close the images if a later step fails.
		ReadableImage[] imagesToAnalyse = null;
		// Images are opened first. The worker's arguments are then evaluated left to right, so
		// seeds and threshold are checked before getOutputFile may open a file dialog.
		try
		{
			// check the input images are valid
			imagesToAnalyse = this.getInputImages();

			// add a new worker
			FuzzyConnectionWorker worker = new FuzzyConnectionWorker(this.connector,
																	 this.getSeedROIs(),
																	 imagesToAnalyse,
																	 this.getThreshold(),
																	 this.isConnect3D(),
																	 this.getIntensityRelations(),
																	 this.isFillHoles(),
																	 this.isCombineSeeds(),
																	 this.isWriteVrml(),
																	 this.getOutputFile(),
																	 this, // progress
																	 (CanAddROIToFrame)this.imageDisplayer, // image display frame
																	 true, // add to frame
																	 false, // load from file
																	 null // report type is irrelevant
			);
			this.addActionWorker(worker);
			// execute only starts the worker and doInBackground runs off this thread. The finally
			// block therefore re-enables the frame right after launch.
			worker.execute(); // and go !
		}
		catch (Throwable t)
		{
			if (imagesToAnalyse != null)
				for (ReadableImage image : imagesToAnalyse)
					try
					{
						// Close failures are ignored so that the original throwable is the one
						// reported.
						image.close();
					}
					catch (InvalidImageException | IOException th)
					{ /* throw the original throwable, not us */ }
			// Every failure, errors included, reaches the caller as InvalidArgumentException with
			// the original as its cause.
			throw new InvalidArgumentException(t.getMessage(), t);
		}
		finally
		{
			this.readyCursors();
		}

	} // doIt()

	/**
	 * Gets the seed ROIs.
	 *
	 * @return the seed ROIs.
	 * @throws InvalidArgumentException if no seed ROIs are currently found.
	 */
	java.util.List<ROI> getSeedROIs()
		throws InvalidArgumentException
	{
		// Display ROIs are used only when a display exists and the file source is not selected;
		// otherwise the seeds come from the file.
		if (this.imageDisplayer != null &&
			!this.roiFileSeedButton.isSelected())
		{
			try
			{
				java.util.List<ROI> rois = ((CanAddROIToFrame)
					this.imageDisplayer).getROIs();

				// An empty ROI list is an error, not an empty seed set.
				if (rois.size() == 0)
					throw new InvalidArgumentException("no ROIs are currently defined");

				return rois;
			}
			catch (ROIException e)
			{
				throw new InvalidArgumentException(e.getMessage(), e);
			}
		}
		// else..
		try
		{
			return this.seedFilePanel.getROIs();
		}
		catch (UnsetFileException e)
		{
			this.showStatus(e.getMessage());
			throw new InvalidArgumentException(e.getMessage(), e);
		}
		catch (java.io.FileNotFoundException e)
		{
			this.showStatus(e.getMessage());
			throw new InvalidArgumentException(e.getMessage(), e);
		}
		catch (IOException e)
		{
			this.showStatus(e.getMessage());
			throw new InvalidArgumentException(e.getMessage(), e);
		}

	} // getSeedROIs()

	/**
	 * Gets the input images to fuzzy connect.
	 *
	 * @return the ReadableImage array to fuzzy connect.
	 * @throws InvalidArgumentException if any of the input images are invalid.
	 */
	ReadableImage[] getInputImages()
		throws InvalidArgumentException
	{
		int nImages = this.imageSelector.getNImages();
		ReadableImage[] imagesToAnalyse = new ReadableImage[nImages];
		for (int i = 0; i < nImages; i++)
		{
			try
			{
				// Messages number the images from 1.
				imagesToAnalyse[i] = this.imageSelector.getReadableImage(i);
			}
			catch (UnsetImageException un)
			{
				ImageUtils.closeImages(imagesToAnalyse);
				throw new InvalidArgumentException("input image " + (i + 1) + " not set");
			}
			catch (InvalidImageException i2)
			{
				ImageUtils.closeImages(imagesToAnalyse);
				throw new InvalidArgumentException("could not read input image " + (i + 1) + ": " + i2.getMessage(),
												   i2
				);
			}
		}
		return imagesToAnalyse;

	} // getInputImages()

	/**
	 * Gets output file.
	 *
	 * @return the name of the output file, or null if none is required.
	 * @throws InvalidArgumentException if one of the parameters is invalid.
	 */
	String getOutputFile()
		throws InvalidArgumentException
	{
		String path = null;
		// Without a display, results can only go to disk, so a file is always asked for. Null
		// means no file is written.
		if (this.imageDisplayer == null ||
			this.saveToDiskButton.isSelected())
		{
			ROIFileChooser outputFileChooser = new ROIFileChooser(true, null);
			int res = outputFileChooser.showDialog(this, "Select Output ROI File");
			// Cancelling the dialog aborts the whole run through this exception.
			if (res != JFileChooser.APPROVE_OPTION)
				throw new InvalidArgumentException("cancelled");
			else
				path = outputFileChooser.getSelectedFile().getPath();
		}
		return path;

	} // getOutputFile()

	/**
	 * Set the main frame visibility.
	 *
	 * @param isVisible true if the frame is to be made visible, false if it is to be made invisible.
	 */
	@Override
	public void setVisible(boolean isVisible)
	{
		super.setVisible(isVisible);
		// Inputs are cleared only when the frame really ended hidden and the user preference asks
		// for it.
		if (!isVisible && !isVisible() && Util.getPreferredClearInputFieldOnToolClose())
		{
			this.seedFilePanel.setFile(null);
			this.imageSelector.clearAllImages();
		}

	} // setVisible(boolean)

	/**
	 * Show status.
	 *
	 * @param text the text to display.
	 */
	@SuppressWarnings("NestedSynchronizedStatement")
	@Override
	public synchronized void showStatus(String text)
	{
		// A null text leaves just the prefix.
		if (text != null)
			this.statusText.setText("Fuzzy: " + text);
		else
			this.statusText.setText("Fuzzy: ");
	}

	/**
	 * Make all cursors busy, and disable components.
	 */
	@Override
	public void busyCursors()
	{
		super.busyCursors();
		this.setEnabled(false);
	}

	/**
	 * Make all cursors ready and re-enable components.
	 */
	@Override
	public void readyCursors()
	{
		super.readyCursors();
		this.setEnabled(true);
	}

	/**
	 * Sets the enabled state of this frame.
	 *
	 * @param state the state.
	 */
	@Override
	public void setEnabled(boolean state)
	{
		// The panels are switched too; busyCursors and readyCursors toggle them through this
		// method.
		super.setEnabled(state);
		this.imageSelector.setEnabled(state);
		this.optionsPanel.setEnabled(state);
		this.thresholdPanel.setEnabled(state);
	}
} // class FuzzyConnectorFrame
