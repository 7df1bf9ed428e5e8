/*
 * Relabels the owning frame's arrival-time and analysis-end fields whenever the time mode changes.
 * The unit chosen in arrivalTimePanel decides the wording for both fields at once, either scan
 * numbers or seconds. After relabeling, it asks the frame to refresh the roaming response.
 */
package com.velsavia.apps.perfusion;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The listener for changes in scan/time mode.
 */
final class ScanModeLabelListener implements ActionListener
{
    final private PerfusionAnalysisFrame owner;

    /**
     * Constructor - remembers the parent object.
     *
     * @param o the PerfusionAnalysisFrame whose labels are updated.
     */
    ScanModeLabelListener(final PerfusionAnalysisFrame o)
    {
        this.owner = o;
    }

    /**
     * Action performed method.
     * Updates the labels and tool tips for the selected scan/time mode.
     */
    @Override
    public void actionPerformed(final ActionEvent e)
    {
        // Only SCAN_NUMBER takes this branch; every other unit falls to the seconds wording below.
        if (this.owner.arrivalTimePanel.getUnits() == AnalysisTimeUnit.SCAN_NUMBER)
        {
            this.owner.arrivalTimeLabel.setText("Scan number at contrast arrival");
            // A scan number has no unit, so both units labels are cleared rather than left showing
            // "seconds".
            this.owner.arrivalTimeUnitsLabel.setText("");
            this.owner.analysisEndLabel.setText("Analysis end scan number");
            this.owner.analysisEndUnitsLabel.setText("");
            // The leading "<html>" makes Swing render the tool tip as HTML, so each "<br>" becomes
            // a line break.
            this.owner.arrivalTimeField.setToolTipText("<html>Enter the (integer) scan number at which contrast agent<br>" +
                "arrives in the feeding artery or tissue.");
            this.owner.analysisEndField.setToolTipText("<html>Enter the (integer) scan number at which analysis should end.<br>" +
                 "All images after this point are ignored in the analysis.<br>" +
                 "Leave blank to include all scans in the analysis.");
        }
        else
        {
            this.owner.arrivalTimeLabel.setText("Time of contrast arrival");
            this.owner.arrivalTimeUnitsLabel.setText("seconds");
            this.owner.analysisEndLabel.setText("Analysis end time");
            this.owner.analysisEndUnitsLabel.setText("seconds");
            this.owner.arrivalTimeField.setToolTipText("<html>Enter the time at which contrast agent<br>" +
                "arrives in the feeding artery or tissue.");
            this.owner.analysisEndField.setToolTipText("<html>Enter the time at which analysis should end.<br>" +
                 "All images after this time are ignored in the analysis.<br>" +
                 "Leave blank to include all time points in the analysis.");
        }

        // Runs after the labels change so the roaming display reflects the newly selected mode.
        this.owner.updateRoamingResponse(false);
    }

} // class ScanModeLabelListener
