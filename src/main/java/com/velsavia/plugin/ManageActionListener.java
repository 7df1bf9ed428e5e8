package com.velsavia.plugin;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The action listener for the manage menu item.
 *
 */
class ManageActionListener implements ActionListener
{
   final PluginMenu menu;

   ManageActionListener(final PluginMenu menu)
   {
      this.menu = menu;
   }

   @Override
   public void actionPerformed(ActionEvent e)
   {
      // Opens the manage dialogue, or reports that there are no plugins to manage.
      this.menu.showManageDialog();
   }

}
