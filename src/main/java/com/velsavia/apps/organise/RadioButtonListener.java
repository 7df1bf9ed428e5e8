package com.velsavia.apps.organise;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JRadioButton;

/**
 * ActionListener to deal with Slice Extractor.
 */
final class RadioButtonListener implements ActionListener
{
	final SliceExtractorFrame frame;
	
	/**
	 * Constructor.
	 * @param theFrame the SliceExtractorFrame
	 */
	RadioButtonListener(SliceExtractorFrame theFrame)
	{
		this.frame = theFrame;
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Only the five selection buttons have this listener, so the source is assumed to be a
		// JRadioButton. Any other source fails here with ClassCastException.
		JRadioButton button = (JRadioButton)e.getSource();
		// Each mode enables only the inputs that doIt reads for it. Step uses range and step, odd
		// and even use range only, and the list modes use the list only.
		if (button == this.frame.stepButton)	{
			// activate step entry
			this.frame.firstSliceLabel.setEnabled(true);
			this.frame.firstSliceField.setEnabled(true);
			this.frame.lastSliceLabel.setEnabled(true);
			this.frame.lastSliceField.setEnabled(true);
			this.frame.stepField.setEnabled(true);
			// disable list entry
			this.frame.sliceListLabel.setEnabled(false);
			this.frame.sliceListField.setEnabled(false);
		}
		else if ((button == this.frame.oddButton) || (button == this.frame.evenButton)) {
			// activate first and last
			this.frame.firstSliceLabel.setEnabled(true);
			this.frame.firstSliceField.setEnabled(true);
			this.frame.lastSliceLabel.setEnabled(true);
			this.frame.lastSliceField.setEnabled(true);
			// disable step
			this.frame.stepField.setEnabled(false);
			// disable list entry
			this.frame.sliceListLabel.setEnabled(false);
			this.frame.sliceListField.setEnabled(false);
		}
		else if ((button == this.frame.listButton) || (button == this.frame.notListButton)) {
			// disable first and last:
			this.frame.firstSliceLabel.setEnabled(false);
			this.frame.firstSliceField.setEnabled(false);
			this.frame.lastSliceLabel.setEnabled(false);
			this.frame.lastSliceField.setEnabled(false);
			//disable step
			this.frame.stepField.setEnabled(false);
			// activate list entry
			this.frame.sliceListLabel.setEnabled(true);
			this.frame.sliceListField.setEnabled(true);
		}
		else
			System.err.println("Unknown button in extractSelectActionListener: " + button);
		
	} // end of actionPerformed() method
	
} // end of class RadioButtonListener
