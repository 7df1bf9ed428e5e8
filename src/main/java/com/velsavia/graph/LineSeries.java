package com.velsavia.graph;

import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.UIScaling;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.RectangularShape;
import java.io.PrintStream;
import java.text.DecimalFormat;

/**
 * A dataset comprising a series of points that may be drawn as a line and/or symbols.
 */
public class LineSeries extends GraphElement
{
	/**
	 * The x values.
	 */
	private double[] xValues;

	/**
	 * The y values.
	 */
	private double[] yValues;

	/**
	 * Flag set true if we are to draw lines between the data points.
	 */
	private boolean drawLines = false;

	/**
	 * Flag set true if we are to draw symbols at the data points.
	 */
	private boolean drawSymbols = true;

	/**
	 * The color in which to draw any lines.
	 */
	private Color lineColor = GraphWindow.getPreferredLineColor();

	/**
	 * The stroke width to use when drawing any lines.
	 */
	private Stroke lineStroke = UIScaling.getScaledBasicStroke(1.0F);

	/**
	 * The color in which the symbols will be drawn.
	 */
	private Color symbolColor = GraphWindow.getPreferredSymbolColor();

	/**
	 * The size (diameter) of the symbols in device independent pixels.
	 */
	private int symbolSize = GraphWindow.getPreferredSymbolSize();

	/**
	 * Constructs a LineSeries object from X and Y values, using a default format.
	 *
	 * @param xValues The X values to plot.
	 * @param yValues The Y values to plot.
	 * @param yFormat The NumberFormat object to use for the Y data in tooltips.
	 */
	public LineSeries(int[] xValues, float[] yValues, DecimalFormat yFormat)
	{
		super(LocaleIndependentFormats.NO_DP_FORMAT, yFormat);

		// The loop runs over the y length, so xValues must have at least as many entries as
		// yValues. Values are copied into new double arrays, so later changes to the caller's
		// arrays do not reach this series.
		this.xValues = new double[yValues.length];
		this.yValues = new double[yValues.length];
		for (int i = 0; i < yValues.length; i++)
		{
			this.xValues[i] = xValues[i];
			this.yValues[i] = yValues[i];
		}
	}

	/**
	 * Constructs a LineSeries object from X and Y values, using a default format.
	 *
	 * @param xValues The X values to plot.
	 * @param yValues The Y values to plot.
	 * @param yFormat The NumberFormat object to use for the Y data in tooltips.
	 */
	public LineSeries(int[] xValues, double[] yValues, DecimalFormat yFormat)
	{
		super(LocaleIndependentFormats.NO_DP_FORMAT, yFormat);

		this.xValues = new double[yValues.length];
		this.yValues = new double[yValues.length];
		for (int i = 0; i < yValues.length; i++)
		{
			this.xValues[i] = xValues[i];
			this.yValues[i] = yValues[i];
		}
	}

	/**
	 * Constructs a LineSeries object from X and Y values.
	 *
	 * @param xValues The X values to plot.
	 * @param yValues The Y values to plot.
	 * @param formats The NumberFormat objects to use for the data in tooltips.
	 */
	public LineSeries(int[] xValues, float[] yValues, DecimalFormat[] formats)
	{
		super(formats);

		this.xValues = new double[yValues.length];
		this.yValues = new double[yValues.length];
		for (int i = 0; i < yValues.length; i++)
		{
			this.xValues[i] = xValues[i];
			this.yValues[i] = yValues[i];
		}
	}

	/**
	 * Constructs a LineSeries object from X and Y values.
	 *
	 * @param xValues The X values to plot.
	 * @param yValues The Y values to plot.
	 * @param formats The NumberFormat objects to use for the data in tooltips.
	 */
	public LineSeries(int[] xValues, double[] yValues, DecimalFormat[] formats)
	{
		super(formats);

		this.xValues = new double[yValues.length];
		this.yValues = new double[yValues.length];
		for (int i = 0; i < yValues.length; i++)
		{
			this.xValues[i] = xValues[i];
			this.yValues[i] = yValues[i];
		}
	}

	/**
	 * Constructs a LineSeries object from X and Y values.
	 *
	 * @param xValues The X values to plot.
	 * @param yValues The Y values to plot.
	 * @param xFormat The NumberFormat object to use for the X data in tooltips.
	 * @param yFormat The NumberFormat object to use for the Y data in tooltips.
	 */
	public LineSeries(float[] xValues, float[] yValues, DecimalFormat xFormat, DecimalFormat yFormat)
	{
		super(xFormat, yFormat);

		this.xValues = new double[yValues.length];
		this.yValues = new double[yValues.length];
		for (int i = 0; i < yValues.length; i++)
		{
			this.xValues[i] = xValues[i];
			this.yValues[i] = yValues[i];
		}
	}

	/**
	 * Constructs a LineSeries object from X and Y values.
	 *
	 * @param xValues The X values to plot.
	 * @param yValues The Y values to plot as doubles.
	 * @param xFormat The NumberFormat object to use for the X data in tooltips.
	 * @param yFormat The NumberFormat object to use for the Y data in tooltips.
	 */
	public LineSeries(double[] xValues, double[] yValues, DecimalFormat xFormat, DecimalFormat yFormat)
	{
		super(xFormat, yFormat);

		this.xValues = new double[yValues.length];
		this.yValues = new double[yValues.length];
		for (int i = 0; i < yValues.length; i++)
		{
			this.xValues[i] = xValues[i];
			this.yValues[i] = yValues[i];
		}
	}

	/**
	 * Constructs a LineSeries object from a set of double Y values, using a default format.
	 * @param xMin the x axis value of the first point.
	 * @param xMax the x axis value of the last point.
	 * @param yValues The Y values to plot as doubles.
	 * @param yFormat The NumberFormat object to use for the Y data in tooltips.
	 */
	public LineSeries(final int xMin, final int xMax, final double[] yValues, DecimalFormat yFormat)
	{
		super(LocaleIndependentFormats.NO_DP_FORMAT, yFormat);

		double yValuesCopy[] = new double[yValues.length];
		for (int i = 0; i < yValues.length; i++)
		{
			yValuesCopy[i] = yValues[i];
		}
		this.setEvenlySpaced(xMin, xMax, yValuesCopy);
		// Evenly spaced series are drawn as a continuous line without symbols, the reverse of the
		// field defaults.
		this.drawLines = true;
		this.drawSymbols = false;  // don't draw symbols
	}

	/**
	 * Constructs a LineSeries object from a set of double Y values.
	 * @param xMin the x axis value of the first point.
	 * @param xMax the x axis value of the last point.
	 * @param yValues The Y values to plot as doubles.
	 * @param formats the number formats to use.
	 */
	public LineSeries(final int xMin, final int xMax, final double[] yValues, DecimalFormat[] formats)
	{
		super(formats);

		double yValuesCopy[] = new double[yValues.length];
		for (int i = 0; i < yValues.length; i++)
		{
			yValuesCopy[i] = yValues[i];
		}
		this.setEvenlySpaced(xMin, xMax, yValuesCopy);
		this.drawLines = true;
		this.drawSymbols = false;  // don't draw symbols
	}

	/**
	 * Constructs a LineSeries object from a set of short Y values.
	 * @param xMin the x axis value of the first point.
	 * @param xMax the x axis value of the last point.
	 * @param yValues The Y values to plot.
	 * @param xFormat The NumberFormat object to use for the X data in tooltips.
	 */
	public LineSeries(final double xMin, final double xMax, final short[] yValues, DecimalFormat xFormat)
	{
		super(xFormat, LocaleIndependentFormats.NO_DP_FORMAT);

		double yValuesDouble[] = new double[yValues.length];
		for (int i = 0; i < yValues.length; i++)
		{
			yValuesDouble[i] = yValues[i];
		}
		this.setEvenlySpaced(xMin, xMax, yValuesDouble);
		this.drawLines = true;
		this.drawSymbols = false;  // don't draw symbols
	}

	/**
	 * Constructs a LineSeries object from a set of float Y values.
	 *
	 * @param xMin    the x axis value of the first point.
	 * @param xMax    the x axis value of the last point.
	 * @param yValues The Y values to plot.
	 * @param xFormat The NumberFormat object to use for the X data in tooltips.
	 * @param yFormat The NumberFormat object to use for the Y data in tooltips.
	 */
	public LineSeries(final double xMin, final double xMax, final float[] yValues, DecimalFormat xFormat, DecimalFormat yFormat)
	{
		super(xFormat, yFormat);

		double yValuesDouble[] = new double[yValues.length];
		for (int i = 0; i < yValues.length; i++)
		{
			yValuesDouble[i] = yValues[i];
		}
		this.setEvenlySpaced(xMin, xMax, yValuesDouble);
		this.drawLines = true;
		this.drawSymbols = false;  // don't draw symbols
	}

	/**
	 * Constructs a LineSeries object from a set of double Y values.
	 *
	 * @param xMin    the x axis value of the first point.
	 * @param xMax    the x axis value of the last point.
	 * @param yValues The Y values to plot.
	 * @param xFormat The NumberFormat object to use for the X data in tooltips.
	 * @param yFormat The NumberFormat object to use for the Y data in tooltips.
	 */
	public LineSeries(final double xMin, final double xMax, final double[] yValues, DecimalFormat xFormat, DecimalFormat yFormat)
	{
		super(xFormat, yFormat);

		// No copy is made here because setEvenlySpaced copies the y values into new arrays, so the
		// caller's array is never kept.
		this.setEvenlySpaced(xMin, xMax, yValues);
		this.drawLines = true;
		this.drawSymbols = false;  // don't draw symbols
	}

	/**
	 * Constructs a list of (x, y) points with y-values evenly spaced along the x-axis.
	 * We set up the xValues[] and yValues[] arrays.
	 * @param xMin the x value of the first point.
	 * @param xMax the x value of the last point.
	 * @param yValues the y values.
	 */
	private void setEvenlySpaced(double xMin, double xMax, double[] yValues)
	{
		// first make up some x-values where we will put them in bins of width
		// (xMax - xMin) / (length - 1)
		final int n = yValues.length;
		// Fresh arrays replace any previous ones. Only the values are taken from yValues, never
		// the array itself.
		this.xValues = new double[n];
		this.yValues = new double[n];
		// The step puts the first point at xMin and the last at xMax. For example, xMin 0, xMax 10
		// and 6 values give a step of 2 and x = 0, 2, 4, 6, 8, 10. With a single value the step
		// divides by zero, but it is never applied and the point sits at xMin. With no values both
		// arrays are empty.
		final double binWidth = (xMax - xMin) / (yValues.length - 1);
		double binCentre = xMin;
		for (int i = 0; i < n; i++)
		{
			this.xValues[i] = binCentre;
			this.yValues[i] = yValues[i];
			// x is built up by repeated addition, so rounding can leave the last x slightly away
			// from xMax.
			binCentre += binWidth;
		}
	}

	/**
	 * Used by a GraphWindow to find the upper and lower bounds of this set of values.
	 *
	 * @return a DataBounds object representing the lower and upper bounds along x and y.
	 */
	@Override
	public DataBounds getBounds()
	{
		// Because the bounds start from the infinities, an empty series, or one whose y values are
		// all NaN, returns min +infinity and max -infinity on the affected axis.
		double xMin = Double.POSITIVE_INFINITY;
		double xMax = Double.NEGATIVE_INFINITY;
		double yMin = Double.POSITIVE_INFINITY;
		double yMax = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < xValues.length; i++)
		{
			if (xValues[i] < xMin)
				xMin = xValues[i];
			if (xValues[i] > xMax)
				xMax = xValues[i];
			// NaN x values also drop out of the x range, because every comparison with NaN is
			// false.
			if (!Double.isNaN(yValues[i]) && (yValues[i] < yMin))  // if not NaN
				yMin = yValues[i];
			if (!Double.isNaN(yValues[i]) && (yValues[i] > yMax))  // if not NaN
				yMax = yValues[i];
		}
		return new DataBounds(xMin, xMax, yMin, yMax);
	}

	/**
	 * Used by a GraphWindow to find the X values of the Line Series that have been added to it.
	 *
	 * @return an array of X values.
	 */
	@Override
	public double[] getXValues()
	{
		// Returns the backing array, not a copy, so writes by the caller change this series.
		return this.xValues;
	}

	/**
	 * Used by a GraphWindow to find the Y values of the Line Series that have been added to it.
	 *
	 * @return an array of Y values.
	 */
	@Override
	public double[] getYValues()
	{
		return this.yValues;
	}

	@Override
	public int getPointCount()
	{
		return this.xValues.length;
	}

	/**
	 * Sets a flag indicating whether or not Lines should be drawn.
	 *
	 * @param isDrawn true if lines should be drawn.
	 */
	public void setDrawLines(boolean isDrawn)
	{
		this.drawLines = isDrawn;
	}

	/**
	 * Sets the colour in which the lines will be drawn.
	 * There is a default colour set up for all LineSeries objects.
	 *
	 * @param color the color in which to draw the line.
	 */
	@Override
	public void setColor(final Color color)
	{
		this.lineColor = color;
	}

	/**
	 * Gets the colour in which the lines will be drawn.
	 */
	@Override
	public Color getColor()
	{
		return this.lineColor;
	}

	/**
	 * Sets the stroke width used to draw the lines.
	 *
	 * @param stroke the stroke width to use for the line width.
	 */
	@Override
	public void setStroke(final Stroke stroke)
	{
		this.lineStroke = stroke;
	}

	/**
	 * Gets the stroke width used to draw the lines.
	 */
	@Override
	public Stroke getStroke()
	{
		return this.lineStroke;
	}

	/**
	 * Sets a flag indicating whether or not symbols should be drawn at the data points.
	 *
	 * @param isDrawn true if symbols should be drawn.
	 */
	public void setDrawSymbols(boolean isDrawn)
	{
		this.drawSymbols = isDrawn;
	}

	/**
	 * Sets the colour in which the symbols will be drawn.
	 * There is a default colour set up for all LineSeries objects.
	 *
	 * @param color the color in which to draw the points.
	 */
	public void setSymbolColor(final Color color)
	{
		this.symbolColor = color;
	}

	/**
	 * Gets the colour in which the symbols will be drawn.
	 */
	public Color getSymbolColor()
	{
		return this.symbolColor;
	}

	/**
	 * Sets the size of the symbols in pixels.
	 *
	 * @param size the size (diameter) of the symbols in device independent pixels.
	 */
	public void setSymbolSize(int size)
	{
		this.symbolSize = size;
	}

	/**
	 * Paints the LineSeries dataset.
	 *
	 * @param g2       the Graphics2D object to draw with.
	 * @param size     the size of the Graph Panel.
	 * @param topSpace the size of the top border in pixels.
	 * @param lftSpace the size of the left border in pixels.
	 * @param btmSpace the size of the bottom border in pixels.
	 * @param rhtSpace the size of the right border in pixels.
	 * @param xMin     the value of x at the lower left corner of the plot area.
	 * @param xMax     the value of x at the upper right corner of the plot area.
	 * @param yMin     the value of y at the lower left corner of the plot area.
	 * @param yMax     the value of y at the upper right corner of the plot area.
	 * @param backgroundColor the color of the background for which this plot should be designed.
	 */
	@Override
	void paint(Graphics2D g2, Dimension size, int topSpace, int lftSpace, int btmSpace, int rhtSpace,
			   double xMin, double xMax, double yMin, double yMax, Color backgroundColor)
	{
		int pltHeight = size.height - topSpace - btmSpace;  // plot area height in pixels
		int pltWidth = size.width - lftSpace - rhtSpace;    // plot area width in pixels

		// scaling factors to convert pixels to world coordinates:
		// x_in_pixels = (x_in_world_coords - xMin) / xscale
		double xscale = (xMax - xMin) / pltWidth;
		// These are world units per pixel. For example, xMin 0, xMax 100 and a plot width of 200
		// give xscale 0.5, so x = 40 lands at lftSpace + 80. A zero scale means the axis range is
		// empty, and those points are centred below.
		double yscale = (yMax - yMin) / pltHeight;

		Shape origClip = g2.getClip();	// save the previous clipping area
		// The clip limits drawing horizontally to the plot area but keeps the full panel height.
		g2.setClip(lftSpace, 0, pltWidth, size.height);  // draw only within the graph

		// draw the lines
		if (this.drawLines)
		{
			g2.setStroke(this.lineStroke);
			g2.setColor(PlotPanel.contrastColor(this.lineColor, backgroundColor));
			double xPixPrev;
			// With a zero x range there is no usable scale, so the first point goes at the
			// horizontal centre. pltWidth / 2 is integer division.
			if (xscale == 0)
				xPixPrev = lftSpace + pltWidth / 2;
			else
				xPixPrev = lftSpace + (this.xValues[0] - xMin) / xscale;
			double yPixPrev;
			// Screen y grows downwards, hence the subtraction from the bottom edge of the plot
			// area. A NaN first value is drawn at y = 0, the same as in the loop below.
			if (yscale == 0)
				yPixPrev = topSpace + pltHeight / 2;
			else
				if (Double.isNaN(this.yValues[0]))
					yPixPrev = topSpace + pltHeight - (0 - yMin) / yscale;
				else
					yPixPrev = topSpace + pltHeight - (this.yValues[0] - yMin) / yscale;
			Line2D.Double p = new Line2D.Double();
			// Antialiasing stays set on g2 after this, including while the symbols are drawn.
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			double xPix, yPix;
			// Each segment joins the previous point to point i, so n points draw n - 1 segments.
			for (int i = 1; i < this.xValues.length; i++)
			{
				if (xscale == 0)
					xPix = lftSpace + pltWidth / 2;
				else
					xPix = lftSpace + (this.xValues[i] - xMin) / xscale;
				// if this point is NaN then draw it at y=0
				if (yscale == 0)
					yPix = topSpace + pltHeight / 2;
				else if (Double.isNaN(this.yValues[i]))
					yPix = topSpace + pltHeight - (0 - yMin) / yscale;
				else
					yPix = topSpace + pltHeight - (this.yValues[i] - yMin) / yscale;
				p.setLine(xPixPrev, yPixPrev, xPix, yPix);
				g2.draw(p);
				xPixPrev = xPix;
				yPixPrev = yPix;
			}
		}
		// The clip is restored before the symbols, so symbols are not cut by the plot-area clip.
		g2.setClip(origClip);  // reset graphics clipping area

		// draw the symbols
		if (this.drawSymbols || xscale == 0)  // also draw symbols when the x range is zero
		{
			g2.setColor(PlotPanel.contrastColor(this.symbolColor, backgroundColor));
			// One ellipse is reused for every point, and only its frame changes.
			RectangularShape symbol = new Ellipse2D.Double();  // for the symbol at each point
			for (int i = 0; i < this.xValues.length; i++)
			{
				// convert x and y from absolute to relative coords
				double xNew, yNew;
				if (xscale == 0)
					xNew = lftSpace + pltWidth / 2;
				else
					xNew = lftSpace + (this.xValues[i] - xMin) / xscale;
				if (yscale == 0)
					yNew = topSpace + pltHeight / 2;
				else
					yNew = topSpace + pltHeight - (this.yValues[i] - yMin) / yscale;

				// scale the symbol size
				int scaledSymbolSize = UIScaling.scaleInt(this.symbolSize);
				// The frame is a square of side scaledSymbolSize centred on the point, giving a
				// filled circle of that diameter.
				symbol.setFrameFromDiagonal(new Point2D.Double(xNew - scaledSymbolSize / 2.0, yNew - scaledSymbolSize / 2.0),
											new Point2D.Double(xNew + scaledSymbolSize / 2.0, yNew + scaledSymbolSize / 2.0));

				// draw the symbol
				g2.fill(symbol);
			}
		}
	}

	/**
	 * Gets the point at a given value of x.
	 * @param xValue the X value.
	 * @return the Point2D position at the corresponding Y value.
	 */
	@Override
	Point2D.Double getPoint(final double xValue)
	{
		// find nearest x in xValues
		int closestI = 0;
		// The strict comparison keeps the first index among equally close points. A NaN xValue
		// matches nothing, so point 0 is returned. The series needs at least one point.
		double smallestDiff = Double.POSITIVE_INFINITY;
		for (int i = 0; i < this.xValues.length; i++)
		{
			if (Math.abs(this.xValues[i] - xValue) < smallestDiff)
			{
				closestI = i;
				smallestDiff = Math.abs(this.xValues[i] - xValue);
			}
		}
		return new Point2D.Double(this.xValues[closestI], this.yValues[closestI]);
	}

	/**
	 * Prints this dataset to an output stream.
	 * A comment line is printed out that contains the data label,
	 * then the data values are printed one per line, separated by the
	 * preferred table separator from the {@link TableSeparator} class.
	 * @param out The PrintStream to send the values to.
	 */
	@Override
	public void print(PrintStream out)
	{
		final String tableSep = TableSeparator.getPreferred().separator;
		String label = this.getLabel();
		if (label != null)
			out.println("# " + label);
		for (int i = 0; i < this.xValues.length; i++)
		{
			out.println(this.formats[0].format(this.xValues[i]) + tableSep + this.formats[1].format(this.yValues[i]));
		}
		// The blank line ends this dataset and separates it from the next when several series are
		// printed to one stream.
		out.println("");
	}  // public void print(…)

} // LineSeries class
