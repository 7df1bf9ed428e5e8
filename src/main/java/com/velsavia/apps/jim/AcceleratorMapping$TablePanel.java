package com.velsavia.apps.jim;

import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.UIScaling;
import com.velsavia.util.prefs.PreferencesDialog;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * The preferences panel for managing keyboard accelerator mapping.
 *
 */
public class AcceleratorMapping$TablePanel extends JPanel
{
	/**
	 * Column widths are in unscaled pixels and go through UIScaling when applied.
	 */
	private static final int actionColumnWidth = 150;
	private static final int defaultKeyColumnWidth = 100;
	private static final int remapColumnWidth = 80;
	private static final int remappedKeyColumnWidth = 100;
	final private JTable table;
	final PreferencesDialog dialog;

	/**
	 * The constructor.
	 *
	 */
	public AcceleratorMapping$TablePanel(PreferencesDialog dialog)
	{
		this.dialog = dialog;

		// Construct the table model and initialise it.
		AcceleratorMapping$TablePanel$MappingTableModel tableModel = new AcceleratorMapping$TablePanel$MappingTableModel(this);

		// Construct the table.
		table = new JTable(tableModel);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		table.setRowSelectionAllowed(false);

		table.getColumnModel().getColumn(0).setPreferredWidth(UIScaling.scaleInt(actionColumnWidth));
		table.getColumnModel().getColumn(1).setPreferredWidth(UIScaling.scaleInt(defaultKeyColumnWidth));
		table.getColumnModel().getColumn(2).setPreferredWidth(UIScaling.scaleInt(remapColumnWidth));
		// The row height is scaled from the table's own default so that rows grow with the UI
		// scale.
		table.setRowHeight(UIScaling.scaleInt(table.getRowHeight()));

		// Set the custom editor for the rightmost column.
		TableColumn c = table.getColumnModel().getColumn(3);
		c.setPreferredWidth(UIScaling.scaleInt(remappedKeyColumnWidth));
		c.setCellEditor(new CharacterChooserEditor(dialog, table));

		table.setFillsViewportHeight(true);

		// Create the scroll pane
		JScrollPane scrollPane = new JScrollPane(table);

		setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(this,
				scrollPane,
				0, GridBagConstraints.RELATIVE, 1, 1,                // x, y, width, height
				GridBagConstraints.BOTH, GridBagConstraints.CENTER,
				1.0, 1.0,                   // weight x, y
				0, 0, 0, 0);            // external padding: top, left, bottom, right
	}

	/**
	 * Revert all key mapping settings.
	 * <p>
	 * All remap check boxes and remapped keys are set from the saved preferences.
	 */
	public void revert()
	{
		// get current settings
		Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/jim");
		TableModel model = table.getModel();
		int row = 0;

		// set all the check boxes and table values
		for (AcceleratorMapping$MappableKey key : AcceleratorMapping.mappableKeys)
		{
			String prefKey = "keyRemapping_" + key.defaultKey;
			String prefValue = prefs.get(prefKey, AcceleratorMapping.noneText);
			// Only a single-character value counts as a remapping. "none" in any case, an empty
			// value or a longer value all revert to not remapped.
			if (!prefValue.equalsIgnoreCase(AcceleratorMapping.noneText) && prefValue.length() == 1)
			{
				// Going through the model keeps the key objects and the table cells in step and
				// fires their update events.
				model.setValueAt(true, row, 2);
				model.setValueAt(prefValue.charAt(0), row, 3);
			}
			else
			{
				model.setValueAt(false, row, 2);
				model.setValueAt(null, row, 3);
			}
			row++;
		}

		dialog.showStatus("Keyboard accelerators reverted");
	}

	/**
	 * Set default mappings.
	 */
	public void setDefaults()
	{
		TableModel model = table.getModel();

		// set all the check boxes to remap = false
		for (int row = 0; row < table.getRowCount(); row++)
		{
			// Unticking each row also clears its remapped key through the model. Nothing is
			// written to preferences until save().
			model.setValueAt(false, row, 2);
		}

		dialog.showStatus("Keyboard accelerator defaults set");
	}

	/**
	 * Save settings.
	 */
	public void save()
	{
		// get current settings
		Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/jim");

		// set the new preferences
		for (AcceleratorMapping$MappableKey key : AcceleratorMapping.mappableKeys)
		{
			// An unmapped action has its entry removed, so revert() reads it back as "none".
			if (key.remappedKey != null)
				prefs.put("keyRemapping_" + key.defaultKey,
						key.remappedKey.toString());
			else
				prefs.remove("keyRemapping_" + key.defaultKey);
		}

		// The message dialog is modal and blocks until the user closes it.
		JOptionPane.showMessageDialog(dialog,
				"Keyboard accelerator settings saved",
				"Saved",
				JOptionPane.INFORMATION_MESSAGE);
		dialog.showStatus("Keyboard accelerator settings saved");
	}


}
