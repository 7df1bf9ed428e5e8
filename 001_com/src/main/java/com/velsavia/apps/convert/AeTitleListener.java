package com.velsavia.apps.convert;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Handles the AE Title menu item.
 */
class AeTitleListener implements ActionListener {

  final QueryRetrieveFrame frame;

  AeTitleListener(final QueryRetrieveFrame frame) {
    this.frame = frame;
  }

  @Override
  public void actionPerformed(final ActionEvent e) {
    // Delegates to the frame, which validates the new title and saves it.
    this.frame.promptForAeTitle();
  } // actionPerformed()

} // class AeTitleListener
