package com.velsavia.preset;

import com.velsavia.util.DoneButton;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * A Dialog to manage a List of Presets.
 */
class PresetManagerDialog<T extends Preset> extends JDialog
{
	/**
	 * The host for this dialog.
	 */
	private final PresetHost owner;

	/**
	 * A panel containing the rows for the Presets.
	 */
	private final JPanel rowsPanel = new JPanel();

	/**
	 * The Presets.
	 */
	private final List<T> presets = new LinkedList<T>();

	/**
	 * Constructor.
	 * @param owner the PresetHost.
	 * @param presets the List of presets (may be null if there are no presets to manage).
	 */
	PresetManagerDialog(final PresetHost owner, final List<T> presets)
	{
		// Modal: setVisible(true) blocks until the dialog closes, which managePresets relies on.
		super(owner.getJFrame(), "Manage Presets", true);
		this.owner = owner;

		final Container contentPane = this.getContentPane();
		contentPane.setLayout(new GridBagLayout());

		this.rowsPanel.setLayout(new GridBagLayout());
		if (presets != null)
		{
			// Works on a copy. Deletions change only this dialog's list, which is read back
			// through getPresets.
			this.presets.addAll(presets);
			for (int i = 0; i < this.presets.size(); i++)
			{
				final Preset preset = this.presets.get(i);
				// Row i is component i of rowsPanel, so list index and component index stay
				// aligned.
				final PresetRow row = new PresetRow(this, this, preset);
				GridBagConstrainer.constrain(this.rowsPanel,
					row,
					0, i,
					1, 1,
					GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
					1.0, 0.0,
					0, 0, 0, 0);
			}
		}

		// compose the buttons
		final JPanel buttonsPanel = new JPanel();
		buttonsPanel.setLayout(new GridBagLayout());
		final DoneButton doneButton = new DoneButton(this,
			"Done",
			"Finish with managing presets");
		GridBagConstrainer.constrain(buttonsPanel,
			new JPanel(),
			0, 0,
			1, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
			1.0, 0.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(buttonsPanel,
			doneButton,
			1, 0,
			1, 1,
			GridBagConstraints.NONE, GridBagConstraints.SOUTHEAST,
			0.0, 0.0,
			0, 0, 0, 2);

		// lay out the dialog
		GridBagConstrainer.constrain(contentPane,
			this.rowsPanel,
			0, 0,
			1, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
			1.0, 0.0,
			0, 0, 0, 0);
		// The filler takes all spare height, keeping rows at the top and buttons at the bottom.
		GridBagConstrainer.constrain(contentPane,
			new JPanel(),
			0, 1,
			1, 1,
			GridBagConstraints.BOTH, GridBagConstraints.CENTER,
			1.0, 1.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(contentPane,
			buttonsPanel,
			0, 2,
			1, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.SOUTH,
			1.0, 0.0,
			0, 0, 0, 0);
		this.pack();

		// move the dialog to the centre of the owner
		final Dimension ownerSize = owner.getJFrame().getSize();
		final Point ownerPosition = owner.getJFrame().getLocation();
		final Dimension size = this.getSize();
		// Centres on the owner: an 800-wide owner at x=100 with a 200-wide dialog gives x = 100 +
		// 300 = 400.
		this.setLocation((int)(ownerPosition.getX() + (ownerSize.width - size.width) / 2.0f),
			(int)(ownerPosition.getY() + (ownerSize.height - size.height) / 2.0f));

		FrameUtils.makeFullyVisible(this);
	} // constructor

	/**
	 * Removes a Preset from this manager.
	 * @param preset the Preset.
	 */
	void removePreset(final Preset preset)
	{
		if (this.presets != null)
		{
			for (int i = 0; i < this.presets.size(); i++)
			{
				if (this.presets.get(i).equals(preset))
				{
					// Component and list entry are removed at the same index to keep them aligned.
					// Only the first preset equal to the argument goes.
					this.rowsPanel.remove(i);
					this.presets.remove(i);
					this.pack();
					this.repaint();
					return;
				} // if
			} // for
		} // if
	} // removePreset()

	/**
	 * Gets the list of Presets being managed by this dialog.
	 * @return the List of Presets.
	 */
	List<T> getPresets()
	{
		return this.presets;
	}

} // class PresetManagerDialog
