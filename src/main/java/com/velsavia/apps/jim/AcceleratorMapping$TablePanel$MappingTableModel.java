package com.velsavia.apps.jim;

import javax.swing.table.AbstractTableModel;

/**
 * Manages table model for keyboard key remapping.
 *
 */
class AcceleratorMapping$TablePanel$MappingTableModel extends AbstractTableModel
{
	/**
	 * Column headings.
	 */
	String columnNames[] = {"Action",
			"Default key",
			"Remap",
			"Remapped key"};

	final AcceleratorMapping$TablePanel panel;

	/**
	 * Constructor.
	 *
	 */
	AcceleratorMapping$TablePanel$MappingTableModel(AcceleratorMapping$TablePanel panel)
	{
		super();
		this.panel = panel;
	}

	/**
	 * Gets the column name.
	 *
	 * @param column the index (starting from zero) of the column.
	 * @return the column name.
	 */
	@Override
	public String getColumnName(int column)
	{
		// A column outside 0 to 3 throws an index exception.
		return columnNames[column].toString();
	}

	/**
	 * Gets the number of rows in the table.
	 *
	 * @return the number of rows.
	 */
	@Override
	public int getRowCount()
	{
		return AcceleratorMapping.mappableKeys.size();
	}

	/**
	 * Gets the number of columns.
	 *
	 * @return the number of columns in the table.
	 */
	@Override
	public int getColumnCount()
	{
		// This must match columnNames and the cases in getValueAt.
		return 4;
	}

	/**
	 * Returns whether a cell in the table is editable or not.
	 *
	 * @param row    the row index (starting from zero).
	 * @param column the column index (starting from zero).
	 */
	@Override
	public boolean isCellEditable(int row,
								  int column)
	{
		AcceleratorMapping$MappableKey key = AcceleratorMapping.mappableKeys.get(row);
		// The remapped key can be edited only while the Remap box is ticked.
		if (column == 2) // column 2 is always editable
			return true;
		else if (column == 3 && key.remap) // column 3 is only editable if the key is to be remapped
			return true;
		else return false;
	}

	/**
	 * Gets type of object in specified column.
	 *
	 * @param column the index (starting from zero) of the column.
	 * @return the class of the object in the column.
	 */
	@Override
	public Class getColumnClass(int column)
	{
		// Column types are read from row 0, so the table needs at least one mappable key. Column 2
		// yields a Boolean, which JTable shows as a check box.
		return getValueAt(0, column).getClass();
	}

	/**
	 * Gets the value at the specified row and column (starting from zero).
	 *
	 * @param row    the row index (starting from zero).
	 * @param column the column index (starting from zero).
	 * @return the value of the cell at row and column.
	 */
	@Override
	public Object getValueAt(int row, int column)
	{
		AcceleratorMapping$MappableKey key = AcceleratorMapping.mappableKeys.get(row);
		switch (column)
		{
			case 0: // action name
				return key.actionName;
			case 1: // default key
				return key.defaultKey.toString();
			case 2: // remap?
				return key.remap;
			case 3: // remapped key?
				if (key.remappedKey == null)
					return AcceleratorMapping.noneText;
				else
					return key.remappedKey.toString();
			default:
				throw new InternalError("unexpected table column: " + column);
		}
	}

	/**
	 * Sets the value at row, column (starting from zero).
	 */
	@Override
	public void setValueAt(Object obj,
						   int row,
						   int column)
	{
		AcceleratorMapping$MappableKey key = AcceleratorMapping.mappableKeys.get(row);
		switch (column)
		{
			case 2: // change the remap key tick box
				// Unboxing means obj must be a non-null Boolean.
				key.remap = (Boolean) obj;

				// if the user has selected the tick box, prompt the user to choose the key himself
				if (key.remap)
				{ // remap check box has been selected
					panel.dialog.showStatus("click on the "
							+ "Remapped Key to bind action "
							+ key.actionName + " to another key");
				}
				else
				{ // remap checkbox has been deselected
					panel.dialog.showStatus("action " + key.actionName + " is now NOT remapped");
					key.setRemappedKey(null);
					fireTableCellUpdated(row, 3); // make sure Remap Key is updated in table

					// check to see whether any other keys need to be reset
					for (int otherRow = 0; otherRow < getRowCount(); otherRow++)
					{
						if (row != otherRow)
						{
							AcceleratorMapping$MappableKey otherKey = AcceleratorMapping.mappableKeys.get(otherRow);
							if (key.defaultKey.equals(otherKey.remappedKey))
							{ // other key is mapped to our key
								otherKey.remap = false;        // clear checkbox
								otherKey.remappedKey = null;
								fireTableCellUpdated(otherRow, 2);
								fireTableCellUpdated(otherRow, 3);
							}
						}
					}
				}
				break;
			case 3: // change the remap key
				// obj is either null, which clears the mapping, or the chosen Character.
				key.setRemappedKey((Character) obj);
				break;
		}

		// Fired for every edit, including columns that were not changed.
		fireTableCellUpdated(row, column);
	}

}
