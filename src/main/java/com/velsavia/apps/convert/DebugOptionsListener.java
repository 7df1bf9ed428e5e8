package com.velsavia.apps.convert;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Handles the Debug Options menu item.
 */
class DebugOptionsListener implements ActionListener {

  final QueryRetrieveFrame frame;

  DebugOptionsListener(final QueryRetrieveFrame frame) {
    this.frame = frame;
  }

  @Override
  public void actionPerformed(final ActionEvent e) {
    // Opens the debugging dialog on the frame; the event itself is not used.
    this.frame.openDebugOptions();
  } // actionPerformed()

} // class DebugOptionsListener
