/*
 * Modal dialog that builds the ordered list of annotations for one named ROI annotation set and
 * hands the finished set back to the managing dialog. The constructor either asks for a new set's
 * name or copies the annotations of the stored set with that name into one DefaultListModel. It
 * then wires the buttons to addAnnotation, moveUp, moveDown and deleteSelected, which all edit
 * that model, while a selection listener enables the move and delete buttons only when they can
 * act. Hiding the dialog through setVisible(false) copies the model into a new ROIAnnotationSet
 * and passes it to the parent's updateSet.
 */
package com.velsavia.apps.jim;

import com.velsavia.util.Beep;
import com.velsavia.util.ComponentUtils;
import com.velsavia.util.DoneButton;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.List;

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
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A dialog to control ROI annotation set editing.
 */
class ROIAnnotationSet$ROIAnnotationSetDialog extends JDialog
{
        /**
         * Holds the annotations in display order; it is the single source for both the visible
         * list and the set built in setVisible.
         */
        final DefaultListModel<String> listModel = new DefaultListModel<String>();
        /**
         * Shows listModel directly, so the index from getSelectedIndex is also the model index
         * used by every editing method.
         */
        final JList<String> list = new JList(this.listModel);

        final JButton moveUpButton = new JButton("Move Up");
        final JButton moveDownButton = new JButton("Move Down");
        final JButton deleteButton = new JButton("Delete Selected");

        /**
         * Text typed here is trimmed and checked by addAnnotation before it reaches the list.
         */
        private final JTextField annotationField = new JTextField(10);
        private final JButton addButton = new JButton("Add to Set");
        /**
         * Read-only line, made non-editable in the constructor, that shows the latest error from
         * addAnnotation through setStatus.
         */
        private final JTextField statusField = new JTextField();

        private final JLabel label;
        /**
         * Either the trimmed name typed for a new set or the name passed in; it labels the dialog
         * and names the ROIAnnotationSet built in setVisible.
         */
        private final String setName;
        /**
         * Receives the finished set through updateSet when this dialog is hidden.
         */
        private final ROIAnnotationSet$ManageROIAnnotationSetDialog parentDialog;

    /**
     * Creates a dialog to make a new ROI annotation set, or to edit an existing one.
     *
     * @param parent  parent dialog.
     * @param title   not used; the dialog always has the same title.
     * @param setName name of the ROI annotation set to edit, or null to make a new set.
     * @throws com.velsavia.util.InvalidArgumentException if the user cancels the input dialog, or does not enter a name.
     */
    ROIAnnotationSet$ROIAnnotationSetDialog(final ROIAnnotationSet$ManageROIAnnotationSetDialog parent,
                                            final String title,
                                            String setName)
                    throws InvalidArgumentException
    {
        // Modal, so a caller's setVisible(true) blocks until the dialog is hidden again.
        super(parent, "Create ROI Annotations Set", true);

        this.moveUpButton.setToolTipText("Click to move the selected ROI annotation up the list.");
        this.moveDownButton.setToolTipText("Click to move the selected ROI annotation down the list.");
        this.deleteButton.setToolTipText("Click to delete the selected ROI annotation from the set.");
        this.annotationField.setToolTipText("Enter a new ROI annotation here.");
        this.addButton.setToolTipText("Click to add the ROI annotation to the set.");

        this.parentDialog = parent;

        if (setName == null) // new set: ask the user for the annotation set name
        {
            // A null result means the input box was cancelled; a blank entry such as three spaces
            // trims to empty and is rejected, and in both cases the exception stops construction.
            // A name typed as "  Knee  " is stored as "Knee".
            String name = JOptionPane.showInputDialog(parent, "enter the name of this new ROI annotations set:");
            if (name == null)
            {
                throw new InvalidArgumentException("cancelled");
            }
            else if (name.trim().isEmpty())
            {
                throw new InvalidArgumentException("no name given for this ROI annotations set");
            }
            else
            {
                setName = name.trim();
            }
        }
        else // editing an existing set - find it, and fill in the components
        {
            // find the ROI annotations set
            for (ROIAnnotationSet set : ROIAnnotationSet.loadAll())
            {
                // Names are matched exactly and case-sensitively; if no stored set has this name
                // the list simply starts empty.
                if (set.getName().equals(setName))
                {
                    for (String annotation : set.annotations)
                    {
                        // Appending at getSize() keeps the annotations in their stored order.
                        this.listModel.add(this.listModel.getSize(), annotation);
                    }
                }
            }
        }
        this.setName = setName;
        // The <html> prefix makes the JLabel render its text as HTML.
        this.label = new JLabel("<html>Annotations list for: \"" + setName + "\"");

        JScrollPane listScrollPane = new JScrollPane(this.list);
        // Sets the scroll pane's preferred height to about eight rows; longer lists scroll.
        this.list.setVisibleRowCount(8);

        // Single selection lets each editing method act on the one index returned by
        // getSelectedIndex.
        this.list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        this.list.addListSelectionListener(new ListSelectionListener()
        {
            // selecting in the list enables the move and delete buttons.
            @Override
            public void valueChanged(ListSelectionEvent listSelectionEvent)
            {
                // if the selection changes, disable Move,  and Delete buttons:
                ROIAnnotationSet$ROIAnnotationSetDialog.this.moveUpButton.setEnabled(false);
                ROIAnnotationSet$ROIAnnotationSetDialog.this.moveDownButton.setEnabled(false);
                ROIAnnotationSet$ROIAnnotationSetDialog.this.deleteButton.setEnabled(false);
                // For a list of four entries: index 0 enables Move Down and Delete, index 3
                // enables Move Up and Delete, index 1 or 2 enables all three, and -1 (no
                // selection) leaves all three disabled.
                if (ROIAnnotationSet$ROIAnnotationSetDialog.this.list.getSelectedIndex() >= 0) // something selected
                {
                    if (ROIAnnotationSet$ROIAnnotationSetDialog.this.list.getSelectedIndex() > 0) // not first
                    {
                        ROIAnnotationSet$ROIAnnotationSetDialog.this.moveUpButton.setEnabled(true); // so can move up
                    }
                    if (ROIAnnotationSet$ROIAnnotationSetDialog.this.list.getSelectedIndex() < // not last:
                                    ROIAnnotationSet$ROIAnnotationSetDialog.this.listModel.size() - 1)
                    {
                        ROIAnnotationSet$ROIAnnotationSetDialog.this.moveDownButton.setEnabled(true); // so can move down
                    }
                    ROIAnnotationSet$ROIAnnotationSetDialog.this.deleteButton.setEnabled(true); // can always delete
                }
            }
        });

        this.moveUpButton.setMargin(ComponentUtils.NULL_INSETS);
        this.moveUpButton.setEnabled(false); // will be enabled depending on selection
        this.moveUpButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent actionEvent)
            {
                ROIAnnotationSet$ROIAnnotationSetDialog.this.moveUp();
            }
        });

        this.moveDownButton.setMargin(ComponentUtils.NULL_INSETS);
        this.moveDownButton.setEnabled(false); // will be enabled depending on selection
        this.moveDownButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent actionEvent)
            {
                ROIAnnotationSet$ROIAnnotationSetDialog.this.moveDown();
            }
        });

        this.deleteButton.setMargin(ComponentUtils.NULL_INSETS);
        this.deleteButton.setEnabled(false); // will be enabled depending on selection
        this.deleteButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent actionEvent)
            {
                ROIAnnotationSet$ROIAnnotationSetDialog.this.deleteSelected();
            }
        });

        // now lay out the buttons for moving/deleting the selected annotation
        JPanel moveDeletePanel = new JPanel();
        moveDeletePanel.setLayout(new GridBagLayout());
        // Filler panels with weightx 1.0 alternate with the three buttons, which have weight 0, so
        // spare width is shared equally among the four gaps and the buttons keep their preferred
        // size, evenly spaced.
        GridBagConstrainer.constrain(moveDeletePanel,
                                     new JPanel(),
                                     0, 0,
                                     1, 1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     1.0, 0.0,
                                     0, 0, 0, 0);
        // RELATIVE as gridx puts each component in the next column of row 0, after the one added
        // before it.
        GridBagConstrainer.constrain(moveDeletePanel,
                                     moveUpButton,
                                     GridBagConstraints.RELATIVE, 0,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.EAST,
                                     0.0, 0.0,
                                     0, 0, 0, 4);
        GridBagConstrainer.constrain(moveDeletePanel,
                                     new JPanel(),
                                     GridBagConstraints.RELATIVE, 0,
                                     1, 1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     1.0, 0.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(moveDeletePanel,
                                     moveDownButton,
                                     GridBagConstraints.RELATIVE, 0,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.EAST,
                                     0.0, 0.0,
                                     0, 0, 0, 4);
        GridBagConstrainer.constrain(moveDeletePanel,
                                     new JPanel(),
                                     GridBagConstraints.RELATIVE, 0,
                                     1, 1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     1.0, 0.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(moveDeletePanel,
                                     deleteButton,
                                     GridBagConstraints.RELATIVE, 0,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.EAST,
                                     0.0, 0.0,
                                     0, 0, 0, 4);
        GridBagConstrainer.constrain(moveDeletePanel,
                                     new JPanel(),
                                     GridBagConstraints.RELATIVE, 0,
                                     1, 1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     1.0, 0.0,
                                     0, 0, 0, 0);

        this.addButton.setMargin(ComponentUtils.NULL_INSETS);
        this.addButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent actionEvent)
            {
                ROIAnnotationSet$ROIAnnotationSetDialog.this.addAnnotation(); // add annotation to the list
            }
        });

        // now lay out the annotation entry panel bits
        JPanel addPackagePanel = new JPanel();
        addPackagePanel.setLayout(new GridBagLayout());
        GridBagConstrainer.constrain(addPackagePanel,
                                     new JLabel("ROI annotation:"),
                                     0, 0,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 4, 0, 4);
        // Only the text field has weightx 1.0, so it takes any extra width while the label and the
        // Add button keep their preferred size.
        GridBagConstrainer.constrain(addPackagePanel,
                                     this.annotationField,
                                     1, 0,
                                     1, 1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     1.0, 0.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(addPackagePanel,
                                     addButton,
                                     2, 0,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 0, 0, 4);

        // done button
        DoneButton doneButton = new DoneButton(this);
        // The tooltip uses the set name fixed above, so for a new set it shows the trimmed name
        // the user typed.
        doneButton.setToolTipText("Click to complete changes for annotation set " + setName + ".");

        this.statusField.setEditable(false);
        JPanel lowerButtonPanel = new JPanel();
        lowerButtonPanel.setLayout(new GridBagLayout());
        // The status field stretches across the row while the Done button stays at its preferred
        // size on the right.
        GridBagConstrainer.constrain(lowerButtonPanel,
                                     this.statusField,
                                     0, 0,
                                     1, 1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     1.0, 0.0,
                                     0, 0, 0, 0);

        GridBagConstrainer.constrain(lowerButtonPanel,
                                     doneButton,
                                     1, 0,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.EAST,
                                     0.0, 0.0,
                                     0, 0, 0, 0);

        // assemble components
        Container contentPane = this.getContentPane();
        contentPane.setLayout(new GridBagLayout());

        GridBagConstrainer.constrain(contentPane,
                                     this.label,
                                     0, 0,
                                     1, 1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 0, 0, 0);
        // Each section sits in column 0 and RELATIVE gridy stacks it below the one added before.
        // Only the list's scroll pane has weighty 1.0 and fills both ways, so resizing the dialog
        // grows the list while the other rows keep their height.
        GridBagConstrainer.constrain(contentPane,
                                     listScrollPane,
                                     0, GridBagConstraints.RELATIVE,
                                     1, 1,
                                     GridBagConstraints.BOTH,
                                     GridBagConstraints.CENTER,
                                     1.0, 1.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(contentPane,
                                     moveDeletePanel,
                                     0, GridBagConstraints.RELATIVE,
                                     1, 1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.CENTER,
                                     1.0, 0.0,
                                     4, 0, 4, 0);
        GridBagConstrainer.constrain(contentPane,
                                     addPackagePanel,
                                     0, GridBagConstraints.RELATIVE,
                                     1, 1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.CENTER,
                                     1.0, 0.0,
                                     4, 0, 4, 0);
        GridBagConstrainer.constrain(contentPane,
                                     lowerButtonPanel,
                                     0, GridBagConstraints.RELATIVE,
                                     1, 1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.CENTER,
                                     1.0, 0.0,
                                     0, 0, 0, 0);
        // now lay out the dialog
        this.pack();
        // Centring needs the size that pack has just computed, so it must come after pack.
        FrameUtils.centreComponent(this, parent);
    }

    /**
     * Method called when the user clicks on the add to set button.
     */
    final void addAnnotation()
    {
        // Surrounding whitespace is dropped first, so "  Left  " becomes "Left" and an all-space
        // entry counts as empty. A valid entry is appended at the end even if the same text is
        // already listed, and the field keeps its text afterwards.
        String annotation = this.annotationField.getText().trim();
        if (annotation.isEmpty())
        {
            Beep.boop();
            JOptionPane.showMessageDialog(this,
                                          "Error: enter an ROI annotation.",
                                          "Error!",
                                          JOptionPane.ERROR_MESSAGE);
            this.setStatus("ERROR: enter an ROI annotation.");
            return;
        }

        // check the annotation:
        //      invalid characters in the annotation are < > : " / \ | * and 31 or below
        for (int i = 0; i < annotation.length(); i++)
        {
            char ch = annotation.charAt(i);
            // Stops at the first bad character. Because trim already removed characters up to and
            // including space from both ends, only inner control characters, such as a tab between
            // two words, reach the ch <= 31 test; an entry like "T1/T2" fails on the slash.
            if (ch == '<' ||
                    ch == '>' ||
                    ch == ':' ||
                    ch == '"' ||
                    ch == '/' ||
                    ch == '\\' ||
                    ch == '|' ||
                    ch == '*' ||
                    ch <= 31)
            {
                Beep.boop();
                JOptionPane.showMessageDialog(this,
                                              "Error: ROI annotation contains an invalid character " + ch,
                                              "Error!",
                                              JOptionPane.ERROR_MESSAGE);
                // The status line gives only a short reason; the message box above also shows the
                // offending character.
                this.setStatus("ERROR: invalid character");
                return;
            }
        }

        // if got here, add the new annotation
        this.listModel.add(this.listModel.getSize(), annotation);
    }

    /**
     * Method called when the user clicks on the move item up button.
     */
    final void moveUp()
    {
        int selectedIndex = this.list.getSelectedIndex();
        if (selectedIndex > 0)
        {
            // do nothing if it is already at the top
            String item = this.listModel.get(selectedIndex);
            // Removing and re-inserting one place earlier swaps the item with its upper neighbour:
            // for [a, b, c] with c selected (index 2) the model becomes [a, c, b] and index 1 is
            // then selected.
            this.listModel.remove(selectedIndex);
            this.listModel.add(selectedIndex - 1, item);
            // Re-selecting keeps the moved item highlighted and lets the selection listener
            // recompute which buttons are enabled.
            this.list.setSelectedIndex(selectedIndex - 1);
        }
    }

    /**
     * Method called when the user clicks on the move item down button.
     */
    final void moveDown()
    {
        int selectedIndex = this.list.getSelectedIndex();
        // For [a, b, c] with a selected the model becomes [b, a, c] with index 1 selected; the
        // last index fails the size - 1 test, so nothing moves past the bottom.
        if (selectedIndex < (this.listModel.size() - 1))
        {
            // do nothing if it is already at the bottom
            String item = this.listModel.get(selectedIndex);
            this.listModel.remove(selectedIndex);
            this.listModel.add(selectedIndex + 1, item);
            this.list.setSelectedIndex(selectedIndex + 1);
        }
    }

    @Override
    public void setVisible(final boolean visible)
    {
        // Only hiding runs the hand-off to the parent; showing passes straight to JDialog.
        if (!visible)
        {
            // warn the user if we are going to create an empty ROI Annotations set
            if (this.listModel.size() < 1)
            {
                Object[] options = {"Continue", "Cancel"};
                // Cancel is the default choice. showOptionDialog returns the index of the chosen
                // option, so Cancel gives 1, which equals NO_OPTION, and the method returns with
                // the dialog still open; Continue (0) or closing the warning box (-1) falls
                // through to the hand-off.
                int result = JOptionPane.showOptionDialog(this,
                                                          "Warning: ROI annotation set is empty.\n" +
                                                                          "If you continue, this set will not be saved.",
                                                          "Warning!",
                                                          JOptionPane.YES_NO_OPTION,
                                                          JOptionPane.WARNING_MESSAGE,
                                                          null,
                                                          options,
                                                          options[1]);
                if (result == JOptionPane.NO_OPTION)
                {
                    return;                 // skip the setVisible call
                }
            }

            // copy the contents of the list to a list of annotations
            List<String> annotationList = new LinkedList<String>();
            // A new list is filled from the model so the parent receives the current order in a
            // list separate from the model.
            for (int i = 0; i < this.listModel.size(); i++)
            {
                annotationList.add(this.listModel.get(i));
            }
            // Runs before super.setVisible(false), so the parent already holds the updated set
            // when a blocked modal setVisible(true) call returns.
            this.parentDialog.updateSet(new ROIAnnotationSet(this.setName, annotationList));
        }
        super.setVisible(visible);
    }


    /**
     * Method called when the user clicks on the delete selected button.
     */
    final void deleteSelected()
    {
        int selectedIndex = this.list.getSelectedIndex();
        if (selectedIndex >= 0)
        {
            // do nothing if nothing is selected
            this.listModel.remove(selectedIndex);
        }
    }

    /**
     * Writes to the read-only status field; addAnnotation is its only caller here.
     */
    private synchronized void setStatus(final String status)
    {
        this.statusField.setText(status);
    }
}
