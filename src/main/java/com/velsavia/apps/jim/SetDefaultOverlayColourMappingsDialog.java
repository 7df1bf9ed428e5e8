package com.velsavia.apps.jim;

import com.velsavia.image.ColourMapping;
import com.velsavia.util.DoneButton;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.UIScaling;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.prefs.Preferences;

import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * A dialog to set default Colour Mappings for the overlays.
 */
class SetDefaultOverlayColourMappingsDialog extends JDialog
{
	private static final String PREF_KEY_PREFIX = "overlayColourMapping";
	/**
	 * One panel per overlay fills rows 0 to 2. The spacer at row 3 and the buttons at row 4 are
	 * hard-coded, so they must move if this count changes.
	 */
	static final int PANEL_COUNT = 3;

	/**
	 * Construct a <code>SetDefaultOverlayColourMappingsDialog</code> object.
	 *
	 * @param parent the parent dialog that will be covered by this dialog.
	 */
	SetDefaultOverlayColourMappingsDialog(final JDialog parent)
	{
		// Modal, so the parent dialog is blocked until Done is pressed.
		super(parent, true);
		final Container contentPane = this.getContentPane();
		contentPane.setLayout(new GridBagLayout());
		final DoneButton doneButton = new DoneButton(this, "Done", "Finish with default overlay colour mappings");
		final JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(buttonPanel, new JPanel(), 0, 0, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(buttonPanel, doneButton,  -1, 0, 1, 1, GridBagConstraints.NONE,       GridBagConstraints.WEST, 0.0, 0.0, 0, 0, UIScaling.scaleInt(2), UIScaling.scaleInt(2));

		for (int i = 0; i < this.PANEL_COUNT; i++)
			GridBagConstrainer.constrain(contentPane, new SetDefaultOverlayColourMappingsDialog$ColourMappingSelectionPanel(this, i), 0, i, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(contentPane, new JPanel(),         0, 3, 1, 1, GridBagConstraints.BOTH,       GridBagConstraints.WEST, 1.0, 1.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(contentPane, buttonPanel,          0, 4, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
		this.pack();
	} // constructor

	/**
	 * Load a Colour Mapping preference.
	 *
	 * @param index the index (starting at zero) of the preference.
	 * @return the loaded Colour Mapping, or null if the Colour Mapping isn't set.
	 */
	static ColourMapping loadMapping(final int index)
	{
		ColourMapping mapping = null;
		try
		{
			// The key is the prefix plus the index, for example overlayColourMapping0.
			// SelectNewActionListener writes the same node and key spelled out in full, so the two
			// must stay in step.
			mapping = ColourMapping.getKnownInstance(Preferences.userRoot().node("/com/velsavia/apps/jim").get(PREF_KEY_PREFIX + Integer.toString(index), ""));
		}
		catch (InvalidArgumentException e)
		{
			// do nothing
		}

		// Null when the stored name is rejected, which the panels show as the native colour scale.
		return mapping;
	} // loadMapping()

} // class SetDefaultOverlayColourMappingsDialog
