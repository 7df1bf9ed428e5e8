package com.velsavia.apps.diffusion;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener for the tract removal button.
 */
class RemoveTractsListener implements ActionListener
{
  final TractPanel owner;

  RemoveTractsListener(final TractPanel owner)
  {
    this.owner = owner;
  } // constructor


  @Override
  public void actionPerformed(ActionEvent e)
  {
    // Removal is done by the owning frame, reached through the panel's owner field.
    this.owner.owner.removeTractGeometries();
  } // actionPerformed()

} // RemoveTractsListener
