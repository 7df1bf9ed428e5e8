/*
 * Relabels the endo-epicardial split and passes it to every slice ROI whenever the split slider
 * moves.
 */
package com.velsavia.apps.cardiac;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Listens for changes to the endo-epicardial split slider.
 */
class SplitSliderListener implements ChangeListener {
    final CardiacAnalysisFrame frame;

    SplitSliderListener(final CardiacAnalysisFrame frame) {
        this.frame = frame;
    }

    @Override
    public void stateChanged(final ChangeEvent evt) {
        // The slider counts in steps of five, so a value of 3 gives "15% endocardium / 85%
        // epicardium"; the result is null while the divide checkbox is cleared.
        final Integer percentage = this.frame.getEndoEpicardiumSplitPercent();
        if (percentage != null)
            this.frame.splitLabel.setText("Split = " + percentage + "% endocardium / " + (100 - percentage) + "% epicardium");
        // The ROI panel exists only when the frame has an image displayer.
        if (this.frame.imageDisplayer != null) {
            for (SliceSettings s : this.frame.roiPanel.sliceSettings)
                s.roi.setEndoEpicardiumSplitPercent(percentage);
            this.frame.imageDisplayer.refreshDisplay();
        }
    }
}
