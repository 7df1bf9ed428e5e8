package com.velsavia.apps.diffusion;

import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.PreferencesSettable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

/**
 * The panel that shows the options for how tracts are to be rendered.
 */
class TractRenderingPanel extends JPanel implements PreferencesSettable
{
	// Class variables

	/**
	 * The key for saving and restoring the user preference for how tracts are drawn.
	 */
	private static final String TRACT_RENDERING_KEY = "tractRendering"; // String

	/**
	 * The value for saving and restoring the user preference for tracts drawn as lines.
	 */
	private static final String LINE_VALUE = "line"; // String

	/**
	 * The value for saving and restoring the user preference for tracts drawn as tubes.
	 */
	private static final String TUBE_VALUE = "tube"; // String

	/**
	 * The key for saving and restoring the user preference for tube diameter.
	 */
	private static final String TUBE_DIAMETER_KEY = "tubeDiameter"; // float

	/**
	 * The option for specifying by default the tract line is drawn.
	 */
	private static final String LINE_DEFAULT = "line"; // String

	/**
	 * The default tube width (mm).
	 */
	private static final float DEFAULT_TUBE_DIAMETER = 0.5f;

	/**
	 * The minimum tube width (mm).
	 */
	private static final float MIN_TUBE_DIAMETER = 0.05f;

	/**
	 * The maximum tube width (mm).
	 */
	private static final float MAX_TUBE_DIAMETER = 2.0f;

	/**
	 * The step tube width (mm).
	 */
	private static final float TUBE_DIAMETER_STEP = 0.05f;


	// Instance variables

	/**
	 * The radio button for drawing tracts as lines.
	 */
	private final JRadioButton linesButton;

	/**
	 * The radio button for drawing tracts as tubes.
	 */
	final JRadioButton tubesButton;

	/**
	 * The spinner for choosing the tube diameter.
	 */
	final JSpinner diameterSpinner;

	/**
	 * The diameter label.
	 */
	final JLabel diameterLabel;

	/**
	 * The mm label.
	 */
	final JLabel mmLabel;


	/**
	 * Constructs the panel for choosing how to draw the tracts.
	 *
	 * @param preferences the user preferences.
	 */
	TractRenderingPanel(Preferences preferences)
	{
		this.linesButton = new JRadioButton("As lines");
		this.tubesButton = new JRadioButton("As tubes");
		// The model holds Float values from 0.05 to 2.0 mm in 0.05 steps. The cast in
		// getTubeDiameter depends on this Float type.
		this.diameterSpinner = new JSpinner(new SpinnerNumberModel(Float.valueOf(DEFAULT_TUBE_DIAMETER), Float.valueOf(MIN_TUBE_DIAMETER),
			Float.valueOf(MAX_TUBE_DIAMETER), Float.valueOf(TUBE_DIAMETER_STEP)));
		this.diameterLabel = new JLabel("diameter:");
		this.mmLabel = new JLabel("mm");

		// retrieve preferences
		String rendering = preferences.get(TRACT_RENDERING_KEY, LINE_DEFAULT);
		float tubeDiameter = preferences.getFloat(TUBE_DIAMETER_KEY, DEFAULT_TUBE_DIAMETER);
		// The stored diameter is clamped into the model's range because
		// SpinnerNumberModel.setValue does not enforce its bounds. For example, a stored 3.0
		// becomes 2.0.
		if (tubeDiameter < MIN_TUBE_DIAMETER)
			tubeDiameter = MIN_TUBE_DIAMETER;
		if (tubeDiameter > MAX_TUBE_DIAMETER)
			tubeDiameter = MAX_TUBE_DIAMETER;

		this.setBorder(new TitledBorder("Tract rendering"));
		this.setLayout(new GridBagLayout());

		ButtonGroup how = new ButtonGroup();
		how.add(this.linesButton);
		how.add(this.tubesButton);
		this.linesButton.setToolTipText("Select for if you want the tracts rendered as lines");

		this.diameterSpinner.setValue(tubeDiameter); // set diameter spinner to user preference

		this.tubesButton.setToolTipText("<html>Select for if you want the tracts to be rendered as tubes");
		this.diameterSpinner.setToolTipText("<html>Set the tube diameter (in mm)");

		// add listeners
		TractRenderingListener tractRenderingListener = new TractRenderingListener(this);
		// Listeners are attached before doClick() below, so TractRenderingListener enables or
		// disables the diameter controls for the restored mode.
		this.linesButton.addActionListener(tractRenderingListener);
		this.tubesButton.addActionListener(tractRenderingListener);

		// set the buttons according to the user preference
		if (rendering.equalsIgnoreCase(LINE_VALUE))
			this.linesButton.doClick();
		else
			this.tubesButton.doClick();

		// layout component
		GridBagConstrainer.constrain(this,
			this.linesButton,
			0, 0,
			1, 1,
			GridBagConstraints.NONE,
			GridBagConstraints.WEST,
			0.0, 0.0,
			0, 0, 0, 0);

		GridBagConstrainer.constrain(this,
			this.tubesButton,
			2, 0,
			1, 1,
			GridBagConstraints.NONE,
			GridBagConstraints.WEST,
			0.0, 0.0,
			0, 0, 0, 0);

		GridBagConstrainer.constrain(this,
			this.diameterLabel,
			3, 0,
			1, 1,
			GridBagConstraints.NONE,
			GridBagConstraints.WEST,
			0.0, 0.0,
			0, 4, 0, 4);

		GridBagConstrainer.constrain(this,
			this.diameterSpinner,
			4, 0,
			1, 1,
			GridBagConstraints.NONE,
			GridBagConstraints.WEST,
			0.0, 0.0,
			0, 0, 0, 0);

		GridBagConstrainer.constrain(this,
			this.mmLabel,
			5, 0,
			1, 1,
			GridBagConstraints.NONE,
			GridBagConstraints.WEST,
			0.0, 0.0,
			0, 4, 0, 4);

		// add some glue to take up the remaining horizontal space
		GridBagConstrainer.constrain(this,
			new JPanel(),
			5, 0,
			1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.CENTER,
			1.0, 0.0,
			0, 0, 0, 0);
	} // end of constructor


	/**
	 * Gets the tube diameter option selected by the user.
	 *
	 * @return the selected tube diameter, or 0.0f if line rendering selected.
	 */
	float getTubeDiameter()
	{
		// A return of 0 means line rendering. A tube diameter is never 0, because its minimum is
		// 0.05.
		if (this.linesButton.isSelected())
			return 0.0f;
		else
			return (Float) this.diameterSpinner.getValue();
	}


	// PreferencesSettable methods

	/**
	 * Sets this object's preferences to a sensible default.
	 */
	public void setDefaults()
	{
		// The branch depends only on the default constant, so the reset mode follows LINE_DEFAULT.
		// doClick fires the listener, which updates the diameter controls.
		if (LINE_DEFAULT.equalsIgnoreCase(LINE_VALUE))
			this.linesButton.doClick();
		else
			this.tubesButton.doClick();
		this.diameterSpinner.setValue(DEFAULT_TUBE_DIAMETER);
	}


	/**
	 * Saves the panel preferences.
	 *
	 * @param preferences where to save the preferences.
	 */
	public void savePreferences(Preferences preferences)
	{
		if (this.linesButton.isSelected())
			preferences.put(TRACT_RENDERING_KEY, LINE_VALUE);
		else
			preferences.put(TRACT_RENDERING_KEY, TUBE_VALUE);
		// The diameter is written only in tube mode. In line mode the previously stored diameter
		// is left as it was.
		if (this.tubesButton.isSelected())
			preferences.putFloat(TUBE_DIAMETER_KEY, this.getTubeDiameter());
	}

	/**
	 * Does nothing; this panel shows no errors.
	 *
	 * @param message The message to appear in the dialog.
	 */
	public void showError(String message)
	{
	}
} // end of TractRenderingPanel class
