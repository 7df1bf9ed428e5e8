package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The event handler for the display characteristics menu item.
 */
final class MasterMainDisplayFrame$DisplayCharacteristicActionListener implements ActionListener
{
  final MasterMainDisplayFrame owner;

  MasterMainDisplayFrame$DisplayCharacteristicActionListener(MasterMainDisplayFrame owner)
  {
    this.owner = owner;
  }

  // -------------------------------- interface ActionListener -------------------------------

  /**
   * Called when the display characteristic menu item is clicked.
   *
   * @param event the event object from the display characteristic menu item.
   */
  @Override
  public void actionPerformed(ActionEvent event)
  {
    // Each click builds and shows a new dialog, because showDisplayCharacteristics creates one on
    // every call.
    owner.showDisplayCharacteristics();
  } // actionPerformed()
}
