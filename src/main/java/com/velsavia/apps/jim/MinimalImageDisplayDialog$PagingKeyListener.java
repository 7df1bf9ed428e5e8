package com.velsavia.apps.jim;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

/**
 * A simple key listener to process the page up/down, home, etc. keys.
 */
final class MinimalImageDisplayDialog$PagingKeyListener implements KeyListener
{
    final com.velsavia.apps.jim.MinimalImageDisplayDialog dialog;

    /**
     * Constructor.
     *
     * @param dialog the MinimalImageDisplayDialog to process key presses for.
     */
    MinimalImageDisplayDialog$PagingKeyListener(com.velsavia.apps.jim.MinimalImageDisplayDialog dialog)
    {
        this.dialog = dialog;
    }

    /**
     * Steps to the next or previous slice on the 'n' and 'p' keys.
     *
     * @param e the KeyEvent.
     */
    public void keyTyped(KeyEvent e)
    {
        // ignore keys typed into text components and menu items
        if (e.getComponent() instanceof JTextComponent ||
            e.getComponent() instanceof JMenuItem)
            return;

        // Keys held with Ctrl, Alt or Meta are left to shortcuts, so Ctrl+N does not also page.
        if (e.isControlDown() || e.isAltDown() || e.isMetaDown())
            return;

        // Both cases of each letter are accepted after remapping.
        switch (AcceleratorMapping.remapKey(e.getKeyChar()))
        {
            case 'n':
            case 'N':
                this.dialog.setSlice(1); // advance a slice if there is one
                break;
            case 'p':
            case 'P':
                this.dialog.setSlice(-1); // previous slice if there is one
                break;
            default:
                break;
        }
    }

    /**
     * Here we process keyboard presses.
     *
     * @param e the KeyEvent.
     */
    public void keyPressed(KeyEvent e)
    {
        // see if we are in a text field, in which case do not use the
        // slice stepping functionality
        int keyCode = e.getKeyCode();
        // Checks the dialog's focus owner rather than the event source. Only JTextField focus
        // blocks Page Up, Page Down, Home and End.
        final boolean insideFileField = this.dialog.getFocusOwner() instanceof JTextField;

        if (!insideFileField)
        {
            switch (keyCode)
            {
                case KeyEvent.VK_PAGE_UP:
                    this.dialog.setSlice(-1); // previous slice
                    break;
                case KeyEvent.VK_PAGE_DOWN:
                    this.dialog.setSlice(1); // next slice
                    break;
                // Home steps back by the window start; a start of 5 gives setSlice(-5).
                case KeyEvent.VK_HOME:
                    // go to start
                    if (this.dialog.viewableImage != null)
                        this.dialog.setSlice(-this.dialog.viewableImage.getWindowStart());
                    break;
                // End steps by total slices minus window start minus 1. With 20 slices and a start
                // of 5 that is 20 - 5 - 1 = 14.
                case KeyEvent.VK_END:
                    // go to end
                    if (this.dialog.viewableImage != null)
                        this.dialog.setSlice(this.dialog.viewableImage.getTotalNSlices() -
                                             this.dialog.viewableImage.getWindowStart() - 1);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Nothing to do.
     *
     * @param e
     */
    public void keyReleased(KeyEvent e)
    {
        // we don't use key releases
    }

} // class PagingKeyListener
