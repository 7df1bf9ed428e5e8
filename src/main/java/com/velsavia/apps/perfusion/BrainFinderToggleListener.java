package com.velsavia.apps.perfusion;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The button listener class for the MRI modality selection.
 */
final class BrainFinderToggleListener implements ActionListener
{
    final private PerfusionAnalysisFrame owner;

    /**
     * Constructor - remembers the parent object.
     *
     * @param o the PerfusionAnalysisFrame for callbacks to enable/disable components.
     */
    BrainFinderToggleListener(final PerfusionAnalysisFrame o)
    {
        this.owner = o;
    }

    /**
     * Action performed method.
     * Shows or hides the MRI-specific components and enables or disables
     * the automatic AIF and the brain finder, depending on whether MRI is selected.
     */
    @Override
    public void actionPerformed(final ActionEvent e)
    {
        // Every MRI-only control follows the MRI button, so deselecting it hides those panels and
        // turns off automatic AIF and brain finding together.
        final boolean enable = this.owner.mriButton.isSelected();

        // update the dynamic contrast panel
        this.owner.scanTePanel.setVisible(enable);
        this.owner.arterialPanel.setVisible(enable);

        // update AIF selection panel
        this.owner.aifSelectionPanel.setAutomaticAvailable(enable);

        this.owner.maskSelectorPanel.setEnableBrainFinder(enable);

        // Panel visibility has changed, so the frame is repacked to fit its new contents.
        this.owner.pack();
    }

} // class BrainFinderToggleListener
