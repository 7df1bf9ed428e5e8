package com.velsavia.apps.jim;

import com.velsavia.graph.AxisRanges;
import com.velsavia.graph.GraphDialog;
import com.velsavia.graph.ReadoutType;
import com.velsavia.graph.DataSet;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.PixelDataType;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.LocaleIndependentFormats;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.geom.Point2D;

/**
 * A class for plotting the line intensity profiles from a ROI drawn on an image.
 */
final class ROILineProfileDialog extends GraphDialog {
    static private final String rLabel = "r";
    static private final String intensityLabel = "Intensity";

    /**
     * Sole constructor.
     *
     * @param owner the component relative to which this dialog is positioned.
     */
    public ROILineProfileDialog(final ROIToolkitDialog owner) {
        super("ROI Line Intensity Profile (" + owner.frame.getImageName() + ")", owner, true);
        this.setupGraph(owner);
    } // end of constructor

    /**
     * Set up graphs etc.
     */
    private void setupGraph(final Component owner) {
        this.graphPanel.setXAxisLabel(rLabel);
        this.graphPanel.setYAxisLabel(intensityLabel);
        this.setReadout(ReadoutType.XY, rLabel + "=", intensityLabel + "=", (String) null, (String) null);
        this.setDoneButtonToolTipText("Finish with profile");

        // Packing first gives this dialog its real size before it is placed and kept on screen.
        this.pack();
        this.positionBelow(owner);
    } // end of setupGraph() method

    /**
     * Make sure this component is visible below a specified component.
     *
     * @param otherComponent a specified component.
     */
    public void positionBelow(Component otherComponent) {
        Point location = otherComponent.getLocation();
        Dimension size = otherComponent.getSize();
        // The dialog is left-aligned with the other component and sits just under its bottom edge.
        // For example, an owner at (100, 50) with height 200 puts this dialog at (100, 250).
        this.setLocation((int) location.getX(),
                (int) (location.getY() + size.getHeight()));
        FrameUtils.makeFullyVisible(this);
    } // end of positionBelow() method


    /**
     * Plot a line intensity profile from a ROI.
     *
     * @param min         the minimum value for the vertical axis.
     * @param max         the maximum value for the vertical axis.
     * @param profile     the intensity profile points to plot.
     * @param pixelType   the type of pixels in the profile.
     * @param complexMode the complex mode of the pixels in the profile.
     */
    public void plotProfile(final double min,
                            final double max,
                            final Point2D[] profile,
                            final PixelDataType pixelType,
                            final ComplexMode complexMode) {
        // A null profile clears the graph instead of plotting anything.
        if (profile != null) {
            // The points are narrowed to float because the data set takes float arrays.
            float[] fx = new float[profile.length];
            float[] fy = new float[profile.length];
            int i = 0;
            for (Point2D point : profile) {
                fx[i] = (float) point.getX();
                fy[i] = (float) point.getY();
                i++;
            } // for each profile point
            DataSet dataSet = new DataSet(fx,
                    fy,
                    LocaleIndependentFormats.FOUR_DP_FORMAT,
                    LocaleIndependentFormats.SIX_DP_FORMAT);
            dataSet.setDrawLines(true);
            dataSet.setDrawSymbols(false);
            this.graphPanel.addDataSet(dataSet, pixelType, complexMode);
            // The x axis runs from the first point's r to the last point's r, so the profile must
            // hold at least one point and be ordered by r. The vertical range comes from the
            // caller, not from the data.
            this.graphPanel.setAxisRanges(new AxisRanges(fx[0],
                    fx[fx.length - 1],
                    min,
                    max));
        } else {
            this.removeAllDataSets();
        }
    } // end of plotProfile() method


    /**
     * Show or hide this dialog. When hidden, all plotted data sets are removed.
     *
     * @param state <code>true</code> to show the dialog, <code>false</code> to hide it.
     */
    @Override
    public void setVisible(final boolean state) {
        // Removing the data on hide means a reopened dialog never shows a stale profile.
        if (!state) {
            this.removeAllDataSets();
        }
        super.setVisible(state);
    } // end of setVisible() method

} // end of ROILineProfileDialog class
