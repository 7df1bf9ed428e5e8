package com.velsavia.apps.jim;

import com.velsavia.util.ComponentUtils;
import com.velsavia.util.SVG;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JToggleButton;

/**
 * A Button that shows the ROI linked/unlinked state for display frames.
 */
class ROILockButton extends JToggleButton
{
    /**
     * The key for the ROI locked setting preference.
     */
    private static final String PREFERENCE_KEY = "roiLocked";

    /**
     * The default value for ROI locked.
     */
    private static final boolean DEFAULT_LOCKED = false;

    private static final String UNLINK_TEXT = "unlink";
    private static final String LINK_TEXT = "link";

    /**
     * The pixel width and height of the lock button icons.
     */
    private final static int ICON_SIZE = 16;

    /**
     * The path to the resource containing the unlock icon.
     */
    private static final String UNLOCKED_ICON_PATH = "svg/ROIUnlocked.svg";

    /**
     * The path to the resource containing the lock icon.
     */
    private static final String LOCKED_ICON_PATH = "svg/ROILocked.svg";

    /**
     * The icons are loaded once and shared by all buttons. LinkState.class is the class the
     * resource paths are looked up from.
     */
    private static final Icon UNLOCKED_ICON = SVG.getIcon(LinkState.class,
                                                   UNLOCKED_ICON_PATH,
                                                   ICON_SIZE,
                                                   ICON_SIZE);

    private static final Icon LOCKED_ICON = SVG.getIcon(LinkState.class,
                                                 LOCKED_ICON_PATH,
                                                 ICON_SIZE,
                                                 ICON_SIZE);

    /**
     * Whether ROIs are locked or unlocked in spawned display frames.
     */
    static boolean locked;

    /**
     * Construct.
     *
     * @param frame the JFrame that this button should attach to.
     */
    ROILockButton(final JFrame frame)
    {
        // An unselected button shows the unlocked icon, and a selected one (set below) shows the
        // locked icon.
        super(UNLOCKED_ICON, false);

        // get the preference for whether ROIs are locked:
        Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/jim");
        // The value is re-read for every new button. Each toggle saves it, so a new button
        // normally starts in the same state as the existing ones.
        ROILockButton.locked = prefs.getBoolean(ROILockButton.PREFERENCE_KEY, DEFAULT_LOCKED);

        this.setMargin(ComponentUtils.NULL_INSETS);
        this.setSelectedIcon(LOCKED_ICON);

        this.setSelected(ROILockButton.locked); // set initial state

        this.addActionListener(new ROILockButton.LockListener(this));
        // The closing listener gets the same static list that the LockListener registers this
        // button in. Closing the frame therefore drops the button from later updates.
        frame.addWindowListener(new ROILockButton.FrameClosingListener(ROILockButton.LockListener.buttons, this));

        // This re-derives locked from the button state just set and picks the tooltip for the next
        // click.
        if (this.isSelected())
        {
            ROILockButton.locked = true;
            this.setToolTipText("Click to unlink ROI display in spawned display frames");
        }
        else
        {
            ROILockButton.locked = false;
            this.setToolTipText("Click to link ROI display in spawned display frames");
        }

        // The button is usable only while the main frame's shared link state is linked.
        this.setEnabled(LinkState$LinkStateButton$Main.getSharedState().isLinked());
    } // constructor

    /**
     * Returns the text that we display for the button with the given selected state.
     *
     * @param selected whether the button is selected.
     * @return the text for the button with the given selected state.
     */
    private static String toggleText(final boolean selected)
    {
        // A selected (locked) button gives "link" and an unselected one gives "unlink".
        String result;
        if (selected)
        {
            result = LINK_TEXT;
        }
        else
        {
            result = UNLINK_TEXT;
        }

        return result;
    } // toggleText()

    /**
     * Get whether ROIs should be locked in newly spawned display frames.
     *
     * @return true if ROIs should be locked.
     */
    static boolean isLocked()
    {
        return ROILockButton.locked;
    } // isLocked()

    /**
     * Get whether ROIs should be unlocked in newly spawned display frames.
     *
     * @return true if ROIs should be unlocked.
     */
    static boolean isUnlocked()
    {
        return !ROILockButton.locked;
    } // isUnlocked()

    /**
     * Set enabled or disabled all ROILockButtons.
     *
     * @param enabled whether to enable the buttons.
     */
    static void setAllEnabled(final boolean enabled)
    {
        // This applies to every button still in the shared list, that is, those whose frames have
        // not fired windowClosing.
        if (ROILockButton.LockListener.buttons != null && ROILockButton.LockListener.buttons.size() > 0)
        {
            for (ROILockButton button : ROILockButton.LockListener.buttons)
            {
                button.setEnabled(enabled);
            }
        }
    } // setAllEnabled()

    /**
     * The ActionListener that we attach to the JToggleButton.
     */
    private static class LockListener implements ActionListener
    {
        /**
         * The list of buttons that we've currently attached to.
         */
        private static List<ROILockButton> buttons = new LinkedList<ROILockButton>();

        /**
         * The button that this listener is attached to.
         */
        private final ROILockButton button;

        /**
         * Constructor.
         *
         * @param button the button that this listener is attached to.
         */
        LockListener(final ROILockButton button)
        {
            // Every listener adds its button to one static list shared by all ROILockButtons, so a
            // click on any of them updates them all.
            this.button = button;
            buttons.add(button);
        } // constructor


        /**
         * Invoked when an action occurs. If the button is selected, ROIs are in the locked state.
         *
         * @param event the ActionEvent.
         */
        @Override
        public void actionPerformed(final ActionEvent event)
        {
            // The clicked button's new state becomes the global state and is pushed to every
            // registered button, including this one.
            boolean isLocking = this.button.isSelected();
            ROILockButton.locked = isLocking;

            if (ROILockButton.LockListener.buttons != null && ROILockButton.LockListener.buttons.size() > 0)
            {
                for (ROILockButton button : ROILockButton.LockListener.buttons)
                {
                    button.setSelected(isLocking);
                    if (isLocking)
                    {
                        button.setToolTipText("Click to unlink ROI display in spawned display frames");
                    }
                    else
                    {
                        button.setToolTipText("Click to link ROI display in spawned display frames");
                    }
                    button.setText(toggleText(isLocking));
                }
            }

            // save ROI lock status in preferences:
            Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/jim");
            // The value is saved per user, so the next button created, in this session or a later
            // one, starts in this state.
            prefs.putBoolean(ROILockButton.PREFERENCE_KEY, ROILockButton.locked);
        } // actionPerformed()

    } // LockListener class


    /**
     * Window close listener that removes the button from the list of observers when the window is closed.
     */
    private static class FrameClosingListener extends WindowAdapter
    {
        private final List<ROILockButton> buttons;
        private final ROILockButton button;

        FrameClosingListener(final List<ROILockButton> buttons, final ROILockButton button)
        {
            this.buttons = buttons;
            this.button = button;
        } // constructor

        @Override
        public void windowClosing(final WindowEvent e)
        {
            // Removing the button stops later clicks and setAllEnabled() from updating the closed
            // frame's button.
            if (this.buttons != null && this.buttons.size() > 0)
            {
                this.buttons.remove(this.button);
            }

        } // windowClosing()

    } // FrameClosingListener


} // ROILockButton
