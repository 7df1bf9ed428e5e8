package com.velsavia.apps.organise;

import com.velsavia.util.ComponentUtils;
import com.velsavia.util.UIScaling;

import java.awt.Dimension;

import javax.swing.JToggleButton;

/**
 * Toggle button in the slice grid image.
 *
 */
class SliceToggle
        extends JToggleButton
{
    private static final int ICON_SIZE = 24;
    private static final int FONT_SIZE = 12;

    /**
     * A reference to the owning MosaicPanel.
     */
    final MosaicPanel panel;

    /**
     * The index of the slice.
     */
    final int index;

    SliceToggle(MosaicPanel panel, // the owner panel
                int index)         // the slice's index in the mosaic
    {
        super();
        // No margins, so the icon fills the whole button.
        this.setMargin(ComponentUtils.NULL_INSETS);
        this.setIcon(new SliceIcon(this, this));

        this.panel = panel;
        this.index = index;

        this.addActionListener(new SliceToggleListener(this));
    }

    @Override
    public Dimension getPreferredSize()
    {
        // A fixed square, scaled to the display, matching the icon size. The maximum equals it, so
        // layouts never stretch the button.
        return new Dimension(UIScaling.scaleInt(ICON_SIZE), UIScaling.scaleInt(ICON_SIZE));
    }

    @Override
    public Dimension getMaximumSize()
    {
        return this.getPreferredSize();
    }
}
