package com.velsavia.apps.organise;

import com.velsavia.util.GridBagConstrainer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A panel in the {@link DeMosaicFrame} to choose the dimensionality of the output image(s).
 */
final class ImageDimensionPanel extends JPanel
{
	private final JComboBox<ImageDimension> dimensionBox = new JComboBox<ImageDimension>(ImageDimension.values());

	/**
	 * Creates the panel, with the default output dimensionality selected.
	 */
	ImageDimensionPanel()
	{
		this.dimensionBox.setSelectedItem(ImageDimension.defaultOrder);
		this.dimensionBox.setToolTipText("Select the dimensionality of the output image(s)");
		this.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(this, new JLabel("Output: "),
									 0, 0, 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 5);
		GridBagConstrainer.constrain(this, this.dimensionBox,
									 1, 0, 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);
	}

	/**
	 * Gets the selected output dimensionality.
	 * @return the dimensionality of the output image(s).
	 */
	ImageDimension getDimension()
	{
		return (ImageDimension)this.dimensionBox.getSelectedItem();
	}

} // class ImageDimensionPanel
