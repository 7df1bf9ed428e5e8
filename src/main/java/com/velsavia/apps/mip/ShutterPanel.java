package com.velsavia.apps.mip;

import com.velsavia.util.ComponentUtils;
import com.velsavia.util.GridBagConstrainer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

/**
 * A class to provide an options panel for Shutters.  It doesn't contain
 * any options itself, but includes radio buttons which the user can
 * use to select which Shutter to use.  The selected Shutter (if any)
 * is accessed via the getShutter() method.
 */
class ShutterPanel extends JPanel {

	/** Radio button for selecting no shutter. */
	private final JRadioButton noneButton = new JRadioButton(ShutterType.NONE.label);

	/** Radio button for selecting a rectangle shutter. */
	private final JRadioButton rectangularButton = new JRadioButton(ShutterType.RECTANGULAR.label);

	/** Radio button for selecting an elliptical shutter. */
	private final JRadioButton ellipticalButton = new JRadioButton(ShutterType.ELLIPTICAL.label);

	/** Owner of this object. */
	private final SelectablePanel owner;

	/** Rectangle shutter to use. */
	private final RectangleShutter rectangularShutter = new RectangleShutter();

	/** Elliptical shutter to use. */
	private final EllipticalShutter ellipticalShutter = new EllipticalShutter();

	/** Constructor.
	 * @param parent the parent MIP Panel
	 */
	ShutterPanel(SelectablePanel parent) {
		this.setBorder(new TitledBorder("Shutter"));
		this.owner = parent;

		// group the radio buttons
		ButtonGroup buttonGroup = new ButtonGroup();
		// The group allows at most one selected button. Because None is preselected and the user
		// cannot deselect, exactly one is always selected.
		buttonGroup.add(this.noneButton);
		buttonGroup.add(this.rectangularButton);
		buttonGroup.add(this.ellipticalButton);
		// set all margins to zero
		this.noneButton.setMargin(ComponentUtils.NULL_INSETS);
		this.rectangularButton.setMargin(ComponentUtils.NULL_INSETS);
		this.ellipticalButton.setMargin(ComponentUtils.NULL_INSETS);

		// make the none button selected by default
		this.noneButton.setSelected(true);

		// One listener serves all three buttons. It reads the whole group rather than the event
		// source, so any click passes the current selection to the owner.
		ShutterActionListener actionListener = new ShutterActionListener(this, parent);
		this.noneButton.addActionListener(actionListener);
		this.rectangularButton.addActionListener(actionListener);
		this.ellipticalButton.addActionListener(actionListener);

		// Lay out the panel
		this.setLayout(new GridBagLayout());

		// RELATIVE rows stack the three buttons vertically in column 0.
		GridBagConstrainer.constrain(this,
						this.noneButton,
						0, GridBagConstraints.RELATIVE,
						1, 1,
						GridBagConstraints.NONE,
						GridBagConstraints.NORTHWEST,
						0.0, 0.0,
						0, 0, 0, 0); // insets

		GridBagConstrainer.constrain(this,
						this.rectangularButton,
						0, GridBagConstraints.RELATIVE,
						1, 1,
						GridBagConstraints.NONE,
						GridBagConstraints.NORTHWEST,
						0.0, 0.0,
						0, 0, 0, 0); // insets

		GridBagConstrainer.constrain(this,
						this.ellipticalButton,
						0, GridBagConstraints.RELATIVE,
						1, 1,
						GridBagConstraints.NONE,
						GridBagConstraints.NORTHWEST,
						0.0, 0.0,
						0, 0, 0, 0); // insets

		// This filler in column 1 spans the three button rows and takes all horizontal weight,
		// which keeps the buttons pinned to the left.
		GridBagConstrainer.constrain(this,
						new JPanel(), // empty panel
						1, 0,
						1, 3,
						GridBagConstraints.HORIZONTAL,
						GridBagConstraints.NORTHWEST,
						1.0, 0.0,
						0, 0, 0, 0); // insets
	}

	/**
	 * Gets a Shutter, respecting the state of the button group.
	 *
	 * @return a Shutter, or null if the none button has been selected.
	 */
	Shutter getShutter() {
		// Each call returns the same instance for a given type, so the owner always receives one
		// of the two fields above. The final branch is unreachable while one button is always
		// selected.
		if (this.noneButton.isSelected())
			return null;
		else if (this.rectangularButton.isSelected())
			return this.rectangularShutter;
		else if (this.ellipticalButton.isSelected())
			return this.ellipticalShutter;
		else
			throw new InternalError("unknown shutter type");
	}

	/**
	 * Selects the current shutter type, and sets the shutter in the owner.
	 *
	 * @param shutterType the required type of shutter.
	 */
	void setShutterType(ShutterType shutterType) {
		// A null shutterType throws NullPointerException here.
		switch (shutterType) {
			case NONE:
				this.noneButton.setSelected(true);
				break;
			case RECTANGULAR:
				this.rectangularButton.setSelected(true);
				break;
			case ELLIPTICAL:
				this.ellipticalButton.setSelected(true);
				break;
			default:
				// do nothing
		}
		// setSelected fires no ActionEvent, so the listener is not called and the owner must be
		// updated explicitly.
		this.owner.setShutter(getShutter());
	}

	/**
	 * Shows the particle measurements of the owning panel, as this panel's tool tip.
	 *
	 * @param results the measurements, or null to show none.
	 */
	void setResults(final ParticleParams results)
	{
		this.setToolTipText(results == null ? null
			: "<html>" + results.toString().replace("\n", "<br>") + "</html>");
	}

} // end of class ShutterPanel()
