package com.velsavia.apps.cardiac;

import com.velsavia.image.ColourMapping;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * A panel that shows a bullseye plot of a sample data set: the 16 segments of the standard
 * left-ventricle model (6 basal, 6 mid-ventricular and 4 apical segments), with values that rise
 * from segment to segment, split into endo- and epicardium.
 */
class BullseyePlotPanel extends JPanel
{
	/**
	 * The number of segments in each ring, from the outside inwards.
	 */
	private static final int[] SEGMENTS_PER_RING = {6, 6, 4};

	/**
	 * The split percentage of each ring.
	 */
	private static final Integer SPLIT_PERCENT = 50;

	/**
	 * The plot image.
	 */
	private final BufferedImage plot;

	/**
	 * Creates the panel and its plot.
	 */
	BullseyePlotPanel()
	{
		super();
		final float[][] data = new float[SEGMENTS_PER_RING.length][];
		float value = 0.0f;
		for (int ring = 0; ring < SEGMENTS_PER_RING.length; ring++)
		{
			// with a split, each ring holds the endocardial values, then the epicardial values
			data[ring] = new float[2 * SEGMENTS_PER_RING[ring]];
			for (int i = 0; i < data[ring].length; i++)
				data[ring][i] = value++;
		}
		this.plot = BullseyePlot.createPlot(ColourMapping.RED, data, 0.0, value - 1.0f, SPLIT_PERCENT);
		this.setPreferredSize(new Dimension(this.plot.getWidth(), this.plot.getHeight()));
	}

	@Override
	protected void paintComponent(final Graphics g)
	{
		super.paintComponent(g);
		g.drawImage(this.plot, 0, 0, this);
	}
}
