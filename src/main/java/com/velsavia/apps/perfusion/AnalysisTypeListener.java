package com.velsavia.apps.perfusion;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Shows the parts of the frame that the chosen analysis type needs: the ROI files for ROI
 * analysis, the output images for pixel-by-pixel analysis.
 */
class AnalysisTypeListener implements ActionListener
{
	private final AnalysisTypePanel panel;

	AnalysisTypeListener(final AnalysisTypePanel panel)
	{
		this.panel = panel;
	}

	@Override
	public void actionPerformed(final ActionEvent event)
	{
		final boolean roi = this.panel.getAnalysisType() == AnalysisType.ROI;
		this.panel.roiPanel.setVisible(roi);
		this.panel.owner.outputImageSelectionPanel.setVisible(!roi);
		this.panel.owner.pack();
	}
}
