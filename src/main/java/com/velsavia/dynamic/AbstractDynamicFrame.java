package com.velsavia.dynamic;

import com.velsavia.apps.mask.MaskBitSet;
import com.velsavia.imagedisplay.ImageViewer;
import com.velsavia.image.OutputImageSelectionPanel;
import com.velsavia.io.UnsetImageException;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.MultiContrastAnalysisFrame;
import com.velsavia.util.Util;
import com.velsavia.util.VelsaviaFormattedTextField;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * An abstract dynamic modelling frame.
 * <p>
 * The sub-classes of {@link com.velsavia.dynamic.AbstractDynamicFrame} handle user input for the different types of
 * dynamic analyses.
 */
abstract public class AbstractDynamicFrame extends MultiContrastAnalysisFrame
{
	/**
	 * These strings are the keys under which settings are stored in the tool's Preferences node.
	 * Renaming one makes previously saved values unreadable, and the default is used instead.
	 */
	public static final String TIME_BETWEEN_IMAGES_PREFERENCE_NAME = "timeBetweenImages";
	public static final String THRESHOLD_PREFERENCE_NAME = "threshold";
	public static final String REGISTRATION_PREFERENCE_NAME = "preRegister";
	public static final String APPLY_SPATIAL_FILTER_PREFERENCE_NAME = "applySmoothing";
	public static final String SPATIAL_FILTER_FWHM_PREFERENCE_NAME = "fwhmMM";
	public static final String N_STEADY_STATES_PREFERENCE_NAME = "steadyStates";

	static final float DEFAULT_TIME_BETWEEN_IMAGES = 1.0F; // default time between images
	/**
	 * default threshold for data output - set to null for no threshold
	 */
	private final static Double DEFAULT_THRESHOLD = null;
	/**
	 * This is the starting number of time points handed to the superclass. The steady-state
	 * spinner listener later shifts it up or down.
	 */
	private final static int DEFAULT_N_TIMES = 128; // default number of times

	static final boolean DEFAULT_REGISTER = false;
	static final boolean DEFAULT_APPLY_SPATIAL_FILTER = false;
	static final float DEFAULT_SPATIAL_FILTER_FWHM_MM = 3.0F;
	public static final int DEFAULT_N_STEADY_STATES = 0;

	/**
	 * This bounds the steady-state spinner, which allows at most MAX_N_TIMES-1 skipped images.
	 */
	protected static final int MAX_N_TIMES = 10000;

	protected JTextField timeBetweenImagesField = new JTextField();
	private JTextField thresholdField = new JTextField(6);
	protected final JCheckBox registerCheckBox = new JCheckBox("Register time-series");
	protected final JCheckBox smoothingFilterCheckBox = new JCheckBox("Smooth");
	final JLabel fwhmLabel = new JLabel("FWHM");
	protected final VelsaviaFormattedTextField fwhmTextField = new VelsaviaFormattedTextField();
	final JLabel fwhmMmLabel = new JLabel("mm");
	private final JSpinner nSteadyStatesSpinner = new JSpinner( new SpinnerNumberModel(DEFAULT_N_STEADY_STATES, 0, MAX_N_TIMES-1, 1));

	/**
	 * the 'Mask' selection panel.
	 */
	public final DynamicMaskSelectorWorker.Panel maskSelectorPanel;

	/**
	 * the 'Model specification' panel.
	 */
	protected final JPanel dynamicModelPanel = new JPanel();

	/**
	 * the 'Output' selection panel.
	 */
	public final OutputImageSelectionPanel outputImageSelectionPanel;

	/**
	 * Constructor for use by subclasses.
	 *
	 * @param title           the title for the frame.
	 * @param iconImages      the List of images to use as the icon of the JFrame when minimised.
	 * @param prefsNodeName   the name of the Preferences node to use for this tool.
	 */
	protected AbstractDynamicFrame( final String title,
							 final java.util.List<Image> iconImages,
							 final String prefsNodeName
	)
	{
		this( (ImageViewer)null, title, iconImages, prefsNodeName );
	}

	/**
	 * Constructor for use by subclasses.
	 *
	 * @param imageViewer     an ImageViewer to attach this Frame to.
	 * @param title           the title for the frame.
	 * @param iconImages      the List of images to use as the icon of the JFrame when minimised.
	 * @param prefsNodeName   the name of the Preferences node to use for this tool.
	 */
	protected AbstractDynamicFrame( final ImageViewer imageViewer,
							 final String title,
							 final java.util.List<Image> iconImages,
							 final String prefsNodeName
	)
	{
		// initialise the superclass
		super( imageViewer,
			   title,
			   "time point",         // frameLabel,
			   DEFAULT_N_TIMES, // nTimes
			   prefsNodeName
		);

		this.setIconImages( iconImages );
		// The same node is handed to the mask panel and receives this class's keys in
		// savePreferences, so load and save must use the same prefsNodeName.
		Preferences prefs = Preferences.userRoot().node(prefsNodeName);

		this.maskSelectorPanel = new DynamicMaskSelectorWorker.Panel(this, prefs);

		final Float timeBetweenImagesPref = prefs.getFloat(TIME_BETWEEN_IMAGES_PREFERENCE_NAME,
			DEFAULT_TIME_BETWEEN_IMAGES);
		this.timeBetweenImagesField.setText(Float.toString(timeBetweenImagesPref));
		this.timeBetweenImagesField.setToolTipText("Enter the time between consecutive images in seconds");

		Double thresholdPref = null;
		try
		{
			// The threshold is stored as text so that "no threshold" can be kept as an empty
			// string. An empty or unparsable stored value fails Double.valueOf and falls to the
			// catch, which leaves the field blank.
			thresholdPref = Double.valueOf(prefs.get(THRESHOLD_PREFERENCE_NAME,
								  DEFAULT_THRESHOLD == null ? "" : DEFAULT_THRESHOLD.toString()));
		}
		catch (NumberFormatException nfe)
		{
			thresholdPref = null;
		}
		this.thresholdField.setText(thresholdPref == null ? "" : thresholdPref.toString());
		this.thresholdField.setToolTipText("<html>When all pixels are below the threshold, result is not computed<br>" +
			"(leave blank for no threshold)");

		this.registerCheckBox.setSelected(prefs.getBoolean(REGISTRATION_PREFERENCE_NAME, DEFAULT_REGISTER));
		this.registerCheckBox.setToolTipText("Select to register the images before performing dynamic analysis");

		this.smoothingFilterCheckBox.setSelected(prefs.getBoolean(APPLY_SPATIAL_FILTER_PREFERENCE_NAME,
			DEFAULT_APPLY_SPATIAL_FILTER));
		this.smoothingFilterCheckBox.setToolTipText("Select to apply 2-D Gaussian spatial smoothing with the FWHM set");

		this.fwhmTextField.setPreferredWidth(25);
		float fwhmPref = DEFAULT_SPATIAL_FILTER_FWHM_MM;
		try
		{
			fwhmPref = Float.valueOf(prefs.getFloat(SPATIAL_FILTER_FWHM_PREFERENCE_NAME,
												    DEFAULT_SPATIAL_FILTER_FWHM_MM));
		}
		catch (NumberFormatException nfe)
		{
			// ignore
		}
		this.fwhmTextField.setText(Float.toString(fwhmPref));
		this.fwhmTextField.setToolTipText("Set the full-width half-maximum value for the spatial smoothing filter, in mm");

		this.fwhmLabel.setEnabled(this.registerCheckBox.isSelected());
		this.fwhmTextField.setEnabled(this.registerCheckBox.isSelected());
		this.fwhmMmLabel.setEnabled(this.registerCheckBox.isSelected());

		this.outputImageSelectionPanel = new OutputImageSelectionPanel(this);
		this.outputImageSelectionPanel.setToolTipText("Set the base name for the output images");
		this.outputImageSelectionPanel.setFileLabel("Output base name: ");

		this.doItButton.setText("Apply");
		this.doItButton.setToolTipText("Perform dynamic analysis");
		this.doneButton.setToolTipText("Finish with dynamic analysis");

		// configure the 'Dynamic' panel
		JLabel threshLabel = new JLabel("Threshold: ");
		threshLabel.setToolTipText("<html>When all pixels are below the threshold, result is not computed<br>" +
			"(leave blank for no threshold)");

		// The stored count is put into the spinner before the change listener is attached, so
		// restoring it does not alter the number of times.
		final int nSteadyStates = prefs.getInt(N_STEADY_STATES_PREFERENCE_NAME, DEFAULT_N_STEADY_STATES);
		this.nSteadyStatesSpinner.setValue(nSteadyStates);
		this.nSteadyStatesSpinner.setToolTipText("<html>Enter the number of images before steady-state is reached.<br>" +
			"These images will not be used in the analysis.");
		// The listener adds the change in skipped count to the number of times, keeping it equal
		// to the analysed images plus the skipped ones. For example, with 128 times, going from 0
		// to 3 steady states makes it 131, and then going back to 1 makes it 129.
		this.nSteadyStatesSpinner.addChangeListener(new ChangeListener() {
			// This is captured when the listener is built, after the stored count was set, so the
			// first change is measured from that count.
			private int previousValue = AbstractDynamicFrame.this.getNSteadyStates();

			@Override
			public void stateChanged(ChangeEvent e) {
				final int newValue = AbstractDynamicFrame.this.getNSteadyStates();
				try {
					AbstractDynamicFrame.this.setNContrasts(AbstractDynamicFrame.this.getNContrasts() + newValue - previousValue);
				} catch (InvalidArgumentException iae) {
					// the number of times cannot be found from the input images, so it is left as it is
				}
				previousValue = newValue;
			}
		});

		JPanel timeBetweenPanel = new JPanel();
		timeBetweenPanel.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(timeBetweenPanel,
			new JLabel("Time between images:"),
			0, 0,
			1, 1,
			GridBagConstraints.NONE, GridBagConstraints.WEST,
			0.0, 0.0,
			0, 0, 0, 4);
		GridBagConstrainer.constrain(timeBetweenPanel,
			this.timeBetweenImagesField,
			GridBagConstraints.RELATIVE, 0,
			1, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
			1.0, 0.0,
			0, 0, 0, 4);
		GridBagConstrainer.constrain(timeBetweenPanel,
			new JLabel("seconds"),
			GridBagConstraints.RELATIVE, 0,
			1, 1,
			GridBagConstraints.NONE, GridBagConstraints.WEST,
			0.0, 0.0,
			0, 0, 0, 0);
		// This empty filler has weight 0.5 and takes part of the spare width between the time
		// field and the threshold.
		GridBagConstrainer.constrain(timeBetweenPanel,
			new JPanel(),
			GridBagConstraints.RELATIVE, 0,
			1, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
			0.5, 0.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(timeBetweenPanel,
			threshLabel,
			GridBagConstraints.RELATIVE, 0,
			1, 1,
			GridBagConstraints.NONE, GridBagConstraints.EAST,
			0.0, 0.0,
			0, 0, 0, 10);
		GridBagConstrainer.constrain(timeBetweenPanel,
			this.thresholdField,
			GridBagConstraints.RELATIVE, 0,
			1, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
			1.0, 0.0,
			0, 0, 0, 0);
		// This is row 4 of the image input panel. The mask, registration and steady-state panels
		// below use RELATIVE rows and so follow it.
		GridBagConstrainer.constrain(this.imageInputPanel,
			timeBetweenPanel,
			0, 4,
			1, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
			0.0, 0.0,
			0, 0, 0, 0);

		// configure the registration panel
		JPanel registrationPanel = new JPanel();
		registrationPanel.setLayout(new GridBagLayout());
		final AbstractDynamicFrame.SmoothCheckBoxActionListener smoothCheckBoxActionListener = new AbstractDynamicFrame.SmoothCheckBoxActionListener();
		this.smoothingFilterCheckBox.addActionListener(smoothCheckBoxActionListener);
		// The FWHM controls start enabled only when smoothing is selected, and the listener keeps
		// them in step after that.
		this.fwhmLabel.setEnabled(this.smoothingFilterCheckBox.isSelected());
		this.fwhmTextField.setEnabled(this.smoothingFilterCheckBox.isSelected());
		this.fwhmMmLabel.setEnabled(this.smoothingFilterCheckBox.isSelected());

		// constrain the components of the smoothing panel
		GridBagConstrainer.constrain(registrationPanel,
			this.registerCheckBox,
			GridBagConstraints.RELATIVE, 0,
			1, 1,
			GridBagConstraints.NONE, GridBagConstraints.WEST,
			0.0, 0.0,
			0, 0, 0, 2);
		GridBagConstrainer.constrain(registrationPanel,
			this.smoothingFilterCheckBox,
			GridBagConstraints.RELATIVE, 0,
			1, 1,
			GridBagConstraints.NONE, GridBagConstraints.WEST,
			0.0, 0.0,
			0, 0, 0, 2);
		GridBagConstrainer.constrain(registrationPanel,
			this.fwhmLabel,
			GridBagConstraints.RELATIVE, 0,
			1, 1,
			GridBagConstraints.NONE, GridBagConstraints.WEST,
			0.0, 0.0,
			0, 0, 0, 2);
		GridBagConstrainer.constrain(registrationPanel,
			this.fwhmTextField,
			GridBagConstraints.RELATIVE, 0,
			1, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
			1.0, 0.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(registrationPanel,
			this.fwhmMmLabel,
			GridBagConstraints.RELATIVE, 0,
			1, 1,
			GridBagConstraints.NONE, GridBagConstraints.WEST,
			0.0, 0.0,
			0, 2, 0, 5);

		// configure the number of steady states panel
		JPanel nStatesPanel = new JPanel();
		nStatesPanel.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(nStatesPanel,
			new JLabel("Number of pre-steady-state images:"),
			0, 0,
			1, 1,
			GridBagConstraints.NONE, GridBagConstraints.WEST,
			0.0, 0.0,
			0, 0, 0, 4);
		GridBagConstrainer.constrain(nStatesPanel,
			this.nSteadyStatesSpinner,
			GridBagConstraints.RELATIVE, 0,
			1, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
			1.0, 0.0,
			0, 0, 0, 4);
		// This trailing filler takes spare width and height so the label and spinner stay at the
		// left.
		GridBagConstrainer.constrain(nStatesPanel,
			new JPanel(),
			GridBagConstraints.RELATIVE, 0,
			1, 1,
			GridBagConstraints.BOTH, GridBagConstraints.WEST,
			2.0, 1.0,
			0, 0, 0, 0);

		GridBagConstrainer.constrain(this.imageInputPanel, this.maskSelectorPanel,
			0, GridBagConstraints.RELATIVE, 1, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
			1.0, 0.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(this.imageInputPanel, registrationPanel,
			0, GridBagConstraints.RELATIVE, 1, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
			1.0, 0.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(this.imageInputPanel, nStatesPanel,
			0, GridBagConstraints.RELATIVE, 1, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
			1.0, 0.0,
			0, 0, 0, 0);

		// configure the 'Dynamic model specification' panel
		JPanel modelSpecPanel = new JPanel();
		modelSpecPanel.setLayout(new GridBagLayout());

		this.dynamicModelPanel.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(modelSpecPanel,
			this.dynamicModelPanel,
			0, GridBagConstraints.RELATIVE,
			1, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTHWEST,
			1.0, 0.0,
			0, 0, 0, 0);

		// add the components - first to the scrollable panel
		this.setScrollableContent(modelSpecPanel);
		Container cp = this.getContentPane();
		// The large vertical weight gives the scroll pane nearly all spare height, while the
		// output and bottom panels keep their preferred height.
		GridBagConstrainer.constrain(cp,
			this.getScrollPane(),
			0, GridBagConstraints.RELATIVE, 1, 1,
			GridBagConstraints.BOTH, GridBagConstraints.CENTER,
			1.0, 5.0,
			0, 0, 0, 0);

		GridBagConstrainer.constrain(cp,
			this.outputImageSelectionPanel,
			0, GridBagConstraints.RELATIVE,
			1, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
			1.0, 0.0,
			0, 0, 0, 0);

		GridBagConstrainer.constrain(cp,
			this.bottomPanel,
			0, GridBagConstraints.RELATIVE, 1, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.SOUTH,
			1.0, 0.0,
			0, 0, 0, 0);
	} // end constructor

	/**
	 * Shows a status string.
	 *
	 * @param status The String to show.
	 */
	@Override
	public synchronized void showStatus(String status)
	{
		// A null status shows only the prefix.
		if (status != null)
			this.statusText.setText("Dynamic: " + status);
		else
			this.statusText.setText("Dynamic: ");
	}

	/**
	 * Gets whether to use the Brain Finder.
	 *
	 * @return True if the a Brain Finder is to be used.
	 */
	public boolean getUseBrainFinder()
	{
		return this.maskSelectorPanel.getUseBrainFinder();
	}

	/**
	 * Gets the Bt limit value for Brain Finder.
	 *
	 * @return the Bt value for Brain Finder, or null if not specified.
	 * @throws com.velsavia.util.InvalidArgumentException if the field did not contain a valid float.
	 */
	public Float getBT() throws InvalidArgumentException
	{
		return this.maskSelectorPanel.getBT();
	}

	/**
	 * Gets the brain mask.
	 *
	 * @return the brain mask as a MaskBitSet.
	 * @throws InvalidArgumentException if the mask could not be constructed.
	 */
	public MaskBitSet getBinaryMask() throws InvalidArgumentException
	{
		return this.maskSelectorPanel.getBinaryMask();
	}

	/**
	 * Get mask ROIs.
	 *
	 * @return the mask ROIs as a List.
	 * @throws InvalidArgumentException if the ROIs could not be constructed.
	 */
	public List<ROI> getMaskROIs() throws InvalidArgumentException
	{
		return this.maskSelectorPanel.getMaskROIs();
	}

	/**
	 * Get the file containing the mask ROIs.
	 *
	 * @return the mask ROI file.
	 * @throws InvalidArgumentException if the ROI file is not set.
	 */
	public File getMaskROIFile() throws InvalidArgumentException
	{
		return this.maskSelectorPanel.getMaskROIFile();
	}

	/**
	 * Get the value in the threshold field.
	 *
	 * @return the threshold value as a Double, or null if no value set
	 * @throws InvalidArgumentException if it is not a valid Double value.
	 */
	public Double getThreshold() throws InvalidArgumentException
	{
		Double result = DEFAULT_THRESHOLD;
		// A blank or all-space field means no threshold and gives DEFAULT_THRESHOLD, which is
		// null.
		if (!this.thresholdField.getText().trim().equals(""))
		{
			try
			{
				result = Double.valueOf(this.thresholdField.getText().trim());
			}
			catch (NumberFormatException nfe)
			{
				// The status line is set before throwing, so the reason also shows in the frame.
				this.showStatus("invalid threshold value");
				throw new InvalidArgumentException("invalid threshold value: "
					+ this.thresholdField.getText().trim());
			}
		}

		return result;
	}

	/**
	 * Set the threshold field.
	 *
	 * @param newValue the new value in the field, or null for a blank field.
	 */
	public void setThreshold(Double newValue)
	{
		if (newValue == null)
			this.thresholdField.setText("");
		else
			this.thresholdField.setText(newValue.toString());
	}


	/**
	 * Gets the x axis start value for graph(s).
	 *
	 * @return the x axis start value, as a float.
	 */
	@Override
	public float getXStart()
	{
		return 1.0F;
	}

	/**
	 * Gets the x axis delta value for graph(s).
	 *
	 * @return the x axis delta value, as a float.
	 */
	@Override
	public float getDeltaX()
	{
		return 1.0F;
	}

	/**
	 * Gets the x axis label for graph(s).
	 *
	 * @return the x axis label, as a String.
	 */
	@Override
	public String getXAxisLabel()
	{
		return "scan number";
	}

	/**
	 * Get the time between images in seconds.
	 *
	 * @return the time for each image in seconds.
	 */
	public float getTimeBetweenImages()
	{
		// Unlike the other getters, this one throws the unchecked NumberFormatException.
		// savePreferences converts it to InvalidArgumentException.
		if (!this.timeBetweenImagesField.getText().trim().equals(""))
		{
			// we have set the time between images
			try
			{
				float result = Float.parseFloat(this.timeBetweenImagesField.getText().trim());
				// Zero is rejected as well as negatives, so "0" fails while "0.25" is returned.
				if (result <= 0.0F)
				{
					this.showStatus("invalid time between images");
					throw new NumberFormatException("invalid non-positive time between images: "
						+ this.timeBetweenImagesField.getText().trim());
				}
				return result;
			}
			catch (NumberFormatException nfe)
			{
				this.showStatus("invalid time between images");
				throw new NumberFormatException("invalid time between images: "
					+ this.timeBetweenImagesField.getText().trim());
			}
		}
		else
		{
			this.showStatus("invalid time between images");
			throw new NumberFormatException("the time between images is not set");
		}
	}

	/**
	 * Set the time between images field.
	 *
	 * @param newValue the new time between images field value. Ignored if null.
	 */
	public void setTimeBetweenImages(Float newValue)
	{
		// A null argument leaves the field as it is.
		if (newValue != null)
			this.timeBetweenImagesField.setText(LocaleIndependentFormats.FOUR_DP_FORMAT.format(newValue));
	}

	/**
	 * Gets the Full Width at Half Maximum of the smoothing kernel, in mm, if applicable.
	 *
	 * @return the specified smoothing kernel FWHM in mm, or 0 if no smoothing is to be applied.
	 * @throws InvalidArgumentException in case of invalid FWHM.
	 */
	public float getSmoothingFWHMmm() throws InvalidArgumentException
	{
		// With smoothing off, the FWHM text is never read, so invalid text there does not make
		// this fail.
		if (this.smoothingFilterCheckBox.isSelected())
		{
			// we want smoothing: check the value
			if (!this.fwhmTextField.getText().trim().equals(""))
			{
				// we have set the FWHM of the Gaussian smoothing filter
				try
				{
					float result = Float.parseFloat(this.fwhmTextField.getText().trim());
					// Only negatives are rejected. "0" is accepted and gives the same 0 as having
					// smoothing off.
					if (result < 0.0F)
					{
						this.showStatus("invalid smoothing FWHM");
						throw new InvalidArgumentException("invalid negative smoothing FWHM: "
							+ this.fwhmTextField.getText().trim());
					}
					return result;
				}
				catch (NumberFormatException nfe)
				{
					this.showStatus("invalid smoothing FWHM");
					throw new InvalidArgumentException("invalid smoothing FWHM: "
						+ this.fwhmTextField.getText().trim());
				}
			}
			else
			{
				this.showStatus("invalid smoothing FWHM");
				throw new InvalidArgumentException("the smoothing FWHM is not set");
			}
		}
		else
		{
			// no smoothing is required: return 0 FWHM
			return 0.0F;
		}
	}

	/**
	 * Gets the name of the output enhancement images, including path.
	 *
	 * @return the name of the output images, including path.
	 * @throws InvalidArgumentException if the output image base name is not set.
	 */
	public String getOutputImagesBaseName() throws InvalidArgumentException
	{
		File outputFile = null;
		try
		{
			outputFile = this.outputImageSelectionPanel.getFile();
		}
		catch (UnsetImageException ie1)
		{
			this.showStatus("set output image base name");
			throw new InvalidArgumentException("the output image base name is not set");
		}

		// A null file, a blank name and an existing directory are all treated as an unset base
		// name, with the same message.
		if (outputFile == null ||
			outputFile.toString().trim().equals(""))
		{
			this.showStatus("set output image base name");
			throw new InvalidArgumentException("the output image base name is not set");
		}
		else
		{
			if (outputFile.isDirectory())
			{
				this.showStatus("set output image base name");
				throw new InvalidArgumentException("the output image base name is not set");
			}

			return outputFile.toString();
		}
	}

	/**
	 * Gets the number of pre-steady-state images that are to be skipped in dynamic analyses.
	 * <p>
	 *    Set to 0 to use all images.
	 * <p>
	 *    Any images specified as pre-steady-state are assumed to occur at the start of the image series. Images after
	 *    these images are assumed to have achieved steady-state.
	 * @return the number of pre-steady-state images to discard.
	 */
	public int getNSteadyStates()
	{
		// The spinner model holds Integer values, so the cast holds.
		return (Integer)this.nSteadyStatesSpinner.getValue();
	}

	/**
	 * Sets the number of pre-steady-state images.
	 * @param newValue the number of steady-state images.
	 */
	void setNSteadyStates(Integer newValue)
	{
		// Null leaves the spinner unchanged. Any other value goes through the spinner, so its
		// change listener shifts the number of times by the difference.
		if (newValue != null)
			this.nSteadyStatesSpinner.setValue(newValue);
	}

	/**
	 * Sets the defaults values for all fields.
	 */
	@Override
	public void setDefaults()
	{
		super.setDefaults();

		this.thresholdField.setText(DEFAULT_THRESHOLD == null ? "" : DEFAULT_THRESHOLD.toString());
		this.timeBetweenImagesField.setText(Float.toString(DEFAULT_TIME_BETWEEN_IMAGES));
		this.registerCheckBox.setSelected(DEFAULT_REGISTER);
		this.smoothingFilterCheckBox.setSelected(DEFAULT_APPLY_SPATIAL_FILTER);
		this.fwhmLabel.setEnabled(DEFAULT_APPLY_SPATIAL_FILTER);
		this.fwhmTextField.setEnabled(DEFAULT_APPLY_SPATIAL_FILTER);
		this.fwhmMmLabel.setEnabled(DEFAULT_APPLY_SPATIAL_FILTER);
		this.fwhmTextField.setText(Float.toString(DEFAULT_SPATIAL_FILTER_FWHM_MM));
		// This goes through the spinner, so the number of times is adjusted by the change from the
		// current count.
		this.setNSteadyStates(DEFAULT_N_STEADY_STATES);

		this.maskSelectorPanel.setDefaults();

		this.showStatus("defaults set");
	} // end setDefaults() method

	/**
	 * Save the preferences.
	 * <p>
	 * This saves all the field values to the Preferences repository.
	 *
	 * @param prefs the Preferences to save.
	 * @throws InvalidArgumentException if any of the fields could not be converted to a valid value.
	 */
	@Override
	public void savePreferences(Preferences prefs) throws com.velsavia.util.InvalidArgumentException
	{
		super.savePreferences(prefs);

		// check the fields
		Double threshold = null;
		// A blank threshold skips validation and is stored below as an empty string, which the
		// constructor reads back as no threshold.
		if (!this.thresholdField.getText().trim().equals(""))
		{
			threshold = this.getThreshold();
		}

		// All fields are read and checked before anything is written, so an invalid field throws
		// before any of this class's keys change. The superclass keys were already saved above.
		float timeBetweenImages;
		try
		{
			timeBetweenImages = this.getTimeBetweenImages();
		}
		catch (NumberFormatException ne)
		{
			throw new InvalidArgumentException(ne.getMessage());
		}

		Float smoothingFWHMmm = this.getSmoothingFWHMmm();

		if (threshold != null)
			prefs.putDouble(THRESHOLD_PREFERENCE_NAME, threshold.doubleValue());
		else
			prefs.put(THRESHOLD_PREFERENCE_NAME, "");

		// store away the settings in the Preferences for use next time the application is run
		prefs.putFloat(TIME_BETWEEN_IMAGES_PREFERENCE_NAME, timeBetweenImages);
		prefs.putBoolean(REGISTRATION_PREFERENCE_NAME, this.registerCheckBox.isSelected());
		prefs.putBoolean(APPLY_SPATIAL_FILTER_PREFERENCE_NAME, this.smoothingFilterCheckBox.isSelected());
		// When smoothing is off, the number in the FWHM field is stored if it can be read.
		if (this.smoothingFilterCheckBox.isSelected())
			prefs.putFloat(SPATIAL_FILTER_FWHM_PREFERENCE_NAME, smoothingFWHMmm.floatValue());
		else
		{
			try
			{
				prefs.putFloat(SPATIAL_FILTER_FWHM_PREFERENCE_NAME, Float.parseFloat(this.fwhmTextField.getText().trim()));
			}
			catch (NumberFormatException nfe)
			{
				// the previously stored FWHM is kept
			}
		}
		prefs.putInt(N_STEADY_STATES_PREFERENCE_NAME, this.getNSteadyStates());

		// The mask panel writes its own settings into the same node.
		this.maskSelectorPanel.savePreferences(prefs);

		this.showStatus("settings saved");
	} // end savePreferences()

	/**
	 * Set the busy cursors to show we are working.
	 */
    @Override
    public void busyCursors()
    {
		// The input panels are disabled while busy, and readyCursors enables them again.
		super.busyCursors();

		// disable text input fields
		this.imageInputPanel.setEnabled(false);
		this.outputImageSelectionPanel.setEnabled(false);
    }

    /**
     * Set the ready cursors to show we are ready for the next operation.
     */
    @Override
    public void readyCursors()
    {
		super.readyCursors();

		// set text input fields
		this.imageInputPanel.setEnabled(true);
		this.outputImageSelectionPanel.setEnabled(true);
    }

    /**
	 * Sets the visibility of the frame.
	 *
	 * @param isVisible true to show the frame; false to hide it.
	 */
	@Override
	public void setVisible(final boolean isVisible)
	{
		super.setVisible(isVisible);

		// isVisible() is checked after the superclass call, so the output name is cleared only
		// when the frame has really ended up hidden and the user preference asks for it.
		if (!isVisible && !this.isVisible() && Util.getPreferredClearInputFieldOnToolClose())
			this.outputImageSelectionPanel.setFile((File)null);
	}


	/** a class to listen to the smoothingFilterCheckBox. */
	private class SmoothCheckBoxActionListener implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			// The FWHM label, field and unit follow the smoothing box: they are enabled only while
			// it is ticked.
			AbstractDynamicFrame.this.fwhmLabel.setEnabled(AbstractDynamicFrame.this.smoothingFilterCheckBox.isSelected());
			AbstractDynamicFrame.this.fwhmTextField.setEnabled(AbstractDynamicFrame.this.smoothingFilterCheckBox.isSelected());
			AbstractDynamicFrame.this.fwhmMmLabel.setEnabled(AbstractDynamicFrame.this.smoothingFilterCheckBox.isSelected());
		}
	} // end inner class SmoothCheckBoxActionListener

} // end class
