package com.velsavia.apps.perfusion;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * An {@link ActionListener} that is attached to the radio buttons for the
 * AIF selection, and which takes care of the changes to the layout depending
 * on the type of AIF selection to be made.
 */
final class AifModeActionListener implements ActionListener
{
	/** the AifSelectionPanel in which the radio buttons appear. */
	final AifSelectionPanel panel;

	/** Constructor. */
	AifModeActionListener(AifSelectionPanel panel)
	{
		this.panel = panel;
	}


	@Override
	public void actionPerformed(ActionEvent evt)
	{
		// Called after the clicked button has become selected, so this reads the new mode.
		AifSelectionMode mode = panel.getSelectedMode();
		// Everything is hidden first, then only the widgets of the selected mode are shown.
		// Several of them share grid cells.
		panel.candidatePixelsLabel.setVisible(false);
		panel.candidatePixelsSpinner.setVisible(false);
		panel.pixelsLabel.setVisible(false);
		panel.pixelsSpinner.setVisible(false);
		panel.spacerPanel.setVisible(false);
		panel.writeRoisCheckBox.setVisible(false);
		panel.aifFileLabel.setVisible(false);
		panel.aifFilePanel.setVisible(false);
		panel.aifRoiFileLabel.setVisible(false);
		panel.aifRoiFilePanel.setVisible(false);
		panel.referenceAifRoiFileLabel.setVisible(false);
		panel.referenceAifRoiFilePanel.setVisible(false);
		switch (mode)
		{
			case MANUAL:
				panel.aifRoiFileLabel.setVisible(true);
				panel.aifRoiFilePanel.setVisible(true);
				// The reference AIF ROI file is offered for every contrast modality except SQ, T2
				// and CT.
				SequenceType sequenceType = panel.toolFrame.getSequenceType();
				if (sequenceType != SequenceType.SQ &&
					sequenceType != SequenceType.T2 &&
					sequenceType != SequenceType.CT)
				{
					panel.referenceAifRoiFileLabel.setVisible(true);
					panel.referenceAifRoiFilePanel.setVisible(true);
				}
				break;
			case PREDEFINED:
				panel.aifFileLabel.setVisible(true);
				panel.aifFilePanel.setVisible(true);
				break;
			case AUTOMATIC:
				panel.candidatePixelsLabel.setVisible(true);
				panel.candidatePixelsSpinner.setVisible(true);
				panel.pixelsLabel.setVisible(true);
				panel.pixelsSpinner.setVisible(true);
				panel.spacerPanel.setVisible(true);
				panel.writeRoisCheckBox.setVisible(true);
				break;
			default:
				throw new InternalError("unknown arterial input function selection mode " + mode);
		} // switch
		// Re-packs so the frame resizes to the newly visible widgets.
		panel.toolFrame.pack();
		panel.toolFrame.repaint();
	} // actionPerformed()

} // class AifModeActionListener
