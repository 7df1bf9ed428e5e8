package com.velsavia.apps.diffusion;

import com.velsavia.image.ColourMapping;
import com.velsavia.util.ColorSelectionButton;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.PreferencesSettable;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

/**
 * The panel which shows the options for colouring tract displays.
 */
class TractColourPanel extends JPanel implements PreferencesSettable
{
	// Class variables

	/**
	 * The key for saving and restoring the user preference for how tracts are drawn.
	 */
	private static final String TRACT_COLOURING_KEY = "tractColouring"; // String

	/**
	 * The key for saving and restoring the user preference for tract flat colour.
	 */
	private static final String FLAT_COLOUR_KEY = "flatColour"; // Color

	/**
	 * The key for saving and restoring the user preference for tract colour mapping when using FA.
	 */
	private static final String COLOUR_MAPPING_KEY = "colourMapping";

	/**
	 * The value for saving and restoring the user preference for uniformly coloured tracts.
	 */
	private static final String UNIFORM_VALUE = "uniform";

	/**
	 * The value for saving and restoring the user preference for FA coloured tracts.
	 */
	private static final String FA_VALUE = "fa";
	/**
	 * The default colouring is FA. setDefaults tests this constant against UNIFORM_VALUE, so
	 * changing it here also changes the reset state.
	 */
	private static final String FA_DEFAULT = FA_VALUE;

	/**
	 * The default flat colour for tracts.
	 */
	private static final Color DEFAULT_FLAT_COLOUR = Color.BLUE;

	/**
	 * The default colour mapping when using FA.
	 */
	static final ColourMapping DEFAULT_COLOUR_MAPPING = ColourMapping.RBOW2;

	// Instance variables

	/**
	 * The radio buttons for colouring all the fibres by one flat colour.
	 */
	final JRadioButton uniformButton;

	/**
	 * The radio buttons for colouring fibres by FA.
	 */
	private final JRadioButton faButton;

	/**
	 * The button which allows the user to choose a uniform colour for the fibres.
	 */
	final ColorSelectionButton colourButton;

	/**
	 * The colour mapping combo if FA is enabled.
	 */
	final JComboBox<ColourMapping> colourMappingCombo;

	/**
	 * The colour label.
	 */
	JLabel colourLabel;


	/**
	 * Constructs the panel for choosing how to draw the tracts.
	 *
	 * @param preferences the user preferences.
	 */
	TractColourPanel(Preferences preferences)
	{
		this.uniformButton = new JRadioButton("Uniform colour");
		this.faButton = new JRadioButton("Coloured by FA, ");
		this.colourButton = new ColorSelectionButton(DEFAULT_FLAT_COLOUR);
		// The combo lists every known colour mapping, so any mapping restored from preferences can
		// be selected in it.
		this.colourMappingCombo = new JComboBox<>(ColourMapping.getAllColourMappings().toArray(new ColourMapping[0]));
		this.colourLabel = new JLabel("colours:");

		// retrieve preferences
		String colouring = preferences.get(TRACT_COLOURING_KEY, FA_DEFAULT);
		// The flat colour is stored as the packed int from getRGB(). new Color(int) ignores the
		// alpha byte, so the restored colour is always opaque.
		Color colour = new Color(preferences.getInt(FLAT_COLOUR_KEY, DEFAULT_FLAT_COLOUR.getRGB()));
		ColourMapping colourMapping;
		try
		{
			// A stored mapping name that is no longer recognised falls back to the default instead
			// of failing construction of the panel.
			colourMapping = ColourMapping.getInstance(preferences.get(COLOUR_MAPPING_KEY, DEFAULT_COLOUR_MAPPING.toString()));
		}
		catch (InvalidArgumentException e)
		{
			colourMapping = DEFAULT_COLOUR_MAPPING;
		}

		this.setBorder(new TitledBorder("Tract colouring"));
		this.setLayout(new GridBagLayout());

		ButtonGroup how = new ButtonGroup();
		how.add(this.uniformButton);
		how.add(this.faButton);
		this.uniformButton.setToolTipText("Select for if you want the tracts to be a uniform colour");

		// Both controls get their preferred values even though only one of them is active, so
		// switching mode later shows the user's last choice.
		this.colourButton.setColor(colour); // set user preference flat colour
		this.colourMappingCombo.setSelectedItem(colourMapping); // set user preference 'FA' colour mapping

		this.faButton.setToolTipText("<html>Select for if you want the tracts to be coloured according to<br>" +
			"the fractional anisotropy along the tract");
		this.colourMappingCombo.setToolTipText("<html>Select the mapping between the FA and tract colour");

		// add listeners
		ColourChoiceListener colourChoiceListener = new ColourChoiceListener(this);
		// Listeners are attached before doClick() below, because doClick fires action listeners
		// and the initial state must go through ColourChoiceListener.
		this.uniformButton.addActionListener(colourChoiceListener);
		this.faButton.addActionListener(colourChoiceListener);

		// set the buttons according to the user preference
		if (colouring.equalsIgnoreCase(UNIFORM_VALUE))
		{
			// Only "uniform", in any case, selects flat colouring. Any other stored string,
			// including an unknown one, falls through to FA.
			this.uniformButton.doClick();
		}
		else
		{
			this.faButton.doClick();
		}

		// layout component
		GridBagConstrainer.constrain(this,
			this.uniformButton,
			0, 0,
			1, 1,
			GridBagConstraints.NONE,
			GridBagConstraints.WEST,
			0.0, 0.0,
			0, 0, 0, 0);

		GridBagConstrainer.constrain(this,
			this.colourButton,
			1, 0,
			1, 1,
			GridBagConstraints.NONE,
			GridBagConstraints.WEST,
			0.0, 0.0,
			0, 0, 0, 0);

		GridBagConstrainer.constrain(this,
			this.faButton,
			2, 0,
			1, 1,
			GridBagConstraints.NONE,
			GridBagConstraints.WEST,
			0.0, 0.0,
			0, 0, 0, 0);

		GridBagConstrainer.constrain(this,
			this.colourLabel,
			3, 0,
			1, 1,
			GridBagConstraints.NONE,
			GridBagConstraints.WEST,
			0.0, 0.0,
			0, 0, 0, 4);

		GridBagConstrainer.constrain(this,
			this.colourMappingCombo,
			4, 0,
			1, 1,
			GridBagConstraints.NONE,
			GridBagConstraints.WEST,
			0.0, 0.0,
			0, 0, 0, 0);

		// add some glue to take up the remaining horizontal space
		GridBagConstrainer.constrain(this,
			new JPanel(),
			5, 0,
			1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.CENTER,
			1.0, 0.0,
			0, 0, 0, 0);
	}

	/**
	 * Gets the flat colour option selected by the user.
	 *
	 * @return the selected flat colour, or null if uniform colouring not selected.
	 */
	Color getFlatColour()
	{
		// A null return means FA colouring is active. getColourMapping returns null in the
		// opposite case, so exactly one of the two is non-null.
		if (this.uniformButton.isSelected())
			return this.colourButton.getColor();
		else
			return null;
	}

	/**
	 * Gets the FA colour mapping option selected by the user.
	 *
	 * @return the selected colour mapping, or null if FA colouring not selected.
	 */
	ColourMapping getColourMapping()
	{
		if (this.faButton.isSelected())
			return (ColourMapping) this.colourMappingCombo.getSelectedItem();
		else
			return null;
	}


	// PreferencesSettable methods

	/**
	 * Sets this object's preferences to a sensible default.
	 */
	public void setDefaults()
	{
		// The branch depends only on the default constant, so the reset mode follows FA_DEFAULT.
		// doClick fires the listener just as a user click would.
		if (FA_DEFAULT.equalsIgnoreCase(UNIFORM_VALUE))
			this.uniformButton.doClick();
		else
			this.faButton.doClick();
		this.colourButton.setColor(DEFAULT_FLAT_COLOUR);
		this.colourMappingCombo.setSelectedItem(DEFAULT_COLOUR_MAPPING);
	}


	/**
	 * Saves the panel preferences.
	 *
	 * @param preferences where to save the preferences.
	 */
	public void savePreferences(Preferences preferences)
	{
		// Only the active mode's setting is written. The inactive mode's key keeps whatever value
		// was stored earlier.
		if (this.uniformButton.isSelected())
			preferences.put(TRACT_COLOURING_KEY, UNIFORM_VALUE);
		else
			preferences.put(TRACT_COLOURING_KEY, FA_VALUE);
		if (this.getFlatColour() != null)
			preferences.putInt(FLAT_COLOUR_KEY, this.getFlatColour().getRGB());
		if (this.getColourMapping() != null)
			preferences.put(COLOUR_MAPPING_KEY, this.getColourMapping().toString());
	}

	/**
	 * Does nothing; this panel shows no errors.
	 *
	 * @param message The message to appear in the dialog.
	 */
	public void showError(String message)
	{
	}
} // end of TractColourPanel class
