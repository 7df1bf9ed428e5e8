package com.velsavia.apps.jim;

import java.util.LinkedList;
import java.util.List;

import javax.swing.Icon;

/**
 * The link button of the main display frame. Its state is shared with all other registered link buttons.
 */
public class LinkState$LinkStateButton$Main extends LinkState$LinkStateButton {
    /*
     * the current shared state of the buttons
     */
    private static LinkState thisState = LinkState.getCurrentState();

    /**
     * Static list of LinkStateButtons (all buttons add themselves to this list in their constructor).
     */
    private static final List<LinkState$LinkStateButton> buttons = new LinkedList<LinkState$LinkStateButton>();

    /**
     * Only this constructor passes the private list, so every registered button is a Main button.
     */
    LinkState$LinkStateButton$Main(final MainDisplayFrame frame)
    {
        super(frame, LinkState.values(), buttons);

        // A new button takes the shared state so it matches the buttons already open.
        this.setState(thisState);
    }

    /**
     * Static accessor to get the shared state for the LinkStateButtons.
     *
     * @return the current shared state.
     */
    public static LinkState getSharedState()
    {
        return thisState;
    }

    /**
     * Cycles to the next state and propagates it to the other buttons.
     */
    public LinkState cycleState()
    {
        super.incState();
        // The shared state is taken from this button after stepping. The other buttons and the
        // later updates all read it from here.
        thisState = this.getState();

        synchronized(buttons) {
            // update all the other buttons
            for (LinkState$LinkStateButton button : buttons) {
                // This button already holds the new state. Others get setState, not incState, so
                // the loop does not cycle them again.
                if (button != this)
                    button.setState(thisState);
            }
        }
        CursorType$LinkedCursorButton.updateImageButtons(thisState);
        // if the state is now linked, match the zoom and scroll position of the views
        if (thisState.isLinked())
        {
            // Zoom and scroll are matched only on entering a linked state and only when an image
            // is loaded.
            final boolean isSlave = Jim.mainFrame.isSlaveView();
            final ViewableImage image = Jim.mainFrame.getViewableImage();
            if (image != null)
            {
                Jim.mainFrame.setZoom(image.getZoom(), isSlave);
                Jim.mainFrame.syncScrollPosition(isSlave);
            }
        }
        // enable/disable the different LockROIButtons
        ROILockButton.setAllEnabled(thisState.isLinked());
        Jim.mainFrame.updateDisplay();
        updateToolTip();
        
        return thisState;
    }

    /**
     * Cycles the first registered button until it reaches the given state.
     *
     * @param state the state to set.
     */
    public static void syncButtons(final LinkState state)
    {
        // With no buttons registered this does nothing.
        if (buttons.size() > 0) {
            LinkState$LinkStateButton button = buttons.get(0);
            while (button.getState() != state) {
                // Every listed button is a Main button, so incState runs cycleState. Each step
                // therefore propagates to all buttons and refreshes the displays.
                button.incState();
            }
        }
    }

    /**
     * Increments the state of this button.
     * Overriding superclass method since we also want the changes to be propagated to the other buttons.
     *
     * @return the icon that corresponds to the new state of this button.
     */
    public LinkState incState()
    {
        // Any cycling, including from the superclass, goes through cycleState so the change is
        // shared.
        return this.cycleState();
    }
}
