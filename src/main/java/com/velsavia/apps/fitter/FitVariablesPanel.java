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
 * A panel to accept specification of the fit variables for fitting a function.
 *
 */
@SuppressWarnings("serial")
class FitVariablesPanel extends JPanel
{
	/** The maximum number of fit variables for any function. */
	public static final int MAX_VARIABLES = 10;

	/** A mutable list of FitVariable panels. */
	private List<FitVariablePanel> variables = new LinkedList<FitVariablePanel>();
	private JLabel              countLabel = new JLabel("Number of fit variables: ");
	/**
	 * The spinner range 1..MAX_VARIABLES matches the limits in setVariableCount. It starts at 1 to
	 * match the single panel the constructor adds.
	 */
	private JSpinner            countSpinner = new JSpinner(new SpinnerNumberModel(1, 1, MAX_VARIABLES, 1));
	private JFrame              frame = null;

	/**
	 * Creates a FitVariablesPanel.
	 *
	 * @param containerFrame  Container frame.
	 */
	FitVariablesPanel(JFrame containerFrame)
	{
		super();
		this.frame = containerFrame;
		this.setLayout(new GridBagLayout());
		this.setBorder(new TitledBorder("Fit variables"));

		// The panel starts with one variable, and setVariableCount never lets the count drop below
		// one.
		FitVariablePanel variable = new FitVariablePanel();
		this.variables.add(variable);
		this.countSpinner.setToolTipText("Set the number of fit variables (max. " + FitVariablesPanel.MAX_VARIABLES + ")");
		this.countSpinner.addChangeListener(new FitVariableCountListener(this));

		// place components in this panel
		GridBagConstrainer.constrain(this,
					                 this.countLabel,
					                 0, 0,  // gridx, gridy
									 1, 1,  // gridwidth, gridheight
									 GridBagConstraints.NONE,
									 GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 0); // top, left, bottom, right padding
		GridBagConstrainer.constrain(this,
					                 this.countSpinner,
					                 GridBagConstraints.RELATIVE, 0,  // gridx, gridy
 									 1, 1,  // gridwidth, gridheight
									 GridBagConstraints.NONE,
									 GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 0); // top, left, bottom, right padding
		// This empty filler in the third column takes all spare width (weight 1.0), which keeps
		// the label and spinner at the left.
		GridBagConstrainer.constrain(this,
					                 new JPanel(),
					                 GridBagConstraints.RELATIVE, 0,  // gridx, gridy
 									 1, 1,  // gridwidth, gridheight
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.EAST,
									 1.0, 0.0,  // make wide, but not tall
									 0, 0, 0, 0); // top, left, bottom, right padding
		// Variable panels span all three columns of row 0 and stack below it through the RELATIVE
		// gridy.
		GridBagConstrainer.constrain(this,
							         variable, // the FitVariablePanel to add
									 0, GridBagConstraints.RELATIVE, // gridx, gridy
									 3, 1,  // gridwidth, gridheight
								     GridBagConstraints.HORIZONTAL,
								     GridBagConstraints.WEST,
								     1.0, 0.0, // make horizontally large, but not vertically large
									 0, 0, 0, 0); // top, left, bottom, right padding
	}

	/**
	 * Gets the number of fit variables.
	 * @return  the number of fit variables.
	 */
	int getVariableCount() { return this.variables.size(); }

	/**
	 * Sets the number of fit variables.
	 *
	 * @param num  The number of fit variables: must be > 0 and <= MAX_VARIABLES.
	 * @throws InvalidArgumentException if the number of variables is invalid
	 */
	void setVariableCount(int num) throws InvalidArgumentException
	{
		if ( (num <= 0) || (num > MAX_VARIABLES) )
			throw new InvalidArgumentException("invalid number of variables: " + num);

		// Panels are removed from the end, from both the container and the list. This keeps the
		// two in step, so list order matches row order.
		while ( this.variables.size() > num )
		{
			this.remove(this.variables.get(this.variables.size()-1)); // remove from JPanel
			this.variables.remove(this.variables.size()-1); // remove from list
		}
		while ( this.variables.size() < num )
		{
			FitVariablePanel fitVariablePanel = new FitVariablePanel();
			// Uses the same constraints as the constructor, so added rows line up with the first
			// one.
			GridBagConstrainer.constrain(this,
							             fitVariablePanel,
								         0, GridBagConstraints.RELATIVE, // gridx, gridy
										 3, 1,  // gridwidth, gridheight
									     GridBagConstraints.HORIZONTAL,
									     GridBagConstraints.WEST,
									     1.0, 0.0, // make horizontally large, but not vertically large
										 0, 0, 0, 0); // top, left, bottom, right padding
			this.variables.add(fitVariablePanel);
		}
		// The frame is repacked so it resizes to fit the added or removed rows.
		this.repack();
		// The spinner is set last, to show the new count. JSpinner fires its change listener only
		// if the value actually changes.
		this.countSpinner.setValue(num);
	} // setVariableCount method

	/**
	 * Sets the parameters for the i-th fit variable.
	 * @param i             variable index
	 * @param name          The name of the variable.
	 * @param minVal        The minimum value of the variable.
	 * @param maxVal        The maximum value of the variable.
	 * @param initialValue  The initial guess value of the variable.
	 * @param step          The step size for exploration of this variable
	 * @throws InvalidArgumentException if the variable index or any of the values is invalid
	 */
	void setVariable(int i,
			  	     String name,
			  	     Double minVal,
			  	     Double maxVal,
			  	     Double initialValue,
			  	     Double step)
		throws InvalidArgumentException
	{
		// A negative index is not checked here; List.get throws IndexOutOfBoundsException for it.
		if ( i >= this.variables.size() )
			throw new InvalidArgumentException("invalid variable index: " + i);

		this.variables.get(i).setValues(name, minVal, maxVal, initialValue, step);
	} // setVariable method

	/**
	 * Sets the variables to the given values.
	 * @param index 		The index of the variable to set.
	 * @param fitVariable	The FitVariable object to set with.
	 * @throws InvalidArgumentException if the variable index or any of the values is invalid
	 */
	void setVariable(int index, FitVariable fitVariable)
		throws InvalidArgumentException
	{
		setVariable(index,
				    fitVariable.getName(),
				    fitVariable.getMin(),
				    fitVariable.getMax(),
				    fitVariable.getInitialGuess(),
				    fitVariable.getScale());
	} // setVariable method


	/**
	 * Gets the FitVariables from this panel.
	 * @return An array of FitVariables entered in this panel, or null if there are none.
	 * @throws InvalidArgumentException if any of the fields are not numeric
	 * @throws InvalidComponentStateException if any of the numbers are
	 *    out of range.
	 */
	FitVariable[] getVariables()
		throws InvalidArgumentException, InvalidComponentStateException
	{
		int n = this.variables.size();
		// Null is returned only for an empty list, which the constructor and setVariableCount
		// never produce.
		if ( n == 0 )
			return (FitVariable[])null;

		FitVariable[] result = new FitVariable[n];
		// If any panel's fields fail to convert, the exception propagates and no partial array is
		// returned.
		for ( int i = 0; i < n; i++ )
			result[i] = this.variables.get(i).getFitVariable();
		return result;
	}

	/**
	 * Repacks the JFrame that contains this panel.
	 * Needed after a component is added.
	 */
	void repack()
	{
		// With no containing frame, nothing is resized.
		if ( this.frame != null )
			this.frame.pack();
	}

	/** Pops up a dialogue box to indicate an error.
	 * @param msg  the error message.
	 */
	void showError(String msg)
	{
		Beep.boop();
		JOptionPane.showMessageDialog(this,
									  "Error: " + msg + ".",
									  "Error!",
									  JOptionPane.ERROR_MESSAGE);
	}
} // class FitVariablesPanel
