package com.velsavia.apps.organise;

import com.velsavia.util.GridBagConstrainer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

/**
 * A panel in the {@link ToComplexFrame} to select the components that the two input images
 * represent: real and imaginary, or magnitude and phase.
 */
final class ComplexComponentPanel extends JPanel implements ActionListener
{
	/** The preferences key for the selected components. */
	private final static String componentsKey = "complexComponents";

	private final JRadioButton realImaginaryButton = new JRadioButton("Real and imaginary");

	private final JRadioButton magnitudePhaseButton = new JRadioButton("Magnitude and phase");

	/** The frame whose input borders follow the selection. */
	private final ToComplexFrame frame;

	/**
	 * Creates the panel, with the selection last saved in the preferences.
	 * @param frame the frame that holds this panel.
	 */
	ComplexComponentPanel(final ToComplexFrame frame)
	{
		this.frame = frame;
		this.setBorder(new TitledBorder("Input image components"));
		this.realImaginaryButton.setToolTipText("Select if the two input images are the real and imaginary components");
		this.magnitudePhaseButton.setToolTipText("Select if the two input images are the magnitude and phase");
		ButtonGroup group = new ButtonGroup();
		group.add(this.realImaginaryButton);
		group.add(this.magnitudePhaseButton);

		// An unknown stored name falls back to real and imaginary.
		Preferences prefs = Preferences.userRoot().node(ToComplexFrame.prefsNodePath);
		String stored = prefs.get(componentsKey, ComplexComponents.REAL_IMAGINARY.name());
		if (ComplexComponents.MAGNITUDE_PHASE.name().equals(stored))
			this.magnitudePhaseButton.setSelected(true);
		else
			this.realImaginaryButton.setSelected(true);
		this.realImaginaryButton.addActionListener(this);
		this.magnitudePhaseButton.addActionListener(this);

		this.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(this, this.realImaginaryButton,
									 0, 0, 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 5);
		GridBagConstrainer.constrain(this, this.magnitudePhaseButton,
									 1, 0, 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);
	}

	/**
	 * Gets the selected components.
	 * @return the components that the input images represent.
	 */
	ComplexComponents getSelectedComponents()
	{
		return this.magnitudePhaseButton.isSelected() ? ComplexComponents.MAGNITUDE_PHASE : ComplexComponents.REAL_IMAGINARY;
	}

	/**
	 * Saves the selected components in the preferences.
	 */
	void savePreference()
	{
		Preferences.userRoot().node(ToComplexFrame.prefsNodePath).put(componentsKey, this.getSelectedComponents().name());
	}

	/**
	 * A new selection retitles the input image borders of the frame.
	 */
	@Override
	public void actionPerformed(final ActionEvent e)
	{
		this.frame.updateInputBorders();
	}

} // class ComplexComponentPanel
