package com.velsavia.apps.jim;

import com.velsavia.image.ColourMapping;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.PixelDataType;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.UIScaling;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.JPanel;

/**
 * Shows a horizontal or vertical colour bar representing a colour map.
 */
class ColourBarPanel
        extends JPanel {
    /**
     * Bar length in unscaled pixels. It is scaled only at use, so one slot maps to about one pixel
     * at unit scaling.
     */
    private static final int LONG_SIZE = 256;  // the length of the colour bar
    private static final int SHORT_SIZE = 16;  // the width of the colour bar
    /**
     * Margin kept on every side before room is added for ticks and labels.
     */
    private static final int SCALED_MARGIN = UIScaling.scaleInt(1);
    private static final Color BLACK = Color.black;
    private static final Color WHITE = Color.white;
    private static final int DEFAULT_TICK_COUNT = 5;
    private static final int SCALED_TICK_LENGTH = UIScaling.scaleInt(2);

    ColourBarDialog dialog;
    ColourMapping mapping = null;
    boolean inverted = false;
    Double minValue = null, maxValue = null; // the range of values for the colour bar
    PixelDataType pixelDataType = null;
    ComplexMode complexMode = null;
    int topInset, leftInset, bottomInset, rightInset; // to allow room for ticks and numbers
    FontMetrics fontMetrics;
    int labelWidth, fontHeight; // dimensions for text labels

    /**
     * Constructor
     */
    public ColourBarPanel(ColourBarDialog dialog, ColourMapping mapping, boolean inverted) {
        this.dialog = dialog;
        this.mapping = mapping;
        this.inverted = inverted;
        this.setBackground(WHITE);
        this.setOpaque(true);
        this.fontMetrics = this.getFontMetrics(this.getFont());
        // Width of a sample exponent label, used as the widest label to reserve space for.
        this.labelWidth = this.fontMetrics.stringWidth("-0.00e-00"); // exponent label
        this.fontHeight = this.fontMetrics.getHeight();
    }

    public Dimension getPreferredSize() {
        Insets insets = this.calculateInsets(this.dialog.getOrientation());
        if (this.dialog.getOrientation() == 0) // HORIZONTAL
            return new Dimension(insets.left + UIScaling.scaleInt(LONG_SIZE) + insets.right,
                                 insets.top + UIScaling.scaleInt(SHORT_SIZE) + insets.bottom);
        else // VERTICAL
            return new Dimension(insets.left + UIScaling.scaleInt(SHORT_SIZE) + insets.right,
                                 insets.top + UIScaling.scaleInt(LONG_SIZE) + insets.bottom);
    }

    /**
     * Also stores the four insets in fields; paintComponent later reads bottomInset directly.
     * Horizontal: half a label on each side, so the end labels centred on the end ticks fit. The
     * bottom holds the tick, a 1-pixel gap and one text line. Vertical: half a font height at top
     * and bottom, with the tick, gap and label on the right.
     */
    Insets calculateInsets(int orientation) {
        this.topInset = SCALED_MARGIN;
        this.leftInset = SCALED_MARGIN;
        this.bottomInset = SCALED_MARGIN;
        this.rightInset = SCALED_MARGIN;

        if (this.dialog.getOrientation() == 0) { // HORIZONTAL
            this.leftInset += this.labelWidth / 2;
            this.bottomInset += SCALED_TICK_LENGTH + 1 + this.fontHeight;
            this.rightInset = this.leftInset;
        } else {
            this.topInset += this.fontHeight / 2 + 1;
            this.rightInset = SCALED_TICK_LENGTH + 1 + this.labelWidth;
            this.bottomInset = this.topInset;
        }

        return new Insets(this.topInset, this.leftInset, this.bottomInset, this.rightInset);
    }

    /**
     * Sizes the bar alone without insets; pack then lays the dialog out again from
     * getPreferredSize.
     */
    public void resizeForOrientation(int orientation) {
        if (orientation == 0) // HORIZONTAL
            this.setSize(UIScaling.scaleInt(LONG_SIZE), UIScaling.scaleInt(SHORT_SIZE));
        else
            this.setSize(UIScaling.scaleInt(SHORT_SIZE), UIScaling.scaleInt(LONG_SIZE));

        this.dialog.pack();
    }

    /**
     * Clears the range of values to be represented in the colour bar.
     */
    public synchronized void clearRange() {
        this.minValue = null;
        this.maxValue = null;
    }

    /**
     * Sets the range of values to be represented in the colour bar.
     *
     * @param min          the mininimum data value.
     * @param max          the maximum data value.
     * @param pixelDataType the data type of the image.
     * @param complexMode  the complex mode
     */
    public synchronized void setRange(double min, double max, PixelDataType pixelDataType, ComplexMode complexMode) {
        this.minValue = min;
        this.maxValue = max;
        this.pixelDataType = pixelDataType;
        this.complexMode = complexMode;
    }

    /**
     * Sets the colour mapping to be represented in the colour bar.
     *
     * @param mapping  the colour mapping to show in the colour bar.
     * @param inverted true if the colour mapping is inverted.
     */
    public synchronized void setMapping(ColourMapping mapping, boolean inverted) {
        this.mapping = mapping;
        this.inverted = inverted;
    }

    /**
     * Paints the component.
     */
    public void paintComponent(Graphics g) {
        super.paintComponent(g);

        Graphics2D g2D = (Graphics2D) g;
        g2D.setStroke(UIScaling.SCALED_BASIC_STROKE);

        if (this.mapping != null) {
            Insets insets = this.calculateInsets(this.dialog.getOrientation());
            Dimension size = this.getSize();
            int nSlots = this.mapping.getNSlots();
            int length = size.width - insets.left - insets.right;
            int width = size.height - insets.top - insets.bottom;
            if (this.dialog.getOrientation() == 0) { // HORIZONTAL
                for (int x = insets.left; x < insets.left + length; x++) {
                    // Maps the pixel offset to a slot. For example, with length 512 and 256 slots,
                    // each slot covers two pixel columns.
                    short slot = (short) ((float) (x - insets.left) / (float) length * (float) nSlots);
                    // Inverting reverses the slot order, e.g. slot 0 becomes nSlots - 1.
                    if (this.inverted)
                        slot = (short) (nSlots - slot - 1);
                    g2D.setColor(this.mapping.getColour(slot));
                    g2D.drawLine(x, insets.top, x, insets.top + width);
                }
                g2D.setColor(BLACK);
                // Black edge along the side where the ticks are drawn.
                g2D.drawLine(insets.left, insets.top + width, insets.left + length - 1, insets.top + width);
            } else { // VERTICAL
                for (int y = insets.top; y < insets.top + width; y++) {
                    // Counts up from the bottom edge, so the highest slots are drawn at the top.
                    short slot = (short) ((float) (insets.top + width - 1 - y) / (float) width * (float) nSlots);
                    if (this.inverted)
                        slot = (short) (nSlots - slot - 1);
                    g2D.setColor(this.mapping.getColour(slot));
                    g2D.drawLine(insets.left, y, insets.left + length, y);
                }
                g2D.setColor(BLACK);
                g2D.drawLine(insets.left + length, insets.top, insets.left + length, insets.top + width - 1);
            }
            // Ticks and labels are drawn only after setRange; clearRange turns them off.
            if (this.minValue != null && this.maxValue != null) {
                int tickCount = DEFAULT_TICK_COUNT;
                double diff = this.maxValue - this.minValue;
                // For an integer range shorter than 5 there is one tick per integer value. For
                // example, a difference of 2 gives 3 ticks; a difference of 0 gives 1.
                if (Math.round(diff) == diff) { // data is integer
                    if (Math.abs(diff) < 5.0)
                        tickCount = (int) Math.abs(diff) + 1;
                    if (tickCount < 1)
                        tickCount = 1;
                } else { // data is non-integer
                    tickCount = DEFAULT_TICK_COUNT;
                }
                float spacing; // pixel spacing between ticks
                if (tickCount > 1) {
                    if (this.dialog.getOrientation() == 0) // HORIZONTAL
                        spacing = ((float) length - 1.0F) / ((float) tickCount - 1.0F);
                    else // VERTICAL
                        spacing = ((float) width - 1.0F) / ((float) tickCount - 1.0F);
                } else {
                    // With a single tick the spacing is huge, so the fit checks below never change
                    // the count.
                    spacing = Float.MAX_VALUE;
                }
                // The label fit is estimated from the integer part of the maximum.
                String maxValueLabel = Integer.toString(this.maxValue.intValue());
                int maxValueLabelWidth = this.fontMetrics.stringWidth(maxValueLabel);
                if (this.dialog.getOrientation() == 0) { // HORIZONTAL
                    // Widens the spacing to about one label width and recounts the ticks. For
                    // example, a length of 256 and a label width of 41 give spacing 40 and
                    // floor(255 / 40) + 1 = 7 ticks, then spacing 42.5 so the ticks span the bar.
                    if (maxValueLabelWidth - 1 >= spacing) { // make sure the labels will fit
                        spacing = (float)(maxValueLabelWidth - 1);
                        tickCount = (int) Math.floor((length - 1) / spacing) + 1;
                        if (tickCount > 1)
                            spacing = ((float) length - 1.0F) / ((float) tickCount - 1.0F);
                    }
                } else { // VERTICAL
                    // Vertical labels are stacked, so they need about one font height each.
                    if (this.fontHeight >= spacing) { // make sure the labels will fit
                        spacing = (float)(this.fontHeight - 1);
                        tickCount = (int) Math.floor((width - 1) / spacing) + 1;
                        if (tickCount > 1)
                            spacing = ((float) width - 1.0F) / ((float) tickCount - 1.0F);
                    }
                }
                if (tickCount > 0) {
                    float valueSpacing;
                    // Splits the value range across tickCount - 1 intervals. For example, 0 to 100
                    // with 5 ticks gives steps of 25.
                    if (tickCount > 1)
                        valueSpacing = (float) (this.maxValue - this.minValue) / (float) (tickCount - 1);
                    else // only one tick
                        valueSpacing = Float.MAX_VALUE;
                    float pos, value;
                    //  draw the zeroth tick at the left end (horizontal) or top end (vertical)
                    if (this.dialog.getOrientation() == 0) { // HORIZONTAL
                        pos = (float) insets.left;
                        value = this.minValue.floatValue();
                    } else { // VERTICAL
                        pos = (float) insets.top;
                        value = this.maxValue.floatValue();
                    }
                    for (int tick = 0; tick < tickCount; tick++) {
                        // Positions are accumulated as floats and rounded only for drawing, so
                        // rounding errors do not build up.
                        int roundedInt = Math.round(pos); // round tick position to an integer
                        // draw the tick line
                        if (this.dialog.getOrientation() == 0) // HORIZONTAL
                            g2D.drawLine(roundedInt, size.height - insets.bottom, roundedInt, size.height - insets.bottom + SCALED_TICK_LENGTH);
                        else // VERTICAL
                            g2D.drawLine(size.width - insets.right, roundedInt, size.width - insets.right + SCALED_TICK_LENGTH, roundedInt);
                        // draw the label
                        float labelX, labelY;
                        if (this.dialog.getOrientation() == 0) { // HORIZONTAL
                            // Centres the label on its tick.
                            labelX = roundedInt - this.fontMetrics.stringWidth(LocaleIndependentFormats.getCompactPixelValueString(value, this.pixelDataType, this.complexMode, true)) / 2;
                            // Uses the bottomInset field set by calculateInsets earlier in this
                            // paint.
                            labelY = size.height - this.bottomInset + SCALED_TICK_LENGTH + 1 + this.fontMetrics.getAscent();
                        } else { // VERTICAL
                            labelX = insets.left + length + SCALED_TICK_LENGTH + 1;
                            // Half the font height puts the text roughly centred on the tick line.
                            labelY = roundedInt + this.fontHeight / 2 - 1;
                        }
                        g2D.drawString(LocaleIndependentFormats.getCompactPixelValueString(value, this.pixelDataType, this.complexMode, true), labelX, labelY);
                        pos += spacing;
                        if (this.dialog.getOrientation() == 0) // HORIZONTAL
                            value += valueSpacing;
                        else // VERTICAL
                            value -= valueSpacing;
                    }
                }
            }
        }
    }

}
