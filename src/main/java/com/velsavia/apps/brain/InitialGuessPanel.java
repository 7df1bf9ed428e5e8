package com.velsavia.apps.brain;

import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.VelsaviaFormattedTextField;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The InitialGuessPanel is a panel containing the fields where the user may enter their initial guess for the
 * CSF, grey matter and (optionally) white matter peak.
 */
class InitialGuessPanel extends JPanel
{
	private static final String BRAIN_PEAK_LABEL = "Initial guess of brain peak location:";
	private static final String GREY_MATTER_PEAK_LABEL = "Initial guess of grey matter peak location:";
	private final JLabel csfLabel = new JLabel("Initial guess of CSF peak location:");
	private final JLabel whiteMatterLabel = new JLabel("Initial guess of white matter peak location:");
	/**
	 * Its text is set by setMode: the brain label in two-tissue mode, the grey matter label in
	 * three-tissue mode.
	 */
	private final JLabel peakLabel = new JLabel();

	// field where the user enters the approximate peak position
	private final VelsaviaFormattedTextField csfField = new VelsaviaFormattedTextField(
					Float.valueOf(0.0F));
	/**
	 * Holds the grey matter guess in three-tissue mode and the single brain guess in two-tissue
	 * mode.
	 */
	private final VelsaviaFormattedTextField greyMatterField = new VelsaviaFormattedTextField(
					Float.valueOf(0.0F));
	private final VelsaviaFormattedTextField whiteMatterField = new VelsaviaFormattedTextField(
					Float.valueOf(0.0F));
	/**
	 * Decides both the length of the array from getInitialGuesses and whether the white matter row
	 * can be enabled.
	 */
	private boolean threeTissueMode;

	/**
	 * Constructor for two-tissue mode.
	 */
	InitialGuessPanel()
	{
		this(false);
	}

	/**
	 * Constructor.
	 *
	 * @param threeTissueMode if true, the panel will include the white matter peak position.
	 */
	InitialGuessPanel(final boolean threeTissueMode)
	{
		super();
		this.setLayout(new GridBagLayout());

		// set tips in the fields
		this.csfField.setToolTipText("Enter your initial guess at the CSF peak position");
		// setMode replaces this tip with one that matches the mode.
		this.greyMatterField.setToolTipText("Enter your initial guess at the grey matter peak position");
		this.whiteMatterField.setToolTipText("Enter your initial guess at the white matter peak position");

		GridBagConstrainer.constrain(this,
						this.csfLabel,
						0, 0,
						1, 1,
						GridBagConstraints.NONE,
						GridBagConstraints.WEST,
						0.0, 0.0,
						0, 0, 0, 2);
		// Fields in column 1 take all extra width (weightx 1.0), while labels keep their preferred
		// size.
		GridBagConstrainer.constrain(this,
						this.csfField,
						1, 0,
						1, 1,
						GridBagConstraints.HORIZONTAL,
						GridBagConstraints.EAST,
						1.0, 0.0,
						0, 0, 0, 0);
		GridBagConstrainer.constrain(this,
						this.peakLabel,
						0, 1,
						1, 1,
						GridBagConstraints.NONE,
						GridBagConstraints.WEST,
						0.0, 0.0,
						0, 0, 0, 2);
		GridBagConstrainer.constrain(this,
						this.greyMatterField,
						1, 1,
						1, 1,
						GridBagConstraints.HORIZONTAL,
						GridBagConstraints.EAST,
						1.0, 0.0,
						0, 0, 0, 0);

		// The white matter row is laid out in both modes; setMode only enables or disables it.
		GridBagConstrainer.constrain(this,
						this.whiteMatterLabel,
						0, 2,
						1, 1,
						GridBagConstraints.NONE,
						GridBagConstraints.WEST,
						0.0, 0.0,
						0, 0, 0, 2);
		GridBagConstrainer.constrain(this,
						this.whiteMatterField,
						1, 2,
						1, 1,
						GridBagConstraints.HORIZONTAL,
						GridBagConstraints.EAST,
						1.0, 0.0,
						0, 0, 0, 0);

		// Called last, after all components are added, so the label text and the white matter
		// enabled state follow the mode.
		this.setMode(threeTissueMode);
	}

	/**
	 * Change whether this is a three-tissue tissue mode panel, in which case it needs to display the white matter
	 * peak position, or a two tissue mode panel, in which case it lists a generic "brain" peak position, rather than
	 * separate GM and WM positions.
	 *
	 * @param threeTissueMode if true, set up for a three tissue mode panel.
	 */
	void setMode(final boolean threeTissueMode)
	{
		if (threeTissueMode)
		{
			peakLabel.setText(GREY_MATTER_PEAK_LABEL);
			greyMatterField.setToolTipText("Enter your initial guess at the grey matter peak position");
		}
		else
		{
			peakLabel.setText(BRAIN_PEAK_LABEL);
			greyMatterField.setToolTipText("Enter your initial guess at the brain peak position");
		}
		// ANDed with the panel's own state, so switching to three-tissue mode on a disabled panel
		// leaves the white matter row disabled.
		whiteMatterLabel.setEnabled(threeTissueMode && this.isEnabled());
		whiteMatterField.setEnabled(threeTissueMode && this.isEnabled());

		this.threeTissueMode = threeTissueMode;
	}

	/**
	 * Get the initial guesses for the CSF, grey matter, and white matter peak positions
	 *
	 * @return float[] with initial guesses for the CSF, grey matter, and (if in three-tissue mode)
	 * white matter peak positions, in that order.
	 * @throws InvalidArgumentException if not all the initial guesses have been entered.
	 */
	float[] getInitialGuesses() throws InvalidArgumentException
	{
		// Two elements in two-tissue mode and three in three-tissue mode: index 0 is CSF, 1 is
		// grey matter or brain, 2 is white matter.
		float[] initialGuesses;
		if (this.threeTissueMode)
			initialGuesses = new float[3];
		else
			initialGuesses = new float[2];

		// A null value throws; otherwise the Float is unboxed into the array.
		Float value = (Float) this.csfField.getValue();
		if (value == null)
			throw new InvalidArgumentException("enter your initial guess for the CSF peak location");
		else
			initialGuesses[0] = value;

		value = (Float) this.greyMatterField.getValue();
		if (value == null)
		{
			if (this.threeTissueMode)
				throw new InvalidArgumentException("enter your initial guess for the grey matter peak location");
			else
				throw new InvalidArgumentException("enter your initial guess for the brain peak location");
		}
		else
			initialGuesses[1] = value;

		// The white matter field is read only in three-tissue mode, and its content is ignored
		// otherwise.
		if (this.threeTissueMode)
		{
			value = (Float) this.whiteMatterField.getValue();
			if (value == null)
				throw new InvalidArgumentException("enter your initial guess for the white matter peak location");
			else
				initialGuesses[2] = value;
		}
		return initialGuesses;
	}

	/**
	 * Enable/disable this panel.
	 *
	 * @param state true if to be enabled
	 */
	@Override
	public void setEnabled(boolean state)
	{
		super.setEnabled(state);
		this.csfLabel.setEnabled(state);
		this.csfField.setEnabled(state);
		this.peakLabel.setEnabled(state);
		this.greyMatterField.setEnabled(state);
		// The white matter row is enabled only when the panel is enabled and in three-tissue mode,
		// the same rule setMode applies.
		this.whiteMatterLabel.setEnabled(this.threeTissueMode && state);
		this.whiteMatterField.setEnabled(this.threeTissueMode && state);
	}
}
