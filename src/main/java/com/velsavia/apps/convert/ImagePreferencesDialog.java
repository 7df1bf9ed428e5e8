/*
 * Shows the image-conversion preference panels in one modal dialog, with a status line and a Done
 * button below them. All panels built from preferences share one node. setDefaults and
 * savePreferences pass each request to every panel in the same order and then report in the status
 * field. Errors are shown both in the owning frame and in the status field. A static helper reads
 * the one-file-per-slice DICOM flag from that node without needing a dialog instance.
 */
package com.velsavia.apps.convert;

import com.velsavia.util.DoneButton;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.PreferencesPanel;
import com.velsavia.util.PreferencesSettable;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.prefs.Preferences;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A dialog to display the image conversion preferences panels.
 */
class ImagePreferencesDialog extends JDialog implements PreferencesSettable
{
    /**
     * Key under the shared preferences node, read by isOneSlicePerFile.
     */
    private final static String PREF_ONE_SLICE_KEY = "oneSlicePerFileDICOM";
    /**
     * Value returned when the key has not been stored.
     */
    private final static boolean ONE_SLICE_DEFAULT = false;

    /**
     * Panel for the time point split setting, built from the shared preferences node.
     */
    private final com.velsavia.dicomdir.TimePointSplitPanel importPanel;

    private final com.velsavia.dicomdir.StoragePanel storagePanel;

    // Image save options panel.
    private final DicomConvertPanel optionsPanel;

    /**
     * Panel built without a preferences node; it uses restoreDefaults and a no-argument
     * savePreferences.
     */
    private final LabelWidthsPanel labelWidthsPanel;

    /** The panel for DICOM options. */
    private final com.velsavia.dicomdir.DicomOptionsPanel dicomOptionsPanel;

    /**
     * Built with this dialog and the same node path as the other panels.
     */
    private final PreferencesPanel preferencesPanel;

    /** The Done button. */
    private final DoneButton doneButton;

    /** Status text field. */
    private JTextField statusField = new JTextField();

    /** Our parent. */
    private final ImageTreeFrame owner;


    /** Our constructor.  */
    ImagePreferencesDialog(ImageTreeFrame owner)
    {
        // Modal, so the owner frame gets no input while this dialog is showing.
        super(owner, "Image Conversion Preferences", true);
        this.owner = owner;

        // This path must stay the same as the ones at the PreferencesPanel construction and in
        // isOneSlicePerFile, or the panels and the static reader would use different stores.
        Preferences preferences = Preferences.userRoot().node("/com/velsavia/importimage");

        this.importPanel = new com.velsavia.dicomdir.TimePointSplitPanel(preferences);
        this.storagePanel = new com.velsavia.dicomdir.StoragePanel(preferences);
        // The dialog is passed in twice, along with the shared node.
        this.optionsPanel = new DicomConvertPanel(this, this, preferences);
        this.labelWidthsPanel = new LabelWidthsPanel();
        this.dicomOptionsPanel = new com.velsavia.dicomdir.DicomOptionsPanel();
        this.preferencesPanel = new PreferencesPanel(this, "/com/velsavia/importimage");

        // Read-only status display; the white background keeps it looking like an ordinary field
        // even though it cannot be edited.
        this.statusField.setEditable(false);
        this.statusField.setBackground(java.awt.Color.white);
        // Shows "Prefs: " with no message until an action reports.
        this.setStatus("");

        // create the Done button:
        this.doneButton = new DoneButton(this, "Done", "Finish with preferences");

        // layout the status and done buttons:
        JPanel doneButtonPanel = new JPanel();
        doneButtonPanel.setLayout(new GridBagLayout());
        // HORIZONTAL fill lets the status field widen, while the Done button at 679 uses fill NONE
        // and keeps its own size.
        GridBagConstrainer.constrain(doneButtonPanel, this.statusField,
                                     GridBagConstraints.RELATIVE,
                                     GridBagConstraints.REMAINDER,
                                     1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.SOUTHWEST,
                                     1, 0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(doneButtonPanel, this.doneButton,
                                     GridBagConstraints.RELATIVE,
                                     GridBagConstraints.REMAINDER,
                                     1, 1, GridBagConstraints.NONE, GridBagConstraints.SOUTHEAST,
                                     0, 0,
                                     0, 0, 0, 2);

        // layout the panel of panels;
        Container dlgContentPane = this.getContentPane();
        // Panels are placed in the order of these calls, each with BOTH fill; only the done-button
        // row uses HORIZONTAL fill with a SOUTH anchor.
        dlgContentPane.setLayout(new GridBagLayout());
        GridBagConstrainer.constrain(dlgContentPane, this.importPanel,
                                     0,
                                     GridBagConstraints.RELATIVE,
                                     1, 1, GridBagConstraints.BOTH, GridBagConstraints.NORTHWEST,
                                     1, 1,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(dlgContentPane, this.storagePanel,
                                     0,
                                     GridBagConstraints.RELATIVE,
                                     1, 1, GridBagConstraints.BOTH, GridBagConstraints.NORTHWEST,
                                     1, 1,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(dlgContentPane, this.optionsPanel,
                                     0,
                                     GridBagConstraints.RELATIVE,
                                     1, 1, GridBagConstraints.BOTH, GridBagConstraints.NORTHWEST,
                                     1, 1,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(dlgContentPane, this.labelWidthsPanel,
                                     0,
                                     GridBagConstraints.RELATIVE,
                                     1, 1, GridBagConstraints.BOTH, GridBagConstraints.NORTHWEST,
                                     1, 1,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(dlgContentPane, this.dicomOptionsPanel,
                                     0,
                                     GridBagConstraints.RELATIVE,
                                     1, 1, GridBagConstraints.BOTH, GridBagConstraints.NORTHWEST,
                                     1, 1,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(dlgContentPane, this.preferencesPanel,
                                     0,
                                     GridBagConstraints.RELATIVE,
                                     1, 1, GridBagConstraints.BOTH, GridBagConstraints.NORTHWEST,
                                     1, 1,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(dlgContentPane, doneButtonPanel,
                                     0,
                                     GridBagConstraints.RELATIVE,
                                     1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.SOUTH,
                                     1, 0,
                                     0, 0, 0, 0);

        // pack and centre:
        this.pack();
        // Centring needs the final size, so it must follow pack().
        com.velsavia.util.FrameUtils.centreComponent(this, owner);
    } // constructor

    @Override
    public void setDefaults()
    {
        // Resets every panel; LabelWidthsPanel uses its own restoreDefaults method instead of
        // setDefaults.
        this.importPanel.setDefaults();
        this.storagePanel.setDefaults();
        this.optionsPanel.setDefaults();
        this.labelWidthsPanel.restoreDefaults();
        this.dicomOptionsPanel.setDefaults();
        this.setStatus("defaults set");
    } // setDefaults method

    @Override
    public void savePreferences(Preferences preferences)
    {
        // The given node is passed to every panel except LabelWidthsPanel, whose save takes no
        // argument.
        this.importPanel.savePreferences(preferences);
        this.storagePanel.savePreferences(preferences);
        this.optionsPanel.savePreferences(preferences);
        this.labelWidthsPanel.savePreferences();
        this.dicomOptionsPanel.savePreferences(preferences);
        this.setStatus("preferences saved");
    } // savePreferences method


    @Override
    public void showError(String message)
    {
        // The owner frame shows the error and the status line repeats it.
        this.owner.showError(message);
        this.setStatus(message);
    }

    void clearStatus()
    {
        this.setStatus("");
    }

    /**
     * Synchronized on the dialog; adds the prefix, so setStatus("defaults set") displays "Prefs:
     * defaults set".
     */
    synchronized void setStatus(String message)
    {
        this.statusField.setText("Prefs: " + message);
    }

    public static boolean isOneSlicePerFile()
    {
        // Reads the stored value on each call, so it reflects the latest saved preference; it
        // returns false when the key is absent.
        Preferences preferences = Preferences.userRoot().node("/com/velsavia/importimage");
        return preferences.getBoolean(PREF_ONE_SLICE_KEY, ONE_SLICE_DEFAULT);
    }
}
