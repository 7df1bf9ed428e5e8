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
 * A dialog for creating and editing an ROI annotations set.
 */
class ROIAnnotationSet$ROIAnnotationSetDialog
    extends JDialog
{
    /**
     * The list in which the annotations are shown.
     */
    final DefaultListModel<String> annotationModel;
    /**
     * Single selection; see the constructor.
     */
    final JList<String> annotationList;

    /**
     * Enabled only for a suitable selection; see the selection listener in the constructor.
     */
    final JButton moveUpButton,       // allows user to move annotations on the list
            moveDownButton,
            deleteSelectedButton; // allows user to remove an annotation from the set

    // the manageDialog instance that launched this dialog
    private final ROIAnnotationSet$ManageROIAnnotationSetDialog manageDialog;

    /**
     * Trimmed for new sets. It becomes the preferences key suffix, so reusing an existing name
     * replaces that set on save.
     */
    private final String setName;  // the name of the annotations set we're creating / editing
    private final JLabel titleLabel;
    private final JTextField annotationField; // where to type in an annotation to add to the set
    private final JButton addButton;
    private final JTextField statusField;

    /**
     * Constructor.
     *
     * @param owner      the ManageROIAnnotationSetDialog dialog that launched this one.
     * @param prefsRoot  the location in the user's preferences for this application.
     * @param existingSet the name of an existing set that we are adding to / editing.
     *                    If null, a new set will be created.
     * @throws InvalidArgumentException if the user cancels this dialog or gives no name for a new set.
     */
    ROIAnnotationSet$ROIAnnotationSetDialog(final ROIAnnotationSet$ManageROIAnnotationSetDialog owner,
                       final String prefsRoot,
                       final String existingSet)
            throws InvalidArgumentException
    {
        // Modal, so the caller's setVisible(true) blocks until this dialog is hidden.
        super(owner, "Create ROI Annotations Set", true);

        this.annotationModel = new DefaultListModel<String>();
        this.annotationList = new JList<String>(this.annotationModel);
        final JScrollPane scrollPane = new JScrollPane(this.annotationList);
        this.moveUpButton = new JButton("Move Up");
        this.moveDownButton = new JButton("Move Down");
        this.deleteSelectedButton = new JButton("Delete Selected");
        this.annotationField = new JTextField(10);
        this.addButton = new JButton("Add to Set");
        this.statusField = new JTextField();

        this.moveUpButton.setToolTipText("Click to move the selected ROI annotation up the list.");
        this.moveDownButton.setToolTipText("Click to move the selected ROI annotation down the list.");
        this.deleteSelectedButton.setToolTipText("Click to delete the selected ROI annotation from the set.");
        this.annotationField.setToolTipText("Enter a new ROI annotation here.");
        this.addButton.setToolTipText("Click to add the ROI annotation to the set.");

        this.manageDialog = owner;

        // Null means a new set is created; otherwise it names the set to edit.
        String setName = existingSet;

        if (existingSet == null) // create new set
        {
            // ask the user for a name for this set
            final String name = JOptionPane.showInputDialog(owner, "enter the name of this new ROI annotations set:");

            // showInputDialog returns null on Cancel. The exception leaves the constructor, so the
            // dialog is never shown and nothing is saved.
            if (name == null)
                throw new InvalidArgumentException("cancelled");

            // A blank name is refused the same way; "  x  " is kept as "x".
            if (name.trim().isEmpty())
                throw new InvalidArgumentException("no name given for this ROI annotations set");

            setName = name.trim(); // remove leading and trailing white space
        }
        else // edit existing set - add existing annotations to the list model
        {
            List<ROIAnnotationSet> allAnnotationSets = ROIAnnotationSet.getAllSets();
            for (ROIAnnotationSet set : allAnnotationSets)
            {
                // If no loaded set has this name, the list starts empty and the name is still used
                // on save.
                if (set.getName().equals(setName))
                {
                    // Entries are copied into the model, so edits here do not touch the loaded
                    // set's list.
                    for (String maskName : set.annotations)   // copy the existing annotations
                    {
                        // Adding at the current size appends, keeping the stored order.
                        this.annotationModel.add(this.annotationModel.getSize(), maskName);
                    } // for each annotation in the set
                } // if this is the set we're looking for
            } // for each set
        } // if editing existing set
        this.setName = setName;

        // set up the title label,
        this.titleLabel = new JLabel("<html>Annotations list for: \"" + setName + "\"");

        // set up the scroll pane with the selection list in it. Only one item can be selected at a time
        this.annotationList.setVisibleRowCount(8);
        // Single selection means the move and delete actions act on exactly one index.
        this.annotationList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // set up to track selection events for the list of ROI annotations
        this.annotationList.addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent evt)
            {
                final int selectedIndex = annotationList.getSelectedIndex();

                // With three entries, index 0 allows down only, index 2 allows up only, and -1
                // (nothing selected) disables all three buttons.
                moveUpButton.setEnabled(selectedIndex > 0);
                moveDownButton.setEnabled((selectedIndex >= 0) && (selectedIndex < annotationModel.size() - 1));
                deleteSelectedButton.setEnabled(selectedIndex >= 0);

            } // valueChanged method

        } // anonymous inner class
        ); // call to addListSelectionListener

        this.moveUpButton.setMargin(ComponentUtils.NULL_INSETS);
        // Starts disabled because nothing is selected yet.
        this.moveUpButton.setEnabled(false);
        this.moveUpButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                moveUp();
            }
        });

        this.moveDownButton.setMargin(ComponentUtils.NULL_INSETS);
        this.moveDownButton.setEnabled(false);
        this.moveDownButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                moveDown();
            }
        });

        this.deleteSelectedButton.setMargin(ComponentUtils.NULL_INSETS);
        this.deleteSelectedButton.setEnabled(false);
        this.deleteSelectedButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                deleteSelected();
            }
        });

        // create a panel to hold the move up / down buttons
        final JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new GridBagLayout());
        // Four equal-weight spacers share the spare width evenly, spreading the three buttons
        // across the row.
        GridBagConstrainer.constrain(buttonPanel, new JPanel() /* dummy panel*/,
                0, 0, 1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0, // weightx, weighty
                0, 0, 0, 0 // top, left, bottom, right insets
        );
        GridBagConstrainer.constrain(buttonPanel, this.moveUpButton,
                GridBagConstraints.RELATIVE, 0, 1, 1,
                GridBagConstraints.NONE, GridBagConstraints.EAST,
                0.0, 0.0, // weightx, weighty
                0, 0, 0, 4); // top, left, bottom, right insets
        GridBagConstrainer.constrain(buttonPanel, new JPanel() /* dummy panel*/,
                GridBagConstraints.RELATIVE, 0, 1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0, // weightx, weighty
                0, 0, 0, 0 // top, left, bottom, right insets
        );
        GridBagConstrainer.constrain(buttonPanel, this.moveDownButton,
                GridBagConstraints.RELATIVE, 0, 1, 1,
                GridBagConstraints.NONE, GridBagConstraints.EAST,
                0.0, 0.0, // weightx, weighty
                0, 0, 0, 4); // top, left, bottom, right insets
        GridBagConstrainer.constrain(buttonPanel, new JPanel() /* dummy panel*/,
                GridBagConstraints.RELATIVE, 0, 1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0, // weightx, weighty
                0, 0, 0, 0 // top, left, bottom, right insets
        );
        GridBagConstrainer.constrain(buttonPanel, this.deleteSelectedButton,
                GridBagConstraints.RELATIVE, 0, 1, 1,
                GridBagConstraints.NONE, GridBagConstraints.EAST,
                0.0, 0.0, // weightx, weighty
                0, 0, 0, 4); // top, left, bottom, right insets
        GridBagConstrainer.constrain(buttonPanel, new JPanel() /* dummy panel*/,
                GridBagConstraints.RELATIVE, 0, 1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0, // weightx, weighty
                0, 0, 0, 0 // top, left, bottom, right insets
        );

        this.addButton.setMargin(ComponentUtils.NULL_INSETS);
        this.addButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                addAnnotation();
            }

        }); // anonymous inner class

        // create a panel to hold the add annotation row
        final JPanel addPanel = new JPanel();
        addPanel.setLayout(new GridBagLayout());
        GridBagConstrainer.constrain(addPanel, new JLabel("ROI annotation:"),
                0, 0, 1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST,
                0.0, 0.0, // weightx, weighty
                0, 4, 0, 4); // top, left, bottom, right insets
        GridBagConstrainer.constrain(addPanel, this.annotationField,
                1, 0, 1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0, // weightx, weighty
                0, 0, 0, 0); // top, left, bottom, right insets
        GridBagConstrainer.constrain(addPanel, this.addButton,
                2, 0, 1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST,
                0.0, 0.0, // weightx, weighty
                0, 0, 0, 4); // top, left, bottom, right insets


        //                          *** set up the status area ***

        // create a button for closing this dialog
        final DoneButton doneButton = new DoneButton(this);
        doneButton.setToolTipText("Click to complete changes for annotation set " + setName + ".");

        // set up the status area, which shouldn't be editable
        this.statusField.setEditable(false);

        final JPanel statusPanel = new JPanel();
        statusPanel.setLayout(new GridBagLayout());

        GridBagConstrainer.constrain(statusPanel, this.statusField,
                0, 0, 1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0, // weightx, weighty
                0, 0, 0, 0); // top, left, bottom, right insets
        GridBagConstrainer.constrain(statusPanel, doneButton,
                1, 0, 1, 1,
                GridBagConstraints.NONE, GridBagConstraints.EAST,
                0.0, 0.0, // weightx, weighty
                0, 0, 0, 0); // top, left, bottom, right insets

        //                          *** layout the main frame ***

        final Container contentPane = this.getContentPane();
        contentPane.setLayout(new GridBagLayout());

        GridBagConstrainer.constrain(contentPane, this.titleLabel,
                0, 0, 1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                0.0, 0.0, // weightx, weighty
                0, 0, 0, 0); // top, left, bottom, right insets
        // RELATIVE rows stack the components in the order they are added, below the title in row
        // 0.
        GridBagConstrainer.constrain(contentPane, scrollPane,
                0, GridBagConstraints.RELATIVE, 1, 1,
                GridBagConstraints.BOTH, GridBagConstraints.CENTER,
                1.0, 1.0, // weightx, weighty
                0, 0, 0, 0); // top, left, bottom, right insets
        GridBagConstrainer.constrain(contentPane, buttonPanel,
                0, GridBagConstraints.RELATIVE, 1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
                1.0, 0.0, // weightx, weighty
                4, 0, 4, 0); // top, left, bottom, right insets
        GridBagConstrainer.constrain(contentPane, addPanel,
                0, GridBagConstraints.RELATIVE, 1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
                1.0, 0.0, // weightx, weighty
                4, 0, 4, 0); // top, left, bottom, right insets
        GridBagConstrainer.constrain(contentPane, statusPanel,
                0, GridBagConstraints.RELATIVE, 1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
                1.0, 0.0, // weightx, weighty
                0, 0, 0, 0); // top, left, bottom, right insets

        this.pack();
        FrameUtils.centreComponent(this, this.manageDialog);

    } // ROIAnnotationSetDialog constructor


    /**
     * Adds an annotation to the set being edited.
     */
    final void addAnnotation()
    {
        // get the annotation the user has typed in
        final String newAnnotation = this.annotationField.getText().trim();
        // Surrounding white space is dropped and an empty or all-blank entry is refused. No
        // duplicate check is made, so the same text can be added twice.
        if (newAnnotation.isEmpty())
        {
            Beep.boop();
            JOptionPane.showMessageDialog(this,
                    "Error: enter an ROI annotation.",
                    "Error!",
                    JOptionPane.ERROR_MESSAGE);
            this.setStatus("ERROR: enter an ROI annotation.");
            return;
        }

        // check for characters that are not allowed in an annotation
        for (int i = 0; i < newAnnotation.length(); i++)
        {
            char chr = newAnnotation.charAt(i);
            // Refuses < > : " / \ | * and every char from 0 to 31, so "a/b" or a tab is refused
            // while inner spaces are kept.
            if ((chr == '<') ||
                    (chr == '>') ||
                    (chr == ':') ||
                    (chr == '"') ||
                    (chr == '/') ||
                    (chr == '\\') ||
                    (chr == '|') ||
                    (chr == '*') ||
                    (chr <= 31))      // control character
            {
                Beep.boop();
                JOptionPane.showMessageDialog(this,
                        "Error: ROI annotation contains an invalid character " + chr,
                        "Error!",
                        JOptionPane.ERROR_MESSAGE);
                this.setStatus("ERROR: invalid character");
                return;
            }
        }

        // OK, the annotation seems valid - add it to the list
        this.annotationModel.add(this.annotationModel.getSize(), newAnnotation);

    } // addAnnotation method

    /**
     * Moves the selected annotation up the list.
     */
    final void moveUp()
    {
        int index = this.annotationList.getSelectedIndex();
        // Index 0 cannot move up, and -1 means no selection; both leave the list unchanged.
        if (index > 0)
        {
            String annotation = this.annotationModel.get(index);
            this.annotationModel.remove(index);
            // Remove, then reinsert one place higher: [a, b, c] with index 2 becomes [a, c, b].
            this.annotationModel.add(index - 1, annotation);
            // Reselecting the moved entry lets repeated clicks keep moving it and refreshes the
            // button states.
            this.annotationList.setSelectedIndex(index - 1);
        }
    }

    /**
     * Moves the selected annotation down the list.
     */
    final void moveDown()
    {
        int index = this.annotationList.getSelectedIndex();
        // The last entry (index size - 1) stays put; the button is enabled only for a selection
        // above it.
        if (index < annotationModel.size() - 1)
        {
            String annotation = this.annotationModel.get(index);
            this.annotationModel.remove(index);
            this.annotationModel.add(index + 1, annotation);
            this.annotationList.setSelectedIndex(index + 1);
        }
    }

    public void setVisible(boolean visible)
    {
        // Every hide goes through here, so a non-empty set is handed to the managing dialog before
        // the window goes away.
        if (!visible) // we're exiting
        {
            // An empty set asks first; choosing Cancel returns without hiding, so editing can go
            // on.
            if (this.annotationModel.size() < 1)
            {
                final Object[] options = {"Continue", "Cancel"};
                int n = JOptionPane.showOptionDialog(this,
                        "Warning: ROI annotation set is empty.\n" +
                                "If you continue, this set will not be saved.",
                        "Warning!",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.WARNING_MESSAGE,
                        null,     //don't use a custom Icon
                        options,  //the titles of buttons
                        options[1]); //default button title
                // Index 1 is "Cancel". Closing the option dialog gives -1, which carries on as if
                // "Continue" were chosen.
                if (n == 1) // user cancelled
                    return;
                super.setVisible(false);
                return;
            }

            // add the annotations in the list model to the annotations set
            final List<String> annotations = new LinkedList<String>();
            // Copied into a new list so the saved set does not share the list model.
            for (int i = 0; i < this.annotationModel.size(); i++)
                annotations.add(this.annotationModel.get(i));

            // updateSet rewrites all sets in the preferences and selects this one in the managing
            // dialog.
            this.manageDialog.updateSet(new ROIAnnotationSet(this.setName, annotations));
        }

        // Called last, so hiding happens only after saving; showing comes straight here.
        super.setVisible(visible);

    } // setVisible method

    /**
     * Deletes the selected annotation.
     */
    final void deleteSelected()
    {
        final int index = annotationList.getSelectedIndex();
        // -1 means nothing is selected, and nothing is removed.
        if (index >= 0)
            annotationModel.remove(index);

    } // deleteSelected method

    /**
     * Displays the specified message in the status field.
     *
     * @param message the status message to display.
     */
    private synchronized void setStatus(final String message)
    {
        this.statusField.setText(message);
    }

} // class ROIAnnotationSet.ROIAnnotationSetDialog defined
