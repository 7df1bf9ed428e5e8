package com.velsavia.apps.brainatrophy;

import com.velsavia.io.UnsetFileException;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.MessageShower;
import com.velsavia.util.PreferencesSettable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.IOException;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * The panel of the brain atrophy frame for the white-matter lesion settings: whether lesions are
 * segmented (or training data generated), the region stats file, and the lesion probability
 * threshold.
 */
class LesionSettingsPanel extends JPanel implements PreferencesSettable
{
	/** The preferences key for the lesion segmentation check box. */
	private static final String ENABLE_KEY = "lesionSegmentation";

	/** The preferences key for the lesion threshold. */
	private static final String THRESHOLD_KEY = "lesionThreshold";

	/** The default lesion threshold. */
	static final float DEFAULT_THRESHOLD = 0.5f;

	/** The highest lesion threshold. */
	static final float MAX_THRESHOLD = 0.999f;

	/** The slider holds thousandths of the threshold. */
	private static final int SLIDER_SCALE = 1000;

	/** For reporting errors. */
	final MessageShower messageShower;

	/** Check box to segment lesions. */
	final JCheckBox enableCheckBox = new JCheckBox("Segment white-matter lesions");

	/** Radio button for automatic lesion segmentation. */
	private final JRadioButton automaticButton = new JRadioButton("Segment lesions");

	/** Radio button for generating lesion training data. */
	private final JRadioButton trainingButton = new JRadioButton("Generate training data");

	/** The region stats file. */
	private final RegionStatsFilePanel regionStatsPanel;

	/** The slider for the lesion threshold. */
	final JSlider thresholdSlider = new JSlider(0, Math.round(MAX_THRESHOLD * SLIDER_SCALE));

	/** The text field for the lesion threshold. */
	final JTextField thresholdField = new JTextField(6);

	/** The current lesion threshold. */
	private float threshold;

	/**
	 * Constructor.
	 *
	 * @param messageShower for reporting errors.
	 * @param preferences   the preferences from which the saved settings are read.
	 */
	LesionSettingsPanel(final MessageShower messageShower, final Preferences preferences)
	{
		super();
		this.messageShower = messageShower;
		this.setBorder(new TitledBorder("Lesions"));
		this.setLayout(new GridBagLayout());

		this.regionStatsPanel = new RegionStatsFilePanel(messageShower, true, preferences);

		final ButtonGroup group = new ButtonGroup();
		group.add(this.automaticButton);
		group.add(this.trainingButton);
		final LesionSegmentationType type = LesionSegmentationType.load(preferences);
		this.enableCheckBox.setSelected(preferences.getBoolean(ENABLE_KEY, type != LesionSegmentationType.NONE));
		if (type == LesionSegmentationType.GENERATE_TRAINING_DATA)
			this.trainingButton.setSelected(true);
		else
			this.automaticButton.setSelected(true);
		this.setThreshold(preferences.getFloat(THRESHOLD_KEY, DEFAULT_THRESHOLD));

		this.enableCheckBox.setToolTipText("Select to segment white-matter lesions in the FLAIR images");
		this.automaticButton.setToolTipText("Select to segment the lesions with the trained region stats");
		this.trainingButton.setToolTipText("Select to generate training data for a lesion classifier");
		this.thresholdSlider.setToolTipText("<html>Set the lesion probability threshold.<br>A lower value results in bigger lesions.");
		this.thresholdField.setToolTipText("<html>Set the lesion probability threshold.<br>A lower value results in bigger lesions.");

		this.enableCheckBox.addActionListener(new EnableActionListener(this));
		final RunActionListener runListener = new RunActionListener(this);
		this.enableCheckBox.addActionListener(runListener);
		this.automaticButton.addActionListener(runListener);
		this.trainingButton.addActionListener(runListener);
		this.thresholdSlider.addChangeListener(new SliderChangeListener(this));
		this.thresholdField.addActionListener(new FloatFieldActionListener(this));

		GridBagConstrainer.constrain(this, this.enableCheckBox,
									 0, 0, 2, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(this, this.automaticButton,
									 0, 1, 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 10, 0, 0);
		GridBagConstrainer.constrain(this, this.trainingButton,
									 1, 1, 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(this, this.regionStatsPanel,
									 0, 2, 2, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 10, 0, 0);
		final JPanel thresholdPanel = new JPanel();
		thresholdPanel.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(thresholdPanel, new JLabel("Threshold:"),
									 0, 0, 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 2);
		GridBagConstrainer.constrain(thresholdPanel, this.thresholdSlider,
									 1, 0, 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 2);
		GridBagConstrainer.constrain(thresholdPanel, this.thresholdField,
									 2, 0, 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(this, thresholdPanel,
									 0, 3, 2, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 10, 0, 0);
		this.run();
	}

	/**
	 * Brings the enabled state of the controls into line with the selections.
	 */
	void run()
	{
		final boolean enabled = this.enableCheckBox.isSelected();
		this.automaticButton.setEnabled(enabled);
		this.trainingButton.setEnabled(enabled);
		this.regionStatsPanel.setEnabled(enabled);
		this.thresholdSlider.setEnabled(enabled);
		this.thresholdField.setEnabled(enabled);
	}

	/**
	 * Sets the lesion threshold, clipped to the allowed range, and shows it in the slider and the
	 * text field.
	 *
	 * @param newThreshold the new threshold.
	 */
	void setThreshold(final float newThreshold)
	{
		this.threshold = Math.max(0.0f, Math.min(MAX_THRESHOLD, newThreshold));
		this.thresholdField.setText(LocaleIndependentFormats.THREE_DP_FORMAT.format(this.threshold));
		final int sliderValue = Math.round(this.threshold * SLIDER_SCALE);
		if (this.thresholdSlider.getValue() != sliderValue)
			this.thresholdSlider.setValue(sliderValue);
	}

	/**
	 * Gets the lesion threshold that was last set.
	 *
	 * @return the threshold.
	 * @throws InvalidArgumentException if the threshold is outside the allowed range.
	 */
	float getThreshold() throws InvalidArgumentException
	{
		if (this.threshold < 0.0f || this.threshold > MAX_THRESHOLD)
			throw new InvalidArgumentException("the lesion threshold must be between 0 and " + MAX_THRESHOLD);
		return this.threshold;
	}

	/**
	 * Gets the lesion threshold for the analysis. A value typed into the text field that has not
	 * been applied yet is applied first.
	 *
	 * @return the threshold.
	 * @throws InvalidArgumentException if the threshold is not a number between 0 and 0.999.
	 */
	float getLesionThreshold() throws InvalidArgumentException
	{
		final String text = this.thresholdField.getText().trim();
		try
		{
			final float value = Float.parseFloat(text);
			if (value < 0.0f || value > MAX_THRESHOLD)
				throw new InvalidArgumentException("the lesion threshold must be between 0 and " + MAX_THRESHOLD);
			this.setThreshold(value);
		}
		catch (NumberFormatException e)
		{
			throw new InvalidArgumentException("invalid lesion threshold: " + text);
		}
		return this.getThreshold();
	}

	/**
	 * Gets the lesion segmentation type. Lesions are segmented only if there are FLAIR images,
	 * that is more than one row of images.
	 *
	 * @param nRows the number of rows of input images.
	 * @return the lesion segmentation type.
	 */
	LesionSegmentationType getLesionSegmentationType(final int nRows)
	{
		if (nRows <= 1 || !this.enableCheckBox.isSelected())
			return LesionSegmentationType.NONE;
		return this.trainingButton.isSelected() ?
			   LesionSegmentationType.GENERATE_TRAINING_DATA :
			   LesionSegmentationType.AUTOMATIC;
	}

	/**
	 * Gets the name of the region stats file with the lesion estimates.
	 *
	 * @param type the lesion segmentation type.
	 * @return the file name, or null if no lesions are segmented or the default region stats are to be used.
	 * @throws InvalidArgumentException if the selected file cannot be accessed.
	 */
	String getLesionEstimates(final LesionSegmentationType type) throws InvalidArgumentException
	{
		if (type == LesionSegmentationType.NONE)
			return null;
		try
		{
			return this.regionStatsPanel.getFilePath();
		}
		catch (UnsetFileException e)
		{
			return null; // use the default region stats
		}
		catch (IOException e)
		{
			throw new InvalidArgumentException("cannot access the region stats file: " + e.getMessage());
		}
	}

	@Override
	public void setDefaults()
	{
		this.enableCheckBox.setSelected(false);
		this.automaticButton.setSelected(true);
		this.regionStatsPanel.clearFile();
		this.setThreshold(DEFAULT_THRESHOLD);
		this.run();
	}

	@Override
	public void savePreferences(final Preferences preferences) throws InvalidArgumentException
	{
		preferences.putBoolean(ENABLE_KEY, this.enableCheckBox.isSelected());
		LesionSegmentationType.save(preferences,
									this.trainingButton.isSelected() ?
									LesionSegmentationType.GENERATE_TRAINING_DATA :
									LesionSegmentationType.AUTOMATIC);
		this.regionStatsPanel.savePreferences(preferences);
		preferences.putFloat(THRESHOLD_KEY, this.getLesionThreshold());
	}

	@Override
	public void showError(final String message)
	{
		this.messageShower.showError(message);
	}
}
