package com.velsavia.apps.perfusion;

import com.velsavia.io.UnsetFileException;
import com.velsavia.multisliceimage.roi.ROIFileSelectionPanel;
import com.velsavia.util.ComponentUtils;
import com.velsavia.util.FileSelectionPanel;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.PreferencesSettable;
import com.velsavia.util.Util;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * A panel that displays the options for selecting the arterial input function (AIF).
 */
@SuppressWarnings("serial")
class AifSelectionPanel extends JPanel implements PreferencesSettable
{
	/**
	 * Owner frame, used for status and error messages and re-packed after visibility changes. It
	 * must be set before any doClick(), because the mode listener reads it.
	 */
	final PerfusionAnalysisFrame toolFrame;

	// house-keeping fields
	private final JRadioButton manualButton = new JRadioButton("Manual");
	private final JRadioButton predefinedButton = new JRadioButton("Predefined");
	private final JRadioButton automaticButton = new JRadioButton("Automatic");

	// layout
	private JPanel modePanel = new JPanel();
	private JCheckBox showAifCheckBox = new JCheckBox("Show AIF graph");
	final JLabel candidatePixelsLabel = new JLabel("No. of candidate pixels: ");
	final JSpinner candidatePixelsSpinner;
	final JLabel pixelsLabel = new JLabel("No. of pixels: ");
	final JSpinner pixelsSpinner;
	final JPanel spacerPanel = new JPanel(); // for formatting
	final JCheckBox writeRoisCheckBox = new JCheckBox("Write pixels found by Auto-AIF to file");
	final ROIFileSelectionPanel aifRoiFilePanel;
	final FileSelectionPanel aifFilePanel;
	final JLabel aifRoiFileLabel = new JLabel("AIF ROI file");
	final JLabel aifFileLabel = new JLabel("AIF file");
	final JLabel referenceAifRoiFileLabel = new JLabel("Reference AIF ROI file");
	final ROIFileSelectionPanel referenceAifRoiFilePanel;

	/**
	 * Constructor.
	 *
	 * @param toolFrame the main tool frame which owns this panel.
	 * @param nodeName the name of the preferences node.
	 */
	AifSelectionPanel(final PerfusionAnalysisFrame toolFrame, final String nodeName)
	{
		super();

		this.toolFrame = toolFrame;

		// set the layout of the panel
		this.setLayout(new GridBagLayout());
		this.modePanel.setLayout(new GridBagLayout());

		// Initial values are read from the user-root preferences node named nodeName.
		java.util.prefs.Preferences prefs = java.util.prefs.Preferences.userRoot().node(nodeName);

		Insets nullInsets = ComponentUtils.NULL_INSETS;

		// arrange the buttons into a mutually exclusive group
		ButtonGroup buttonGroup = new ButtonGroup();
		// The group allows at most one selected button. Until the first doClick() below none is
		// selected, and getSelectedMode() would throw InternalError.
		buttonGroup.add(this.manualButton);
		buttonGroup.add(this.predefinedButton);
		buttonGroup.add(this.automaticButton);

		this.manualButton.setToolTipText("Select for manual AIF selection from ROIs");
		this.predefinedButton.setToolTipText("Select if the AIF has already been found, or you want to use a model AIF");
		this.automaticButton.setToolTipText("Select for automatic AIF detection");
		this.manualButton.setMargin(nullInsets);
		this.predefinedButton.setMargin(nullInsets);
		this.automaticButton.setMargin(nullInsets);

		// add listener to allow layout to be changed according to radio button selection
		AifModeActionListener modeActionListener = new AifModeActionListener(this);
		this.manualButton.addActionListener(modeActionListener);
		this.predefinedButton.addActionListener(modeActionListener);
		this.automaticButton.addActionListener(modeActionListener);

		// Saved counts must lie within 1 and the matching maximum. SpinnerNumberModel rejects an
		// out-of-range initial value with IllegalArgumentException.
		int nCandidatePixels = prefs.getInt(AifSelectionMode.autoAifCandidatePixelsKey,
			AifSelectionMode.defaultCandidatePixels);
		int nPixels = prefs.getInt(AifSelectionMode.autoAifPixelsKey,
			AifSelectionMode.defaultPixels);
		SpinnerNumberModel candidatePixelsSpinnerModel =
			new SpinnerNumberModel(Integer.valueOf(nCandidatePixels),
				Integer.valueOf(1),
				AifSelectionMode.maxCandidatePixels,
				Integer.valueOf(1));
		this.candidatePixelsSpinner = new JSpinner(candidatePixelsSpinnerModel);
		SpinnerNumberModel pixelsSpinnerModel =
			new SpinnerNumberModel(Integer.valueOf(nPixels),
				Integer.valueOf(1),
				AifSelectionMode.maxPixels,
				Integer.valueOf(1));
		this.pixelsSpinner = new JSpinner(pixelsSpinnerModel);
		this.pixelsSpinner.setToolTipText("Set the number of pixels used for auto AIF selection");
		this.pixelsSpinner.getEditor().setToolTipText("Set the number of pixels used for auto AIF selection");
		this.candidatePixelsLabel.setToolTipText("<html>Set the number of pixels remaining<br>after the first sweep of AIF selection");
		this.candidatePixelsSpinner.setToolTipText("<html>Set the number of pixels remaining<br>after the first sweep of AIF selection");
		this.candidatePixelsSpinner.getEditor().setToolTipText("<html>Set the number of pixels remaining<br>after the first sweep of AIF selection");
		this.writeRoisCheckBox.setToolTipText("<html>Select to show the pixels that Auto-AIF found.<br>" +
			"Pixels will be outlined and saved as individual ROIs in an ROI file.");
		this.writeRoisCheckBox.setSelected(prefs.getBoolean(AifSelectionMode.writeAutoAifRoisKey,
			AifSelectionMode.defaultWriteRois));

		SpinnerChangeListener spinnerChangeListener = new SpinnerChangeListener(this);
		this.candidatePixelsSpinner.addChangeListener(spinnerChangeListener);
		this.pixelsSpinner.addChangeListener(spinnerChangeListener);

		// set up the AIF ROI file panel
		this.aifRoiFilePanel = new ROIFileSelectionPanel(toolFrame,
			"contains ROIs outlining pixels that define the AIF");

		// set up the AIF file panel
		this.aifFilePanel = new FileSelectionPanel(toolFrame,
			new String[]{"aif"}, // extension filters
			(ImageIcon) null,    // icon
			"Arterial InputFunction (AIF)", // name
			"lists the AIF (contrast agent concentration values)", // description
			true); // enabled

		// set up the reference AIF ROI file panel
		this.referenceAifRoiFilePanel = new ROIFileSelectionPanel(toolFrame,
			"contains ROIs outlining pixels that define the AIF on the reference image");

		// lay out the panel
		GridBagConstrainer.constrain(this.modePanel,
			new JLabel("AIF selection:"), 0, 0, 1, 1,
			GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0,
			0, 0, 0, 4);
		GridBagConstrainer.constrain(this.modePanel,
			this.manualButton, GridBagConstraints.RELATIVE, 0, 1, 1,
			GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0,
			0, 0, 0, 4);
		GridBagConstrainer.constrain(this.modePanel,
			this.predefinedButton, GridBagConstraints.RELATIVE, 0, 1, 1,
			GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(this.modePanel,
			this.automaticButton, GridBagConstraints.RELATIVE, 0, 1, 1,
			GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(this.modePanel,
			new JPanel(), GridBagConstraints.RELATIVE, 0, 1, 1, // filler
			GridBagConstraints.BOTH, GridBagConstraints.WEST, 1.0, 1.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(this, // add button panel to main panel
			this.modePanel, 0, 0, 0, 1,
			GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(this,
			this.showAifCheckBox, 0, 1, 0, 1,
			GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0,
			0, 0, 0, 0);
		// Rows 2 and 3 are shared by the automatic-mode widgets and the manual and predefined file
		// widgets. The mode listener makes only one set visible at a time, so the overlapping
		// cells do not show together.
		GridBagConstrainer.constrain(this,
			this.candidatePixelsLabel, 0, 2, 1, 1,
			GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(this,
			this.candidatePixelsSpinner, 1, 2, 1, 1,
			GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0,
			0, 0, 0, 10);
		GridBagConstrainer.constrain(this,
			this.pixelsLabel, 2, 2, 1, 1,
			GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(this,
			this.pixelsSpinner, 3, 2, 1, 1,
			GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(this,
			this.spacerPanel, 4, 2, 1, 1,
			GridBagConstraints.BOTH, GridBagConstraints.WEST, 1.0, 1.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(this,
			this.writeRoisCheckBox, 0, 3, 5, 1,
			GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(this,
			this.aifRoiFileLabel, 0, 2, 1, 1,
			GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(this,
			this.aifRoiFilePanel, 1, 2, GridBagConstraints.REMAINDER, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(this,
			this.aifFileLabel, 0, 2, 1, 1,
			GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(this,
			this.aifFilePanel, 1, 2, GridBagConstraints.REMAINDER, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(this,
			this.referenceAifRoiFileLabel, 0, 3, 1, 1,
			GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(this,
			this.referenceAifRoiFilePanel, 1, 3, GridBagConstraints.REMAINDER, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0,
			0, 0, 0, 0);

		// preset the main radio buttons according to the saved settings
		AifSelectionMode prefsMode = AifSelectionMode.defaultMode;
		// An unrecognised saved string leaves prefsMode at the default.
		try
		{
			prefsMode = AifSelectionMode.fromString(
				prefs.get(AifSelectionMode.autoAifModeKey, AifSelectionMode.defaultMode.toString()));
		} catch (InvalidArgumentException e)
		{
			// nothing to do
		}
		// doClick() fires the mode listener, which sets visibility and packs the frame. It must
		// therefore run after every component has been created and laid out.
		switch (prefsMode)
		{
			case MANUAL:
				this.manualButton.doClick();
				break;
			case PREDEFINED:
				this.predefinedButton.doClick();
				break;
			case AUTOMATIC:
				this.automaticButton.doClick();
				break;
			default:
				throw new InternalError("unknown preferred AIFSelectionMode: " + prefsMode);
		} // switch

		this.showAifCheckBox.setToolTipText("Select to pop-up a graph showing the AIF");
		// The AIF graph is shown by default when nothing has been saved. This matches
		// setDefaults().
		this.showAifCheckBox.setSelected(prefs.getBoolean(AifSelectionMode.showAifKey, true));
	}

	/**
	 * Gets the currently selected AIF selection mode.
	 *
	 * @return the currently selected AIF selection mode.
	 */
	AifSelectionMode getSelectedMode()
	{
		// InternalError can only occur before the constructor has clicked a button.
		if (this.manualButton.isSelected())
			return AifSelectionMode.MANUAL;
		// else
		if (this.automaticButton.isSelected())
			return AifSelectionMode.AUTOMATIC;
		// else
		if (this.predefinedButton.isSelected())
			return AifSelectionMode.PREDEFINED;
		// else - not set
		throw new InternalError("undefined AIFSelectionMode");
	} // getSelectedMode()


	/**
	 * Sets the selected AIF selection mode.
	 *
	 * @param mode the AIF selection mode to set.
	 */
	void setSelectedMode(AifSelectionMode mode)
	{
		// A null mode leaves the current selection unchanged.
		if (mode != null)
		{
			switch (mode)
			{
				case MANUAL:
					this.manualButton.doClick();
					break;
				case PREDEFINED:
					this.predefinedButton.doClick();
					break;
				case AUTOMATIC:
					this.automaticButton.doClick();
					break;
				default:
					throw new InternalError("unimplemented AIFSelectionMode: " + mode);
			} // switch
		} // if
	} // setSelectedMode()


	/**
	 * Gets the value for the number of candidate pixels for automatic AIF selection.
	 *
	 * @return the value for the number of candidate pixels for automatic AIF selection.
	 */
	int getCandidatePixels()
	{
		// Returns 0 outside automatic mode, whatever the spinner holds.
		if (this.automaticButton.isSelected())
			return ((SpinnerNumberModel) this.candidatePixelsSpinner.getModel()).getNumber().intValue();
		// else
		return 0;
	} // getCandidatePixels()


	/**
	 * Sets the value for the number of candidate pixels for automatic AIF selection.
	 *
	 * @param nPixels the value for the number of candidate pixels for automatic AIF selection.
	 */
	void setCandidatePixels(Integer nPixels)
	{
		// Null or out-of-range values are ignored and the current spinner value is kept. The range
		// matches the spinner model, so setValue never rejects the value.
		if ((nPixels != null) && (nPixels > 0) && (nPixels <= AifSelectionMode.maxCandidatePixels))
			((SpinnerNumberModel) this.candidatePixelsSpinner.getModel()).setValue(nPixels);
	} // setCandidatePixels()


	/**
	 * Gets the value for the number of pixels for automatic AIF selection.
	 *
	 * @return the value for the number of pixels for automatic AIF selection.
	 */
	int getPixels()
	{
		// Returns 0 outside automatic mode, whatever the spinner holds.
		if (this.automaticButton.isSelected())
			return ((SpinnerNumberModel) this.pixelsSpinner.getModel()).getNumber().intValue();
		// else
		return 0;
	} // getPixels()


	/**
	 * Sets the value for the number of pixels for automatic AIF selection.
	 *
	 * @param nPixels the value for the number of pixels for automatic AIF selection.
	 */
	void setPixels(Integer nPixels)
	{
		// Null or out-of-range values are ignored, keeping the current spinner value.
		if ((nPixels != null) && (nPixels > 0) && (nPixels <= AifSelectionMode.maxPixels))
			((SpinnerNumberModel) this.pixelsSpinner.getModel()).setValue(nPixels);
	} // setPixels()


	/**
	 * Gets the path of the ROI file used to define the arterial input function.
	 *
	 * @return the path of the <code>ROI</code> file used to define the arterial
	 * input function.
	 * @throws InvalidArgumentException if the file could not be found on disk.
	 */
	String getAifRoiFilePath() throws InvalidArgumentException
	{
		// Returns null outside manual mode. An unset file or an I/O failure is shown on the status
		// line and rethrown as InvalidArgumentException.
		if (this.manualButton.isSelected())
		{
			try
			{
				return this.aifRoiFilePanel.getFile().getCanonicalPath();
			} catch (UnsetFileException e)
			{
				this.toolFrame.showStatus(e.getMessage());
				throw new InvalidArgumentException(e.getMessage(), e);
			} catch (IOException e)
			{
				this.toolFrame.showStatus(e.getMessage());
				throw new InvalidArgumentException(e.getMessage(), e);
			}
		}
		// else
		return null;
	} // getAifRoiFilePath()


	/**
	 * Gets the path of the ROI file used to define the arterial input function on the reference image.
	 *
	 * @return the path of the <code>ROI</code> file used to define the arterial
	 * input function on the reference image, or null for the AIF locations on the
	 * contrast series will be used.
	 * @throws InvalidArgumentException if the file could not be found on disk.
	 */
	String getReferenceAifRoiFilePath() throws InvalidArgumentException
	{
		// Relies on visibility: the reference panel is shown only in manual mode for the sequence
		// types chosen by the mode listener or by updateForSequence().
		if (this.manualButton.isSelected() && this.referenceAifRoiFilePanel.isVisible())
		{
			try
			{
				return this.referenceAifRoiFilePanel.getFile().getCanonicalPath();
			} catch (UnsetFileException e)
			{
				this.toolFrame.showStatus(e.getMessage());
				throw new InvalidArgumentException(e.getMessage(), e);
			} catch (IOException e)
			{
				this.toolFrame.showStatus(e.getMessage());
				throw new InvalidArgumentException(e.getMessage(), e);
			}
		}
		// else
		return null;
	} // getReferenceAifRoiFilePath()


	/**
	 * Gets the path of the predefined arterial input function to be used for the analysis.
	 *
	 * @return the path of the predefined arterial input function.
	 * @throws InvalidArgumentException if the file could not be found on disk.
	 */
	String getAifFilePath() throws InvalidArgumentException
	{
		// Returns null unless predefined mode is selected. Unlike the ROI getters, failures are
		// rethrown without a status message.
		if (this.predefinedButton.isSelected())
		{
			String filePath;
			try
			{
				filePath = this.aifFilePanel.getFile().getCanonicalPath();
			} catch (FileNotFoundException e)
			{
				throw new InvalidArgumentException(e.getMessage(), e);
			} catch (UnsetFileException e)
			{
				throw new InvalidArgumentException(e.getMessage(), e);
			} catch (IOException e)
			{
				throw new InvalidArgumentException(e.getMessage(), e);
			}
			return filePath;
		} // else
		return null;
	} // getAifFilePath


	/**
	 * Gets the value which determines whether the AIF will be shown after calculation.
	 *
	 * @return the value which determines whether the AIF will be shown after calculation.
	 */
	boolean getShowAif()
	{
		return this.showAifCheckBox.isSelected();
	} // getShowAif()


	/**
	 * Sets the value for the flag that determines whether the AIF will be shown after calculation.
	 *
	 * @param show the value for the flag.
	 */
	void setShowAif(Boolean show)
	{
		// A null flag leaves the check box unchanged.
		if (show != null)
			this.showAifCheckBox.setSelected(show);
	} // setShowAif()


	/**
	 * Gets the value which determines whether pixels found using the Auto-AIF will be saved to an ROI file.
	 *
	 * @return the value which determines whether pixels found using the Auto-AIF will be saved to an ROI file.
	 */
	boolean getWriteRois()
	{
		return this.writeRoisCheckBox.isSelected();
	} // getWriteRois()


	/**
	 * Sets the value for the flag that determines whether pixels found using the Auto-AIF will be saved to an ROI file.
	 *
	 * @param write the value for the flag.
	 */
	void setWriteRois(Boolean write)
	{
		// A null flag leaves the check box unchanged.
		if (write != null)
			this.writeRoisCheckBox.setSelected(write);
	} // setWriteRois()


	/**
	 * Set whether automatic AIF selection should be available.
	 *
	 * @param automaticAvailable true if automatic AIF selection should be available.
	 */
	void setAutomaticAvailable(boolean automaticAvailable)
	{
		// Switches to manual before hiding, so the hidden button is never left selected.
		if (!automaticAvailable && this.automaticButton.isSelected())
			this.manualButton.doClick();
		this.automaticButton.setVisible(automaticAvailable);
	} // setAutomaticAvailable()


	/**
	 * Configure this panel specifically for the given sequence type.
	 *
	 * @param sequenceType the sequence type.
	 */
	void updateForSequence(SequenceType sequenceType)
	{
		// reference AIF ROI file panels are only required for SR, FLASH and IR sequences:
		this.referenceAifRoiFileLabel.setVisible(false);
		this.referenceAifRoiFilePanel.setVisible(false);
		switch (sequenceType)
		{
			case SR:
			case FLASH:
			case IR:
				// Even for these sequences, the reference ROI file is offered only in manual mode.
				if (this.getSelectedMode() == AifSelectionMode.MANUAL)
				{
					this.referenceAifRoiFileLabel.setVisible(true);
					this.referenceAifRoiFilePanel.setVisible(true);
				}
				break;
			default:
				break;
		}
		// Re-packs the owner frame so it resizes to the changed set of visible rows.
		this.toolFrame.pack();
		repaint();
	} // updateForSequence()


	/**
	 * Set all values to defaults.
	 */
	@Override
	public void setDefaults()
	{
		// doClick() rather than setSelected(), so the mode listener also updates the layout.
		switch (AifSelectionMode.defaultMode)
		{
			case MANUAL:
				this.manualButton.doClick();
				break;
			case PREDEFINED:
				this.predefinedButton.doClick();
				break;
			case AUTOMATIC:
				this.automaticButton.doClick();
				break;
			default:
				throw new InternalError("undefined default AIFSelectionMode: " + AifSelectionMode.defaultMode);
		} // switch
		((SpinnerNumberModel) this.candidatePixelsSpinner.getModel()).setValue(AifSelectionMode.defaultCandidatePixels);
		((SpinnerNumberModel) this.pixelsSpinner.getModel()).setValue(AifSelectionMode.defaultPixels);
		// Matches the constructor's fallback of true for the show-AIF preference.
		this.showAifCheckBox.setSelected(true);
		this.writeRoisCheckBox.setSelected(AifSelectionMode.defaultWriteRois);
	} // setDefaults()


	/**
	 * Saves persistent preferences.
	 *
	 * @param prefs the preferences node to save the settings to.
	 */
	@Override
	public void savePreferences(Preferences prefs)
	{
		AifSelectionMode mode = this.getSelectedMode();
		prefs.put(AifSelectionMode.autoAifModeKey, mode.toString());
		prefs.putBoolean(AifSelectionMode.showAifKey, this.showAifCheckBox.isSelected());
		prefs.putBoolean(AifSelectionMode.writeAutoAifRoisKey, this.writeRoisCheckBox.isSelected());
		// Counts are saved only in automatic mode, because the getters return 0 otherwise. A saved
		// 0 would lie below the spinner minimum of 1 when read back in the constructor.
		if (mode == AifSelectionMode.AUTOMATIC)
		{
			prefs.putInt(AifSelectionMode.autoAifCandidatePixelsKey, this.getCandidatePixels());
			prefs.putInt(AifSelectionMode.autoAifPixelsKey, this.getPixels());
		}
	} // savePreferences()


	/**
	 * Shows an error message from this panel.
	 * <p>
	 * This method should be used to display error messages produced by this panel.
	 *
	 * @param msg the error message to be shown.
	 */
	@Override
	public void showError(String msg)
	{
		this.toolFrame.showError(msg);
	} // showError()


	/**
	 * Set this panel to be visible or invisible.
	 * <p>
	 * In addition to the standard behaviour this method is overridden to ensure that the field values are
	 * set to null if the panel is set to invisible and <code>{@link com.velsavia.util.Util#getPreferredClearInputFieldOnToolClose()}</code>
	 * is true.
	 *
	 * @param visible whether this component should be visible.
	 */
	@Override
	public void setVisible(boolean visible)
	{
		super.setVisible(visible);

		// Checks isVisible() after the super call, so fields are cleared only when the panel
		// really ended up hidden. Clearing also requires the user's clear-on-close preference.
		if ((!visible) && (!this.isVisible()))
		{
			if (Util.getPreferredClearInputFieldOnToolClose())
			{
				this.aifRoiFilePanel.setFile((File) null);
				this.aifFilePanel.setFile((File) null);
				this.referenceAifRoiFilePanel.setFile((File) null);
			}
		}
	} // setVisible()

} // class AifSelectionPanel
