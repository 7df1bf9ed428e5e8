package com.velsavia.apps.jim;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Changes the frame end when the spinners change.
 */
final class EndFrameControlPanel$FrameEndChangeListener implements ChangeListener {
  EndFrameControlPanel$FrameEndChangeListener(final EndFrameControlPanel panel) {
    this.panel = panel;
  }

  final EndFrameControlPanel panel;
  /** Handles a change in the end frame number. */
  @Override
  public void stateChanged(final ChangeEvent evt) {
    // The spinner counts from 1 and the controller from 0, so a spinner value of 5 selects frame
    // 4.
    final int endFrame = ((int)panel.endFrameSpinner.getValue()) - 1; // numbering starts at 0, rather than 1

    panel.controller.setEndFrame(endFrame);

    // adjust the start frame if necessary
    // (checks for -1 frame case)
    if ((panel.controller.getStartFrame() >= endFrame) && (endFrame > 0)) {
      panel.controller.setStartFrame(endFrame - 1);      
    }
  } // stateChanged method

} // FrameEndChangeListener class
