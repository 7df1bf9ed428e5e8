package com.velsavia.apps.mask;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener for the binary output check box of the {@link ImageMaskingFrame}: a binary output image
 * always has a background of zero, so the background value can only be entered when the box is
 * not ticked.
 */
final class BinaryOutputActionListener implements ActionListener
{
    final ImageMaskingFrame frame;

    BinaryOutputActionListener(final ImageMaskingFrame frame)
    {
        this.frame = frame;
    } // constructor

    @Override
    public void actionPerformed(ActionEvent event)
    {
        final boolean binary = this.frame.binaryOutputCheckBox.isSelected();
        this.frame.backgroundLabel.setEnabled(!binary);
        this.frame.backgroundValueField.setEnabled(!binary);
    } // actionPerformed()

} // end of class BinaryOutputActionListener
