/*
 * Responds to the abs-value check box: resets the viewer's window from the frame's cached PD
 * maximum, then re-synthesises for IR and DIR sequences.
 */
package com.velsavia.apps.synthetic;

import com.velsavia.dicom.ScanningSequence;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AbsValueActionListener implements ActionListener
{
	final ImageSynthesisFrame frame;

	AbsValueActionListener(ImageSynthesisFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public void actionPerformed(ActionEvent event)
	{
		ScanningSequence sequence = this.frame.getSelectedSequenceType();
		// Skipped until getPdImage has cached the maximum; unchecked non-SE sequences get a signed
		// window, e.g. max 800 gives -800 to 800, all others 0 to 800.
		if (this.frame.maxAbsIntensity != null)
			if (!this.frame.absValueCheckBox.isSelected() &&
					(sequence != ScanningSequence.SE))
			{
				this.frame.imageDisplay.setWindowLevel(-this.frame.maxAbsIntensity,
						this.frame.maxAbsIntensity);
			}
			else
				this.frame.imageDisplay.setWindowLevel(0.0D,
						this.frame.maxAbsIntensity);

		if ((sequence == ScanningSequence.IR) ||
				(sequence == ScanningSequence.DIR))
			// may need to re-synthesise if it's an IR or DIR
			this.frame.synthesise(true);
	}
} // class AbsValueActionListener
