package com.velsavia.dynamic;

import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.UIScaling;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

/**
 * A Correlate$GraphPanel is a JPanel which plots a Correlate.
 */
class Correlate$GraphPanel extends JPanel {

    /**
     * Preferred plot size in pixels, before UI scaling.
     */
    private static final int DESIGN_WIDTH = 256;
    private static final int DESIGN_HEIGHT = 20;

    private Correlate correlate;
    private Integer nTimes;
    private Float dt;
    private GLMCorrelates$TUnits tUnits;

    /**
     * Constructs a correlate graph panel with given Correlate.
     */
    Correlate$GraphPanel(final Correlate correlate,
                         final Integer nTimes,
                         final Float dt,
                         final GLMCorrelates$TUnits tUnits) {
        super();
        this.setCorrelate(correlate, nTimes, dt, tUnits);
        this.setToolTipText("<html>Shows a plot of the function to be fitted to the time-series<br>" +
                "&mdash; one column of the design matrix.");
    }

    void setCorrelate(final Correlate correlate,
                      final Integer nTimes,
                      final Float dt,
                      final GLMCorrelates$TUnits tUnits) {
        this.correlate = correlate;
        this.setTiming(nTimes, dt, tUnits);
    }

    void setTiming(final Integer nTimes,
                   final Float dt,
                   final GLMCorrelates$TUnits tUnits) {
        this.nTimes = nTimes;
        this.dt = dt;
        this.tUnits = tUnits;
        // Any change to correlate or timing goes through here, so the plot is always redrawn.
        this.repaint(); // force a redraw of the image

    }

    /**
     * Paints the panel, plotting the correlate design as a line, or a message if it cannot be plotted.
     */
    @Override
    protected void paintComponent(final Graphics graphics) {
        super.paintComponent(graphics);
        final Dimension size = this.getSize();
        // y of the minimum design value, 2 pixels above the bottom edge.
        final int ascent = size.height - 2;
        Graphics2D g2d = (Graphics2D) graphics; // cast the graphics object
        g2d.setStroke(UIScaling.SCALED_BASIC_STROKE); // set the basic stroke
        g2d.setColor(Color.BLACK);

        // ensure our message will fit
        Font f = g2d.getFont();
        int fontSize = f.getSize();
        FontMetrics fontMetrics = g2d.getFontMetrics();
        int messageWidth = fontMetrics.stringWidth("Phases for correlate not set - click the Edit button");
        // Shrinks the font one point at a time until the unset message fits with 2 pixels of
        // margin each side and one line of text fits the panel height, or the size reaches one point.
        while (fontSize > 1 && (messageWidth > (this.getWidth() - 4) ||
                fontMetrics.getHeight() > size.height)) { // in case the string is too wide to fit
            fontSize--;
            f = new Font(f.getName(), f.getStyle(), fontSize);
            g2d.setFont(f);
            fontMetrics = g2d.getFontMetrics();
            messageWidth = fontMetrics.stringWidth("Phases for correlate not set - click the Edit button");
        } // while
        // Centres the text vertically. For example, height 20 and ascent 12 give (20 + 12 - 2) / 2
        // = 15.
        final int baseline = (size.height + fontMetrics.getAscent() - 2) / 2; // the baseline of the string

        if (this.correlate != null) {
            try {
                // No function parameter is given, so the plot shows the design without one.
                float[] desn = this.correlate.getDesign(this.nTimes, this.dt, this.tUnits, null);
                float max = desn[0];
                float min = desn[0];
                for (float val : desn) {
                    if (val > max) max = val;
                    if (val < min) min = val;
                } // for

                int lastX = 0;
                int lastY = 0;
                for (int i = 0; i < desn.length; i++) {
                    // x runs from 0 to just under the width. For example, 128 points on a
                    // 256-pixel panel are spaced 2 pixels apart.
                    int x = Math.round(((float) i / (float) desn.length) * size.width);
                    // Maps min to ascent and max to ascent - (height - 4). For a height of 20 that
                    // is y = 18 for min and y = 2 for max.
                    int y = ascent - Math.round(((desn[i] - min) / (max - min)) * (size.height - 4));
                    // Each segment joins a point to the one before it, so the first point only
                    // sets the start.
                    if (i != 0)
                        g2d.drawLine(lastX, lastY, x, y);
                    lastX = x;
                    lastY = y;
                }
            } catch (InvalidArgumentException ia) {
                // Overlapping phases or a missing time-point count are shown as text in place of
                // the plot.
                g2d.drawString("Cannot plot correlate: " + ia.getMessage(), 4, baseline);
            }
        } else {
            g2d.drawString("Phases for correlate not set - click the Edit button", 4, baseline);
        } // else

    } // paintComponent()

    /**
     * Gets the preferred size of this <code>Correlate$GraphPanel</code>.
     *
     * @return a scaled <code>Dimension(256, 20)</code>
     */
    @Override
    public Dimension getPreferredSize() {

        return UIScaling.scaleDimension(new Dimension(DESIGN_WIDTH, DESIGN_HEIGHT));

    } // getPreferredSize()

} // Correlate$GraphPanel
