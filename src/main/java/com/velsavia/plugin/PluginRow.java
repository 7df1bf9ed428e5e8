/*
 * A bordered panel that shows one plugin class name and a Delete button. The button's listener
 * uses the manager field both to reach the dialogue's loader and to remove this row from the
 * dialogue.
 */
package com.velsavia.plugin;

import com.velsavia.util.ComponentUtils;
import com.velsavia.util.GridBagConstrainer;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;

/**
 * A panel to hold a plugin class name and a delete button.
 *
 */
class PluginRow extends JPanel
{
   final ManagePluginsDialog manager;

   PluginRow(final ManagePluginsDialog manager,
             final ManagePluginsDialog dialog,
             final Class plugin)
   {
      super();
      this.manager = manager;
      JButton deleteButton = new JButton("Delete");
      deleteButton.setMargin(ComponentUtils.NULL_INSETS);
      deleteButton.setToolTipText("Delete this plugin");
      this.setBorder(new LineBorder(Color.GRAY));
      // This row is passed twice: once as the row whose manager is used, and once as the row to
      // remove.
      deleteButton.addActionListener(new PluginDeleteListener(this, plugin, this));
      this.setLayout(new GridBagLayout());
      // The label gets horizontal weight 1.0 and the button 0.0, so all extra width goes to the
      // name. The button keeps its natural size, anchored at the east end.
      GridBagConstrainer.constrain(this,
                                   new JLabel(plugin.getName()),
                                   0, 0, 1, 1,
                                   GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                   1.0, 0.0,
                                   0, 5, 0, 10);
      GridBagConstrainer.constrain(this,
                                   deleteButton,
                                   1, 0, 1, 1,
                                   GridBagConstraints.NONE, GridBagConstraints.EAST,
                                   0.0, 0.0,
                                   0, 0, 0, 0);
   } // constructor

} // PluginRow class
