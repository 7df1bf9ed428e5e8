/*
 * Builds one row showing a series in the tree. The constructor does all the work in one pass: it
 * colours the background from the series state, formats the series date and time, makes a
 * fixed-size label for each field, picks a tooltip from whether the series is remote, local or
 * neither, and then lays the cells out left to right in a single GridBagLayout row. The
 * formatters, the series icon and the icon's height are static and shared by every row. Every
 * label takes that height so the text lines up with the icon. The panel has no method to update
 * the row after it is built, so a change in selection or expansion state needs a new panel.
 */
package com.velsavia.apps.convert;

import com.velsavia.dicom.Modality;
import com.velsavia.dicomdir.SeriesInfo;
import com.velsavia.util.FixedSizeLabel;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.SVG;
import com.velsavia.util.UIScaling;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.text.DateFormat;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * A panel to list a series in the tree, the constituent images of which are themselves listed as nodes.
 */
class SeriesRowPanel extends JPanel
{
    /**
     * Renderer used to get some colours.
     */
    static final DefaultTreeCellRenderer treeCellRenderer = new DefaultTreeCellRenderer();

    /**
     * The time format to display.
     */
    static final DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);

    /**
     * The icon for a series.
     */
    private static final Icon seriesIcon = SVG.getIcon(SeriesRowPanel.class, "svg/Series.svg", 20, 20);

    /**
     * Height of all the labels in the series row.
     */
    private static final int iconHeight = seriesIcon.getIconHeight();

    /**
     * Create an SeriesRowPanel for display in the tree view.
     *
     * @param seriesInfo SeriesInfo object specifying the series to be represented.
     * @param isSelected whether the row is selected.
     * @param isExpanded whether the series is expanded in the tree.
     */
    SeriesRowPanel(final SeriesInfo seriesInfo,
                   final boolean isSelected,
                   final boolean isExpanded)
    {
        // A dummy series shows red even when it is selected, because this test comes before the
        // selection test. Otherwise a selected row uses the default tree renderer's selection
        // colour, so it matches how the tree highlights other selected nodes.
        if (seriesInfo.isDummy()) // if it is a dummy series
            this.setBackground(Color.RED);
        else if (isSelected)
            this.setBackground(treeCellRenderer.getBackgroundSelectionColor());
        else
            this.setBackground(Color.white);

        // Each cell added below goes into row 0 of this layout, so the whole series fits on one
        // line.
        this.setLayout(new GridBagLayout());

        // "Unknown" stays when the series has no date and time, so the date and time labels are
        // never built from a null string.
        String dateString = "Unknown";
        // The shared static formatter is cloned before each use. The row formats on its own copy,
        // and the shared instance's mutable calendar is never touched.
        if (seriesInfo.getSeriesDateTime() != null)
            dateString = ((DateFormat) PatientDetailsPanel.shortDateFormat.clone()).format(seriesInfo.getSeriesDateTime());
        // Date and time come from the same value and are checked the same way, so either both
        // labels show real values or both show "Unknown".
        String timeString = "Unknown";
        if (seriesInfo.getSeriesDateTime() != null)
            timeString = ((DateFormat) timeFormat.clone()).format(seriesInfo.getSeriesDateTime());

        // A null modality becomes "??" below, so the modality label always has text.
        final Modality modality = seriesInfo.getModality();
        // The series number is converted with Integer.toString, so it always shows as a number in
        // a 35-unit wide cell scaled by UIScaling.
        final FixedSizeLabel seriesNumber = new FixedSizeLabel(Integer.toString(seriesInfo.getSeriesNumber()),
                                                               UIScaling.scaleInt(35),
                                                               iconHeight,
                                                               Color.black);
        // Each label has a fixed width, so the columns line up from one series row to the next
        // whatever the text length.
        final FixedSizeLabel modLabel = new FixedSizeLabel((modality == null ? "??" : modality.toString()),
                                                           UIScaling.scaleInt(40),
                                                           iconHeight,
                                                           Color.black);

        // The description gets the widest cell, 200 scaled units, because it is usually the
        // longest field.
        final FixedSizeLabel descriptionLabel = new FixedSizeLabel(seriesInfo.getSeriesDescription(),
                                                                   UIScaling.scaleInt(200),
                                                                   iconHeight,
                                                                   Color.black);

        // The word is made singular only for exactly one image. A count of 1 gives "1 image",
        // while 0 gives "0 images" and 5 gives "5 images".
        String imagesString;
        if (seriesInfo.getImageCount() == 1)
            imagesString = " image";
        else
            imagesString = " images";

        // The count is joined to the word here, and the suffix already holds the leading space.
        final FixedSizeLabel imagesLabel = new FixedSizeLabel(seriesInfo.getImageCount() + imagesString,
                                                              UIScaling.scaleInt(80),
                                                              iconHeight,
                                                              Color.black);

        // The date cell has no caption label in front of it, while the time cell gets "Time:"
        // further down.
        final FixedSizeLabel dateFSLabel = new FixedSizeLabel(dateString,
                                                              UIScaling.scaleInt(80),
                                                              iconHeight,
                                                              Color.black);

        // The time uses the MEDIUM time style from the static timeFormat, so the locale decides
        // whether seconds are shown.
        final FixedSizeLabel timeFSLabel = new FixedSizeLabel(timeString,
                                                              UIScaling.scaleInt(80),
                                                              iconHeight,
                                                              Color.black);

        // The description is read again here for the tooltip text. It is the same value that the
        // description label shows.
        String description = seriesInfo.getSeriesDescription(); // series description

        // The remote test runs first, so a series that reports both remote and local gets the
        // retrieve tooltip.
        if (seriesInfo.isRemote())
        {
            // When the description is null, the tooltip leaves out the series name and does not
            // print a null.
            if (description != null)
                this.setToolTipText("Double-click to retrieve series " + description);
            else
                this.setToolTipText("Double-click to retrieve series");
        }
        else if (seriesInfo.isLocal()) // local series, show the images ...
        {
            // The tooltip describes what a double-click will do next, so it depends on whether the
            // series is currently expanded.
            if (isExpanded)
                this.setToolTipText("Double-click to hide the images in series " + description);
            else
                this.setToolTipText("Double-click to expand this series");

        }
        else // otherwise just name the series
            this.setToolTipText("Series " + description);

        // The icon is pinned to column 0. Every later cell uses a RELATIVE column and is placed to
        // the right of the previous one, so the order of these calls sets the column order.
        GridBagConstrainer.constrain(this,
                                     new JLabel(seriesIcon),
                                     0,
                                     0,
                                     1,
                                     1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0,
                                     0.0,
                                     0,
                                     0,
                                     0,
                                     2);
        // This blue caption comes straight after the icon. Captions are blue and values black, so
        // the two are easy to tell apart.
        GridBagConstrainer.constrain(this,
                                     new FixedSizeLabel("Series:",
                                                        UIScaling.scaleInt(50),
                                                        iconHeight,
                                                        Color.blue),
                                     GridBagConstraints.RELATIVE,
                                     0,
                                     1,
                                     1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0,
                                     0.0,
                                     0,
                                     0,
                                     0,
                                     2);
        // All cells use NONE fill, WEST anchor and zero weights, so none of them grows and the row
        // keeps the sum of its fixed widths.
        GridBagConstrainer.constrain(this,
                                     seriesNumber,
                                     GridBagConstraints.RELATIVE,
                                     0,
                                     1,
                                     1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0,
                                     0.0,
                                     0,
                                     0,
                                     0,
                                     2);
        // The modality cell goes straight after the series number.
        GridBagConstrainer.constrain(this,
                                     modLabel,
                                     GridBagConstraints.RELATIVE,
                                     0,
                                     1,
                                     1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0,
                                     0.0,
                                     0,
                                     0,
                                     0,
                                     2);
        // The image count is placed before the description, which is not the order in which the
        // labels were created.
        GridBagConstrainer.constrain(this,
                                     imagesLabel,
                                     GridBagConstraints.RELATIVE,
                                     0,
                                     1,
                                     1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0,
                                     0.0,
                                     0,
                                     0,
                                     0,
                                     2);
        // The description comes after the image count and before the date.
        GridBagConstrainer.constrain(this,
                                     descriptionLabel,
                                     GridBagConstraints.RELATIVE,
                                     0,
                                     1,
                                     1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0,
                                     0.0,
                                     0,
                                     0,
                                     0,
                                     2);
        // The date cell is added here, after the description and before the "Time:" caption.
        GridBagConstrainer.constrain(this,
                                     dateFSLabel,
                                     GridBagConstraints.RELATIVE,
                                     0,
                                     1,
                                     1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0,
                                     0.0,
                                     0,
                                     0,
                                     0,
                                     2);
        // The "Time:" caption is 40 scaled units wide, 10 less than the "Series:" caption.
        GridBagConstrainer.constrain(this,
                                     new FixedSizeLabel("Time:",
                                                        UIScaling.scaleInt(40),
                                                        iconHeight,
                                                        Color.blue),
                                     GridBagConstraints.RELATIVE,
                                     0,
                                     1,
                                     1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0,
                                     0.0,
                                     0,
                                     0,
                                     0,
                                     2);
        // The time cell is the last cell in the row.
        GridBagConstrainer.constrain(this,
                                     timeFSLabel,
                                     GridBagConstraints.RELATIVE,
                                     0,
                                     1,
                                     1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0,
                                     0.0,
                                     0,
                                     0,
                                     0,
                                     2);

    } // constructor

} // class SeriesRowPanel
