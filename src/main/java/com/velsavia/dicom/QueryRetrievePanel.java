/*
 * Edits the DICOM query/retrieve preferences: whether C-MOVE replaces C-GET, whether C-MOVE
 * results go to an external Storage Server, and the internal and external server nodes. Both check
 * boxes route their clicks to updateEnabled, which keeps each control usable only when its setting
 * applies. load pulls values from DicomSettings and runs from the constructor. save pushes them
 * back and reports problems through the PreferencesSettable, and reset clears the panel without
 * touching stored preferences.
 */
package com.velsavia.dicom;

import com.velsavia.dicom.association.DicomNode;
import com.velsavia.dicom.association.NodeInputPanel;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.PreferencesSettable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * A panel for setting DICOM query/retrieve preferences.
 *
 */
class QueryRetrievePanel extends JPanel {
    /**
     * Receives the error messages from save when a node is missing or cannot be read.
     */
    private final PreferencesSettable settable;
    private final JCheckBox useCMoveCheckBox = new JCheckBox("Use C-MOVE, not C-GET in Query-Retrieve operations");
    private final JCheckBox useExternalStorageCheckBox = new JCheckBox("Use an external Storage Server for C-MOVE operations, when saving to disk");
    private final NodeInputPanel internalNodePanel = new NodeInputPanel(false);
    private final NodeInputPanel externalNodePanel = new NodeInputPanel(true);

    /**
     * Constructor.
     *
     * @param settable reference to the object to which errors are to be reported.
     */
    QueryRetrievePanel(final PreferencesSettable settable) {
        super();

        this.settable = settable;

        this.setBorder(new TitledBorder("DICOM Query/Retrieve preferences"));
        this.internalNodePanel.setBorder(new TitledBorder("Internal Storage Server node configuration"));
        this.externalNodePanel.setBorder(new TitledBorder("External Storage Server node configuration"));
        this.useCMoveCheckBox.setToolTipText("<html>" +
                "Use C-MOVE operations to transfer images from remote nodes during.<br>" +
                "Query-Retrieve. This allows you, when saving images to disk, to transfer images<br>" +
                "to a DICOM Storage Server, either running locally or remotely." +
                "Also, if Query-Retieve us failing, using C-MOVE instead of C-GET may solve the problem.");
        this.useExternalStorageCheckBox.setToolTipText("<html>" +
                "If you select this option, when retrieving images with Query-Retrieve, and <br>" +
                "save to disk, the images will be sent to an external Storage Server already running<br>" +
                "either locally or remotely.<br>" +
                "Retrieving images to a Storage Server in this way comes into effect only when <br>" +
                "you select \"Save to disk\" in the Query-Retrieve tool.");
        // Both listeners just call updateEnabled, so a click on either check box refreshes the
        // enabled state of every dependent control.
        this.useCMoveCheckBox.addActionListener(new QueryRetrieveActionListener(this));
        this.useExternalStorageCheckBox.addActionListener(new ExternalStorageActionListener(this));

        // build the GUI
        this.setLayout(new GridBagLayout());
        GridBagConstrainer.constrain(this,
                this.useCMoveCheckBox,
                0, 0,
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(this,
                this.useExternalStorageCheckBox,
                0, GridBagConstraints.RELATIVE,
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(this,
                this.internalNodePanel,
                0, GridBagConstraints.RELATIVE,
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);
        // Only this last row takes vertical weight and fills both ways, so any extra height goes
        // to the external node panel while the rows above keep their preferred height.
        GridBagConstrainer.constrain(this,
                this.externalNodePanel,
                0, GridBagConstraints.RELATIVE,
                1, 1,
                GridBagConstraints.BOTH, GridBagConstraints.WEST,
                1.0, 1.0,
                0, 0, 0, 0);
        this.load();

    }

    /**
     * Sets the enabled state within the dialog, according to the current selections in the check boxes.
     */
    final void updateEnabled() {
        // C-MOVE gates everything below it: with C-MOVE clear, the external check box and both
        // node panels are disabled; with it ticked, the internal panel is enabled and the external
        // panel follows the external check box, so C-MOVE on with external off leaves only the
        // external panel disabled.
        if (this.useCMoveCheckBox.isSelected()) {
            this.useExternalStorageCheckBox.setEnabled(true);
            this.internalNodePanel.setEnabled(true);
            if (this.useExternalStorageCheckBox.isSelected())
                this.externalNodePanel.setEnabled(true);
            else
                this.externalNodePanel.setEnabled(false);
        } else {
            this.useExternalStorageCheckBox.setEnabled(false);
            this.internalNodePanel.setEnabled(false);
            this.externalNodePanel.setEnabled(false);
        }
    } // updateEnabled


    /**
     * Loads the values from the preference store to the screen, overwriting any previous settings.
     */
    public void load() {
        this.useCMoveCheckBox.setSelected(DicomSettings.isUseCMove());
        this.useExternalStorageCheckBox.setSelected(DicomSettings.isUseExternalStorageServer());
        this.internalNodePanel.setNode(DicomSettings.getInternalStorageServerNode());
        this.externalNodePanel.setNode(DicomSettings.getExternalStorageServerNode());
        // Needed because setSelected does not fire the check boxes' action listeners, so without
        // this call the enabled states would still reflect the previous selections.
        this.updateEnabled();

    } // load()

    /**
     * Saves the current settings in preferences.
     * <p>
     * If there is a problem, a dialog is shown to the user using the
     * {@link PreferencesSettable} for this object.
     * </p>
     */
    public void save() {
        // The two flags are stored before any node is checked, so they are saved even when a node
        // error is shown below.
        DicomSettings.setUseCMove(this.useCMoveCheckBox.isSelected());
        DicomSettings.setUseExternalStorageServer(this.useExternalStorageCheckBox.isSelected());
        // Nodes are read and stored only when C-MOVE is ticked; with it clear, the node panels are
        // ignored and the node values already in DicomSettings stay as they were.
        if (this.useCMoveCheckBox.isSelected()) {
            try {
                final DicomNode node = this.internalNodePanel.getNode();
                // A null node or an InvalidArgumentException shows an error and leaves the stored
                // internal node unchanged, and saving then carries on to the external node.
                if (node == null)
                    this.settable.showError("the internal Storage Server node must be configured when using C-MOVE");
                else {
                    DicomSettings.setInternalStorageServerNode(node);
                }
            } catch (InvalidArgumentException ex) {
                this.settable.showError("invalid internal Storage Server node: " + ex.getMessage());
            }
            // The external node is required only when both C-MOVE and external storage are ticked,
            // the same condition under which updateEnabled enables its panel.
            if (this.useExternalStorageCheckBox.isSelected()) {
                try {
                    final DicomNode node = this.externalNodePanel.getNode();
                    if (node == null)
                        this.settable.showError("the external Storage Server node is not configured");
                    else {
                        DicomSettings.setExternalStorageServerNode(node);
                    }
                } catch (InvalidArgumentException ex) {
                    this.settable.showError("invalid external Storage Server node: " + ex.getMessage());
                }
            }
        }
    } // save()

    /**
     * Reset the panel to default values.
     * This does not write the changes to preferences - it merely updates the panel. The user must call {@link #save()}
     * to write the changes to preferences.
     */
    public void reset() {
        // Both check boxes are cleared and both node panels emptied, so the following
        // updateEnabled disables every control except the C-MOVE check box.
        this.useCMoveCheckBox.setSelected(false);
        this.useExternalStorageCheckBox.setSelected(false);
        this.internalNodePanel.setNode((DicomNode) null);
        this.externalNodePanel.setNode((DicomNode) null);
        this.updateEnabled();
    } // reset()


}
