/*
 * Reacts to a change of sequence type in the owning frame: it shows the TI field only for IR and
 * DIR and TI2 only for DIR, picks a signed or non-negative display range, re-lays out the frame
 * and re-synthesises.
 */
package com.velsavia.apps.synthetic;

import com.velsavia.dicom.ScanningSequence;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Responds to changes of the selected sequence type.
 */
class SequenceChangeListener implements ActionListener {

    /** The parent {@link ImageSynthesisFrame}. */
    final ImageSynthesisFrame owner;

    /**
     * Constructor.
     *
     * @param owner the parent {@link ImageSynthesisFrame}.
     */
    SequenceChangeListener(ImageSynthesisFrame owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        ScanningSequence scanSeq = this.owner.getSelectedSequenceType();
        this.owner.tiField.setVisible(scanSeq == ScanningSequence.IR || scanSeq == ScanningSequence.DIR);
        this.owner.ti2Field.setVisible(scanSeq == ScanningSequence.DIR);
        // The range is signed only when absolute values are off and the sequence is not SE. For
        // example, a maximum of 500 gives -500 to 500; otherwise it gives 0 to 500.
        if (!owner.absValueCheckBox.isSelected() && scanSeq != ScanningSequence.SE)
            this.owner.imageDisplay.setIntensityRange(-this.owner.maxAbsIntensity.doubleValue(),
                                                      this.owner.maxAbsIntensity.doubleValue());
        else
            this.owner.imageDisplay.setIntensityRange(0.0, this.owner.maxAbsIntensity.doubleValue());
        // Packing after the visibility changes resizes the frame to fit the time fields that are
        // now shown or hidden.
        this.owner.pack();
        this.owner.synthesise(true);
    }
}
