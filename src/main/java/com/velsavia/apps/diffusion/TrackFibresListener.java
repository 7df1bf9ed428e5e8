/*
 * Handles the Track Fibres button. Each click calls runTractography on the frame that owns the
 * given TractPanel, reached through owner.owner.
 */
package com.velsavia.apps.diffusion;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Start tractography button listener.
 */
class TrackFibresListener implements ActionListener
{
  final TractPanel owner;

  TrackFibresListener(TractPanel owner)
  {
    this.owner = owner;
  } // constructor


  @Override
  public void actionPerformed(ActionEvent e)
  {
    this.owner.owner.runTractography();
  } // actionPerformed()

} // TrackFibresListener
