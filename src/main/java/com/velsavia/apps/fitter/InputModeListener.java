package com.velsavia.apps.fitter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener for the input mode radio buttons of the {@link ImageFitterFrame}: shows the multiple
 * image selector or the single image panel, whichever the selected mode uses.
 */
class InputModeListener implements ActionListener
{
    /** The frame whose input mode is listened to. */
    final ImageFitterFrame frame;

    /**
     * Constructor.
     * @param frame the frame whose input mode buttons are listened to.
     */
    InputModeListener(final ImageFitterFrame frame)
    {
        this.frame = frame;
    }

    /**
     * Shows the panel of the selected input mode and hides the other one, then refits.
     */
    @Override
    public void actionPerformed(final ActionEvent e)
    {
        final boolean multiple = this.frame.multipleImagesButton.isSelected();
        this.frame.getScrollPane().setVisible(multiple);
        this.frame.singleImagePanel.setVisible(!multiple);
        this.frame.validate();
        this.frame.fitSelectedROIs(true);
    }

} // class InputModeListener
