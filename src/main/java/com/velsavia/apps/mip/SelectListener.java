/*
 * Handles the select checkbox of a SelectablePanel: each action switches the viewer to whatever
 * view that panel's image panel currently shows.
 */
package com.velsavia.apps.mip;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A listener for the select button in the SelectablePanel.
 */
class SelectListener implements ActionListener
{
	final MipFrame viewer;
	final SelectablePanel panel;
	
	SelectListener(SelectablePanel panel, MipFrame viewer)
	{
		this.panel = panel;
		this.viewer = viewer;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) 
	{
		this.viewer.setView(this.panel.imagePanel.getView());
	}
	
}
