/*
 * Builds a dialogue that lists the plugin classes the loader finds, one row per class, each with a
 * delete button. The rows are stacked in a panel above a stretchable filler and a Done button.
 * Rows get this dialogue as their manager. A row's delete action first asks the loader to drop its
 * class and then calls removeRow here, which takes the row out of the panel and resizes the
 * window. The loader field is package-visible so that rows and their listeners can reach it.
 */
package com.velsavia.plugin;

import com.velsavia.util.DoneButton;
import com.velsavia.util.GridBagConstrainer;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * A dialogue for managing plugins.
 *
 */
class ManagePluginsDialog<T> extends JDialog
{
   private final JFrame owner;
   final PluginLoader<T> loader;
   private final JPanel pluginPanel = new JPanel();

   /**
    * Creates a dialogue for managing plugins.
    *
    * @param owner        parent window.
    * @param loader       the PluginLoader for plugins of class &lt;T&gt;.
    */
   ManagePluginsDialog(final JFrame owner,
                       final PluginLoader<T> loader)
   {
      super(owner, "Manage Plugins");
      this.owner = owner;
      this.loader = loader;
      Container contentPane = this.getContentPane();
      contentPane.setLayout(new GridBagLayout());
      pluginPanel.setLayout(new GridBagLayout());

      // Warnings are suppressed, so classes that fail to load are left out of the list without
      // notice. Loading also rewrites the stored list without them.
      List<Class<T>> plugins = loader.loadPlugins(true);

      for (int i = 0; i < plugins.size(); i++)
      {
         Class<T> plugin = plugins.get(i);
         // This dialogue is passed as both constructor arguments; the delete listener calls back
         // through the row's manager.
         PluginRow row = new PluginRow(this, this, plugin);
         // Row i goes in grid row i, filled horizontally with weight 1.0, so every row spans the
         // panel's full width.
         GridBagConstrainer.constrain(pluginPanel,
                 row,
                 0, i, 1, 1,
                 GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
                 1.0, 0.0,
                 0, 0, 0, 0);
      }

      // put up a done button at the bottom, use the empty panel for padding
      JPanel donePanel = new JPanel();
      donePanel.setLayout(new GridBagLayout());
      DoneButton doneButton = new DoneButton(this,
                                             "Done",
                                             "Finish with managing plugins");
      // The empty panel in column 0 has all the horizontal weight, so it soaks up spare width and
      // pushes the Done button to the right edge.
      GridBagConstrainer.constrain(donePanel,
                                   new JPanel(),
                                   0, 0, 1, 1,
                                   GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
                                   1.0, 0,
                                   0, 0, 0, 0);
      GridBagConstrainer.constrain(donePanel,
                                   doneButton,
                                   1, 0, 1, 1,
                                   GridBagConstraints.NONE, GridBagConstraints.SOUTHEAST,
                                   0, 0,
                                   0, 0, 0, 2);

      GridBagConstrainer.constrain(contentPane,
                                   pluginPanel,
                                   0, 0, 1, 1,
                                   GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
                                   1.0, 0,
                                   0, 0, 0, 0);
      // This filler is the only cell with vertical weight, so any extra height when the dialogue
      // grows goes here and the Done panel stays at the bottom.
      GridBagConstrainer.constrain(contentPane,
                                   new JPanel(),
                                   0, 1, 1, 1,
                                   GridBagConstraints.BOTH, GridBagConstraints.CENTER,
                                   1.0, 1.0,
                                   0, 0, 0, 0);
      GridBagConstrainer.constrain(contentPane,
                                   donePanel,
                                   0, 2, 1, 1,
                                   GridBagConstraints.HORIZONTAL, GridBagConstraints.SOUTH,
                                   1.0, 0,
                                   0, 0, 0, 0);
      this.pack();
   } // constructor

   /**
    * Removes a row from this dialogue's panel.
    *
    * @param row the row to be removed.
    */
   void removeRow(PluginRow row)
   {
      // Rows are matched with equals against each component. Only the first match is removed, and
      // a row that is not found leaves the dialogue unchanged.
      for (int i = 0; i < pluginPanel.getComponentCount(); i++)
         if (pluginPanel.getComponent(i).equals(row))
         {
            pluginPanel.remove(i);
            // pack shrinks the window to fit the remaining rows before it is redrawn.
            pack();
            repaint();
            return;
         }
   } // removeRow()

} // ManagePluginsDialog class
