package com.velsavia.apps.perfusion;

import com.velsavia.util.GridBagConstrainer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.prefs.Preferences;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

/**
 * A panel for specifying the lag between the AIF and the tissue concentration.
 */
public class TissueLagPanel extends JPanel
{
	static final String TISSUE_LAG_KEY = "tissueLag";
	private static final int MAX_LAG = 20;
	public static final int DEFAULT_LAG = 0;

	private JLabel lagLabel      = new JLabel("Lag:");
	private JSpinner lagSpinner;
	private JLabel framesLabel   = new JLabel();
	private final SpinnerNumberModel spinnerModel;

	/**
	 * Instantiate a panel for selecting the lag.
	 *
	 * @param preferences     the preferences to read these parameters from.
	 * @param maxNSlopePoints the maximum lag, as a number of time points.
	 */
	public TissueLagPanel(final Preferences preferences,
						  final int maxNSlopePoints)
	{
		// The lag runs from 0 to maxNSlopePoints in steps of 1 and starts at 0 until the stored
		// value is applied.
		this.spinnerModel = new SpinnerNumberModel(0, 0, maxNSlopePoints, 1);
		this.lagSpinner = new JSpinner(this.spinnerModel);
		// The stored lag goes through setLag, so a value outside the spinner's range is clamped
		// rather than rejected.
		this.setLag(preferences.getInt(TISSUE_LAG_KEY, DEFAULT_LAG));
		// The override also sets the spinner's tool tip, so the spinner must already exist at this
		// point.
		this.setToolTipText("Set the number of time points that the tissue response lags the AIF");
		this.setBorder(new TitledBorder("Tissue lag"));
		this.setLayout(new GridBagLayout());
		// The listener is added after the initial setLag, so the label is filled by the explicit
		// call that follows.
		this.lagSpinner.addChangeListener(new TissueLagChangeListener(this));
		this.updateFramesLabel();
		GridBagConstrainer.constrain(this,
									 this.lagLabel,
									 0, 0,
									 1, 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 2);
		GridBagConstrainer.constrain(this,
									 this.lagSpinner,
									 1, 0,
									 1, 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.EAST,
									 0.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(this,
									 this.framesLabel,
									 2, 0,
									 1, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.CENTER,
									 1.0, 0.0,
									 0, 5, 0, 0);
	} // constructor

	/**
	 * Enable or disable the panel.
	 *
	 * @param enabled true if the panel is to be enabled, false if it is to be disabled.
	 */
	@Override
	public void setEnabled(final boolean enabled)
	{
		super.setEnabled(enabled);
		// Disabling a JPanel does not disable its children, so each child is set here.
		this.lagLabel.setEnabled(enabled);
		this.lagSpinner.setEnabled(enabled);
		this.framesLabel.setEnabled(enabled);
	} // setEnabled()

	/**
	 * Set the tool-tip text for this panel and its spinner.
	 *
	 * @param text the tool tip text to set.
	 */
	@Override
	public void setToolTipText(final String text)
	{
		super.setToolTipText(text);
		this.lagSpinner.setToolTipText(text);
	} // setToolTipText()

	/**
	 * Update the label describing the currently selected lag.
	 */
	final void updateFramesLabel()
	{
		int lag = this.getLag();
		// The text uses the singular "frame" only for a lag of exactly 1.
		if (lag == 0)
			this.framesLabel.setText("frames [measured AIF coincides with input to tissue]");
		else if (lag == 1)
			this.framesLabel.setText("frame [input to tissue lags AIF by " + String.valueOf(lag) + " frame]");
		else
			this.framesLabel.setText("frames [input to tissue lags AIF by " + String.valueOf(lag) + " frames]");
	}

	/**
	 * Get the selected lag between AIF and tissue response.
	 *
	 * @return the selected lag, as number of time points.
	 */
	public int getLag()
	{
		// The cast holds because the model was built with int values and setLag only stores
		// Integers.
		return ((Integer)this.lagSpinner.getValue()).intValue();
	} // getLag()

	/**
	 * Set the selected lag between AIF and tissue response.
	 *
	 * @param nLag the selected number of lag points.
	 */
	public void setLag(Integer nLag)
	{
		if (nLag != null)
		{
			// Values are clamped into the spinner's range. With a maximum of 10, setLag(15) shows
			// 10 and setLag(-3) shows 0. A null leaves the current value unchanged.
			if (nLag < 0)
				nLag = 0; // correct number
			if (nLag.intValue() > ((Integer)this.spinnerModel.getMaximum()).intValue())
				nLag = (Integer)this.spinnerModel.getMaximum(); // correct number
			this.lagSpinner.setValue(nLag);
		}
	} // setLag()

	/**
	 * Reset the lag to the default.
	 */
	public void resetLag()
	{
		this.setLag(DEFAULT_LAG);
	} // resetLag()

	/**
	 * Save relevant preferences set by the user.
	 *
	 * @param preferences the relevant Preferences object.
	 */
	public void savePreferences(final Preferences preferences)
	{
		// On the next start, the stored lag is clamped again if that panel has a smaller maximum.
		preferences.putInt(TISSUE_LAG_KEY, this.getLag());
	} // savePreferences()

} // TissueLagPanel
