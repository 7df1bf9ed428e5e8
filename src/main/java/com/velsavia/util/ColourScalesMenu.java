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
 * Class to produce one of the View->Colours->Colour Scale menus for a viewer.
 */
public class ColourScalesMenu extends JMenu
{
    /**
     * Colourbar menu frame string.
     */
    public static final String COLOURBAR_MENU_STRING = "Colour Bar";

    /**
     * Text of the native colour scale menu item.
     */
    public static final String NATIVE_MENU_STRING = "Native colour scale";

    /**
     * The set of all currently registered Colour Scale menus.
     */
    static final List<ColourScalesMenu> REGISTERED_COLOUR_SCALES_MENUS = new LinkedList<>();

    /**
     * Menu to use the native colour map.
     */
    JRadioButtonMenuItem nativeColoursMenuItem = new JRadioButtonMenuItem(NATIVE_MENU_STRING);

    /**
     * Menu to use the default colour map.
     */
    JRadioButtonMenuItem defaultColourMappingMenuItem;

    /**
     * The native colour mapping to use if the nativeColoursMenuItem has been selected, or null if there isn't one.
     */
    ColourMapping nativeColourMapping = null;

    /**
     * Colour radio menu items button group.
     */
    final ButtonGroup coloursButtonGroup = new ButtonGroup();

    /**
     * The listener passed to the constructor, or null. The "Add" handler reads this field from
     * every registered menu, so a new item in each menu reports to that menu's own listener.
     */
    final ActionListener colourMenuListener;

    /**
     * The checkbox which indicates if the current colour mapping is inverted.
     */
    private final JCheckBoxMenuItem invertCheckBoxMenuItem;

    /**
     * Constructor: produce the GUI components.
     *
     * @param listener the listener to use for the menu items. If this is non-null, then the native colours menu item
     *                 is added to the menu. Otherwise, the native colours menu item is not added to the menu. This
     *                 listener is also added to any new menu items that are generated elsewhere.
     */
    public ColourScalesMenu(final ActionListener listener)
    {
        super("Colours");

        invertCheckBoxMenuItem = new JCheckBoxMenuItem("Inverted");

        // register this new menu with the set
        ColourScalesMenu.REGISTERED_COLOUR_SCALES_MENUS.add(this);

        // Without a listener there is no native colours item, so the colour scale items start at
        // component index 0 instead of 1.
        if (listener != null)
        {
            // add the native colours menu item
            this.nativeColoursMenuItem.addActionListener(listener);
            this.add(nativeColoursMenuItem);
            this.coloursButtonGroup.add(nativeColoursMenuItem);
            // The native mapping is still null here, so this disables the item. It leaves the
            // default item alone (still null at this point) because the native item is not
            // selected.
            setNativeColoursEnabled(false); // default is not enabled
        }

        this.colourMenuListener = listener;
        // Items are added in the order of this list. getSelectedColourMapping maps a menu
        // component back to a mapping by position, so the two orders must stay the same.
        List<ColourMapping> knownColourMappings = ColourMapping.getAllColourMappings();
        int i = 0;
        for (ColourMapping cm : knownColourMappings)
        {
            final JRadioButtonMenuItem rbMenuItem = new JRadioButtonMenuItem(cm.toString());
            rbMenuItem.setIcon(cm);
            if (listener != null)
                rbMenuItem.addActionListener(listener);

            this.add(rbMenuItem);
            this.coloursButtonGroup.add(rbMenuItem);

            // the first colour mapping is the default
            if (i == 0)
            {
                // The first mapping is selected at start. setNativeColoursEnabled also falls back
                // to it when the native item is disabled.
                this.defaultColourMappingMenuItem = rbMenuItem;
                defaultColourMappingMenuItem.setSelected(true);
            }

            i++;
        } // for (i)

        // This first separator marks the end of the colour scale items. The "Add" handler inserts
        // new scales just before it, so nothing else may put a separator above the scales.
        this.add(new JSeparator());

        // create the inverted option
        if (listener != null)
        {
            this.invertCheckBoxMenuItem.addActionListener(listener);
        }
        this.invertCheckBoxMenuItem.setToolTipText("Select to invert the colour mapping");
        this.add(this.invertCheckBoxMenuItem);
        this.add(new JSeparator());

        final JMenuItem addItem = new JMenuItem("Add user defined scale ...");
        addItem.addActionListener(
                new ActionListener()
                {
                    public void actionPerformed(final ActionEvent e)
                    {
                        // Dialogs are placed relative to the item that fired the event. With a
                        // null parent, JOptionPane uses its default frame.
                        Component parent = null;
                        if (e.getSource() instanceof Component)
                            parent = (Component)e.getSource();
                        try
                        {
                            // The mapping is created once, then one item per registered menu is
                            // made, so every open menu offers the new scale.
                            final ColourMapping newColourMapping = ColourMapping.addUserColourMapping(parent);
                            for (ColourScalesMenu menu : REGISTERED_COLOUR_SCALES_MENUS)
                            {
                                final JMenuItem newItem = new JRadioButtonMenuItem(newColourMapping.toString());
                                newItem.setIcon(newColourMapping);
                                final ActionListener listener = menu.colourMenuListener;
                                if (listener != null)
                                    newItem.addActionListener(listener);

                                // add the new colour mapping before the first separator
                                int i = 0;
                                // Counting components up to the first separator gives its index.
                                // Inserting at that index puts the new scale after the existing
                                // ones. A menu with no separator gets no new item.
                                final Component[] menuComponents = menu.getMenuComponents();
                                for (Component c : menuComponents)
                                {
                                    if (c instanceof JSeparator)
                                    {
                                        menu.add(newItem, i);
                                        // Joining the group keeps the selection exclusive with the
                                        // other scales and the native item.
                                        menu.coloursButtonGroup.add(newItem);
                                        break;
                                    }
                                    i++;
                                } // for (menuComponents)
                            } // for (menus)
                        }
                        catch (IOException ex)
                        {
                            JOptionPane.showMessageDialog(parent,
                                    "Error: " + ex.getMessage(),
                                    "Could not read colour mapping",
                                    JOptionPane.ERROR_MESSAGE);
                        }
                        catch (InvalidColourMappingException ex)
                        {
                            JOptionPane.showMessageDialog(parent,
                                    "Error: " + ex.getMessage() + ".",
                                    "Could not read colour mapping",
                                    JOptionPane.ERROR_MESSAGE);
                        }
                        catch (CancelledException ex)
                        {
                            // A cancel is reported as information, not as an error.
                            JOptionPane.showMessageDialog(parent,
                                    "Colour map load: " + ex.getMessage() + ".",
                                    "Cancelled",
                                    JOptionPane.INFORMATION_MESSAGE);
                        }
                    } // actionPerformed()
                }
        );
        this.add(addItem);

        final JMenuItem deleteItem = new JMenuItem("Delete user defined scale ...");
        deleteItem.addActionListener(
                new ActionListener()
                {
                    public void actionPerformed(final ActionEvent e)
                    {
                        Component parent = null;
                        if (e.getSource() instanceof Component)
                            parent = (Component)e.getSource();

                        // get list of user defined colour mappings
                        final List<ColourMapping> userColourMappings = ColourMapping.getUserMappings();
                        // With no user scales there is nothing to offer, so only the error is
                        // shown.
                        if (userColourMappings.size() < 1)
                        {
                            JOptionPane.showMessageDialog(parent,
                                    "Error: No user-defined colour scales to delete.",
                                    "Cannot delete",
                                    JOptionPane.ERROR_MESSAGE);
                        }
                        else
                        {
                            final String[] options = new String[userColourMappings.size()];
                            int i = 0;
                            for (ColourMapping cm : userColourMappings)
                            {
                                options[i] = cm.toString();
                                i++;
                            }
                            // Passing an options array makes the dialog show a choice list. It
                            // returns null when the user cancels.
                            final String selectedMapping = (String)JOptionPane.showInputDialog(parent,
                                    "Select a colour scale to delete: ",
                                    "Delete colour scale",
                                    JOptionPane.PLAIN_MESSAGE,
                                    null,
                                    options,
                                    options[0]);
                            if (selectedMapping != null)
                            {
                                for (ColourMapping cm : userColourMappings)
                                {
                                    // Mappings are matched by display name, the same text used for
                                    // the menu items.
                                    if (selectedMapping.equals(cm.toString()))
                                    {
                                        ColourMapping.deleteUserColourMapping(cm);
                                        // remove all corresponding menu items
                                        for (ColourScalesMenu menu : REGISTERED_COLOUR_SCALES_MENUS)
                                        {
                                            final Component[] menuComponents = menu.getMenuComponents();
                                            for (Component c : menuComponents)
                                            {
                                                if (c instanceof JRadioButtonMenuItem)
                                                {
                                                    JRadioButtonMenuItem rbMenuItem = (JRadioButtonMenuItem)c;
                                                    if (rbMenuItem.getText().equals(selectedMapping))
                                                    {
                                                        // Only the first item with that text is removed from
                                                        // each menu.
                                                        menu.remove(c);
                                                        break;
                                                    } // if we have found the item to be removed
                                                } // if menu is a radio menu item
                                            } // for (menuComponents)
                                        } // for all menus
                                    } // if we have found the item to be deleted
                                } // for (cm)
                            } // if one was selected
                        } // else found some user-defined colour mappings
                    } // actionPerformed()
                }
        );
        this.add(deleteItem);
    } // constructor


    /**
     * De-register the colour scale menu.
     */
    public void deregister()
    {
        // The static list keeps every menu reachable until this is called. A discarded menu that
        // is not deregistered still gets new scales added to it.
        REGISTERED_COLOUR_SCALES_MENUS.remove(this);
    } // deregister()

    /**
     * Determines which colour mapping is selected in this menu.
     * <p>
     * If the native colour mapping item is selected and there is a native colour mapping, the natively supplied
     * colour map is returned.
     *
     * @return the selected colour mapping.
     */
  public ColourMapping getSelectedColourMapping()
    {
      List<ColourMapping> knownColourMappings = ColourMapping.getAllColourMappings();
      // Returned if neither the native item nor any scanned scale item is selected.
      ColourMapping cmap = knownColourMappings.get(0); // default

      // The native mapping is used only when its item is selected and a native mapping exists.
      // Otherwise the scale items are scanned.
      if (this.nativeColoursMenuItem.isSelected() && this.nativeColourMapping != null)
          cmap = this.nativeColourMapping;
      else  // determine the selected colour mapping menu item
        {
          Component[] coloursMenuComponents = this.getMenuComponents();
          final int offset = (this.colourMenuListener != null) ? 1 : 0;
          for (int i = 0; i < knownColourMappings.size(); i++)
          {
            // The offset skips the native item at component 0 when that item was added. For
            // example, with the native item mapping 2 is read from component 3.
            Component c = coloursMenuComponents[i + offset];
              if (c instanceof JRadioButtonMenuItem && ((JRadioButtonMenuItem)c).isSelected())
              {
                  cmap = knownColourMappings.get(i);
              }
          } // for (i)
        } // else

        return cmap;
    } // getSelectedColourMapping();

    public boolean getInverted() {
        return this.invertCheckBoxMenuItem.isSelected();
    }

    public void setInverted(final boolean inverted) {
        this.invertCheckBoxMenuItem.setSelected(inverted);
    }

    /**
     * Sets the selected colour mapping in this menu.
     * <p>
     * This method has no effect if the argument is not in the menu.
     *
     * @param colourMapping the colour scheme to use.
     */
    public void setSelectedColourMapping(final ColourMapping colourMapping)
    {
        // find the menu item with the matching name
        Component[] colours = getMenuComponents();
        for (Component component : colours)
        {
            if (component instanceof JRadioButtonMenuItem)
            {
                JRadioButtonMenuItem rbMenuItem = (JRadioButtonMenuItem)component;
                // Matching is by displayed text, and the first match wins. Selecting through the
                // button group deselects the others.
                if (rbMenuItem.getText().equals(colourMapping.toString()))
                {
                    rbMenuItem.setSelected(true);
                    return;
                }
            }
        } // for
    } // setSelectedColourMapping()

    /**
     * Sets the menu item to "Native colour scale".
     * <p>
     * This method does NOT call an action listener. Callers must call any "repaint" etc. methods.
     * </p>
     */
    public void setNativeColourMappingSelected()
    {
        // This does not check whether the item is enabled or whether a native mapping exists.
        this.nativeColoursMenuItem.setSelected(true);
    } // setNativeColourMappingSelected()

    /**
     * Sets the native colour map menu option.
     *
     * @param nativeColourMapping the native data value to colour value (RGB) mapping. If this is non-null, the
     *                            native colour mapping menu item becomes enabled and selected.
     *                            If this is null, the native colour map menu item becomes disabled and, if it was
     *                            selected, the default colour map menu item becomes the selected one.
     */
    public void setNativeColourMapping(final ColourMapping nativeColourMapping)
    {
        // The field is stored first because setNativeColoursEnabled reads it. A non-null mapping
        // enables and selects the native item. A null mapping disables it and falls back to the
        // default if it was selected.
        this.nativeColourMapping = nativeColourMapping;
        setNativeColoursEnabled(this.nativeColourMapping != null);
    } // setNativeColourMapping()


    /**
     * Gets the current native colour map.
     *
     * @return the native colour map, or null if there isn't one.
     */
    public ColourMapping getNativeColourMapping() { return this.nativeColourMapping; }


    /**
     * Sets the native colour mapping option to the "enabled" state. Only takes effect if the nativeColourMapping has
     * previously been set by calling the setNativeColourMapping() method.
     *
     * @param enableNativeColours true if the "native colour scale" menu option is required to be enabled. If this is false
     *                            then the menu option is disabled, and the default colour mapping is selected if the
     *                            native one was selected.
     */
    public void setNativeColoursEnabled(final boolean enableNativeColours)
    {
        // The item is enabled only when asked for and a native mapping exists. Enabling it also
        // makes it the selected scale.
        this.nativeColoursMenuItem.setEnabled(enableNativeColours && this.nativeColourMapping != null);
        if (this.nativeColoursMenuItem.isEnabled())
            this.nativeColoursMenuItem.setSelected(true);
        else
        {
            if (this.nativeColoursMenuItem.isSelected())
                this.defaultColourMappingMenuItem.setSelected(true);
        }
    } // setNativeColoursEnabled()

    /**
     * Enables or disables all colour scale items in the menu (but does NOT change the status of the menu itself).
     *
     * @param enabled true if the colour scale menu items should be enabled.
     *                False otherwise.
     */
    @Override
    public void setEnabled(final boolean enabled)
    {
        // Only the radio items are changed. The invert check box, the add and delete items and the
        // menu itself keep their state, because super.setEnabled is not called.
        final Component[] menuComponents = getMenuComponents();
        for (Component item : menuComponents)
        {
            if (item instanceof JRadioButtonMenuItem)
            {
                ((JRadioButtonMenuItem) item).setEnabled(enabled);
            }
        }
    } // setEnabled()
} // class ColourScalesMenu
