package com.velsavia.apps.jim;

import com.velsavia.image.ColourMapping;
import com.velsavia.util.ComponentUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.UIScaling;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

/** A JPanel for the user to select a new Colour Mapping for one of the overlays. */
class SetDefaultOverlayColourMappingsDialog$ColourMappingSelectionPanel extends JPanel
{
	private final SetDefaultOverlayColourMappingsDialog dialog;
	final int index; // which overlay this panel is for (starting at zero)
	private final JLabel label;
	private final JButton selectButton = new JButton("Select new Colour Mapping");

	/**
	 * Sole constructor.
	 *
	 * @param dialog the dialog containing this panel.
	 * @param index which overlay this panel is for (starting at zero).
	 */
	SetDefaultOverlayColourMappingsDialog$ColourMappingSelectionPanel(final SetDefaultOverlayColourMappingsDialog dialog, final int index)
	{
		this.dialog = dialog;
		this.index = index;


		// A null mapping is shown as "Native colour scale" with no icon.
		final ColourMapping mapping = SetDefaultOverlayColourMappingsDialog.loadMapping(index);
		if (mapping == null)
			this.label = new JLabel("Native colour scale", null, SwingConstants.LEFT);
		else
			this.label = new JLabel(mapping.toString(), mapping, SwingConstants.LEFT);
		// User-facing overlay numbers start at one, so index 0 is shown as overlay 1.
		this.label.setToolTipText("The current Colour Mapping for overlay " + Integer.toString(index + 1));

		this.selectButton.setToolTipText("Click to set a new Colour Mapping for overlay " + Integer.toString(index + 1));
		this.selectButton.setMargin(ComponentUtils.SMALL_INSETS);
		// The listener writes the preference for this panel's index, so index must stay equal to
		// the row's overlay.
		this.selectButton.addActionListener(new SetDefaultOverlayColourMappingsDialog$SelectNewActionListener(dialog, this));

		this.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(this, this.label,        0, 0, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, UIScaling.scaleInt(10));
		GridBagConstrainer.constrain(this, this.selectButton, -1, 0, 1, 1, GridBagConstraints.NONE,       GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 0);

		// set a titled border
		this.setBorder(new TitledBorder("Default colour mapping for overlay " + Integer.toString(index + 1)));
	} // constructor

	/**
	 * Set the new Colour Mapping.
	 *
	 * @param mapping the Colour Mapping for this overlay (may be null).
	 */
	void setMapping(final ColourMapping mapping)
	{
		if (mapping != null)
		{
			this.label.setText(mapping.toString());
			this.label.setIcon(mapping);
		}
		else
		{
			this.label.setText("Native colour scale");
			this.label.setIcon(null);
		}
		// Repacks because the new label text can change the panel's width.
		this.dialog.pack(); // have to repack as text in label has been resized
	} // setMapping(ColourMapping)

	/**
	 * Get the Colour Mapping shown in this panel.
	 *
	 * @return the Colour Mapping, or null if none is shown.
	 */
	ColourMapping getMapping()
	{
		try
		{
			// The mapping is recovered from the label text. If getInstance rejects the text, null
			// is returned, the same value that setMapping shows as the native scale.
			return ColourMapping.getInstance(this.label.getText());
		}
		catch (InvalidArgumentException e)
		{
			return null;
		}
	} // getMapping

} // class ColourMappingSelectionPanel
