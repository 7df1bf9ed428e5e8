package com.velsavia.apps.fitter;

import com.velsavia.util.Beep;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.InvalidComponentStateException;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

/**
 * For setting the known/constants for non-linear fitting.
 */
class ConstantsPanel extends JPanel
{	
	/** Maximum number of constants. */
	public static final int MAX_CONSTANTS = 10;
	
	/** list of constant panels. */
	private List<ConstantPanel> constantPanels = new LinkedList<ConstantPanel>();
	
	/** label for count field. */
	private JLabel countLabel = new JLabel("Number of constants: ");

	/** number of panels currently set up. */
	private JSpinner countSpinner =
		new JSpinner(new SpinnerNumberModel(0, 0, MAX_CONSTANTS, 1));
	
	/** parent frame */
	private JFrame parentFrame = null;
	
	/**
	 * Constructor.
	 * @param jFrame parent frame, or null
	 */
	ConstantsPanel(final JFrame jFrame)
	{
		this.parentFrame = jFrame;
		this.setLayout(new GridBagLayout());
		
		// count panel
		this.setBorder(new TitledBorder("Constants"));

		// The tooltip states the maximum literally, so it must be kept in step with MAX_CONSTANTS.
		this.countSpinner.setToolTipText("Set the number of constants (max. 10)");
		// SpinnerNumberModel only notifies this listener when the value actually changes. The
		// setValue call at the end of setCount therefore fires it only if the count differs from
		// the spinner's current value.
		this.countSpinner.addChangeListener(new ConstantsSpinnerListener(this));

		int row = 0;
		GridBagConstrainer.constrain(this,
								 this.countLabel,
								 0, row,
								 1, 1,
								 GridBagConstraints.NONE, GridBagConstraints.WEST,
								 0.0D, 0.0D,
								 0, 0, 0, 0);
		GridBagConstrainer.constrain(this,
								 this.countSpinner,
								 GridBagConstraints.RELATIVE, row,
								 1, 1,
								 GridBagConstraints.NONE, GridBagConstraints.WEST,
								 0.0D, 0.0D,
								 0, 0, 0, 0);

		GridBagConstrainer.constrain(this,
								 new JPanel(),
								 GridBagConstraints.RELATIVE, row,
								 1, 1,
								 GridBagConstraints.HORIZONTAL, GridBagConstraints.EAST,
								 1.0D, 0.0D,
								 0, 0, 0, 0); // filler panel
		
	} // constructor
	
	/**
	 * Gets the number of constants.
	 * @return the number of constants.
	 */
	int getCount()
	{
		return this.constantPanels.size();
	}
	
	/**
	 * Sets the number of constants.
	 * @param count the number of constants
	 * @throws InvalidArgumentException if the number of constants is invalid.
	 */
	void setCount(final int count)
		throws InvalidArgumentException
	{
		// Same range as the spinner model: 0 to MAX_CONSTANTS inclusive.
		if (count < 0 || count > MAX_CONSTANTS)
			throw new InvalidArgumentException("invalid number of constants: " + count);
		
		// find out how many panels have to go
		int extraPanelCount = this.constantPanels.size() - count;
		while (extraPanelCount > 0)
		{
			// Each panel is removed from both the Swing container and the list, so the two stay in
			// the same order and length.
			this.remove((ConstantPanel)this.constantPanels.get(this.constantPanels.size()-1));
			this.constantPanels.remove(this.constantPanels.size()-1); // remove the last element
			extraPanelCount--;
		}
		
		for (int i=this.constantPanels.size(); i < count; i++)
		{
			// add more constants.
			ConstantPanel constantPanel = new ConstantPanel();
			// The RELATIVE row places each new panel below the previous one, spanning the three
			// columns of the count row.
			GridBagConstrainer.constrain(this,
									constantPanel,
									0, GridBagConstraints.RELATIVE,
									3, 1,
									GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
									1.0D, 0.0D,
									0, 0, 0, 0);
			this.constantPanels.add(constantPanel);
		}
		
		// Does nothing when the panel was built without a parent frame.
		this.repack(); // fit the parent window to the panel size
		this.countSpinner.setValue(count);
	} // setCount() method

	/**
	 * Sets the specified constant to the specified values.
	 * @param index the index of the constant, starting at zero.
	 * @param name the name
	 * @param value the value
	 * @throws InvalidArgumentException if the constant index is outside the range of set constants.
	 */
	void setConstant(final int index, final String name, final Double value)
		throws InvalidArgumentException
	{
		// Only the upper bound is checked here. A negative index reaches LinkedList.get, which
		// throws IndexOutOfBoundsException.
		if (index >= this.constantPanels.size())
			throw new InvalidArgumentException("invalid constant index: " + index);
		ConstantPanel constantPanel = (ConstantPanel)this.constantPanels.get(index);
		constantPanel.setConstant(name, value);
	}
	
	/**
	 * Sets the specified constant to the specified values.
	 * @param index the index of the constant
	 * @param constant the constant.
	 * @throws InvalidArgumentException if the constant index is outside the range of set constants.
	 */
	void setConstantFrom(final int index, final com.velsavia.expression.NamedVariable constant)
		throws InvalidArgumentException
	{
		setConstant(index, constant.getName(), Double.valueOf(constant.getValue()));
	}

	/**
	 * Gets the constants.
	 * @return the fitting constants.
	 * @throws InvalidComponentStateException if any constants are not set.
	 */
	com.velsavia.expression.NamedVariable[] getConstants()
		throws InvalidComponentStateException
	{
		// One entry per panel, in display order; the array is empty when the count is zero. The
		// first panel with an unset name or value aborts the whole call.
		int nPanels = this.constantPanels.size();
		com.velsavia.expression.NamedVariable[] constants = new com.velsavia.expression.NamedVariable[nPanels];
		
		for (int i=0; i < nPanels; i++)
		{
			ConstantPanel constantPanel = (ConstantPanel)this.constantPanels.get(i);
			constants[i] = constantPanel.getConstant();
		}
		
		return constants;
	}
	
	/**
	 * Packs the parent of this panel.
	 */
	void repack()
	{
		if (this.parentFrame != null)
			this.parentFrame.pack();
	} // repack()

	/**
	 * Shows an error and return.
	 * @param message the message to display
	 */
	void showError(final String message)
	{
		Beep.boop();
		// The prefix "Error: " and a trailing period are added, so messages passed in should not
		// end with a period.
		JOptionPane.showMessageDialog(this, "Error: " + message + ".",
									  "Error!", JOptionPane.ERROR_MESSAGE);
	} // showError
	
} // class ConstantsPanel
