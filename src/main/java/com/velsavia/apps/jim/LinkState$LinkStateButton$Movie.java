package com.velsavia.apps.jim;

import java.util.LinkedList;
import java.util.List;

/**
 * The link button of a movie frame. Its state is shared with all other registered movie link
 * buttons, apart from those of the image displays.
 */
public class LinkState$LinkStateButton$Movie extends LinkState$LinkStateButton {
    /*
     * the current shared state of the movie buttons
     */
    private static LinkState thisState = LinkState.getCurrentState();

    /**
     * Static list of the movie LinkStateButtons (all buttons add themselves to this list in their constructor).
     */
    private static final List<LinkState$LinkStateButton> buttons = new LinkedList<LinkState$LinkStateButton>();

    /**
     * Constructor.
     *
     * @param frame the movie frame holding this button.
     */
    LinkState$LinkStateButton$Movie(final MovieFrame frame)
    {
        super(frame, LinkState.values(), buttons);

        // A new button takes the shared state so it matches the movie buttons already open.
        this.setState(thisState);
    }

    /**
     * Static accessor to get the shared state for the movie LinkStateButtons.
     *
     * @return the current shared state.
     */
    public static LinkState getSharedState()
    {
        return thisState;
    }

    /**
     * Cycles to the next state and propagates it to the other movie buttons.
     *
     * @return the new state.
     */
    public LinkState cycleState()
    {
        super.incState();
        thisState = this.getState();

        synchronized(buttons) {
            // update all the other buttons
            for (LinkState$LinkStateButton button : buttons) {
                if (button != this)
                    button.setState(thisState);
            }
        }
        CursorType$LinkedCursorButton.updateMovieButtons(thisState);
        updateToolTip();

        return thisState;
    }

    /**
     * Increments the state of this button.
     * Overriding superclass method since we also want the changes to be propagated to the other buttons.
     *
     * @return the icon that corresponds to the new state of this button.
     */
    public LinkState incState()
    {
        return this.cycleState();
    }
}
