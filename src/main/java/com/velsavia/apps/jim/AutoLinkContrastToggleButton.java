/*
 * A toggle button that shows a chain icon when selected and a broken chain when not. Its selected
 * state is stored in user preferences. The constructor restores that state, and each user click
 * saves the new state, so a later button starts the same way. setLinked changes the state from
 * code without saving it. In every path the tooltip describes the mode a click would switch to,
 * not the current mode.
 */
package com.velsavia.apps.jim;

import com.velsavia.util.ComponentUtils;
import com.velsavia.util.SVG;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JToggleButton;

/**
 * A link button, intended to link brightness/contrast between multiple slices in a ViewableImage.
 */
class AutoLinkContrastToggleButton extends JToggleButton
{
    private final static int ICON_WIDTH = 32;
    private final static int ICON_HEIGHT = 16;

    private final static String BROKEN_CHAIN_ICON_PATH = "svg/ChainHorizontalBroken.svg";
    private final static String CHAIN_ICON_PATH = "svg/ChainHorizontal.svg";

    private final static String PREF_KEY = "autoLinkContrast";
    private final static boolean DEFAULT_LINKED = false;

    private final static String ALWAYS_LINKED_TOOLTIP = "Click if you want brightness/contrast to be always linked between slices";
    private final static String INDIVIDUAL_TOOLTIP = "Click if you want to set brightness/contrast for slices individually";

    /**
     * Constructor.
     */
    public AutoLinkContrastToggleButton()
    {
        super();

        this.setIcon(SVG.getIcon(ZoomLinkToggleButton.class, AutoLinkContrastToggleButton.BROKEN_CHAIN_ICON_PATH, ICON_WIDTH, ICON_HEIGHT));
        this.setSelectedIcon(SVG.getIcon(ZoomLinkToggleButton.class, AutoLinkContrastToggleButton.CHAIN_ICON_PATH, ICON_WIDTH, ICON_HEIGHT));
        this.setMargin(ComponentUtils.NULL_INSETS);

        // restore from preferences
        Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/jim");
        // When the key is absent, DEFAULT_LINKED (false) applies, and the button starts unlinked
        // with the broken-chain icon.
        this.setSelected(prefs.getBoolean(AutoLinkContrastToggleButton.PREF_KEY, AutoLinkContrastToggleButton.DEFAULT_LINKED));
        if (this.isSelected())
            this.setToolTipText(INDIVIDUAL_TOOLTIP);
        else
            this.setToolTipText(ALWAYS_LINKED_TOOLTIP);

        // add action listener
        this.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                AbstractButton button = (AbstractButton) e.getSource();
                // The toggle has already happened when the action event fires, so this is the new
                // state.
                boolean selected = button.getModel().isSelected();
                Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/jim");
                // This is the only place the preference is written, so only user clicks persist.
                prefs.putBoolean(AutoLinkContrastToggleButton.PREF_KEY, selected);
                if (selected)
                    setToolTipText(INDIVIDUAL_TOOLTIP);
                else
                    setToolTipText(ALWAYS_LINKED_TOOLTIP);
            }
        });
    }

    /**
     * Set whether these settings are linked or not.
     *
     * @param doLink whether to link them or not.
     */
    void setLinked(boolean doLink)
    {
        // setSelected does not fire action events, so this does not change the stored preference.
        this.setSelected(doLink);
        if (this.isSelected())
            this.setToolTipText(INDIVIDUAL_TOOLTIP);
        else
            this.setToolTipText(ALWAYS_LINKED_TOOLTIP);
    }
}
