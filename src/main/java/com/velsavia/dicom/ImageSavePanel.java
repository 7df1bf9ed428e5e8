/*
 * Builds a three-row preferences form for modality, patient position and pulse sequence type, each
 * row pairing an "Always ask" check box with a chooser for the value used when the user is not
 * asked. A ToggleEnabledListener keeps each chooser enabled only while its check box is clear.
 * load copies the stored flags and chooser defaults onto the screen and runs from the constructor.
 * setDefaults changes only the on-screen state, while save writes the flags through the static
 * setters of Modality, PatientPosition and ScanningSequence and has each chooser store its own
 * default.
 */
package com.velsavia.dicom;

import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.PreferencesSettable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * A panel for settings image save preferences.
 */
class ImageSavePanel extends JPanel {
    private final PreferencesSettable settable;

    /**
     * JCheckBox object for indicating whether to assume the modality if not known.
     */
    private final JCheckBox alwaysAskModality = new JCheckBox("Always ask");

    /**
     * Drop down menu object for selecting a Modality default, only used when the check box
     * {@link #alwaysAskModality} is not selected.
     */
    private final ModalityComboBox modalityChooser = new ModalityComboBox(false);

    /**
     * JCheckBox object for indicating whether to assume the patient position if not known.
     */
    private final JCheckBox alwaysAskPatientPosition = new JCheckBox("Always ask");

    /**
     * Drop down menu object for selecting a default Patient Position, used when the
     * {@link #alwaysAskPatientPosition} check box is not selected.
     */
    private final PatientPositionChooser patientPositionChooser = new PatientPositionChooser();

    /**
     * JCheckBox object for indicating whether to assume the pulse sequence type if not known.
     */
    private final JCheckBox alwaysAskPulseSequence = new JCheckBox("Always ask");

    /**
     * Drop down menu object for selecting the default pulse sequence type, only used when the check box
     * {@link #alwaysAskPulseSequence} is not selected.
     */
    private final PulseSequenceChooser pulseSequenceChooser = new PulseSequenceChooser();

    /**
     * Constructor.
     *
     * @param settable reference to the object to which errors are to be reported.
     */
    ImageSavePanel(final PreferencesSettable settable) {
        super();
        this.settable = settable;

        this.setLayout(new GridBagLayout());
        this.setBorder(new TitledBorder("DICOM image save settings (when not known)"));
        // Grid row for the next label, check box and chooser; it is 0 for modality, 1 for patient
        // position and 2 for pulse sequence type, while the columns stay fixed at 0 for the label,
        // 1 for the check box and 2 for the chooser.
        int currentRowBaseline = 0;
        this.alwaysAskModality.setToolTipText("<html>Whether to ask about the modality if it " +
                "is not known<br><ul>" +
                "<li>if selected, the user is always prompted for the modality" +
                "<li>if not selected, the modality will be set to the selection from this list</ul>");
        this.alwaysAskPatientPosition.setToolTipText("<html>Whether to ask about the patient position " +
                "if it is not known<br><ul>" +
                "<li>if selected, the user is always prompted for the patient position" +
                "<li>if not selected, the patient position will be set to the selection from this list</ul>");
        this.alwaysAskPulseSequence.setToolTipText("<html>Whether to ask the pulse sequence type " +
                "if it is not known<br><ul>" +
                "<li>if selected, the user is always prompted for the pulse sequence type" +
                "<li>if not selected, the pulse sequence type will be set to the selection from this list</ul>");
        // Each listener flips only its own chooser, so ticking "Always ask" for patient position
        // disables just the patient position chooser; these listeners react only to user clicks,
        // which is why load and setDefaults set the enabled state themselves.
        this.alwaysAskPatientPosition.addActionListener(new ToggleEnabledListener(this.alwaysAskPatientPosition,
                this.patientPositionChooser));
        this.alwaysAskModality.addActionListener(new ToggleEnabledListener(this.alwaysAskModality,
                this.modalityChooser));
        this.alwaysAskPulseSequence.addActionListener(new ToggleEnabledListener(this.alwaysAskPulseSequence,
                this.pulseSequenceChooser));
        // The label and check box end their argument lists with 5 while the chooser in column 2
        // ends with 0, and every row repeats this pattern so the three rows line up.
        GridBagConstrainer.constrain(this,
                new JLabel("Modality"),
                0, currentRowBaseline,
                1, 1,
                GridBagConstraints.NONE, GridBagConstraints.NORTHWEST,
                0.0, 0.0,
                0, 0, 0, 5);
        GridBagConstrainer.constrain(this,
                this.alwaysAskModality,
                1, currentRowBaseline,
                1, 1,
                GridBagConstraints.NONE, GridBagConstraints.NORTHWEST,
                0.0, 0.0,
                0, 0, 0, 5);
        GridBagConstrainer.constrain(this,
                this.modalityChooser,
                2, currentRowBaseline,
                1, 1,
                GridBagConstraints.NONE, GridBagConstraints.NORTHWEST,
                0.0, 0.0,
                0, 0, 0, 0);
        // Move to the next row before placing the patient position controls; without it they would
        // land on top of the modality row.
        currentRowBaseline++;
        GridBagConstrainer.constrain(this,
                new JLabel("Patient Position"),
                0, currentRowBaseline,
                1, 1,
                GridBagConstraints.NONE, GridBagConstraints.NORTHWEST,
                0.0, 0.0,
                0, 0, 0, 5);
        GridBagConstrainer.constrain(this,
                this.alwaysAskPatientPosition,
                1, currentRowBaseline,
                1, 1,
                GridBagConstraints.NONE, GridBagConstraints.NORTHWEST,
                0.0, 0.0,
                0, 0, 0, 5);
        GridBagConstrainer.constrain(this,
                this.patientPositionChooser,
                2, currentRowBaseline,
                1, 1,
                GridBagConstraints.NONE, GridBagConstraints.NORTHWEST,
                0.0, 0.0,
                0, 0, 0, 0);
        currentRowBaseline++;
        GridBagConstrainer.constrain(this,
                new JLabel("Pulse sequence type"),
                0, currentRowBaseline,
                1, 1,
                GridBagConstraints.NONE, GridBagConstraints.NORTHWEST,
                0.0, 0.0,
                0, 0, 0, 5);
        GridBagConstrainer.constrain(this,
                this.alwaysAskPulseSequence,
                1, currentRowBaseline,
                1, 1,
                GridBagConstraints.NONE, GridBagConstraints.NORTHWEST,
                0.0, 0.0,
                0, 0, 0, 5);
        GridBagConstrainer.constrain(this,
                this.pulseSequenceChooser,
                2, currentRowBaseline,
                1, 1,
                GridBagConstraints.NONE, GridBagConstraints.NORTHWEST,
                0.0, 0.0,
                0, 0, 0, 0);

        // Loading last means the panel opens showing the stored preferences, with each chooser
        // already enabled or disabled to match its check box.
        this.load();
    }

    /**
     * Loads the values from the preference store to the screen, overwriting any previous settings.
     */
    public void load() {
        // The flag is applied twice, once to the check box and once, inverted, to the chooser,
        // because setSelected on a JCheckBox fires no action event and the ToggleEnabledListener
        // would not run; a stored true gives a ticked box and a disabled chooser.
        final boolean modalityAlwaysAsk = Modality.isAlwaysAsk();
        this.alwaysAskModality.setSelected(modalityAlwaysAsk);
        this.modalityChooser.setEnabled(!modalityAlwaysAsk);
        // restoreDefault runs whether or not the chooser is enabled, so a disabled chooser is
        // refreshed too and holds its value for when the box is later cleared.
        this.modalityChooser.restoreDefault();
        final boolean patientPositionAlwaysAsk = PatientPosition.isAlwaysAsk();
        this.alwaysAskPatientPosition.setSelected(patientPositionAlwaysAsk);
        this.patientPositionChooser.setEnabled(!patientPositionAlwaysAsk);
        this.patientPositionChooser.restoreDefault();
        final boolean pulseSequenceAlwaysAsk = ScanningSequence.isAlwaysAsk();
        this.alwaysAskPulseSequence.setSelected(pulseSequenceAlwaysAsk);
        this.pulseSequenceChooser.setEnabled(!pulseSequenceAlwaysAsk);
        this.pulseSequenceChooser.restoreDefault();
    } // load()

    /**
     * Sets the default values of the settings.
     */
    public void setDefaults() {
        // The defaults are "Always ask" for all three rows, so every chooser ends up disabled;
        // resetToDefault still runs so each chooser's selection is reset even while it is
        // disabled.
        final boolean modalityDefault = true;
        this.alwaysAskModality.setSelected(modalityDefault);
        this.modalityChooser.setEnabled(!modalityDefault);
        this.modalityChooser.resetToDefault();
        final boolean patientPositionDefault = true;
        this.alwaysAskPatientPosition.setSelected(patientPositionDefault);
        this.patientPositionChooser.setEnabled(!patientPositionDefault);
        this.patientPositionChooser.resetToDefault();
        final boolean pulseSequenceDefault = true;
        this.alwaysAskPulseSequence.setSelected(pulseSequenceDefault);
        this.pulseSequenceChooser.setEnabled(!pulseSequenceDefault);
        this.pulseSequenceChooser.resetToDefault();
    }

    /**
     * Saves the current settings in preferences.
     */
    public void save() {
        // The flag and the chooser's default are both saved for every row, even when the box is
        // ticked and the chooser is disabled, so a value chosen earlier survives a later switch
        // away from "Always ask".
        Modality.setAlwaysAsk(this.alwaysAskModality.isSelected());
        this.modalityChooser.saveDefault();
        PatientPosition.setAlwaysAsk(this.alwaysAskPatientPosition.isSelected());
        this.patientPositionChooser.saveDefault();
        ScanningSequence.setAlwaysAsk(this.alwaysAskPulseSequence.isSelected());
        this.pulseSequenceChooser.saveDefault();
    }
}
