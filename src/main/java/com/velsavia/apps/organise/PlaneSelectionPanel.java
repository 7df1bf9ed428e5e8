package com.velsavia.apps.organise;

import com.velsavia.image.MostLikePlane;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.SVG;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * This panel provides for selection of the most like plane.
 */
class PlaneSelectionPanel extends JPanel
{
	private static final int ICON_SIZE = 32;

	/**
	 * Axial starts selected. Within the button group, exactly one plane stays selected from
	 * construction on, unless the selection is cleared elsewhere.
	 */
	private final JRadioButton axialButton = new JRadioButton("Axial", true);
	private final JRadioButton coronalButton = new JRadioButton("Coronal");
	private final JRadioButton sagittalButton = new JRadioButton("Sagittal");

	/**
	 * Each plane has its own icon, loaded from an SVG resource next to this class and scaled to
	 * ICON_SIZE by ICON_SIZE pixels.
	 */
	private final JLabel axialIcon =
		new JLabel(SVG.getIcon(PlaneSelectionPanel.class, "svg/Axial.svg", ICON_SIZE, ICON_SIZE));
	private final JLabel coronalIcon =
		new JLabel(SVG.getIcon(PlaneSelectionPanel.class, "svg/Coronal.svg", ICON_SIZE, ICON_SIZE));
	private final JLabel sagittalIcon =
		new JLabel(SVG.getIcon(PlaneSelectionPanel.class, "svg/Sagittal.svg", ICON_SIZE, ICON_SIZE));


	/**
	 * Constructs a PlaneSelectionPanel.
	 */
	PlaneSelectionPanel()
	{
		this.axialButton.setToolTipText("Select axial orientation");
		this.coronalButton.setToolTipText("Select coronal orientation");
		this.sagittalButton.setToolTipText("Select sagittal orientation");

		// The group makes the three radio buttons mutually exclusive, so getPlane() sees at most
		// one selected.
		final ButtonGroup planeButtonGroup = new ButtonGroup();
		planeButtonGroup.add(this.axialButton);
		planeButtonGroup.add(this.coronalButton);
		planeButtonGroup.add(this.sagittalButton);

		this.setLayout(new GridBagLayout());
		// Everything goes on row 0. Each plane takes three cells in order: radio button, icon,
		// then an expanding filler. Every later component uses gridx RELATIVE, so the order of
		// these constrain calls is the left-to-right order on screen.
		GridBagConstrainer.constrain(this,
			this.axialButton, // component to be constrained
			0,                                   // gridx
			0,                                   // gridy
			1,                                   // gridwidth
			1,                                   // gridheight
			GridBagConstraints.NONE,             // fill (NONE, HORIZONTAL or BOTH)
			GridBagConstraints.CENTER,           // anchor (N, NE, E, SE, S, SW, W, NW)
			0.0,                                 // weightx
			0.0,                                 // weighty
			0,                                   // top inset
			2,                                   // left inset
			0,                                   // bottom inset
			2);                                  // right inset
		// The icon is anchored WEST so it sits directly beside its radio button rather than being
		// centred in its cell.
		GridBagConstrainer.constrain(this,
			this.axialIcon,                       // component to be constrained
			GridBagConstraints.RELATIVE,         // gridx
			0,                                   // gridy
			1,                                   // gridwidth
			1,                                   // gridheight
			GridBagConstraints.NONE,             // fill (NONE, HORIZONTAL or BOTH)
			GridBagConstraints.WEST,             // anchor (N, NE, E, SE, S, SW, W, NW)
			0.0,                                 // weightx
			0.0,                                 // weighty
			1,                                   // top inset
			1,                                   // left inset
			1,                                   // bottom inset
			1);                                  // right inset
		// This filler has weight 1.0 in both directions and absorbs all spare space. With three
		// equal fillers, any extra width is split evenly after each button and icon pair, keeping
		// the three groups spread across the panel.
		GridBagConstrainer.constrain(this,
			new JPanel(),                         // component to be constrained
			GridBagConstraints.RELATIVE,         // gridx
			0,                                   // gridy
			1,                                   // gridwidth
			1,                                   // gridheight
			GridBagConstraints.BOTH,             // fill (NONE, HORIZONTAL or BOTH)
			GridBagConstraints.CENTER,           // anchor (N, NE, E, SE, S, SW, W, NW)
			1.0,                                 // weightx
			1.0,                                 // weighty
			1,                                   // top inset
			1,                                   // left inset
			1,                                   // bottom inset
			1);                                  // right inset

		GridBagConstrainer.constrain(this,
			this.coronalButton,                    // component to be constrained
			GridBagConstraints.RELATIVE,         // gridx
			0,                                   // gridy
			1,                                   // gridwidth
			1,                                   // gridheight
			GridBagConstraints.NONE,             // fill (NONE, HORIZONTAL or BOTH)
			GridBagConstraints.CENTER,           // anchor (N, NE, E, SE, S, SW, W, NW)
			0.0,                                 // weightx
			0.0,                                 // weighty
			0,                                   // top inset
			2,                                   // left inset
			0,                                   // bottom inset
			2);                                  // right inset
		GridBagConstrainer.constrain(this,
			this.coronalIcon,                     // component to be constrained
			GridBagConstraints.RELATIVE,         // gridx
			0,                                   // gridy
			1,                                   // gridwidth
			1,                                   // gridheight
			GridBagConstraints.NONE,             // fill (NONE, HORIZONTAL or BOTH)
			GridBagConstraints.WEST,             // anchor (N, NE, E, SE, S, SW, W, NW)
			0.0,                                 // weightx
			0.0,                                 // weighty
			1,                                   // top inset
			1,                                   // left inset
			1,                                   // bottom inset
			1);                                  // right inset
		GridBagConstrainer.constrain(this,
			new JPanel(),                         // component to be constrained
			GridBagConstraints.RELATIVE,         // gridx
			0,                                   // gridy
			1,                                   // gridwidth
			1,                                   // gridheight
			GridBagConstraints.BOTH,             // fill (NONE, HORIZONTAL or BOTH)
			GridBagConstraints.CENTER,           // anchor (N, NE, E, SE, S, SW, W, NW)
			1.0,                                 // weightx
			1.0,                                 // weighty
			1,                                   // top inset
			1,                                   // left inset
			1,                                   // bottom inset
			1);                                  // right inset

		GridBagConstrainer.constrain(this,
			this.sagittalButton,                   // component to be constrained
			GridBagConstraints.RELATIVE,         // gridx
			0,                                   // gridy
			1,                                   // gridwidth
			1,                                   // gridheight
			GridBagConstraints.NONE,             // fill (NONE, HORIZONTAL or BOTH)
			GridBagConstraints.CENTER,           // anchor (N, NE, E, SE, S, SW, W, NW)
			0.0,                                 // weightx
			0.0,                                 // weighty
			0,                                   // top inset
			2,                                   // left inset
			0,                                   // bottom inset
			2);                                  // right inset
		GridBagConstrainer.constrain(this,
			this.sagittalIcon,                    // component to be constrained
			GridBagConstraints.RELATIVE,         // gridx
			0,                                   // gridy
			1,                                   // gridwidth
			1,                                   // gridheight
			GridBagConstraints.NONE,             // fill (NONE, HORIZONTAL or BOTH)
			GridBagConstraints.WEST,             // anchor (N, NE, E, SE, S, SW, W, NW)
			0.0,                                 // weightx
			0.0,                                 // weighty
			1,                                   // top inset
			1,                                   // left inset
			1,                                   // bottom inset
			1);                                  // right inset
		GridBagConstrainer.constrain(this,
			new JPanel(),                         // component to be constrained
			GridBagConstraints.RELATIVE,         // gridx
			0,                                   // gridy
			1,                                   // gridwidth
			1,                                   // gridheight
			GridBagConstraints.BOTH,             // fill (NONE, HORIZONTAL or BOTH)
			GridBagConstraints.CENTER,           // anchor (N, NE, E, SE, S, SW, W, NW)
			1.0,                                 // weightx
			1.0,                                 // weighty
			1,                                   // top inset
			1,                                   // left inset
			1,                                   // bottom inset
			1);                                  // right inset

	} // end of Constructor


	/**
	 * Enables or disables the buttons.
	 */
	@Override
	public void setEnabled(boolean state)
	{
		// Only the buttons and icons change state. super.setEnabled is not called, so isEnabled()
		// on this panel and the filler panels keep their previous values.
		this.axialButton.setEnabled(state);
		this.coronalButton.setEnabled(state);
		this.sagittalButton.setEnabled(state);

		this.axialIcon.setEnabled(state);
		this.coronalIcon.setEnabled(state);
		this.sagittalIcon.setEnabled(state);

	}

	/**
	 * Gets the most like plane.
	 *
	 * @return the Most Like plane, or MostLikePlane.UNKNOWN if no button is selected.
	 */
	MostLikePlane getPlane()
	{
		// The checks go in the order axial, coronal, sagittal. Because the group allows only one
		// selection, the order matters only if that rule is broken.
		if (this.axialButton.isSelected())
			return MostLikePlane.AXIAL;
		if (this.coronalButton.isSelected())
			return MostLikePlane.CORONAL;
		if (this.sagittalButton.isSelected())
			return MostLikePlane.SAGITTAL;
		// Reached only when no button is selected.
		return MostLikePlane.UNKNOWN;

	} // end of getPlane

} // end of  PlaneSelectionPanel class
