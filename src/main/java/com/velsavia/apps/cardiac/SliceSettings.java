package com.velsavia.apps.cardiac;

import com.velsavia.multisliceimage.roi.RadialDivider;

import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * The segmentation settings of one slice location: its RadialDivider and the number of segments.
 */
final class SliceSettings
{
	/**
	 * The smallest and largest number of segments in a slice.
	 */
	static final int MIN_SEGMENTS = 1;
	static final int MAX_SEGMENTS = 24;

	/**
	 * The SliceRoiPanel that holds these settings.
	 */
	final SliceRoiPanel roiPanel;

	/**
	 * The RadialDivider that divides this slice location into segments, and splits the myocardium
	 * into endo- and epicardium.
	 */
	RadialDivider roi;

	/**
	 * The label naming the slice location.
	 */
	final JLabel label;

	/**
	 * The spinner for the number of segments.
	 */
	final JSpinner nSegmentsSpinner;

	/**
	 * Constructor.
	 *
	 * @param roiPanel     the SliceRoiPanel that holds these settings.
	 * @param location     the slice location index (0-based).
	 * @param nSegments    the initial number of segments.
	 * @param splitPercent the endo-/epicardium split percentage, or null for no split.
	 */
	SliceSettings(final SliceRoiPanel roiPanel,
				  final int location,
				  final int nSegments,
				  final Integer splitPercent)
	{
		this.roiPanel = roiPanel;
		this.roi = new RadialDivider(location, nSegments, 0.0, splitPercent);
		this.label = new JLabel("Slice location " + (location + 1) + ": segments");
		this.nSegmentsSpinner = new JSpinner(new SpinnerNumberModel(nSegments, MIN_SEGMENTS, MAX_SEGMENTS, 1));
		this.nSegmentsSpinner.setToolTipText("<html>The number of segments into which slice location " +
											 (location + 1) + " is divided.");
		this.nSegmentsSpinner.addChangeListener(new SegmentChangeListener(this, roiPanel));
	}

	/**
	 * Gets the number of segments set in the spinner.
	 *
	 * @return the number of segments.
	 */
	int getNSegments()
	{
		return ((Number) this.nSegmentsSpinner.getValue()).intValue();
	}

	/**
	 * Enables or disables the controls.
	 *
	 * @param enabled true to enable.
	 */
	void setEnabled(final boolean enabled)
	{
		this.label.setEnabled(enabled);
		this.nSegmentsSpinner.setEnabled(enabled);
	}
}
