package com.velsavia.dicom;

import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.MessageShower;
import com.velsavia.util.PreferencesSettable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Provides a panel for setting preferences relating to DICOM.
 *
 */
public class DicomPreferencesPanel extends JPanel {
    /**
     * The object to which errors and status messages are reported.
     */
    private final PreferencesSettable settable;

    /**
     * Both sub-panels load stored preferences in their own constructors, so this panel shows the
     * saved values as soon as it is built.
     */
    private final ImageSavePanel imageSavePanel;
    private final QueryRetrievePanel queryRetrievePanel;

    /**
     * Constructor.
     *
     * @param settable reference to the object to which errors are to be reported.
     */
    public DicomPreferencesPanel(final PreferencesSettable settable) {
        super();
        this.settable = settable;

        this.imageSavePanel = new ImageSavePanel(this.settable);
        this.queryRetrievePanel = new QueryRetrievePanel(this.settable);

        // build the GUI

        this.setLayout(new GridBagLayout());
        GridBagConstrainer.constrain(this,
                this.imageSavePanel,
                0, 0,
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTHWEST,
                1.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(this,
                this.queryRetrievePanel,
                0, GridBagConstraints.RELATIVE,
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTHWEST,
                1.0, 0.0,
                0, 0, 0, 0);
        // An empty panel with weight 1.0 in both directions takes up the spare space, keeping the
        // two sub-panels at the top.
        GridBagConstrainer.constrain(this,
                new JPanel(),
                0, GridBagConstraints.RELATIVE,
                1, 1,
                GridBagConstraints.BOTH, GridBagConstraints.WEST,
                1.0, 1.0,
                0, 0, 0, 5);
    } // constructor

    /**
     * Reverts to the saved settings.
     */
    public void revert() {
        this.imageSavePanel.load();
        this.queryRetrievePanel.load();
        // Status messages appear only when the settable also implements MessageShower; otherwise
        // they are dropped.
        if (this.settable instanceof MessageShower)
            ((MessageShower) this.settable).showStatus("DICOM settings reverted");

    } // revert()

    /**
     * Sets the default values of the settings.
     */
    public void setDefaults() {
        this.imageSavePanel.setDefaults();
        // reset() only changes the on-screen values; nothing is written until save() is called.
        this.queryRetrievePanel.reset();
        if (this.settable instanceof MessageShower)
            ((MessageShower) this.settable).showStatus("DICOM defaults set");

    } // setDefaults()

    /**
     * Saves the current settings in preferences.
     * <p>
     * If there is a problem, a dialog is shown to the user using the
     * {@link PreferencesSettable} for this object.
     * </p>
     */
    public void save() {
        this.imageSavePanel.save();
        this.queryRetrievePanel.save();

        // This dialog is shown whatever errors the sub-panels reported through the settable during
        // save.
        JOptionPane.showMessageDialog(this,
                "DICOM preferences saved",
                "Saved",
                JOptionPane.INFORMATION_MESSAGE);
        if (this.settable instanceof MessageShower)
            ((MessageShower) this.settable).showStatus("DICOM settings saved");

    } // save()


} // class DicomPreferencesPanel
