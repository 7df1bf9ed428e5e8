package com.velsavia.multisliceimage.roi;

import com.velsavia.util.ComponentUtils;
import com.velsavia.util.DoneButton;
import com.velsavia.util.DoneButtonActionListener;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.UIScaling;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.EventObject;

import javax.swing.DefaultCellEditor;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableColumnModel;

/**
 * A class which keeps a convenient display of an ROI's history.
 */
public class HistoryDialog extends JDialog {
	/**
	 * Heading labels for the table.
	 */
	private final static String[] COLUMN_HEADINGS = new String[]{"Action", "Date / Time", "Operator"};

	/**
	 * Fractions of the total table width given to each column.
	 */
	private final float[] COLUMN_WIDTH_FRACTIONS = new float[]{0.2f, 0.6f, 0.2f};

	/**
	 * Constant to use when setting a table entry to null.
	 */
	private final static String NULL_ENTRY = "";

	/**
	 * The number of columns in the table
	 */
	private final static int N_COLS = COLUMN_HEADINGS.length;

	/**
	 * The number of rows in the table.
	 */
	private final static int N_ROWS = 50;

	/**
	 * Width of this dialog (in device independent pixels).
	 */
	private final static int DESIGN_WIDTH = 360;

	/**
	 * Height of this dialog (in device independent pixels).
	 */
	private final static int DESIGN_HEIGHT = 150;

	/**
	 * The width and height of the dialog, as a dimension.
	 */
	private static final Dimension PREFERRED_SIZE = UIScaling.scaleDimension(new Dimension(HistoryDialog.DESIGN_WIDTH, HistoryDialog.DESIGN_HEIGHT));

	/**
	 * The table which is used to display the ROI history.
	 */
	private final JTable historyTable;


	/**
	 * Construct an ROI history dialog.
	 *
	 * @param parent the parent dialog.
	 */
	public HistoryDialog(JDialog parent) {
		super(parent, "ROI History");

		// The table has a fixed N_ROWS of empty strings, so setValueAt works for any row below
		// N_ROWS.
		final String[][] tableData = new String[HistoryDialog.N_ROWS][HistoryDialog.N_COLS];
		for (int row = 0; row < HistoryDialog.N_ROWS; row++)
			for (int col = 0; col < HistoryDialog.N_COLS; col++)
				tableData[row][col] = HistoryDialog.NULL_ENTRY;

		this.historyTable = new JTable(tableData, HistoryDialog.COLUMN_HEADINGS);

		this.historyTable.setRowHeight(UIScaling.scaleInt(this.historyTable.getRowHeight()));

		// Each column gets its own editor instance.
		for (int i = 0; i < N_COLS; i++)
			this.historyTable.getColumnModel().getColumn(i).setCellEditor(new HistoryDialog.NonEditableCellEditor(new JTextField()));
		this.historyTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		final Container contentPane = this.getContentPane();
		contentPane.setLayout(new GridBagLayout());

		final JScrollPane scrollPane = new JScrollPane(this.historyTable);

		final DoneButton doneButton = new DoneButton(this,
				"Done",
				"Finish with Viewer");
		doneButton.setMargin(ComponentUtils.NULL_INSETS);
		doneButton.addActionListener(new DoneButtonActionListener(this));


		GridBagConstrainer.constrain(contentPane,
				scrollPane,
				0, 0,
				1, 1,
				GridBagConstraints.BOTH, GridBagConstraints.CENTER,
				1.0, 1.0,
				0, 0, 0, 0);

		GridBagConstrainer.constrain(contentPane,
				doneButton,
				0, 1,
				1, 1,
				GridBagConstraints.NONE, GridBagConstraints.CENTER,
				0.0, 0.0,
				0, 0, 0, UIScaling.scaleInt(2));

		// Pack first so the column model has a total width. The fractions then split it: 340 gives
		// 68, 204, 68.
		this.pack();
		// set column widths
		final TableColumnModel tableColumnModel = this.historyTable.getColumnModel();
		final int width = tableColumnModel.getTotalColumnWidth();
		for (int i = 0; i < N_COLS; i++)
			tableColumnModel.getColumn(i).setPreferredWidth(Math.round(this.COLUMN_WIDTH_FRACTIONS[i] * width));
	}

	/**
	 * Get the preferred size of the dialog, according to the current UI scale factor.
	 */
	public Dimension getPreferredSize() {
		// Always the scaled 360x150 design size, which pack uses for the dialog.
		return	HistoryDialog.PREFERRED_SIZE;
	}

	/**
	 * Show the history featured in the table, without giving an ROI.
	 * This actually blanks the table.
	 */
	public void showHistory() {
		this.showHistory((ROI) null);
	}

	/**
	 * Show a given ROI's history in the table. If the given roi parameter is null, the table is blanked.
	 *
	 * @param roi the ROI for which to display the history.
	 */
	public void showHistory(ROI roi) {
		// Null blanks every row and returns, leaving no previous ROI's entries.
		if (roi == null) {
			// blank out the table
			for (int row = 0; row < HistoryDialog.N_ROWS; row++)
				for (int col = 0; col < HistoryDialog.N_COLS; col++)
					this.historyTable.setValueAt(HistoryDialog.NULL_ENTRY, row, col);
			return;
		}
		// Row order is creation, then modifications in list order, then latest modification, then
		// deletion.
		int row = 0;
		if (roi.getCreationHistory() != null) {
			if (row < HistoryDialog.N_ROWS) {
				final HistoryItem h = roi.getCreationHistory();
				this.historyTable.setValueAt(h.getActionString(), row, 0);
				this.historyTable.setValueAt(h.getTimeStampString(), row, 1);
				this.historyTable.setValueAt(h.getID(), row, 2);
				row++;
			}
		}
		if (roi.getModificationHistory() != null) {
			if (row < HistoryDialog.N_ROWS) {
				for (int i = 0; i < roi.getModificationHistory().size() && row < HistoryDialog.N_ROWS; i++) {
					final HistoryItem h = roi.getModificationHistory().get(i);
					this.historyTable.setValueAt(h.getActionString(), row, 0);
					this.historyTable.setValueAt(h.getTimeStampString(), row, 1);
					this.historyTable.setValueAt(h.getID(), row, 2);
					row++;
				}
			}
		}
		if (roi.getLatestModificationHistory() != null) {
			if (row < HistoryDialog.N_ROWS) {
				final HistoryItem h = roi.getLatestModificationHistory();
				this.historyTable.setValueAt(h.getActionString(), row, 0);
				this.historyTable.setValueAt(h.getTimeStampString(), row, 1);
				this.historyTable.setValueAt(h.getID(), row, 2);
				row++;
			}
		}
		if (roi.getDeletionHistory() != null) {
			if (row < HistoryDialog.N_ROWS) {
				final HistoryItem h = roi.getDeletionHistory();
				this.historyTable.setValueAt(h.getActionString(), row, 0);
				this.historyTable.setValueAt(h.getTimeStampString(), row, 1);
				this.historyTable.setValueAt(h.getID(), row, 2);
				row++;
			}
		}
		// and now blank out the unused rows
		for (int i = row; i < HistoryDialog.N_ROWS; i++) {
			for (int col = 0; col < HistoryDialog.N_COLS; col++)
				this.historyTable.setValueAt(HistoryDialog.NULL_ENTRY, i, col);
		}
	}

	/**
	 * A cell editor that never lets a cell be edited, so that the history table is read-only.
	 */
	@SuppressWarnings("serial")
	static class NonEditableCellEditor extends DefaultCellEditor {
		NonEditableCellEditor(JTextField textField) {
			super(textField);
		}

		@Override
		public boolean isCellEditable(EventObject event) {
			return false;
		}
	}
}
