package com.velsavia.plugin;

import com.velsavia.platform.Platform;

import java.awt.Component;
import java.lang.reflect.Modifier;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

/**
 * An object that can load plugins.
 *
 */
public final class PluginLoader<T>
{

   /**
    * Key suffix to use when storing the list of plugins.
    */
   private static final String KEY_SUFFIX = "_Plugins";

   /**
    * The class object that all plugins for this loader  must be a subclass of.
    */
   private final Class<T> pluginClass;

   /**
    * A parent component to be blocked during display of any error message.
    */
   private final Component parent;

   /**
    * Preferences node to use.
    */
   private final String preferencesNode;

   /**
    * Build an instance of a PluginLoader.
    * <p>
    * Display of error messages is synchronised with the parent Component.
    *
    * @param pluginClass      the class that all plugins derive from.
    * @param parent           a parent component to be blocked during display of any error message.
    * @param preferencesNode  the preferences node to use.
    */
   public PluginLoader(final Class<T> pluginClass,
                       final Component parent,
                       final String preferencesNode)
   {
      this.pluginClass = pluginClass;
      this.parent = parent;
      this.preferencesNode = preferencesNode;
   } // constructor

   /**
    * Loads the plugins whose class names are stored in the user's Preferences.
    *
    * @param suppress suppress warnings if true; otherwise report warnings.
    * @return a List of Class objects.
    */
   @SuppressWarnings("unchecked")
   public List<Class<T>> loadPlugins(boolean suppress)
   {
      // The stored value is colon-separated class names under "<base class name>_Plugins". For
      // example, "a.B:c.D" gives ["a.B", "c.D"]. A missing key gives "", which splits to one empty
      // entry that is skipped.
      String[] pluginClassNames = Preferences.userRoot().node(this.preferencesNode).get(pluginClass.getName() + KEY_SUFFIX, "").split(":");
      List<Class<T>> plugins = new LinkedList<Class<T>>();
      for (String className : pluginClassNames)
      {
         // Trimming tolerates spaces around colons. Empty entries, such as between "::", are
         // ignored.
         className = className.trim();
         if (!className.isEmpty())
         {
            try
            {
               Class<?> pluginClass = Class.forName(className);
               if (!this.pluginClass.isAssignableFrom(pluginClass))
               {
                  reportWarning("plug-in class " + className + " is not a sub-class of "
                                + this.pluginClass.getName(), suppress);
                  // The entry is skipped, so it is left out of the resave below.
                  continue;
               }
               if (Modifier.isAbstract(pluginClass.getModifiers()))
               {
                  reportWarning("plug-in class " + className + " is abstract", suppress);
                  continue;
               }
               // The cast in validateClass() is sound only because assignability was just checked.
               plugins.add(this.validateClass(pluginClass));

            }
            catch (NoClassDefFoundError ex)
            {
               // Each failure drops only that entry, so the remaining names are still tried.
               reportWarning(className + ": no class definition found", suppress);
            }
            catch (ClassNotFoundException ex)
            {
               reportWarning(className + ": class not found", suppress);
            }
            catch (ClassCastException ex)
            {
               reportWarning(className + " is not a sub-class of "
                             + this.pluginClass.getName(), suppress);
            }
            catch (LinkageError ex)
            {
               reportWarning(className + ": could not link class: " + ex.getMessage(), suppress);
            }
         }
      }

      // Only the classes that loaded are written back. Failed names are removed from the
      // preferences permanently, even when warnings are suppressed.
      this.savePlugins(plugins);  // resave the form without any errors

      return plugins;
   }

   /**
    * Check that the given class is a plugin class.
    *
    * @param c the class to be checked.
    * @return the checked class.
    * @throws ClassCastException if the given class is not really a valid plugin class.
    */
   @SuppressWarnings("unchecked")
   private Class<T> validateClass(final Class<?> c)
   throws ClassCastException
   {
      // This check must precede the unchecked cast, which cannot fail at run time itself.
      if (!this.pluginClass.isAssignableFrom(c))
         throw new ClassCastException(c.getName() + " is not a valid plugin class for " + this.pluginClass);
      else
         return (Class<T>)c;
   }


   /**
    * Import a plugin.
    * <p>
    * If this particular plugin has already been imported, then it is ignored.
    *
    * @param className the fully qualified name of the class to import.
    * @return <code>true</code> if the plugin was successfully imported, <code>false</code> otherwise.
    */
   boolean importPlugin(String className)
   {
      // Loading also prunes unloadable names from the stored list before the new one is added.
      List<Class<T>> plugins = this.loadPlugins(/*suppress=*/true);

      // check we haven't already loaded this plugin
      for (Class<T> plugin : plugins)
      {
         // Duplicates are detected by exact, case-sensitive fully-qualified name.
         if (plugin.getName().equals(className))
         {
            showError("this plugin has already been imported");
            return false;
         }
      }

      // see if it is a valid class
      Class<T> pluginClass;
      try
      {
         // This cast is unchecked. The class is only validated against the base class further
         // down.
         pluginClass = (Class<T>)Class.forName(className);
      }
      catch (ExceptionInInitializerError ex)
      {
         // ExceptionInInitializerError is a LinkageError, so this handler has to come before the
         // LinkageError one.
         showError("could not initialise class " + className + ":\n" +
                   ex.getMessage());
         return false;
      }
      catch (ClassNotFoundException ex)
      {
         showError("class " + className + " not found.\n" +
                   "Make sure it is in the CLASSPATH");
         return false;
      }
      catch (LinkageError ex)
      {
         showError("could not link to class " + className + ":\n" +
                   ex.getMessage());
         return false;
      }
      if (pluginClass == this.pluginClass)
      {
         // The base class passes isAssignableFrom() on itself, so it is rejected explicitly.
         showError(pluginClass + " is the superclass of this type of plugin");
         return false;
      }
      if (Modifier.isAbstract(pluginClass.getModifiers()))
      {
         showError("plugin class " + className + " is an abstract class");
         return false;
      }
      try
      {
         pluginClass = this.validateClass(pluginClass);
      }
      catch (ClassCastException ex)
      {
         showError("class " + className + " is not a sub-class of " + this.pluginClass.getName());
         return false;
      }

      // add the new plugin to the list, and resave
      plugins.add(pluginClass);
      // The new plugin is appended, so the stored order is import order.
      this.savePlugins(plugins);

      return true;
   }

   /**
    * Remove a plugin from the stored list of plugins.
    * <p>
    * If this particular plugin isn't actually in the list, then no action is taken.
    *
    * @param pluginClass the plugin to remove.
    * @return <code>true</code> if the plugin was removed successfully, <code>false</code> if it wasn't in the list.
    */
   boolean removePlugin(Class<T> pluginClass)
   {
      List<Class<T>> plugins = this.loadPlugins(/*suppress=*/true);

      // Class equality is identity, and only the first occurrence is removed.
      boolean removed = plugins.remove(pluginClass);

      // only resave if something changed
      if (removed)
         this.savePlugins(plugins);

      return removed;
   }

   /**
    * Save a list of plugins to the user's Java Preferences.
    *
    * @param plugins a list of plugins.
    */
   private void savePlugins(List<Class<T>> plugins)
   {
      // save the list of plugins back into the Java Preferences
      Preferences prefs = Preferences.userRoot().node(preferencesNode);
      // Must build the same key that loadPlugins() reads.
      final String key = pluginClass.getName() + KEY_SUFFIX;
      StringBuilder pluginString = new StringBuilder();
      int count = 0;
      for (Class c : plugins)
      {
         // all Java Preferences can be stored as Strings
         pluginString.append(c.getName());
         // Colons go between entries and never after the last. For example, [A, B, C] gives
         // "A:B:C", and an empty list stores "". A Java class name cannot contain ':', so
         // splitting on it is unambiguous.
         if (count != plugins.size() - 1)
            pluginString.append(":");  // separate by colons
         count++;
      }
      prefs.put(key, pluginString.toString());
   }

   /**
    * Shows a plugin error to the user. The user is asked to click on an OK button.
    * <p>
    * If the display is not available, then writes the error message to standard error.
    *
    * @param message the error message.
    */
   private void showError(String message)
   {
      // With no display, the message goes to standard error instead of a dialogue.
      if (Platform.isHeadless())
         System.err.println("Plugin: ERROR: " + message + ".");
      else
         JOptionPane.showMessageDialog(this.parent,
                                       "Error: " + message + ".",
                                       "Plugin " + this.pluginClass.getName(),
                                       JOptionPane.ERROR_MESSAGE);
   } // showError()


   /**
    * Shows a plugin warning to the user. The user is asked to click on an OK button.
    * <p>
    * If the display is not available, the error message is written to standard error (if the suppress flag is not set).
    *
    * @param message  the error message.
    * @param suppress suppress warning if set.
    */
   private void reportWarning(String message, boolean suppress)
   {
      // Suppressed warnings produce no output at all, not even on standard error.
      if (!suppress)
      {
         if (Platform.isHeadless())
            System.err.println("PluginLoader: WARNING: could not load plugin: " + message + ".");
         else
            JOptionPane.showMessageDialog(this.parent,
                                          message,
                                          "Plugin " + this.pluginClass.getName(),
                                          JOptionPane.WARNING_MESSAGE);
      }
   } // reportWarning()


}
