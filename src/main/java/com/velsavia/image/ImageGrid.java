package com.velsavia.image;

import com.velsavia.io.UnsetImageException;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.MessageShower;
import com.velsavia.util.PreferencesSettable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * A JPanel that allows the selection of files with associated images in an array of rows and columns.
 * Users can specify the number of rows and columns.
 * <p>
 * Images can be accessed directly, from a ReadableImage[][] array.
 */
public class ImageGrid
    extends JPanel
    implements PreferencesSettable
{

  /**
   * The preference name for the default number of columns.
   */
  private static final String N_COLS_PREFERENCE_NAME = "nCols";

  /**
   * Method to get the default number of columns from the preferences.
   *
   * @param preferences The Preferences resource to use.
   * @return the default number of columns
   */
  static int getPreferredNCols(final Preferences preferences)
  {
    // Without a stored value the grid starts with 2 columns. A stored value outside the
    // constructor's minimum and maximum makes the SpinnerNumberModel constructor throw
    // IllegalArgumentException.
    return preferences.getInt(N_COLS_PREFERENCE_NAME, 2);
  }

  /**
   * The preference name for the default number of rows.
   */
  private static final String N_ROWS_PREFERENCE_NAME = "nRows";

  /**
   * Method to get the default number of rows from the preferences.
   *
   * @param preferences The Preferences resource to use.
   * @return the default number of rows
   */
  static int getPreferredNRows(final Preferences preferences)
  {
    // Without a stored value the grid starts with 2 rows. The same range rule as for columns
    // applies.
    return preferences.getInt(N_ROWS_PREFERENCE_NAME, 2);
  }

  /**
   * Method to put the default number of columns in the preferences.
   *
   * @param preferences The Preferences resource to use.
   * @param nCols       the default number of columns.
   */
  static void savePreferredNCols(final Preferences preferences,
                                 final int nCols)
  {
    preferences.putInt(N_COLS_PREFERENCE_NAME, nCols);
  }

  /**
   * Method to put the default number of rows in the preferences.
   *
   * @param preferences The Preferences resource to use.
   * @param nRows       the default number of rows.
   */
  static void savePreferredNRows(final Preferences preferences,
                                 final int nRows)
  {
    preferences.putInt(N_ROWS_PREFERENCE_NAME, nRows);
  }

  /**
   * The minimum number of columns.
   */
  static final int DEFAULT_MIN_N_COLS = 1;

  /**
   * The minimum number of rows.
   */
  static final int DEFAULT_MIN_N_ROWS = 1;

  /**
   * The maximum number of columns.
   */
  static final int DEFAULT_MAX_N_COLS = 5;

  /**
   * The maximum number of rows.
   */
  static final int DEFAULT_MAX_N_ROWS = 5;

  /**
   * Our parent window.
   */
  final MessageShower parent;

  /**
   * The name of the columns of image sets.
   */
  private String columnName;

  /**
   * The name of the rows of image set.
   */
  private String rowName;

  private final JLabel nColsLabel = new JLabel();

  private final JLabel nRowsLabel = new JLabel();

  final JSpinner nColsSpinner;

  final JSpinner nRowsSpinner;

  private final JPanel gridPanel = new JPanel();

  /**
   * The top column headers.
   */
  private final JLabel[] columnHeaders;

  /**
   * The left row headers.
   */
  private final JLabel[] rowHeaders;

  /**
   * The selectors for rows of images.
   */
  private final JRadioButton[] rowSelectors;

  /**
   * The selectors for columns of images.
   */
  final JCheckBox[] columnSelectors;

  /**
   * The image panels.
   */
  private final InputImageSelectionPanel[][] panelArray;

  /**
   * The current working directory.
   */
  private File currentWorkingDirectory;

  /**
   * The class of image to filter.
   */
  private Class<? extends ReadableImage> imageClassToFilter = null;

  /**
   * The default number of columns.
   */
  private final int defaultNCols;

  /**
   * The default number of rows.
   */
  private final int defaultNRows;

  /**
   * A flag to indicate if row selection is allowed.
   */
  private final boolean rowsSelectable;

  /**
   * A flag to indicate if column selection is allowed.
   */
  private final boolean columnsSelectable;

  /**
   * The maximum number of columns selectable.
   * If &le;0, then no maximum.
   */
  int maximumColumnsSelectable = -1;

  /**
   * A list of recently selected columns.
   */
  final List<Integer> columnSelectedList = new LinkedList<Integer>();

  /**
   * Action listeners for a change in the number of columns.
   */
  private final List<ActionListener> nColumnsChangeActionListeners =
          new LinkedList<ActionListener>();

  /**
   * Action listeners for a change in the number of rows.
   */
  private final List<ActionListener> nRowsChangeActionListeners =
          new LinkedList<ActionListener>();

  /**
   * The tool tip text for row selection.
   */
  private String rowSelectionToolTipText = null;

  /**
   * The tool tip text for column selection.
   */
  private String columnSelectionToolTipText = null;

  /**
   * Constructor.
   *
   * @param parent      The parent MessageShower.
   * @param preferences A Preferences resource to save/restore attributes and file system entries,
   *                    or null.
   */
  public ImageGrid(final MessageShower parent, final Preferences preferences)
  {
    // Initial, minimum and default are all 1 and the maximum is 5, so this grid starts as one
    // image panel. Rows and columns cannot be selected.
    this(parent, preferences,
            ImageGrid.DEFAULT_MIN_N_COLS,
            ImageGrid.DEFAULT_MIN_N_COLS,
            ImageGrid.DEFAULT_MAX_N_COLS,
            ImageGrid.DEFAULT_MIN_N_COLS,
            ImageGrid.DEFAULT_MIN_N_ROWS,
            ImageGrid.DEFAULT_MIN_N_ROWS,
            ImageGrid.DEFAULT_MAX_N_ROWS,
            ImageGrid.DEFAULT_MIN_N_ROWS,
            false,
            false);
  }

  /**
   * Constructor.
   *
   * @param parent      The parent MessageShower.
   * @param preferences A Preferences resource to save/restore attributes and file system entries,
   *                    or null.
   * @param initialColumns        Initial value of the number of columns.
   * @param minimumColumns        The minimum number of columns.
   * @param maximumColumns        The maximum number of columns.
   * @param defaultNCols         The default number of columns.
   * @param initialRows          Initial value of the number of rows.
   * @param minimumRows          The minimum number of rows.
   * @param maximumRows          The maximum number of rows.
   * @param defaultNRows         The default number of rows.
   * @param rowsSelectable    True if the rows are to be selectable.
   * @param columnsSelectable True if the columns are to be selectable.
   */
  public ImageGrid(final MessageShower parent,
                   final Preferences preferences,
                   int initialColumns,
                   final int minimumColumns,
                   final int maximumColumns,
                   final int defaultNCols,
                   int initialRows,
                   final int minimumRows,
                   final int maximumRows,
                   final int defaultNRows,
                   final boolean rowsSelectable,
                   final boolean columnsSelectable)
  {
    super();

    gridPanel.setLayout(new GridBagLayout());

    // Only the defaults are range-checked here. Initial values are checked when the spinner models
    // are built, and an out-of-range value throws there.
    if (defaultNCols < minimumColumns || defaultNCols > maximumColumns)
      throw new IllegalArgumentException("illegal default number of columns");
    if (defaultNRows < minimumRows || defaultNRows > maximumRows)
      throw new IllegalArgumentException("illegal default number of rows");

    // save all relevant parameters:
    this.parent = parent;
    this.setLayout(new GridBagLayout());

    // Stored preferences take precedence over the initial sizes passed in.
    if (preferences != null)
    {
      initialColumns = ImageGrid.getPreferredNCols(preferences);
      initialRows = ImageGrid.getPreferredNRows(preferences);
    }

    this.nColsSpinner = new JSpinner(new SpinnerNumberModel(initialColumns, minimumColumns, maximumColumns, 1));
    this.nRowsSpinner = new JSpinner(new SpinnerNumberModel(initialRows, minimumRows, maximumRows, 1));
    // Listeners are attached after the models are built. The later setNRows/setNCols calls set the
    // spinner value, and these listeners then find the grid already at that size.
    this.nColsSpinner.addChangeListener(new NColsChangeListener(this));
    this.nRowsSpinner.addChangeListener(new NRowsChangeListener(this));

    // add the spinners to put up or down the number of columns and rows:
    final JPanel spinnerPanel = new JPanel();
    spinnerPanel.setLayout(new GridBagLayout());
    GridBagConstrainer.constrain(spinnerPanel,
            nColsLabel,
            0, 0,
            1, 1,
            GridBagConstraints.NONE,
            GridBagConstraints.NORTHWEST,
            0.0, 0.0,
            0, 0, 0, 5);
    GridBagConstrainer.constrain(spinnerPanel,
            nColsSpinner,
            1, 0,
            1, 1,
            GridBagConstraints.NONE,
            GridBagConstraints.NORTHWEST,
            0.0, 0.0,
            0, 0, 0, 10);
    GridBagConstrainer.constrain(spinnerPanel,
            nRowsLabel,
            2, 0,
            1, 1,
            GridBagConstraints.NONE,
            GridBagConstraints.NORTHWEST,
            0.0, 0.0,
            0, 0, 0, 5);
    GridBagConstrainer.constrain(spinnerPanel,
            nRowsSpinner,
            3, 0,
            1, 1,
            GridBagConstraints.NONE,
            GridBagConstraints.NORTHWEST,
            0.0, 0.0,
            0, 0, 0, 10);
    // This empty filler takes all spare width, which keeps the labels and spinners packed to the
    // left.
    GridBagConstrainer.constrain(spinnerPanel,
            new JPanel(),
            4, 0,
            1, 1,
            GridBagConstraints.HORIZONTAL,
            GridBagConstraints.NORTHWEST,
            1.0, 0.0,
            0, 0, 0, 0);
    GridBagConstrainer.constrain(this, spinnerPanel,
            0, 0,
            1, 1,
            GridBagConstraints.HORIZONTAL,
            GridBagConstraints.NORTHWEST,
            1.0, 0.0,
            0, 0, 0, 0);
    // and the grid to hold the image panels and headers:
    GridBagConstrainer.constrain(this, gridPanel,
            0, 1,
            1, 1,
            GridBagConstraints.HORIZONTAL,
            GridBagConstraints.NORTHWEST,
            1.0, 0.0,
            0, 0, 0, 0);
    // keep the grid stuck to the top:
    GridBagConstrainer.constrain(this, new JPanel(),
            0, 2,
            1, 1,
            GridBagConstraints.BOTH,
            GridBagConstraints.NORTHWEST,
            1.0, 1.0,
            0, 0, 0, 0);

    // add the arrays for holding the panels and headers:
    this.panelArray = new InputImageSelectionPanel[maximumRows][maximumColumns];
    // Headers, selectors and panel slots are sized to the maximum, never to the current count. A
    // null slot in panelArray marks a row or column that is not shown.
    this.columnHeaders = new JLabel[maximumColumns];
    this.rowHeaders = new JLabel[maximumRows];
    this.rowSelectors = new JRadioButton[maximumRows];

    this.columnSelectors = new JCheckBox[maximumColumns];

    for (int col = 0; col < maximumColumns; col++)
    {
      this.columnHeaders[col] = new JLabel();
      this.columnSelectors[col] = new JCheckBox();
      // Each listener is bound to one fixed column index. That index stays valid because the
      // checkboxes are never recreated.
      this.columnSelectors[col].addActionListener(new ColumnSelectionCheckListener(this, col));
    }

    this.rowsSelectable = rowsSelectable;
    this.columnsSelectable = columnsSelectable;

    // The group makes row selection exclusive: at most one radio button is on at a time.
    final ButtonGroup group = new ButtonGroup();
    for (int row = 0; row < maximumRows; row++)
    {
      this.rowHeaders[row] = new JLabel();
      this.rowSelectors[row] = new JRadioButton();

      group.add(this.rowSelectors[row]);
    }
    // Row 0 and column 0 start selected, so getSelectedRow returns 0 until the user chooses
    // otherwise. Column 0 is not put in columnSelectedList.
    this.rowSelectors[0].setSelected(true);
    this.columnSelectors[0].setSelected(true);

    // set the header label texts:
    this.setColumnLabel("column");
    this.setRowLabel("row");

    // add the first image panel:
    this.addPanel(new InputImageSelectionPanel(parent, currentWorkingDirectory, imageClassToFilter, false),
            0, 0);
    // The first panel is placed directly at slot 0,0, so the grid starts at one row and one
    // column. Headers sit one cell up and left because grid row 0 and grid column 0 hold the
    // header labels.
    GridBagConstrainer.constrain(this.gridPanel,
            this.columnHeaders[0],
            1, 0,
            1, 1,
            GridBagConstraints.NONE,
            GridBagConstraints.CENTER,
            0.0, 0.0,
            0, 0, 0, 0);
    GridBagConstrainer.constrain(this.gridPanel,
            this.rowHeaders[0],
            0, 1,
            1, 1,
            GridBagConstraints.NONE,
            GridBagConstraints.CENTER,
            0.0, 0.0,
            0, 0, 0, 2);
    // Row selectors go in grid column maximumColumns + 1, to the right of the widest possible
    // grid. Adding or removing columns therefore never moves them.
    if (rowsSelectable)
      GridBagConstrainer.constrain(this.gridPanel,
              this.rowSelectors[0],
              maximumColumns + 1, 1,
              1, 1,
              GridBagConstraints.NONE,
              GridBagConstraints.CENTER,
              0.0, 0.0,
              0, 2, 0, 0);

    // Column selectors go in grid row maximumRows + 1, below the tallest possible grid.
    if (columnsSelectable)
      GridBagConstrainer.constrain(this.gridPanel,
              this.columnSelectors[0],
              1, maximumRows + 1,
              1, 1,
              GridBagConstraints.NONE,
              GridBagConstraints.CENTER,
              0.0, 0.0,
              0, 0, 0, 0);

    // add the number of rows and columns as specified:
    this.setNRows(initialRows);
    // Rows are grown first along the single column, then each added column fills every row. Each
    // single step fires the change listeners and repacks.
    this.setNCols(initialColumns);

    // Packing is done only when the message shower is itself a window.
    if (this.parent != null)
      if (this.parent instanceof Window)
        ((Window)this.parent).pack();

    this.defaultNCols = defaultNCols;
    this.defaultNRows = defaultNRows;
  }

  /**
   * Get the number of rows currently in the grid.
   *
   * @return the number of rows.
   */
  public synchronized int getNRows()
  {
    // Rows are counted down column 0, so the count is the index of the first row with no panel in
    // column 0. A grid with no columns therefore reports no rows.
    for (int row = 0; row < this.panelArray.length; row++)
      if (this.panelArray[row][0] == null)
        return row;
    return this.panelArray.length;
  }

  /**
   * Get the number of columns currently in the grid.
   *
   * @return the number of columns.
   */
  public synchronized int getNCols()
  {
    // Columns are counted along row 0, so a grid with no rows reports no columns.
    for (int col = 0; col < this.panelArray[0].length; col++)
      if (this.panelArray[0][col] == null)
        return col;
    return this.panelArray[0].length;
  }

  /**
   * Set the row names.
   *
   * @param rowName The row names.
   */
  public void setRowLabel(final String rowName)
  {
    this.nRowsLabel.setText("Number of " + rowName + "s");
    int index = 0;
    for (JLabel rowHeader : this.rowHeaders)
    {
      // Every header up to the maximum gets a label, including hidden ones, numbered from 1: "row
      // 1", "row 2", and so on.
      rowHeader.setText(rowName + " " + Integer.toString(index + 1));
      index++;
    }
    this.rowName = rowName;
  }

  /**
   * Set the label of a single row.
   *
   * @param labels The label for the row.
   * @param row    The row index.
   */
  public void setRowLabel(final String labels, final int row)
  {
    // This replaces the generic count label with fixed text.
    this.nRowsLabel.setText("Number of image contrasts");

    this.rowHeaders[row].setText(labels);
    // Clearing rowName makes getReadableImages build its messages from this header's text rather
    // than "rowName n".
    this.rowName = null;
  }

  /**
   * Set the column label.
   *
   * @param columnName The column name.
   */
  public void setColumnLabel(final String columnName)
  {
    this.nColsLabel.setText("Number of " + columnName + "s");

    int col = 0;
    for (JLabel columnHeader : this.columnHeaders)
    {
      columnHeader.setText(columnName + " " + Integer.toString(col + 1));
      col++;
    }
    this.columnName = columnName;
  }

  /**
   * Set the row selection label.
   *
   * @param label The row selection label.
   */
  public synchronized void setRowSelectionLabel(final String label)
  {
    for (JRadioButton rowSelector : this.rowSelectors)
      rowSelector.setText(label);

  }

  /**
   * Set the column selection label.
   *
   * @param label The column selection label.
   */
  public synchronized void setColumnSelectionLabel(final String label)
  {
    for (final JCheckBox columnSelector : this.columnSelectors)
      columnSelector.setText(label);

  }

  /**
   * Set the tool tip text for row selection.
   *
   * @param text The tool tip text.
   */
  public void setRowSelectionToolTipText(final String text)
  {
    for (JRadioButton rowSelector : rowSelectors)
      rowSelector.setToolTipText(text);
    this.rowSelectionToolTipText = text;
  }

  /**
   * Set the tool tip text for column selection.
   *
   * @param text The tool tip text.
   */
  public synchronized void setColumnSelectionToolTipText(final String text)
  {
    for (final JCheckBox columnSelector : this.columnSelectors)
      columnSelector.setToolTipText(text);
    this.columnSelectionToolTipText = text;
  }

  /**
   * Set the number of columns in the grid.
   *
   * @param numberOfColumns The number of columns in the grid.
   */
  public synchronized void setNCols(final int numberOfColumns)
  {
    try
    {
      if (this.parent != null)
        this.parent.busyCursors();

      // numberOfColumns must lie between 0 and the maximum given to the constructor. The panel and
      // header arrays have that fixed size, and removing below zero indexes column -1. The grid
      // changes one column at a time, so listeners fire once per column added or removed.
      while (this.getNCols() < numberOfColumns)
        this.addCol();

      while (this.getNCols() > numberOfColumns)
        this.removeCol();

      // The spinner is updated after the grid. Its change listener then finds nothing left to add
      // or remove.
      this.nColsSpinner.setValue(numberOfColumns);
    }
    finally
    {
      // Restoring the cursors in finally means an exception during resizing does not leave the
      // busy cursor showing.
      if (this.parent != null)
        this.parent.readyCursors();
    }
  }

  /**
   * Set the number of rows in the grid.
   *
   * @param numberOfRows The number of rows in the grid.
   */
  public synchronized void setNRows(final int numberOfRows)
  {
    try
    {
      if (this.parent != null)
        this.parent.busyCursors();

      // numberOfRows must lie between 0 and the maximum row count, for the same reason as with
      // columns.
      while (this.getNRows() < numberOfRows)
        this.addRow();

      while (this.getNRows() > numberOfRows)
        this.removeRow();

      this.nRowsSpinner.setValue(numberOfRows);
    }
    finally
    {
      if (this.parent != null)
        this.parent.readyCursors();
    }
  }

  /**
   * Add a column.
   */
  public synchronized void addCol()
  {
    // The new column goes in the first empty slot, which is the current count.
    final int col = this.getNCols();
    // add column of image panels to the grid:
    for (int row = 0; row < this.getNRows(); row++)
      this.addPanel(new InputImageSelectionPanel(this.parent, this.currentWorkingDirectory, this.imageClassToFilter, false),
              col, row);

    // Grid x is col + 1 because grid column 0 holds the row headers. For example, column index 2
    // goes at x = 3.
    GridBagConstrainer.constrain(this.gridPanel,
            this.columnHeaders[col],
            col + 1, 0,
            1, 1,
            GridBagConstraints.NONE,
            GridBagConstraints.CENTER,
            0.0, 0.0,
            0, 0, 0, 0);
    // rowHeaders.length + 1 equals maximumRows + 1, the same grid row the constructor uses for the
    // column selectors.
    if (this.columnsSelectable)
      GridBagConstrainer.constrain(this.gridPanel,
              this.columnSelectors[col],
              col + 1, this.rowHeaders.length + 1,
              1, 1,
              GridBagConstraints.NONE,
              GridBagConstraints.CENTER,
              0.0, 0.0,
              0, 0, 0, 0);

    // let all the listeners know that the number of columns has changed:
    for (final ActionListener listener : nColumnsChangeActionListeners)
      listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "nColumnsChanged"));

    if (this.parent instanceof Window)
      ((Window)this.parent).pack();
  }

  /**
   * Remove a column.
   */
  public synchronized void removeCol()
  {
    // Only the last column is removed. With no columns this becomes -1 and indexing throws.
    final int col = this.getNCols() - 1;

    // remove the column header label:
    this.gridPanel.remove(this.columnHeaders[col]);
    // Container.remove does nothing for a component that was never added, so this is harmless when
    // columns are not selectable.
    this.gridPanel.remove(this.columnSelectors[col]);

    // make sure that the column is deselected:
    this.columnSelectors[col].setSelected(false);

    // remove the entire column of image panels:
    final int nRows = this.getNRows();
    for (int row = 0; row < nRows; row++)
      this.removePanel(col, row);

    // let all the listeners know that the number of columns has changed:
    for (final ActionListener listener : this.nColumnsChangeActionListeners)
      listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "nColumnsChanged"));

    if (this.parent instanceof Window)
      ((Window)this.parent).pack();
  }

  /**
   * Add a row.
   */
  public synchronized void addRow()
  {
    // The new row goes in the first empty slot, which is the current row count.
    final int row = this.getNRows();
    final int nCols = this.getNCols();

    // add row of image panels to the grid:
    for (int col = 0; col < nCols; col++)
      this.addPanel(new InputImageSelectionPanel(this.parent, this.currentWorkingDirectory, this.imageClassToFilter, false),
              col, row);

    // add the row header label:
    GridBagConstrainer.constrain(this.gridPanel,
            this.rowHeaders[row],
            0, row + 1,
            1, 1,
            GridBagConstraints.NONE,
            GridBagConstraints.CENTER,
            0.0, 0.0,
            2, 0, 0, 2);

    // columnHeaders.length + 1 equals maximumColumns + 1, the same grid column the constructor
    // uses.
    if (this.rowsSelectable)
      // add the row selector radio button:
      GridBagConstrainer.constrain(this.gridPanel,
              this.rowSelectors[row],
              this.columnHeaders.length + 1, row + 1,
              1, 1,
              GridBagConstraints.NONE,
              GridBagConstraints.CENTER,
              0.0, 0.0,
              2, 0, 0, 0);

    // let all the listeners know that the number of rows has changed:
    for (final ActionListener listener : this.nRowsChangeActionListeners)
      listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "nRowsChanged"));

    if (this.parent instanceof Window)
      ((Window)this.parent).pack();
  }

  /**
   * Remove a row.
   */
  public synchronized void removeRow()
  {
    // Only the last row is removed. With no rows this becomes -1 and indexing throws.
    final int row = this.getNRows() - 1;

    // remove the row header label:
    this.gridPanel.remove(this.rowHeaders[row]);

    // remove the row selector:
    this.gridPanel.remove(this.rowSelectors[row]);

    // make sure that the first row is selected:
    if (this.rowSelectors[row].isSelected())
      this.rowSelectors[0].setSelected(true);

    // remove the entire row of image panels:
    final int nCols = this.getNCols();
    // nCols is read before the loop. Emptying row 0 would otherwise shrink getNCols while
    // removing.
    for (int col = 0; col < nCols; col++)
      this.removePanel(col, row);

    // let all the listeners know that the number of rows has changed:
    for (final ActionListener listener : this.nRowsChangeActionListeners)
      listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "nRowsChanged"));

    if (this.parent instanceof Window)
      ((Window)this.parent).pack();
  }

  /**
   * Return the selected row.
   *
   * @return The selected row, or null if rows are not selectable or nothing is selected.
   */
  public synchronized Integer getSelectedRow()
  {
    // Only visible rows are checked, so a selection left on a hidden row yields null.
    if (this.rowsSelectable)
      for (int row = 0; row < this.getNRows(); row++)
        if (this.rowSelectors[row].isSelected())
          return row;

    return null;
  }

  /**
   * Return the list of selected columns.
   *
   * @return The selected columns list.
   */
  public synchronized List<Integer> getSelectedColumns()
  {
    // The result is never null. It is empty when columns are not selectable or none is checked.
    final List<Integer> selectedColumns = new LinkedList<Integer>();
    if (this.columnsSelectable)
      for (int col = 0; col < this.getNCols(); col++)
        if (this.columnSelectors[col].isSelected())
          selectedColumns.add(col);

    return selectedColumns;
  }

  /**
   * Set the maximum number of columns that may be selected.
   *
   * @param maximumColumnsSelectable The maximum number of columns that may be selected.
   *                                 Only relevant if columns may be selected.
   */
  public void setMaximumColumnsSelectable(final int maximumColumnsSelectable)
  {
    // A value of 0 or less means no limit. The limit is enforced only in
    // ColumnSelectionCheckListener, that is, only on user clicks.
    this.maximumColumnsSelectable = maximumColumnsSelectable;
  }

  /**
   * Select a column, by it's index.
   *
   * @param col The column index.
   * @throws IndexOutOfBoundsException if the index is out of bounds.
   */
  public void selectColumn(final int col)
  {
    // Bounds are checked against the maximum column count, not the current one, so a hidden column
    // can be selected.
    if (col < 0)
      throw new IndexOutOfBoundsException(Integer.toString(col) + " is not a valid column index");
    if (col >= this.columnSelectors.length)
      throw new IndexOutOfBoundsException("this " +
              this.getClass().getSimpleName() +
              " does not have " +
              (col + 1) + " columns");
    // setSelected fires no ActionEvent. This bypasses maximumColumnsSelectable and does not record
    // the column in columnSelectedList.
    this.columnSelectors[col].setSelected(true);
  }

  /**
   * Add a listener for changes in the number of columns in the grid.
   *
   * @param listener The listener.
   */
  public void addNColumnsChangeActionListener(final ActionListener listener)
  {
    this.nColumnsChangeActionListeners.add(listener);
  }

  /**
   * Remove a listener for changes in the number of columns in the grid.
   *
   * @param listener The listener.
   */
  public void removeNColumnsChangeActionListener(final ActionListener listener)
  {
    this.nColumnsChangeActionListeners.remove(listener);
  }

  /**
   * Add a listener for changes in the number of rows in the grid.
   *
   * @param listener The listener.
   */
  public void addNRowsChangeActionListener(final ActionListener listener)
  {
    this.nRowsChangeActionListeners.add(listener);
  }

  /**
   * Remove a listener for changes in the number of rows in the grid.
   *
   * @param listener The listener.
   */
  public void removeNRowsChangeActionListener(final ActionListener listener)
  {
    this.nRowsChangeActionListeners.remove(listener);
  }

  /**
   * Get the ReadableImage associated with a specified position in the array.
   *
   * @param col The column in the array.
   * @param row The row in the array.
   * @return The ReadableImage at that location.
   * @throws IndexOutOfBoundsException                     if <code>col</code> or <code>row</code> is greater than or equal to
   *                                                       the number of columns or rows in the array.
   * @throws com.velsavia.image.InvalidImageException       if the image is not readable (e.g. does not exist).
   * @throws com.velsavia.io.UnsetImageException            if the image at that position has not been set.
   */
  public synchronized ReadableImage getReadableImage(final int col,
                                                     final int row)
          throws InvalidImageException, UnsetImageException
  {
    // Indices are checked against the current size, not the array size, so hidden slots are
    // rejected.
    if (col >=
            this.getNCols() ||
            col < 0)
      throw new IndexOutOfBoundsException("invalid image column index: " + col);
    if (row >=
            this.getNRows() ||
            row < 0)
      throw new IndexOutOfBoundsException("invalid image row index: " + row);

    return this.panelArray[row][col].getReadableImage();
  }

  /**
   * Clear all the images: set all to null.
   */
  public synchronized void clearAllImages()
  {
    // All slots are scanned, and empty slots for hidden rows and columns are skipped.
    for (int row = 0; row < this.panelArray.length; row++)
      for (int col = 0; col < this.panelArray[0].length; col++)
        if (this.panelArray[row][col] != null)
          this.panelArray[row][col].setFile((File)null);
  }

  /**
   * Set the default preferences.
   */
  public synchronized void setDefaults()
  {
    // Like setNCols and setNRows, this fires a change event for each column and row added or
    // removed.
    this.setNCols(this.defaultNCols);
    this.setNRows(this.defaultNRows);
  }

  /**
   * Save the default number of columns and rows.
   *
   * @param preferences The preferences object to modify.
   */
  public void savePreferences(final Preferences preferences)
  {
    // The current size is stored, so the next grid built with these preferences starts at this
    // size.
    ImageGrid.savePreferredNCols(preferences, this.getNCols());
    ImageGrid.savePreferredNRows(preferences, this.getNRows());
  }

  /**
   * Show an error message.
   *
   * @param message The message.
   */
  public void showError(final String message)
  {
    this.parent.showError(message);
  }

  /**
   * Set the working directory.
   *
   * @param workingDirectory The working directory.
   */
  synchronized void setWorkingDirectory(final File workingDirectory)
  {
    // A path that is not an existing directory is replaced by its parent. For example,
    // "scans/a.img" becomes "scans".
    if (workingDirectory != null)
      if (workingDirectory.isDirectory())
        this.currentWorkingDirectory = workingDirectory;
      else
        this.currentWorkingDirectory = workingDirectory.getParentFile();
    else
      this.currentWorkingDirectory = null;

    // update existing image panels:
    for (int row = 0; row < this.panelArray.length; row++)
      for (int col = 0; col < this.panelArray[0].length; col++)
        if (this.panelArray[row][col] != null)
          this.panelArray[row][col].setWorkingDirectory(this.currentWorkingDirectory);
  }

  /**
   * Get the working directory.
   *
   * @return the working directory.
   */
  public synchronized File getWorkingDirectory()
  {
    return this.currentWorkingDirectory;
  }

  /**
   * Set the class of image to filter.
   *
   * @param imageClassToFilter A ReadableImage subclass, or null to ignore class.
   */
  public synchronized void setImageFilterClass(final Class<? extends ReadableImage> imageClassToFilter)
  {
    // A null class means no class filter. New panels read this field when they are created.
    this.imageClassToFilter = imageClassToFilter;

    // change filter on all image panels:
    for (int row = 0; row < this.panelArray.length; row++)
      for (int col = 0; col < this.panelArray[0].length; col++)
        if (this.panelArray[row][col] != null)
          this.panelArray[row][col].setImageFilterClass(this.imageClassToFilter);
  }

  /**
   * Get the class of image filtered.
   *
   * @return the class of image filtered.
   */
  public synchronized Class<? extends ReadableImage> getImageFilterClass()
  {
    return this.imageClassToFilter;
  }

  /**
   * Add an image panel to the grid.
   *
   * @param panel The image panel.
   * @param col   The column index.
   * @param row   The row index.
   */
  private synchronized void addPanel(final InputImageSelectionPanel panel,
                                     final int col,
                                     final int row)
  {
    // The panel is placed at col + 1, row + 1 because grid row 0 and grid column 0 hold the
    // headers.
    this.panelArray[row][col] = panel;
    GridBagConstrainer.constrain(this.gridPanel,
            this.panelArray[row][col],
            col + 1, row + 1,
            1, 1,
            GridBagConstraints.HORIZONTAL,
            GridBagConstraints.NORTHWEST,
            1.0, 0.0,
            0, 0, 0, 0);
  }

  /**
   * Get the images from the grid.
   * It is assumed that the image in each panel has been set, and that this image is valid.
   *
   * @return An array of ReadableImages, of size (<code>#rows</code>, <code>#columns</code>).
   * @throws com.velsavia.image.InvalidImageException if any image is invalid.
   * @throws com.velsavia.io.UnsetImageException      if any image has not been set.
   */
  public synchronized ReadableImage[][] getReadableImages()
          throws InvalidImageException, UnsetImageException
  {
    final int nCols = this.getNCols();
    final int nRows = this.getNRows();

    final ReadableImage[][] result = new ReadableImage[nRows][nCols];
    for (int row = 0; row < nRows; row++)
    {
      final String rowDescription = "row " + (row + 1);
      final String rowLabelText;
      // rowName is null after a single row has been labelled, so the header's own text is used
      // instead.
      if (this.rowName != null)
        rowLabelText = this.rowName + " " + (row + 1);
      else
        rowLabelText = this.rowHeaders[row].getText();
      for (int col = 0; col < nCols; col++)
        try
        {
          result[row][col] = this.getReadableImage(col, row);
        }
        catch (UnsetImageException u)
        {
          // The error is rethrown with a 1-based position, for example "image for time point 2,
          // contrast 1 has not been set". Only the new message is kept.
          throw new UnsetImageException("image for " +
                  this.columnName + " " + (col + 1) +
                  ", " + rowLabelText + " has not been set");
        }
        catch (InvalidImageException e)
        {
          // The cause's message is kept, but the cause itself is not attached.
          throw new InvalidImageException("for image at " +
                  this.columnName + " " + (col + 1) +
                  ", " + rowLabelText + ": " + e.getMessage());
        }
    }

    return result;
  }

  /**
   * Remove an image panel from the grid.
   *
   * @param col The column index.
   * @param row The row index.
   */
  private synchronized void removePanel(final int col, final int row)
  {
    // Setting the slot to null is what makes getNRows and getNCols count this row or column as
    // gone.
    this.gridPanel.remove(this.panelArray[row][col]);
    this.panelArray[row][col] = null;
  }

  /**
   * Test the image grid.
   *
   * @param argv The command line argument vector.
   */
  public static void main(String[] argv)
  {
    final TestFrame testFrame = new TestFrame();
    // This builds 2 columns (range 2 to 3) and 2 rows (range 2 to 6), with both rows and columns
    // selectable. No preferences are given, so the initial values are used.
    final ImageGrid imageGrid = new ImageGrid(testFrame, null, 2, 2, 3, 2, 2, 2, 6, 2, true, true);
    imageGrid.setColumnLabel("time point");
    imageGrid.setRowLabel("contrast");
    testFrame.setScrollableContent(imageGrid);
    testFrame.setVisible(true);
    testFrame.pack();
  }

}
