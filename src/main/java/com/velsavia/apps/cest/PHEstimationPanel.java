package com.velsavia.apps.cest;

import com.velsavia.apps.mask.MaskBitSet;
import com.velsavia.image.InputImageSelectionPanel;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.io.UnsetFileException;
import com.velsavia.io.UnsetImageException;
import com.velsavia.util.FileSelectionPanel;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.PreferencesSettable;
import com.velsavia.util.TextFileIcon;
import com.velsavia.util.UIScaling;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

/**
 * A panel for estimating pH from a pair of CEST images.
 * <p>
 */
class PHEstimationPanel extends AnalysisPanel implements PreferencesSettable
{
	/**
	 * The two buttons are mutually exclusive through the ButtonGroup, and their choice drives
	 * titles, calibration text and the calibration preference key.
	 */
	private final JRadioButton dualFreqButton = new JRadioButton("Estimate pH from dual CEST frequency offsets");
	private final JRadioButton dualPowerButton = new JRadioButton("Estimate pH from dual CEST R.F. powers");
	private final InputImageSelectionPanel image1Panel;
	private final InputImageSelectionPanel image2Panel;
	private final JLabel calibLabel;
	private final FileSelectionPanel calibPanel;
	final JCheckBox correctB1Box;
	final InputImageSelectionPanel b1MapPanel;
	
	/**
	 * Constructor.
	 *
	 * @param cestAnalysisFrame        the parent CestAnalysisFrame.
	 * @param analysisType             the type of analysis panel.
	 */
	PHEstimationPanel(final CestAnalysisFrame cestAnalysisFrame,
					  final String analysisType)
	{
		// call the superconstructor
		super(cestAnalysisFrame, analysisType);
		
		// set up the radio buttons to select frequency or R.F. power based estimation
		ButtonGroup group = new ButtonGroup();
		group.add(this.dualFreqButton);
		group.add(this.dualPowerButton);
		
		this.calibLabel = new JLabel();
		this.correctB1Box = new JCheckBox("<html>Correct B<sub>1</sub> inhomogeneity");
		
		// do layout
		this.setBorder(new TitledBorder("pH estimation"));
		this.dualFreqButton.addActionListener(new ModeChangeListener(this));
		this.dualPowerButton.addActionListener(new ButtonActionListener(this));
		// The initial mode comes from the stored preference, which defaults to dual frequency.
		this.dualFreqButton.setSelected(!readDualPowerPref());
		this.dualPowerButton.setSelected(readDualPowerPref());
		this.dualFreqButton.setToolTipText("<html>Select if the 2 images are from different R.F. frequency offsets");
		this.dualPowerButton.setToolTipText("<html>Select if the 2 images are from different R.F. powers");
		
		JPanel modeSelectionPanel = new JPanel(new GridBagLayout());
		GridBagConstrainer.constrain(modeSelectionPanel,
				this.dualFreqButton,
				0, 0,
				1, 1,
				GridBagConstraints.NONE, GridBagConstraints.WEST,
				0.0, 0.0,
				0,
				UIScaling.scaleInt(2), 0, 0
		);
		GridBagConstrainer.constrain(modeSelectionPanel,
				this.dualPowerButton,
				0, 1,
				1, 1,
				GridBagConstraints.NONE, GridBagConstraints.WEST,
				0.0, 0.0,
				0,
				UIScaling.scaleInt(2), 0, 0
		);
		// This empty filler takes all spare width, keeping the buttons at the left.
		GridBagConstrainer.constrain(modeSelectionPanel,
				new JPanel(),
				1, 0,
				1, 0,
				GridBagConstraints.BOTH,
				GridBagConstraints.WEST,
				1.0, 1.0,
				0,
				0, 0, 0
		);
		
		// setup the panels for selecting the images
		this.image1Panel = new InputImageSelectionPanel(cestAnalysisFrame);
		this.image2Panel = new InputImageSelectionPanel(cestAnalysisFrame);
		// set up the panel for defining the calibration text file
		this.calibPanel = new FileSelectionPanel(cestAnalysisFrame,
				new String[]{"txt"},
				TextFileIcon.INSTANCE,
				"calibration text",
				"contains the calibration with respect to pH", true
		);
		// restore the calibration file from the preferences
		String s = "";
		// Calibration file paths are stored per mode, and only the path for the mode selected at
		// start is restored. An empty string means none was stored.
		if (this.dualFreqButton.isSelected())
			s = this.preferences.get("calibDualFreq", "");
		else
			s = this.preferences.get("calibDualPower", "");
		if (!s.isEmpty())
			this.calibPanel.setFile(new File(s));
		JPanel calibBorderPanel = new JPanel(new GridBagLayout());
		calibBorderPanel.setBorder(new TitledBorder("Calibration curve"));
		// setup the panel for displaying the calibration label
		GridBagConstrainer.constrain(calibBorderPanel,
				this.calibLabel,
				0, GridBagConstraints.RELATIVE,
				1, 1,
				GridBagConstraints.NONE,
				GridBagConstraints.WEST,
				0.0, 0.0,
				0,
				UIScaling.scaleInt(2), 0, 0
		);
		GridBagConstrainer.constrain(calibBorderPanel,
				this.calibPanel,
				0, GridBagConstraints.RELATIVE,
				1, 1,
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.WEST,
				1.0, 0.0,
				0,
				UIScaling.scaleInt(2), 0, 0
		);
		
		this.b1MapPanel = new InputImageSelectionPanel(cestAnalysisFrame, true);
		this.b1MapPanel.setBorder(new TitledBorder("B1 map"));
		// The checkbox state is restored from preferences, and the B1 map panel starts enabled
		// only if it is ticked.
		this.correctB1Box.setSelected(isCorrectB1(this.preferences));
		this.correctB1Box.setToolTipText("<html>Select to correct B<sub>1</sub> inhomogeneity using a B1 map");
		this.correctB1Box.addActionListener(new CheckBoxEnableListener(this));
		// The updateForMode call that follows dereferences the image panels, calibration label and
		// calibration panel, so it must stay after their construction.
		this.b1MapPanel.setEnabled(this.correctB1Box.isSelected());
		
		// sort out the panels
		updateForMode();
		this.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(this,
				modeSelectionPanel,
				0, GridBagConstraints.RELATIVE,
				1, 1,
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.WEST,
				1.0, 0.0,
				UIScaling.scaleInt(2), 0, UIScaling.scaleInt(2), 0
		);
		GridBagConstrainer.constrain(this,
				this.image1Panel,
				0, GridBagConstraints.RELATIVE,
				1, 1,
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.WEST,
				1.0, 0.0,
				0,
				0, 0, 0
		);
		GridBagConstrainer.constrain(this,
				this.image2Panel,
				0, GridBagConstraints.RELATIVE,
				1, 1,
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.WEST,
				1.0, 0.0,
				0,
				0, 0, 0
		);
		GridBagConstrainer.constrain(this,
				calibBorderPanel,
				0, GridBagConstraints.RELATIVE,
				1, 1,
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.WEST,
				1.0, 0.0,
				0,
				0, 0, 0
		);
		// This filler absorbs spare vertical space, so the real panels stay at the top.
		GridBagConstrainer.constrain(this,
				new JPanel(),
				0, GridBagConstraints.RELATIVE,
				1, 1,
				GridBagConstraints.BOTH,
				GridBagConstraints.WEST,
				1.0, 1.0,
				0, 0, 0, 0
		);
	} // constructor
	
	/**
	 * Return an pHEstimator instance from the current state of this panel.
	 *
	 * @param images         The list of input images.
	 * @param nRepeats       Number of image repeats, to average together.
	 * @param frequencies    The list of frequency offsets used (in ppm).
	 * @param parallel       if true, the computation may be split over multiple threads.
	 * @param tolerance      the Brent minimiser tolerance, or null for the default tolerance.
	 * @param analysisMask   a mask of the voxels to be analyzed, or null if all suitable voxels are to be analyzed.
	 * @param tempDir        directory to write temporary files to, or null for default.
	 * @return               an appropriate CestAnalysis instance.
	 * @throws InvalidArgumentException if an invalid argument is selected.
	 */
	public pHEstimator createPHEstimator(final ReadableImage[] images,
										 final int nRepeats,
										 final float[] frequencies,
										 final boolean parallel,
										 final Double tolerance,
										 final MaskBitSet analysisMask,
										 final File tempDir)
			throws InvalidArgumentException
	{
		// The mode is read once, so the estimator's mode is consistent with its calibration file.
		final boolean isDualPower = isDualPower();
		ReadableImage b1Map = null;
		File calibrationFile;
		try
		{
			// FileNotFoundException is a subclass of IOException and must be caught first to give
			// its own message.
			calibrationFile = getCalibrationFile();
		} // calibration file
		catch (UnsetFileException e)
		{
			throw new InvalidArgumentException("set the calibration file");
		}
		catch (FileNotFoundException e)
		{
			throw new InvalidArgumentException("calibration file not found");
		}
		catch (IOException e)
		{
			throw new InvalidArgumentException("could not read calibration file: " + e.getMessage());
		}

		return new pHEstimator(images,
				nRepeats,
				frequencies,
				parallel,
				tolerance,
				analysisMask,
				tempDir,
				isDualPower,
				calibrationFile,
				b1Map
		);
	}
	
	/**
	 * Ensure that the panel apppearance is correct for the currently selected mode.
	 */
	final void updateForMode()
	{
		// set titled borders
		if (isDualPower())
		{
			this.image1Panel.setBorder(new TitledBorder("Image at R.F. power 1"));
			this.image2Panel.setBorder(new TitledBorder("Image at R.F. power 2"));
			this.image1Panel.setToolTipText("Set the image at R.F. power 1");
			this.image2Panel.setToolTipText("Set the image at R.F. power 2");
			this.calibLabel.setText("");
			this.calibLabel.setText("<html>Saturation power <i>vs.</i> pH calibration");
			this.calibPanel.setToolTipText("contains the calibration of R.F. power</sub> (y-axis) <i>vs.</i> pH (x-axis)");
		}
		else // dual frequency
		{
			this.image1Panel.setBorder(new TitledBorder("Image at frequency offset 1"));
			this.image2Panel.setBorder(new TitledBorder("Image at frequency offset 2"));
			this.image1Panel.setToolTipText("Set the image at frequency offset 1");
			this.image2Panel.setToolTipText("Set the image at frequency offset 2");
			this.calibLabel.setText("<html>R<sub>ST</sub> <i>vs.</i> pH calibration");
			this.calibPanel.setToolTipText("contains the calibration of R<sub>ST</sub> (y-axis) <i>vs.</i> pH (x-axis)");
		}
	} // updateForMode()
	
	/**
	 * Determine whether pH is estimated from dual R.F. powers, or from dual frequency offsets.
	 *
	 * @return true if doing dual R.F. power analysis.
	 */
	boolean isDualPower()
	{
		return this.dualPowerButton.isSelected();
	}
	
	/**
	 * Get the calibration file.
	 *
	 * @return               the calibration file.
	 * @throws UnsetFileException       if the file has not yet been set by the user.
	 * @throws IOException  if a input error occurs, or the selected file no longer exists.
	 */
	File getCalibrationFile()
			throws UnsetFileException, IOException
	{
		return this.calibPanel.getFile();
	} // getCalibrationFile

	/**
	 * Get the first image specified by this panel.
	 *
	 * @return       the first image.
	 * @throws InvalidImageException if the image is invalid.
	 * @throws UnsetImageException if the image has not been set.
	 */
	ReadableImage getImage1()
		throws InvalidImageException,
			   UnsetImageException
	{
		return this.image1Panel.getReadableImage();
	}
	/**
	 * Get the second image specified by this panel.
	 *
	 * @return       the second image.
	 * @throws InvalidImageException if the image is invalid.
	 * @throws UnsetImageException if the image has not been set.
	 */
	ReadableImage getImage2()
		throws InvalidImageException,
			   UnsetImageException
	{
		return this.image2Panel.getReadableImage();
	}

	/**
	 * Read the 'dual power mode' preference.
	 *
	 * @return     true if dual power preference set.
	 */
	private boolean readDualPowerPref()
	{
		// Reads this panel's own preferences node, not one passed in.
		return this.preferences.getBoolean("dualPower", false);
	} // readDualPowerPref

	/**
	 * Save the 'dual power mode' preference.
	 */
	private void saveDualPowerPref()
	{
		// Writes to this panel's own preferences node even when savePreferences receives a
		// different node.
		this.preferences.putBoolean("dualPower", this.dualPowerButton.isSelected());
	} // saveDualPowerPref()

	/**
	 * Read the 'correct B1' preference.
	 *
	 * @param preferences the preferences to read from.
	 *
	 * @return     true if B1 correction preference set.
	 */
	static boolean isCorrectB1(final Preferences preferences)
	{
		// Defaults to no B1 correction when nothing is stored.
		return preferences.getBoolean("correctB1", false);
	} // isCorrectB1

	/**
	 * Save the 'correct B1' preference.
	 *
	 * @param preferences the preferences node where the preferences should be saved.
	 */
	private void saveCorrectB1Pref(final Preferences preferences)
	{
		preferences.putBoolean("correctB1", this.correctB1Box.isSelected());
	} // saveCorrectB1Pref

	
	/**
	 * Save the calibration preferences.
	 *
	 * @param preferences the preferences node where the preferences should be saved.
	 */
	private void saveCalibrationPref(final Preferences preferences)
	{
		// Any failure, including an unset file, is ignored, so the previously stored path stays.
		try
		{
			File file = getCalibrationFile();
			// Only an existing, readable file is stored, under the key for the current mode.
			if (file != null && file.exists() && file.canRead())
			{
				if (isDualPower())
					preferences.put("calibDualPower", file.toString());
				else
					preferences.put("calibDualFreq", file.toString());
			}
		}
		catch (Throwable e)
		{
			; // do nothing
		}
	} // saveCalibrationPref
	
	/**
	 * Set the preferences options for this panel back to their default values.
	 */
	@Override
	public void setDefaults()
	{
		this.dualFreqButton.setSelected(true);
		updateForMode();
		this.correctB1Box.setSelected(false);
		this.b1MapPanel.setEnabled(this.correctB1Box.isSelected());
		// The stored calibration file paths are left unchanged.
		this.b1MapPanel.setFile((File) null);
	}

	/**
	 * Save the preferences settings of this panel.
	 *
	 * @param preferences the preferences node where the preferences should be saved.
	 */
	@Override
	public void savePreferences(final Preferences preferences)
	{
		saveDualPowerPref();
		saveCorrectB1Pref(preferences);
		saveCalibrationPref(preferences);
	}
	
	@Override
	public AsymmetryAnalysis createAnalysis(ReadableImage[] images,
											int nRepeats,
											float[] frequencies,
											boolean parallel,
											Double tolerance,
											MaskBitSet analysisMask,
											File tempDir) throws InvalidArgumentException {
		// Returns the pH estimator as the generic analysis type.
		return createPHEstimator(images, nRepeats, frequencies, parallel, tolerance, analysisMask, tempDir);
	}
} // class PHEstimationPanel
