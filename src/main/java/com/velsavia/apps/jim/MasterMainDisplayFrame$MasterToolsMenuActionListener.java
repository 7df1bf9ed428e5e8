package com.velsavia.apps.jim;

import com.velsavia.util.prefs.PreferencesDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The event handler for the items that the master frame adds to the Toolkits menu: the
 * Preferences dialog.
 */
final class MasterMainDisplayFrame$MasterToolsMenuActionListener implements ActionListener
{
  final MasterMainDisplayFrame owner;

  MasterMainDisplayFrame$MasterToolsMenuActionListener(MasterMainDisplayFrame owner)
  {
    this.owner = owner;
  }

  /**
   * Called when the Preferences item is selected: shows the (modal) Preferences dialog over the
   * master frame.
   *
   * @param event the event object from the selected menu item.
   */
  @Override
  public void actionPerformed(ActionEvent event)
  {
    final PreferencesDialog dialog = new PreferencesDialog(this.owner);
    dialog.setLocationRelativeTo(this.owner);
    dialog.setVisible(true);
  } // actionPerformed()
}
