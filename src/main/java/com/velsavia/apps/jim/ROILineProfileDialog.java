package com.velsavia.apps.jim;

import com.velsavia.graph.DataBounds;
import com.velsavia.graph.GraphWindow;
import com.velsavia.graph.GridMode;
import com.velsavia.graph.LineSeries;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.PixelDataType;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.LocaleIndependentFormats;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.geom.Point2D;

/**
 * A class to display a line intensity profile from an ROI.
 */
final class ROILineProfileDialog extends GraphWindow
{

    private static final String DISTANCE_LABEL = "r";
    private static final String INTENSITY_LABEL = "Intensity";

    /**
     * Constructor.
     */
    public ROILineProfileDialog(final ROIToolkitDialog frame)
    {
        super("ROI Line Intensity Profile (" + frame.mainDisplayFrame.getLabel() + ")", frame, true);

        this.setUp(frame);
    } // constructor

    /**
     * The axis labels and the readout prefixes come from the same constants, so the readout shows
     * "r=" and "Intensity=".
     */
    private void setUp(final Component parent)
    {
        this.graphPanel.setXLabel(DISTANCE_LABEL);
        this.graphPanel.setYLabel(INTENSITY_LABEL);
        this.setReadout(GridMode.XY, DISTANCE_LABEL + "=", INTENSITY_LABEL + "=", null, null);
        this.setDoneButtonToolTipText("Finish with profile");
        this.pack();
        this.positionBelow(parent);
    } // setUp()

    /**
     * Position this JDialog just below the parent Component.
     * <p>
     * @param parent the parent Component.
     */
    public void positionBelow(final Component parent)
    {
        Point parentPoint = parent.getLocation();
        Dimension parentSize = parent.getSize();
        // The left edges are aligned and this window's top sits at the parent's bottom edge. For
        // example, a parent at (50,40) that is 300 high places this window at (50,340). The
        // position is then adjusted so the window lies wholly on screen.
        this.setLocation((int)parentPoint.getX(), (int)(parentPoint.getY() + parentSize.getHeight()));
        FrameUtils.makeFullyVisible(this);
    } // positionBelow()

    /**
     * Adds a line profile to the current list of profiles to be displayed.
     * <p>
     * @param minIntensity the minimum intensity for any profile.
     * @param maxIntensity the maximum intensity for any profile.
     * @param profile      the line intensity profile.
     * @param dataType     the pixel data type of the image.
     * @param complexMode  the complex mode of the image.
     */
    public void plotProfile(final double minIntensity,
                            final double maxIntensity,
                            final Point2D[] profile,
                            final PixelDataType dataType,
                            final ComplexMode complexMode)
    {
        // A null profile clears the graph instead of adding a line.
        if (profile != null)
        {
            float[] x = new float[profile.length];
            float[] y = new float[profile.length];
            int i = 0;
            for (Point2D point : profile)
            {
                x[i] = (float)point.getX();
                y[i] = (float)point.getY();
                i++;
            }

            LineSeries lineSeries = new LineSeries(x, y, LocaleIndependentFormats.FOUR_DP_FORMAT, LocaleIndependentFormats.SIX_DP_FORMAT);
            lineSeries.setDrawLines(true);
            lineSeries.setDrawSymbols(false); // we just want a line
            // Data sets accumulate across calls until the graph is cleared or the dialog is
            // hidden.
            this.graphPanel.addSeries(lineSeries, dataType, complexMode);

            // The x range spans the first to the last sample's distance. The y range uses the
            // caller's shared minimum and maximum, so every profile is drawn on the same intensity
            // scale.
            this.graphPanel.setFixedRange(new DataBounds(x[0], x[x.length - 1], minIntensity, maxIntensity));
        }
        else // plot nothing
        {
            this.removeAllDataSets();
        }

    } // plotProfile()


    /**
     * Shows or hides this Component.
     * Removes all data when the dialog is hidden.
     *
     * @param b true, to show the Component; false to hide it.
     */
    @Override
    public void setVisible(final boolean b)
    {
        // remove any old profiles from the graph
        if (!b)
        {
            // The graph is cleared before hiding, so a reopened dialog starts without earlier
            // profiles.
            this.removeAllDataSets();
        }
        super.setVisible(b);
    } // setVisible()

} // ROILineProfileDialog
