package com.velsavia.util;

import com.velsavia.image.ColourMapping;
import com.velsavia.image.InvalidColourMappingException;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;

/**
 * An extension of JMenu containing the colour scales that can be used to colour images.
 * <p>
 * This menu includes all known colour mappings.
 *
 */
public class ColourScalesMenu
        extends JMenu
{
    /**
     * The String displayed in the programme as the Colour Bar menu item.
     */
    public static final String COLOURBAR_MENU_STRING = "Colour Bar";

    /**
     * The String displayed in the programme as the Native Colours menu item.
     */
    public static final String NATIVE_MENU_STRING = "Native colour scale";

    /**
     * All the ColourScalesMenu that have been created.
     * <p>
     * Used to get all other ColourScalesMenu when a user-defined colour scale is added.
     */
    static final List<ColourScalesMenu> REGISTERED_COLOUR_SCALES_MENUS = new LinkedList<>();

    /**
     * The JRadioButtonMenuItem used to select native colours.
     */
    JRadioButtonMenuItem nativeColoursMenuItem = new JRadioButtonMenuItem(NATIVE_MENU_STRING);

    /**
     * The JRadioButtonMenuItem used to select the default colours.
     */
    JRadioButtonMenuItem defaultColourMappingMenuItem;

    /**
     * The native colour mapping, or null if it doesn't exist.
     */
    ColourMapping nativeColourMapping = null;

    /**
     * The action listener attached to this menu.
     */
    final ActionListener colourMenuListener;

    /**
     * Colour button group.  This ensures that at most one colour menu item will be active at once.
     */
    final ButtonGroup coloursButtonGroup = new ButtonGroup();

    /**
     * The menu item used to select whether the colour mapping is inverted.
     */
    private final JCheckBoxMenuItem invertCheckBoxMenuItem = new JCheckBoxMenuItem("Inverted");

    /**
     * Constructor.
     *
     * @param colourMenuListener the ActionLister to trigger when this menu changes,
     *                           or null to not trigger.
     */
    public ColourScalesMenu(ActionListener colourMenuListener)
    {
        super("Colours");
        // Every menu stays in this static list until deregister(), so user scales added or deleted
        // in one menu reach all of them.
        REGISTERED_COLOUR_SCALES_MENUS.add(this);

        // The native item is added only when a listener is given. getSelectedColourMapping then
        // treats component 0 as the native item.
        if (colourMenuListener != null)
        {
            this.nativeColoursMenuItem.addActionListener(colourMenuListener);
            this.add(this.nativeColoursMenuItem);
            this.coloursButtonGroup.add(this.nativeColoursMenuItem);
            // nativeColourMapping is still null here, so the item starts disabled. The fallback to
            // defaultColourMappingMenuItem, still null, is not reached because nothing is selected
            // yet.
            this.setNativeColoursEnabled(false);
        }
        this.colourMenuListener = colourMenuListener;

        java.util.List<ColourMapping> colourMappings = ColourMapping.getAllColourMappings();
        int i = 0;
        for (ColourMapping colourMapping : colourMappings)
        {

            ColourMapping colourMap = colourMapping;
            JRadioButtonMenuItem menuItem = new JRadioButtonMenuItem(colourMap.toString());

            menuItem.setIcon(colourMap);
            if (colourMenuListener != null)
                menuItem.addActionListener(colourMenuListener);
            this.add(menuItem);

            this.coloursButtonGroup.add(menuItem);
            // The first mapping in the list is the default, matching the get(0) fallback in
            // getSelectedColourMapping. With no mappings, defaultColourMappingMenuItem stays null.
            if (i == 0)
            {
                this.defaultColourMappingMenuItem = menuItem;
                this.defaultColourMappingMenuItem.setSelected(true); // this is the default menu item
            }
            i++;
        }

        // User-added scales are inserted before the first JSeparator, so this must stay the first
        // separator after the mapping items.
        this.add(new JSeparator());
        if (colourMenuListener != null)
            this.invertCheckBoxMenuItem.addActionListener(colourMenuListener);
        this.invertCheckBoxMenuItem.setToolTipText("Select to invert the colour mapping");
        this.add(this.invertCheckBoxMenuItem);

        // display the user options
        this.add(new JSeparator());
        JMenuItem addUserColourScaleItem = new JMenuItem("Add user defined scale ...");
        addUserColourScaleItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                // A null parent lets the dialogs fall back to a default frame.
                Component c = null;
                if (evt.getSource() instanceof Component)
                    c = (Component)evt.getSource();
                try
                {
                    ColourMapping newColourMapping = ColourMapping.addUserColourMapping(c);

                    // Each menu needs its own new item, since a Swing component can have only one
                    // parent.
                    for (ColourScalesMenu colourScalesMenu : REGISTERED_COLOUR_SCALES_MENUS)
                    {
                        JRadioButtonMenuItem newColourScaleMenuItem = new JRadioButtonMenuItem(newColourMapping.toString());
                        newColourScaleMenuItem.setIcon(newColourMapping);
                        if (colourScalesMenu.colourMenuListener != null)
                            newColourScaleMenuItem.addActionListener(colourScalesMenu.colourMenuListener);
                        // j is the component index of the first separator, so the new item lands
                        // at the end of the mapping items.
                        int j = 0;
                        for (Component component : colourScalesMenu.getMenuComponents())
                        {
                            if (component instanceof JSeparator)
                            {
                                colourScalesMenu.add(newColourScaleMenuItem, j);
                                // Adding it to that menu's group keeps it mutually exclusive with
                                // the other scales.
                                colourScalesMenu.coloursButtonGroup.add(newColourScaleMenuItem);
                                break;
                            }
                            j++;
                        }
                    }
                } catch (IOException e)
                {
                    JOptionPane.showMessageDialog(c,
                                                  "Error: " + e.getMessage(),
                                                  "Could not read colour mapping",
                                                  JOptionPane.ERROR_MESSAGE);
                } catch (InvalidColourMappingException e)
                {
                    JOptionPane.showMessageDialog(c,
                                                  "Error: " + e.getMessage() + ".",
                                                  "Could not read colour mapping",
                                                  JOptionPane.ERROR_MESSAGE);
                } catch (CancelledException e)
                {
                    JOptionPane.showMessageDialog(c,
                                                  "Colour map load: " + e.getMessage() + ".",
                                                  "Cancelled",
                                                  JOptionPane.INFORMATION_MESSAGE);
                }
            }
        });
        this.add(addUserColourScaleItem);

        JMenuItem deleteUserColourScaleItem = new JMenuItem("Delete user defined scale ...");
        deleteUserColourScaleItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                Component c = null;
                if (evt.getSource() instanceof Component)
                    c = (Component)evt.getSource();

                List<ColourMapping> userColourMappings = ColourMapping.getUserMappings();
                if (userColourMappings.size() < 1)
                    JOptionPane.showMessageDialog(c,
                                                  "Error: No user-defined colour scales to delete.",
                                                  "Cannot delete",
                                                  JOptionPane.ERROR_MESSAGE);
                else
                {
                    String[] colourMapNames = new String[userColourMappings.size()];
                    int i = 0;
                    for (ColourMapping colourMap : userColourMappings)
                        colourMapNames[i++] = colourMap.toString();
                    // Returns null if the user cancels, so nothing is deleted.
                    String s = (String)JOptionPane.showInputDialog(c,
                                                                   "Select a colour scale to delete: ",
                                                                   "Delete colour scale",
                                                                   JOptionPane.PLAIN_MESSAGE,
                                                                   null,
                                                                   colourMapNames,
                                                                   colourMapNames[0]);
                    if (s != null)
                    {
                        for (ColourMapping colourMapping : userColourMappings)
                        {
                            // Matched by display text; every user mapping whose text equals s is
                            // deleted.
                            if (s.equals(colourMapping.toString()))
                            {
                                ColourMapping.deleteUserColourMapping(colourMapping);
                                for (ColourScalesMenu colourScalesMenu : REGISTERED_COLOUR_SCALES_MENUS)
                                {
                                    for (Component component : colourScalesMenu.getMenuComponents())
                                    {
                                        // Only the first radio item with that text is removed from
                                        // each menu.
                                        if ((component instanceof JRadioButtonMenuItem) &&
                                            ((JRadioButtonMenuItem)component).getText().equals(s))
                                        {
                                            colourScalesMenu.remove(component);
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
        this.add(deleteUserColourScaleItem);
    }

    /**
     * Deregisters this ColourScalesMenu.
     */
    public void deregister()
    {
        // Until this is called, the static list keeps this menu reachable and it keeps receiving
        // new user scales.
        REGISTERED_COLOUR_SCALES_MENUS.remove(this);
    }

    /**
     * Returns the selected colour mapping.
     *
     * @return the selected colour mapping.
     */

    public ColourMapping getSelectedColourMapping()
    {
        ColourMapping selectedColourMapping;
        List<ColourMapping> colourMappings = ColourMapping.getAllColourMappings();
        // Fallback when no other item is selected. Throws if there are no mappings at all.
        selectedColourMapping = colourMappings.get(0); // default colour mapping

        // With native selected but no native mapping, the scan below finds nothing selected and
        // the default is returned.
        if (this.nativeColoursMenuItem.isSelected() && this.nativeColourMapping != null)
            selectedColourMapping = this.nativeColourMapping;
        else
        { // get the other selected colour mapping
            Component[] menuComponents = this.getMenuComponents();
            for (int i = 0; i < colourMappings.size(); i++)
            {
                // Relies on the items after the native one following the order of
                // getAllColourMappings one to one.
                Component m = menuComponents[this.colourMenuListener != null ? i + 1 : i];   // index + 1 when first item is the native colours menu item
                if ((m instanceof JRadioButtonMenuItem) &&
                    (((JRadioButtonMenuItem)m).isSelected()))
                    selectedColourMapping = colourMappings.get(i);
            }
        }

        return selectedColourMapping;
    }

    /**
     * Returns the state of the 'Inverted' menu item.
     *
     * @return true if the 'Inverted' menu item is selected, or false if not.
     */
    public boolean getInverted()
    {
        return this.invertCheckBoxMenuItem.isSelected();
    }

    /**
     * Sets the state of the 'Inverted' menu item.
     *
     * @param selected true if the menu item is to be selected (checked), or false if not.
     */
    public void setInverted(boolean selected)
    {
        this.invertCheckBoxMenuItem.setSelected(selected);
    }

    /**
     * Sets the selected colour mapping.
     *
     * @param newColourMapping the new colour mapping.
     */
    public void setSelectedColourMapping(ColourMapping newColourMapping)
    {
        for (Component m : this.getMenuComponents())
        {
            if (m instanceof JRadioButtonMenuItem)
            {
                // The argument must be non-null. If no item's text matches, the selection is left
                // unchanged.
                if (((JRadioButtonMenuItem)m).getText().equals(newColourMapping.toString()))
                {
                    ((JRadioButtonMenuItem)m).setSelected(true);
                    return;
                }
            }
        }
    }

    /**
     * Sets the 'Native Colours' menu item to be selected.
     */
    public void setNativeColourMappingSelected()
    {
        this.nativeColoursMenuItem.setSelected(true);
    }

    /**
     * Sets an image's native colour mapping.
     *
     * @param nativeColourMapping the image's native colour mapping (may be null).
     */
    public void setNativeColourMapping(ColourMapping nativeColourMapping)
    {
        this.nativeColourMapping = nativeColourMapping;
        // Setting a mapping also selects the native item; setting null moves a native selection
        // back to the default.
        this.setNativeColoursEnabled(this.nativeColourMapping != null);
    }

    /**
     * Gets an image's native colour mapping, if it exists.
     *
     * @return an image's native colour mapping, or null if it does not exist.
     */
    public ColourMapping getNativeColourMapping()
    {
        return this.nativeColourMapping;
    }

    /**
     * Set whether the menu items for the 'Native Colours' option are enabled.
     *
     * @param enabled true if the menu items for the 'Native Colours' option are to be enabled, or false if not.
     */
    public void setNativeColoursEnabled(boolean enabled)
    {
        // The item is never enabled without a native mapping, whatever the argument.
        this.nativeColoursMenuItem.setEnabled(enabled && this.nativeColourMapping != null);
        // Enabling always selects the native item, replacing any scale the user had chosen.
        if (this.nativeColoursMenuItem.isEnabled())
            this.nativeColoursMenuItem.setSelected(true);
        else if (this.nativeColoursMenuItem.isSelected())
            this.defaultColourMappingMenuItem.setSelected(true); // don't allow selection of native if disabled!
    }

    /**
     * Set whether the menu items for the Colour Scales are enabled.
     *
     * @param enabled true if the menu items for the Colour Scales are to be enabled, or false if not.
     */
    public void setEnabled(boolean enabled)
    {
        // The menu itself, the Inverted checkbox and the add and delete items are unaffected. The
        // native item is enabled too, even when no native mapping is set.
        for (Component m : this.getMenuComponents())
            if (m instanceof JRadioButtonMenuItem)
                ((JRadioButtonMenuItem)m).setEnabled(enabled);
    }
}
