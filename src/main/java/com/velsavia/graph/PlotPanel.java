package com.velsavia.graph;

import com.velsavia.image.ComplexMode;
import com.velsavia.image.PixelDataType;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.UIScaling;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JPanel;

/**
 * A plot panel allowing one or more plots of data.
 */
@SuppressWarnings("serial")
public class PlotPanel extends JPanel
{
    /**
     * The default plot panel width (unscaled).
     */
    private static final int DEFAULT_WIDTH = 300;

    /**
     * The default plot panel height (unscaled).
     */
    private static final int DEFAULT_HEIGHT = 120;

    /**
     * The width of the border around the plot panel (pixels, scaled for screen size).
     */
    private static final int BORDER = UIScaling.scaleInt( 1 );

    /**
     * The number of default ticks along an axis.
     */
    private static final int DEFAULT_TICK_COUNT = 5;

    /**
     * The desired number of ticks along an axis.
     */
    static final int TICK_COUNT = DEFAULT_TICK_COUNT;

    /**
     * The length of the legend lines (pixels, scaled for screen size).
     */
    private static final int LEGEND_LINE_LENGTH = UIScaling.scaleInt( 10 );

    /**
     * The minimum gap between the end of the legend lines and the start of the text labels (pixels, scaled).
     */
    private static final int LEGEND_TEXT_GAP = UIScaling.scaleInt( 4 );

    /**
     * The minimum gap between two lines of legend text (pixels, scaled).
     */
    private static final int LEGEND_ROW_GAP = UIScaling.scaleInt( 4 );

    /**
     * The preferred width of the plot panel (pixels, pre-scaled).
     */
    private final int width;

    /**
     * The preferred height of the plot panel (pixels, pre-scaled).
     */
    private final int height;

    /**
     * The x value to be highlighted.
     */
    private Float highlightValue = null;

    /**
     * The width of the bins of a histogram plot, or null to use the bin width of its histogram series.
     */
    private Float binWidth = null;

    /**
     * The optional GraphWindow to be updated with the coordinates on the graph as the mouse cursor moves
     * over the PlotPanel.
     */
    public GraphWindow listener;

    /**
     * The pixel corresponding to the cursor. Can be null.
     */
    public Integer cursorPixel = null;

    /**
     * The GraphElements to be plotted.
     */
    private List< GraphElement > series = new LinkedList<>();

    /**
     * The ranges of the data points in the series.
     */
    private DataBounds dataRange;

    /**
     * The fixed range in which the points will be plotted. 
     * If set, the dataRange is ignored. Can be null.
     */
    private DataBounds fixedRange = null;

    /**
     * The conversation scale from pixels to values in the x direction; xScale is in values per pixel.
     */
    private double xScale;

    /**
     * The conversation scale from pixels to values in the y direction; yScale is in values per pixel.
     */
    private double yScale;

    /**
     * The data type of the data that the series represent.
     */
    private PixelDataType dataType = PixelDataType.FLOAT;

    /**
     * The complex mode that the series represent. Can be null if the series are not complex.
     */
    private ComplexMode complexMode = null;

    /**
     * The marker positions in the x direction. Can be null.
     */
    private List< Float > markers = null;

    /**
     * The stroke used to draw the marker lines.
     */
    private BasicStroke markerStroke = UIScaling.SCALED_BASIC_STROKE;

    /**
     * Whether to show tick marks on the axes. Default is true.
     */
    private boolean showTicks = true;

    /**
     * Whether to show labels on the ticks of the axes. Default is true.
     */
    private boolean showLabels = true;

    /**
     * Whether to show the x and y axes. Default is true.
     */
    private boolean showAxes = true;

    /**
     * The x axis label. Can be null.
     */
    private String xLabel;

    /**
     * The y axis label. Can be null.
     */
    private String yLabel;

    /**
     * The top margin (labels + border), in pixels (pre-scaled).
     */
    private int topMargin;

    /**
     * The left margin (labels + border), in pixels (pre-scaled).
     */
    private int leftMargin;

    /**
     * The bottom margin (labels + border), in pixels (pre-scaled).
     */
    private int bottomMargin;

    /**
     * The right margin (labels + border), in pixels (pre-scaled).
     */
    private int rightMargin;

    /**
     * Whether we are plotting pixel values. If true, appropriate compact format will be used for numbers.
     * If false, numbers are assumed to be standard real numbers.
     */
    private final boolean pixelValues;

    /**
     * Create a new PlotPanel with default size (scaled).
     *
     * @param pixelValues   whether we are plotting pixel values. If true, appropriate compact format will be used for numbers.
     *                      If false, typically two significant figures.
     */
    public PlotPanel( final boolean pixelValues )
    {
        this( (GraphWindow)null ,
              pixelValues );
    } // PlotPanel()


    /**
     * Create a new PlotPanel with the specific width and height (unscaled).
     *
     * @param width         the width of the panel (unscaled).
     * @param height        the height of the panel (unscaled).
     * @param pixelValues   whether we are plotting pixel values. If true, appropriate compact format will be used for numbers.
     *                      If false, typically two significant figures.
     */
    public PlotPanel( final int width,
                      final int height,
                      final boolean pixelValues )
    {
        this( (GraphWindow)null ,
              width,
              height,
              pixelValues );
    } // PlotPanel()


    /**
     * Create a new PlotPanel with default size (scaled).
     *
     * @param listener     an option listener which will receive the current coordinates under the mouse cursor.
     *                     Can be null.
     * @param pixelValues   whether we are plotting pixel values. If true, appropriate compact format will be used for numbers.
     *                      If false, typically two significant figures.
     */
    public PlotPanel( final GraphWindow listener,
                      final boolean pixelValues )
    {
        // The defaults are scaled here, while the four-argument constructor stores width and
        // height exactly as given.
        this( listener,
              UIScaling.scaleInt( DEFAULT_WIDTH ),
              UIScaling.scaleInt( DEFAULT_HEIGHT ),
              pixelValues );
    } // PlotPanel()


    /**
     * Create a new PlotPanel.
     *
     * @param listener     an optional listener which will receive the current coordinates under the mouse cursor.
     *                     Can be null.
     * @param width        the width of the panel (unscaled).
     * @param height       the height of the panel (unscaled).
     * @param pixelValues  whether we are plotting pixel values. If true, appropriate compact format will be used for numbers.
     *                     If false, typically two significant figures.
     */
    public PlotPanel( final GraphWindow listener,
                      final int width,
                      final int height,
                      final boolean pixelValues )
    {
        // The listener field is public and CursorListener reads it on every mouse event, so it can
        // be set or replaced after construction.
        this.listener = listener;
        this.width = width;
        this.height = height;
        this.pixelValues = pixelValues;
        // Opaque because paintComponent fills the whole background before drawing, so Swing need
        // not paint what lies behind this panel.
        this.setOpaque( true );

        // Motion events feed the coordinate readout; both listeners keep a reference to this
        // panel.
        this.addMouseMotionListener( new CursorListener( this ) );

        this.addMouseListener( new PlotMouseListener( this ) );
    } // PlotPanel()


    void setListener( GraphWindow listener )
    {
        this.listener = listener;
    }


    @Override
    public Dimension getPreferredSize()
    {
        // Returned unchanged, with no scaling, so the four-argument constructor must be given the
        // size wanted on screen.
        return new Dimension( this.width, this.height );
    } // getPreferredSize


    /**
     * Replace the series with the given series.
     *
     * @param series       the GraphElement to be added.
     * @param dataType     the data type of the data to be plotted.
     * @param complexMode  the complex mode, if the data to be plotted is complex. Otherwise, null.
     */
    public synchronized void replaceSeries( GraphElement series,
                                            PixelDataType dataType,
                                            ComplexMode complexMode )
    {
        // Clearing first also drops dataRange, so the next paint recomputes bounds for the single
        // new series. dataType and complexMode then govern every tick label and readout, including
        // those of series added later.
        this.clearSeries();
        this.series.add( series );
        this.dataType = dataType;
        this.complexMode = complexMode;
    } // replaceSeries()


    /**
     * Add a series.
     *
     * @param series    the GraphElement to be added.
     */
    public synchronized void addSeries( GraphElement series )
    {
        // dataType and complexMode are left as they are, so an added series is labelled with the
        // settings of the last replaceSeries call. Bounds change at the next paint; no repaint is
        // requested here.
        this.series.add( series );
    } // addSeries()


    /**
     * Add a series, and set the data type of the plotted data.
     *
     * @param series       the GraphElement to be added.
     * @param dataType     the data type of the data to be plotted.
     * @param complexMode  the complex mode, if the data to be plotted is complex. Otherwise, null.
     */
    public synchronized void addSeries( GraphElement series,
                                        PixelDataType dataType,
                                        ComplexMode complexMode )
    {
        // Unlike replaceSeries, the existing series are kept; the data type and complex mode then
        // govern the tick labels and readout of all of them.
        this.series.add( series );
        this.dataType = dataType;
        this.complexMode = complexMode;
    } // addSeries()


    /**
     * Add GraphElements from a DataTable, one line series per table row.
     *
     * @param viewerRefresh  the data table whose rows are to be added.
     */
    public synchronized void addSeriesFrom( final DataTable viewerRefresh )
    {
        // Each LineSeries goes through addSeries, re-entering this panel's lock once per series,
        // which Java monitors allow.
        List< LineSeries > seriesList = viewerRefresh.toRowSeries( true );
        for ( LineSeries lineSeries : seriesList )
        {
            this.addSeries( lineSeries );
        }
    } // addSeriesFrom()


    /**
     * Clear the current series, and other dependent variables.
     */
    public synchronized void clearSeries()
    {
        // dataRange stays null until the next paint, and seriesPointAt returns null in the
        // meantime.
        this.dataRange = null;
        this.series.clear();
    } // clearSeries()


    /**
     * Whether this PlotPanel currently contains any data series.
     *
     * @return  true if this PlotPanel has a series.
     */
    public synchronized boolean hasSeries()
    {
        return this.series != null &&
               this.series.size() > 0;
    } // hasSeries()


    /**
     * Get the data series for this plot.
     *
     * @return the data series for this plot.
     */
    public synchronized List< GraphElement > getSeries()
    {
        // The live list is returned, not a copy; anyone changing it should hold this panel's lock,
        // as paintPlot iterates it under that lock.
        return this.series;
    } // getSeries()


    @Override
    public void paintComponent( Graphics g )
    {
        // Set before super.paintComponent so the background fill uses the current preferred
        // colour; paintPlot reads it back to pass to contrastColor.
        this.setBackground( GraphWindow.getPreferredBackgroundColor() );
        super.paintComponent( g );
        this.paintPlot( g,
                        this.getSize() );
    } // paintComponent()


    /**
     * Paint the Data Graph to the specified Graphics context.
     *
     * @param graphics   graphics context to paint on.
     * @param dimension  dimension of the area to paint.
     */
    public void paintPlot( Graphics graphics,
                           Dimension dimension )
    {
        // The Graphics passed in must be a Graphics2D, or this cast fails.
        Graphics2D g2 = (Graphics2D)graphics;
        g2.setStroke( UIScaling.SCALED_BASIC_STROKE ); // default stroke const for drawing box
        final Color background = this.getBackground();

        Font font = graphics.getFont();
        // A new font at the scaled preferred size is built on every paint, so a changed preference
        // shows at the next repaint.
        font = new Font( font.getFontName(),
                         font.getStyle(),
                         UIScaling.scaleInt( GraphWindow.getPreferredFontSize() )
        );
        graphics.setFont( font );
        FontMetrics fontMetrics = this.getFontMetrics( font );

        final int tickLength = UIScaling.scaleInt( GraphWindow.getPreferredTickLength() );
        // A fixed width is reserved for the y tick labels whatever values they hold, so the left
        // margin does not shift with the data.
        final int xAxisLabelWidth = fontMetrics.stringWidth( "-32768.00" ); // widest graph label
        final int lineHeight = fontMetrics.getHeight();
        final int textHeight = fontMetrics.getAscent(); // note doesn't include descenders

        // work out margins needed
        this.topMargin = BORDER;
        // Margins restart from BORDER on every paint. The fields keep the last layout, and
        // pixelToData, seriesPointAt and dataToPixel rely on it between paints.
        this.leftMargin = BORDER;
        this.bottomMargin = BORDER;
        this.rightMargin = BORDER;
        // The lock stops series and dataRange from changing mid-paint; the synchronized add,
        // replace and clear methods wait until the frame is drawn.
        synchronized ( this )
        {
            // A fixed range replaces the computed bounds and is used as the same object, so panels
            // given one DataBounds share identical axes.
            if ( this.fixedRange != null )
            {
                this.dataRange = this.fixedRange;
            }
            else
            {
                // Bounds are recomputed from the series on every paint, so an added series widens
                // the axes at the next repaint.
                this.dataRange = new DataBounds( this.series,
                                                 DEFAULT_TICK_COUNT );
            }

            if ( this.showLabels )
            {
                // Half a text height on top leaves room for the top y label, which is centred
                // vertically on its tick.
                this.topMargin += textHeight / 2;
                this.leftMargin += xAxisLabelWidth;
                // The full ascent below the axis holds the x tick labels.
                this.bottomMargin += textHeight;
                // The last x label is centred on the right end of the axis, so half its width must
                // fit in the right margin. The histogram case measures the same compact format its
                // labels use.
                if ( this.getPlotType() == PlotType.HISTOGRAM )
                {
                    this.rightMargin += fontMetrics.stringWidth( LocaleIndependentFormats.getCompactPixelValueString( this.dataRange.getMaxX(),
                                                                                                                     this.dataType,
                                                                                                                     this.complexMode,
                                                                                                                     true ) )
                                        / 2;

                }
                else
                {
                    this.rightMargin += fontMetrics.stringWidth( LocaleIndependentFormats.TWO_DP_FORMAT.format( this.dataRange.getMaxX() ) )
                                        / 2;
                }
            }
            if ( this.xLabel != null )
            {
                // One line height plus one pixel for the axis title.
                this.bottomMargin += 1 + lineHeight;
            }
            if ( this.yLabel != null )
            {
                this.leftMargin += 1 + lineHeight;
            }
            if ( this.showTicks )
            {
                // Ticks point outward, to the left of the y axis and below the x axis.
                this.leftMargin += tickLength;
                this.bottomMargin += tickLength;
            }

            // draw the axes and labels

            if ( this.showAxes )
            {
                // x axis
                graphics.setColor( GraphWindow.getPreferredAxisColor() );
                // Axis lines are drawn without antialiasing so they fall on whole pixels; text
                // further down turns it back on.
                g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING,
                                     RenderingHints.VALUE_ANTIALIAS_OFF );
                graphics.drawLine( this.leftMargin,
                                   dimension.height - this.bottomMargin,
                                   dimension.width - this.rightMargin,
                                   dimension.height - this.bottomMargin );

                // y axis
                graphics.drawLine( this.leftMargin,
                                   this.topMargin,
                                   this.leftMargin,
                                   dimension.height - this.bottomMargin
                );
            }

            graphics.setColor( GraphWindow.getPreferredTextColor() );
            if ( this.xLabel != null )
            {
                // draw an x label in the middle
                g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING,
                                     RenderingHints.VALUE_ANTIALIAS_ON );
                // Centred between the margins, with the baseline raised by the descent so
                // descenders stay inside BORDER.
                graphics.drawString(
                        this.xLabel,
                        this.leftMargin +
                        ( dimension.width - this.leftMargin - this.rightMargin - fontMetrics.stringWidth( this.xLabel ) ) / 2,
                        dimension.height - BORDER - fontMetrics.getDescent()
                );
            }
            if ( this.yLabel != null )
            {
                final AffineTransform at = g2.getTransform();
                // After the -90 degree rotation, text runs upward from the origin. Moving the
                // origin down by the label width makes the label end at topMargin, and x = 1 +
                // textHeight keeps the glyphs inside the left margin.
                g2.transform( AffineTransform.getTranslateInstance( 1 + textHeight,
                                                                    this.topMargin + fontMetrics.stringWidth( this.yLabel ) ) );
                g2.transform( AffineTransform.getRotateInstance( -Math.PI / 2.0 ) );
                // draw a y label in the middle
                g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING,
                                     RenderingHints.VALUE_ANTIALIAS_ON );
                g2.drawString(
                        this.yLabel,
                        0,
                        0
                );
                // Restored so ticks and series are not drawn rotated.
                g2.setTransform( at );
            }

            // xScale and yScale are values per pixel over the area inside the margins; x from 0 to
            // 100 over 200 pixels gives 0.5. With no room left they become Float.MAX_VALUE, which
            // maps every value to an offset of about zero pixels.
            if ( this.hasSeries() )
            {
                // compute the conversion from data to pixels

                // x axis
                if ( dimension.width - this.leftMargin - this.rightMargin > 0 )
                {
                    this.xScale = ( this.dataRange.getMaxX() - this.dataRange.getMinX() ) /
                                  ( dimension.width - this.leftMargin - this.rightMargin );
                }
                else this.xScale = Float.MAX_VALUE;

                // y axis
                if ( dimension.height - this.topMargin - this.bottomMargin > 0 )
                {
                    this.yScale = ( this.dataRange.getMaxY() - this.dataRange.getMinY() ) /
                                  ( dimension.height - this.topMargin - this.bottomMargin );
                }
                else this.yScale = Float.MAX_VALUE;
            }

            // Tick counts depend on the space between the margins, so this runs after the margins
            // are final.
            if ( ( this.showTicks || this.showLabels ) && this.hasSeries() )
            {
                // x axis ticks
                final int xTickCount = this.computeXTickCount( dimension,
                                                               fontMetrics );

                if ( xTickCount > 0 )
                {
                    int xStart = 0;
                    double xInterval = this.dataRange.getMaxX() - this.dataRange.getMinX();
                    // For a histogram the two labels sit at the centres of the first and last
                    // bars, half a bar in from each end; a 300-pixel axis with 10 bins gives
                    // xStart = round(300 / 20) = 15. The value span loses one bin width to match,
                    // so bins of width 10 over 0..100 are labelled 0 and 90. The point count and
                    // bin width come from the first HistogramSeries in the list.
                    if ( this.getPlotType() == PlotType.HISTOGRAM )
                    {
                        HistogramSeries histogram = null;
                        for ( GraphElement gr : this.series )
                        {
                            if ( histogram == null && gr instanceof HistogramSeries )
                            {
                                histogram = (HistogramSeries)gr;
                            }
                        }
                        // no point in putting labels at either end of a histogram plot -
                        // move them in half a bin width
                        xStart = Math.round( (float)( dimension.width - this.leftMargin - this.rightMargin ) /
                                             ( histogram.getPointCount() * 2 ) );
                        xInterval -= ( this.binWidth != null ) ? this.binWidth.doubleValue()
                                                               : histogram.getBinWidth();
                    }
                    else if ( xInterval == 0.0 ) // all x values are the same
                    {
                        xStart = ( dimension.width - this.leftMargin - this.rightMargin ) / 2; // put label in middle of plot
                    }

                    float tickInterval;
                    // A single tick needs no step; MAX_VALUE is only added after that tick is
                    // drawn.
                    if ( xTickCount > 1 )
                    {
                        tickInterval = (float)xInterval / (float)( xTickCount - 1 );
                    }
                    else
                    {
                        tickInterval = Float.MAX_VALUE;
                    }

                    double pixels_per_tick;
                    if ( xTickCount > 1 )
                    {
                        // xStart is removed from both ends. Positions accumulate as floats and are
                        // rounded per tick, so 201 pixels over 5 ticks spaces them 50.25 apart
                        // without drift.
                        pixels_per_tick = (float)( dimension.width -
                                                   this.leftMargin -
                                                   this.rightMargin -
                                                   xStart -
                                                   xStart ) /
                                          (float)( xTickCount - 1 );
                    }
                    else
                    {
                        pixels_per_tick = Float.MAX_VALUE;
                    }

                    float xPos = (float)this.leftMargin + xStart;
                    double xVal = this.dataRange.getMinX();
                    for ( int t = 0; t < xTickCount; t++ )
                    {
                        int pixel_xpos = (int)StrictMath.round( (double)xPos );

                        // draw a small vertical line (tick) at each tick
                        if ( this.showTicks )
                        {
                            graphics.setColor( GraphWindow.getPreferredAxisColor() );
                            g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING,
                                                 RenderingHints.VALUE_ANTIALIAS_OFF );
                            graphics.drawLine(
                                    pixel_xpos,
                                    dimension.height - this.bottomMargin, // on axis
                                    pixel_xpos,
                                    dimension.height -
                                    this.bottomMargin +
                                    tickLength
                            );
                        }

                        // draw the value of the tick below the small line
                        if ( this.showLabels )
                        {
                            graphics.setColor( GraphWindow.getPreferredTextColor() );
                            g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING,
                                                 RenderingHints.VALUE_ANTIALIAS_ON );
                            // The baseline sits at the tick end plus one pixel plus the ascent, so
                            // each label's top starts just below its tick.
                            final int yPos = dimension.height -
                                             this.bottomMargin +
                                             tickLength + // length of tick line
                                             1 +
                                             fontMetrics.getAscent();
                            if ( this.getPlotType() == PlotType.HISTOGRAM )
                            {
                                // The string built with false is only measured for centring; the
                                // one built with true is the one drawn.
                                final String xLabelStr = LocaleIndependentFormats.getCompactPixelValueString( xVal,
                                                                                                              this.dataType,
                                                                                                              this.complexMode,
                                                                                                              false );
                                // try and center the label below its tick...
                                final int xPosIntm = pixel_xpos - fontMetrics.stringWidth( xLabelStr ) / 2;

                                final String xLabelStrClipped = LocaleIndependentFormats.getCompactPixelValueString( xVal,
                                                                                                                     this.dataType,
                                                                                                                     this.complexMode,
                                                                                                                     true );
                                graphics.drawString(
                                        xLabelStrClipped,
                                        xPosIntm,
                                        yPos
                                );
                            }
                            else
                            {
                                final String xLabelStr = LocaleIndependentFormats.TWO_DP_FORMAT.format( xVal );
                                // try and center the label below its tick...
                                final int xPosIntm = pixel_xpos - fontMetrics.stringWidth( xLabelStr ) / 2;

                                graphics.drawString(
                                        xLabelStr,
                                        xPosIntm,
                                        yPos
                                );
                            }
                        }
                        xPos += pixels_per_tick;
                        xVal += tickInterval;
                    } // for each x axis tick
                } // if there any x axis ticks to be drawn?

                // y axis ticks
                final int yTickCount = this.computeYTickCount( dimension,
                                                               fontMetrics );

                if ( yTickCount > 0 )
                {
                    // work out the y tick interval depending on whether there are many ticks
                    float tickInterval;
                    float yPos;
                    // A flat y range gets one tick at mid-height with a zero step;
                    // computeYTickCount returns 1 in that case.
                    if ( ( this.dataRange.getMaxY() - this.dataRange.getMinY() ) == 0.0 )
                    {
                        tickInterval = 0.0F;
                        yPos = (float)this.topMargin +
                               ( ( dimension.height -
                                   this.bottomMargin -
                                   this.topMargin ) / 2 );
                    }
                    else
                    {
                        // Otherwise ticks start on the x axis and climb, with yPos falling by
                        // pixels_per_tick at each step.
                        tickInterval = (float)( this.dataRange.getMaxY() - this.dataRange.getMinY() ) /
                                       ( yTickCount - 1 );
                        yPos = dimension.height - this.bottomMargin;
                    }

                    // work out whether we need to use scientific notation or not
                    final double yDiff = this.dataRange.getMaxY() - this.dataRange.getMinY();
                    // Ranges narrower than 0.01 or wider than 100 set the flag passed to the
                    // formatters; 0..1000 sets it, 0..50 does not.
                    boolean useSci = yDiff < 0.01 || yDiff > 100.0;
                    double yTickVal = this.dataRange.getMinY();
                    // With one tick the float division by zero gives an infinite or NaN step,
                    // which is only applied after that tick is drawn.
                    double pixels_per_tick = ( dimension.height - this.topMargin - this.bottomMargin + 1 ) /
                                             ( yTickCount - 1.0F );
                    for ( int t = 0; t < yTickCount; t++ )
                    {
                        int pixel_ypos = (int)StrictMath.round( (double)yPos );

                        // draw a small horizontal line (tick) at each tick position
                        if ( this.showTicks )
                        {
                            graphics.setColor( GraphWindow.getPreferredAxisColor() );
                            g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING,
                                                 RenderingHints.VALUE_ANTIALIAS_OFF );
                            graphics.drawLine(
                                    this.leftMargin - tickLength,
                                    pixel_ypos,
                                    this.leftMargin,
                                    pixel_ypos
                            );
                        }

                        // draw the value of the tick to the left of the small line
                        if ( this.showLabels )
                        {
                            graphics.setColor( GraphWindow.getPreferredTextColor() );
                            final String yLabelStr;
                            // pixelValues selects the format that accounts for the pixel data type
                            // and complex mode; otherwise a plain rounded value is used.
                            if ( this.pixelValues )
                                yLabelStr = LocaleIndependentFormats.getCompactPixelValueString( yTickVal,
                                                                                                 this.dataType,
                                                                                                 this.complexMode,
                                                                                                 useSci );
                            else
                                yLabelStr = LocaleIndependentFormats.getCompactValueString( yTickVal,
                                                                                            useSci ); // rounded value
                            // try and center the label next to its tick...
                            final int xPosIntm = this.leftMargin -
                                                 tickLength -
                                                 1 -
                                                 fontMetrics.stringWidth( yLabelStr );

                            g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING,
                                                 RenderingHints.VALUE_ANTIALIAS_ON );
                            // Right-aligned one pixel left of the tick. The baseline is moved down
                            // by half the ascent, less one, so the digits straddle the tick line.
                            graphics.drawString(
                                    yLabelStr,
                                    xPosIntm,
                                    pixel_ypos +
                                    textHeight / 2 -
                                    1
                            );
                        }
                        yPos -= pixels_per_tick;
                        yTickVal += tickInterval;
                    } // for each y axis tick
                } // if there any y axis ticks to be drawn?
            } // if ticks or labels are to be drawn?

            // draw the series
            if ( this.hasSeries() )
            {
                for ( GraphElement series : this.series )
                {
                    // Each element maps its own data with the same margins and range as the axes,
                    // so ticks and curves agree.
                    series.paint( g2, dimension, this.topMargin, this.leftMargin, this.bottomMargin, this.rightMargin,
                                  this.dataRange.getMinX(), this.dataRange.getMaxX(),
                                  this.dataRange.getMinY(), this.dataRange.getMaxY(),
                                  background );
                } // for each series
            } // if there are series

            // draw the highlight line if necessary
            if ( this.highlightValue != null &&
                 this.highlightValue >= this.dataRange.getMinX() &&
                 this.highlightValue <= this.dataRange.getMaxX() )
            {
                // Drawn only when inside the x range, using the xScale from this paint. With minX
                // 0, xScale 0.5 and highlight 50, the line falls 100 pixels right of the y axis.
                final double pixelXframe = this.leftMargin +
                                           StrictMath.round( ( this.highlightValue - this.dataRange.getMinX() ) / this.xScale );

                g2.setColor( GraphWindow.getPreferredHighlightColor() );

                g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING,
                                     RenderingHints.VALUE_ANTIALIAS_OFF );
                g2.draw( new Line2D.Double(
                        pixelXframe,
                        this.topMargin,
                        pixelXframe,
                        dimension.height - this.bottomMargin
                ) );
            } // if highlight value is not null?

            // Markers need xScale, which is only set when there are series.
            if ( this.hasSeries() && this.markers != null )
            {
                // there are vertical marker lines to draw
                for ( Float xValue : this.markers )
                {
                    final int pixelXframe = this.leftMargin +
                                            (int)StrictMath.round( ( xValue - this.dataRange.getMinX() ) / this.xScale );

                    // markerStroke stays set after the loop; the legend sets each series' stroke
                    // before drawing.
                    g2.setStroke( this.markerStroke );
                    g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING,
                                         RenderingHints.VALUE_ANTIALIAS_OFF );
                    g2.draw( new Line2D.Double(
                            pixelXframe,
                            this.topMargin,
                            pixelXframe,
                            dimension.height - this.bottomMargin
                    ) );
                }
            } // if there are vertical marker lines to be drawn?


            if ( this.hasSeries() )
            {
                // draw a legend if required - draw series labels in top right corner of frame
                int labelWidth = 0;
                // The widest label fixes one x for every legend row so the sample lines line up.
                for ( GraphElement gr : this.series )
                {
                    if ( gr.getLabel() != null )
                    {
                        int grLabelWidth = fontMetrics.stringWidth( gr.getLabel() );
                        if ( grLabelWidth > labelWidth )
                        {
                            labelWidth = grLabelWidth;
                        }
                    }
                }

                int y = fontMetrics.getAscent() + this.topMargin;
                final int lineLength = LEGEND_LINE_LENGTH;
                final int textGap = LEGEND_TEXT_GAP;
                final int rowGap = LEGEND_ROW_GAP;
                for ( GraphElement gr : this.series )
                {
                    final int x = dimension.width - this.rightMargin - labelWidth - lineLength - textGap;
                    final String label = gr.getLabel();
                    // Null or empty labels are skipped and take no row.
                    if ( label != null && label.length() > 0 )
                    {
                        // draw line
                        g2.setColor( contrastColor( gr.getColor(), background ) );
                        // The sample line colour goes through contrastColor, as in
                        // HistogramSeries.paint, so it stays visible against the background.
                        g2.setStroke( gr.getStroke() );
                        g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING,
                                             RenderingHints.VALUE_ANTIALIAS_OFF );
                        g2.drawLine( x,
                                     y - fontMetrics.getAscent() / 2, // pixel above text, centred on x-height
                                     x + lineLength,
                                     y - fontMetrics.getAscent() / 2
                        );
                        // draw label
                        final int labelX = x + ( lineLength + textGap );
                        g2.setColor( GraphWindow.getPreferredTextColor() );
                        g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING,
                                             RenderingHints.VALUE_ANTIALIAS_ON );
                        g2.drawString(
                                label,
                                labelX,
                                y
                        );
                        y += lineHeight + rowGap;
                    } // if we need to draw on the line for this series
                } // for each series
            } // if the graph has a legend

            // update the listener if necessary
            if ( this.listener != null )
            {
                // Each repaint refreshes the readout at the last cursor pixel, since the data
                // under it may have changed; with no cursor yet the readout is cleared.
                if ( this.cursorPixel != null )
                {
                    final Point2D.Double pt = this.seriesPointAt( this.cursorPixel,
                                                                  dimension );
                    if ( pt != null )
                    {
                        this.listener.showXY( pt.getX(),
                                              pt.getY(),
                                              this.dataType,
                                              this.complexMode );
                    }
                    else
                    {
                        this.listener.showXY(); // clear the display to show we are not on series range in x
                    }
                }
                else
                {
                    this.listener.showXY(); // clear the display to show we are not on series range in x
                }
            }
        }
    } // paintPlot()


    /**
     * Get the PlotType of this PlotPanel.
     * If this PlotPanel has a HistogramSeries, the PlotType is HISTOGRAM.
     * Otherwise the PlotType is XY_LINE. If this PlotPanel has no series, return XY_LINE.
     *
     * @return the PlotType.
     */
    private PlotType getPlotType()
    {
        // Any HistogramSeries anywhere in the list makes the whole plot a histogram; an empty
        // panel counts as XY_LINE.
        if ( this.hasSeries() )
        {
            synchronized ( this )
            {
                for ( GraphElement series : this.series )
                {
                    if ( series instanceof HistogramSeries )
                    {
                        return PlotType.HISTOGRAM;
                    }
                }
            }
        }
        return PlotType.XY_LINE;
    }


    /**
     * Compute the number of ticks to draw along the x-axis.
     *
     * @param dimension   the size of the plot panel - needed to avoid overlap of ticks.
     * @param fontMetrics to work out the width of text labels to avoid overlapping.
     * @return the number of x ticks to draw.
     */
    private int computeXTickCount( final Dimension dimension,
                                   final FontMetrics fontMetrics )
    {
        int xTickCount = 0;
        if ( this.hasSeries() )
        {
            if ( this.getPlotType() == PlotType.HISTOGRAM )
            {
                xTickCount = 2; // better to have labels at either end
            }
            else
            {
                // The default is 5 ticks and a zero x span gets 1. Small integer spans get one
                // tick per integer, so integer data spanning exactly 3 gets 4 ticks, at minX plus
                // 0, 1, 2 and 3.
                xTickCount = TICK_COUNT;
                final double xInterval = this.dataRange.getMaxX() - this.dataRange.getMinX();
                if ( xInterval == 0.0 )
                {
                    xTickCount = 1;
                }
                else
                {
                    // If we're plotting integers and the x range is small, draw the labels on each integer
                    if ( this.dataType.isIntegerType() &&
                         xInterval < 5.0 &&
                         StrictMath.round( xInterval ) == xInterval )
                    {
                        xTickCount = (int)StrictMath.round( xInterval + 1.0 );
                    }

                    if ( xTickCount < 1 )
                    {
                        xTickCount = 1;
                    }
                }
            }

            // but check for overlapping labels on the x axis
            float tickInterval;
            if ( xTickCount > 1 )
            {
                tickInterval = (float)( dimension.width -
                                        this.leftMargin -
                                        this.rightMargin ) /
                               (float)( xTickCount - 1 );
            }
            else
            {
                tickInterval = Float.MAX_VALUE;
            }

            // Each label needs its measured width plus 5 pixels, and the maxX label stands in for
            // all of them. With 180 pixels and 5 ticks the spacing is 45; a 45-pixel label needs
            // 50, so the count drops to floor(180 / 50) + 1 = 4.
            if ( showLabels )
            {
                int labelWidth;
                if ( this.getPlotType() == PlotType.HISTOGRAM )
                {
                    labelWidth = fontMetrics.stringWidth( LocaleIndependentFormats.getCompactPixelValueString( this.dataRange.getMaxX(),
                                                                                                               this.dataType,
                                                                                                               this.complexMode,
                                                                                                               true ) );
                }
                else
                {
                    labelWidth = fontMetrics.stringWidth( LocaleIndependentFormats.TWO_DP_FORMAT.format( this.dataRange.getMaxX() ) );
                }

                if ( labelWidth + 5 > tickInterval )
                {
                    xTickCount = (int)StrictMath.floor(
                            (float)( dimension.width - this.leftMargin - this.rightMargin ) /
                            (float)( labelWidth + 5 ) ) + 1;
                }
            }
        } // if there is data to plot
        return xTickCount;
    } // computeXTickCount


    /**
     * Compute the number of ticks to draw along the y-axis.
     *
     * @param dimension   the size of the plot panel - needed to avoid overlap of ticks.
     * @param fontMetrics to work out the height of text labels to avoid overlapping.
     * @return the number of y ticks to draw.
     */
    private int computeYTickCount( final Dimension dimension,
                                   final FontMetrics fontMetrics )
    {
        // Relies on dataRange and the margins from the current paint. A flat y range gets a single
        // tick; with a positive plot height the division below then yields infinity, so the
        // overlap test leaves the count at 1.
        int yTickCount = TICK_COUNT;
        // work out the y tick interval depending on whether there are many ticks
        if ( ( this.dataRange.getMaxY() - this.dataRange.getMinY() ) == 0.0 )
        {
            yTickCount = 1;
        }

        // but check for overlapping labels on the y axis
        float yVal_delta = ( (float)( dimension.height -
                                      this.topMargin -
                                      this.bottomMargin ) /
                             (float)( yTickCount - 1 ) );

        if ( showLabels )
        {
            final int textHeight = fontMetrics.getAscent();
            // Label height is the ascent less one. A 40-pixel plot with ascent 13 gives 12, which
            // the 10-pixel spacing of 5 ticks cannot hold, so the count becomes floor(40 / 12) + 1
            // = 4.
            final int labelHeight = textHeight - 1;
            if ( ( labelHeight ) >= yVal_delta )
            {
                yTickCount = (int)StrictMath.floor(
                        (float)( dimension.height - this.topMargin - this.bottomMargin ) /
                        (float)labelHeight ) + 1;
            }
        }
        return yTickCount;
    } // computeYTickCount


    /**
     * Set the fixed range of values to be plotted as a DataBounds object.
     * This is useful if you want several plots to have the same size range.
     *
     * @param range    the DataBounds to set as the range.
     */
    public void setFixedRange( DataBounds range )
    {
        // Kept by reference, not copied; null returns to bounds computed from the series. Takes
        // effect at the next paint, which this does not request.
        this.fixedRange = range;
    } // setFixedRange()


    /**
     * Is this PlotPanel set to show ticks on each axis?
     *
     * @return true if this PlotPanel is set to show ticks.
     */
    public boolean isShowTicks()
    {
        return this.showTicks;
    }


    /**
     * Set whether this PlotPanel is set to show ticks on each axis.
     *
     * @param showTicks   true if this PlotPanel is set to show ticks.
     */
    public void setShowTicks( final boolean showTicks )
    {
        this.showTicks = showTicks;
    }


    /**
     * Is this PlotPanel set to show the axes?
     *
     * @return true if this PlotPanel is set to show the axes.
     */
    public boolean isShowAxes()
    {
        return this.showAxes;
    }


    /**
     * Set whether this PlotPanel is set to show the axes.
     *
     * @param showAxes   true if this PlotPanel is set to show the axes.
     */
    public void setShowAxes( final boolean showAxes )
    {
        this.showAxes = showAxes;
    }


    /**
     * Is this PlotPanel set to show labels on each tick?
     *
     * @return true if this PlotPanel is set to show labels.
     */
    public boolean isShowLabels()
    {
        return this.showLabels;
    }


    /**
     * Set whether this PlotPanel is set to show labels on each tick.
     *
     * @param showLabels   true if this PlotPanel is set to show labels.
     */
    public void setShowLabels( final boolean showLabels )
    {
        this.showLabels = showLabels;
    }


    /**
     * Get the x-axis label.
     *
     * @return the x-axis label. Can be null.
     */
    public String getXLabel()
    {
        return this.xLabel;
    }


    /**
     * Set the x-axis label.
     *
     * @param xLabel   the x-axis label. Can be null.
     */
    public void setXLabel( final String xLabel )
    {
        this.xLabel = xLabel;
    }


    /**
     * Get the y-axis label.
     *
     * @return the y-axis label. Can be null.
     */
    public String getYLabel()
    {
        return this.yLabel;
    }


    /**
     * Set the y-axis label.
     *
     * @param yLabel   the y-axis label. Can be null.
     */
    public void setYLabel( final String yLabel )
    {
        this.yLabel = yLabel;
    }


    /**
     * Delete all marker lines.
     */
    public void clearMarkers()
    {
        this.setMarkers( (Float)null );
    }


    /**
     * Set a single marker line to be drawn at the x value. Calls to this method will remove any previous markers.
     *
     * @param xValue   the x value of the marker line. If this is null, no marker lines will be displayed.
     */
    public void setMarkers( final Float xValue )
    {
        // Markers show from the next paint; nothing here repaints.
        this.markers = null;
        if ( xValue != null )
        {
            this.addMarker( xValue );
        }
    }


    /**
     * Add a marker line to be drawn at the x value. Calls to this method will not remove any previous markers.
     *
     * @param xValue   the x value of the marker line.
     *                 If this is null, no markers will be added.
     */
    public void addMarker( final Float xValue )
    {
        if ( xValue != null )
        {
            if ( this.markers == null )
            {
                // Created lazily; null means no markers, which paintPlot tests for.
                this.markers = new LinkedList<>();
            }
            this.markers.add( xValue );
        }
    }


    /**
     * Set the stroke to use for the marker lines.
     *
     * @param markerStroke   the marker stroke.
     */
    public void setMarkerStroke( final BasicStroke markerStroke )
    {
        this.markerStroke = markerStroke;
    }


    /**
     * Get the x and y point corresponding to a point clicked on the panel.
     *
     * @param point the point on the panel.
     * @return x-y point in data coordinates, or null if no dataRange to plot.
     */
    public Point2D.Double dataPointAt( final Point2D point )
    {
        // Coordinates are truncated to whole pixels.
        return this.pixelToData( (int)point.getX(),
                                 (int)point.getY() );
    }


    /**
     * Get the x and y point corresponding to a point clicked on the panel.
     *
     * @param xPos x position of cursor in pixels
     * @param yPos y position of cursor in pixels
     * @return x-y point in data coordinates, or null if no dataRange to plot.
     */
    public Point2D.Double pixelToData( final int xPos,
                                       final int yPos )
    {
        if ( this.hasSeries() )
        {
            // One pixel right of the axis line maps to minX; y runs downward from maxY at
            // topMargin.
            final int pixelXdata = xPos - this.leftMargin - 1; // pixel x value in data coordinates
            final int pixelYdata = yPos - this.topMargin - 1; // pixel y value in data coordinates
            if ( pixelXdata >= 0 && pixelXdata * this.xScale <= this.dataRange.getMaxX() - this.dataRange.getMinX() )
            {
                return new Point2D.Double(
                        this.dataRange.getMinX() + pixelXdata * this.xScale,
                        this.dataRange.getMaxY() - pixelYdata * this.yScale );
            }
        }
        return (Point2D.Double)null;
    } // pixelToData


    /**
     * Get the y value for a point in the first series of the plot.
     *
     * @param xPos the x position in the first series to find the corresponding y value.
     * @param dimension the dimension of the panel.
     * @return the point in the first series or null if the specified x is not in the series.
     */
    public Point2D.Double seriesPointAt( int xPos,
                                         Dimension dimension )
    {
        // dataRange is null from clearSeries until the next paint, and null is returned then.
        // Margins and xScale come from the last paint.
        if ( this.hasSeries() && this.dataRange != null )
        {
            final int pixelXdata = xPos - this.leftMargin - 1; // pixel x value in data coordinates
            // Both ends are inclusive, so the axis pixel and the right end of the axis count as on
            // the plot.
            if ( xPos >= this.leftMargin && xPos <= dimension.width - this.rightMargin )
            {
                final double dataX = this.dataRange.getMinX() + pixelXdata * this.xScale;
                Point2D.Double point;
                synchronized ( this )
                {
                    // Only the first series answers; the lock keeps it from being replaced during
                    // the lookup.
                    point = this.series.get( 0 ).getPoint( dataX );
                }
                return point;
            }
        }
        return (Point2D.Double)null;
    } // seriesPointAt


    /**
     * Get the pixel position corresponding to a data series value.
     *
     * @param dataX x value from the data series.
     * @param dataY y value from the data series.
     * @return pixel x-y point position of cursor, or null if dataX is out of range of this graph.
     */
    protected Point2D.Double dataToPixel( double dataX,
                                          double dataY )
    {
        if ( this.hasSeries() )
        {
            // Uses the panel's current size rather than a passed dimension, so it matches only
            // layouts painted at that size.
            final Dimension panelDimension = this.getSize();
            // x is truncated and y rounded. With x from 0 to 10 over 200 pixels and leftMargin 40,
            // dataX 5 maps to 140. y is inverted so maxY lands on topMargin.
            int xPos = (int)( ( dataX - this.dataRange.getMinX() ) /
                              ( this.dataRange.getMaxX() - this.dataRange.getMinX() ) *
                              ( panelDimension.width - this.leftMargin - this.rightMargin ) ) + this.leftMargin;
            int yPos;
            if ( this.dataRange.getMaxY() != this.dataRange.getMinY() )
            {
                yPos = (int)StrictMath.round(
                        ( panelDimension.height - this.topMargin - this.bottomMargin ) *
                                ( ( dataY - this.dataRange.getMaxY() ) / ( this.dataRange.getMinY() - this.dataRange.getMaxY() ) ) ) +
                       this.topMargin;
            }
            else
            {
                // A flat y range maps every value to the top row.
                yPos = 0;
            }

            // Null only outside the panel; points in the margins still count.
            if ( xPos >= 0 && xPos < panelDimension.width &&
                 yPos >= 0 && yPos < panelDimension.height )
            {
                return new Point2D.Double( xPos,
                                           yPos );
            }
        }
        return (Point2D.Double)null;
    } // dataToPixel


    /**
     * Set the width of the bins of a histogram plot, which places the x-axis labels at the centres
     * of the first and last bars.
     *
     * @param binWidth   the bin width, or null to use the bin width of the histogram series.
     */
    public void setBinWidth( final Float binWidth )
    {
        this.binWidth = binWidth;
        this.repaint();
    } // setBinWidth()


    /**
     * Set a particular x data value to be highlighted when the graph is drawn.
     *
     * @param highlightValue   x value to be highlighted. If null, no line will be highlighted.
     */
    public void setHighlight( final Float highlightValue )
    {
        this.highlightValue = highlightValue;
        // The highlight is drawn only in paintPlot, so a repaint is needed.
        this.repaint();
    } // setHighlight()


    /**
     * Show the cursor position at a particular x coordinate.
     * Expects that all series are x-sorted lists that match.
     *
     * @param listener  GraphWindow to be informed.
     * @param x         pixel x position of cursor.
     */
    synchronized void showCursorAt( final GraphWindow listener,
                                    final int x )
    {
        // Runs on each mouse move or drag; synchronized so the series cannot change between lookup
        // and readout.
        final Point2D.Double pt = this.seriesPointAt( x,
                                                      this.getSize() );
        if ( pt != null )
        {
            listener.showXY( pt.getX(),
                             pt.getY(),
                             this.dataType,
                             this.complexMode );
        }
        else
        {
            listener.showXY(); // clear the display to show we are not on any series range in x
        }
    } // showCursorAt()


    /**
     * Return a contrasting color to this one.
     * If the line is too close in color to the background, return its complementary color.
     *
     * @param color      the color to contrast.
     * @param background the background color of the graph.
     * @return a contrasting color.
     */
    static Color contrastColor( Color color,
                                Color background )
    {
        // Only saturation and brightness are compared; hue is ignored. Red (s 1, b 1) on white (s
        // 0, b 1) differs by 1 and is kept; a grey of brightness 0.95 on white differs by 0.05 and
        // is darkened.
        float[] hsb = Color.RGBtoHSB( color.getRed(), color.getGreen(), color.getBlue(), null );
        float[] bg = Color.RGBtoHSB( background.getRed(), background.getGreen(), background.getBlue(), null );
        if ( Math.abs( hsb[ 1 ] - bg[ 1 ] ) + Math.abs( hsb[ 2 ] - bg[ 2 ] ) > 0.1 )
        {   // colors are distinctive
            return color;
        }
        else
        {
            // Colours with brightness under 0.5 are brightened; all others are darkened.
            if ( hsb[ 2 ] < 0.5 )   // if perceived brightness is dark
                return color.brighter();
            else
                return color.darker();
        }
    } // contrastColor()


} // class PlotPanel
