/*
 * Renders one image slice as a single-row tree cell. It shows an icon, an "Image:" caption and the
 * image number, then adds time-point and acquisition-time pairs only when the slice has them. Each
 * component goes into row 0 of a GridBagLayout: the icon at column 0 and each later label in the
 * next column. The background follows the tree's selection state.
 */
package com.velsavia.apps.convert;

import com.velsavia.dicomdir.SliceInfo;
import com.velsavia.util.FixedSizeLabel;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.SVG;
import com.velsavia.util.UIScaling;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.tree.DefaultTreeCellRenderer;

class ImageCellPanel extends JPanel
{
	/** The time format used for rendering the times of images */
	private static final DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);

	/**
	 * Loaded once per class at 20x20 and shared by every cell.
	 */
	private static final Icon imageIcon = SVG.getIcon(ImageCellPanel.class, "svg/Image.svg", 20, 20);
	/**
	 * Used as the height of every label so the text labels match the icon's row height.
	 */
	private static final int iconHeight = imageIcon.getIconHeight();

	/**
	 * Constructor.
	 *
	 * @param sliceInfo the sliceInfo to display.
	 * @param selected  whether it has been selected in the JTree.
	 */
	ImageCellPanel(SliceInfo sliceInfo,
				   boolean selected,
				   boolean expanded)
	{
		// Created only to read the look-and-feel's selection background colour; it is never added
		// to the panel.
		DefaultTreeCellRenderer tmpRenderer = new DefaultTreeCellRenderer();
		if (selected)
			setBackground(tmpRenderer.getBackgroundSelectionColor());
		else
			setBackground(Color.white);

		setLayout(new GridBagLayout());
		// Label widths are constants passed through UIScaling.scaleInt, so every cell uses the
		// same column widths at the current scale.
		FixedSizeLabel imageNumberLabel = new FixedSizeLabel(Long.toString(sliceInfo.getImageNumber()),
													UIScaling.scaleInt(100),
													iconHeight,
													Color.black);
		this.setToolTipText("click to select this image");

		GridBagConstrainer.constrain(this,
							 new JLabel(imageIcon),
							 0, 0,
							 1, 1,
							 GridBagConstraints.NONE, GridBagConstraints.WEST,
							 0.0, 0.0,
							 0, 0, 0, 2);

		// GridBagConstraints.RELATIVE places this label, and each one after it, in the column just
		// after the previously added component.
		GridBagConstrainer.constrain(this,
							 new FixedSizeLabel("Image:",
									    UIScaling.scaleInt(45),
									    iconHeight, Color.blue),
							 GridBagConstraints.RELATIVE, 0,
							 1, 1,
							 GridBagConstraints.NONE, GridBagConstraints.WEST,
							 0.0, 0.0,
							 0, 0, 0, 2);

		GridBagConstrainer.constrain(this, imageNumberLabel,
							 GridBagConstraints.RELATIVE, 0,
							 1, 1,
							 GridBagConstraints.NONE, GridBagConstraints.WEST,
							 0.0, 0.0,
							 0, 0, 0, 2);

		Integer timePoint = sliceInfo.getTemporalPosition();
		// Both time-point labels are skipped for a null or negative value. For example, -1 leaves
		// the row ending after the image number.
		if (timePoint != null && timePoint >= 0)
		{
			GridBagConstrainer.constrain(this,
				new FixedSizeLabel("time point:",
					UIScaling.scaleInt(70),
					iconHeight, Color.blue),
				GridBagConstraints.RELATIVE, 0,
				1, 1,
				GridBagConstraints.NONE, GridBagConstraints.WEST,
				0.0, 0.0,
				0, 0, 0, 2);

			GridBagConstrainer.constrain(this, new FixedSizeLabel(Integer.toString(timePoint),
					UIScaling.scaleInt(80),
					iconHeight, Color.black),
				GridBagConstraints.RELATIVE, 0,
				1, 1,
				GridBagConstraints.NONE, GridBagConstraints.WEST,
				0.0, 0.0,
				0, 0, 0, 2);
		}

		Date acquisitionTime = sliceInfo.getImageDateTime();
		// With no acquisition time, the row ends without the time caption and value.
		if (acquisitionTime != null)
		{
			GridBagConstrainer.constrain(this,
							 new FixedSizeLabel("time :",
									    UIScaling.scaleInt(40),
									    iconHeight, Color.blue),
							 GridBagConstraints.RELATIVE, 0,
							 1, 1,
							 GridBagConstraints.NONE, GridBagConstraints.WEST,
							 0.0, 0.0,
							 0, 0, 0, 2);

			// DateFormat is not thread-safe, so the shared static instance is cloned and only the
			// copy formats the date.
			GridBagConstrainer.constrain(this, new FixedSizeLabel(((DateFormat)timeFormat.clone()).format(acquisitionTime),
										   UIScaling.scaleInt(80),
										   iconHeight, Color.black),
									GridBagConstraints.RELATIVE, 0,
							 1, 1,
							 GridBagConstraints.NONE, GridBagConstraints.WEST,
							 0.0, 0.0,
							 0, 0, 0, 2);
		} // if acquisition time available
	} // constructor

} // class ImageCellPanel
