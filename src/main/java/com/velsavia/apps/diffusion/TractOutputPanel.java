package com.velsavia.apps.diffusion;

import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.PreferencesSettable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

/**
 * The panel that shows the options for saving tracts to disk.
 */
class TractOutputPanel extends JPanel implements PreferencesSettable
{
	// Class variables

	/**
	 * The key for saving and restoring the user preference for whether to save the tracts.
	 */
	private static final String SAVE_TRACTS_KEY = "saveTracts"; // boolean

	/**
	 * The key for saving and restoring the user preference for whether to save the tract statistics.
	 */
	private static final String SAVE_TRACT_STATS_KEY = "saveTractStats"; // boolean

	/**
	 * The key for saving and restoring the user preference for whether to append tracts to an existing tracts file.
	 */
	private static final String APPEND_TRACTS_KEY = "appendTracts"; // boolean

	/**
	 * The key for saving and restoring the user preference for whether to append tract stats to an existing tract stats file.
	 */
	private static final String APPEND_STATS_KEY = "appendStats"; // boolean

	/**
	 * The key for saving and restoring the user preference for the interval size between tract points (in mm).
	 */
	private static final String INTERVAL_KEY = "interval"; // float

	/**
	 * The default value for the user preference for whether the tracts will be saved.
	 */
	private static final boolean DEFAULT_SAVE_TRACTS = false;

	/**
	 * The default value for the user preference for whether the tract stats will be saved.
	 */
	private static final boolean DEFAULT_SAVE_TRACT_STATS = false;

	/**
	 * The default value for the user preference as to whether to append tracts to an existing tracts file.
	 */
	private static final boolean DEFAULT_APPEND_TRACTS = true;

	/**
	 * The default value for the user preference as to whether to append tract stats to an existing tract stats file.
	 */
	private static final boolean DEFAULT_APPEND_STATS = true;
	private static final boolean DEFAULT_APPEND_FLAG = DEFAULT_APPEND_TRACTS;

	/**
	 * The minimum value for the user preference for the interval size between points along tracts.
	 *
	 * @see #MAX_INTERVAL
	 * @see #INTERVAL_STEP
	 * @see #DEFAULT_INTERVAL
	 */
	private static final float MIN_INTERVAL = 0.1F;

	/**
	 * The maximum value for the user preference for the interval size between points along tracts.
	 *
	 * @see #MIN_INTERVAL
	 * @see #INTERVAL_STEP
	 * @see #DEFAULT_INTERVAL
	 */
	private static final float MAX_INTERVAL = 5.0F;

	/**
	 * The step size for the user preference for the interval size between points along tracts.
	 *
	 * @see #MIN_INTERVAL
	 * @see #MAX_INTERVAL
	 * @see #DEFAULT_INTERVAL
	 */
	private static final float INTERVAL_STEP = 0.1F;

	/**
	 * The default value for the user preference for the interval size between tract points (in mm).
	 *
	 * @see #MIN_INTERVAL
	 * @see #MAX_INTERVAL
	 * @see #INTERVAL_STEP
	 */
	static final float DEFAULT_INTERVAL = 1.0F;


	// Instance variables

	/**
	 * The GUI frame with which this panel is associated.
	 */
	private final DiffusionAnalysisFrame parentWindow;

	/**
	 * The checkbox which the user ticks to indicate whether to save the tracts to disk.
	 */
	private final JCheckBox saveTractsBox;

	/**
	 * The checkbox which the user ticks to indicate whether to save the tract statistics to disk.
	 */
	private final JCheckBox saveTractStatsBox;

	/**
	 * The panel containing the tract saving options, which should only be visible if the user ticks the save tracts/stats
	 * checkboxes.
	 */
	private final JPanel optionsPanel;

	/**
	 * The spinner with which the user selects the interval between points along tracts that will be saved.
	 */
	private JSpinner intervalSpinner;

	/**
	 * The button which the user can click to indicate that the tracts should be added to the tracts file, if it exists.
	 */
	private final JRadioButton appendTractsButton;

	/**
	 * The button which the user can click to indicate that the tracts file should be overwritten.
	 */
	private final JRadioButton overwriteTractsButton;

	/**
	 * The button which the user can click to indicate that the tract statistics should be added to the tract statistics file, if it exists.
	 */
	private final JRadioButton appendStatsButton;

	/**
	 * The button which the user can click to indicate that the tract statistics file should be overwritten.
	 */
	private final JRadioButton overwriteStatsButton;

	/**
	 * The base name of the tract/stats files to be saved.
	 */
	final JTextField baseNameField;


	/**
	 * Creates the panel which shows the tract output options.
	 *
	 * @param parentWindow the parent frame to feed error messages to.
	 * @param preferences  the user preferences.
	 */
	TractOutputPanel(DiffusionAnalysisFrame parentWindow,
					 Preferences preferences)
	{
		this.saveTractsBox = new JCheckBox("Save tracts to disk");
		this.saveTractStatsBox = new JCheckBox("Save tract stats to disk");
		this.optionsPanel = new JPanel();
		// The model holds Float values from 0.1 to 5.0 mm in 0.1 steps, default 1.0. getInterval's
		// cast to Float depends on this Float type.
		this.intervalSpinner = new JSpinner(new SpinnerNumberModel(Float.valueOf(DEFAULT_INTERVAL), Float.valueOf(MIN_INTERVAL),
			Float.valueOf(MAX_INTERVAL), Float.valueOf(INTERVAL_STEP)));
		this.appendTractsButton = new JRadioButton("Append tracts to file");
		this.overwriteTractsButton = new JRadioButton("Overwrite tracts file");
		this.appendStatsButton = new JRadioButton("Append tracts statistics to file");
		this.overwriteStatsButton = new JRadioButton("Overwrite tracts statistics file");
		this.baseNameField = new JTextField(10);

		// parentWindow must be set and non-null before updateVisibility() runs below, because that
		// method packs it.
		this.parentWindow = parentWindow;
		this.setBorder(new TitledBorder("Tract output"));

		// retrieve preferences
		boolean saveTracts = preferences.getBoolean(SAVE_TRACTS_KEY, DEFAULT_SAVE_TRACTS);
		this.saveTractsBox.setToolTipText("Select to save the tracts to a disk file");
		this.saveTractsBox.addActionListener(new SaveTractsListener(this));
		// setSelected does not fire action events, so SaveTractsListener is not run for the
		// restored state. updateVisibility() below covers that.
		this.saveTractsBox.setSelected(saveTracts);

		// retrieve preferences
		boolean saveTractStats = preferences.getBoolean(SAVE_TRACT_STATS_KEY, DEFAULT_SAVE_TRACT_STATS);
		this.saveTractStatsBox.setToolTipText("Select to save the tracts statistics to a disk file");
		this.saveTractStatsBox.addActionListener(new SaveTractStatsListener(this));
		this.saveTractStatsBox.setSelected(saveTractStats);
		// Shows optionsPanel only if at least one save box is ticked, then packs the frame to the
		// new size.
		this.updateVisibility();

		ButtonGroup how = new ButtonGroup();
		how.add(this.appendTractsButton);
		how.add(this.overwriteTractsButton);
		// Exactly one button of each pair is selected from the start, so the isOverwrite methods
		// are always the inverse of append.
		if (preferences.getBoolean(APPEND_TRACTS_KEY,
								   DEFAULT_APPEND_TRACTS))
			this.appendTractsButton.setSelected(true);
		else
			this.overwriteTractsButton.setSelected(true);

		ButtonGroup howStats = new ButtonGroup();
		howStats.add(this.appendStatsButton);
		howStats.add(this.overwriteStatsButton);
		if (preferences.getBoolean(APPEND_STATS_KEY,
								   DEFAULT_APPEND_STATS))
			this.appendStatsButton.setSelected(true);
		else
			this.overwriteStatsButton.setSelected(true);

		float interval = preferences.getFloat(INTERVAL_KEY,
											  DEFAULT_INTERVAL); // get user preference
		// The float is boxed to Float, which matches the spinner model type and keeps the cast in
		// getInterval valid.
		this.intervalSpinner.setValue(interval); // set the interval spinner accordingly

		JPanel intervalPanel = new JPanel();
		intervalPanel.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(intervalPanel,
									 new JLabel("Save tract/stats every"),
									 0, 0,
									 1, 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(intervalPanel,
									 this.intervalSpinner,
									 1, 0,
									 1, 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(intervalPanel,
									 new JLabel("mm"),
									 2, 0,
									 1, 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 4, 0, 4);

		// add some glue to take up the remaining horizontal space
		GridBagConstrainer.constrain(intervalPanel,
									 new JPanel(),
									 3, 0,
									 1, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.CENTER,
									 1.0, 0.0,
									 0, 0, 0, 0);


		// set tool tips
		this.appendTractsButton.setToolTipText("<html>Select to append new tracts to the disk file");
		this.overwriteTractsButton.setToolTipText("<html>Select to overwrite any existing<br>disk file with the new tracts");
		this.appendStatsButton.setToolTipText("<html>Select to append new tracts statistics to the disk file");
		this.overwriteStatsButton.setToolTipText("<html>Select to overwrite any existing<br>disk file with the new tract statistics");
		this.intervalSpinner.setToolTipText("<html>Set the distance between points along the tract<br>" +
			"that will be saved");
		this.baseNameField.setToolTipText("<html>Enter the base name for the tracts and tract stats file here.<br>" +
			"<ul><li>The tracts will be saved to a <b>.xml</b> file with this basename.<li>" +
			"The tract stats will be saved to a <b>.txt</b> file with this basename.</ul>");

		// panel prompting for base name
		JPanel basePanel = new JPanel();
		basePanel.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(basePanel,
									 new JLabel("Tracts/stats file base name:"),
									 0, 0,
									 1, 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 4, 0, 4);
		GridBagConstrainer.constrain(basePanel,
									 this.baseNameField,
									 1, 0,
									 1, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 4);

		// now lay out this panel
		this.optionsPanel.setLayout(new GridBagLayout());
		// A width of 0 equals GridBagConstraints.REMAINDER, so the interval row spans both the
		// tracts column and the stats column beneath it.
		GridBagConstrainer.constrain(this.optionsPanel,
									 intervalPanel,
									 0, 0,
									 0, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);
		// Tract file options sit in column 0 and stats file options in column 1. Append is in row
		// 1 and overwrite in row 2.
		GridBagConstrainer.constrain(this.optionsPanel,
									 this.appendTractsButton,
									 0, 1,
									 1, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);

		GridBagConstrainer.constrain(this.optionsPanel,
									 this.overwriteTractsButton,
									 0, 2,
									 1, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(this.optionsPanel,
									 this.appendStatsButton,
									 1, 1,
									 1, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(this.optionsPanel,
									 this.overwriteStatsButton,
									 1, 2,
									 1, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);
		// Width 0 (REMAINDER) again, so the base-name row spans both columns.
		GridBagConstrainer.constrain(this.optionsPanel,
									 basePanel,
									 0, 3,
									 0, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);

		this.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(this,
									 this.saveTractsBox,
									 0, 0,
									 1, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(this,
									 this.saveTractStatsBox,
									 1, 0,
									 1, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);
		// The options panel spans the two checkbox columns above it.
		GridBagConstrainer.constrain(this,
									 this.optionsPanel,
									 0, 1,
									 2, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);
	} // end of constructor


	/**
	 * Returns true if tracts will be saved to disk.
	 */
	boolean isSaveTracts()
	{
		return this.saveTractsBox.isSelected();
	}


	/**
	 * Returns true if the tracts file should be overwritten.
	 */
	boolean isOverwriteTracts()
	{
		return this.overwriteTractsButton.isSelected();
	}


	/**
	 * Returns true if tract statistics will be saved to disk.
	 */
	boolean isSaveTractStats()
	{
		return this.saveTractStatsBox.isSelected();
	}


	/**
	 * Returns true if the tract stats file should be overwritten.
	 */
	boolean isOverwriteStats()
	{
		return this.overwriteStatsButton.isSelected();
	}


	/**
	 * Returns the interval between points along tracts (in mm) that will be saved.
	 */
	float getInterval()
	{
		// The cast holds only while the model stores Float values, as created in the constructor.
		return (Float) this.intervalSpinner.getValue();
	}


	/**
	 * Returns the base name of the tract/stats files to save to disk.
	 */
	String getBaseName() throws InvalidArgumentException
	{
		String baseName;

		// A base name is required only when something will be saved. Otherwise "" is returned,
		// even if the field contains text.
		if (this.saveTractsBox.isSelected() || this.saveTractStatsBox.isSelected())
		{
			baseName = this.baseNameField.getText().trim();
			// Text made only of whitespace trims to empty and is rejected like an empty field.
			if (baseName.length() == 0)
				throw new InvalidArgumentException("the tract/tract stats base name is not set");
		}
		else
			return "";

		return baseName;
	}


	/**
	 * Updates the visibility of the options panels to suit the user requests.
	 *
	 * @see SaveTractsListener
	 * @see SaveTractStatsListener
	 */
	final void updateVisibility()
	{
		this.optionsPanel.setVisible(this.saveTractsBox.isSelected() || this.saveTractStatsBox.isSelected());

		// Packing lets the frame shrink or grow as the options panel is hidden or shown.
		this.parentWindow.pack();
	}

	// PreferencesSettable methods

	/**
	 * Sets this object's preferences to a sensible default.
	 */
	public void setDefaults()
	{
		// XOR is true only when the current state differs from the default. doClick then toggles
		// the box and fires its listener, so visibility is updated; setSelected would not do that.
		if (this.saveTractsBox.isSelected() ^ DEFAULT_SAVE_TRACTS)
			this.saveTractsBox.doClick();
		if (this.saveTractStatsBox.isSelected() ^ DEFAULT_SAVE_TRACT_STATS)
			this.saveTractStatsBox.doClick();
		// Clicking a grouped radio button selects it and deselects its overwrite partner.
		this.appendTractsButton.doClick();
		this.appendStatsButton.doClick();
		this.intervalSpinner.setValue(DEFAULT_INTERVAL); // set the interval spinner accordingly
	}


	/**
	 * Saves the panel preferences.
	 *
	 * @param preferences where to save the preferences.
	 */
	public void savePreferences(Preferences preferences)
	{
		preferences.putBoolean(SAVE_TRACTS_KEY, this.saveTractsBox.isSelected());
		preferences.putBoolean(SAVE_TRACT_STATS_KEY, this.saveTractStatsBox.isSelected());
		preferences.putBoolean(APPEND_TRACTS_KEY, this.appendTractsButton.isSelected());
		preferences.putBoolean(APPEND_STATS_KEY, this.appendStatsButton.isSelected());
		// The interval is saved even when neither tracts nor stats are being saved.
		preferences.putFloat(INTERVAL_KEY, this.getInterval());
	}

	/**
	 * Shows an error dialog for this frame.
	 *
	 * @param message The message to appear in the dialog.
	 */
	public void showError(String message)
	{
		this.parentWindow.showError(message);
	}
} // end of TractOutputPanel class
