package com.velsavia.apps.organise;

import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

/**
 * A Swing component for laying out a mosaic of images.
 *
 */
class MosaicPanel
        extends JPanel
{
    private static final int MAX_DIM = 10;
    private static final boolean DEFAULT_AUTO = true;
    private static final int DEFAULT_COLS = 6;
    private static final int DEFAULT_ROWS = 6;
    private static final String AUTO_KEY = "mosaicAuto";
    private static final String COLS_KEY = "mosaicNCols";
    private static final String ROWS_KEY = "mosaicNRows";

    /**
     * Constructor.
     *
     * @param frame the frame that contains this panel.
     */
    MosaicPanel(OrganiserToolFrame frame)
    {
        this.frame = frame;

        // preferences
        Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/organise/DeMosaic");

        this.setBorder(new TitledBorder("Mosaic layout"));

        this.autoCheckBox.setSelected(prefs.getBoolean(AUTO_KEY, DEFAULT_AUTO));
        this.autoCheckBox.setToolTipText("Select to try to determine the mosaic setup automatically");
        this.autoCheckBox.addActionListener(new AutoCheckListener(this));

        int nCols = prefs.getInt(COLS_KEY, DEFAULT_COLS);
        int nRows = prefs.getInt(ROWS_KEY, DEFAULT_ROWS);

        // Stored counts must lie within 1..MAX_DIM, since SpinnerNumberModel rejects an initial
        // value outside its bounds. Saved counts come from these spinners, so they stay in range.
        this.colsSpinner = new JSpinner(new SpinnerNumberModel(nCols, 1, MAX_DIM, 1));
        this.rowsSpinner = new JSpinner(new SpinnerNumberModel(nRows, 1, MAX_DIM, 1));

        this.colsSpinner.setToolTipText("Set the number of columns in a mosaic of slices");
        this.rowsSpinner.setToolTipText("Set the number of rows in a mosaic of slices");

        SpinnerChangeListener changeListener = new SpinnerChangeListener(this);
        this.colsSpinner.addChangeListener(changeListener);
        this.rowsSpinner.addChangeListener(changeListener);

        JPanel colsPanel = new JPanel();
        colsPanel.setLayout(new GridBagLayout());
        GridBagConstrainer.constrain(colsPanel, this.colsLabel, 0, 0, 1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST,
                0.0, 0.0, 0, 0, 0, 2);
        GridBagConstrainer.constrain(colsPanel, this.colsSpinner, 1, 0, 1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST,
                0.0, 0.0, 1, 0, 1, 0);
        GridBagConstrainer.constrain(colsPanel, new JPanel(), 2, 0, 1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0, 0, 0, 0, 0); // filler

        GridBagConstrainer.constrain(colsPanel, this.rowsLabel, 0, 1, 1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST,
                0.0, 0.0, 0, 0, 0, 2);
        GridBagConstrainer.constrain(colsPanel, this.rowsSpinner, 1, 1, 1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST,
                0.0, 0.0, 1, 0, 1, 0);
        GridBagConstrainer.constrain(colsPanel, new JPanel(), 2, 1, 1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0, 0, 0, 0, 0); // filler

        // create the mosaic grid
        this.layoutGrid = new MosaicGrid(this, nCols, nRows);

        this.setLayout(new GridBagLayout());
        GridBagConstrainer.constrain(this, this.autoCheckBox, 0, 0, 1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST,
                0.0, 0.0, 0, 0, 0, 0);
        GridBagConstrainer.constrain(this, colsPanel, 0, 1, 1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST,
                0.0, 0.0, 0, 0, 0, 0);
        GridBagConstrainer.constrain(this, this.layoutGrid, 0, 2, 1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0, 0, 0, 0, 0); // the slice selection grid

        this.layoutGrid.rebuild(nCols, nRows); // rebuild the grid once it has been added

        this.updateEnabled();
    }

    /**
     * Updates the enabledness of the panel, in response to a change in the state of the auto-check box.
     */
    void updateEnabled()
    {
        // While auto configuration is selected, all manual controls are disabled so they cannot be
        // mistaken for the active layout.
        this.colsLabel.setEnabled(!this.autoCheckBox.isSelected());
        this.rowsLabel.setEnabled(!this.autoCheckBox.isSelected());
        this.colsSpinner.setEnabled(!this.autoCheckBox.isSelected());
        this.rowsSpinner.setEnabled(!this.autoCheckBox.isSelected());
        this.layoutGrid.setEnabled(!this.autoCheckBox.isSelected());
    }

    /**
     * Resolves the layout of the mosaic from the panel settings.
     *
     * @param image the first input image (used in the case of auto mosaic setup).
     * @return the MosaicLayout corresponding to the currently set mosaic.
     * @throws InvalidArgumentException if there is an error in the layout.
     * @throws InvalidImageException if the pixels of the image cannot be read.
     */
    MosaicLayout resolveLayout(ReadableImage image)
            throws InvalidArgumentException, InvalidImageException
    {
        MosaicLayout layout;
        boolean isAuto = this.autoCheckBox.isSelected();
        // Auto mode examines the image pixels and ignores the grid. Manual mode uses the grid's
        // size and selection.
        if (isAuto)
            layout = new MosaicLayout(image, null);
        else
            layout = this.layoutGrid.getMosaicLayout();

        // save the preferences
        Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/organise/DeMosaic");
        // Preferences are written only after a layout has been built, because an exception skips
        // this. Counts are saved only in manual mode, so auto-detected sizes never replace the
        // manual defaults.
        prefs.putBoolean(AUTO_KEY, isAuto);
        if (!isAuto)
        {
            prefs.putInt(COLS_KEY, layout.getCols());
            prefs.putInt(ROWS_KEY, layout.getRows());
        }

        return layout;
    }

    /**
     * The automatic cols/rows determination check box.
     */
    final JCheckBox autoCheckBox = new JCheckBox("Auto configuration");

    /**
     * The label describing the cols setting, used to disable together with colsSpinner.
     */
    private final JLabel colsLabel = new JLabel("Number of columns in mosaic:");

    /**
     * The label describing the rows setting, used to disable together with rowsSpinner.
     */
    private final JLabel rowsLabel = new JLabel("Number of rows in mosaic:");

    /**
     * A reference to the parent frame.
     */
    final OrganiserToolFrame frame;

    /**
     * The cols spinner.
     */
    final JSpinner colsSpinner;

    /**
     * The rows spinner.
     */
    final JSpinner rowsSpinner;

    /**
     * The slice selection grid.
     */
    final MosaicGrid layoutGrid;
}
