package com.velsavia.apps.diffusion;

import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.function.IntFunction;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.CaretListener;

/**
 * A row of the gradient specifications editor: the row number followed by a named text field for
 * each number of the row.
 */
class FieldsRow extends JPanel
{
	private final JTextField[] fields;

	/**
	 * Tells what an invalid number of the row is, from its index, for the error message.
	 */
	private final IntFunction<String> invalidNumber;

	/**
	 * Constructs a row.
	 *
	 * @param rowNumber     the number of the row shown to the user, from 1.
	 * @param names         the name of each number of the row.
	 * @param toolTipSuffix the words between a number's name and the row number in its tool tip.
	 * @param invalidNumber tells what an invalid number of the row is, from its index.
	 * @param caretListener a listener told of every edit of the row.
	 */
	FieldsRow(final int rowNumber, final String[] names, final String toolTipSuffix,
			  final IntFunction<String> invalidNumber, final CaretListener caretListener)
	{
		this.fields = new JTextField[names.length];
		this.invalidNumber = invalidNumber;
		this.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(this, new JLabel(rowNumber + ":"),
									 GridBagConstraints.RELATIVE, 0, 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.EAST,
									 0.0, 0.0, 0, 0, 0, 5);
		for (int i = 0; i < this.fields.length; i++)
		{
			this.fields[i] = new JTextField(6);
			this.fields[i].setToolTipText("Enter " + names[i] + toolTipSuffix + rowNumber);
			this.fields[i].addCaretListener(caretListener);
			GridBagConstrainer.constrain(this, new JLabel(names[i] + "="),
										 GridBagConstraints.RELATIVE, 0, 1, 1,
										 GridBagConstraints.NONE, GridBagConstraints.EAST,
										 0.0, 0.0, 0, 5, 0, 0);
			GridBagConstrainer.constrain(this, this.fields[i],
										 GridBagConstraints.RELATIVE, 0, 1, 1,
										 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
										 1.0, 0.0, 0, 0, 0, 0);
		}
	}

	/**
	 * Gets the numbers of the row.
	 *
	 * @return the numbers, in the order of the fields.
	 * @throws InvalidArgumentException if a field does not hold a number.
	 */
	float[] getNumbers() throws InvalidArgumentException
	{
		final float[] numbers = new float[this.fields.length];
		for (int i = 0; i < this.fields.length; i++)
		{
			final String text = this.fields[i].getText().trim();
			try
			{
				numbers[i] = Float.parseFloat(text);
			}
			catch (NumberFormatException e)
			{
				throw new InvalidArgumentException(this.invalidNumber.apply(i) + ": \"" + text + "\"");
			}
		}
		return numbers;
	}

	/**
	 * Shows numbers in the row; fields past the given numbers are emptied.
	 *
	 * @param numbers the numbers, in the order of the fields.
	 */
	void setNumbers(final float[] numbers)
	{
		for (int i = 0; i < this.fields.length; i++)
			this.fields[i].setText(i < numbers.length ? Float.toString(numbers[i]) : "");
	}

} // class FieldsRow
