package com.velsavia.util;

import com.velsavia.image.PixelDataType;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeListener;

/**
 * A class for a panel that contains a slider and an associated text box.
 * Makes use of the GridBagLayout Layout Manager.
 */
public class IntensitySliderPanel extends JPanel
{
	/**
	 * The number of slider increments.
	 */
	private static final int N_SLIDER_INCREMENTS = 0x7fff;

	/**
	 * The number of significant figures used when rounding the slider range for floating point data.
	 */
	private static int N_SIGNIFICANT_FIGURES;

	/**
	 * Counts the decimal digits of N_SLIDER_INCREMENTS. 0x7fff is 32767, which has five digits, so
	 * N_SIGNIFICANT_FIGURES is 5.
	 */
	static
	{
		int nIncrements = N_SLIDER_INCREMENTS;
		N_SIGNIFICANT_FIGURES = 0;
		while(nIncrements > 0)
		{
			N_SIGNIFICANT_FIGURES++;
			nIncrements /= 10;
		}
	}

	/**
	 * The actual slider.
	 */
	public final JSlider slider;

	/**
	 * A text box for the slider current value.
	 */
	public final JTextField currentText = new JTextField(Double.toString(0.0D), 6);

	/**
	 * The most recent setting of the data type for the parent viewer.
	 */
	private PixelDataType currentDataType = null;

	/**
	 * The equation for the slope of the relationship between slider integer values and slider actual values is:
	 * <br>
	 * dataValue = sliderValue * slope + intercept.
	 */
	private double slope;

	/**
	 * The equation for the intercept of the relationship between slider integer values and slider actual values is:
	 * <br>
	 * dataValue = sliderValue * slope + intercept.
	 */
	private double intercept;

	/**
	 * The title for this slider panel.
	 */
	private final String title;

	/**
	 * Flag to indicate if we are minimised or not.
	 */
	private boolean minimised = false;

	/**
	 * The auto-contrast button associated with this panel.
	 */
	final JButton autoContrastButton;

	/**
	 * The constructor for a vertical slider.
	 *
	 * @param title      the title of the slider panel.
	 */
	public IntensitySliderPanel(String title, final JButton autoContrastButton)
	{
		this(title, autoContrastButton, SwingConstants.VERTICAL);
	} // end of constructor

	/**
	 * The constructor for a slider.
	 *
	 * @param title      the title of the slider panel.
	 * @param orientation either SwingConstants.HORIZONTAL or SwingConstant.VERTICAL.
	 */
	public IntensitySliderPanel(String title, final JButton autoContrastButton, int orientation)
	{
		this(0.0D, 1.0D, 0.0D, null, title, autoContrastButton, orientation);
	} // end of constructor

	/**
	 * Generate a slider panel that contains a slider and an associated text box.
	 *
	 * @param minimum    the minimum value of the slider.
	 * @param maximum    the maximum value of the slider.
	 * @param value      the initial value of the slider.
	 * @param dataType   the initial data type of the slider.
	 * @param title      the title of the slider panel.
	 * @param autoContrastButton the auto-contrast button associated with this slider panel (null if there isn't one).
	 * @param orientation either SwingConstants.HORIZONTAL or SwingConstant.VERTICAL.
	  */
	private IntensitySliderPanel( double minimum,
	                              double maximum,
	                              double value,
											        PixelDataType dataType,
											        String title,
	                              final JButton autoContrastButton,
	                              int orientation)
	{
		// Order matters here. The slider must exist before reset reads its range. The listeners
		// are attached only after that first reset, so it fires no panel events. The panel is then
		// disabled, and the overridden setEnabled affects only the slider and the text field.
		super();
		this.autoContrastButton = autoContrastButton;

		// create the slider
		this.slider = new JSlider(orientation, 0, 1, 1);
		// The 0 to 1 range given to the slider is a placeholder that reset replaces straight away.
		this.slider.setAlignmentY(Component.CENTER_ALIGNMENT);
		this.slider.setMinorTickSpacing(0);
		this.slider.setPaintTicks(false);

		/* reset the slider to the new parameters. */
		this.reset(minimum, maximum, value, dataType);

		/* create a titled border. */
		this.title = title;
		this.setBorder(new TitledBorder(title));

		/* set up the GridBagLayout Layout Manager. */
		this.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(this,
		                             this.slider,
		                             0, 0,
		                             1, 1,
		                             GridBagConstraints.BOTH,
		                             GridBagConstraints.NORTHWEST,
		                             1.0, 1.0,
		                             0, 0, 0, 0);
		if(orientation == SwingConstants.HORIZONTAL)
			GridBagConstrainer.constrain(this,
				this.currentText,
				GridBagConstraints.RELATIVE, 0,
				1, 1,
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.NORTHEAST,
				1.0, 0.0,
				0, 0, 0, 0);
		else
			GridBagConstrainer.constrain(this,
				this.currentText,
				0, GridBagConstraints.RELATIVE,
				1, 1,
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.SOUTHWEST,
				1.0, 0.0,
				0, 0, 0, 0);

		// Add a change listener to our slider. We need this to change the text and to notify the associated viewer
		// panel when the slider is changed.
		this.slider.addChangeListener(new IntensitySliderChangeListener(this));

		// Add an action listener to the text field. We need this to make the slider change when the action is performed
		// in the text field.
		this.currentText.addActionListener(new IntensityTextChangeListener(this));

		// by default, make it disabled until we know that the data are available.
		this.setEnabled(false);
	} // end of constructor

	/**
	 * Resets the slider so that it will have new minimum and maximum values.
	 * Will reset the text box.
	 *
	 * @param minimum  The new minimum for the slider.
	 * @param maximum  The new maximum for the slider.
	 * @param value    The new value for the slider.
	 * @param dataType the data type (used when creating text fields for min, max and value).
	 */
	public synchronized void reset(double minimum, double maximum, double value, PixelDataType dataType)
	{
		this.currentDataType = dataType;
		// The value is clamped into [minimum, maximum] before it is mapped to a slider position.
		if (value > maximum)
			value = maximum;
		if (value < minimum)
			value = minimum;

		// store the original slider settings
		final int origSliderMinimum = this.slider.getMinimum();
		final int origSliderMaximum = this.slider.getMaximum();
		final int origSliderValue = this.slider.getValue();

		// make sure we have a mapping from integer to data values
		this.setMapping(minimum, maximum, dataType);

		// now create our mapped slider from the mapping
		int sliderMinimum = (int) Math.floor((minimum - this.intercept) / this.slope);
		// Floor for the minimum and ceil for the maximum make the integer range cover the whole
		// data range. The value is rounded to the nearest step.
		int sliderMaximum = (int) Math.ceil((maximum - this.intercept) / this.slope);
		int sliderValue = (int) Math.round((value - this.intercept) / this.slope);
		// Bounds and value are set only when they differ, because each JSlider setter can fire a
		// change event to the listeners.
		if (sliderMinimum != origSliderMinimum || sliderMaximum != origSliderMaximum)
		{
			this.slider.setMinimum(sliderMinimum);
			this.slider.setMaximum(sliderMaximum);
		}
		if (sliderValue != origSliderValue)
			this.slider.setValue(sliderValue);

		/* reset the labels. */
		this.slider.setPaintLabels(false);
		int majorTickSpacing = getMajorTickSpacing(sliderMinimum, sliderMaximum, this.slider);

		/* use the mapped data values to set the labels for the slider. */
		Hashtable<Integer, JLabel> labelTable = new Hashtable<Integer, JLabel>();
		int label = sliderMinimum;
		// label may overflow past Integer.MAX_VALUE when it steps up, but tick cannot, and the
		// loop stops on tick.
		long tick = sliderMinimum;  // make a long, to avoid overflow
		if (dataType == null ||
			(dataType != PixelDataType.FLOAT
				&&
				dataType != PixelDataType.DOUBLE
				&&
				dataType != PixelDataType.COMPLEX
				&&
				dataType != PixelDataType.DOUBLECOMPLEX))
		{
			while (tick <= sliderMaximum)
			{
				// Integer data types get labels truncated to whole numbers. Floating-point types
				// get exponent-formatted labels in the other branch.
				labelTable.put(label, new JLabel(Long.toString((long) (slope * label + intercept))));
				label += majorTickSpacing;
				tick += majorTickSpacing;
			}
		}
		else
		{
			while (tick <= sliderMaximum)
			{
				labelTable.put(label,
					new JLabel(LocaleIndependentFormats.TWO_DP_EXP_FORMAT.format(slope * label + intercept)));
				label += majorTickSpacing;
				tick += majorTickSpacing;
			}
		}
		this.slider.setLabelTable(labelTable);
		this.slider.setMajorTickSpacing(majorTickSpacing);

		/* reset the slider text. */
		this.setValueText();
		// Labels stay hidden after a reset while the panel is minimised.
		this.slider.setPaintLabels(!this.minimised);
	} // end of reset method

	/**
	 * Sets the range of the slider.
	 *
	 * @param min        the minimum for the slider.
	 * @param max        the maximum for the slider.
	 * @param dataType   the data type.
	 */
	public synchronized void setRange(double min, double max, PixelDataType dataType)
	{
		// getValue is read under the old mapping, before reset replaces it, so the data value is
		// kept and then clamped into the new range.
		this.reset(min, max, this.getValue(), dataType);
	} // end of setRange method

	/**
	 * Sets the value of the text field. The current value of the slider and the mapping are used.
	 */
	void setValueText()
	{
		if (this.currentDataType == null ||
			(this.currentDataType != PixelDataType.FLOAT
				&&
				this.currentDataType != PixelDataType.DOUBLE
				&&
				this.currentDataType != PixelDataType.COMPLEX
				&&
				this.currentDataType != PixelDataType.DOUBLECOMPLEX))
		{
			this.currentText.setText(Long.toString((long) (slider.getValue() * this.slope + this.intercept)));
		}
		else
		{
			this.currentText.setText(
				LocaleIndependentFormats.FOUR_DP_EXP_FORMAT.format(slider.getValue() * this.slope + this.intercept));
		}
		// The caret goes to the end so the end of a long number stays in view.
		this.currentText.setCaretPosition(this.currentText.getText().length());
	} // end of setValueText() method

	/**
	 * Sets the tool tip for both the slider and the current value text (at the same time).
	 *
	 * @param str the tool tip text.
	 */
	@Override
	public void setToolTipText(String str)
	{
		this.currentText.setToolTipText(str);
		this.slider.setToolTipText(str);
	} // end of setToolTipText

	/**
	 * Gets the current value (a double, which has already been converted using the mapping).
	 *
	 * @return the current value.
	 */
	public double getValue()
	{
		return this.slider.getValue() * this.slope + this.intercept;
	} // end of getValue

	/**
	 * Gets the current minimum value (a double, which has already been converted using the mapping).
	 *
	 * @return the current minimum.
	 */
	public double getMinValue()
	{
		return this.slider.getMinimum() * this.slope + this.intercept;
	} // end of getMinValue

	/**
	 * Gets the current maximum value (a double, which has already been converted using the mapping).
	 *
	 * @return the current maximum.
	 */
	public double getMaxValue()
	{
		return this.slider.getMaximum() * this.slope + this.intercept;
	} // end of getMaxValue

	/**
	 * Sets the slider to a new value.
	 *
	 * @param val the new value.
	 */
	public void setValue(double val)
	{
		// Rounds to the nearest slider step. getValue then returns that quantised value, not val
		// exactly.
		this.slider.setValue((int) Math.round((val - intercept) / slope));
	} // end of setValue

	/**
	 * Method to enable or disable the components within this slider panel.
	 *
	 * @param b If true, the panel will be enabled, otherwise it will be disabled.
	 */
	@Override
	public void setEnabled(boolean b)
	{
		this.slider.setEnabled(b);
		this.currentText.setEnabled(b);
	} // end of setEnabled

	/**
	 * Sets the linear mapping for data values onto integer slider increments.
	 * Should be called every time a new range is displayed for the slider,
	 * so that the mapping can be updated accordingly.
	 *
	 * @param m        the minimum value in this data type.
	 * @param M        the maximum value in this data type.
	 * @param dataType the data type.
	 */
	private void setMapping(double m, double M, PixelDataType dataType)
	{
		if (dataType == null ||
			(dataType != PixelDataType.FLOAT
				&& dataType != PixelDataType.DOUBLE
				&& dataType != PixelDataType.COMPLEX
				&& dataType != PixelDataType.DOUBLECOMPLEX))
		{
			// For UINT and LONG the slope grows by factors of 10 until both ends fit in an int.
			// For example, a maximum of 5e9 gives a slope of 10 and a maximum slider value of 5e8.
			// The intercept stays 0.
			if ((dataType == PixelDataType.UINT) || (dataType == PixelDataType.LONG))
			{
				// integer data
				this.intercept = 0.0D;
				this.slope = 1.0D;

				// if we have large integer values, adjust the slope to fit them in
				while ((m / slope) < Integer.MIN_VALUE || (M / slope) > Integer.MAX_VALUE)
				{
					slope *= 10;
				}
			}
			else // other or unknown data types
			{
				// Other integer types are mapped one to one.
				this.slope = 1.0D;   // sliders are integer data - there's a 1-1 match
				this.intercept = 0.0D;
			}
		}
		else
		{
			// floating point data
			double roundedM = roundDown(m, N_SIGNIFICANT_FIGURES);
			// Example with m = 0 and M = 1000: the intercept is 0, roundUp gives 1000, and the
			// slope is 1000 / 32767, about 0.0305. The slider then runs from 0 to about 32767.
			this.intercept = roundedM;
			double roundedMax = roundUp(M, N_SIGNIFICANT_FIGURES);
			this.slope = (roundedMax - roundedM) / ((double) N_SLIDER_INCREMENTS);

			// make sure the slope is never zero
			if (this.slope == 0.0)
				this.slope = Double.MIN_VALUE;
		}
	} // end of setMapping

	/**
	 * rounds up a floating point number to a set number of significant figures.
	 *
	 * @param value               the value to round.
	 * @param nSignificantFigures the number of significant figures.
	 */
	static double roundUp(double value, int nSignificantFigures)
	{
		// Zero has to return early, because the scaling loop below would never end for it.
		if (value == 0.0)   // trivial case
			return value;
		int exponent = 0;  // keep track of the exponent of the floating point number to get it back correct at the end

		// calculate the power of ten used to place the decimal point after the significant figures
		int x = nSignificantFigures;
		// threshold is 10^n, and the value is scaled into [10^n, 10^(n+1)]. For n = 5, 1.234567
		// becomes 123456.7, the ceil gives 123457, and the result is 1.23457.
		int threshold = 1;
		while (x > 0)
		{
			threshold *= 10;
			x--;
		}

		// adjust the value so that the decimal point is in the correct place
		while (Math.abs(value) < threshold)
		{
			value *= 10;
			exponent++;
		}
		// For negative values, ceil moves toward zero, which is still upward, so the rounded
		// maximum is never below the input.
		while (Math.abs(value) > (10 * threshold))
		{
			value /= 10;
			exponent--;
		}

		// the value is now scaled so that it is OK to drop the remaining decimal places
		value = Math.ceil(value);

		// reinstate the order of magnitude
		while (exponent > 0)
		{
			value /= 10;
			exponent--;
		}
		while (exponent < 0)
		{
			value *= 10;
			exponent++;
		}

		return value;
	} // end of roundUp

	/**
	 * rounds down a floating point number to a set number of significant figures.
	 *
	 * @param value               the value to round.
	 * @param nSignificantFigures the number of significant figures.
	 */
	static double roundDown(double value, int nSignificantFigures)
	{
		if (value == 0.0)   // trivial case
			return value;
		int exponent = 0;  // keep track of the exponent of the floating point number to get it back correct at the end

		// calculate the power of ten used to place the decimal point after the significant figures
		int x = nSignificantFigures;
		int threshold = 1;
		while (x > 0)
		{
			threshold *= 10;
			x--;
		}

		// adjust the value so that the decimal point is in the correct place
		while (Math.abs(value) < threshold)
		{
			value *= 10;
			exponent++;
		}
		// For negative values, floor moves away from zero, so the rounded minimum is never above
		// the input.
		while (Math.abs(value) > (10 * threshold))
		{
			value /= 10;
			exponent--;
		}

		// the value is now scaled so that it is OK to drop the remaining decimal places
		value = Math.floor(value);

		// reinstate the order of magnitude
		while (exponent > 0)
		{
			value /= 10;
			exponent--;
		}
		while (exponent < 0)
		{
			value *= 10;
			exponent++;
		}

		return value;
	} // end of roundDown

	/**
	 * Works out the major tick spacing for a given minimum and maxiumum.
	 *
	 * @param min                   minimum value.
	 * @param max                   maximum value.
	 * @param slider                the JSlider for which tick spacing is needed. If it's a SwingConstants.VERTICAL
	 *                              then the range is split into about 10 spaces between the ticks. Otherwise,
	 *                              the spacing covers the whole range.
	 * @return the major tick spacing.
	 */
	private static int getMajorTickSpacing(int min, int max, JSlider slider)
	{
		long spacing;
		if (slider.getOrientation() == SwingConstants.VERTICAL)
			spacing = ((long) max - (long) min) / 10; // long to avoid overflow
		else
		{
			spacing = (long) max - (long) min; // long to avoid overflow
			if (spacing > Integer.MAX_VALUE)
				spacing /= 2; // a step over the whole range would not fit in an int
		}
		// Example: a vertical slider from 0 to 32767 gives 3276, which rounds down to 3270.
		if (spacing > 10)
			spacing = (spacing / 10) * 10;  // round down to a multiple of 10
		if (spacing < 0)
			spacing *= -1;
		// A zero spacing would stop the label loop in reset from advancing.
		if (spacing == 0) // spacing must be non-zero
			spacing = 1;
		return (int) spacing;
	} // end of getMajorTickSpacing

	/**
	 * A list of change listeners to notify when the slider changes.
	 */
	List<ChangeListener> changeListeners = new LinkedList<ChangeListener>();

	/**
	 * Adds a change listener for the slider panel, so that a ChangeListener can be fired
	 * when the slider changes.
	 *
	 * @param listener the ChangeListener to add.
	 */
	public void addChangeListener(ChangeListener listener)
	{
		// Listeners get an event whose source is the JSlider. They are notified from
		// IntensitySliderChangeListener, not from this class.
		this.changeListeners.add(listener);
	} // end of addChangeListener

	/**
	 * Removes a change listener for the slider panel.
	 *
	 * @param listener the ChangeListener to remove.
	 */
	public void removeChangeListener(ChangeListener listener)
	{
		this.changeListeners.remove(listener);
	} // end of removeChangeListener

	/**
	 * Minimises or restores the intensity slider panel (removes/replaces its titled border and the labels on the slider ticks).
	 *
	 * @param value True if the panel is to be minimised, false if the panel is to be restored (maximised).
	 */
	public synchronized void setMinimised(boolean value)
	{
		if (value)
			this.setBorder(null);
		else
			this.setBorder(new TitledBorder(this.title));
		this.slider.setPaintLabels(!value);
		this.currentText.setVisible(!value);
		// Stored so that later calls to reset keep the labels hidden.
		this.minimised = value;
	} // end of setMinimised() method
} // end of IntensitySliderPanel
