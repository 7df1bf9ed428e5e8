/*
 * Draws each entry of an ROI colours combo box as this one JLabel, showing the colour's swatch
 * icon and a name: item 0 reads "Default" and any other item n reads "Colour n". The item's Byte
 * value is used both for the text and as the index into the combo box's colourIcons array.
 */
package com.velsavia.apps.jim;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Renderer for ROIColoursComboBox items, showing each colour's icon and name.
 */
class ROIColoursComboBox$ColoursComboBoxRenderer extends JLabel implements ListCellRenderer
{
        final ROIColoursComboBox comboBox;

    ROIColoursComboBox$ColoursComboBoxRenderer(final ROIColoursComboBox parentComboBox)
        {
            super();
            this.comboBox = parentComboBox;
            setOpaque(true);
            setHorizontalAlignment(LEFT);
            setVerticalAlignment(CENTER);
        }

    public Component renderCell(final JList list,
                                       final Byte value,
                                       final int index,
                                       final boolean isSelected,
                                       final boolean cellHasFocus)
        {
            byte colourIndex = value.byteValue();
            // Colours always come from the list, whatever the isSelected and cellHasFocus flags
            // say.
            this.setBackground(list.getBackground());
            this.setForeground(list.getForeground());
            if (colourIndex == 0)
            {
                this.setText("Default");
            }
            else
            {
                this.setText("Colour " + Integer.toString(colourIndex));
            }
            // The icon array has one slot per item, so value 3 shows colourIcons[3].
            this.setIcon(this.comboBox.colourIcons[colourIndex]);

            return this;
        }

        @Override
        public Component getListCellRendererComponent(final JList list,
                                                      final Object value,
                                                      final int index,
                                                      final boolean isSelected,
                                                      final boolean cellHasFocus)
        {
            // The combo box holds only Byte items, so the cast matches each value passed in.
            return this.renderCell(list, (Byte)value, index, isSelected, cellHasFocus);
        }
}
