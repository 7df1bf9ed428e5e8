package com.velsavia.apps.particle;

import com.velsavia.filter.MorphologicalOperator;
import com.velsavia.filter.SpatialFilter;
import com.velsavia.image.ReadableImage;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;

/**
 * The panel of a particle analysis frame on which the user builds the list of morphological
 * operations that are applied to the particle masks, in order.
 */
class SpatialFilterPanel extends JPanel
{
	private static final long serialVersionUID = 42L;

	/**
	 * The operations added so far, in the order that they are applied.
	 */
	private final DefaultListModel<SpatialFilter> filters = new DefaultListModel<SpatialFilter>();

	/**
	 * Creates the panel.
	 *
	 * @param frame the frame that holds the panel.
	 */
	SpatialFilterPanel(final ParticleAnalysisFrame frame)
	{
		this.setLayout(new GridBagLayout());
		this.setBorder(new TitledBorder("Spatial filtering"));

		final SpatialFilter.SpecifierPanel specifierPanel =
			MorphologicalOperator.getSpecifierPanel("com/velsavia/apps/particle");
		final JButton addButton = new JButton("Add");
		addButton.setToolTipText("Add the operation to the list applied to the particles");
		addButton.addActionListener(e ->
		{
			try
			{
				final ReadableImage image = frame.multiSliceImage == null ? null : frame.multiSliceImage.getImage();
				this.filters.addElement(specifierPanel.getFilter(image));
			}
			catch (InvalidArgumentException ex)
			{
				frame.showError("invalid operation: " + ex.getMessage());
			}
		});
		final JButton clearButton = new JButton("Clear");
		clearButton.setToolTipText("Clear the list of operations");
		clearButton.addActionListener(e -> this.filters.clear());

		GridBagConstrainer.constrain(this, specifierPanel, 0, 0, 1, 2, GridBagConstraints.HORIZONTAL,
			GridBagConstraints.NORTHWEST, 1.0, 0.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(this, addButton, 1, 0, 1, 1, GridBagConstraints.HORIZONTAL,
			GridBagConstraints.NORTH, 0.0, 0.0, 0, 5, 0, 0);
		GridBagConstrainer.constrain(this, clearButton, 1, 1, 1, 1, GridBagConstraints.HORIZONTAL,
			GridBagConstraints.NORTH, 0.0, 0.0, 0, 5, 0, 0);
		GridBagConstrainer.constrain(this, new JScrollPane(new JList<SpatialFilter>(this.filters)), 0, 2, 2, 1,
			GridBagConstraints.BOTH, GridBagConstraints.CENTER, 1.0, 1.0, 5, 0, 0, 0);
	}

	/**
	 * Gets the operations to apply, in order.
	 *
	 * @return the operations.
	 */
	List<SpatialFilter> getSpatialFilters()
	{
		final List<SpatialFilter> list = new ArrayList<SpatialFilter>();
		for (int i = 0; i < this.filters.size(); i++)
			list.add(this.filters.get(i));
		return list;
	}
}
