package com.velsavia.apps.cardiac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velsavia.graph.DataTable;
import com.velsavia.image.ColourMapping;
import com.velsavia.util.LocaleIndependentFormats;

import java.awt.Color;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class BullseyePlotTest
{
	/**
	 * A ring of six segments, as a report plots it from a slice table, shows each segment in the
	 * colour of its value, with black lines between the segments.
	 */
	@Test
	void colorsEachSegmentByItsValueAndSeparatesTheSegments()
	{
		final String[] segments = {"S1", "S2", "S3", "S4", "S5", "S6"};
		final DataTable slice = new DataTable("Slice 1", "Slice", segments, LocaleIndependentFormats.THREE_DP_FORMAT);
		slice.addRow("Slice 1", new double[]{0, 1, 2, 3, 4, 5});

		final BufferedImage plot = BullseyePlot.createPlotFromData(ColourMapping.RED,
																   new DataTable[]{slice},
																   0.0, 6.0, null);

		// one ring: from the outer circle (radius 256 less half the thick stroke) to 3/4 of it,
		// centred at (272, 272), six sectors starting at -120 degrees
		final double centre = 272.0;
		final double outer = 256.0 - 3.4133334 / 2.0;
		final double middle = (outer + 0.75 * outer) / 2.0;
		final double start = Math.toRadians(-120.0);
		final double step = 2.0 * Math.PI / 6.0;
		final int nSlots = ColourMapping.RED.getNSlots();
		for (int s = 0; s < 6; s++)
		{
			final double angle = start + (s + 0.5) * step;
			final int x = (int) Math.round(centre + middle * Math.cos(angle));
			final int y = (int) Math.round(centre + middle * Math.sin(angle));
			final Color expected = ColourMapping.RED.getColour((short) (s / 6.0 * nSlots));
			assertEquals(expected, new Color(plot.getRGB(x, y)), "segment " + (s + 1));
		}
		final Color first = new Color(plot.getRGB((int) Math.round(centre + middle * Math.cos(start + 0.5 * step)),
												  (int) Math.round(centre + middle * Math.sin(start + 0.5 * step))));
		final Color last = new Color(plot.getRGB((int) Math.round(centre + middle * Math.cos(start + 5.5 * step)),
												 (int) Math.round(centre + middle * Math.sin(start + 5.5 * step))));
		assertNotEquals(first, last);

		// the line between the two brightest segments (S5 and S6) is drawn in black
		final Color border = new Color(plot.getRGB((int) Math.round(centre + middle * Math.cos(start + 5 * step)),
												   (int) Math.round(centre + middle * Math.sin(start + 5 * step))));
		assertTrue(border.getRed() < 100 && border.getGreen() < 100 && border.getBlue() < 100,
				   "segment border is " + border);
	}
}
