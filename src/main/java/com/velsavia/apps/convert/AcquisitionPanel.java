/*
 * Builds the one-row panel drawn for an acquisition node of a JTree. The row holds a series icon,
 * an "Acq:" caption with the acquisition number, a "Time:" caption with the acquisition time, and
 * the image count. The constructor picks the background from the selection state and the tooltip
 * from the expanded state. It then adds every component to row 0 with GridBagConstrainer, left to
 * right in call order. All labels share the icon's height so the row stays level.
 */
package com.velsavia.apps.convert;

import com.velsavia.dicomdir.AcquisitionRecord;
import com.velsavia.util.FixedSizeLabel;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.SVG;
import com.velsavia.util.UIScaling;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.text.DateFormat;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * A JPanel that is used to draw a node on the JTree that represents an Acquisition.
 */
class AcquisitionPanel extends JPanel
{
    /** This class uses the DefaultTreeCellRenderer to get the selection background colour. */
	static final DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();

	/** The time format to use. */
	static final DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);

	/**
	 * Loaded once and shared by every panel. It must stay declared above iconHeight, because
	 * static fields are initialised in textual order and iconHeight reads this icon.
	 */
	private static final Icon seriesIcon =
		SVG.getIcon(AcquisitionPanel.class,
					"svg/Series.svg",
					20,
					20);
	/** The icon height. */
	private static final int iconHeight = AcquisitionPanel.seriesIcon.getIconHeight();

	/**
	 * The Constructor.
	 * @param acquisitionRecord	the Acquisition Record containing information.
	 * @param selected			true if this node is selected.
	 * @param expanded			true if this node is expanded.
	 */
	AcquisitionPanel(AcquisitionRecord acquisitionRecord,
					 boolean selected,
					 boolean expanded)
	{
		super();
		// Selected nodes take the DefaultTreeCellRenderer's selection colour; all others are plain
		// white.
		if (selected)
			this.setBackground(renderer.getBackgroundSelectionColor());
		else
			this.setBackground(Color.white);
		this.setLayout(new GridBagLayout());
		String numberFormatting;
		String timeFormatting;
		String acquisitionLabelFormatting;
		// A missing acquisition number is shown as "?" instead of calling toString() on null.
		if (acquisitionRecord.getAcquisitionNumber() == null)
			numberFormatting = "?";
		else
			numberFormatting = acquisitionRecord.getAcquisitionNumber().toString();
		// Widths are given as unscaled values passed through UIScaling.scaleInt, and the height is
		// matched to the icon.
		FixedSizeLabel acquisitionNumberLabel = new FixedSizeLabel(numberFormatting,
																	   UIScaling.scaleInt(50),
																	   iconHeight,
																	   Color.black);

		// The shared DateFormat is cloned before formatting because DateFormat instances are not
		// thread-safe. A missing date shows as "Unknown".
		if (acquisitionRecord.getAcquisitionDate() == null)
			timeFormatting = "Unknown";
		else
			timeFormatting = ((DateFormat)timeFormat.clone()).format(acquisitionRecord.getAcquisitionDate());
		FixedSizeLabel timeLabel = new FixedSizeLabel(timeFormatting,
														  UIScaling.scaleInt(80),
														  iconHeight,
														  Color.black);

		// Singular only for exactly one: a count of 1 gives "1 image", while 0 or 3 give "0
		// images" and "3 images".
		if (acquisitionRecord.getImageCount() == 1)
			acquisitionLabelFormatting = " image";
		else
			acquisitionLabelFormatting = " images";
		FixedSizeLabel acquisitionLabel = new FixedSizeLabel(Integer.toString(acquisitionRecord.getImageCount()) + acquisitionLabelFormatting,
														  UIScaling.scaleInt(80),
														  iconHeight,
														  Color.black);
		// The tooltip describes what a double-click will do next, so it flips with the expanded
		// state.
		if (expanded)
			this.setToolTipText("Double-click to hide the images in this acquisition");
		else
			this.setToolTipText("Double-click to expand this acquisition");

		// The icon is pinned to column 0. Each later call uses RELATIVE, which places its
		// component just right of the previous one, so the order of these calls sets the column
		// order.
		GridBagConstrainer.constrain(this,
									 new JLabel(AcquisitionPanel.seriesIcon),
									 0,
									 0,
									 1,
									 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.WEST,
									 0.0f,
									 0.0f,
									 0,
									 0,
									 0,
									 2);
		GridBagConstrainer.constrain(this,
									 new FixedSizeLabel("Acq:",
															UIScaling.scaleInt(50),
															iconHeight,
															Color.blue),
									 GridBagConstraints.RELATIVE,
									 0,
									 1,
									 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.WEST,
									 0.0f,
									 0.0f,
									 0,
									 0,
									 0,
									 2);
		GridBagConstrainer.constrain(this,
									 acquisitionNumberLabel,
									 GridBagConstraints.RELATIVE,
									 0,
									 1,
									 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.WEST,
									 0.0f,
									 0.0f,
									 0,
									 0,
									 0,
									 2);
		GridBagConstrainer.constrain(this,
									 new FixedSizeLabel("Time:",
															UIScaling.scaleInt(35),
															iconHeight,
															Color.blue),
									 GridBagConstraints.RELATIVE,
									 0,
									 1,
									 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.WEST,
									 0.0f,
									 0.0f,
									 0,
									 0,
									 0,
									 2);
		GridBagConstrainer.constrain(this,
									 timeLabel,
									 GridBagConstraints.RELATIVE,
									 0,
									 1,
									 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.WEST,
									 0.0f,
									 0.0f,
									 0,
									 0,
									 0,
									 2);
		GridBagConstrainer.constrain(this,
									 acquisitionLabel,
									 GridBagConstraints.RELATIVE,
									 0,
									 1,
									 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.WEST,
									 0.0f,
									 0.0f,
									 0,
									 0,
									 0,
									 2);
	} // Constructor

} // class AcquisitionPanel
