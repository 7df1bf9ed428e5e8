package com.velsavia.plugin;

import com.velsavia.util.MessageShower;

import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/**
 * A menu for importing and managing plugins.
 * <p>
 * The list of plugins is stored in the user's Java Preferences.
 *
 */
public class PluginMenu<T> extends JMenu
{

   private static final String IMPORT_LABEL = "Import plugin ...";
   private static final String MANAGE_LABEL = "Manage plugins ...";

   private final PluginLoader<T> loader;
   private final JFrame frame;

   /**
    * Create a menu allowing the user to import and manage plugins from the given class.
    *
    * @param pluginClass     the class that all plugins derive from.
    * @param frame           the parent frame for parenting dialogue boxes etc.
    * @param preferencesNode the preferences node to use.
    */
   public PluginMenu(final Class<T> pluginClass,
                     final JFrame frame,
                     final String preferencesNode)
   {
      super("Plugins");
      this.setMnemonic(KeyEvent.VK_P);
      // Must be set before the loader is built below, because the loader uses this.frame as its
      // dialogue parent.
      this.frame = frame;

      JMenuItem importMI = new JMenuItem(IMPORT_LABEL);
      importMI.setToolTipText("Import a new " + pluginClass.getSimpleName() + " plugin");
      // The listeners only hold this menu and call back into it.
      ImportActionListener importALforM = new ImportActionListener(this);
      importMI.addActionListener(importALforM);
      this.add(importMI);

      JMenuItem manageMI = new JMenuItem(MANAGE_LABEL);
      manageMI.setToolTipText("Manage the " + pluginClass.getSimpleName() + " plugins");
      ManageActionListener manageALforM = new ManageActionListener(this);
      manageMI.addActionListener(manageALforM);
      this.add(manageMI);

      // Error dialogues from the loader are parented on the frame.
      this.loader = new PluginLoader<>(pluginClass, this.frame, preferencesNode);
   }

   /**
    * The "Import" dialogue, where the user is asked to input the class name of the new plugin.
    *
    */
   final void showImportDialog()
   {
      String className;
      // Returns null when the user cancels or closes the dialogue.
      className = JOptionPane.showInputDialog(this.frame,
                                              "Enter the fully-qualified class name for the plugin: ",
                                              "Plugin import class",
                                              JOptionPane.QUESTION_MESSAGE);
      if (className == null)
      {
         // Status messages appear only if the frame implements MessageShower; otherwise they are
         // silently skipped.
         if (this.frame instanceof MessageShower)
            ((MessageShower)this.frame).showStatus("plugin import cancelled");
         return;
      }

      // A whitespace-only entry counts as empty.
      className = className.trim();
      if (className.length() == 0)
      {
         if (this.frame instanceof MessageShower)
            ((MessageShower)this.frame).showStatus("plugin import failed");
         JOptionPane.showMessageDialog(this.frame,
                                       "Error: invalid empty class name.",
                                       "No class name", JOptionPane.ERROR_MESSAGE);
         return;
      }

      // importPlugin() shows its own error dialogues, so only the status line is updated here.
      if (this.loader.importPlugin(className))
      {
         if (this.frame instanceof MessageShower)
            ((MessageShower)this.frame).showStatus("plugin imported");
      }
      else
      {
         if (this.frame instanceof MessageShower)
            ((MessageShower)this.frame).showStatus("plugin import failed");
      }
   } // showImportDialog()

   /**
    * The "Manage" dialogue, where the user can delete plugins.
    *
    */
   final void showManageDialog()
   {
      // This load also prunes unloadable names from the stored list. The dialogue loads the list
      // again itself.
      List<Class<T>> plugins = this.loader.loadPlugins(true);

      if (plugins.size() == 0)
      {
         if (this.frame instanceof MessageShower)
            ((MessageShower)this.frame).showStatus("no plugins");
         JOptionPane.showMessageDialog(this,
                                       "Error: no plugins to manage.",
                                       "No user plugins!",
                                       JOptionPane.ERROR_MESSAGE);
         return;
      }

      // JDialog(owner, title) is non-modal, so setVisible() returns at once and the menu stays
      // usable.
      ManagePluginsDialog<T> managePluginsDialog = new ManagePluginsDialog<T>(this.frame, this.loader);
      managePluginsDialog.setVisible(true);
   }


}
