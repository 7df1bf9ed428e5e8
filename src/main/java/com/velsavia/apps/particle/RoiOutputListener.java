package com.velsavia.apps.particle;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Enables the frame's ROI file selection while particle outlines are to be output.
 */
class RoiOutputListener implements ActionListener
{
	private final ParticleAnalysisFrame frame;

	RoiOutputListener(final ParticleAnalysisFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public void actionPerformed(final ActionEvent event)
	{
		this.frame.roiFileSelectionPanel.setEnabled(this.frame.outputRoisBox.isSelected());
	}
}
