package com.velsavia.apps.jim;

import com.velsavia.util.ComponentUtils;
import com.velsavia.util.NStateButton;

import java.util.List;

/**
 * An abstract button that shows and cycles through the link states. Each button adds itself to a shared list
 * and installs a listener on its frame.
 */
public abstract class LinkState$LinkStateButton extends NStateButton<LinkState> 
{
	/**
	 * the frame containing this button
	 */
	private final ImageDisplayFrame frame;

	/**
	 * Constructor.
	 *
	 * @param allStates the list of all possible link states of this button.
	 * @param linkStateButtonsList the list of buttons we should add ourself to.
	 * @param frame the frame containing this button
	 */
	protected LinkState$LinkStateButton(final ImageDisplayFrame frame, final LinkState[] allStates, 
    final List<LinkState$LinkStateButton> linkStateButtonsList)
	{
		// Each button is given every link state.
		super(allStates);
		this.frame = frame;
		setMargin(ComponentUtils.NULL_INSETS);
		// The tool tip reflects only the state at construction. Later state changes need another
		// call, as cycleState makes.
		updateToolTip();
        // The lock matches the one cycleState holds while iterating the same list.
        synchronized (linkStateButtonsList) {
            linkStateButtonsList.add(this);
        }
		frame.addWindowListener(new LinkState$LinkStateButton$FrameClosingListener(linkStateButtonsList, this));
	} // Constructor


	/**
	 * Update tool tips.
	 */
	protected void updateToolTip()
	{
        // show the current state, and the state that a click will set
        StringBuffer toolTipText = new StringBuffer("<html>Current link state is <b>");
        toolTipText.append(this.getState().getDescription()).append("</b>");
        toolTipText.append(";<br>");
        toolTipText.append("Click to set link state to <b>");
        // The second line names the state the next click will set, so the tip must be rebuilt
        // after every change.
        toolTipText.append(this.getNextState().getDescription()).append("</b>");
        toolTipText.append("");
        this.setToolTipText(toolTipText.toString());
	}
} // class LinkState$LinkStateButton
