/*
 * Applies the colour chosen in an ROI colours combo box to the ROIs currently selected in the main
 * display frame, reporting any ROIException through the frame's error display.
 */
package com.velsavia.apps.jim;

import com.velsavia.multisliceimage.roi.ROIException;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

/**
 * ActionListener for the ROIColoursComboBox.
 */
class ROIColoursComboBox$ColourSelectActionListener implements ActionListener
{
        private final ROIDetailsPanel panel;

        ROIColoursComboBox$ColourSelectActionListener(final ROIDetailsPanel panel)
        {
            this.panel = panel;
        }

        @Override
        public void actionPerformed(final ActionEvent actionEvent)
        {
            @SuppressWarnings("unchecked")
            JComboBox<Byte> coloursComboBox = (JComboBox<Byte>)actionEvent.getSource();
            try
            {
                // The item's position serves as the colour number; they agree because
                // ROIColoursComboBox adds items 0, 1, 2 and so on in order.
                byte colourIndex = (byte)coloursComboBox.getSelectedIndex();
                this.panel.dialog.mainDisplayFrame.setColourOfSelected(colourIndex);
            }
            catch (ROIException ex)
            {
                this.panel.dialog.mainDisplayFrame.showError(ex.getMessage());
            }
        }
}
