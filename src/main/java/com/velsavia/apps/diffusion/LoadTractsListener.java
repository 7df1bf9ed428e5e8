/*
 * Handles the load-tracts button. Each click goes through the owning TractPanel to its frame's
 * openTractFile; the listener keeps no state of its own.
 */
package com.velsavia.apps.diffusion;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A load tracts button listener.
 */
class LoadTractsListener implements ActionListener
{
  final TractPanel owner;

  LoadTractsListener(final TractPanel owner)
  {
    this.owner = owner;
  } // constructor


  @Override
  public void actionPerformed(ActionEvent e)
  {
    this.owner.owner.openTractFile();
  } // actionPerformed()

} // LoadTractsListener
