package com.velsavia.apps.organise;

import com.velsavia.image.MostLikePlane;
import com.velsavia.util.GridBagConstrainer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class ReorientationPanel extends JPanel
{
	/**
	 * Both preference keys are stored under the node named by nodeName.
	 */
	private static final String DO_REORIENTATION_KEY = "doReorientation";
	private static final String SLICES_REVERSED_KEY = "slicesReversed";

	private final PlaneSelectionPanel newOrientationPanel = new PlaneSelectionPanel();
	final PlaneSelectionPanel currentOrientationPanel = new PlaneSelectionPanel();

	private final JCheckBox reorientCheckBox = new JCheckBox("Reorient image");
	private final JCheckBox manualCheckBox = new JCheckBox("Set manually");
	final JCheckBox slicesReversedCheckBox = new JCheckBox("Slices are reversed");

	private final String nodeName;

	/**
	 * Constructor
	 * @param parentComponent the parent frame.
	 * @param nodeName name of the node in the preferences tree for this object.
	 */
	public ReorientationPanel(JFrame parentComponent, final String nodeName)
	{
		this.nodeName = nodeName;
		this.setLayout(new GridBagLayout());
		this.setBorder(new TitledBorder("Image reorientation"));

		JPanel reslicePanel = new JPanel();
		reslicePanel.setLayout(new GridBagLayout());
		this.newOrientationPanel.setBorder(new TitledBorder("New orientation"));

		this.manualCheckBox.setToolTipText("Select to set the input image orientation manually");
		this.manualCheckBox.addActionListener(new ActionEnabler(this));

		// the current orientation panel
		JPanel currentPlanePanel = new JPanel();
		currentPlanePanel.setLayout(new GridBagLayout());
		currentPlanePanel.setBorder(new TitledBorder("Current orientation"));

		// Starts disabled, together with currentOrientationPanel below. The manual check box
		// starts unselected.
		this.slicesReversedCheckBox.setEnabled(false);
		this.slicesReversedCheckBox.setToolTipText("Select if the slices are in non-standard (reversed) order");

		// get slices reversed setting from the preferences
		Preferences prefs = Preferences.userRoot().node(nodeName);
		// Restores the last value saved by getSlicesReversed(). It defaults to false when nothing
		// is stored.
		this.slicesReversedCheckBox.setSelected(prefs.getBoolean(SLICES_REVERSED_KEY, false));

		this.currentOrientationPanel.setEnabled(false);
		GridBagConstrainer.constrain(currentPlanePanel,
										this.manualCheckBox, // component to be constrained
										0,                      // gridx
										0,                      // gridy
										1,                      // gridwidth
										1,                      // gridheight
										GridBagConstraints.NONE,          // fill (NONE, BOTH etc.)
										GridBagConstraints.NORTHWEST,        // anchor (N, NE, E, SE, S, SW, W, NW)
										0.0,                    // weightx
										0.0,                    // weighty
										0,                      // top inset
										0,                      // left inset
										0,                      // bottom inset
										0);                     // right inset
		GridBagConstrainer.constrain(currentPlanePanel,
										this.currentOrientationPanel, // component to be constrained
										0,                      // gridx
										1,                      // gridy
										1,                      // gridwidth
										1,                      // gridheight
										GridBagConstraints.HORIZONTAL,          // fill (NONE, BOTH etc.)
										GridBagConstraints.NORTHWEST,        // anchor (N, NE, E, SE, S, SW, W, NW)
										1.0,                    // weightx
										0.0,                    // weighty
										0,                      // top inset
										0,                      // left inset
										0,                      // bottom inset
										0);                     // right inset
		GridBagConstrainer.constrain(currentPlanePanel,
			this.slicesReversedCheckBox, // component to be constrained
										0,                      // gridx
										2,                      // gridy
										1,                      // gridwidth
										1,                      // gridheight
										GridBagConstraints.NONE,          // fill (NONE, BOTH etc.)
										GridBagConstraints.NORTHWEST,        // anchor (N, NE, E, SE, S, SW, W, NW)
										0.0,                    // weightx
										0.0,                    // weighty
										0,                      // top inset
										0,                      // left inset
										0,                      // bottom inset
										0);                     // right inset

		// layout of the resliced images panel
		GridBagConstrainer.constrain(reslicePanel,
										this.newOrientationPanel, // component to be constrained
										0,                      // gridx
										0,                      // gridy
										1,                      // gridwidth
										1,                      // gridheight
										GridBagConstraints.HORIZONTAL,          // fill (NONE, BOTH etc.)
										GridBagConstraints.NORTHWEST,        // anchor (N, NE, E, SE, S, SW, W, NW)
										1.0,                    // weightx
										0.0,                    // weighty
										0,                      // top inset
										0,                      // left inset
										0,                      // bottom inset
										0);                     // right inset
		GridBagConstrainer.constrain(reslicePanel,
										currentPlanePanel, // component to be constrained
										0,                      // gridx
										GridBagConstraints.RELATIVE,  // gridy
										1,                      // gridwidth
										1,                      // gridheight
										GridBagConstraints.HORIZONTAL,          // fill (NONE, BOTH etc.)
										GridBagConstraints.NORTHWEST,        // anchor (N, NE, E, SE, S, SW, W, NW)
										1.0,                    // weightx
										0.0,                    // weighty
										0,                      // top inset
										0,                      // left inset
										0,                      // bottom inset
										0);                     // right inset

		// layout of this ReorientationPanel
		this.reorientCheckBox.setToolTipText("Select to reorient the output image(s)");
		GridBagConstrainer.constrain(this,
										this.reorientCheckBox,         // component to be constrained
										0,                            // gridx
										0,                            // gridy
										1,                            // gridwidth
										1,                            // gridheight
										GridBagConstraints.HORIZONTAL,       // fill (NONE, BOTH etc.)
										GridBagConstraints.NORTHWEST,        // anchor (N, NE, E, SE, S, SW, W, NW)
										1.0,                          // weightx
										0.0,                          // weighty
										0,                            // top inset
										0,                            // left inset
										0,                            // bottom inset
										0);                           // right inset

		GridBagConstrainer.constrain(this,
										reslicePanel,         // component to be constrained
										0,                            // gridx
										GridBagConstraints.RELATIVE,  // gridy
										1,                            // gridwidth
										1,                            // gridheight
										GridBagConstraints.HORIZONTAL,       // fill (NONE, BOTH etc.)
										GridBagConstraints.NORTHWEST,        // anchor (N, NE, E, SE, S, SW, W, NW)
										1.0,                          // weightx
										0.0,                          // weighty
										0,                            // top inset
										0,                            // left inset
										0,                            // bottom inset
										0);                           // right inset

		// The listener must be attached before the doClick() below so that it receives the
		// restored state.
		this.reorientCheckBox.addActionListener(new PanelToggleListener(reslicePanel, parentComponent));

		// set the selection status from the preferences
		boolean boolValue = prefs.getBoolean(DO_REORIENTATION_KEY, false);
		// The box is set to the opposite of the saved value, then doClick() toggles it back to the
		// saved value and fires the action listeners. As a result, PanelToggleListener runs once
		// with the restored state. For example, a saved value of true gives false, then the click
		// makes it true and notifies the listener.
		this.reorientCheckBox.setSelected(!boolValue);
		this.reorientCheckBox.doClick();
	}


	/**
	 * Get the new orientation.
	 * @return The new orientation set by the user, or null if reorientation not
	 * selected in the panel.
	 */
	public MostLikePlane getInputOrientation()
	{
		// Null means no reorientation is wanted. Otherwise this returns the plane chosen in the
		// "New orientation" panel.
		if (this.reorientCheckBox.isSelected())
			return this.newOrientationPanel.getPlane();
		return null;
	}

	/**
	 * Get the orientation of the current image.
	 * @return The orientation set by the user, or null if manual reorientation was not selected.
	 */
	public MostLikePlane getManualOrientation()
	{
		// set the preferences
		Preferences prefs = Preferences.userRoot().node(this.nodeName);
		// Saves the reorient choice on every call, even when the result is null.
		prefs.putBoolean(DO_REORIENTATION_KEY, this.reorientCheckBox.isSelected());
		// A manual orientation is returned only when both reorient and manual are selected.
		if (this.reorientCheckBox.isSelected() && this.manualCheckBox.isSelected())
			return this.currentOrientationPanel.getPlane();
		return null;
	}

	/**
	 * Get the reverse slices setting.
	 * @return True if the slices are to be reversed, or null if manual reorientation was not selected.
	 */
	public Boolean getSlicesReversed()
	{
		if (this.reorientCheckBox.isSelected() && this.manualCheckBox.isSelected())
		{
			// set the preferences
			Preferences prefs = Preferences.userRoot().node(this.nodeName);
			// The reversed setting is saved only when it is actually used, that is, when both
			// reorient and manual are selected.
			prefs.putBoolean(SLICES_REVERSED_KEY, this.slicesReversedCheckBox.isSelected());

			// Autoboxed to Boolean. Callers must check for null before unboxing, because null
			// means the setting does not apply.
			return this.slicesReversedCheckBox.isSelected();
		}
		else
			return null;
	}


} // class ReorientationPanel
