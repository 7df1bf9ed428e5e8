package com.velsavia.apps.mask;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

/**
 * Listener that changes the state of displayed items based on events to do with the mask image, ROIs
 * or threshold.
 */
final class ThresholdActionListener implements ActionListener
{
    /**
     * The object that contains this one.
     */
    private final ThresholdMaskPanel containingPanel;

    /**
     * The panel to listen to.
     */
    final ThresholdMaskPanel panel;


    /**
     * Constructor.
     *
     * @param panel          the panel to listen to.
     * @param maskingFrame   the panel that contains the threshold and mask selection controls.
     */
    ThresholdActionListener(final ThresholdMaskPanel panel,
                            final ThresholdMaskPanel maskingFrame)
    {
        // When built by ThresholdMaskPanel, panel and containingPanel are the same object.
        this.panel = panel;
        this.containingPanel = maskingFrame;

    } // constructor


    /**
     * Change the state of displayed items based on events to do with the mask image, ROIs or threshold.
     */
    @Override
    public void actionPerformed(ActionEvent event)
    {
        // Every event source is cast to JCheckBox, so the mask type selectors must also be
        // checkboxes. Toggling the threshold box either way clears all mask type selections.
        if ((JCheckBox)event.getSource() == this.containingPanel.thresholdCheckBox)
        {
            this.panel.thresholdLabel.setVisible(this.containingPanel.thresholdCheckBox.isSelected());
            this.panel.thresholdField.setVisible(this.containingPanel.thresholdCheckBox.isSelected());
            this.containingPanel.maskSelectorPanel.deselectAll();
        }
        else
        {
            // Choosing a mask type while thresholding is on switches the threshold off and hides
            // its field, so at most one of them stays active.
            if (this.panel.thresholdCheckBox.isSelected() &&
                this.containingPanel.maskSelectorPanel.isMaskCheckBoxSelected())
            {
                this.panel.thresholdCheckBox.setSelected(false);
                this.panel.thresholdLabel.setVisible(false);
                this.panel.thresholdField.setVisible(false);
            }
        }

    } // actionPerformed()

} // end of class ThresholdActionListener
