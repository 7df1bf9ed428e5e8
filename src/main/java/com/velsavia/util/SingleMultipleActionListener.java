/*
 * Handles the three input-configuration radio buttons: shows the multiple-image panel for either
 * multiple-input choice and the single-image setup panel otherwise, repacks a JFrame message
 * shower, then clears the cached images and notifies each change listener with the clicked button
 * as source.
 */
package com.velsavia.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * An action listener for single or multiple option radio buttons.
 */
final class SingleMultipleActionListener implements ActionListener
{
  final MultiContrastSelectionPanel panel;

  SingleMultipleActionListener(final MultiContrastSelectionPanel panel)
  {
    this.panel = panel;
  }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    JRadioButton testButton = (JRadioButton)e.getSource();
    // Selection is read after the click, so the ButtonGroup has already left one button selected.
    if (this.panel.multipleInputOnePerContrastButton.isSelected() ||
            this.panel.multipleInputOnePerSliceButton.isSelected())
    {
      this.panel.singleInputImageSetupPanel.setVisible(false);
      this.panel.multipleImageSelectionPanel.setVisible(true);
    } else
    {
      this.panel.multipleImageSelectionPanel.setVisible(false);
      this.panel.singleInputImageSetupPanel.setVisible(true);
    }
    if (panel.messageShower instanceof JFrame)
      ((JFrame)panel.messageShower).pack();

    synchronized (this.panel.cacheLock)
    {
      // Clearing the cache makes the next getInputImages call reload under the new configuration.
      this.panel.inputImages = null;
      for (ChangeListener changeListener : this.panel.changeListeners)
      {
        changeListener.stateChanged(new ChangeEvent(testButton));
      }
    }

  } // end actionPerformed()

} // end class SingleMultipleActionListener
