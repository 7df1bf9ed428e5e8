package com.velsavia.plugin;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The action listener for the import menu item.
 *
 */
class ImportActionListener implements ActionListener
{
   final PluginMenu menu;

   ImportActionListener(final PluginMenu menu)
   {
      this.menu = menu;
   }

   @Override
   public void actionPerformed(ActionEvent e)
   {
      // Runs on the event dispatch thread, so the input dialogue opens from there.
      menu.showImportDialog();
   }

}
