package com.velsavia.apps.jim;

import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * A panel of radio buttons, one for each cursor type, for choosing the cursor drawn in the
 * orthogonal views.
 */
class CursorType$CursorTypePanel extends JPanel
{
	/**
	 * The listeners told when the user picks another cursor type.
	 */
	final List<ActionListener> actionListeners = new LinkedList<ActionListener>();

	/**
	 * The radio buttons, in the order of CursorType.values().
	 */
	private final JRadioButton[] buttons;

	/**
	 * Constructor.
	 *
	 * @param dialog the dialog that holds this panel, repainted when the type changes.
	 */
	CursorType$CursorTypePanel(final OrthogonalViewsDialog dialog)
	{
		this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		final CursorType[] types = CursorType.values();
		this.buttons = new JRadioButton[types.length];
		final ButtonGroup group = new ButtonGroup();
		final CursorType current = CursorType.getCursorType();
		for (int i = 0; i < types.length; i++)
		{
			this.buttons[i] = new JRadioButton(types[i].getDescription());
			this.buttons[i].setToolTipText("Select to draw the cursor as " + types[i].getDescription());
			this.buttons[i].setSelected(types[i] == current);
			this.buttons[i].addActionListener(new CursorType$CursorTypePanel$CursorChangeListener(this, dialog));
			group.add(this.buttons[i]);
			this.add(this.buttons[i]);
		}
	} // constructor

	/**
	 * Adds a listener to be told when the user picks another cursor type.
	 *
	 * @param listener the listener.
	 */
	void addActionListener(final ActionListener listener)
	{
		this.actionListeners.add(listener);
	}

	/**
	 * Gets the cursor type whose button is selected.
	 *
	 * @return the selected type, or the recorded type if no button is selected.
	 */
	CursorType getSelectedCursorType()
	{
		final CursorType[] types = CursorType.values();
		for (int i = 0; i < this.buttons.length; i++)
		{
			if (this.buttons[i].isSelected())
				return types[i];
		}
		return CursorType.getCursorType();
	}

	/**
	 * Gets the cursor type to draw, as last recorded by this panel.
	 *
	 * @return the cursor type.
	 */
	CursorType getCursorType()
	{
		return CursorType.getCursorType();
	}
} // class CursorType$CursorTypePanel
