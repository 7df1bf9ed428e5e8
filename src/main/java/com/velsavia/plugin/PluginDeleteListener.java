/*
 * Handles a row's delete button. It removes the plugin class from the loader's stored list through
 * the row's manager dialogue, then removes the given row from that dialogue.
 */
package com.velsavia.plugin;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener for the plugin delete button.
 *
 */
class PluginDeleteListener implements ActionListener
{
   final PluginRow row;
   private final Class pluginClass;
   private final PluginRow rowToRemove;

   PluginDeleteListener(final PluginRow row,
                        final Class pluginClass,
                        final PluginRow rowToRemove)
   {
      this.row = row;
      this.pluginClass = pluginClass;
      this.rowToRemove = rowToRemove;
   }

   @Override
   public void actionPerformed(ActionEvent e)
   {
      // The result of removePlugin is not checked, so the row is removed from the dialogue even
      // when the class was not in the stored list.
      row.manager.loader.removePlugin(pluginClass);
      row.manager.removeRow(this.rowToRemove);
   }

} // PluginDeleteListener class
