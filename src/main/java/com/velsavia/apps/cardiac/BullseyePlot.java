package com.velsavia.apps.cardiac;

import com.velsavia.util.LocaleIndependentFormats;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;

/**
 * Generates intensity Bullseye images of data.
 */
class BullseyePlot
{
	final static float DEFAULT_FRACTION = 0.6f; // fraction of circle

	 // size of panel containing actual plot
	private final static int PANEL_SIZE = 512; // pixels

	private final static int TOP_MARGIN = 16; // whitespace at top

	private final static int BAR_WIDTH = 32; // pixels

	private final static int LEGEND_WIDTH = 32; // pixels

	private final static int FONT_SIZE = 24; // pixels
	private final static int DEFAULT_TICKS = 5;
	private final static int TICK_LENGTH = LEGEND_WIDTH / 4; // pixels
	private final static Font LABEL_FONT = new Font("SansSerif", Font.PLAIN, FONT_SIZE);
	/**
	 * Measured once at class load from a scratch image's font metrics. "-0.00e-00" is taken as the
	 * widest scale label, so RIGHT_MARGIN reserves room for it.
	 */
	private final static int LABEL_WIDTH = ((Graphics2D) (new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB)).getGraphics()).getFontMetrics(LABEL_FONT).stringWidth("-0.00e-00"); // to allow room
	private static final float THICK_STROKE_WIDTH = 3.4133334f;
	private final static BasicStroke THICK_STROKE = new BasicStroke(THICK_STROKE_WIDTH);
	private final static int MARKER_SIZE = 10;
	private final static Color MARKER_COLOUR = Color.GREEN;

	// widen to allow room for labels
	final static int RIGHT_MARGIN = (BAR_WIDTH + TICK_LENGTH + 1 + LABEL_WIDTH + 1); // plus some more
	// thinner stroke for data division
	private static final float THIN_STROKE_WIDTH = THICK_STROKE_WIDTH / 2; // half

	private final static BasicStroke THIN_STROKE = new BasicStroke(THIN_STROKE_WIDTH);

	/**
	 * Creates a bullseye image.
	 *
	 * @param colourMapping The colour mapping used to convert each intensity to a colour.
	 * @param data          The data to be plotted. Array index is the series number. Each series has a set of values - one per element.
	 *                      The length of each series can be different. Series are plotted in ascending index order, starting with series 0 at the outside.
	 * @param minIntensity  the minimum intensity in the image.
	 * @param maxIntensity  the maximum intensity in the image.
	 * @param dataSplit     the percentage of each ring's width at which to split the data, or null for no split.
	 * @return the chart image.
	 */
	static BufferedImage createPlotFromData(final com.velsavia.image.ColourMapping colourMapping,
										   final com.velsavia.graph.DataTable[] data,
										   final double  minIntensity,
										   final double  maxIntensity,
										   final Integer dataSplit)
	{
		// create an array of float arrays
		final float[][] floatData = new float[data.length][];
		for (int series = 0; series < data.length; series++)
		{
			// Null series stay null in floatData and are skipped when drawing. Only row 0 of
			// each table is plotted.
			if (data[series] != null)
			{
				final double[] outputData = data[series].getRowValues(0);
				floatData[series] = new float[outputData.length];
				for (int j = 0; j < outputData.length; j++)
					floatData[series][j] = (float) outputData[j];
			}
		}
		return BullseyePlot.createPlot(colourMapping,
									   floatData,
									   minIntensity,
									   maxIntensity,
									   dataSplit);
	}

	/**
	 * Creates a bullseye image.
	 *
	 * @param colourMapping The colour mapping used to convert each intensity to a colour.
	 * @param data          The data to be plotted. Array index is the series number. Each series has a set of values - one per element.
	 *                      The length of each series can be different. Series are plotted in ascending index order, starting with series 0 at the outside.
	 * @param minIntensity  the minimum intensity in the image.
	 * @param maxIntensity  the maximum intensity in the image.
	 * @param dataSplit     the percentage of each ring's width at which to split the data, or null for no split.
	 * @return the chart image.
	 */
	static BufferedImage createPlot(final com.velsavia.image.ColourMapping colourMapping,
									final float[][]               data,
									final double  minIntensity,
									final double  maxIntensity,
									final Integer dataSplit)
	{
		final int nSectors = data.length;
		final int[] nElems = new int[nSectors];
		final float[] radius = new float[nElems.length + 1]; // ring boundary radii from the outside inwards

		// Inset by half the thick stroke width (THIN_STROKE_WIDTH is exactly that) so the outer
		// black circle stays inside the panel: 256 - 1.7066667 = 254.29333.
		radius[0] = PANEL_SIZE / 2 - THIN_STROKE_WIDTH; // radius of outer circle
		// starting at the outside
		if (nElems.length <= 3)
		{
			// Up to three series use fixed fractions 3/4, 1/2 and 1/4 of the outer radius, which
			// leaves a hole in the middle. With no series only radius[0] exists.
			if (nElems.length >= 1)
			{
				radius[1] = radius[0] * 3f / 4f;
				if (nElems.length >= 2)
				{
					radius[2] = radius[0] / 2f;
					if (nElems.length == 3)
						radius[3] = radius[0] / 4f;
				}
			}
		}
		else
		{
			final float borderWidth = radius[0] / (nElems.length + 1);
			for (int i = 1; i <= nElems.length; i++)
			{
				// Equal spacing for more than three series. For example, n = 4 gives r0, 4/5 r0,
				// 3/5 r0, 2/5 r0 and 1/5 r0.
				radius[i] = radius[0] * (nElems.length - i + 1) / (nElems.length + 1); // radius of each ring, starting at the outside
			}
		}

		// The plot centre is offset by TOP_MARGIN on both axes.
		final int xCentre = PANEL_SIZE / 2 + TOP_MARGIN;
		final int yCentre = xCentre;

		// Width is 512 + 32 + 32 + RIGHT_MARGIN and height is 512 + 32 = 544.
		final BufferedImage result = new BufferedImage(PANEL_SIZE + 2 * TOP_MARGIN + LEGEND_WIDTH + RIGHT_MARGIN,
													   PANEL_SIZE + PANEL_SIZE / 16,
													   BufferedImage.TYPE_INT_ARGB);

		final Graphics2D g2d = (Graphics2D) result.getGraphics();
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON); // anti-aliasing on

		g2d.setColor(Color.WHITE);
		// A new TYPE_INT_ARGB image starts fully transparent, so paint an opaque background first.
		g2d.fillRect(0, 0, result.getWidth(), result.getHeight());

		boolean drawn = false;
		for (int seriesNo = 0; seriesNo < nSectors; seriesNo++)
		{
			if (data[seriesNo] != null)
			{
				final int nElements = data[seriesNo].length;
				// With a split, the first nElements/2 values and the second half share the same
				// sectors. An odd count drops the last value, e.g. 13 values give 6 sectors.
				final int effElementNo = (dataSplit != null) ? nElements / 2 : nElements; // split data holds two values per element
				nElems[seriesNo] = effElementNo;
				final double startAngle = computeStartAngle(effElementNo);
				final double angleDiff = 2 * Math.PI / effElementNo;
				double currentAngle = startAngle;

				// Only the first non-null series gets the green marker: a circle plus a short line
				// just outside its ring, half a sector before the start angle.
				if (!drawn)
				{
					drawn = true;
					final double start = startAngle - angleDiff / 2;
					g2d.setStroke(THICK_STROKE);
					g2d.setColor(MARKER_COLOUR);
					g2d.draw(new Ellipse2D.Double(xCentre + (radius[seriesNo] + (MARKER_SIZE * 2 - 1)) * Math.cos(start),
												  yCentre + (radius[seriesNo] + (MARKER_SIZE * 2 - 1)) * Math.sin(start),
												  MARKER_SIZE, MARKER_SIZE));
					final double midX = xCentre + (radius[seriesNo] + MARKER_SIZE) * Math.cos(start);
					final double midY = yCentre + (radius[seriesNo] + MARKER_SIZE) * Math.sin(start);
					final double innerX = midX - MARKER_SIZE / 2d * Math.cos(start + Math.PI / 2);
					final double innerY = midY - MARKER_SIZE / 2d * Math.sin(start + Math.PI / 2);
					final double outerX = midX - MARKER_SIZE * 2d * Math.cos(start + Math.PI / 2);
					final double outerY = midY - MARKER_SIZE * 2d * Math.sin(start + Math.PI / 2);
					g2d.draw(new Line2D.Double(innerX, innerY,
											   outerX, outerY));
				}

				for (int el = 0; el < effElementNo; el++)
				{
					if (dataSplit == null)
					{
						// Series seriesNo fills the band between radius[seriesNo] (outer) and
						// radius[seriesNo + 1] (inner).
						final Shape ring = BullseyePlot.createSectorShape(xCentre, yCentre,
																		  currentAngle, currentAngle + angleDiff,
																		  radius[seriesNo], radius[seriesNo + 1]);

						g2d.setColor(mapValueToColour(colourMapping, data[seriesNo][el], minIntensity, maxIntensity));
						g2d.fill(ring);
					}
					else
					{
						// Measured inward from the ring's outer circle. For example, outer 254.3,
						// inner 190.7 and dataSplit 40 give 254.3 - 63.6 * 0.4 = 228.86.
						final float dataSplitRadius = (radius[seriesNo + 1] - radius[seriesNo]) * dataSplit / 100 + radius[seriesNo];

						//noinspection UnnecessaryLocalVariable
						final float innerSplitRadius = dataSplitRadius;
						final float outerSplitRadius = dataSplitRadius;
						final Shape ringInner = BullseyePlot.createSectorShape(xCentre, yCentre,
																			   currentAngle, currentAngle + angleDiff,
																			   radius[seriesNo],
																			   innerSplitRadius);
						final Shape ringOuter = BullseyePlot.createSectorShape(xCentre, yCentre,
																			   currentAngle, currentAngle + angleDiff,
																			   outerSplitRadius,
																			   radius[seriesNo + 1]);

						// for split data, the first half of the values fills one part of each sector
						// and the second half fills the other part
						g2d.setColor(mapValueToColour(colourMapping, data[seriesNo][el], minIntensity, maxIntensity));
						g2d.fill(ringInner);

						// The matching second-half value, effElementNo further on, fills the band
						// between the split circle and the inner circle.
						g2d.setColor(mapValueToColour(colourMapping, data[seriesNo][el + effElementNo], minIntensity,
													  maxIntensity));
						g2d.fill(ringOuter);
					}

					currentAngle += angleDiff;
				}
			}
		}

		// draw rings, outside circle first
		g2d.setColor(Color.BLACK);
		g2d.setStroke(THICK_STROKE);
		// Drawn after all fills so the black boundaries sit on top of the colours.
		for (int i = 0; i < radius.length; i++)
		{
			g2d.draw(new Ellipse2D.Float(
				xCentre - radius[i], yCentre - radius[i],
				2 * radius[i], 2 * radius[i]));
		}
		if (dataSplit != null)
		{
			g2d.setStroke(THIN_STROKE);
			for (int i = 1; i < radius.length; i++)
			{
				final float dataSplitRadius = (radius[i] - radius[i - 1]) * dataSplit / 100 + radius[i - 1];
				g2d.draw(new Ellipse2D.Float(
					xCentre - dataSplitRadius, yCentre - dataSplitRadius,
					2 * dataSplitRadius, 2 * dataSplitRadius));
			}
		}

		// draw inter-segment lines
		for (int seriesNo = 0; seriesNo < nSectors; seriesNo++)
		{
			final int totElements = nElems[seriesNo];
			final double startElement = computeStartAngle(totElements);
			final double angleDiff = 2 * Math.PI / totElements;
			double currentAngle = startElement;
			for (int i = 0; i < totElements; i++)
			{
				final double x = xCentre + (radius[seriesNo] - THIN_STROKE_WIDTH) * Math.cos(currentAngle);
				final double y = yCentre + (radius[seriesNo] - THIN_STROKE_WIDTH) * Math.sin(currentAngle);
				final double xInner = xCentre + (radius[seriesNo + 1] + THIN_STROKE_WIDTH) * Math.cos(currentAngle);
				final double yInner = yCentre + (radius[seriesNo + 1] + THIN_STROKE_WIDTH) * Math.sin(currentAngle);

				g2d.draw(new Line2D.Double(x, y, xInner, yInner));
				currentAngle += angleDiff;
			}
		}

		drawColourScale(g2d, colourMapping, minIntensity, maxIntensity);

		return result;
	}

	/**
	 * Create a Shape representing a sector between two concentric circles.
	 *
	 * @param xCentre the X coordinate of the centre of the sector, pixels, relative to the origin of the graphics object.
	 * @param yCentre the Y coordinate of the centre of the sector, pixels, relative to the origin of the graphics object.
	 * @param start   the angle of the start of the sector, radians, measured from a line pointing to the right.
	 * @param end     the angle of the end of the sector, radians, measured from a line pointing to the right.
	 * @param inner   the radius of the inner circle, in pixels.
	 * @param out     the radius of the outer circle, in pixels.
	 * @return the Shape.
	 */
	private static Shape createSectorShape(final float xCentre,
										   final float yCentre,
										   final double start,
										   final double end,
										   final float inner,
										   final float out)
	{
		// Arcs are approximated by straight segments one degree apart.
		final float delta = (float) (1.0f * Math.PI / 180.0); // step by one degree

		Shape shape = null;

		double angle = start;
		Path2D ringPath = new Path2D.Float();
		// The outline goes along the inner arc from start to end, then back along the outer arc
		// from end to start, giving one closed region.
		ringPath.moveTo(
			xCentre + (float) (inner * Math.cos(angle)),
			yCentre + (float) (inner * Math.sin(angle)));
		int i = 1;
		while (angle < end)
		{
			ringPath.lineTo(
				xCentre + (float) (inner * Math.cos(angle)),
				yCentre + (float) (inner * Math.sin(angle)));
			angle += delta;
			i++;
		}
		// Adds the exact end point, because the one-degree steps rarely land on it.
		double lastAngle = end;
		// point on the inner edge at the end of the sector
		ringPath.lineTo(
			xCentre + (float) (inner * Math.cos(lastAngle)),
			yCentre + (float) (inner * Math.sin(lastAngle)));
		i++;
		while (lastAngle > start)
		{
			// draw outer edge
			ringPath.lineTo(
				xCentre + (float) (out * Math.cos(lastAngle)),
				yCentre + (float) (out * Math.sin(lastAngle)));
			lastAngle -= delta;
			i++;
		}
		// point on the outer edge at the start of the sector
		lastAngle = start;
		ringPath.lineTo(
			xCentre + (float) (out * Math.cos(lastAngle)),
			yCentre + (float) (out * Math.sin(lastAngle)));
		ringPath.closePath();

		shape = ringPath;
		return shape;
	}

	/**
	 * Maps a value onto a colour in the colour map.
	 *
	 * @param colourMapping the colour map to use.
	 * @param value         the value to be mapped.
	 * @param minValue      the minimum value.
	 * @param maxValue      the maximum value.
	 * @return the required colour.
	 */
	private static Color mapValueToColour(final com.velsavia.image.ColourMapping colourMapping,
										  final float value,
										  final double minValue,
										  final double maxValue)
	{
		// Linear map of the value to a slot index, truncated toward zero. For example, min 0, max
		// 10, 256 slots and value 2.5 give slot 64.
		double realSlot = (value - minValue) / (maxValue - minValue);
		realSlot *= colourMapping.getNSlots();
		final short slot = (short) (int) realSlot;
		return colourMapping.getColour(slot);

	}

	/**
	 * returns the start angle in radians
	 *
	 * @param elementNo the number of elements - used to determine appropriate angle.
	 * @return the angle in radians
	 */
	private static double computeStartAngle(final int elementNo)
	{
		// Angles follow Java2D with y pointing down, so negative angles lie above the centre and
		// increasing angles run clockwise on screen. -135 degrees is up-left and -120 degrees is
		// nearer the top.
		int angleDeg = -120;
		if (elementNo <= 4) // special case:
			angleDeg = -135;
		return (angleDeg * Math.PI / 180d);
	}

	/**
	 * Draws a vertical colour scale.
	 *
	 * @param g2d           the output window.
	 * @param colourMapping the colour mapping to use.
	 * @param minValue      the minimum data value.
	 * @param maxValue      the maximum data value.
	 */
	private static void drawColourScale(final Graphics2D g2d,
										final com.velsavia.image.ColourMapping colourMapping,
										final double minValue,
										final double maxValue)
	{
		final int startHeight = 14; // start height of the scale

		g2d.setFont(LABEL_FONT);
		final FontMetrics fontMetrics = g2d.getFontMetrics(LABEL_FONT);
		@SuppressWarnings("unused") final int labelHeight = fontMetrics.getAscent(); // height of the text
		final int startWidth = LEGEND_WIDTH + PANEL_SIZE + 2 * TOP_MARGIN + 1;
		final int endHeight = startHeight; // space below the scale

		final int labelVSep = TICK_LENGTH + 1 + LABEL_WIDTH;

		final int nSlots = colourMapping.getNSlots(); // number of slots in the colour map
		// 512 + 16 - 14 - 14 = 500 rows, drawn from y = 14 to y = 513.
		final int scaleHeight = PANEL_SIZE + TOP_MARGIN - startHeight - endHeight; // height of colour band
		for (int i = startHeight; i < startHeight + scaleHeight; i++)
		{
			// Top row gives frac = 1 and the bottom row gives 1/500, so high values sit at the top
			// of the bar.
			final float frac = (startHeight + scaleHeight - i) / (float) scaleHeight; // fractional height up the scale
			final short slot = (short) (frac * nSlots); // which slot do we need ?
			g2d.setColor(colourMapping.getColour(slot));
			g2d.drawLine(startWidth, i, startWidth + BAR_WIDTH, i);
		}
		// draw outline
		g2d.setColor(Color.BLACK);
		g2d.drawLine(startWidth + BAR_WIDTH, startHeight, startWidth + BAR_WIDTH, startHeight + scaleHeight - 1);

		// now draw tick marks, and labels
		int nTicks = DEFAULT_TICKS; // number of ticks
		final double interval = maxValue - minValue; // interval to use
		// A whole-number range smaller than DEFAULT_TICKS gets one tick per integer. For example,
		// a range of 0 to 3 gives 4 ticks, and an empty range gives 1.
		if (Math.round(interval) == interval) // integer intervals
		{
			if (Math.abs(interval) < nTicks)
				nTicks = (int) Math.abs(interval) + 1; // one tick for each value
			if (nTicks < 1)
				nTicks = 1;
		}
		else
			nTicks = DEFAULT_TICKS;

		// calculate tick square pixel interval, and off we go

		float tickInterval; // pixels between ticks
		// Five ticks over 500 rows are 499 / 4 = 124.75 pixels apart. A single tick uses
		// Float.MAX_VALUE so the loop only places the top one.
		if (nTicks > 1)
			tickInterval = (scaleHeight - 1) / (float) (nTicks - 1); // pixels between ticks
		else
			tickInterval = Float.MAX_VALUE;

		// A negative range also counts as below 0.01, so it is labelled in exponent form too.
		boolean needExp = false;
		// now work out labels
		if ((interval < 0.01) || (interval > 100))
			needExp = true;

		final int longestLabelWidth = fontMetrics.stringWidth(Integer.toString((int) Math.round(maxValue)));

		// check the label won't overlap
		// remember that the label y coordinates are those of the baseline of the lowest letters
		if (FONT_SIZE >= tickInterval)
		{
			// yes it will - reduce ticks to number it will fit for
			tickInterval = FONT_SIZE - 1;
			// Labels are FONT_SIZE tall, so spacing drops to 23 pixels, giving floor(500 / 23) + 1
			// = 22 ticks.
			nTicks = (int) Math.floor(scaleHeight / tickInterval) + 1;
			// other empty ticks may remain at ends. thats ok, for now.
		}
		if (nTicks > 0)
		{
			final float valInterval;
			// Labels run from maxValue at the top down by equal steps, so the value and pixel
			// steps must come from the same nTicks.
			if (nTicks > 1)
				valInterval = (float) (maxValue - minValue) / (float) (nTicks - 1);
			else
				valInterval = Float.MAX_VALUE;
			float y = startHeight;
			double val = maxValue;
			for (int i = 0; i < nTicks; i++)
			{
				final int yRounded = Math.round(y);
				g2d.drawLine(startWidth + BAR_WIDTH, yRounded,
							 startWidth + BAR_WIDTH + TICK_LENGTH, yRounded);
				// The baseline is placed FONT_SIZE/2 - 1 = 11 pixels below the tick so the text
				// sits roughly centred on it.
				g2d.drawString(LocaleIndependentFormats.getCompactValueString(val, needExp),
							   startWidth + BAR_WIDTH + TICK_LENGTH + 1,
							   yRounded + FONT_SIZE / 2 - 1);
				y += tickInterval;
				val -= valInterval;
			}
		}
	}

	/**
	 * Test method for producing a sample image.
	 *
	 * @param args command line arguments
	 */
	public static void main(final String[] args)
	{
		final JFrame window = new JFrame("Bullseye Plot");
		window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		window.getContentPane().add(new BullseyePlotPanel());
		window.setSize(PANEL_SIZE + 2 * TOP_MARGIN + LEGEND_WIDTH + RIGHT_MARGIN, PANEL_SIZE + PANEL_SIZE / 16);
		window.pack();
		window.setLocation(PANEL_SIZE, PANEL_SIZE);
		window.setVisible(true);

		return;
	}
}
