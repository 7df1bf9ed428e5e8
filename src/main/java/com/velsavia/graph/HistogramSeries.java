package com.velsavia.graph;

import com.velsavia.image.Histogram;
import com.velsavia.image.InvalidImageException;
import com.velsavia.util.UIScaling;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.PrintStream;
import java.text.DecimalFormat;

/**
 * A histogram series.
 *
 */
public class HistogramSeries extends GraphElement
{
    /**
     * The maximum number of bins in a histogram.
     */
    private static final int MAX_BINS = 4096;

    /**
     * The list of bin edges of the histogram.
     */
    private final double[] binEdges;

    /**
     * The counts in each bin of the histogram.
     */
    private final double[] binCounts;

    /**
     * The bin width of the histogram.
     */
    private final double binWidth;

    /**
     * The colour used to draw the histogram.
     */
    Color color = GraphWindow.getPreferredLineColor();

    /**
     * The stroke used to draw the histogram.
     */
    Stroke stroke = UIScaling.getScaledBasicStroke( 1.0f );

    /**
     * Create a new HistogramSeries from an existing Histogram.
     *
     * @param histogram    the existing Histogram.
     * @param minRange     the minimum value of the range to be plotted.
     * @param maxRange     the maximum value of the range to be plotted.
     * @param xFormat      the format for writing x-values as strings.
     * @param yFormat      the format for writing y-values as strings.
     */
    public HistogramSeries( final Histogram histogram,
                            final double minRange,
                            final double maxRange,
                            final DecimalFormat xFormat,
                            final DecimalFormat yFormat )
            throws InvalidImageException
    {
        super( xFormat,
               yFormat );

        // Rebins the histogram into at most MAX_BINS bars covering minRange to maxRange.
        final double binMin = histogram.getHistoMin(); // min from which bins are counted
        final double histBinWidth = histogram.getBinWidth(); //  bin width of histogram

        // The bin width doubles until the count fits. A span of 10000 with width 1 needs 10001
        // bins; width 2 gives 5001 and width 4 gives 2501.
        double width = histBinWidth;
        // make sure that we don't have too many bins
        int numBins = (int)( ( maxRange - minRange ) / width ) + 1;
        while ( numBins > MAX_BINS )
        {
            width *= 2;
            numBins = (int)( ( maxRange - minRange ) / width ) + 1;
        }
        this.binWidth = width;

        // A non-positive count, such as maxRange below minRange by a width or more, throws instead
        // of making empty arrays; every other method assumes at least one bin.
        if ( numBins > 0 )
        {
            this.binEdges = new double[ numBins ];
            this.binCounts = new double[ numBins ];

            // loop through bins
            final int nBins = histogram.getNBins();
            // binNum is negative when minRange lies below the histogram minimum; those steps add
            // nothing until binNum reaches 0.
            int binNum = (int)Math.floor( ( minRange - binMin ) / histBinWidth );
            double binNumInMinRange = binMin + binNum * histBinWidth;
            this.binEdges[ 0 ] = minRange;
            for ( int i = 0; i < this.binCounts.length; i++ )
            {
                this.binEdges[ i ] = this.binEdges[ 0 ] + i * this.binWidth;
                // Each source bin whose start lies before the end of bar i is added to that bar,
                // then the next source bin is tried; bins at or past nBins are never read.
                while ( binNumInMinRange < this.binEdges[ i ] + this.binWidth && binNum < nBins )
                {
                    if ( binNum >= 0 )
                    {
                        this.binCounts[ i ] += histogram.getCount( binNum );
                    }

                    // next step the loop to keep up with where we are
                    binNum++;
                    binNumInMinRange = binMin + binNum * histBinWidth;
                } // while in the right place to process values
            } // for each bin

        } // if there are bin counts
        else
        {
            throw new InvalidImageException( "bin width=" + this.binWidth );
        }
    } // HistogramSeries constructor


    @Override
    public DataBounds getBounds()
    {
        double minY = 0.0D;
        // y starts at 0 so bars rise from the axis; maxX is the right edge of the last bar.
        double maxX = this.binEdges[ this.binEdges.length - 1 ] + this.binWidth;
        double maxY = Double.NEGATIVE_INFINITY;
        for ( int i = 0; i < this.binEdges.length; i++ )
        {
            if ( this.binCounts[ i ] > maxY )
            {
                maxY = this.binCounts[ i ];
            }
        }
        return new DataBounds( this.binEdges[ 0 ],
                               maxX,
                               minY,
                               maxY );
    } // getBounds()


    @Override
    public int getPointCount()
    {
        return this.binEdges.length;
    }


    public double getBinWidth()
    {
        return this.binWidth;
    }


    @Override
    public double[] getXValues()
    {
        // The internal arrays are returned, not copies, here and in getYValues.
        return this.binEdges;
    }


    @Override
    public double[] getYValues()
    {
        return this.binCounts;
    }


    @Override
    public Color getColor()
    {
        return this.color;
    }


    @Override
    public void setColor( final Color color )
    {
        this.color = color;
    }


    @Override
    public Stroke getStroke()
    {
        return this.stroke;
    }


    @Override
    public void setStroke( final Stroke stroke )
    {
        this.stroke = stroke;
    }


    @Override
    void paint( final Graphics2D g2,
                final Dimension dimension,
                final int topMargin, // top margin (pixels)
                final int leftMargin, // left margin (pixels)
                final int bottomMargin, // bottom margin (pixels)
                final int rightMargin, // right margin (pixels)
                final double minX, // minimum x-value over panel
                final double maxX, // maximum x-value over panel
                final double minY, // minimum y-value over panel
                final double maxY, // maximum y-value over panel
                final Color background )
    {
        int realHeight = dimension.height - topMargin - bottomMargin;
        int realWidth = dimension.width - leftMargin - rightMargin;
        double yScale = ( maxY - minY ) / realHeight;

        // yScale is counts per pixel and is 0 when maxY equals minY; nothing is drawn then, which
        // avoids dividing by zero below.
        if ( yScale != 0 )
        {
            final GraphicsDevice device = g2.getDeviceConfiguration().getDevice();
            if ( device != null && device.getType() == GraphicsDevice.TYPE_IMAGE_BUFFER )
            {
                // antialias the histogram when drawing to an image buffer
                g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING,
                                     RenderingHints.VALUE_ANTIALIAS_ON );
            }

            Shape clip = g2.getClip();
            // Clipped to the plot columns so bars never spill into the margins; the previous clip
            // is restored afterwards.
            g2.setClip( leftMargin, 0, realWidth, dimension.height );
            g2.setColor( PlotPanel.contrastColor( this.color, background ) );
            // Bars share the plot width equally whatever minX and maxX are; 300 pixels over 100
            // bins gives 3 pixels each.
            float rectWidth = (float)realWidth / this.binEdges.length;
            for ( int i = 0; i < this.binEdges.length; i++ )
            {
                double rectLeft = leftMargin + i * rectWidth;
                // Screen y grows downward, so rectBottom is the top edge of the bar and rectHeight
                // its height above the baseline.
                double rectBottom = topMargin + realHeight - ( this.binCounts[ i ] - minY ) / yScale;
                double rectHeight = topMargin + realHeight - rectBottom;
                g2.fill( new Rectangle2D.Double( rectLeft, rectBottom, rectWidth, rectHeight ) );
            }
            g2.setClip( clip );
        } // if the y range is non-zero
    }


    @Override
    Point2D.Double getPoint( double x )
    {
        int minIndex = 0;
        double minAbsDiff = Double.POSITIVE_INFINITY;
        // Shifting x by half a bin makes the nearest left edge that of the bin containing x: with
        // width 10, x = 14 gives h = 9 and the nearest edge is 10. Ties keep the lower bin.
        double h = x - this.binWidth / 2; // subtract half-bin off left-hand edge to make best fit
        for ( int i = 0; i < this.binEdges.length; i++ )
        {
            // we are looking for the closest (in x) value of series
            double point_x = this.binEdges[ i ];
            double absDiff = Math.abs( point_x - h );
            if ( absDiff < minAbsDiff )
            {
                minAbsDiff = absDiff;
                minIndex = i;
            }
        }

        return new Point2D.Double( this.binEdges[ minIndex ],
                                   this.binCounts[ minIndex ] );
    }


    @Override
    public void print( final PrintStream ps )
    {
        // Writes one edge-and-count row per bin, split by the preferred table separator, after an
        // optional "# label" header, and ends the block with a blank line.
        final TableSeparator tableSep = TableSeparator.getPreferred();
        final String sep = tableSep.separator;
        final String label = this.getLabel();
        if ( label != null )
        {
            ps.println( "# " + label );
        }
        for ( int i = 0; i < this.binEdges.length; i++ )
        {
            ps.println( this.formats[ 0 ].format( this.binEdges[ i ] ) + sep +
                        this.formats[ 1 ].format( this.binCounts[ i ] ) );
        }
        ps.println( "" );
    }


} // class HistogramSeries
