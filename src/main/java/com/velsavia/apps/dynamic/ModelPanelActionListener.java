package com.velsavia.apps.dynamic;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listens to the model selection panel of the {@link DynamicAnalysisFrame}: the roaming response
 * is fitted with the selected model, so it is redrawn when the model or its settings change.
 */
class ModelPanelActionListener implements ActionListener
{
	final DynamicAnalysisFrame frame;

	ModelPanelActionListener(final DynamicAnalysisFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public void actionPerformed(final ActionEvent e)
	{
		this.frame.updateRoamingResponse(true);
	}

} // class ModelPanelActionListener
