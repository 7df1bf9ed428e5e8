package com.velsavia.apps.algebra;

import com.velsavia.util.GridBagConstrainer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A JPanel containing a label and an input field for the name of an image in the formula.
 */
class ImageNamePanel extends JPanel
{
	/**
	 * The input field.
	 */
	private final JTextField nameField = new JTextField(5);

	/**
	 * Create a ImageNamePanel containing a label and an input field for the name.
	 *
	 * @param initName the number of this image; the initial name shown in the panel is "I" followed by it.
	 *                 It can be overwritten later on using the component.
	 */
	ImageNamePanel(int initName)
	{
		super();

		// set the initial name field contents
		nameField.setText("I" + Integer.toString(initName));
		nameField.setToolTipText("Set the name of this image's intensity in the formula");

		// The label sits in column 0 and the field in column 1, with the field taking all
		// horizontal slack. An empty panel in the next row spans both columns and absorbs the
		// leftover space, keeping the pair at the top left.
		this.setLayout(new GridBagLayout());
		int xp = 0; // xp is the leftmost x-position in the panel
		int yp = 0; // yp is the highest y-position in the panel

		// The post-increment puts the label at x=0 and moves the field to x=1.
		GridBagConstrainer.constrain(this,
			new JLabel("Name:"),
			xp++,
			yp,
			1,
			1,
			GridBagConstraints.NONE,
			GridBagConstraints.WEST,
			0.0,
			0.0,
			0, 2, 0, 2);
		// The post-increment moves the filler panel to row 1.
		GridBagConstrainer.constrain(this,
			nameField,
			xp,
			yp++,
			1,
			1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST,
			1.0,
			0.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(this,
			new JPanel(),
			0,
			yp,
			2,
			1,
			GridBagConstraints.BOTH,
			GridBagConstraints.CENTER,
			1.0,
			1.0,
			0, 0, 0, 0);
	}

	/**
	 * Get the input field name from this panel.
	 *
	 * @return the name in the input field.
	 */
	String getImageName()
	{
		// Leading and trailing spaces never reach the formula.
		return this.nameField.getText().trim();
	}

	/**
	 * Sets the input field name in this panel.
	 *
	 * @param newName the new name for the input field.
	 */
	void setImageName(String newName)
	{
		// newName must not be null, because trim is called on it.
		this.nameField.setText(newName.trim());
	}

} // ImageNamePanel class
