/*
 * Builds a Swing panel with one radio button per Op, in enum order, grouped so only one can be
 * selected at a time. The button for the operation stored in preferences starts selected. Buttons
 * go in a column when orientation is VERTICAL and in a row otherwise. getSelectedOp maps the
 * selected button back to an Op by comparing its label with each Op's display name.
 */
package com.velsavia.filter;

import com.velsavia.util.ComponentUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * A JPanel containing an array of radio buttons for the different operations supported by the morphological operator.
 */
class OperationPanel extends JPanel
{
	/** List of the radio buttons. */
	private final List<JRadioButton> buttonsList;

	/**
	 * Creates a OperationPanel with the specified orientation.
	 *
	 * @param orientation the orientation of the Operations.
	 */
	OperationPanel(final int orientation, final Preferences prefs)
	{
		super();
		// Buttons are stored in enum order, so the list index matches the Op ordinal.
		this.buttonsList = new ArrayList<>(Op.values().length);

		// simple layout
		this.setLayout(new java.awt.GridBagLayout());

		final ButtonGroup buttonGroup = new ButtonGroup();
		// getPreferredOp falls back to DEFAULT_OPERATION for a missing or unknown stored name, so
		// exactly one Op matches below and exactly one button starts selected.
		final Op preferredOp = Op.getPreferredOp(prefs);

		for (Op op : Op.values())
		{
			JRadioButton button = new JRadioButton(op.getOpName());
			// The click happens before the button joins the group; since only one button is
			// clicked, the group still ends with a single selection.
			if (preferredOp == op)
				button.doClick();

			button.setToolTipText("Select " + op.getAction() + " operation");
			button.setMargin(ComponentUtils.NULL_INSETS);
			buttonGroup.add(button);
			this.buttonsList.add(button);
			// Any orientation other than VERTICAL gives a horizontal row; RELATIVE places each
			// button after the previous one.
			if (orientation == javax.swing.SwingConstants.VERTICAL)
				com.velsavia.util.GridBagConstrainer.constrain(this,
				                                              button,
				                                              0, java.awt.GridBagConstraints.RELATIVE,
				                                              1, 1,
				                                              java.awt.GridBagConstraints.NONE,
				                                              java.awt.GridBagConstraints.WEST,
				                                              0.0, 0.0,
				                                              0,
				                                              0,
				                                              0,
				                                              0);
			else
				com.velsavia.util.GridBagConstrainer.constrain(this,
				                                              button,
				                                              java.awt.GridBagConstraints.RELATIVE, 0,
				                                              1, 1,
				                                              java.awt.GridBagConstraints.NONE,
				                                              java.awt.GridBagConstraints.WEST,
				                                              0.0, 0.0,
				                                              0,
				                                              0,
				                                              0,
				                                              0);
		}
	}

	/**
	 * Returns the currently selected Op.
	 *
	 * @return the currently selected Op.
	 */
	Op getSelectedOp()
	{
		for (JRadioButton button : this.buttonsList)
		{
			if (button.isSelected())
			{
				for (Op op : Op.values())
				{
					// Matching relies on display names being distinct; a selected "Erode" label
					// returns ERODE.
					if (button.getText().equalsIgnoreCase(op.getOpName()))
					{
						return op;
					}
				}
			}
		}
		// Reached only when no button is selected.
		return Op.DEFAULT_OPERATION;
	}

}
