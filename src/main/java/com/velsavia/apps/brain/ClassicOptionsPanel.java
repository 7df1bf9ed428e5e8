package com.velsavia.apps.brain;

import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MessageShower;
import com.velsavia.util.PreferencesSettable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.prefs.Preferences;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A panel for the options of the classic brain finder: the brain threshold fraction, which
 * controls the threshold between the brain and its surroundings, between 0 and 1.
 */
public class ClassicOptionsPanel extends JPanel implements PreferencesSettable
{
	/**
	 * The preferences key for the brain threshold fraction.
	 */
	private static final String THRESHOLD_FRACTION_KEY = "brainThresholdFraction";

	/**
	 * The default brain threshold fraction.
	 */
	public static final float DEFAULT_THRESHOLD_FRACTION = 0.5f;

	private final MessageShower messageShower;
	private final float defaultThresholdFraction;
	private final JLabel thresholdLabel = new JLabel("Brain threshold fraction:");
	private final JTextField thresholdField = new JTextField(6);

	/**
	 * Creates a panel with the default brain threshold fraction.
	 *
	 * @param messageShower for reporting errors.
	 * @param preferences   the preferences from which the saved setting is read.
	 */
	public ClassicOptionsPanel(final MessageShower messageShower, final Preferences preferences)
	{
		this(messageShower, preferences, DEFAULT_THRESHOLD_FRACTION);
	}

	/**
	 * Creates a panel.
	 *
	 * @param messageShower            for reporting errors.
	 * @param preferences              the preferences from which the saved setting is read.
	 * @param defaultThresholdFraction the default brain threshold fraction.
	 */
	public ClassicOptionsPanel(final MessageShower messageShower,
							   final Preferences preferences,
							   final float defaultThresholdFraction)
	{
		super();
		this.messageShower = messageShower;
		this.defaultThresholdFraction = defaultThresholdFraction;
		this.thresholdField.setText(Float.toString(preferences.getFloat(THRESHOLD_FRACTION_KEY, defaultThresholdFraction)));
		this.thresholdField.setToolTipText("<html>Set the brain threshold fraction, between 0 and 1.<br>" +
										   "Lower values include more of the darker tissue in the brain.");

		this.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(this, this.thresholdLabel,
									 0, 0, 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 2);
		GridBagConstrainer.constrain(this, this.thresholdField,
									 1, 0, 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);
	}

	/**
	 * Gets the brain threshold fraction.
	 *
	 * @return the fraction, greater than 0 and less than 1.
	 * @throws InvalidArgumentException if the value is not a number between 0 and 1.
	 */
	public float getThresholdFraction() throws InvalidArgumentException
	{
		final String text = this.thresholdField.getText().trim();
		final float fraction;
		try
		{
			fraction = Float.parseFloat(text);
		}
		catch (NumberFormatException e)
		{
			throw new InvalidArgumentException("invalid brain threshold fraction: " + text);
		}
		if (fraction <= 0.0f || fraction >= 1.0f)
			throw new InvalidArgumentException("the brain threshold fraction must be between 0 and 1");
		return fraction;
	}

	@Override
	public void setEnabled(final boolean enabled)
	{
		super.setEnabled(enabled);
		this.thresholdLabel.setEnabled(enabled);
		this.thresholdField.setEnabled(enabled);
	}

	@Override
	public void setDefaults()
	{
		this.thresholdField.setText(Float.toString(this.defaultThresholdFraction));
	}

	@Override
	public void savePreferences(final Preferences preferences) throws InvalidArgumentException
	{
		preferences.putFloat(THRESHOLD_FRACTION_KEY, this.getThresholdFraction());
	}

	@Override
	public void showError(final String message)
	{
		this.messageShower.showError(message);
	}
}
