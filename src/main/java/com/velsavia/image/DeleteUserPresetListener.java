package com.velsavia.image;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;

/**
 * Listener that lets the user choose a user-defined intensity preset and deletes it.
 */
class DeleteUserPresetListener implements ActionListener
{
  /** The IntensityPresetsMenu that we are associated with. */
  final IntensityPresetsMenu menu;

  /**
   * Contructor.
   *
   * @param menu the IntensityPresetsMenu that we are associated with.
   */
  DeleteUserPresetListener(final IntensityPresetsMenu menu)
  {
    this.menu = menu;
  } // Constructor

  public void actionPerformed(final ActionEvent e)
  {
    Component dialogParent = null;
    // When the event comes from a menu item, dialogs are placed over that component. Otherwise a
    // null parent is passed to JOptionPane.
    if (e.getSource() instanceof Component)
    {
      dialogParent = (Component)e.getSource();
    }

    // get the user presets, and display them in a combo-box dialog
    List<IntensityPreset> userPresets = IntensityPreset.getUserPresets();
    if (userPresets.size() < 1)
    {
      JOptionPane.showMessageDialog(dialogParent, "Error: No user-defined intensity presets to delete.", "Cannot delete", JOptionPane.ERROR_MESSAGE);
    }
    else // we can delete the preset
    {
      String[] presetNames = new String[userPresets.size()];
      int count = 0;
      for (IntensityPreset pset : userPresets)
      {
        // Labels use toString(), the same text the menu items carry, so presets are matched below
        // by that string. Two presets with the same name, level and width share a label, and the
        // loop deletes both.
        presetNames[count++] = pset.toString();
      }

      String chosenPresetName = (String)JOptionPane.showInputDialog(dialogParent, "Select an intensity preset to delete: ", "Delete intensity preset", JOptionPane.PLAIN_MESSAGE, null, presetNames, presetNames[0]);
      // showInputDialog returns null when the user cancels, and then nothing is deleted.
      if (chosenPresetName != null)
      {
        // find the IntensityPreset with that name, then delete it
        for (IntensityPreset pset : userPresets)
        {
          if (chosenPresetName.equals(pset.toString()))
          {
            IntensityPreset.deleteUserPreset(pset);
            // now remove the matching item from every registered presets menu
            for (IntensityPresetsMenu desiredMenu : IntensityPresetsMenu.REGISTERED_PRESETS_MENUS)
            {
              // The break removes only the first radio item with this label in each menu.
              for (Component item : desiredMenu.getMenuComponents())
              {
                if (item instanceof JRadioButtonMenuItem)
                {
                  if (((JRadioButtonMenuItem)item).getText().equals(chosenPresetName))
                  {
                    desiredMenu.remove(item);
                    break;
                  }
                }
              }
            }
          } // if we've found the right preset
        } // for each user preset
      } // if user didn't cancel the dialog
    } // if delete is possible

  } // actionPerformed() method

} // class DeleteUserPresetListener
