package com.velsavia.apps.particle;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Puts the example intensity expression chosen from the menu into the frame's expression field.
 */
class ExampleExpressionListener implements ActionListener
{
	private final ParticleAnalysisFrame frame;

	ExampleExpressionListener(final ParticleAnalysisFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public void actionPerformed(final ActionEvent event)
	{
		this.frame.expressionField.setText(event.getActionCommand());
	}
}
