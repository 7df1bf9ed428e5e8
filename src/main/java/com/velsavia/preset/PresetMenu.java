package com.velsavia.preset;

import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MessageShower;

import java.awt.event.KeyEvent;
import java.util.List;
import java.util.prefs.BackingStoreException;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/**
 * A Menu for Presets defined by the user. Has methods
 * to add and remove new Preset menu items.
 * The user Presets are saved to preferences storage when they change.
 */
public class PresetMenu<PresetType extends Preset> extends JMenu
{
	/**
	 * Also the save item's action command, since a JMenuItem's action command defaults to its
	 * text. insertPresetItem finds the item by it.
	 */
	final private static String SAVE_LABEL = "Save as Preset ...";
	final private static String MANAGE_LABEL = "Manage Presets ...";

	/**
	 * The host application for this PresetMenu.
	 */
	final PresetHost<PresetType> host;

	/**
	 * The List of user Presets for the Presets Menu.
	 */
	private final List<PresetType> presets;

	/**
	 * Constructor.
	 * @param host the application to which this menu is attached.
	 * @param systemPresets a List of (read-only) system presets to insert in the menu.
	 * @param userPresets the initial List of user presets.
	 */
	public PresetMenu(final PresetHost<PresetType> host,
					  final List<PresetType> systemPresets,
					  final List<PresetType> userPresets)
	{
		super("Presets");
		this.host = host;
		this.setToolTipText("Select a preset function");
		this.setMnemonic(KeyEvent.VK_P);

		if (systemPresets != null)
		{
			for (PresetType preset : systemPresets)
				this.addPresetItem(preset);
		}

		// Menu order: system presets, this separator, user presets, then the save and manage
		// items.
		this.addSeparator();

		final JMenuItem savePresetItem = new JMenuItem(SAVE_LABEL);
		savePresetItem.setToolTipText("Save this setup as a preset");
		savePresetItem.addActionListener(new SavePresetListener(this));
		this.add(savePresetItem);

		final JMenuItem managePresetsItem = new JMenuItem(MANAGE_LABEL);
		managePresetsItem.setToolTipText("Manage the user-defined presets");
		managePresetsItem.addActionListener(new ManagePresetsListener(this));
		this.add(managePresetsItem);

		// Held by reference: saving and managing change the caller's list.
		this.presets = userPresets;
		// Each preset is placed just before the save item, so user presets keep their list order.
		for (PresetType preset : this.presets)
			this.insertPresetItem(preset);
	} // constructor

	/**
	 * Asks the user for a title for this preset and saves it in the menu.
	 * The preset is also saved persistently.
	 * The preset must be defined, as parsed by the host, before this method is called.
	 * @param preset the Preset to save.
	 */
	final void savePreset(final PresetType preset)
	{
		// get a title
		final String title = JOptionPane.showInputDialog(host.getJFrame(),
														 "Enter a title for this preset: ", "");

		// check validity of title
		if (title == null)
		{
			// A null title means the user cancelled.
			if (host instanceof MessageShower)
				((MessageShower) host).showStatus("preset not saved");
			return; // user chose cancel button
		}
		if (title.trim().isEmpty())
		{
			if (host instanceof MessageShower)
				((MessageShower) host).showStatus("preset not saved");
			JOptionPane.showMessageDialog(this,
										  "Error: invalid empty title.",
										  "No title",
										  JOptionPane.ERROR_MESSAGE);
			return;
		}
		// The duplicate check is exact and untrimmed, so " A" and "A" count as different titles.
		for (final Preset p : this.presets)
		{
			if (p.getTitle().equals(title))
			{
				if (host instanceof MessageShower)
					((MessageShower) host).showStatus("preset not saved");
				JOptionPane.showMessageDialog(this,
					"Error: this preset title is already in use.",
					"Title in Use",
					JOptionPane.ERROR_MESSAGE);
				return;
			}
		}

		// title is OK
		try
		{
			// The preset joins the list only once its title is accepted.
			preset.setTitle(title);
		}
		catch (final InvalidArgumentException e)
		{
			JOptionPane.showMessageDialog(this,
				"Error: " + e.getMessage(),
				"Invalid Iitle",
				JOptionPane.ERROR_MESSAGE);
			if (host instanceof MessageShower)
			{
				((MessageShower) host).showStatus("preset not saved");
			}
			return;
		}

		// save the preset
		this.presets.add(preset);
		this.insertPresetItem(preset);

		try
		{
			// The whole list is rewritten, not just the new preset.
			Preset.savePresets(this.presets, this.host.getPresetsNodeName());
			if (host instanceof MessageShower)
				((MessageShower) host).showStatus("presets updated");
		}
		catch (final BackingStoreException e)
		{
			if (host instanceof MessageShower)
			{
				final MessageShower messageShower = (MessageShower) host;
				messageShower.showStatus("preset not saved");
				messageShower.showError("problem saving preset: " + e.getMessage());
			}
			else
				System.err.println(this.getClass().getName() + ": can't save presets: " + e.getMessage() + ".");
		}
	} // savePreset()

	/**
	 * Manage the user-defined presets.
	 */
	final void managePresets()
	{
		if (this.presets.size() == 0)
		{
			if (host instanceof MessageShower)
				((MessageShower) host).showStatus("no user presets");
			JOptionPane.showMessageDialog(this,
				"Error: no user-defined presets to manage.",
				"No user presets!",
				JOptionPane.ERROR_MESSAGE);
			return;
		}

		// do the management
		PresetManagerDialog d = new PresetManagerDialog<>(this.host, this.presets);
		d.setVisible(true);

		// remove presets from host
		List<PresetType> keepers = d.getPresets();
		// Menu items are matched by title, so they must be removed before the list is cleared and
		// refilled from the dialog's copy.
		for (PresetType preset : this.presets)
			this.removePresetItem(preset);
		this.presets.clear();

		// add the keepers back to host
		this.presets.addAll(keepers);
		for (PresetType preset : this.presets)
			this.insertPresetItem(preset);

		try
		{
			Preset.savePresets(this.presets, this.host.getPresetsNodeName());
			if (host instanceof MessageShower)
				((MessageShower) host).showStatus("presets updated");
		}
		catch (final BackingStoreException e)
		{
			if (host instanceof MessageShower)
				((MessageShower) host).showStatus("presets not updated");
			JOptionPane.showMessageDialog(this,
				"Error: could not update presets: " + e.getMessage(),
				"Error!",
				JOptionPane.ERROR_MESSAGE);
		}
	} // managePresets()

	/**
	 * Adds a simple Preset menu item to the menu.
	 */
	private void addPresetItem(final PresetType preset)
	{
		// A null entry in the system list becomes a separator.
		if (preset == null)
			this.addSeparator();
		else
		{
			final String title = preset.getTitle();
			final JMenuItem presetItem = new JMenuItem(title);
			presetItem.addActionListener(new PresetSelectListener(this, preset));

			presetItem.setToolTipText("<html>Select to set up for <b>" + preset.getTitle());

			this.add(presetItem);
		}
	} // addPresetItem()

	/**
	 * Inserts a Preset menu item at the appropriate point in the menu.
	 */
	private void insertPresetItem(final PresetType preset)
	{
		// getItem returns null for separators. If no save item is found, nothing is inserted.
		for (int i = this.getItemCount() - 1; i >= 0; i--)
		{
			final JMenuItem item = this.getItem(i);
			if (item != null)
			{
				final String command = item.getActionCommand();
				if (command != null)
				{
					if (command.equals(SAVE_LABEL))
					{
						// if this item is the "Save Preset" item, then we can insert here
						final JMenuItem presetItem = new JMenuItem(preset.getTitle());
						presetItem.addActionListener(new PresetSelectListener(this, preset));

						presetItem.setToolTipText("<html>Select to set up for user-preset <b>" +
							preset.getTitle());
						this.add(presetItem, i);
						return;
					}
				} // if
			} // if
		} // for
	} // insertPresetItem()

	/**
	 * Removes a Preset menu item from the menu.
	 */
	private void removePresetItem(final PresetType preset)
	{
		for (int i = this.getItemCount() - 1; i >= 0; i--)
		{
			final JMenuItem item = this.getItem(i);
			if (item != null)
			{
				final String command = item.getActionCommand();
				if (command != null)
				{
					// Searching from the bottom finds a user preset before a system preset with
					// the same title, since user items sit lower.
					if (command.equals(preset.getTitle()))
					{
						this.remove(i);
						return;
					}
				} // if
			} // if
		} // for
	} // removePresetItem()

} // class PresetMenu
