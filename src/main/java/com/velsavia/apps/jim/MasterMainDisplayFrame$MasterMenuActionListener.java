package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The event handler for the menu items on the master menu.
 */
final class MasterMainDisplayFrame$MasterMenuActionListener implements ActionListener
{
  final MasterMainDisplayFrame owner;

  MasterMainDisplayFrame$MasterMenuActionListener(MasterMainDisplayFrame owner)
  {
    this.owner = owner;
  }

  /**
   * Called when the a menu item is selected.
   *
   * @param event the event object from the selected menu item.
   */
  @Override
  public void actionPerformed(ActionEvent event)
  {
    // A JMenuItem's action command defaults to its text, so matching the label constants selects
    // the item. Any other command is ignored.
    String command = event.getActionCommand();
    if (command.equals(MasterMainDisplayFrame.sendLabel))
    {
      owner.showSend();
      return;
    }
    else if (command.equals(MasterMainDisplayFrame.storageServerLabel))
    {
      owner.showStorageServer();
      return;
    }
  } // actionPerformed()
}
