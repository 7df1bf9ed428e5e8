/*
 * Lets the user edit the three pixel widths that PatientDetailsPanel uses for its name, ID and
 * study columns. Each spinner starts from the width PatientDetailsPanel currently holds, and
 * restoreDefaults only resets the spinners. Nothing takes effect until savePreferences copies the
 * spinner values into PatientDetailsPanel's static fields and into the user preferences node that
 * PatientDetailsPanel reads when its class is loaded.
 */
package com.velsavia.apps.convert;

import com.velsavia.util.GridBagConstrainer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.prefs.Preferences;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

/**
 * A panel for setting the label widths used to display Patient/Study details.
 */
class LabelWidthsPanel
    extends JPanel
{
    /**
     * Each spinner accepts 10 to 250 in steps of 1. SpinnerNumberModel throws
     * IllegalArgumentException when the starting width is outside that range, so a stored
     * preference below 10 or above 250 makes this panel fail to construct.
     */
    private final JSpinner patNameSpinner = new JSpinner(new SpinnerNumberModel(PatientDetailsPanel.getPatNameWidth(), 10, 250, 1));
    private final JSpinner patIdSpinner = new JSpinner(new SpinnerNumberModel(PatientDetailsPanel.getPatIdWidth(), 10, 250, 1));
    private final JSpinner studyIdSpinner = new JSpinner(new SpinnerNumberModel(PatientDetailsPanel.getStudyIdWidth(), 10, 250, 1));

    /**
     * Construct a new LabelWidthsPanel.
     */
    LabelWidthsPanel() {
        super();
        this.setLayout(new GridBagLayout());
        this.setBorder(new TitledBorder("Label widths for displaying Patient/Study details"));

        // Each row puts a label in column 0 and its spinner in column 1. The filler in column 2 is
        // the only cell with horizontal fill and weight 1.0, so it takes all extra width and keeps
        // the label and spinner packed at the left.
        GridBagConstrainer.constrain(this, new JLabel("Width of Patient Name (screen pixels): "),
                         0, 0,
                         1, 1,
                         GridBagConstraints.NONE, GridBagConstraints.WEST,
                         0.0, 0.0,
                         0, 0,
                         0, 0);
        GridBagConstrainer.constrain(this, this.patNameSpinner,
                         1, 0,
                         1, 1,
                         GridBagConstraints.NONE, GridBagConstraints.WEST,
                         0.0, 0.0,
                         0, 0,
                         0, 0);
        GridBagConstrainer.constrain(this, new JPanel(), // filler
                         2, 0,
                         1, 1,
                         GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                         1.0, 0.0,
                         0, 0,
                         0, 0);

        GridBagConstrainer.constrain(this, new JLabel("Width of Patient ID (screen pixels): "),
                         0, 1,
                         1, 1,
                         GridBagConstraints.NONE, GridBagConstraints.WEST,
                         0.0, 0.0,
                         0, 0,
                         0, 0);
        GridBagConstrainer.constrain(this, this.patIdSpinner,
                         1, 1,
                         1, 1,
                         GridBagConstraints.NONE, GridBagConstraints.WEST,
                         0.0, 0.0,
                         0, 0,
                         0, 0);
        GridBagConstrainer.constrain(this, new JPanel(), // filler
                         2, 1,
                         1, 1,
                         GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                         1.0, 0.0,
                         0, 0,
                         0, 0);

        GridBagConstrainer.constrain(this, new JLabel("Width of Study Description (screen pixels): "),
                         0, 2,
                         1, 1,
                         GridBagConstraints.NONE, GridBagConstraints.WEST,
                         0.0, 0.0,
                         0, 0,
                         0, 0);
        // The third row edits studyIdWidth, the width of the study column in PatientDetailsPanel.
        GridBagConstrainer.constrain(this, this.studyIdSpinner,
                         1, 2,
                         1, 1,
                         GridBagConstraints.NONE, GridBagConstraints.WEST,
                         0.0, 0.0,
                         0, 0,
                         0, 0);
        GridBagConstrainer.constrain(this, new JPanel(), // filler
                         2, 2,
                         1, 1,
                         GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                         1.0, 0.0,
                         0, 0,
                         0, 0);
    } // constructor

    /**
     * Restore the default values.
     */
    public void restoreDefaults()
    {
        // These values equal PatientDetailsPanel's DEFAULT_NAME_WIDTH, DEFAULT_ID_WIDTH and
        // DEFAULT_STUDY_WIDTH, and they only change the spinners until savePreferences is called.
        this.patNameSpinner.setValue(180);
        this.patIdSpinner.setValue(100);
        this.studyIdSpinner.setValue(45);
    } // restoreDefaults()

    /**
     * Save the current preferences.
     */
    public void savePreferences()
    {
        Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/convert/Converter");
        // The casts hold because the spinner models were built from int values, so getValue
        // returns Integer. Updating the static fields first makes panels built later in this run
        // use the new widths. The putInt calls below write the same keys that
        // PatientDetailsPanel's static initialiser reads on the next start.
        PatientDetailsPanel.patNameWidth = (Integer)this.patNameSpinner.getValue();
        PatientDetailsPanel.patIdWidth = (Integer)this.patIdSpinner.getValue();
        PatientDetailsPanel.studyIdWidth = (Integer)this.studyIdSpinner.getValue();
        prefs.putInt("patNameFieldWidth", PatientDetailsPanel.patNameWidth);
        prefs.putInt("patIDFieldWidth", PatientDetailsPanel.patIdWidth);
        prefs.putInt("studyIDFieldWidth", PatientDetailsPanel.studyIdWidth);
    } // savePreferences() method

} // LabelWidthsPanel class
