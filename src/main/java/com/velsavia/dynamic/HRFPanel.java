package com.velsavia.dynamic;

import com.velsavia.graph.LineSeries;
import com.velsavia.graph.PlotPanel;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.PixelDataType;
import com.velsavia.math.Gamma;
import com.velsavia.util.ComponentUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.UIScaling;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A panel which allows the user to specify parameters describing the haemodynamic response function (HRF).
 * <p>
 * The HRF is modelled as the difference between two gamma distribution functions.
 */
class HRFPanel extends JPanel
	{
	/**
	 * The name of the parameter in the preferences determining whether the user will use an HRF.
	 */
	private static final String USE_HRF_PREFERENCE_NAME = "useHRF";
	
	/**
	 * The default value of the parameter determining whether the user will use a HRF.
	 * True means use a HRF.
	 */
	private static final boolean DEFAULT_USE_HRF = false;
	
	/**
	 * Width of small images of the HRF design.
	 */
	private static final int DESIGN_WIDTH = 128;
	
	/**
	 * Height of small images of the HRF design.
	 */
	private static final int DESIGN_HEIGHT = 48;
	
	/**
	 * The frame which holds the panel.
	 */
	final AbstractDynamicFrame parentFrame;
	
	/**
	 * The checkbox to select if the HRF is to be used.
	 */
	final JCheckBox useHRFCheckBox = new JCheckBox("Use HRF");
	
	/**
	 * The panel holding a plot view of the HRF.
	 */
	private final PlotPanel hrfGraphPanel = new PlotPanel(UIScaling.scaleInt(DESIGN_WIDTH), UIScaling.scaleInt(DESIGN_HEIGHT), false);
	
	/**
	 * The button used to edit the HRF parameters.
	 */
	final JButton editButton = new JButton("Edit HRF Params");

	/**
	 * The name in the Java Preferences space where the preferences for this panel are stored.
	 */
	final String preferencesNodeName;
	
	/**
	 * The HRF parameters.
	 */
	HRFParams hrfParams = HRFParams.DEFAULT;

	/**
	 * A list of action listeners linked to this panel.
	 */
	final List<ActionListener> actionListeners = new LinkedList<ActionListener>();
	
	/**
	 * A list of change listeners linked to this panel.
	 */
	final List<ChangeListener> changeListeners = new LinkedList<ChangeListener>();
	

	/**
	 * Create the panel.
	 * @param parentFrame the frame that this panel will be added to.
 	 * @param preferencesNodeName the name in the Java Preferences space that the HRF parameters will be stored in.
	 */
	HRFPanel(final AbstractDynamicFrame parentFrame,
			 final String preferencesNodeName)
		{
		this.parentFrame = parentFrame;
		this.preferencesNodeName = preferencesNodeName;

		// The tick state is restored from the node this panel was built with.
		final Preferences preferences = Preferences.userRoot().node(preferencesNodeName);
		
		this.useHRFCheckBox.setSelected(preferences.getBoolean(USE_HRF_PREFERENCE_NAME, DEFAULT_USE_HRF));
		this.useHRFCheckBox.setToolTipText("Select if you want to specify a haemodynamic response function");
		this.useHRFCheckBox.addActionListener(new ActionListener()
			{
			@Override
			public void actionPerformed(final ActionEvent e)
				{
				final boolean useHRF = HRFPanel.this.useHRFCheckBox.isSelected();
				HRFPanel.this.editButton.setEnabled(useHRF);
				// Each toggle is stored at once, so a panel later built on the same node starts in
				// the same state.
				Preferences.userRoot().node(preferencesNodeName).putBoolean(USE_HRF_PREFERENCE_NAME, useHRF);
				// call action
				for (final ActionListener actionListener: HRFPanel.this.actionListeners)
					actionListener.actionPerformed(e);
				// create change event and call listeners
				final ChangeEvent changeEvent = new ChangeEvent(HRFPanel.this.useHRFCheckBox);
				// Listeners run after the edit button and the preference are updated, so they see
				// the final state. The change event's source is the checkbox, not the panel.
				for (final ChangeListener changeListener: HRFPanel.this.changeListeners)
					changeListener.stateChanged(changeEvent);
				}
			});
		
		// The edit button is enabled only while the HRF is ticked, and the checkbox listener keeps
		// it in step.
		this.editButton.setEnabled(this.useHRFCheckBox.isSelected());
		this.editButton.setToolTipText("Click to edit the parameters for the haemodynamic response function specification");
	    this.editButton.setMargin(ComponentUtils.NULL_INSETS);
		this.editButton.addActionListener(new ActionListener()
			{
			@Override
			public void actionPerformed(final ActionEvent ae)
				{
				// set up dialog
				final HRFPanel$HRFEditDialog hrfDialog = new HRFPanel$HRFEditDialog(HRFPanel.this);
				// A new dialog is built on every click and packed before it is shown, so it is
				// sized to its contents.
				hrfDialog.pack();
				hrfDialog.setVisible(true);
				}
			});

		setLayout(new GridBagLayout()); 
		// All three components share row 0. Only the plot has nonzero weights, so it takes any
		// spare space; the edit button has a 5-pixel right inset.
		GridBagConstrainer.constrain(this, this.useHRFCheckBox,
                                     GridBagConstraints.RELATIVE, 0, 1, 1,
                                     0, GridBagConstraints.WEST,
                                     0.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(this, this.hrfGraphPanel,
                 					 GridBagConstraints.RELATIVE, 0, 1, 1,
                                     GridBagConstraints.BOTH, GridBagConstraints.WEST,
                                     1.0, 1.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(this, this.editButton,
                 					 GridBagConstraints.RELATIVE, 0, 1, 1,
                                     0, GridBagConstraints.WEST,
                                     0.0, 0.0,
									 0, 0, 0, 5);
		
		// Draw once so the graph shows the starting parameters as soon as the panel appears.
		plot();
		}
	
	/**
	 * Adds an action listener to this panel.
	 * @param actionListener the action listener to add.
	 */
	public void addActionListener(final ActionListener actionListener)
		{
		this.actionListeners.add(actionListener);
		}
	
	/**
	 * Adds a change listener linked to this panel.
	 * @param changeListener the change listener to add.
	 */
	public void addChangeListener(final ChangeListener changeListener)
		{
		this.changeListeners.add(changeListener);
		}
	

	/**
	 * Sets the HRF parameters being used in this panel.
	 * @param parameters the HRF parameters that will be used to calculate the HRF.
	 * 				If null, the HRF cannot be used.
	 */
	void setHRFParams(final HRFParams parameters)
		{
		// A null only unticks the checkbox. The previous parameters and the graph are kept, and
		// ticking the box again brings them back into use.
		if (parameters == null)
			{
			this.useHRFCheckBox.setSelected(false);
 			}
		else
			{
			this.useHRFCheckBox.setSelected(true);
			this.hrfParams = parameters;
			plot();
			}
		final boolean useHRF = this.useHRFCheckBox.isSelected();
		this.editButton.setEnabled(useHRF);
		Preferences.userRoot().node(this.preferencesNodeName).putBoolean(USE_HRF_PREFERENCE_NAME, useHRF);
		// call action listeners
		for (final ActionListener actionListener: this.actionListeners)
			actionListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "HRFParamsChanged"));
		}
	
	/**
	 * Gets the HRF parameters being used in this panel.
	 * @return the HRF parameters being used in this panel, or null if the HRF is to be ignored.
	 */
	HRFParams getHRFParams()
		{
		// Unticked means null is returned, even though hrfParams still holds values.
		if (this.useHRFCheckBox.isSelected())
			return this.hrfParams;
		else
			return (HRFParams)null;
		}
	
	/**
	 * Sets the HRF defaults.
	 */
	void setDefaults()
		{
		// Resets the parameters only; the tick state is left as it is.
		this.hrfParams = HRFParams.DEFAULT;
		plot();
		// call action listeners
		for (final ActionListener actionListener: this.actionListeners)
			actionListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "HRFParamsChanged"));
		}
	
	
	/**
	 * (Re)plots the HRF in the graph panel.
	 */
	void plot()
		{
		// Only a null hrfParams clears the graph.
		if (this.hrfParams != null)
			try
				{
				// The interval is one hundredth of the kernel length, giving about 100 samples;
				// e.g. a kernel of 30 gives an interval of 0.3.
				final float timeBetweenImages = (float)this.hrfParams.kernelLength / 100.0f;
				final float[] hrf = HRFPanel.getHRF(this.hrfParams, timeBetweenImages);
				
				// The x axis runs from 0 to kernelLength, whatever the number of samples.
				final LineSeries lineSeries = new LineSeries(0.0,
															 this.hrfParams.kernelLength,
															 hrf,
															 LocaleIndependentFormats.SIX_DP_FORMAT,
                             								 LocaleIndependentFormats.SIX_DP_FORMAT);
				
				this.hrfGraphPanel.replaceSeries(lineSeries, PixelDataType.FLOAT, (ComplexMode)null);
				}
			catch (final InvalidArgumentException e)
				{
				// getHRF rejects the interval only when it is not positive, which here means
				// kernelLength is not positive.
				throw new InternalError("invalid HRF kernel length: "+this.hrfParams.kernelLength);
				}
		else
			this.hrfGraphPanel.clearSeries();
		this.hrfGraphPanel.repaint();
		}
	
	/**
	 * Makes an array of HRF values that this panel represents.
	 * @param hrfParams the HRF parameters. May be null, in which case <code>null</code> is returned.
	 * @param imageTimeInterval the time between images.
	 * @return an array of HRF values for each image, computed from the given image time interval,
	 *	assuming the zero point of the HRF is the zero point of the image series.
	 *  This will be null if hrfParams is null.
	 *  If the values do not sum to zero, the array is normalized so that they sum to unity.
	 * @throws InvalidArgumentException if the time between images is not positive so that
	 *  the HRF cannot be calculated.
	 */
	public static float[] getHRF(final HRFParams hrfParams,
								 final float imageTimeInterval)
		throws InvalidArgumentException
		{
		// A null hrfParams gives a null result with no further checks.
		float[] retVal = (float[])null;
		
		if (hrfParams != null)
			{
			if (imageTimeInterval <= 0.0f)
				throw new InvalidArgumentException("invalid time between images ("+
												   imageTimeInterval+
												   "): must be positive in order to compute the haemodynamic reponse function");
			
			// Number of samples is round(kernelLength / interval); e.g. kernelLength 30 and
			// interval 2 give 15. A negative result makes the array allocation throw
			// NegativeArraySizeException.
			retVal = new float[(int)Math.round(hrfParams.kernelLength / imageTimeInterval)];
			for (int i = 0; i < retVal.length; i++)
				{
				// Time is measured from the onset, so samples before it are zero.
				final double x = (i * imageTimeInterval) - hrfParams.onset;
				if (x < 0.0)
					retVal[i] = 0.0f;
				else
					{
					// difference of two gamma distributions
					retVal[i] = (float)Gamma.gammaDensity(hrfParams.responseDelay * hrfParams.responseDispersion,	
					    								  hrfParams.responseDispersion,
					    								  x);
					// The undershoot term is divided by responseUndershootRatio, e.g. a ratio of 6
					// scales it to one sixth. Both gamma calls pass delay times dispersion as
					// their first argument, e.g. delay 6 and dispersion 1 give 6.
					retVal[i] -= (float)Gamma.gammaDensity(hrfParams.undershootDelay * hrfParams.undershootDispersion,
						    							   hrfParams.undershootDispersion,
						    							   x) / hrfParams.responseUndershootRatio;
					}
				}
			// normalize so the values sum to unity
			double sum = 0.0;
			for (final float value: retVal)
				sum += (double)value;

			// A zero sum, e.g. when every sample falls before the onset, leaves the values as they
			// are. A negative sum flips the sign of every value.
			if (sum != 0.0)
				{
				for (int i = 0; i < retVal.length; i++)
					retVal[i] = retVal[i] / (float)sum;
				}
			}
			
		return retVal;
		}
	
}
