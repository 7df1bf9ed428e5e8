package com.velsavia.dynamic;

import com.velsavia.util.InvalidArgumentException;

import java.awt.Dialog;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Correlate editor dialog.
 */
class CorrelateEditorDialog extends JDialog {
    private final GLM.Panel glmPanel;
    private final Correlate.DisplayPanel correlateDisplayPanel;
    private final Correlate.Panel correlatePanel;
    private boolean discardChangesFlag = false;

    /**
     * Create a new correlate editor dialog.
     * @param glmPanel         The parent GLM panel.
     * @param correlateDisplayPanel   The Correlate display panel that holds the correlate.
     * @param correlate        The correlate being edited.
     * @param design           The design passed to the correlate panel.
     * @param basename         The basename passed to the correlate panel.
     */
    CorrelateEditorDialog(final GLM.Panel glmPanel,
                          final Correlate.DisplayPanel correlateDisplayPanel,
                          final Correlate correlate,
                          final Correlate.Design design,
                          final String basename) {
        // Application-modal, so other windows get no input until the editor closes.
        super(glmPanel.parentFrame, "Correlate editor", Dialog.ModalityType.APPLICATION_MODAL);
        this.glmPanel = glmPanel;
        this.correlateDisplayPanel = correlateDisplayPanel;
        // The display panel's time units are passed in here and again when the edits are
        // committed.
        final GLMCorrelates.TUnits tUnits = correlateDisplayPanel.getTUnits();
        this.correlatePanel = new Correlate.Panel(this,
                basename,
                correlate,
                tUnits,
                design);
        this.add(this.correlatePanel);
        this.pack();
    }

    /**
     * Tell the editor that it should discard any changes made to the correlate when closed.
     */
    void discardChanges() {
        // Nothing in this class clears the flag, so every later close of this dialog also skips
        // the commit.
        this.discardChangesFlag = true;
    }

    /**
     * Sets the visibility of the editor dialog.
     *
     * @param show If <code>true</code> the editor dialog becomes visible, otherwise it is made invisible.
     *             It also inserts the edited correlate into the Correlate display panel.
     */
    public void setVisible(final boolean show) {
        // Closing commits the edits unless discardChanges() was called; showing the dialog never
        // commits anything.
        if (!show & !this.discardChangesFlag) {        // dialog is being closed - make the changes persistent
            try {
                this.correlateDisplayPanel.setCorrelate(this.correlatePanel.getCorrelateName(),
                        this.correlatePanel.getPhases(),
                        this.correlatePanel.getProduceTStatistics(),
                        this.correlateDisplayPanel.getTUnits());
                // Refreshes the contrasts panel's correlate list only after setCorrelate succeeds;
                // if setCorrelate throws, the contrasts are left as they were.
                this.glmPanel.contrastsPanel.setCorrelates(this.glmPanel.correlatesPanel.getCorrelates());
            } catch (InvalidArgumentException e) {
                JOptionPane.showMessageDialog(this.correlatePanel,
                        "Error: " + e.getMessage() + ".",
                        "Invalid Correlate",
                        JOptionPane.ERROR_MESSAGE);
                // Returning here skips super.setVisible(false), so the dialog stays open and the
                // user can correct the invalid entry.
                return;
            }
        }
        super.setVisible(show);
    }

}
