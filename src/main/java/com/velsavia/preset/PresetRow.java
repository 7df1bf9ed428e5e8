/*
 * Builds one bordered panel for a preset in the manager dialog: a label with the title and formula
 * that stretches to fill the left side, and a Delete button that keeps its size on the right.
 */
package com.velsavia.preset;

import com.velsavia.util.ComponentUtils;
import com.velsavia.util.GridBagConstrainer;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;

/**
 * A row showing a preset, with a button to delete it.
 */
class PresetRow extends JPanel
{
	final PresetManagerDialog dialog;

	PresetRow(final PresetManagerDialog dialog, final PresetManagerDialog owner, final Preset preset)
	{
		super();
		this.dialog = dialog;
		final JButton deleteButton = new JButton("Delete");
		deleteButton.setMargin(ComponentUtils.NULL_INSETS);
		deleteButton.setToolTipText("Delete this preset");
		this.setBorder(new LineBorder(Color.GRAY));

		// The listener calls removePreset on owner, which finds the first preset equal to this one
		// and removes the panel child at that same index, so rows must be added in list order.
		deleteButton.addActionListener(new DeletePresetListener(this, owner, preset));

		this.setLayout(new GridBagLayout());

		// For example, title "Gain" with formula "A+B" gives "Gain: I=A+B"; with no formula the
		// label is just "Gain".
		final String description = preset.getTitle() + (preset.getFormula() == null ? "" :
			": I=" + preset.getFormula());
		final JLabel l = new JLabel(description);
		GridBagConstrainer.constrain(this, l,
			0, 0,
			1, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
			1.0, 0.0,
			0, 5, 0, 10);
		GridBagConstrainer.constrain(this,
			deleteButton,
			1, 0,
			1, 1,
			GridBagConstraints.NONE, GridBagConstraints.EAST,
			0.0, 0.0,
			0, 0, 0, 0);
	} // constructor

} // class PresetRow
