package com.velsavia.apps.diffusion;

import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.PreferencesSettable;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

/**
 * A class to set up a JPanel so that the user can specify the generation accuracy for DTI tract propagation.
 */
class TractAccuracyPanel extends JPanel implements PreferencesSettable
{
	/**
	 * Construct a panel with a set of radio buttons allowing the user to choose the algorithm accuracy for
	 * tract propagation.
	 *
	 * @param prefs the Preferences object from which the user's last selection will be read.
	 */
	TractAccuracyPanel(final Preferences prefs)
	{
		super();
		this.setLayout(new GridBagLayout());
		this.setBorder(new TitledBorder("Tract propagation"));

		// read the last accuracy value from the user preferences.
		PropagationAccuracy lastAccuracy = PropagationAccuracy.DEFAULT;
		try
		{
			// A stored name that matches no accuracy throws InvalidArgumentException, which is
			// ignored, so DEFAULT stays selected.
			lastAccuracy = PropagationAccuracy.forName(prefs.get("accuracy",
				PropagationAccuracy.DEFAULT.name()));
		}
		catch (InvalidArgumentException ignored)
		{
		}

		// display a radio button for each accuracy
		ButtonGroup group = new ButtonGroup();
		for (PropagationAccuracy accuracy : PropagationAccuracy.values())
		{
			final JRadioButton button = new JRadioButton(accuracy.toString());
			button.setToolTipText("Set the tract propagation accuracy to " + accuracy.toString());
			// getAccuracy and setAccuracy map a button back to its enum through this "Accuracy"
			// key, so the key must be the same in all three places.
			button.putClientProperty("Accuracy", accuracy);
			// Buttons and spacers share row 0 at RELATIVE columns, so they alternate along a
			// single row. Only the spacers take horizontal weight.
			GridBagConstrainer.constrain(this, button,
				GridBagConstraints.RELATIVE, 0,
				1, 1,
				GridBagConstraints.NONE,
				GridBagConstraints.CENTER,
				0.0, 0.0,
				0, 0, 0, 0);

			// put some blank space to the right
			JPanel spaceHolder = new JPanel();
			GridBagConstrainer.constrain(this, spaceHolder,
				GridBagConstraints.RELATIVE, 0,
				1, 1,
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.CENTER, 1.0, 0.0,
				0, 0, 0, 0);
			group.add(button);
			if ((lastAccuracy == accuracy))
			{
				button.setSelected(true);
			}
		}
	} // constructor


	/**
	 * Get the propagation accuracy that the user has selected.
	 *
	 * @return the propagation accuracy selected by the user.
	 */
	PropagationAccuracy getAccuracy()
	{
		// The panel holds only the radio buttons and their spacer panels. If no button is
		// selected, DEFAULT is returned.
		for (int col = 0; col < this.getComponentCount(); col++)
		{
			Component comp = this.getComponent(col);
			if (comp instanceof JRadioButton)
			{
				JRadioButton button = (JRadioButton) comp;
				if (button.isSelected())
				{
					return (PropagationAccuracy) button.getClientProperty("Accuracy");
				}
			}
		}
		return PropagationAccuracy.DEFAULT;
	} // getAccuracy method()


	/**
	 * Set the radio button belonging to a given PropagationAccuracy.
	 *
	 * @param accuracy the PropagationAccuracy to set.
	 */
	void setAccuracy(final PropagationAccuracy accuracy)
	{
		for (int col = 0; col < this.getComponentCount(); col++)
		{
			Component comp = this.getComponent(col);
			if (comp instanceof JRadioButton)
			{
				JRadioButton button = (JRadioButton) comp;
				// A value that matches no button, including null, leaves the current selection
				// unchanged.
				if ((PropagationAccuracy) button.getClientProperty("Accuracy") == accuracy)
				{
					button.setSelected(true);
					return;
				}
			}
		}
	} // setAccuracy method()


	// Implementation of PreferencesSettable

	@Override
	public void setDefaults()
	{
		this.setAccuracy(PropagationAccuracy.DEFAULT);
	} // setDefaults method

	@Override
	public void showError(String errorMessage)
	{

	} // showError method

	@Override
	public void savePreferences(Preferences prefs)
	{
		// Stored as the enum name, which the constructor reads back through forName.
		prefs.put("accuracy", this.getAccuracy().name());
	} // savePreferences method


} // TractAccuracyPanel class
