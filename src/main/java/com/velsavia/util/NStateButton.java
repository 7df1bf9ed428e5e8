package com.velsavia.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * An NStateButton has a number of states, specified in a constructor
 * <i>Icon</i> array argument.
 * Each time the button is pressed, the icon displayed on the button
 * progresses from one to the next. On the final state, pressing
 * the button returns it to the first state.
 */
public class NStateButton<T extends Icon>
		extends JButton
{

	/**
	 * Must hold at least one icon. The constructor reads icons[0], so an empty array fails there.
	 */
	private final T[] states;
	private int currentIndex = 0;

	/**
	 * Public constructor.
	 *
	 * @param icons the Icons that the button will step through.
	 */
	public NStateButton(T[] icons)
	{
		super();
		// Assigned before getNextState is called below, which reads this field.
		this.states = icons;
		this.setIcon(icons[currentIndex]);
		final String curr = icons[currentIndex].toString();
		final String next = getNextState().toString();
		// The tooltip names the current and next states by each icon's toString.
		this.setToolTipText("Current is " + curr + "; click to set to " + next);
		addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent ae)
			{
				incState();
			}
		});
	}

	/**
	 * Increment the state of the button.
	 *
	 * @return the new state of the button.
	 */
	public synchronized T incState()
	{
		// Setting -1 before the increment wraps the index to 0. With 3 states the index goes 0, 1,
		// 2, 0.
		if (this.currentIndex == this.states.length - 1)
			// final state reached -- loop back round to the beginning
			this.currentIndex = -1;

		this.currentIndex++;
		this.setIcon(this.states[this.currentIndex]);
		final String curr = this.states[this.currentIndex].toString();
		final String next = getNextState().toString();
		this.setToolTipText("Current is " + curr + "; click to set to " + next);
		return this.states[this.currentIndex];
	}

	/**
	 * Get the state of the button.
	 *
	 * @return the current state of the button.
	 */
	public synchronized T getState()
	{
		return this.states[this.currentIndex];
	}

	/**
	 * Set the state of the button.
	 *
	 * @param state the new state of the button.
	 */
	public synchronized void setState(T state)
	{
		// States match by identity, not equals. An icon not in the array leaves the state
		// unchanged, and if the same icon appears twice the later index wins.
		for (int i = 0; i < this.states.length; i++)
			if (this.states[i] == state)
			{
				this.currentIndex = i;
				this.setIcon(this.states[this.currentIndex]);
				final String curr = this.states[this.currentIndex].toString();
				final String next = getNextState().toString();
				this.setToolTipText("Current is " + curr + "; click to set to " + next);
			}
	}

	/**
	 * Get the next state of the button.
	 *
	 * @return the next state of the button.
	 */
	public synchronized T getNextState()
	{
		Icon ns;
		// With a single state, the next state is that same state.
		if (this.currentIndex == this.states.length - 1)
			ns = this.states[0];
		else
			ns = this.states[this.currentIndex + 1];

		// The cast is unchecked but holds, since every element of states is a T.
		return (T) ns;
	}

}
