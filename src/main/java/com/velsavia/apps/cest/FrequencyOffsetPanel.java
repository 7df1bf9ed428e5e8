/*
 * Collects the CEST frequency offsets in ppm from one of three sources: the input images, a
 * comma-separated list, or first and last values with a count. The from-image check box enables or
 * disables the whole options panel through OffsetsEnableListener. The two radio buttons swap the
 * list and range sub-panels through ListSelectListener and RangeSelectListener, which read this
 * panel's package-visible fields. Every setting is read from and written to the preferences node
 * of the owning CestAnalysisFrame. getOffsets turns the current choice into a float array, and
 * savePreferences stores only the settings that belong to the selected source.
 */
package com.velsavia.apps.cest;

import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.util.ComponentUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.PreferencesSettable;
import com.velsavia.util.UIScaling;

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

/**
 * The frequency offset panel for the CEST GUI.
 */
@SuppressWarnings("serial")
class FrequencyOffsetPanel extends JPanel implements PreferencesSettable
{
	/**
	 * fromImageCheckBox, listRadio and optionsPanel are package-visible because the listener
	 * classes read or change them.
	 */
	final JCheckBox fromImageCheckBox = new JCheckBox("Get the frequency offsets from the image");
	final JRadioButton listRadio = new JRadioButton("List");
	private final JRadioButton rangeRadio = new JRadioButton("First/last/number");
	private final JLabel offsetsLabel = new JLabel("Frequency offsets:");
	private final JTextField listField = new JTextField(40);
	private final JLabel listPpmLabel = new JLabel("PPM");
	private final JLabel firstPpmLabel = new JLabel("PPM");
	private final JLabel lastPpmLabel = new JLabel("PPM");
	private final JLabel firstLabel = new JLabel("First offset:");
	private final JLabel lastLabel = new JLabel("Last offset:");
	private final JTextField firstField = new JTextField(5);
	private final JTextField lastField = new JTextField(5);
	private final JLabel countLabel = new JLabel("Number of offsets:");
	/**
	 * The model starts at 3 with bounds 3 to 1024 and step 1, and holds Integers, which is why
	 * getOffsets and saveNFreqOffsets cast getValue() to Integer; the constructor replaces the
	 * start value with the stored count.
	 */
	private final JSpinner countSpinner = new JSpinner(new SpinnerNumberModel(3, 3, 1024, 1));
	final JPanel optionsPanel = new JPanel();

	/**
	 * Supplies the preferences node used by every getter and saver, and receives the messages
	 * passed to showError.
	 */
	private final CestAnalysisFrame settings;

	/**
	 * Constructor.
	 */
	FrequencyOffsetPanel(final CestAnalysisFrame settings)
	{
		// group radio buttons together

		ButtonGroup group = new ButtonGroup();
		// The group keeps at most one button selected; the constructor selects exactly one from
		// the stored getFromList flag, and a user click on one deselects the other.
		group.add(this.listRadio);
		group.add(this.rangeRadio);

		this.settings = settings;
		this.setLayout(new GridBagLayout());

		final JPanel stackPanel = new JPanel();
		stackPanel.setLayout(new GridBagLayout());

		// listPanel and rangePanel are locals, not fields; the listeners receive them directly,
		// and setDefaults reaches them as the parents of listField and firstField.
		final JPanel listPanel = new JPanel();
		listPanel.setLayout(new GridBagLayout());

		final JPanel rangePanel = new JPanel();
		rangePanel.setLayout(new GridBagLayout());

		// "from image" check box
		this.fromImageCheckBox.setSelected(this.getFromImage());
		this.fromImageCheckBox.setToolTipText("<html>Select if you want to read the frequency offsets from the image header");
		this.fromImageCheckBox.addActionListener(new OffsetsEnableListener(this));

		// list/range selection panel
		this.listRadio.setSelected(this.getFromList());
		this.rangeRadio.setSelected(!this.getFromList());
		this.listRadio.setToolTipText("<html>Select to enter the frequency offsets<br>as a comma-separated list");
		this.rangeRadio.setToolTipText("<html>Select to enter the frequency offsets<br>as a range and number of evenly-spaced offsets");
		GridBagConstrainer.constrain(stackPanel,
									 new JLabel("Get frequencies from:"),
									 0, 0,
									 1, 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, UIScaling.scaleInt(5));
		GridBagConstrainer.constrain(stackPanel,
									 this.listRadio,
									 GridBagConstraints.RELATIVE, 0,
									 1, 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(stackPanel,
									 this.rangeRadio,
									 GridBagConstraints.RELATIVE, 0,
									 1, 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 0);
		// a glue panel is used to soak up excess horizontal space to stop the components being spaced out
		GridBagConstrainer.constrain(stackPanel,
									 new JPanel(),
									 GridBagConstraints.RELATIVE, 0,
									 1, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);

		this.listRadio.addActionListener(new ListSelectListener(this, listPanel, rangePanel));
		this.rangeRadio.addActionListener(new RangeSelectListener(this, listPanel, rangePanel));
		// Starting visibility is set here because setSelected above fires no ActionEvent for the
		// two listeners.
		listPanel.setVisible(this.listRadio.isSelected());
		rangePanel.setVisible(!this.listRadio.isSelected());

		// list panel
		this.listField.setToolTipText("<html>Enter the frequency offsets as a comma-separated list");
		// Shows the stored list text, which saveFreqList writes in normalized form.
		this.listField.setText(this.getFreqList());
		GridBagConstrainer.constrain(listPanel,
									 this.offsetsLabel,
									 0, 0,
									 1, 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, UIScaling.scaleInt(2));
		GridBagConstrainer.constrain(listPanel,
									 this.listField,
									 GridBagConstraints.RELATIVE, 0,
									 1, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(listPanel,
									 this.listPpmLabel,
									 GridBagConstraints.RELATIVE, 0,
									 1, 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, UIScaling.scaleInt(2), 0, 0);

		// range panel
		this.countSpinner.setValue(this.getNFreqOffsets());
		// The range fields are filled even when list or image mode is active, so switching modes
		// shows the stored values or the defaults -3.0 and 3.0.
		this.firstField.setText(Float.toString(this.getFirstFreq()));
		this.firstField.setToolTipText("<html>Enter the first frequency offset in ppm");
		this.lastField.setText(Float.toString(this.getLastFreq()));
		this.lastField.setToolTipText("<html>Enter the last frequency offset in ppm");
		this.countSpinner.setToolTipText("<html>Set the number of frequency offsets");
		GridBagConstrainer.constrain(rangePanel,
									 this.firstLabel,
									 0, 0,
									 1, 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(rangePanel,
									 this.firstField,
									 GridBagConstraints.RELATIVE, 0,
									 1, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(rangePanel,
									 this.firstPpmLabel,
									 GridBagConstraints.RELATIVE, 0,
									 1, 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, UIScaling.scaleInt(2), 0, UIScaling.scaleInt(5));
		GridBagConstrainer.constrain(rangePanel,
									 this.lastLabel,
									 GridBagConstraints.RELATIVE, 0,
									 1, 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(rangePanel,
									 this.lastField,
									 GridBagConstraints.RELATIVE, 0,
									 1, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(rangePanel,
									 this.lastPpmLabel,
									 GridBagConstraints.RELATIVE, 0,
									 1, 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, UIScaling.scaleInt(2), 0, UIScaling.scaleInt(5));
		GridBagConstrainer.constrain(rangePanel,
									 this.countLabel,
									 GridBagConstraints.RELATIVE, 0,
									 1, 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(rangePanel,
									 this.countSpinner,
									 GridBagConstraints.RELATIVE, 0,
									 1, 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 0);
		this.optionsPanel.setLayout(new GridBagLayout());

		// the options panel layout
		GridBagConstrainer.constrain(this.optionsPanel,
									 stackPanel,
									 0, 0,
									 1, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.NORTHWEST,
									 1.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(this.optionsPanel,
									 listPanel,
									 0, GridBagConstraints.RELATIVE,
									 1, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.NORTHWEST,
									 1.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(this.optionsPanel,
									 rangePanel,
									 0, GridBagConstraints.RELATIVE,
									 1, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.NORTHWEST,
									 1.0, 0.0,
									 0, 0, 0, 0);

		// this panel's layout
		GridBagConstrainer.constrain(this,
									 this.fromImageCheckBox,
									 0, 0,
									 1, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.NORTHWEST,
									 1.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(this,
									 this.optionsPanel,
									 0, GridBagConstraints.RELATIVE,
									 1, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.NORTHWEST,
									 1.0, 0.0,
									 0, 0, 0, 0);

		// set components appropriately enabled
		ComponentUtils.setEnabledRecursively(this.optionsPanel, !this.fromImageCheckBox.isSelected());

	} // constructor

	/**
	 * Reads and returns the frequency offsets (ppm) according to the panel's settings.
	 */
	float[] getOffsets(final ReadableImage[] images)
		throws InvalidArgumentException
	{
		// The image source overrides the radio buttons: while the box is ticked, the list and
		// range fields are ignored. images must be non-null and non-empty, and an
		// InvalidImageException is rewrapped with its message and cause so callers handle one
		// exception type.
		if (this.fromImageCheckBox.isSelected())
		{
			if (images != null && images.length > 0)
				try
				{
					return CEST.getFrequencyOffsets(images);
				}
				catch (final InvalidImageException e)
				{
					throw new InvalidArgumentException(e.getMessage(),
													   e);
				}
			else
				throw new InvalidArgumentException("input image is not set");
		}

		// else get from text boxes, i.e. as a list, or a range+number
		else if (this.listRadio.isSelected())
			return FreqOffsets.parseOffsets(this.listField.getText());
		else
		{
			// want a range+number
			float firstFreq;
			try
			{
				// Float.parseFloat throws NumberFormatException for an empty field, so a blank
				// first or last field is reported with the invalid-offset message followed by the
				// empty text.
				firstFreq = Float.parseFloat(this.firstField.getText());
			}
			catch (NumberFormatException e)
			{
				throw new InvalidArgumentException("invalid first frequency offset: " + this.firstField.getText());
			}
			float lastFreq;
			try
			{
				lastFreq = Float.parseFloat(this.lastField.getText());
			}
			catch (NumberFormatException e)
			{
				throw new InvalidArgumentException("invalid last frequency offset: " + this.lastField.getText());
			}

			// The first field is checked before the last, so only the first bad field is reported;
			// the parsed ends and the spinner count then go to FreqOffsets.linspace.
			return FreqOffsets.linspace(firstFreq,
										lastFreq,
										(Integer)this.countSpinner.getValue());
		}

	} // getOffsets()

	/**
	 * Defaults to true, so with nothing stored the offsets come from the image and the options
	 * panel starts disabled.
	 */
	boolean getFromImage()
	{
		// get from Preferences
		return this.settings.preferences.getBoolean("getFreqOffsetsFromImage", true);

	} // getFromImage();

	void saveFromImage()
	{
		this.settings.preferences.putBoolean("getFreqOffsetsFromImage", this.fromImageCheckBox.isSelected());

	} // saveFromImage();

	/**
	 * Defaults to false, so the first/last/number entry is shown unless list mode was saved.
	 */
	boolean getFromList()
	{
		// get from Preferences
		return this.settings.preferences.getBoolean("getFromList", false);

	} // getFromList();

	void saveFromList()
	{
		this.settings.preferences.putBoolean("getFromList", this.listRadio.isSelected());

	} // saveFromList();

	String getFreqList()
	{
		return this.settings.preferences.get("freqList", "");

	} // getFreqList()

	/**
	 * Stores the list only when image mode is off and list mode is on; the guard rules out the
	 * image branch, so passing null to getOffsets does not reach it. Values are written back as
	 * Float.toString text joined by commas, so parsed values 1 and 2.5 are stored as "1.0,2.5".
	 * Any failure is swallowed and the previously stored list stays.
	 */
	void saveFreqList()
	{
		if (!this.fromImageCheckBox.isSelected()
			&& this.listRadio.isSelected())
		{
			try
			{
				float[] offsets = this.getOffsets(null); // throws InvalidArgumentException
				String[] offsetStrings = new String[offsets.length];
				for (int i = 0; i < offsets.length; i++)
					offsetStrings[i] = Float.toString(offsets[i]);
				final String freqList = String.join(",",
													offsetStrings); // save string
				this.settings.preferences.put("freqList",
											  freqList);
			}
			catch (Throwable ignored)
			{

			}
		}

	} // saveFreqList()

	float getFirstFreq()
	{
		return this.settings.preferences.getFloat("firstFreq", -3.0f);

	} // getFirstFreq()

	float getLastFreq()
	{
		return this.settings.preferences.getFloat("lastFreq", 3.0f);

	} // getLastFreq()

	/**
	 * First is parsed and stored before last is parsed, so if only the last field is bad the first
	 * value is still saved and last keeps its old stored value.
	 */
	void saveFirstLastFreq()
	{
		if (!this.fromImageCheckBox.isSelected()
			&& !this.listRadio.isSelected())
		{
			try
			{
				// try to read first and last frequencies - check if legal
				float firstFreq = Float.parseFloat(this.firstField.getText());
				this.settings.preferences.putFloat("firstFreq", firstFreq);
				float lastFreq = Float.parseFloat(this.lastField.getText());
				this.settings.preferences.putFloat("lastFreq", lastFreq);
			}
			catch (Throwable ignored)
			{

			}

		}

	} // saveFirstLastFreq()

	/**
	 * Defaults to 49 when no count has been stored.
	 */
	int getNFreqOffsets()
	{
		return this.settings.preferences.getInt("nFreqOffsets", 49);

	} // getNFreqOffsets()

	void saveNFreqOffsets()
	{
		this.settings.preferences.putInt("nFreqOffsets", (Integer)this.countSpinner.getValue());

	} // saveNFreqOffsets()

	// JComponent and PreferencesSettable methods

	@Override
	public void setEnabled(boolean isEnabled)
	{
		// Enabling restores the state the check box implies, so the options stay disabled while
		// image mode is on; disabling turns off the check box and all options.
		this.fromImageCheckBox.setEnabled(isEnabled);
		if (isEnabled)
			ComponentUtils.setEnabledRecursively(this.optionsPanel, !this.fromImageCheckBox.isSelected());
		else
			ComponentUtils.setEnabledRecursively(this.optionsPanel, isEnabled);

	} // setEnabled()

	/**
	 * Sets the panel to its default state.
	 */
	@Override
	public void setDefaults()
	{
		// Mirrors the getter defaults: image mode on, range entry, -3.0 to 3.0 with 49 offsets.
		this.fromImageCheckBox.setSelected(true);
		ComponentUtils.setEnabledRecursively(this.optionsPanel, !this.fromImageCheckBox.isSelected());
		this.rangeRadio.setSelected(true);
		// setSelected fires no ActionEvent, so the sub-panel visibility is switched by hand,
		// reaching the local listPanel and rangePanel through the parents of listField and
		// firstField.
		this.listField.getParent().setVisible(false);
		this.firstField.getParent().setVisible(true);
		this.listField.setText("");
		this.firstField.setText(Float.toString(-3.0f));
		this.lastField.setText(Float.toString(3.0f));
		this.countSpinner.setValue(49);

	} // setDefaults()

	/**
	 * Saves the current frequency offset settings to the owner's preferences.
	 */
	@Override
	public void savePreferences(final Preferences preferences)
	{
		// Writes through the save helpers to the frame's own preferences node; the node passed in
		// is not used. The from-image flag is always saved, but the list/range choice and its
		// values only when image mode is off, so the last manual settings survive a session in
		// image mode.
		this.saveFromImage();
		if (!this.fromImageCheckBox.isSelected())
		{
			this.saveFromList();
			if (this.listRadio.isSelected())
				this.saveFreqList();
			else
			{
				this.saveFirstLastFreq();
				this.saveNFreqOffsets();
			}
		}
	} // savePreferences()

	/**
	 * Display an error message.
	 *
	 * @param errorMessage the error to display.
	 */
	@Override
	public void showError(final String errorMessage)
	{
		// Delegates to the owning frame.
		this.settings.showError(errorMessage);

	} // showError

} // FrequencyOffsetPanel
