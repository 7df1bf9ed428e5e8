/*
 * Combo box whose items are ROI colour numbers as Bytes, 0 for the default plus one per choosable
 * colour, each paired with an icon in that colour's NORMAL-state draw colour; a renderer shows the
 * icons and a listener applies the choice.
 */
package com.velsavia.apps.jim;

import com.velsavia.multisliceimage.roi.ROIState;

import javax.swing.JComboBox;

/**
 * Combo box for choosing an ROI colour.
 */
class ROIColoursComboBox extends JComboBox<Byte>
{
        final ROIColoursComboBox$ColourIcon[] colourIcons;

        /**
         * Constructor.
         *
         * @param parent the parent panel.
         */
        ROIColoursComboBox(final ROIDetailsPanel parent)
        {
                super();
                // One extra slot for index 0: with n choosable colours the items run from 0 to n,
                // so 9 items when n is 8.
                this.colourIcons = new ROIColoursComboBox$ColourIcon[ROIState.getNChoosableColors() + 1];
                for (int i = 0; i < this.colourIcons.length; i++)
                {
                    this.colourIcons[i] = new ROIColoursComboBox$ColourIcon(this, ROIState.NORMAL.getDrawColor((byte)i));
                    this.addItem(Byte.valueOf((byte)i));
                }
                this.setRenderer(new ROIColoursComboBox$ColoursComboBoxRenderer(this));
                this.addActionListener(new ROIColoursComboBox$ColourSelectActionListener(parent));
        }

        /**
         * Updates the colours in the ComboBox icons.
         */
        void updateColours()
        {
                // Updates the existing icon objects in place over the same 0 to n range as the
                // constructor.
                for (byte i = 0; i <= ROIState.getNChoosableColors(); i++)
                {
                    this.colourIcons[i].setColour(ROIState.NORMAL.getDrawColor(i));
                }
        }

}
