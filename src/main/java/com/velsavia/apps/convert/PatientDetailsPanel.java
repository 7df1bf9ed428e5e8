/*
 * Builds one row of fixed-width labels showing a patient record's name, ID, sex, date of birth,
 * study ID and study date beside a person icon, with a background colour and tool tip that depend
 * on the record's state. The widths of the name, ID and study columns are static fields, loaded
 * once from the user preferences node when the class is initialised and read through the getters
 * each time a panel is built. LabelWidthsPanel assigns these static fields and writes the same
 * preference keys, while the setters here write only the preferences. Every label height follows
 * the icon height so the rows line up.
 */
package com.velsavia.apps.convert;

import com.velsavia.dicom.PatientSex;
import com.velsavia.util.FixedSizeLabel;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.SVG;
import com.velsavia.util.UIScaling;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.prefs.Preferences;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * A panel for displaying details for a patient (name, ID, etc.).
 */
public class PatientDetailsPanel
        extends JPanel {

    private final static DefaultTreeCellRenderer treeCellRenderer = new DefaultTreeCellRenderer();
    /**
     * These formatters are shared by all panels, so each use formats through a clone, because
     * DateFormat keeps mutable state and is not safe to share between threads.
     */
    protected final static DateFormat shortDateFormat = new SimpleDateFormat("dd-MMM-yy");
    protected final static DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);

    /**
     * These are preference keys under the converter node. LabelWidthsPanel writes the same three
     * strings, so renaming one here breaks the link between the two classes.
     */
    private final static String patNameWidthKey = "patNameFieldWidth";
    private final static String patIdWidthKey = "patIDFieldWidth";
    private final static String studyIdWidthKey = "studyIDFieldWidth";

    /**
     * The limits 10 and 250 and the defaults 180, 100 and 45 match the spinner bounds and the
     * restoreDefaults values in LabelWidthsPanel.
     */
    private final static int MIN_WIDTH = 10;
    private final static int MAX_NAME_WIDTH = 250;
    private final static int MAX_ID_WIDTH = 250;
    private final static int MAX_STUDY_WIDTH = 250;
    private final static int DEFAULT_NAME_WIDTH = 180;
    private final static int DEFAULT_ID_WIDTH = 100;
    private final static int DEFAULT_STUDY_WIDTH = 45;

    public final static Icon PERSON_ICON = SVG.getIcon(PatientDetailsPanel.class, "svg/Person.svg", 20, 20);
    /**
     * This must be declared after PERSON_ICON, because static initialisers run in text order and
     * placing it earlier would dereference a null icon.
     */
    private final static int iconHeight = PERSON_ICON.getIconHeight();

    /**
     * The width of the patient name to show in pixels.
     */
    static int patNameWidth;
    /**
     * The width of the patient ID to show in pixels.
     */
    static int patIdWidth;
    /**
     * The width of the study ID to show in pixels.
     */
    static int studyIdWidth;

    static /* initialiser */ {
        // Runs once when the class is loaded; a missing key yields the matching default, and
        // stored values get no range check.
        Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/convert/Converter");
        patNameWidth = prefs.getInt(patNameWidthKey, DEFAULT_NAME_WIDTH);
        patIdWidth = prefs.getInt(patIdWidthKey, DEFAULT_ID_WIDTH);
        studyIdWidth = prefs.getInt(studyIdWidthKey, DEFAULT_STUDY_WIDTH);
    }

    /**
     * Get the patient name field width.
     *
     * @return the field width in pixels.
     */
    static int getPatNameWidth() {
        return patNameWidth;
    }

    /**
     * Set the patient name field width.
     *
     * @param width the field width   in pixels.
     */
    static void setPatNameWidth(int width) {
        // Writes only the preference and not patNameWidth, so getPatNameWidth keeps returning the
        // old value in this run. The stored width is picked up by the static initialiser the next
        // time the class loads.
        Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/convert/Converter");
        prefs.putInt(patNameWidthKey, width);
    }

    /**
     * Get the patient ID field width.
     *
     * @return the field width in pixels.
     */
    static int getPatIdWidth() {
        return patIdWidth;
    }

    /**
     * Set the patient ID field width.
     *
     * @param width the field width   in pixels.
     */
    static void setPatIdWidth(int width) {
        // Like setPatNameWidth, this stores the width without changing patIdWidth.
        Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/convert/Converter");
        prefs.putInt(patIdWidthKey, width);
    }

    /**
     * Get the study ID field width.
     *
     * @return the field width in pixels.
     */
    static int getStudyIdWidth() {
        return studyIdWidth;
    }

    /**
     * Set the study ID field width.
     *
     * @param width the field width in pixels.
     */
    static void setStudyIdWidth(int width) {
        // Stores the width without changing studyIdWidth.
        Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/convert/Converter");
        prefs.putInt(studyIdWidthKey, width);
    }

    /**
     * Construct and initialise a PatientDetailsPanel.
     *
     * @param patient         the patient whose details are to be displayed.
     * @param isDuplicate     true if the patient is a duplicate of another existing patient.
     * @param seriesAreListed true if the patient's series are currently listed in the tree.
     *                        This affects the tool tip text that will be shown when the mouse hovers over.
     */
    PatientDetailsPanel(final com.velsavia.dicomdir.PatientRecord patient,
                        final boolean isDuplicate,
                        final boolean seriesAreListed) {
        super();
        // Anonymised records take precedence, so an anonymised duplicate is shown red, not dark
        // yellow.
        if (patient.isAnonymized()) {
            this.setBackground(Color.RED);
        } else if (isDuplicate) {
            this.setBackground(Color.YELLOW.darker());
        } else {
            this.setBackground(Color.WHITE);
        }

        // A null or whitespace-only accession number keeps the placeholder text; otherwise the
        // raw, untrimmed number is appended.
        String acqNumStr = " (unknown accession no.)";
        if(patient.getAccessionNumber() != null && patient.getAccessionNumber().trim().length() > 0)
            acqNumStr = " accession no. " + patient.getAccessionNumber();

        String descStr = patient.getPatientName() + " study " + patient.getStudyId() + acqNumStr;
        // The tool tip describes what a double-click will do next, so it states the reverse of the
        // current listing state.
        if (seriesAreListed)
            this.setToolTipText("Double-click to hide the series for " + descStr);
        else
            this.setToolTipText("Double-click to list series for " + descStr);

        this.setLayout(new GridBagLayout());
        String dateOfBirthStr = "Unknown";

        // The birth date and the study date each fall back to "Unknown" when absent. The birth
        // date uses the locale's medium style, and the study date uses the fixed day-month-year
        // pattern.
        if (patient.getBirthDate() != null) {
            final Date dateOfBirth = patient.getBirthDate();
            if (dateOfBirth != null)
                dateOfBirthStr = ((DateFormat) dateFormat.clone()).format(dateOfBirth);
        }

        String dateString = "Unknown";
        if (patient.getStudyDateTime() != null)
            dateString = ((DateFormat) shortDateFormat.clone()).format(patient.getStudyDateTime());

        // Widths are logical pixels scaled by UIScaling for the display. The name, ID and study
        // widths come from the configurable static values, and the others are fixed.
        FixedSizeLabel patNameLabel = new FixedSizeLabel(patient.getPatientName(), UIScaling.scaleInt(getPatNameWidth()), iconHeight, Color.BLACK);
        FixedSizeLabel patIDLabel = new FixedSizeLabel(patient.getPatientId(), UIScaling.scaleInt(getPatIdWidth()), iconHeight, Color.BLACK);
        PatientSex sex = patient.getSex();
        // A null sex is shown as a question mark.
        FixedSizeLabel sexLabel = new FixedSizeLabel((sex == null) ? "?" : sex.toString(), UIScaling.scaleInt(22), iconHeight, Color.BLACK);
        FixedSizeLabel dobLabel = new FixedSizeLabel(dateOfBirthStr, UIScaling.scaleInt(90), iconHeight, Color.BLACK);
        FixedSizeLabel studyIDLabel = new FixedSizeLabel(patient.getStudyId(), UIScaling.scaleInt(getStudyIdWidth()), iconHeight, Color.BLACK);
        FixedSizeLabel studyDateLabel = new FixedSizeLabel(dateString, UIScaling.scaleInt(90), iconHeight, Color.BLACK);

        // The icon takes column 0, and every later component uses RELATIVE, which places it just
        // after the previously added one in row 0. The order of these calls is therefore the
        // left-to-right display order.
        GridBagConstrainer.constrain(this, new JLabel(PERSON_ICON),
                0, 0,
                1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST,
                0.0, 0.0,
                0, 0, 0, 2);
        GridBagConstrainer.constrain(this, patNameLabel,
                GridBagConstraints.RELATIVE, 0,
                1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST,
                0.0, 0.0,
                0, 0, 0, 2);
        GridBagConstrainer.constrain(this, new FixedSizeLabel("ID:", UIScaling.scaleInt(20), iconHeight, Color.blue),
                GridBagConstraints.RELATIVE, 0,
                1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST,
                0.0, 0.0,
                0, 0, 0, 2);
        GridBagConstrainer.constrain(this, patIDLabel,
                GridBagConstraints.RELATIVE, 0,
                1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST,
                0.0, 0.0,
                0, 0, 0, 2);
        GridBagConstrainer.constrain(this, new FixedSizeLabel("Sex:", UIScaling.scaleInt(35), iconHeight, Color.blue),
                GridBagConstraints.RELATIVE, 0,
                1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST,
                0.0, 0.0,
                0, 0, 0, 2);
        GridBagConstrainer.constrain(this, sexLabel,
                GridBagConstraints.RELATIVE, 0,
                1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST,
                0.0, 0.0,
                0, 0, 0, 2);
        GridBagConstrainer.constrain(this, new FixedSizeLabel("DoB:", UIScaling.scaleInt(35), iconHeight, Color.blue),
                GridBagConstraints.RELATIVE, 0,
                1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST,
                0.0, 0.0,
                0, 0, 0, 2);
        GridBagConstrainer.constrain(this, dobLabel,
                GridBagConstraints.RELATIVE, 0,
                1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST,
                0.0, 0.0,
                0, 0, 0, 2);
        GridBagConstrainer.constrain(this, new FixedSizeLabel("Study:", UIScaling.scaleInt(50), iconHeight, Color.blue),
                GridBagConstraints.RELATIVE, 0,
                1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST,
                0.0, 0.0,
                0, 0, 0, 2);
        GridBagConstrainer.constrain(this, studyIDLabel,
                GridBagConstraints.RELATIVE, 0,
                1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST,
                0.0, 0.0,
                0, 0, 0, 2);
        GridBagConstrainer.constrain(this, new FixedSizeLabel("Date:", UIScaling.scaleInt(40), iconHeight, Color.blue),
                GridBagConstraints.RELATIVE, 0,
                1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST,
                0.0, 0.0,
                0, 0, 0, 2);
        // Every cell has zero weight, so GridBagLayout gives any extra panel width to the margins
        // around the grid rather than to a label.
        GridBagConstrainer.constrain(this, studyDateLabel,
                GridBagConstraints.RELATIVE, 0,
                1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST,
                0.0, 0.0,
                0, 0, 0, 2);

    }
} // class PatientDetailsPanel
