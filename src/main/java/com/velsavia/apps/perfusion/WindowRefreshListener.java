package com.velsavia.apps.perfusion;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * An ActionListener to allow a full refresh of the DCE-MRI analysis window.
 *<p>
 * When created with the constructor, the current DCE-MRI analysis window is stored, which is used later
 * in the actionPerformed() method.
 */
final class WindowRefreshListener implements ActionListener
{
	final  DCEMRIFrame window;  // the current DCE-MRI analysis frame displayed to the user

	/**
	 * Creates an ActionListener to allow a full refresh of the DCE-MRI analysis window.
	 *
	 * @param frameIn the current DCE-MRI analysis frame displayed to the user
	 */
	WindowRefreshListener( final DCEMRIFrame frameIn )
	{
		this.window = frameIn;
	}

	/**
	 * Passes the current sequence type on to the panels that depend on it, then repacks and
	 * repaints the whole window.
	 *
	 * @param e unused.
	 */
	@Override
	public void actionPerformed( final ActionEvent e )
	{
		// The sequence type is read once so both dependent panels are updated from the same value.
		final SequenceType sequenceType = this.window.roiPanel.getImageType();

		// update the AIF selection panel
		this.window.aifSelectionPanel.updateForSequence( sequenceType );

		// update the analysis type radio button list
		this.window.analysisTypePanel.setSequenceType( sequenceType );

		// do a general refresh
		this.window.pack();  // repack the whole tabbed pane
		// The repack comes after the panel updates so any size changes they cause are included in
		// the layout.
		this.window.repaint();
	}
}
