/*
 * Shows a modal OK/Cancel dialog that lists a native-colours choice followed by every known colour
 * mapping as radio items, and returns the mapping the user picks. All items share one ButtonGroup,
 * so at most one can be selected at a time. The native item is selected first when no initial
 * mapping is given; otherwise the item for that same mapping instance is. Cancelling throws
 * CancelledException. The selected item's text is resolved back to a mapping by name, so null
 * comes back when that text names no known mapping.
 */
package com.velsavia.util;

import com.velsavia.image.ColourMapping;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.ButtonGroup;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;

/**
 * A dialog that helps users select colour scales.
 *
 */
public class ColourScaleSelectionDialog
{
    /**
     * Private constructor.
     */
    private ColourScaleSelectionDialog()
    {
        // do nothing
    }

    /**
     * Blocks until the dialog closes; c is the dialog's parent, and initialColourMapping may be
     * null to preselect native colours.
     */
    public static ColourMapping showDialog(Component c,
            ColourMapping initialColourMapping)
            throws CancelledException
    {
        java.util.List<ColourMapping> colourMappings = ColourMapping.getAllColourMappings();

        // Slot 0 holds the native item and each mapping follows it, so row is both the array index
        // and the grid row; for example, three mappings give a four-slot array.
        JRadioButtonMenuItem[] colourMappingMenuItems = new JRadioButtonMenuItem[colourMappings.size() + 1];
        ColourMapping chosenColourMapping = null;
        final ButtonGroup coloursButtonGroup = new ButtonGroup();

        JPanel radioPanel = new JPanel();
        radioPanel.setLayout(new GridBagLayout());
        int row = 0;

        colourMappingMenuItems[row] = new JRadioButtonMenuItem(ColourScalesMenu.NATIVE_MENU_STRING);
        coloursButtonGroup.add(colourMappingMenuItems[row]);
        GridBagConstrainer.constrain(radioPanel,
                                     colourMappingMenuItems[row],
                                     0,
                                     row,
                                     1,
                                     1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     1.0,
                                     0.0,
                                     0, 0, 0, 0);
        // If the initial mapping is non-null but not in the list, no item starts selected.
        if (initialColourMapping == null)
            colourMappingMenuItems[row].setSelected(true);
        row++;

        for (ColourMapping colourMapping : colourMappings)
        {
            colourMappingMenuItems[row] = new JRadioButtonMenuItem(colourMapping.toString());
            colourMappingMenuItems[row].setIcon(colourMapping);
            coloursButtonGroup.add(colourMappingMenuItems[row]);
            GridBagConstrainer.constrain(radioPanel,
                                         colourMappingMenuItems[row],
                                         0,
                                         row,
                                         1,
                                         1,
                                         GridBagConstraints.HORIZONTAL,
                                         GridBagConstraints.WEST,
                                         1.0,
                                         0.0,
                                         0, 0, 0, 0);
            // This is an identity test, so an equal but distinct ColourMapping object is not
            // preselected.
            if (colourMapping == initialColourMapping)
                colourMappingMenuItems[row].setSelected(true);
            row++;
        }

        // This empty filler panel has weight 1.0 both ways and fills the spare space, which keeps
        // the radio rows packed at the top.
        GridBagConstrainer.constrain(radioPanel,
                                     new JPanel(),
                                     0,
                                     row,
                                     1,
                                     1,
                                     GridBagConstraints.BOTH,
                                     GridBagConstraints.WEST,
                                     1.0,
                                     1.0,
                                     0, 0, 0, 0);

        int result = JOptionPane.showConfirmDialog(c,
                                                   radioPanel,
                                                   "Colour Mapping Selection",
                                                   JOptionPane.OK_CANCEL_OPTION,
                                                   JOptionPane.QUESTION_MESSAGE);

        // Cancel and closing the dialog both give a result other than OK_OPTION, so both throw.
        if (result != JOptionPane.OK_OPTION)
        {
            throw new CancelledException("colour mapping selection cancelled");
        }

        // The ButtonGroup allows only one selected item, so the first selected item whose text
        // resolves is the answer.
        for (JRadioButtonMenuItem colourMappingMenuItem : colourMappingMenuItems)
        {
            if (colourMappingMenuItem.isSelected())
            {
                try
                {
                    return ColourMapping.getKnownInstance(colourMappingMenuItem.getText());
                } catch (InvalidArgumentException e)
                {
                    // not a known colour mapping (e.g. native colours): carry on
                }
            }
        }
        // This is reached when nothing is selected or when the selected text matches no known
        // instance, as with native colours.
        return (ColourMapping)null;
    }
}
