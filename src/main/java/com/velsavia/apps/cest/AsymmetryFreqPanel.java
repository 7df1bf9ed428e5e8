/*
 * Lets the user give the offset, relative to water in ppm, at which the asymmetry is evaluated.
 * The offset is either one value or a min/max range, and a check box chooses between them. The
 * check box decides which of two sub-panels is visible, both in the constructor and through
 * FreqRangeListener, which works on the package-visible rangeCheckBox, singlePanel and rangePanel.
 * The constructor restores the mode and values from a Preferences node, getOffsets parses the
 * visible fields into a two-element array, and savePreferences writes the mode and, when the
 * fields parse, the values back under separate keys for each mode. Errors are passed to the owner.
 */
package com.velsavia.apps.cest;

import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.PreferencesSettable;
import com.velsavia.util.UIScaling;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * A panel showing the asymmetry frequency offset settings.
 *
 */
@SuppressWarnings("serial")
class AsymmetryFreqPanel extends JPanel implements PreferencesSettable
{

	/**
	 * Key used for storing "show frequency range checkbox".
	 */
	private static final String showRangeKey = "showFreqRange";
	/**
	 * Key used for storing offset frequency for asymmetry.
	 */
	private static final String offsetFreqKey = "asymmetryOffsetFreq";
	/**
	 * Key used for storing offset frequency range minimum for asymmetries.
	 */
	private static final String offsetFreqMinKey = "asymmetryOffsetFreqMin";
	/**
	 * Key used for storing offset frequency range maximum for asymmetries.
	 */
	private static final String offsetFreqMaxKey = "asymmetryOffsetFreqMax";

	// default values:
	/**
	 * Default value for showing frequency range
	 */
	private static final boolean defaultFlag = false;

	/**
	 * Used for error messages.
	 */
	private final PreferencesSettable owner;

	/**
	 * Check box for specifying whether to calculate asymmetry at a frequency offset range.
	 */
	final JCheckBox rangeCheckBox = new JCheckBox("Specify frequency range");

	// the option panels
	final JPanel singlePanel = new JPanel();
	/**
	 * singlePanel holds the one-offset field and rangePanel the min/max fields; both are laid out
	 * in the constructor but only one is shown at a time, chosen by rangeCheckBox, and
	 * FreqRangeListener toggles them directly, which is why they are package-visible.
	 */
	final JPanel rangePanel = new JPanel();
	private final JTextField singleField = new JTextField(6);
	private final JTextField minField = new JTextField(6);
	private final JTextField maxField = new JTextField(6);
	private final JLabel singleUnitLabel = new JLabel("ppm");
	private final JLabel minUnitLabel = new JLabel("ppm");
	private final JLabel maxUnitLabel = new JLabel("ppm");

	/**
	 * Constructor
	 */
	AsymmetryFreqPanel(PreferencesSettable owner,
					   final Preferences preferences)
	{
		// initialise instance variables
		this.owner = owner;
		this.setBorder(new TitledBorder("Asymmetry frequency offset/range"));

		// individual frequency offset panel
		this.singleField.setToolTipText("<html>Enter the frequency offset (relative to water)<br>at which to evaluate the asymmetry.");
		// Components in this row are given a relative x and a y of 0, so GridBagLayout places them
		// left to right in the order they are added: label, field, unit, then the glue panel.
		this.singlePanel.setLayout(new GridBagLayout());
		// frequency offset field
		GridBagConstrainer.constrain(this.singlePanel,
									 new JLabel("Offset frequency:"),
									 GridBagConstraints.RELATIVE, 0,
									 1, 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, UIScaling.scaleInt(2));
		GridBagConstrainer.constrain(this.singlePanel,
									 this.singleField,
									 GridBagConstraints.RELATIVE, 0,
									 1, 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(this.singlePanel,
									 this.singleUnitLabel,
									 GridBagConstraints.RELATIVE, 0,
									 1, 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, UIScaling.scaleInt(2), 0, 0);
		// a glue panel is used to soak up excess horizontal space to stop the components being spaced out
		GridBagConstrainer.constrain(this.singlePanel,
									 new JPanel(),
									 GridBagConstraints.RELATIVE, 0,
									 1, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);


		// frequency range panel
		this.rangePanel.setLayout(new GridBagLayout());
		this.minField.setToolTipText("<html>Enter the lower end of the frequency range (relative to water)<br>over which to evaluate the asymmetry.");
		this.maxField.setToolTipText("<html>Enter the upper end of the frequency range (relative to water)<br>over which to evaluate the asymmetry.");
		GridBagConstrainer.constrain(this.rangePanel,
									 new JLabel("Offset frequency min:"),
									 GridBagConstraints.RELATIVE, 0,
									 1, 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, UIScaling.scaleInt(2));
		GridBagConstrainer.constrain(this.rangePanel,
									 this.minField,
									 GridBagConstraints.RELATIVE, 0,
									 1, 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(this.rangePanel,
									 this.minUnitLabel,
									 GridBagConstraints.RELATIVE, 0,
									 1, 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, UIScaling.scaleInt(2), 0, 0);
		GridBagConstrainer.constrain(this.rangePanel,
									 new JLabel("max:"),
									 GridBagConstraints.RELATIVE, 0,
									 1, 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, UIScaling.scaleInt(5), 0, UIScaling.scaleInt(2));
		GridBagConstrainer.constrain(this.rangePanel,
									 this.maxField,
									 GridBagConstraints.RELATIVE, 0,
									 1, 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(this.rangePanel,
									 this.maxUnitLabel,
									 GridBagConstraints.RELATIVE, 0,
									 1, 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, UIScaling.scaleInt(2), 0, 0);
		// a glue panel is used to soak up excess horizontal space to stop the components being spaced out
		GridBagConstrainer.constrain(this.rangePanel,
									 new JPanel(),
									 GridBagConstraints.RELATIVE, 0,
									 1, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);


		// The mode is restored first because the branch below uses it to pick which fields receive
		// the stored values; loadOffsets reads the same flag again, so both agree.
		this.rangeCheckBox.setSelected(this.getShowRange(preferences));
		// Null when nothing is stored for the current mode or a stored value does not parse; the
		// fields are then left empty.
		final float[] storedOffsets = this.loadOffsets(preferences);
		if (storedOffsets != null)
		{
			// In range mode element 0 is the minimum and element 1 the maximum; in single mode
			// both elements hold the same offset, so only element 0 is used, e.g. a stored "2.5"
			// fills singleField with "2.5".
			if (this.rangeCheckBox.isSelected())
			{
				this.minField.setText(String.valueOf(storedOffsets[0]));
				this.maxField.setText(String.valueOf(storedOffsets[1]));
			}
			else
				this.singleField.setText(String.valueOf(storedOffsets[0]));
		}
		this.rangeCheckBox.addActionListener(new FreqRangeListener(this));
		// Programmatic setSelected fires no ActionEvent, so FreqRangeListener has not run yet and
		// the starting visibility must be set by hand here.
		this.singlePanel.setVisible(!this.rangeCheckBox.isSelected());
		this.rangePanel.setVisible(this.rangeCheckBox.isSelected());
		this.rangeCheckBox.setToolTipText("<html>Select to specify a frequency <em>range</em><br>over which to evaluate the asymmetry.");

		final JPanel optionsPanel = new JPanel(new GridBagLayout());
		GridBagConstrainer.constrain(optionsPanel,
									 this.rangeCheckBox,
									 GridBagConstraints.RELATIVE, 0,
									 1, 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 0);
		// a glue panel is used to soak up excess horizontal space to stop the components being spaced out
		GridBagConstrainer.constrain(optionsPanel,
									 new JPanel(),
									 GridBagConstraints.RELATIVE, 0,
									 1, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);

		this.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(this,
									 optionsPanel,
									 0, 0,
									 1, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);
		// singlePanel and rangePanel take the next two rows; GridBagLayout gives no space to an
		// invisible component, so the hidden one collapses and the visible one sits directly under
		// the check box.
		GridBagConstrainer.constrain(this,
									 this.singlePanel,
									 0, GridBagConstraints.RELATIVE,
									 1, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(this,
									 this.rangePanel,
									 0, GridBagConstraints.RELATIVE,
									 1, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);

	} // constructor


	/**
	 * Returns {min, max}; single mode returns its one offset twice so callers can treat both modes
	 * as a range, e.g. "3.5" gives {3.5, 3.5} and min "2", max "4" give {2.0, 4.0}. Text is
	 * trimmed first, and the min field is checked before the max field.
	 */
	float[] getOffsets()
		throws InvalidArgumentException
	{
		if (this.rangeCheckBox.isSelected())
		{
			final String minString = this.minField.getText().trim();
			float minVal;
			try
			{
				// The empty check comes before parsing so a blank field asks the user to enter a
				// value instead of reporting an empty string as invalid.
				if (minString.length() == 0)
					throw new InvalidArgumentException("enter the frequency offset minimum");
				minVal = Float.parseFloat(minString);
			}
			catch (NumberFormatException e)
			{
				throw new InvalidArgumentException(minString + " is not a valid frequency offset minimum");
			}
			final String maxString = this.maxField.getText().trim();
			float maxVal;
			try
			{
				if (maxString.length() == 0)
					throw new InvalidArgumentException("enter the frequency offset maximum");
				maxVal = Float.parseFloat(maxString);
			}
			catch (NumberFormatException e)
			{
				throw new InvalidArgumentException(maxString + " is not a valid frequency offset maximum");
			}
			return new float[]{minVal, maxVal};
		}
		else
		{
			final String singleString = this.singleField.getText().trim();
			float freqOffset;
			try
			{
				if (singleString.length() == 0)
					throw new InvalidArgumentException("enter the frequency offset");
				freqOffset = Float.parseFloat(singleString);
				return new float[]{freqOffset, freqOffset};
			}
			catch (NumberFormatException e)
			{
				throw new InvalidArgumentException(singleString + " is not a valid frequency offset");
			}
		}

	} // getOffsets()

	/**
	 * Falls back to defaultFlag, i.e. single mode, when the key is absent.
	 */
	private boolean getShowRange(final Preferences preferences)
	{
		return preferences.getBoolean(showRangeKey, defaultFlag);

	} // getShowRange()

	/**
	 * Returns the stored offsets for the mode held in preferences, in the same {min, max} shape as
	 * getOffsets, or null. Range mode needs both keys to be non-empty; if either is missing, null
	 * is returned even when the other is set. A value that fails to parse also gives null through
	 * the caught NumberFormatException.
	 */
	private float[] loadOffsets(final Preferences preferences)
	{
		try
		{
			if (this.getShowRange(preferences))
			{
				final String minString = preferences.get(offsetFreqMinKey, "");
				if (minString.length() > 0)
				{
					float minVal = Float.parseFloat(minString);
					final String maxString = preferences.get(offsetFreqMaxKey, "");
					if (maxString.length() > 0)
					{
						float maxVal = Float.parseFloat(maxString);
						return new float[]{minVal, maxVal};
					}
				}
			}

			else
			{
				final String offsetString = preferences.get(offsetFreqKey, "");
				if (offsetString.length() > 0)
				{
					float offset = Float.parseFloat(offsetString);
					return new float[]{offset, offset};
				}
			}
		}
		catch (NumberFormatException e)
		{
			// do nothing
		}
		// Reached when a required key is empty or absent, or after a parse failure.
		return null;

	} // loadOffsets();

	/**
	 * Writes only when getOffsets accepts the fields; otherwise nothing is written and the
	 * previous values stay. Single mode writes only offsetFreqKey and range mode only the min and
	 * max keys, so the other mode's stored values are kept for when the user switches back.
	 */
	private void saveOffsets(final Preferences preferences)
	{
		try
		{
			float[] offsets = this.getOffsets(); // throws InvalidArgumentException;
			// putDouble widens the float and stores its decimal text: 3.1f is stored as
			// 3.0999999046325684, which Float.parseFloat in loadOffsets reads back as 3.1f, so the
			// value round-trips.
			if (!this.rangeCheckBox.isSelected())
				preferences.putDouble(offsetFreqKey, offsets[0]);
			else
			{
				preferences.putDouble(offsetFreqMinKey, offsets[0]);
				preferences.putDouble(offsetFreqMaxKey, offsets[1]);
			}
		}
		catch (InvalidArgumentException e)
		{
			// selected offsets are invalid:  no preferences saved ! do nothing
		}
	} // saveOffsets()


	/**
	 * Sets the panel to its default state.
	 */
	@Override
	public void setDefaults()
	{
		// Visibility is set by hand because setSelected fires no ActionEvent for
		// FreqRangeListener. Once the fields are cleared, getOffsets reports a missing value until
		// the user types new ones.
		this.rangeCheckBox.setSelected(defaultFlag);
		this.singlePanel.setVisible(!this.rangeCheckBox.isSelected());
		this.rangePanel.setVisible(this.rangeCheckBox.isSelected());
		singleField.setText("");
		minField.setText("");
		maxField.setText("");

	} // setDefaults()

	/**
	 * Required method from PreferencesSettable interface.  Saves the range flag and the offsets.
	 *
	 * @param preferences A preferences node to save the preferences to.
	 */
	@Override
	public void savePreferences(final Preferences preferences)
	{
		// The flag is written before the offsets and whether or not they are valid; if they are
		// not, the next load may find no values for that mode and leave its fields empty.
		preferences.putBoolean(showRangeKey, this.rangeCheckBox.isSelected());
		this.saveOffsets(preferences);

	} // savePreferences();


	/**
	 * Display an error message dialog
	 *
	 * @param errorMessage the error to display.
	 */
	@Override
	public void showError(final String errorMessage)
	{
		// Errors are passed up to the owner supplied to the constructor.
		this.owner.showError(errorMessage);

	} // showError

} // AsymmetryFreqPanel
