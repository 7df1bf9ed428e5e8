/*
 * A modal dialog for editing the ordered time points of one clinical trial. The constructor reads
 * the trial's time points from the database into the list model `timePoints`, and every later
 * action works on that model. Adding a point writes it to the database at once and then appends it
 * to the model. Moving and deleting change only the model; hiding the dialog hands the whole model
 * to `TimePointTable.syncTimePoints`, so those changes reach the database only then.
 */
package com.velsavia.dicom.db;

import com.velsavia.util.Beep;
import com.velsavia.util.ComponentUtils;
import com.velsavia.util.DoneButton;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.SQLException;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

/**
 * The class that handles editing of a list of time points for a clinical trial.
 */
class TimePointEditor extends JDialog {
    private final DatabaseManagerFrame owner;
    /**
     * The one in-memory copy of the trial's time points, shared by the list view, the move, delete
     * and add actions, and the sync run on hide; unlike the private fields it is package-private.
     */
    final DefaultListModel<TimePoint> timePoints = new DefaultListModel<TimePoint>();
    final JList<TimePoint> timePointList = new JList<TimePoint>(this.timePoints);
    final JButton moveUpButton = new JButton("Move Up");
    final JButton moveDownButton = new JButton("Move Down");
    final JButton deleteButton = new JButton("Delete Selected");
    private final JTextField pointIdField = new JTextField(10);
    private final JTextField descriptionField = new JTextField(30);
    private final JButton addButton = new JButton("Add to Time Points");
    private final JTextField statusField = new JTextField();
    /**
     * Primary key of the trial, taken once in the constructor and passed to both the save on add
     * and the sync on hide.
     */
    private final int trialKey;
    private final JLabel trialLabel;

    /**
     * Constructs the TimePointEditor for a given clinical trial.
     *
     * @param owner                  the owner of this dialog.
     * @param clinicalTrial          the clinical trial whose time points are edited.
     * @throws java.sql.SQLException if a database error occurred.
     * @throws InstantiationException if the database cannot be reached.
     */
    TimePointEditor(DatabaseManagerFrame owner, ClinicalTrial clinicalTrial) throws SQLException, InstantiationException {
        // The final argument makes the dialog modal, so a caller's `setVisible(true)` does not
        // return until the dialog is hidden again.
        super(owner, "Edit clinical trial Time Points ", true);

        moveUpButton.setToolTipText("Click to move the selected time point up the list.");
        moveDownButton.setToolTipText("Click to move the selected time point down the list.");
        deleteButton.setToolTipText("Click to delete the selected time point from the set.");
        pointIdField.setToolTipText("Enter a new time point ID here.");
        descriptionField.setToolTipText("Enter a new time description here.");
        addButton.setToolTipText("Click to add the time point to the trial.");

        this.owner = owner;
        this.trialKey = clinicalTrial.key;

        // Each point is appended at the current size, so the list keeps the order in which
        // `listTimePoints` returns the rows.
        for (TimePoint timePoint : TimePointTable.listTimePoints(owner.getDatabase().getConnection(), clinicalTrial.key))
            this.timePoints.add(this.timePoints.getSize(), timePoint);

        // The "<html>" prefix makes Swing render the label text as HTML.
        trialLabel = new JLabel("<html>Time points for trial : \"" + clinicalTrial.trialID + "\"");

        // make list to go in scroll pane
        JScrollPane listScrollPane = new JScrollPane(this.timePointList);
        this.timePointList.setVisibleRowCount(8);
        // Single selection lets move and delete work from the one index that `getSelectedIndex`
        // returns.
        this.timePointList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        this.timePointList.addListSelectionListener(new SelectionListener(this));

        // make the move/delete buttons
        this.moveUpButton.setMargin(ComponentUtils.NULL_INSETS);
        this.moveUpButton.setEnabled(false); // until a selection is made
        this.moveUpButton.addActionListener(new MoveUpListener(this));
        this.moveDownButton.setMargin(ComponentUtils.NULL_INSETS);
        this.moveDownButton.setEnabled(false); // until a selection is made
        this.moveDownButton.addActionListener(new MoveDownListener(this));
        this.deleteButton.setMargin(ComponentUtils.NULL_INSETS);
        this.deleteButton.setEnabled(false); // until a selection is made
        this.deleteButton.addActionListener(new DeleteListener(this));
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new GridBagLayout());
        // The empty panels get weightx 1.0 while the buttons get 0.0, so any extra width goes to
        // the spacers and the three buttons stay spread evenly across the row.
        GridBagConstrainer.constrain(buttonPanel,
                new JPanel(),
                0, 0,
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(buttonPanel,
                this.moveUpButton,
                GridBagConstraints.RELATIVE, 0,
                1, 1,
                GridBagConstraints.NONE, GridBagConstraints.EAST,
                0.0, 0.0,
                0, 0, 0, 4);
        GridBagConstrainer.constrain(buttonPanel,
                new JPanel(),
                GridBagConstraints.RELATIVE, 0,
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(buttonPanel,
                this.moveDownButton,
                GridBagConstraints.RELATIVE, 0,
                1, 1,
                GridBagConstraints.NONE, GridBagConstraints.EAST,
                0.0, 0.0,
                0, 0, 0, 4);
        GridBagConstrainer.constrain(buttonPanel,
                new JPanel(),
                GridBagConstraints.RELATIVE, 0,
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(buttonPanel,
                this.deleteButton,
                GridBagConstraints.RELATIVE, 0,
                1, 1,
                GridBagConstraints.NONE, GridBagConstraints.EAST,
                0.0, 0.0,
                0, 0, 0, 4);
        GridBagConstrainer.constrain(buttonPanel,
                new JPanel(),
                GridBagConstraints.RELATIVE, 0,
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);

        // make the add time point panel
        addButton.setMargin(ComponentUtils.NULL_INSETS);
        addButton.addActionListener(new AddListener(this));
        JPanel addTimePointPanel = new JPanel();
        addTimePointPanel.setLayout(new GridBagLayout());
        // The labels sit in columns 0 and 2 with no weight, while both text fields have weightx
        // 1.0 and share any extra width.
        GridBagConstrainer.constrain(addTimePointPanel,
                new JLabel("Time point ID:"),
                0, 0,
                1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST,
                0.0, 0.0,
                0, 4, 0, 4); // padRight 4, padLeft 4
        GridBagConstrainer.constrain(addTimePointPanel,
                this.pointIdField,
                1, 0,
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(addTimePointPanel,
                new JLabel("Description:"),
                2, 0,
                1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST,
                0.0, 0.0,
                0, 4, 0, 4); // padRight 4, padLeft 4
        GridBagConstrainer.constrain(addTimePointPanel,
                this.descriptionField,
                3, 0,
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(addTimePointPanel,
                this.addButton,
                4, 0,
                1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST,
                0.0, 0.0,
                0, 0, 0, 4);

        // make the done button
        DoneButton doneButton = new DoneButton(this);
        doneButton.setToolTipText("Click to complete changes for time point set for clinical trial " + clinicalTrial.trialID + ".");

        // make the status field
        this.statusField.setEditable(false);

        // put in the status bar
        JPanel statusBar = new JPanel();
        statusBar.setLayout(new GridBagLayout());
        GridBagConstrainer.constrain(statusBar,
                this.statusField,
                0, 0,
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(statusBar,
                doneButton,
                1, 0,
                1, 1,
                GridBagConstraints.NONE, GridBagConstraints.EAST,
                0.0, 0.0,
                0, 0, 0, 0);

        // now put everything in the JDialog
        Container contentPane = this.getContentPane();
        // Rows are stacked with `RELATIVE` y in this order: label, list, buttons, add panel,
        // status bar. Only the list has weighty 1.0, so it alone takes extra height when the
        // dialog grows.
        contentPane.setLayout(new GridBagLayout());
        GridBagConstrainer.constrain(contentPane,
                this.trialLabel,
                0, 0,
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                0.0, 0.0,
                0, 0, 0, 0
        );
        GridBagConstrainer.constrain(contentPane,
                listScrollPane,
                0, GridBagConstraints.RELATIVE,
                1, 1,
                GridBagConstraints.BOTH, GridBagConstraints.CENTER,
                1.0, 1.0,
                0, 0, 0, 0
        );
        GridBagConstrainer.constrain(contentPane,
                buttonPanel,
                0, GridBagConstraints.RELATIVE,
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
                1.0, 0.0,
                4, 0, 4, 0
        );
        GridBagConstrainer.constrain(contentPane,
                addTimePointPanel,
                0, GridBagConstraints.RELATIVE,
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
                1.0, 0.0,
                4, 0, 4, 0
        );
        GridBagConstrainer.constrain(contentPane,
                statusBar,
                0, GridBagConstraints.RELATIVE,
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
                1.0, 0.0,
                0, 0, 0, 0
        );
        // `pack` runs before centring because the centring uses the dialog's final size.
        this.pack();
        FrameUtils.centreComponent(this, owner);
    }

    /**
     * Adds the entered time point to the clinical trial.
     */
    final void addTimePoint() {

        // first check if time point field is valid
        String timePoint = this.pointIdField.getText().trim();
        // The text is trimmed first, so an ID made only of spaces also counts as empty.
        if (timePoint.isEmpty()) {
            Beep.boop();
            JOptionPane.showMessageDialog(this,
                    "Error: enter a Time Point ID.",
                    "Error!",
                    JOptionPane.ERROR_MESSAGE);
            setStatus("ERROR: enter a time point.");
            return;
        }

        for (int j = 0; j < timePoint.length(); j++) {
            char ch = timePoint.charAt(j);
            // Rejects the listed punctuation and every character from code 0 to 31, which includes
            // tab and newline. The error message shows the first bad character found.
            if (ch == '<' || ch == '>' || ch == ':' || ch == '"' || ch == '/' || ch == '\\' || ch == '|' || ch == '*' || ch <= 31) {
                Beep.boop();
                JOptionPane.showMessageDialog(this,
                        "Error: time ID contains an invalid character " + ch,
                        "Error!",
                        JOptionPane.ERROR_MESSAGE);
                setStatus("ERROR: invalid character");
                return;
            }

            // now look for a duplicate in the existing time point set
            int nTimePoints = this.timePoints.size();
            for (int k = 0; k < nTimePoints; k++) {
                // The match ignores case, so "week1" counts as a duplicate of an existing "WEEK1".
                if (this.timePoints.get(k).id.equalsIgnoreCase(timePoint)) {
                    Beep.boop();
                    JOptionPane.showMessageDialog(this,
                            "Error: time point ID is already in use",
                            "Error!",
                            JOptionPane.ERROR_MESSAGE);
                    setStatus("ERROR: duplicate time point ID");
                    return;
                }
            }
        } // for each character

        // check if we have a description
        String description = this.descriptionField.getText().trim();

        // add the timePoint to the set
        Connection connection = null;
        try {
            // A fresh connection is taken from the owner's database on each add and closed in the
            // `finally` block.
            DbManager database = owner.getDatabase();
            connection = database.getConnection();
            PrintStream ps = database.getLogStream();
            // The same value is both the stored position and the insertion point. With three
            // points already listed, the new one is saved with index 3 and appended as the fourth
            // row.
            int index = this.timePoints.getSize();
            TimePointTable.saveTimePoint(connection, timePoint, description, index, this.trialKey, ps);
            TimePoint newTimePoint = new TimePoint(timePoint, description);
            // The model changes only after `saveTimePoint` returns without throwing, so a failed
            // save leaves the list as it was.
            this.timePoints.add(index, newTimePoint);
        } catch (InvalidArgumentException ex) {
            // Each failure prints a stack trace and shows its message through the owner. The input
            // fields keep their text whether the add succeeds or fails.
            ex.printStackTrace();
            owner.showError(ex.getMessage());
        } catch (InstantiationException ex) {
            ex.printStackTrace();
            owner.showError(ex.getMessage());
        } catch (SQLException ex) {
            ex.printStackTrace();
            owner.showError(ex.getMessage());
        } finally {
            // An error while closing the connection is ignored, so it cannot hide the result of
            // the save.
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException ex) {
                    // ignore
                }
            }
        }
    } // addTimePoint()

    /**
     * Move the selected time point up the list.
     */
    final void moveUp() {
        int selected = this.timePointList.getSelectedIndex();
        // The test `selected > 0` skips both "no selection" (-1) and the top row. For example,
        // with A, B, C and B selected (index 1), B is removed and put back at index 0, giving B,
        // A, C.
        if (selected > 0) {
            // can actually move something - remove it and then insert it in the correct spot
            TimePoint timePoint = this.timePoints.get(selected);
            this.timePoints.remove(selected);
            this.timePoints.add(selected - 1, timePoint);
            // The selection follows the moved item, so repeated clicks keep moving the same point.
            this.timePointList.setSelectedIndex(selected - 1);
        }
    }

    /**
     * Move the selected time point down the list.
     */
    final void moveDown() {
        int selected = this.timePointList.getSelectedIndex();
        // The last row is skipped here. For example, with A, B, C and A selected (index 0), A is
        // removed and reinserted at index 1, giving B, A, C.
        if (selected < this.timePoints.size() - 1) {
            // can actually move something - remove it and then insert it in the correct spot
            TimePoint timePoint = this.timePoints.get(selected);
            this.timePoints.remove(selected);
            this.timePoints.add(selected + 1, timePoint);
            // The selection follows the moved item, so repeated clicks keep moving the same point
            // down.
            this.timePointList.setSelectedIndex(selected + 1);
        }
    }

    /**
     * When the dialog is hidden, syncs the clinical trial's time points in the database with the list.
     */
    @Override
    public void setVisible(boolean visible) {
        // Reorders and deletions reach the database only here. The default JDialog close action
        // also calls `setVisible(false)`, so closing the window runs the same sync.
        if (!visible) {
            // hiding the frame - resync that table
            try {
                // The sync runs before the superclass hides the window. A sync error is reported,
                // but the dialog still hides afterwards.
                TimePointTable.syncTimePoints(owner.getDatabase(), this.timePoints, this.trialKey);
            } catch (InvalidArgumentException ex) {
                ex.printStackTrace();
                owner.showError(ex.getMessage());
            } catch (InstantiationException ex) {
                ex.printStackTrace();
                owner.showError(ex.getMessage());
            } catch (SQLException ex) {
                ex.printStackTrace();
                owner.showError(ex.getMessage());
            }
        } // hiding
        super.setVisible(visible);
    } // setVisible(boolean)

    /**
     * Deletes the selected time point.
     */
    final void deleteSelected() {
        int index = this.timePointList.getSelectedIndex();
        // An index of -1 means nothing is selected, and nothing is removed. A removed point stays
        // in the database until the sync when the dialog hides.
        if (index >= 0) {
            this.timePoints.remove(index);
        }
    }

    /*
     * Sets the status field.
     */
    private synchronized void setStatus(String status) {
        // Callers call this right after showing the error dialog, so the status bar keeps the
        // latest error after the popup closes.
        this.statusField.setText(status);
    }
}
