package com.velsavia.apps.jim;

import com.velsavia.util.ComponentUtils;
import com.velsavia.util.DoneButton;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A dialog for managing existing ROI annotations sets.
 */
class ROIAnnotationSet$ManageROIAnnotationSetDialog
    extends JDialog
{
    /**
     * May be null, as in the test routine; useSelected checks for that.
     */
    private final ROIToolkitDialog owner;                   // the owning ROI Toolkit dialog

    private DefaultListModel<String> listModel;  // where to get / put the list of ROI annotations set names
    final JList<String>      setList; // the list of ROI annotations set names
    private final JTextField statusField;
    final JButton editButton, deleteButton, useButton;

    ROIAnnotationSet$ManageROIAnnotationSetDialog(final ROIToolkitDialog owner)
    {
        // Modal, so setVisible(true) blocks the caller until this dialog is hidden.
        super(owner, "Manage ROI Annotation Sets", true);

        this.owner = owner;
        this.listModel = new DefaultListModel<String>();
        this.setList = new JList<String>(this.listModel);
        this.setList.setToolTipText("Shows the current list of ROI annotation sets.");
        this.statusField = new JTextField();
        this.editButton = new JButton("Edit Selected Set");
        this.deleteButton = new JButton("Delete Selected Set");
        this.useButton = new JButton("Use Selected Set");
        this.editButton.setToolTipText("Click to edit the selected ROI annotation set.");
        this.deleteButton.setToolTipText("Click to delete the selected ROI annotation set.");
        this.useButton.setToolTipText("<html>Click to use the selected ROI annotation set<br>and exit this dialog.");

        // find out what ROI annotation sets exist
        List<ROIAnnotationSet> annotationsSets = ROIAnnotationSet.getAllSets();
        ROIAnnotationSet setToSelect = ROIAnnotationSet.getCurrentSet();
        int index = 0;
        for (ROIAnnotationSet set : annotationsSets)
        {
            this.listModel.addElement(set.getName());
            // Rows in the list model follow the order of getAllSets, so row 0 is always "None".
            if (set.equals(setToSelect))
                this.setList.setSelectedIndex(index);
            index++;
        }
        // set up to track selection events for the list of ROI annotation sets
        this.setList.addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent evt)
            {
                // Row 0 is the "None" set, which cannot be edited or deleted.
                boolean disable = (setList.getSelectedIndex() == 0);

                if ((editButton != null) && (deleteButton != null))
                {
                    // change sensitivity of the edit / delete buttons depending on what is selected
                    editButton.setEnabled(!disable);
                    deleteButton.setEnabled(!disable);
                }
                // Use needs only some selection and stays enabled for "None", which means using no
                // annotations set.
                if (useButton != null) // not disabled if the disabled item is selected
                    useButton.setEnabled(setList.getSelectedIndex() >= 0);

            } // valueChanged method

        } // anonymous inner class
        ); // call to addListSelectionListener

        // by default "None" will be selected, so this is equivalent to selecting nothing
        boolean disable = (setList.getSelectedIndex() == 0);

        // change sensitivity of the edit / delete buttons
        this.editButton.setEnabled(!disable);
        this.deleteButton.setEnabled(!disable);
        // The initial selection was made before the listener existed, so the button states are set
        // here by hand.
        this.useButton.setEnabled(this.setList.getSelectedIndex() >= 0);

        //                          *** set up the buttons ***

        // create a button for creating a new ROI annotations set
        final JButton addButton = new JButton("Create a New Set");
        addButton.setToolTipText("Click to create a new ROI annotation set");

        final Insets insets = ComponentUtils.NULL_INSETS;
        this.useButton.setMargin(insets);
        this.useButton.addActionListener(
                new ActionListener()
                {
                    public void actionPerformed(ActionEvent evt)
                    {
                        useSelected();
                    }

                }); // anonymous inner class

        addButton.setMargin(insets);
        addButton.addActionListener(
                new ActionListener()
                {
                    public void actionPerformed(ActionEvent evt)
                    {
                        createSet();
                    }

                }); // anonymous inner class

        this.editButton.setMargin(insets);
        this.editButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                editSet();
            }

        }); // anonymous inner class

        this.deleteButton.setMargin(insets);
        this.deleteButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                deleteSet();
            }

        }); // anonymous inner class

        // now lay out the panel holding the buttons
        final JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new GridBagLayout());
        // This spacer spans the five columns of row 1 and takes all extra height, which pushes the
        // buttons to the bottom of the panel.
        GridBagConstrainer.constrain(buttonPanel, new JPanel() /* dummy panel */,
                0, 0, 5, 1,
                GridBagConstraints.VERTICAL, GridBagConstraints.CENTER,
                0.0, 1.0,  // weightx, weighty
                0, 0, 0, 0); // top, left, bottom, right insets
        // The row 1 spacers weigh 1.0, 0.5, 0.5, 1.0 and 0.5 (3.5 in all) around the four buttons,
        // so 70 pixels of spare width split as 20, 10, 10, 20 and 10.
        GridBagConstrainer.constrain(buttonPanel, new JPanel(), 0, 1, 1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(buttonPanel, addButton, GridBagConstraints.RELATIVE, 1, 1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST,
                0.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(buttonPanel, new JPanel(), GridBagConstraints.RELATIVE, 1, 1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                0.5, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(buttonPanel, this.editButton, GridBagConstraints.RELATIVE, 1, 1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST,
                0.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(buttonPanel, new JPanel(), GridBagConstraints.RELATIVE, 1, 1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                0.5, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(buttonPanel, this.deleteButton, GridBagConstraints.RELATIVE, 1, 1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST,
                0.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(buttonPanel, new JPanel(), GridBagConstraints.RELATIVE, 1, 1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(buttonPanel, this.useButton, GridBagConstraints.RELATIVE, 1, 1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST,
                0.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(buttonPanel, new JPanel(), GridBagConstraints.RELATIVE, 1, 1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                0.5, 0.0,
                0, 0, 0, 0);

        //                          *** set up status area ***

        // set up the status area, which shouldn't be editable
        this.statusField.setEditable(false);

        // create a button for closing this dialog
        final DoneButton doneButton = new DoneButton(this);
        doneButton.setToolTipText("Click to finish managing ROI annotation sets.");

        final JPanel statusPanel = new JPanel();
        statusPanel.setLayout(new GridBagLayout());

        GridBagConstrainer.constrain(statusPanel, this.statusField, 0, 0, 1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(statusPanel, doneButton, 1, 0, 1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST,
                0.0, 0.0,
                0, 0, 0, 0);

        //                          *** layout the main frame ***

        final Container contentPane = this.getContentPane();
        contentPane.setLayout(new GridBagLayout());

        final JScrollPane scrollPane = new JScrollPane(this.setList);
        // Five rows show before the list scrolls.
        this.setList.setVisibleRowCount(5);

        GridBagConstrainer.constrain(contentPane, new JLabel("Current ROI annotation sets"),
                0, 0, 1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST,
                0.0, 0.0,
                0, 0, 0, 0);
        // Only the list grows in both directions when the dialog is resized; it has 10-pixel left
        // and right insets.
        GridBagConstrainer.constrain(contentPane, scrollPane,
                0, 1, 1, 1,
                GridBagConstraints.BOTH, GridBagConstraints.WEST,
                1.0, 1.0,
                0, 10, 0, 10);
        GridBagConstrainer.constrain(contentPane, buttonPanel,
                0, 2, 1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(contentPane, statusPanel,
                0, 3, 1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);

        // Pack first so the size is known before centring on the owner.
        this.pack();
        FrameUtils.centreComponent(this, owner);

    } // ManageROIAnnotationSetDialog constructor

    final void useSelected()
    {
        // Null when nothing is selected or when the selected name is no longer in the preferences.
        final ROIAnnotationSet set = getSelectedSet();
        if (this.owner != null)
            this.owner.setAnnotationSet(set);

        // Only the set's name is stored as the current choice; its annotations live under their
        // own key.
        ROIAnnotationSet.setCurrentSet(set);  // set this as current annotations set in prefs

        // exit this dialog
        this.setVisible(false);
    }


    final void createSet()
    {
        // The new dialog is modal, so this call returns only after it is hidden, by which time it
        // has called updateSet.
        try
        {
            (new ROIAnnotationSet$ROIAnnotationSetDialog(this,
                    "/com/velsavia/apps/jim",
                    null)).setVisible(true); // the dialog itself takes care of saving the set in the prefs
        }
        catch(InvalidArgumentException e)
        {
            // this happens if the user cancels or gives no name, so just set the status
            this.setStatus("Error: " + e.getMessage());
        }
    } // createSet method


    final void editSet()
    {
        try
        {
            // Looked up again from the preferences by the selected name, not taken from a cached
            // list.
            final ROIAnnotationSet setToEdit = getSelectedSet();
            if (setToEdit == null)
            {
                this.setStatus("Error: no ROI annotation set is selected.");
                return;
            }
            (new ROIAnnotationSet$ROIAnnotationSetDialog(this,
                    "/com/velsavia/apps/jim",
                    setToEdit.getName())).setVisible(true); // the dialog itself takes care of saving the set in the prefs
        }
        catch(InvalidArgumentException e)
        {
            // this happens if the user cancels or gives no name, so just set the status
            this.setStatus("Error: " + e.getMessage());
        }
    } // editSet method


    final void deleteSet()
    {
        final ROIAnnotationSet setToDelete = getSelectedSet();
        if (setToDelete == null)
        {
            this.setStatus("Error: no ROI annotation set is selected.");
            return;
        }
        // The preferences are rewritten before the row is removed, and the row is then removed by
        // name.
        ROIAnnotationSet.deleteSet(setToDelete);
        this.listModel.removeElement(setToDelete.getName());
    } // deleteSet method


    /**
     * Update a list of sets to save in the user's preferences.
     * If the set already exists in the preferences, it will be replaced.
     * If the set does not exist in the preferences, it will be added.
     *
     * @param setToUpdate the set to update in the prefs.
     */
    void updateSet(final ROIAnnotationSet setToUpdate)
    {
        // get all the existing annotation sets
        final List<ROIAnnotationSet> annotationSets = ROIAnnotationSet.getAllSets();
        boolean changed = false;
        // List index i matches list-model row i only while both follow getAllSets order; this
        // method keeps them aligned.
        for (int i = 0; i < annotationSets.size(); i++)
        {
            ROIAnnotationSet currentSet = annotationSets.get(i);
            if (currentSet.getName().equals(setToUpdate.getName()))
            {
                annotationSets.remove(i);          // remove anything else with the same name
                // Replacing at the same index keeps the set's position and its existing row in the
                // list model.
                annotationSets.add(i, setToUpdate);
                changed = true;
                // Selecting the row fires the selection listener, which updates the button states.
                this.setList.setSelectedIndex(i);  // select it
                break;
            }
        }
        if (!changed)
        {
            // A new name is appended to both lists so their indexes stay aligned, and it becomes
            // the last row.
            annotationSets.add(setToUpdate);
            this.listModel.addElement(setToUpdate.getName());
            this.setList.setSelectedIndex(annotationSets.size() - 1); // select the added set
        }
        // Writes every set, so the preferences end up exactly matching this list.
        ROIAnnotationSet.saveSets(annotationSets);

    } // updateSet method


    /**
     * @return the ROI annotations set that is currently selected in the list.
     */
    private ROIAnnotationSet getSelectedSet()
    {
        final String selectedName = this.setList.getSelectedValue();
        // Null when nothing is selected, and also when no loaded set carries the selected name.
        if (selectedName != null)
        {
            for (ROIAnnotationSet set : ROIAnnotationSet.getAllSets())
            {
                if (set.getName().equals(selectedName))
                    return set;
            }
        }

        return (ROIAnnotationSet)null;
    }

    /**
     * Displays the specified message in the status field.
     *
     * @param message the status message to display.
     */
    public synchronized void setStatus(final String message)
    {
        this.statusField.setText(message);
    }

} // class ROIAnnotationSet.ManageROIAnnotationSetDialog defined
