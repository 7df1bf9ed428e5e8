package com.velsavia.image;

import com.velsavia.util.ChangeableContrast;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;

/**
 * Menu for selecting built-in and user-defined CT intensity presets.
 * All the Menus should include the same List of presets.
 */
public class IntensityPresetsMenu extends JMenu
{
    /**
     * A List of all the registered IntensityPresetsMenus.
     * New items are added to all Menus registered in this List.
     */
    static final List<IntensityPresetsMenu> REGISTERED_PRESETS_MENUS =
            new LinkedList<IntensityPresetsMenu>();

    /**
     * An object whose contrast presets are changed when we select a preset.
     */
    final ChangeableContrast changeableContrast;

    /**
     * Menu item for no preset selected.
     */
    private final JRadioButtonMenuItem noPresetMenuItem = new JRadioButtonMenuItem("None");

    /**
     * ButtonGroup for all the presets radio buttons.
     */
    final ButtonGroup presetsButtonGroup = new ButtonGroup();

    /**
     * Separator between the intensity presets and the add/delete menu items.
     */
    final JSeparator separator = new JSeparator();

    /**
     * Constructor for this class.
     *
     * @param changeableContrast           the object that implements the contrast to be changed when
     *                                     we select a preset.
     */
    public IntensityPresetsMenu(final ChangeableContrast changeableContrast)
    {
        super("CT Intensity Presets");

        // Every menu stays in this static list until deregister() is called. Until then it
        // receives items for presets added or deleted from any menu.
        REGISTERED_PRESETS_MENUS.add(this);

        this.changeableContrast = changeableContrast;

        // add a radio button item for "no preset"
        this.add(this.noPresetMenuItem);
        this.presetsButtonGroup.add(this.noPresetMenuItem);

        // add the built-in and user-defined contrast presets as radio button menu items
        for (IntensityPreset preset : IntensityPreset.getAllPresets())
        {
            // Item order is fixed: "None" at index 0, then one item per preset in getAllPresets()
            // order, then the separator, Add and Delete. getSelectedIntensityPreset() relies on
            // this offset.
            JRadioButtonMenuItem presetMenuItem = new JRadioButtonMenuItem(preset.toString());
            presetMenuItem.addActionListener(new IntensityPresetActionListener(this.changeableContrast, preset));
            this.add(presetMenuItem);
            this.presetsButtonGroup.add(presetMenuItem);
        }

        // add a separator and an add custom preset menu item, and a delete custom preset menu item
        this.add(separator);            
        JMenuItem addMenuItem = new JMenuItem("Add user defined preset ...");
        addMenuItem.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // The owner stays null when the event source is not a Component.
                Component owner = null;
                if (e.getSource() instanceof Component) owner = (Component)e.getSource();
                try
                {
                    // Cancelling throws CancelledException, which the catch below swallows, so no
                    // menu changes.
                    IntensityPreset preset = IntensityPreset.addUserPreset(owner);

                    // now add the new user-defined preset just before the separator in ALL the REGISTERED_PRESETS_MENUS
                    for (IntensityPresetsMenu menu : REGISTERED_PRESETS_MENUS)
                    {
                        // Each menu gets its own item and a listener bound to its own contrast
                        // target.
                        JMenuItem presetMenuItem = new JRadioButtonMenuItem(preset.toString());
                        presetMenuItem.addActionListener(new IntensityPresetActionListener(menu.changeableContrast,
                                                                                          preset));
                        int index = 0;
                        for (Component c : menu.getMenuComponents())
                        {
                            // Inserting just before the separator puts the new item after all
                            // existing presets. This matches getAllPresets(), since user presets
                            // are appended.
                            if (c == menu.separator)
                            {
                                menu.add(presetMenuItem, index);
                                menu.presetsButtonGroup.add(presetMenuItem);
                                break;
                            }                                
                            index++;
                        }                      
                    }
                }
                catch (Exception ex)
                {
                // no action is required here
                }
            }
        });
        this.add(addMenuItem);
        JMenuItem deleteMenuItem = new JMenuItem("Delete user defined preset ...");
        deleteMenuItem.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                Component owner = null;
                if (e.getSource() instanceof Component) owner = (Component)e.getSource();                    
                // This is a snapshot whose elements are the stored objects, so deleteUserPreset()
                // can remove them by identity.
                List<IntensityPreset> userPresets = IntensityPreset.getUserPresets();                   
                if (userPresets.size() < 1)
                {
                    JOptionPane.showMessageDialog(owner,
                            "Error: No user-defined intensity presets to delete.",
                            "Cannot delete", JOptionPane.ERROR_MESSAGE);
                }
                else
                { // ask which preset to delete
                    String[] presetsString = new String[userPresets.size()];
                    int index = 0;
                    for (IntensityPreset preset : userPresets)
                    {                        
                        presetsString[index] = preset.toString(); 
                        index++;
                    }
                    // Returns the chosen string, or null if the user closes or cancels the
                    // chooser.
                    String presetName = (String)JOptionPane.showInputDialog(
                            owner,
                            "Select an intensity preset to delete: ",
                            "Delete intensity preset",
                            JOptionPane.PLAIN_MESSAGE,
                            null,
                            presetsString,
                            presetsString[0]);   
                    
                    if (presetName == null)
                        return;
                    
                    // ok, let's do it
                    for (IntensityPreset preset : userPresets)
                    {
                        // The choice is mapped back by toString() text. Menu items are found the
                        // same way, since their labels are that text.
                        if (presetName.equals(preset.toString()))
                        { 
                            IntensityPreset.deleteUserPreset(preset);
                            
                            // remove the menu item from all the registered menus
                            for (IntensityPresetsMenu menu : REGISTERED_PRESETS_MENUS)
                            {
                                // getMenuComponents() returns an array, so removing from the menu
                                // does not disturb this loop. Only the first matching item per
                                // menu is removed.
                                for (Component c : menu.getMenuComponents())
                                {
                                    if (c instanceof JRadioButtonMenuItem)
                                    {
                                        JRadioButtonMenuItem menuItem = (JRadioButtonMenuItem)c;
                                        if (menuItem.getText().equals(presetName))
                                        {
                                            menu.remove(c);
                                            break;
                                        }
                                    }
                                }                      
                            }
                        }
                    }               
                }
            }
        });
        this.add(deleteMenuItem);
    }

    /**
     * Deregisters this Menu.
     */
    public void deregister()
    {
        // Removes this menu from the static list so later additions and deletions skip it.
        this.REGISTERED_PRESETS_MENUS.remove(this);
    }

    /**
     * Gets the currently selected intensity preset.
     *
     * @return the currently selected intensity preset, or null if no intensity preset is selected.
     */
    public IntensityPreset getSelectedIntensityPreset()
    {
        if (this.noPresetMenuItem.isSelected())
            return null;
        
        else
        {
            List<IntensityPreset> presets = IntensityPreset.getAllPresets();
            Component[] menuComponents = this.getMenuComponents();
            for (int i = 0; i < presets.size(); i++)
            {
                // i+1 skips the "None" item at index 0; items 1..n are the preset radio buttons in
                // getAllPresets() order.
                if (((JRadioButtonMenuItem)menuComponents[i+1]).isSelected())
                    return presets.get(i);
            }
        }

        return null;
    }
}
