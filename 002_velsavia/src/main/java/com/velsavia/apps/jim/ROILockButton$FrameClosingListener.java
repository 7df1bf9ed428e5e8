package com.velsavia.apps.jim;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

/**
 * A listener to delete the button from the static list in {@link ROILockButton$LockListener}.
 */
class ROILockButton$FrameClosingListener extends WindowAdapter {
    private final List<ROILockButton> buttons;
    private final ROILockButton button;

    /**
     * Constructor.
     *
     * @param buttons the list from which the button is removed.
     * @param button the button to be removed from the list.
     */
    ROILockButton$FrameClosingListener(List<ROILockButton> buttons, ROILockButton button) {
        this.buttons = buttons;
        this.button = button;
    }

    @Override
    public void windowClosed(WindowEvent windowEvent) {
        // windowClosed fires only once the frame is disposed. Removing the button then keeps the
        // static list from holding the buttons of closed frames.
        this.buttons.remove(this.button);
    }
}
