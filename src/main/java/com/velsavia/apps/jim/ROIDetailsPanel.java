/*
 * Shows the description, annotation, colour, slice and statistics of the ROIs selected in a
 * ROIToolkitDialog, and holds the choices of which statistics to write and which to sort by. The
 * constructor restores those choices from user preferences, hands each Write box to a
 * PreferencesActionListener, shares one SortByButtonActionListener among the sort buttons, and
 * lays out the rows. Each setROIStats call copies the selection into roiList, which the two
 * annotation listeners read when the user types or picks an annotation. updateColumnVisibility
 * shows or hides the median, perimeter and Feret rows, and the isWrite getters for those rows
 * return false while they are hidden.
 */
package com.velsavia.apps.jim;

import com.velsavia.image.ComplexMode;
import com.velsavia.image.PixelDataType;
import com.velsavia.multisliceimage.roi.Feret;
import com.velsavia.multisliceimage.roi.LinearROI;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.multisliceimage.roi.ROIStats;
import com.velsavia.multisliceimage.roi.StatsType;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.LocaleIndependentFormats;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * A JPanel to control ROI details.
 */
class ROIDetailsPanel
        extends JPanel
{
    /**
     * Keys under the preferences node opened in the constructor. Each WRITE key is paired with one
     * Write check box there, both to read its stored state and to build that box's
     * PreferencesActionListener.
     */
    private static final String WRITE_ANNOTATION_KEY = "writeAnnotation";
    private static final String WRITE_COLOUR_KEY = "writeColour";
    private static final String WRITE_SLICE_KEY = "writeSlice";
    private static final String WRITE_AREA_KEY = "writeArea";
    private static final String WRITE_MEAN_KEY = "writeMean";
    private static final String WRITE_STDDEV_KEY = "writeStddev";
    private static final String WRITE_MIN_KEY = "writeMin";
    private static final String WRITE_MAX_KEY = "writeMax";
    private static final String WRITE_LENGTH_KEY = "writeLength";
    private static final String WRITE_MEDIAN_KEY = "writeMedian";
    private static final String WRITE_PERIMETER_KEY = "writePerimeter";
    private static final String WRITE_MIN_FERET_KEY = "writeMinFeret";
    private static final String WRITE_MAX_FERET_KEY = "writeMaxFeret";

    /**
     * Key for the stored sort choice. Its value is compared case-insensitively with the SORT_
     * names below, so a stored "Mean" still selects the mean button.
     */
    private static final String SORT_BY_KEY = "sortBy";
    /**
     * Fallbacks used by getBoolean when a key is absent. The constructor overwrites the selection
     * given in each box's field declaration with the stored or default value, so these constants
     * decide the starting state, not the declarations. For example, writeMedianBox is declared
     * selected but starts cleared when nothing is stored, because DEFAULT_WRITE_MEDIAN is false.
     */
    private static final boolean DEFAULT_WRITE_ANNOTATION = false;
    private static final boolean DEFAULT_WRITE_COLOUR = false;
    private static final boolean DEFAULT_WRITE_SLICE = true;
    private static final boolean DEFAULT_WRITE_AREA = false;
    private static final boolean DEFAULT_WRITE_MEAN = true;
    private static final boolean DEFAULT_WRITE_STDDEV = false;
    private static final boolean DEFAULT_WRITE_MIN = false;
    private static final boolean DEFAULT_WRITE_MAX = false;
    private static final boolean DEFAULT_WRITE_LENGTH = false;
    private static final boolean DEFAULT_WRITE_MEDIAN = false;
    private static final boolean DEFAULT_WRITE_PERIMETER = false;
    private static final boolean DEFAULT_WRITE_MIN_FERET = false;
    private static final boolean DEFAULT_WRITE_MAX_FERET = false;
    /**
     * Names a stored sortBy value may take. SORT_COLOUR has no matching button and no branch in
     * the constructor, so a stored "colour" falls through to the slice default.
     */
    private static final String SORT_ANNOTATION = "annotation";
    private static final String SORT_COLOUR = "colour";
    private static final String SORT_SLICE = "slice";
    private static final String SORT_AREA = "area";
    private static final String SORT_MEAN = "mean";
    private static final String SORT_MEDIAN = "median";

    /**
     * Default passed to prefs.get for the sort key. It equals SORT_SLICE, so a missing preference
     * takes the slice branch.
     */
    private static final String SORT_SLICE_ALT = "slice";

    /**
     * Tolerance within which the pixel aspect ratio is treated as 1.0.
     */
    private static final double PERIMETER_TOLERANCE = 0.001;

    /**
     * Action commands set on the five sort buttons; they travel in each ActionEvent to the shared
     * SortByButtonActionListener. getStatsType reads button selection instead of these strings,
     * and they differ from the shorter SORT_ names stored in preferences.
     */
    private static final String ANNOTATION_TYPE_NAME = "annotation";
    private static final String SLICE_NUMBER_COMMAND = "slice number";
    private static final String ROI_AREA_COMMAND = "ROI area";
    private static final String ROI_MEAN_COMMAND = "ROI mean intensity";
    private static final String ROI_MEDIAN_COMMAND = "ROI median intensity";

    /**
     * Shows the selected ROI's description, "Group" for a group, or nothing when neither applies.
     */
    private final JLabel descriptionLabel = new JLabel("");
    /**
     * Package-private, like annotationField, so the annotation listeners can read and set them.
     * The combo's entries come from setAnnotationSet, which hides the combo when the set is null
     * or empty.
     */
    final JComboBox<String> annotationCombo = new JComboBox<>();
    /**
     * Eight columns wide. The caret listener trims its text before comparing it with, or storing
     * it as, an annotation.
     */
    final JTextField annotationField = new JTextField("", 8);
    final JCheckBox writeAnnotationBox = new JCheckBox("Write", false);
    final JRadioButton sortAnnotationButton = new JRadioButton();
    /**
     * Built with this panel as argument. Its selected index is set from the ROI's user colour in
     * setROIStats and read back by getColourIndex.
     */
    private final ROIColoursComboBox colourCombo = new ROIColoursComboBox(this);
    private final JCheckBox writeColourBox = new JCheckBox("Write", false);
    private final JLabel sliceLabel = new JLabel("    ");
    final JCheckBox writeSliceBox = new JCheckBox("Write", true);
    final JRadioButton sortSliceButton = new JRadioButton();
    private final JLabel areaLabel = new JLabel("      ");
    final JCheckBox writeAreaBox = new JCheckBox("Write", false);
    final JRadioButton sortAreaButton = new JRadioButton();
    private final JLabel meanLabel = new JLabel("      ");
    final JCheckBox writeMeanBox = new JCheckBox("Write", true);
    final JRadioButton sortMeanButton = new JRadioButton();
    private final JLabel stddevLabel = new JLabel("      ");
    private final JCheckBox writeStddevBox = new JCheckBox("Write", false);
    /**
     * Median, perimeter and Feret title and units labels are fields, unlike most other titles,
     * because updateColumnVisibility hides and shows them.
     */
    private final JLabel medianTitleLabel = new JLabel("Median");
    private final JLabel medianLabel = new JLabel("      ");
    final JCheckBox writeMedianBox = new JCheckBox("Write", true);
    final JRadioButton sortMedianButton = new JRadioButton();
    private final JLabel minLabel = new JLabel("    ");
    private final JCheckBox writeMinBox = new JCheckBox("Write", false);
    private final JLabel maxLabel = new JLabel("     ");
    private final JCheckBox writeMaxBox = new JCheckBox("Write", false);
    private final JLabel lengthLabel = new JLabel("     ");
    private final JCheckBox writeLengthBox = new JCheckBox("Write", false);
    private final JLabel lengthTitleLabel = new JLabel("Length");
    private final JLabel lengthUnitsLabel = new JLabel("");
    private final JLabel areaUnitsLabel = new JLabel("");
    private final JLabel perimeterTitleLabel = new JLabel("Perimeter");
    private final JLabel perimeterUnitsLabel = new JLabel("");
    private final JLabel perimeterLabel = new JLabel("     ");
    private final JCheckBox writePerimeterBox = new JCheckBox("Write", false);
    private final JLabel minFeretTitleLabel = new JLabel("Min. Feret");
    private final JLabel minFeretUnitsLabel = new JLabel("");
    private final JLabel minFeretLabel = new JLabel("     ");
    private final JCheckBox writeMinFeretBox = new JCheckBox("Write", false);
    private final JLabel maxFeretTitleLabel = new JLabel("Max. Feret");
    private final JLabel maxFeretUnitsLabel = new JLabel("");
    private final JLabel maxFeretLabel = new JLabel("     ");
    private final JCheckBox writeMaxFeretBox = new JCheckBox("Write", false);
    /**
     * Panel-owned copy of the current selection, cleared and refilled by every setROIStats call.
     * Both annotation listeners read it, so it must hold the selection before they fire. Being
     * final it is never null, though it may be empty.
     */
    final List<ROI> roiList = new LinkedList<>();
    /**
     * Parent dialog. It supplies isShowExtendedStats, pack, the annotation display flag and the
     * main display frame. The constructor already calls isShowExtendedStats and pack on it, so it
     * must be ready for those calls when this panel is built.
     */
    final ROIToolkitDialog dialog;

    /**
     * Constructor. Constructs an empty ROI details panel.
     *
     * @param dialog the parent dialog.
     */
    public ROIDetailsPanel(ROIToolkitDialog dialog)
    {
        super();
        this.dialog = dialog;

        // get the required preferences
        Preferences prefs = Preferences.userRoot().node("/com/velsavia/multisliceimage/roi");
        // Preferences.getBoolean returns the given default when a key is missing or its stored
        // text is neither "true" nor "false" (case ignored).
        boolean writeAnnotation = prefs.getBoolean(WRITE_ANNOTATION_KEY, DEFAULT_WRITE_ANNOTATION);
        boolean writeColour = prefs.getBoolean(WRITE_COLOUR_KEY, DEFAULT_WRITE_COLOUR);
        boolean writeSlice = prefs.getBoolean(WRITE_SLICE_KEY, DEFAULT_WRITE_SLICE);
        boolean writeArea = prefs.getBoolean(WRITE_AREA_KEY, DEFAULT_WRITE_AREA);
        boolean writeMean = prefs.getBoolean(WRITE_MEAN_KEY, DEFAULT_WRITE_MEAN);
        boolean writeStddev = prefs.getBoolean(WRITE_STDDEV_KEY, DEFAULT_WRITE_STDDEV);
        boolean writeMin = prefs.getBoolean(WRITE_MIN_KEY, DEFAULT_WRITE_MIN);
        boolean writeMax = prefs.getBoolean(WRITE_MAX_KEY, DEFAULT_WRITE_MAX);
        boolean writeLength = prefs.getBoolean(WRITE_LENGTH_KEY, DEFAULT_WRITE_LENGTH);
        boolean writeMedian = prefs.getBoolean(WRITE_MEDIAN_KEY, DEFAULT_WRITE_MEDIAN);
        boolean writePerimeter = prefs.getBoolean(WRITE_PERIMETER_KEY, DEFAULT_WRITE_PERIMETER);
        boolean writeMinFeret = prefs.getBoolean(WRITE_MIN_FERET_KEY, DEFAULT_WRITE_MIN_FERET);
        boolean writeMaxFeret = prefs.getBoolean(WRITE_MAX_FERET_KEY, DEFAULT_WRITE_MAX_FERET);

        // set up sortBy button group
        ButtonGroup sortByButtonGroup = new ButtonGroup();
        // Grouping makes the five sort buttons mutually exclusive, so getStatsType finds at most
        // one of them selected.
        sortByButtonGroup.add(sortAnnotationButton);
        sortByButtonGroup.add(sortSliceButton);
        sortByButtonGroup.add(sortAreaButton);
        sortByButtonGroup.add(sortMeanButton);
        sortByButtonGroup.add(sortMedianButton);

        // Read as plain text rather than a boolean; SORT_SLICE_ALT is returned when the key is
        // absent.
        String sortByPref = prefs.get(SORT_BY_KEY, SORT_SLICE_ALT);

        // Selected first so that a stored value matching no branch leaves slice chosen; for
        // example, "colour" or a misspelt name ends here. A matching branch then moves the group's
        // single selection to its own button.
        sortSliceButton.setSelected(true); // default
        if (sortByPref.equalsIgnoreCase(SORT_ANNOTATION))
            sortAnnotationButton.setSelected(true);
        else if (sortByPref.equalsIgnoreCase(SORT_SLICE))
            sortSliceButton.setSelected(true);
        else if (sortByPref.equalsIgnoreCase(SORT_AREA))
            sortAreaButton.setSelected(true);
        else if (sortByPref.equalsIgnoreCase(SORT_MEAN))
            sortMeanButton.setSelected(true);
        else if (sortByPref.equalsIgnoreCase(SORT_MEDIAN))
            sortMedianButton.setSelected(true);

        // Applies the stored or default write choices. setSelected fires no ActionEvent, so these
        // calls do not reach the preference listeners added just after.
        writeAnnotationBox.setSelected(writeAnnotation);
        writeColourBox.setSelected(writeColour);
        writeSliceBox.setSelected(writeSlice);
        writeAreaBox.setSelected(writeArea);
        writeMeanBox.setSelected(writeMean);
        writeStddevBox.setSelected(writeStddev);
        writeMinBox.setSelected(writeMin);
        writeMaxBox.setSelected(writeMax);
        writeLengthBox.setSelected(writeLength);
        writeMedianBox.setSelected(writeMedian);
        writePerimeterBox.setSelected(writePerimeter);
        writeMinFeretBox.setSelected(writeMinFeret);
        writeMaxFeretBox.setSelected(writeMaxFeret);

        // Each box gets its own listener, built with its key and the box itself, so each click is
        // tied to that box's key.
        writeAnnotationBox.addActionListener(new ROIToolkitDialog.PreferencesActionListener(WRITE_ANNOTATION_KEY, writeAnnotationBox));
        writeColourBox.addActionListener(new ROIToolkitDialog.PreferencesActionListener(WRITE_COLOUR_KEY, writeColourBox));
        writeSliceBox.addActionListener(new ROIToolkitDialog.PreferencesActionListener(WRITE_SLICE_KEY, writeSliceBox));
        writeAreaBox.addActionListener(new ROIToolkitDialog.PreferencesActionListener(WRITE_AREA_KEY, writeAreaBox));
        writeMeanBox.addActionListener(new ROIToolkitDialog.PreferencesActionListener(WRITE_MEAN_KEY, writeMeanBox));
        writeStddevBox.addActionListener(new ROIToolkitDialog.PreferencesActionListener(WRITE_STDDEV_KEY, writeStddevBox));
        writeMinBox.addActionListener(new ROIToolkitDialog.PreferencesActionListener(WRITE_MIN_KEY, writeMinBox));
        writeMaxBox.addActionListener(new ROIToolkitDialog.PreferencesActionListener(WRITE_MAX_KEY, writeMaxBox));
        writeLengthBox.addActionListener(new ROIToolkitDialog.PreferencesActionListener(WRITE_LENGTH_KEY, writeLengthBox));
        writeMedianBox.addActionListener(new ROIToolkitDialog.PreferencesActionListener(WRITE_MEDIAN_KEY, writeMedianBox));
        writePerimeterBox.addActionListener(new ROIToolkitDialog.PreferencesActionListener(WRITE_PERIMETER_KEY, writePerimeterBox));
        writeMinFeretBox.addActionListener(new ROIToolkitDialog.PreferencesActionListener(WRITE_MIN_FERET_KEY, writeMinFeretBox));
        writeMaxFeretBox.addActionListener(new ROIToolkitDialog.PreferencesActionListener(WRITE_MAX_FERET_KEY, writeMaxFeretBox));

        // Titles that never change after layout are locals; only the grid placement below refers
        // to them.
        JLabel typeTitleLabel = new JLabel("Type");
        JLabel sortTitleLabel = new JLabel("Sort by");
        JLabel annotationTitleLabel = new JLabel("Annotation");
        JLabel colourTitleLabel = new JLabel("Colour");
        JLabel sliceTitleLabel = new JLabel("Slice");
        JLabel areaTitleLabel = new JLabel("Area");
        JLabel meanTitleLabel = new JLabel("Mean");
        JLabel stddevTitleLabel = new JLabel("Std dev.");
        JLabel minTitleLabel = new JLabel("Min");
        JLabel maxTitleLabel = new JLabel("Max");

        // The commands name the statistic being sorted on; they are not the stored sortBy values,
        // which use the SORT_ names.
        sortAnnotationButton.setActionCommand(ANNOTATION_TYPE_NAME);
        sortSliceButton.setActionCommand(SLICE_NUMBER_COMMAND);
        sortAreaButton.setActionCommand(ROI_AREA_COMMAND);
        sortMeanButton.setActionCommand(ROI_MEAN_COMMAND);
        sortMedianButton.setActionCommand(ROI_MEDIAN_COMMAND);
        // One listener instance serves all five buttons and is built with the dialog, not with
        // this panel.
        ROIDetailsPanel$SortByButtonActionListener sortListener = new ROIDetailsPanel$SortByButtonActionListener(this.dialog);
        sortAnnotationButton.addActionListener(sortListener);
        sortSliceButton.addActionListener(sortListener);
        sortAreaButton.addActionListener(sortListener);
        sortMeanButton.addActionListener(sortListener);
        sortMedianButton.addActionListener(sortListener);
        sortAnnotationButton.setToolTipText("Sort statistics alphabetically by annotation");
        sortSliceButton.setToolTipText("Sort statistics in ascending slice order");
        sortAreaButton.setToolTipText("Sort statistics by ROI Area - descending order");
        sortMeanButton.setToolTipText("Sort statistics by Mean Intensity - descending order");
        sortMedianButton.setToolTipText("Sort statistics by Median Intensity - descending order");

        // set the value label colours
        descriptionLabel.setForeground(Color.black);
        // Value labels are forced black, matching descriptionLabel.
        sliceLabel.setForeground(Color.black);
        areaLabel.setForeground(Color.black);
        meanLabel.setForeground(Color.black);
        stddevLabel.setForeground(Color.black);
        medianLabel.setForeground(Color.black);
        minLabel.setForeground(Color.black);
        maxLabel.setForeground(Color.black);
        lengthLabel.setForeground(Color.black);
        perimeterLabel.setForeground(Color.black);
        minFeretLabel.setForeground(Color.black);
        maxFeretLabel.setForeground(Color.black);

        // set some tool-tips
        annotationField.setToolTipText("Type annotation here, and press Return");
        writeSliceBox.setToolTipText("Select to write slice numbers to stats file");
        writeAnnotationBox.setToolTipText("Select to write annotation to stats file");
        writeColourBox.setToolTipText("Select to write the ROI colour index to stats file");
        writeAreaBox.setToolTipText("Select to write ROI areas to stats file");
        writeMeanBox.setToolTipText("Select to write ROI mean intensities to stats file");
        writeStddevBox.setToolTipText("Select to write ROI std dev values to stats file");
        writeMinBox.setToolTipText("Select to write min pixel intensities to stats file");
        writeMaxBox.setToolTipText("Select to write max pixel intensities to stats file");
        writeLengthBox.setToolTipText("Select to write line lengths to stats file");
        writeMedianBox.setToolTipText("Select to write ROI median intensities to stats file");
        writePerimeterBox.setToolTipText("Select to write perimeter lengths to stats file");
        writeMinFeretBox.setToolTipText("Select to write minimum Feret's lengths to stats file");
        writeMaxFeretBox.setToolTipText("Select to write maximum Feret's lengths to stats file");

        // annotationField listeners
        annotationField.addCaretListener(new ROIDetailsPanel$AnnotationCaretListener(this));

        // lay out the components in a panel
        this.setLayout(new GridBagLayout());
        // The caret listener added just above applies an annotation on every caret update, so
        // typing changes the selected ROIs as the text changes. It relies on roiList already
        // holding the selection from setROIStats.
        this.setBorder(new TitledBorder("ROI details"));
        // Fills the units labels before they are placed, using the label from
        // UnitsButton.getUnitsLabel.
        this.setUnits(UnitsButton.getUnitsLabel());

        // row picks the grid row of each component and is advanced once per row. Titles go in
        // column 0; values in column 1, spanning into column 2 when there is no units label; units
        // in column 2; Write boxes in column 3.
        int row = 0;
        GridBagConstrainer.constrain(this,
                                     typeTitleLabel,
                                     0, row,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 0,
                                     8,
                                     2);

        // Placed RELATIVE, just after the type title, and three columns wide, so it covers columns
        // 1 to 3. The Sort by title therefore lands in column 4, above the sort buttons.
        GridBagConstrainer.constrain(this,
                                     this.descriptionLabel,
                                     GridBagConstraints.RELATIVE, row,
                                     3, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 0,
                                     8,
                                     0);

        // Last header cell. It has no fixed column, so its place depends on the span of
        // descriptionLabel before it.
        GridBagConstrainer.constrain(this,
                                     sortTitleLabel,
                                     GridBagConstraints.RELATIVE, row,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 0,
                                     8,
                                     0);

        // Colour row: value, combo and Write box, with no sort button because no colour sort
        // button exists.
        row++;

        GridBagConstrainer.constrain(this,
                                     colourTitleLabel,
                                     0, row,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 0,
                                     0,
                                     2);

        // The colour combo fills columns 1 and 2 horizontally and asks for extra width through its
        // 1.0 x weight.
        GridBagConstrainer.constrain(this,
                                     this.colourCombo,
                                     1, row,
                                     2, 1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     1.0, 0.0,
                                     0, 0,
                                     0,
                                     2);

        GridBagConstrainer.constrain(this,
                                     this.writeColourBox,
                                     3, row,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 0,
                                     0,
                                     0);

        row++;

        GridBagConstrainer.constrain(this,
                                     annotationTitleLabel,
                                     0, row,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 0,
                                     0,
                                     2);

        // The annotation field sits like the colour combo above it: columns 1 and 2, horizontal
        // fill, 1.0 x weight.
        GridBagConstrainer.constrain(this,
                                     annotationField,
                                     1, row,
                                     2, 1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     1.0, 0.0,
                                     0, 0,
                                     0,
                                     2);

        GridBagConstrainer.constrain(this,
                                     this.writeAnnotationBox,
                                     3, row,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 0,
                                     0,
                                     0);

        // Placed RELATIVE after the Write box in column 3, so it falls in column 4 under the Sort
        // by title. The slice, area, mean and median sort buttons follow the same rule.
        GridBagConstrainer.constrain(this,
                                     this.sortAnnotationButton,
                                     GridBagConstraints.RELATIVE, row,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.CENTER,
                                     0.0, 0.0,
                                     0, 0,
                                     0,
                                     0);

        // Registered before setAnnotationSet fills the combo at the end of the constructor. Both
        // annotation listeners read roiList, which stays empty until the first setROIStats call.
        annotationCombo.addActionListener(new ROIDetailsPanel$AnnotationComboActionListener(this));

        row++;

        // An empty label takes column 0 so that the annotation combo sits on its own row, directly
        // under the annotation field.
        GridBagConstrainer.constrain(this,
                                     new JLabel(),
                                     0, row,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 0,
                                     0,
                                     2);

        // Like the field above it, the combo spans columns 1 and 2 with horizontal fill.
        GridBagConstrainer.constrain(this,
                                     annotationCombo,
                                     1, row,
                                     2, 1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.EAST,
                                     1.0, 0.0,
                                     0, 0,
                                     0,
                                     2);

        row++;

        // Slice row. setROIStats shows a 1-based slice number here, "various" for mixed slices, or
        // nothing.
        GridBagConstrainer.constrain(this,
                                     sliceTitleLabel,
                                     0, row,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 0,
                                     0,
                                     2);

        GridBagConstrainer.constrain(this,
                                     this.sliceLabel,
                                     1, row,
                                     2, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 0,
                                     0,
                                     0);

        GridBagConstrainer.constrain(this,
                                     this.writeSliceBox,
                                     3, row,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 0,
                                     0,
                                     0);


        // Falls in column 4 by RELATIVE placement after the slice Write box.
        GridBagConstrainer.constrain(this,
                                     this.sortSliceButton,
                                     GridBagConstraints.RELATIVE, row,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.CENTER,
                                     0.0, 0.0,
                                     0, 0,
                                     0,
                                     0);


        row++;

        // The area row splits the value (column 1) from its units label (column 2). Mean, std dev,
        // min, max and median have no units and span both columns instead.
        GridBagConstrainer.constrain(this,
                                     areaTitleLabel,
                                     0, row,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 0,
                                     0,
                                     2);

        GridBagConstrainer.constrain(this,
                                     this.areaLabel,
                                     1, row,
                                     1, 1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     1.0, 0.0,
                                     0, 0,
                                     0,
                                     2);

        // Its text, "sq. " plus the units, was set by setUnits earlier in this constructor.
        GridBagConstrainer.constrain(this,
                                     this.areaUnitsLabel,
                                     2, row,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 0,
                                     0,
                                     2);

        GridBagConstrainer.constrain(this,
                                     this.writeAreaBox,
                                     3, row,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 0,
                                     0,
                                     0);

        GridBagConstrainer.constrain(this,
                                     this.sortAreaButton,
                                     GridBagConstraints.RELATIVE, row,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.CENTER,
                                     0.0, 0.0,
                                     0, 0,
                                     0,
                                     0);

        row++;

        GridBagConstrainer.constrain(this,
                                     meanTitleLabel,
                                     0, row,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 0,
                                     0,
                                     2);

        // Mean value spans columns 1 and 2 because mean has no units label.
        GridBagConstrainer.constrain(this,
                                     this.meanLabel,
                                     1, row,
                                     2, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 0,
                                     0,
                                     0);

        GridBagConstrainer.constrain(this,
                                     this.writeMeanBox,
                                     3, row,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 0,
                                     0,
                                     0);

        GridBagConstrainer.constrain(this,
                                     this.sortMeanButton,
                                     GridBagConstraints.RELATIVE, row,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.CENTER,
                                     0.0, 0.0,
                                     0, 0,
                                     0,
                                     0);

        row++;

        // Std dev, min and max rows have a Write box but no sort button, so nothing follows column
        // 3.
        GridBagConstrainer.constrain(this,
                                     stddevTitleLabel,
                                     0, row,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 0,
                                     0,
                                     2);

        GridBagConstrainer.constrain(this,
                                     this.stddevLabel,
                                     1, row,
                                     2, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 0,
                                     0,
                                     0);

        GridBagConstrainer.constrain(this,
                                     this.writeStddevBox,
                                     3, row,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 0,
                                     0,
                                     0);

        row++;

        GridBagConstrainer.constrain(this,
                                     minTitleLabel,
                                     0, row,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 0,
                                     0,
                                     2);

        GridBagConstrainer.constrain(this,
                                     this.minLabel,
                                     1, row,
                                     2, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 0,
                                     0,
                                     0);

        GridBagConstrainer.constrain(this,
                                     this.writeMinBox,
                                     3, row,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 0,
                                     0,
                                     0);

        row++;

        GridBagConstrainer.constrain(this,
                                     maxTitleLabel,
                                     0, row,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 0,
                                     0,
                                     2);

        GridBagConstrainer.constrain(this,
                                     this.maxLabel,
                                     1, row,
                                     2, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 0,
                                     0,
                                     0);

        GridBagConstrainer.constrain(this,
                                     this.writeMaxBox,
                                     3, row,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 0,
                                     0,
                                     0);

        row++;

        // add length field
        this.lengthTitleLabel.setEnabled(false);
        // Length title and units start disabled; setROIStats enables them only when every selected
        // ROI is a LinearROI, and disables them again otherwise.
        this.lengthUnitsLabel.setEnabled(false);
        GridBagConstrainer.constrain(this,
                                     this.lengthTitleLabel,
                                     0, row,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 0,
                                     0,
                                     2);

        // Length value takes one column, leaving column 2 to its units label. Unlike the area
        // value, it has no x weight.
        GridBagConstrainer.constrain(this,
                                     this.lengthLabel,
                                     1, row,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 0,
                                     0,
                                     0);

        GridBagConstrainer.constrain(this,
                                     this.lengthUnitsLabel,
                                     2, row,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 0,
                                     0,
                                     2);

        GridBagConstrainer.constrain(this,
                                     this.writeLengthBox,
                                     3, row,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 0,
                                     0,
                                     0);

        row++;

        // Median row is the only extended row with a sort button. updateColumnVisibility hides or
        // shows all four of its components together.
        GridBagConstrainer.constrain(this,
                                     medianTitleLabel,
                                     0, row,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 0,
                                     0,
                                     2);

        // Median value spans both value columns, as the mean does, since it has no units label.
        GridBagConstrainer.constrain(this,
                                     this.medianLabel,
                                     1, row,
                                     2, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 0,
                                     0,
                                     0);

        GridBagConstrainer.constrain(this,
                                     this.writeMedianBox,
                                     3, row,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 0,
                                     0,
                                     0);

        GridBagConstrainer.constrain(this,
                                     this.sortMedianButton,
                                     GridBagConstraints.RELATIVE, row,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.CENTER,
                                     0.0, 0.0,
                                     0, 0,
                                     0,
                                     0);

        row++;

        // Perimeter and the two Feret rows follow the area layout (title, value, units, Write box)
        // but have no sort button.
        GridBagConstrainer.constrain(this,
                                     perimeterTitleLabel,
                                     0, row,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 0,
                                     0,
                                     2);

        GridBagConstrainer.constrain(this,
                                     this.perimeterLabel,
                                     1, row,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 0,
                                     0,
                                     0);

        GridBagConstrainer.constrain(this,
                                     this.perimeterUnitsLabel,
                                     2, row,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 0,
                                     0,
                                     2);

        GridBagConstrainer.constrain(this,
                                     this.writePerimeterBox,
                                     3, row,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 0,
                                     0,
                                     0);

        row++;

        GridBagConstrainer.constrain(this,
                                     minFeretTitleLabel,
                                     0, row,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 0,
                                     0,
                                     2);

        // Min Feret value in column 1; its units label, filled by setUnits, goes in column 2.
        GridBagConstrainer.constrain(this,
                                     this.minFeretLabel,
                                     1, row,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 0,
                                     0,
                                     0);

        GridBagConstrainer.constrain(this,
                                     this.minFeretUnitsLabel,
                                     2, row,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 0,
                                     0,
                                     2);

        GridBagConstrainer.constrain(this,
                                     this.writeMinFeretBox,
                                     3, row,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 0,
                                     0,
                                     0);

        row++;

        GridBagConstrainer.constrain(this,
                                     maxFeretTitleLabel,
                                     0, row,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 0,
                                     0,
                                     2);

        // Max Feret value in column 1, with its units in column 2 as for min Feret.
        GridBagConstrainer.constrain(this,
                                     this.maxFeretLabel,
                                     1, row,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 0,
                                     0,
                                     0);

        GridBagConstrainer.constrain(this,
                                     this.maxFeretUnitsLabel,
                                     2, row,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 0,
                                     0,
                                     2);

        GridBagConstrainer.constrain(this,
                                     this.writeMaxFeretBox,
                                     3, row,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 0,
                                     0,
                                     0);

        // The last row holds an empty panel spanning columns 0 to 3 with 1.0 weights in both
        // directions, so spare space in the panel goes to it rather than spreading out the rows
        // above.
        row++;

        // add absorbing panel
        GridBagConstrainer.constrain(this,
                                     new JPanel(),
                                     0, row,
                                     4, 1,
                                     GridBagConstraints.BOTH,
                                     GridBagConstraints.CENTER,
                                     1.0, 1.0,
                                     0, 0,
                                     0,
                                     0);

        // These calls need every component above to be in place. setAnnotationSet packs the dialog
        // when the set is non-empty, and updateColumnVisibility always does. setEnabled(false)
        // leaves annotation editing off until setROIStats enables it for a selection.
        this.setAnnotationSet(ROIAnnotationSet.getCurrentSet());
        updateColumnVisibility();
        setEnabled(false);
    }

    /**
     * Updates the visibility of the extended statistics based on the current showExtendedStats setting.
     * Also reverts to sorting by slice if Median was selected as sort while extended stats are hidden.
     */
    void updateColumnVisibility()
    {
        // Read once so that all four extended rows follow the same setting within one call.
        boolean showExtended = dialog.isShowExtendedStats();

        // Median
        medianTitleLabel.setVisible(showExtended);
        medianLabel.setVisible(showExtended);
        writeMedianBox.setVisible(showExtended);
        sortMedianButton.setVisible(showExtended);
        // Without this, a hidden median sort button would stay selected and getStatsType would
        // keep returning MEDIAN. setSelected moves the group's selection to slice but fires no
        // ActionEvent, so the sort listener is not told of the change.
        if (!showExtended && sortMedianButton.isSelected())
            sortSliceButton.setSelected(true);
            
        // Perimeter
        perimeterTitleLabel.setVisible(showExtended);
        // Perimeter and Feret rows have no sort button, so hiding them needs no fallback for the
        // sort choice.
        perimeterUnitsLabel.setVisible(showExtended);
        perimeterLabel.setVisible(showExtended);
        writePerimeterBox.setVisible(showExtended);

        // Min Feret
        minFeretTitleLabel.setVisible(showExtended);
        minFeretLabel.setVisible(showExtended);
        minFeretUnitsLabel.setVisible(showExtended);
        writeMinFeretBox.setVisible(showExtended);

        // Max Feret
        maxFeretTitleLabel.setVisible(showExtended);
        maxFeretLabel.setVisible(showExtended);
        maxFeretUnitsLabel.setVisible(showExtended);
        writeMaxFeretBox.setVisible(showExtended);
        
        // Pack parent to resize window
        dialog.pack();
    }

    /**
     * Sets the length and area units being displayed.
     *
     * @param units the length units label.
     */
    public void setUnits(String units)
    {
        // Area units get a "sq. " prefix, so "mm" shows as "sq. mm". Length, perimeter and both
        // Feret rows show the units as given.
        areaUnitsLabel.setText("sq. " + units);
        lengthUnitsLabel.setText(units);
        perimeterUnitsLabel.setText(units);
        minFeretUnitsLabel.setText(units);
        maxFeretUnitsLabel.setText(units);
    }

    /**
     * Refresh the menu of possible ROI colours.
     */
    void refreshColourChoices()
    {
        this.colourCombo.updateColours();
    }

    /**
     * Returns the colour which is displayed in this panel, as an index.
     *
     * @return the selected colour index.
     */
    byte getColourIndex()
    {
        // getSelectedIndex gives -1 when nothing is selected, and the cast keeps that as -1.
        // Indices 0 to 127 pass through unchanged.
        return (byte) this.colourCombo.getSelectedIndex();
    }

    /**
     * Sets the selected annotation set.
     *
     * @param annotationSet the new annotation set.
     */
    void setAnnotationSet(ROIAnnotationSet annotationSet)
    {
        // A null or empty set hides the combo and returns early. The combo keeps its previous
        // model, and pack is skipped.
        if ((annotationSet == null) || (annotationSet.getAnnotationArray().length == 0))
        {
            this.annotationCombo.setVisible(false);
            return;
        }

        // A new model is built on each call. DefaultComboBoxModel selects the first entry of a
        // non-empty array.
        DefaultComboBoxModel<String> model = new DefaultComboBoxModel<>(annotationSet.getAnnotationArray());
        this.annotationCombo.setModel(model);
        this.annotationCombo.setVisible(true);
        // Repacks the dialog, since the combo may have just become visible or gained longer
        // entries.
        dialog.pack();
    }

    /**
     * Set this details and statistics panel to display ROI stats.
     *
     * @param roiList    the list of currently selected ROIs to display statistics on. May be null or zero-length.
     * @param stats       the summary statistics for the selected list of ROIs.
     * @param sliceIndex  slice index (0-based), or null if various slices.
     * @param spacingX    the pixel spacing in x.
     * @param spacingY    the pixel spacing in y.
     * @param inMm        whether the measurements are to be scaled by the pixel spacing.
     * @param dataType    the pixel data type.
     * @param complexMode the complex mode.
     */
    public void setROIStats(List<ROI> roiList,
                            ROIStats stats,
                            Integer sliceIndex,
                            float spacingX,
                            float spacingY,
                            boolean inMm,
                            PixelDataType dataType,
                            ComplexMode complexMode)
    {
        // reset the list of ROIs, and copy over the new list
        this.roiList.clear();
        // A null list is treated like an empty one, which leads to the deselect branch below.
        if (roiList != null)
            this.roiList.addAll(roiList);

        // set up the ROI-specific stuff
        if (this.roiList.size() == 1)     // single ROI selected
        {
            // One ROI: annotation editing is enabled and its description, annotation and user
            // colour fill the fields. The colour combo's enabled state is left as it was.
            ROI selectedROI = this.roiList.get(0);
            this.annotationField.setEnabled(true);
            this.annotationCombo.setEnabled(true);
            // getDescription supplies the text shown beside the Type title in the first row.
            this.descriptionLabel.setText(selectedROI.getDescription());
            this.annotationField.setText(selectedROI.getAnnotation());
            // The ROI's user colour is used directly as the combo index, the reverse of
            // getColourIndex.
            this.colourCombo.setSelectedIndex(selectedROI.getUserColour());
        } else if (ROI.isGroup(this.roiList)) // more than one ROI
        {
            // Several ROIs forming a group. The annotation and colour are shown only when all
            // members share them; otherwise the field and combo keep whatever they showed before.
            this.descriptionLabel.setText("Group");
            this.annotationField.setEnabled(true);
            this.annotationCombo.setEnabled(true);
            this.colourCombo.setEnabled(true);
            // set annotation and colour combo if they're all the same
            if (ROI.isSameAnnotation(this.roiList))
                this.annotationField.setText(this.roiList.get(0).getAnnotation());
            if (ROI.isSameColour(this.roiList))
                this.colourCombo.setSelectedIndex(this.roiList.get(0).getUserColour());
        } else // deselect all ROIs
        {
            // Neither one ROI nor a group, so this covers an empty selection and several ungrouped
            // ROIs. Stats are cleared here, but a non-null stats argument refills them below. An
            // ungrouped multi-selection therefore shows stats with annotation editing switched
            // off.
            this.descriptionLabel.setText("");
            this.annotationField.setText("");
            this.annotationCombo.setEnabled(false);
            this.annotationField.setEnabled(false);
            this.clearStats();
        }

        // sliceIndex is 0-based and shown 1-based, so 0 shows "1". A null index means the ROIs lie
        // on different slices.
        if (this.roiList.size() > 0)
        {
            // set the slice number
            if (sliceIndex != null)
                this.sliceLabel.setText(Integer.toString(sliceIndex + 1));
            else // ROIs on various slices
                this.sliceLabel.setText("various");
        } else // no ROIs selected
            this.sliceLabel.setText("");

        // update statistics panel
        if (stats != null) // there are stats to display
        {
            // set the area
            double displayedArea = stats.area;
            // With inMm, the area is divided by spacingX * spacingY, which is multiplied in float
            // before widening to double. For example, an area of 100 with 0.5 by 0.5 spacing gives
            // 100 / 0.25 = 400.
            if (inMm)
                displayedArea /= (double) (spacingX * spacingY);
            this.areaLabel.setText(LocaleIndependentFormats.SIX_DP_FORMAT.format(displayedArea));

            // When the stats report no valid intensity values, all five intensity labels show N/A
            // together.
            if (stats.getValidIntensityStats())
            {
                // Mean, std dev, min and max are formatted by getValueString using the pixel data
                // type and complex mode passed in.
                this.meanLabel.setText(LocaleIndependentFormats.getValueString(stats.mean, dataType, complexMode));
                this.stddevLabel.setText(LocaleIndependentFormats.getValueString(stats.stddev, dataType, complexMode));
                this.minLabel.setText(LocaleIndependentFormats.getValueString(stats.min, dataType, complexMode));
                this.maxLabel.setText(LocaleIndependentFormats.getValueString(stats.max, dataType, complexMode));
                // Median starts null so that a thrown ROIException and a null result both end in
                // N/A.
                Double median = null;
                try
                {
                    // A ROIException from getMedian is swallowed, so a median failure shows N/A
                    // without stopping the rest of the update.
                    median = stats.getMedian();
                } catch (ROIException ex)
                {
                    // ignore
                }
                if (median == null)
                    this.medianLabel.setText("N/A");
                else
                    this.medianLabel.setText(LocaleIndependentFormats.getValueString(median, dataType, complexMode));
            } else // did not have valid intensity stats
            {
                this.meanLabel.setText("N/A");
                this.stddevLabel.setText("N/A");
                this.minLabel.setText("N/A");
                this.maxLabel.setText("N/A");
                this.medianLabel.setText("N/A");
            }

            // set the line lengths if they exist
            // the length fields are only enabled if all the selected ROIs are LinearROIs
            final float aspectRatio = spacingX / spacingY;
            double length = 0.0D;
            // Starts false for an empty list, so an empty selection never counts as all linear.
            // Lengths of all LinearROIs are summed, and any other ROI clears the flag.
            boolean allOfLinearType = this.roiList.size() > 0;
            for (ROI roi : this.roiList)
            {
                // Pattern-matching instanceof binds linearROI only for LinearROI entries, so no
                // separate cast is needed.
                if (roi instanceof LinearROI linearROI)
                    length += linearROI.getLength();
                else // not a linear ROI
                    allOfLinearType = false;
            }
            if (allOfLinearType)
            {
                this.lengthTitleLabel.setEnabled(true);
                this.lengthUnitsLabel.setEnabled(true);
                if (inMm) // scale the length by the pixel spacing
                {
                    // Dividing by (spacingX + spacingY) and then by 0.5 divides by the mean
                    // spacing. For example, length 10 with spacings 0.5 and 0.5 gives 10 / 1.0 /
                    // 0.5 = 20. Spacings that differ beyond the tolerance show N/A instead.
                    if (Math.abs(1.0 - aspectRatio) < PERIMETER_TOLERANCE) // close enough to square pixels to scale the length
                        this.lengthLabel.setText(LocaleIndependentFormats.FOUR_DP_FORMAT.format(length / (spacingX + spacingY) / 0.5));
                    else // not square pixels - can't scale the length
                        this.lengthLabel.setText("N/A");
                } else // display the unscaled length
                    this.lengthLabel.setText(LocaleIndependentFormats.FOUR_DP_FORMAT.format(length));
            } else // can't display length
            {
                // Mixed or non-linear selections blank the length value and grey out its title and
                // units.
                this.lengthTitleLabel.setEnabled(false);
                this.lengthLabel.setText("");
                this.lengthUnitsLabel.setEnabled(false);
            }

            // set the perimeter if it exists
            if (dialog.isShowExtendedStats() && this.roiList.size() > 0)
            {
                // Reached only with extended stats shown and a non-empty selection; otherwise the
                // perimeter and Feret labels keep their earlier text. getFeret is given the
                // roiList argument, which holds the same ROIs as this.roiList because it was just
                // copied.
                Feret feret = ROI.getFeret(roiList); // min and max Feret's for all ROIs
                // Perimeters are summed over every selected ROI; unlike length, no ROI type is
                // excluded.
                double perimeter = 0.0;
                for (ROI roi : this.roiList)
                    perimeter += roi.getPerimeter();
                if (inMm) // scale the perimeter by the pixel spacing
                {
                    // Perimeter and both Feret values use the same mean-spacing divisor as length.
                    // All three show N/A together when the pixels are not square within the
                    // tolerance.
                    if (Math.abs(1.0 - aspectRatio) < PERIMETER_TOLERANCE) // close enough to square pixels to scale the perimeter
                    {
                        this.perimeterLabel.setText(LocaleIndependentFormats.FOUR_DP_FORMAT.format(perimeter / (spacingX + spacingY) / 0.5));
                        this.minFeretLabel.setText(LocaleIndependentFormats.FOUR_DP_FORMAT.format(feret.getMin() / (spacingX + spacingY) / 0.5));
                        this.maxFeretLabel.setText(LocaleIndependentFormats.FOUR_DP_FORMAT.format(feret.getMax() / (spacingX + spacingY) / 0.5));
                    } else // not square pixels - can't scale the perimeter
                    {
                        this.perimeterLabel.setText("N/A");
                        this.minFeretLabel.setText("N/A");
                        this.maxFeretLabel.setText("N/A");
                    }
                } else // display the unscaled perimeter
                {
                    // Without inMm, the raw summed perimeter and the Feret minimum and maximum are
                    // shown whatever the aspect ratio.
                    this.perimeterLabel.setText(LocaleIndependentFormats.FOUR_DP_FORMAT.format(perimeter));
                    this.minFeretLabel.setText(LocaleIndependentFormats.FOUR_DP_FORMAT.format(feret.getMin()));
                    this.maxFeretLabel.setText(LocaleIndependentFormats.FOUR_DP_FORMAT.format(feret.getMax()));
                }
            }
        } else // no stats to display
            this.clearStats();
    }

    /**
     * Clears the ROI stats. Does not clear the current ROI list.
     */
    public void clearStats()
    {
        // Blanks the ten value labels only. Slice, description, annotation, colour and the enabled
        // state of the length labels stay as they are.
        this.areaLabel.setText("");
        this.meanLabel.setText("");
        this.stddevLabel.setText("");
        this.minLabel.setText("");
        this.maxLabel.setText("");
        this.lengthLabel.setText("");
        this.medianLabel.setText("");
        this.perimeterLabel.setText("");
        this.minFeretLabel.setText("");
        this.maxFeretLabel.setText("");
    }

    /**
     * Returns the selection state of the Write Annotation box.
     *
     * @return true if the Write Annotation box is selected, false otherwise.
     */
    public boolean isWriteAnnotation()
    {
        return this.writeAnnotationBox.isSelected();
    }

    /**
     * Returns the selection state of the Write Colour box.
     *
     * @return true if the Write Colour box is selected, false otherwise.
     */
    public boolean isWriteColour()
    {
        return this.writeColourBox.isSelected();
    }

    /**
     * Returns the selection state of the Write Slice box.
     *
     * @return true if the Write Slice box is selected, false otherwise.
     */
    public boolean isWriteSlice()
    {
        return this.writeSliceBox.isSelected();
    }

    /**
     * Returns the selection state of the Write Area box.
     *
     * @return true if the Write Area box is selected, false otherwise.
     */
    public boolean isWriteArea()
    {
        return this.writeAreaBox.isSelected();
    }

    /**
     * Returns the selection state of the Write Mean box.
     *
     * @return true if the Write Mean box is selected, false otherwise.
     */
    public boolean isWriteMean()
    {
        return this.writeMeanBox.isSelected();
    }

    /**
     * Returns the selection state of the Write Std Dev box.
     *
     * @return true if the Write Std Dev box is selected, false otherwise.
     */
    public boolean isWriteStddev()
    {
        return this.writeStddevBox.isSelected();
    }

    /**
     * Returns the selection state of the Write Median box.
     *
     * @return true if the Write Median box is selected and visible, false otherwise.
     */
    public boolean isWriteMedian()
    {
        // A ticked box on a hidden row yields false: with median ticked but extended stats off,
        // this returns false, so callers never see a write choice for a hidden column.
        return dialog.isShowExtendedStats() && this.writeMedianBox.isSelected();
    }

    /**
     * Returns the selection state of the Write Min box.
     *
     * @return true if the Write Min box is selected, false otherwise.
     */
    public boolean isWriteMin()
    {
        return this.writeMinBox.isSelected();
    }

    /**
     * Returns the selection state of the Write Max box.
     *
     * @return true if the Write Max box is selected, false otherwise.
     */
    public boolean isWriteMax()
    {
        return this.writeMaxBox.isSelected();
    }

    /**
     * Returns the selection state of the Write Length box.
     *
     * @return true if the Write Length box is selected, false otherwise.
     */
    public boolean isWriteLength()
    {
        return this.writeLengthBox.isSelected();
    }

    /**
     * Returns the selection state of the Write Perimeter box.
     *
     * @return true if the Write Perimeter box is selected and visible, false otherwise.
     */
    public boolean isWritePerimeter()
    {
        // Same gating as isWriteMedian: the perimeter choice counts only while extended stats are
        // shown.
        return dialog.isShowExtendedStats() && this.writePerimeterBox.isSelected();
    }

    /**
     * Returns the selection state of the Write Min Feret box.
     *
     * @return true if the Write Min Feret box is selected and visible, false otherwise.
     */
    public boolean isWriteMinFeret()
    {
        // Gated on extended stats, like the median and perimeter getters.
        return dialog.isShowExtendedStats() && this.writeMinFeretBox.isSelected();
    }

    /**
     * Returns the selection state of the Write Max Feret box.
     *
     * @return true if the Write Max Feret box is selected and visible, false otherwise.
     */
    public boolean isWriteMaxFeret()
    {
        // Gated on extended stats; a ticked but hidden max Feret box reads as false.
        return dialog.isShowExtendedStats() && this.writeMaxFeretBox.isSelected();
    }


    /**
     * Sets the enabled state of this panel.
     *
     * @param enabled the new enabled state, true or false.
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        // Only the annotation field and combo change. super.setEnabled is not called, so the
        // panel's own enabled flag, the colour combo and the check boxes keep their state.
        this.annotationField.setEnabled(enabled);
        this.annotationCombo.setEnabled(enabled);
    }

    /**
     * Returns the statistic selected for sorting.
     *
     * @return the selected sort statistic.
     */
    public StatsType getStatsType()
    {
        // Buttons are tested in a fixed order; the ButtonGroup leaves at most one of them
        // selected.
        if (this.sortAnnotationButton.isSelected())
            return StatsType.ANNOTATION;
        else if (this.sortSliceButton.isSelected())
            return StatsType.SLICE_NUMBER;
        else if (this.sortAreaButton.isSelected())
            return StatsType.AREA;
        else if (this.sortMeanButton.isSelected())
            return StatsType.MEAN;
        else if (this.sortMedianButton.isSelected())
            return StatsType.MEDIAN;

        // Reached only when no sort button is selected. Slice is returned then, matching the
        // constructor's default choice.
        return StatsType.SLICE_NUMBER;
    }


}
