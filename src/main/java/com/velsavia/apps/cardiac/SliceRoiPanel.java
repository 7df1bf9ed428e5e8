package com.velsavia.apps.cardiac;

import com.velsavia.multisliceimage.roi.RadialDivider;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.MultiContrastAnalysisFrame;
import com.velsavia.util.PreferencesSettable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.border.TitledBorder;

/**
 * The panel of the cardiac analysis frame that holds the segmentation settings (the RadialDivider)
 * of each slice location, and the roaming response controls.
 */
final class SliceRoiPanel extends JPanel implements PreferencesSettable
{
	/** The preferences key for the default number of segments. */
	private static final String N_SEGMENTS_KEY = "nSegments";

	/** The preferences key for the roaming response setting. */
	private static final String ROAMING_KEY = "roamingResponse";

	/** The default number of segments in a slice location. */
	private static final int DEFAULT_N_SEGMENTS = 6;

	/** The cardiac analysis frame that this panel is part of. */
	final CardiacAnalysisFrame frame;

	/** The frame that shows the roaming response. */
	final MultiContrastAnalysisFrame roamingControl;

	/** The frame whose image displayer shows the ROIs and dividers. */
	final ImageOrganiserFrame viewer;

	/** The frame whose image displayer shows the roaming response ROIs. */
	final ImageOrganiserFrame secondViewer;

	/** Check box to show the roaming response. */
	final JCheckBox roamingCheckBox = new JCheckBox("Show roaming response");

	/** Slider for the time point at which the roaming response is marked. */
	final JSlider roamingSlider = new JSlider(1, 1, 1);

	/** Label for the roaming slider. */
	final JLabel roamingLabel = new JLabel("Time point: 1");

	/** The settings of each slice location. */
	final List<SliceSettings> sliceSettings = new ArrayList<SliceSettings>();

	/** The panel that holds the controls of the slice locations. */
	private final JPanel slicesPanel = new JPanel();

	/** The number of segments for new slice locations. */
	private int defaultNSegments;

	/**
	 * Constructor.
	 *
	 * @param frame          the cardiac analysis frame that this panel is part of.
	 * @param roamingControl the frame that shows the roaming response.
	 * @param prefs          the preferences from which saved settings are read.
	 */
	SliceRoiPanel(final CardiacAnalysisFrame frame,
				  final MultiContrastAnalysisFrame roamingControl,
				  final Preferences prefs)
	{
		super();
		this.frame = frame;
		this.roamingControl = roamingControl;
		this.viewer = frame;
		this.secondViewer = roamingControl;
		this.defaultNSegments = prefs.getInt(N_SEGMENTS_KEY, DEFAULT_N_SEGMENTS);

		this.setLayout(new GridBagLayout());
		this.setBorder(new TitledBorder("Segments"));
		this.slicesPanel.setLayout(new GridBagLayout());

		this.roamingCheckBox.setSelected(prefs.getBoolean(ROAMING_KEY, false));
		this.roamingCheckBox.setToolTipText("<html>Select to show the response of the selected ROIs over time.");
		this.roamingSlider.setToolTipText("<html>The time point that is marked in the roaming response.");
		this.roamingSlider.setEnabled(this.roamingCheckBox.isSelected());
		this.roamingLabel.setEnabled(this.roamingCheckBox.isSelected());
		this.roamingCheckBox.addActionListener(new RoamingCheckBoxListener(this, frame));
		this.roamingCheckBox.addActionListener(new RoamingActionListener(this, frame));
		this.roamingSlider.addChangeListener(new RoamingChangeListener(this, frame));
		this.roamingSlider.addChangeListener(new RefreshOnChangeListener(this, frame));
		this.roamingSlider.addChangeListener(e -> this.roamingLabel.setText("Time point: " + this.roamingSlider.getValue()));

		GridBagConstrainer.constrain(this, this.slicesPanel,
									 0, 0, 2, 1,
									 GridBagConstraints.BOTH, GridBagConstraints.WEST,
									 1.0, 1.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(this, this.roamingCheckBox,
									 0, 1, 2, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(this, this.roamingSlider,
									 0, 2, 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(this, this.roamingLabel,
									 1, 2, 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 5, 0, 0);

		this.setSliceLocations(1, false);
	}

	/**
	 * Gets the number of slice locations.
	 *
	 * @return the number of slice locations.
	 */
	int getNSliceLocations()
	{
		return this.sliceSettings.size();
	}

	/**
	 * Sets the number of slice locations, keeping the settings of the locations that remain.
	 *
	 * @param nLocations the number of slice locations (at least 1).
	 * @param redisplay  true to refresh the image display afterwards.
	 */
	void setSliceLocations(final int nLocations, final boolean redisplay)
	{
		final int n = Math.max(1, nLocations);
		while (this.sliceSettings.size() > n)
			this.sliceSettings.remove(this.sliceSettings.size() - 1);
		while (this.sliceSettings.size() < n)
			this.sliceSettings.add(new SliceSettings(this,
													 this.sliceSettings.size(),
													 this.defaultNSegments,
													 this.frame.getEndoEpicardiumSplitPercent()));

		this.slicesPanel.removeAll();
		int row = 0;
		for (SliceSettings s : this.sliceSettings)
		{
			GridBagConstrainer.constrain(this.slicesPanel, s.label,
										 0, row, 1, 1,
										 GridBagConstraints.NONE, GridBagConstraints.WEST,
										 1.0, 0.0,
										 0, 0, 0, 5);
			GridBagConstrainer.constrain(this.slicesPanel, s.nSegmentsSpinner,
										 1, row, 1, 1,
										 GridBagConstraints.NONE, GridBagConstraints.WEST,
										 0.0, 0.0,
										 0, 0, 0, 0);
			row++;
		}
		this.updateRoamingRange();
		this.slicesPanel.revalidate();
		this.slicesPanel.repaint();
		if (redisplay && this.viewer.imageDisplayer != null)
			this.viewer.imageDisplayer.refreshDisplay();
	}

	/**
	 * Sets the range of the roaming slider to the number of time points of the displayed image.
	 */
	private void updateRoamingRange()
	{
		int nTimePoints = 1;
		if (this.viewer.imageDisplayer != null && this.viewer.imageDisplayer.getDisplayableImage() != null)
			nTimePoints = Math.max(1, this.viewer.imageDisplayer.getDisplayableImage().getTotalNSlices() /
									  this.sliceSettings.size());
		this.roamingSlider.setMaximum(nTimePoints);
	}

	/**
	 * Gets the RadialDivider of a slice location.
	 *
	 * @param location the slice location.
	 * @return the RadialDivider, or null if the location does not exist.
	 */
	RadialDivider getRadialDivider(final int location)
	{
		if (location < 0 || location >= this.sliceSettings.size())
			return null;
		return this.sliceSettings.get(location).roi;
	}

	/**
	 * Gets the RadialDivider of a slice location at a time point. The divider of a slice location
	 * is the same at every time point.
	 *
	 * @param location      the slice location.
	 * @param contrastIndex the time point [0..nContrasts-1].
	 * @return the RadialDivider, or null if the location does not exist.
	 */
	RadialDivider getRadialDivider(final int location, final int contrastIndex)
	{
		return this.getRadialDivider(location);
	}

	/**
	 * Sets the RadialDivider of a slice location.
	 *
	 * @param radialDivider the RadialDivider.
	 * @param location      the slice location.
	 */
	void setRadialDivider(final RadialDivider radialDivider, final int location)
	{
		if (location >= this.sliceSettings.size())
			this.setSliceLocations(location + 1, false);
		final SliceSettings settings = this.sliceSettings.get(location);
		settings.roi = radialDivider;
		settings.nSegmentsSpinner.setValue(radialDivider.getNSegments());
	}

	@Override
	public void setEnabled(final boolean enabled)
	{
		super.setEnabled(enabled);
		for (SliceSettings s : this.sliceSettings)
			s.setEnabled(enabled);
		this.roamingCheckBox.setEnabled(enabled);
		this.roamingSlider.setEnabled(enabled && this.roamingCheckBox.isSelected());
		this.roamingLabel.setEnabled(enabled && this.roamingCheckBox.isSelected());
	}

	@Override
	public void setDefaults()
	{
		this.defaultNSegments = DEFAULT_N_SEGMENTS;
		for (SliceSettings s : this.sliceSettings)
			s.nSegmentsSpinner.setValue(DEFAULT_N_SEGMENTS);
		this.roamingCheckBox.setSelected(false);
		this.roamingSlider.setEnabled(false);
		this.roamingLabel.setEnabled(false);
	}

	@Override
	public void savePreferences(final Preferences prefs)
	{
		if (!this.sliceSettings.isEmpty())
			prefs.putInt(N_SEGMENTS_KEY, this.sliceSettings.get(0).getNSegments());
		prefs.putBoolean(ROAMING_KEY, this.roamingCheckBox.isSelected());
	}

	@Override
	public void showError(final String message)
	{
		this.frame.showError(message);
	}
}
