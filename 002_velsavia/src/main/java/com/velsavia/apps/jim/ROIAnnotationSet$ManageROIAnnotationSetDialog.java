/*
 * Modal dialog that lists the saved ROI annotation sets, with the "None" set always at row 0, and
 * lets the user pick, create, edit or delete them. Each action reloads the sets from the user
 * preferences through ROIAnnotationSet, so the list model holds only names and every lookup goes
 * by name. The model is filled in loadAll order, and updateSet relies on model row i matching
 * loadAll index i. Choosing a set stores it as current, tells the owning toolkit dialog when there
 * is one, and hides this dialog.
 */
package com.velsavia.apps.jim;

import com.velsavia.util.ComponentUtils;
import com.velsavia.util.DoneButton;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;

import java.awt.Container;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

class ROIAnnotationSet$ManageROIAnnotationSetDialog extends JDialog {
   private final ROIToolkitDialog owner;
   /**
    * Names only, one per set, in the order loadAll returned them when the dialog opened; deleteSet
    * and updateSet keep it in step with the stored sets.
    */
   private DefaultListModel<String> listModel = new DefaultListModel<>();
   /**
    * Package-visible, like the three buttons below, so the selection listener can read the
    * selected row and switch the buttons.
    */
   final JList<String> list = new JList<>(this.listModel);
   private final JTextField messageField = new JTextField();
   final JButton editButton = new JButton("Edit Selected Set");
   final JButton deleteButton = new JButton("Delete Selected Set");
   final JButton useButton = new JButton("Use Selected Set");

   ROIAnnotationSet$ManageROIAnnotationSetDialog(ROIToolkitDialog parent) {
      super(parent, "Manage ROI Annotation Sets", true);
      this.list.setToolTipText("Shows the current list of ROI annotation sets.");
      this.editButton.setToolTipText("Click to edit the selected ROI annotation set.");
      this.deleteButton.setToolTipText("Click to delete the selected ROI annotation set.");
      this.useButton.setToolTipText("<html>Click to use the selected ROI annotation set<br>and exit this dialog.");
      this.owner = parent;
      // Selects the row whose set equals the current one; equality is by name, and getCurrent
      // falls back to the None set, so with no stored match row 0 is selected.
      List<ROIAnnotationSet> roiAnnotationSets = ROIAnnotationSet.loadAll();
      ROIAnnotationSet current = ROIAnnotationSet.getCurrent();
      int i = 0;

      for (ROIAnnotationSet set : roiAnnotationSets) {
         this.listModel.addElement(set.getName());
         if (set.equals(current)) {
            this.list.setSelectedIndex(i);
         }
         i++;
      }

      // The listener is added after the initial selection and never sees it, so the next lines set
      // the button states once by hand with the same rules.
      this.list.addListSelectionListener(new ROIAnnotationSet$ManageROIAnnotationSetDialog$1(this));
      boolean disableEditAndDelete = this.list.getSelectedIndex() == 0;
      this.editButton.setEnabled(!disableEditAndDelete);
      this.deleteButton.setEnabled(!disableEditAndDelete);
      this.useButton.setEnabled(this.list.getSelectedIndex() >= 0);
      JButton createButton = new JButton("Create a New Set");
      createButton.setToolTipText("Click to create a new ROI annotation set");
      Insets buttonMargins = ComponentUtils.NULL_INSETS;
      this.useButton.setMargin(buttonMargins);
      this.useButton.addActionListener(new ROIAnnotationSet$ManageROIAnnotationSetDialog$2(this));
      createButton.setMargin(buttonMargins);
      createButton.addActionListener(new ROIAnnotationSet$ManageROIAnnotationSetDialog$3(this));
      this.editButton.setMargin(buttonMargins);
      this.editButton.addActionListener(new ROIAnnotationSet$ManageROIAnnotationSetDialog$4(this));
      this.deleteButton.setMargin(buttonMargins);
      this.deleteButton.addActionListener(new ROIAnnotationSet$ManageROIAnnotationSetDialog$5(this));
      JPanel buttonPanel = new JPanel();
      buttonPanel.setLayout(new GridBagLayout());
      GridBagConstrainer.constrain(buttonPanel, new JPanel(), 0, 0, 5, 1, 3, 10, 0.0D, 1.0D, 0, 0, 0, 0);
      GridBagConstrainer.constrain(buttonPanel, new JPanel(), 0, 1, 1, 1, 2, 17, 1.0D, 0.0D, 0, 0, 0, 0);
      GridBagConstrainer.constrain(buttonPanel, createButton, -1, 1, 1, 1, 0, 17, 0.0D, 0.0D, 0, 0, 0, 0);
      GridBagConstrainer.constrain(buttonPanel, new JPanel(), -1, 1, 1, 1, 2, 17, 0.5D, 0.0D, 0, 0, 0, 0);
      GridBagConstrainer.constrain(buttonPanel, this.editButton, -1, 1, 1, 1, 0, 17, 0.0D, 0.0D, 0, 0, 0, 0);
      GridBagConstrainer.constrain(buttonPanel, new JPanel(), -1, 1, 1, 1, 2, 17, 0.5D, 0.0D, 0, 0, 0, 0);
      GridBagConstrainer.constrain(buttonPanel, this.deleteButton, -1, 1, 1, 1, 0, 17, 0.0D, 0.0D, 0, 0, 0, 0);
      GridBagConstrainer.constrain(buttonPanel, new JPanel(), -1, 1, 1, 1, 2, 17, 1.0D, 0.0D, 0, 0, 0, 0);
      GridBagConstrainer.constrain(buttonPanel, this.useButton, -1, 1, 1, 1, 0, 17, 0.0D, 0.0D, 0, 0, 0, 0);
      GridBagConstrainer.constrain(buttonPanel, new JPanel(), -1, 1, 1, 1, 2, 17, 0.5D, 0.0D, 0, 0, 0, 0);
      this.messageField.setEditable(false);
      DoneButton doneButton = new DoneButton(this);
      doneButton.setToolTipText("Click to finish managing ROI annotation sets.");
      JPanel messagePanel = new JPanel();
      messagePanel.setLayout(new GridBagLayout());
      GridBagConstrainer.constrain(messagePanel, this.messageField, 0, 0, 1, 1, 2, 17, 1.0D, 0.0D, 0, 0, 0, 0);
      GridBagConstrainer.constrain(messagePanel, doneButton, 1, 0, 1, 1, 0, 17, 0.0D, 0.0D, 0, 0, 0, 0);
      Container contentPane = this.getContentPane();
      contentPane.setLayout(new GridBagLayout());
      byte i_padSides = 10;
      JScrollPane listScrollPane = new JScrollPane(this.list);
      this.list.setVisibleRowCount(5);
      GridBagConstrainer.constrain(contentPane, new JLabel("Current ROI annotation sets"), 0, 0, 1, 1, 0, 17, 0.0D, 0.0D, 0, 0, 0, 0);
      GridBagConstrainer.constrain(contentPane, listScrollPane, 0, 1, 1, 1, 1, 17, 1.0D, 1.0D, 0, i_padSides, 0, i_padSides);
      GridBagConstrainer.constrain(contentPane, buttonPanel, 0, 2, 1, 1, 2, 17, 1.0D, 0.0D, 0, 0, 0, 0);
      GridBagConstrainer.constrain(contentPane, messagePanel, 0, 3, 1, 1, 2, 17, 1.0D, 0.0D, 0, 0, 0, 0);
      // Packing first gives the dialog its final size, which centring over the parent needs.
      this.pack();
      FrameUtils.centreComponent(this, parent);
   }

   /**
    * The owner is null when the dialog is opened from ROIAnnotationSet.main, and then only the
    * stored current set name changes.
    */
   final void useSelectedSet() {
      ROIAnnotationSet set = this.getSelectedSet();
      if (this.owner != null) {
         this.owner.setROIAnnotationSet(set);
      }

      ROIAnnotationSet.setCurrent(set);
      this.setVisible(false);
   }

   /**
    * The editor gets this dialog as owner and the same preferences node path that ROIAnnotationSet
    * uses; a failure to build it is shown in the message field.
    */
   final void createSet() {
      try {
         new ROIAnnotationSet$ROIAnnotationSetDialog(this, "/com/velsavia/apps/jim", (String)null).setVisible(true);
      } catch (InvalidArgumentException e) {
         this.showMessage("Error: " + e.getMessage());
      }

   }

   /**
    * Passes the selected set's name to the editor; does nothing when the selected name matches no
    * stored set.
    */
   final void editSet() {
      try {
         ROIAnnotationSet set = this.getSelectedSet();
         if (set == null) {
            return;
         }
         ROIAnnotationSet$ROIAnnotationSetDialog dialog = new ROIAnnotationSet$ROIAnnotationSetDialog(this, "/com/velsavia/apps/jim", set.getName());
         dialog.setVisible(true);
      } catch (InvalidArgumentException e) {
         this.showMessage("Error: " + e.getMessage());
      }

   }

   /**
    * ROIAnnotationSet.delete rewrites the stored sets without this one, then the name leaves the
    * list; stored names are preference keys and so unique, so one row goes.
    */
   final void deleteSet() {
      ROIAnnotationSet set = this.getSelectedSet();
      if (set == null) {
         return;
      }
      ROIAnnotationSet.delete(set);
      this.listModel.removeElement(set.getName());
   }

   /**
    * Stores an edited or new set, matched by name. Example: with stored [None, A, B], a new B
    * replaces index 2 in place and selects row 2, leaving the model alone since the name is
    * unchanged; a new C is appended, added to the model and row 3 selected. The whole list is then
    * saved, and saveAll skips None.
    */
   void updateSet(ROIAnnotationSet newSet) {
      List<ROIAnnotationSet> allSets = ROIAnnotationSet.loadAll();
      boolean replaced = false;

      for(int i = 0; i < allSets.size(); ++i) {
         ROIAnnotationSet set = allSets.get(i);
         if (set.getName().equals(newSet.getName())) {
            allSets.remove(i);
            allSets.add(i, newSet);
            this.list.setSelectedIndex(i);
            replaced = true;
            break;
         }
      }

      if (!replaced) {
         allSets.add(newSet);
         this.listModel.addElement(newSet.getName());
         this.list.setSelectedIndex(allSets.size() - 1);
      }

      ROIAnnotationSet.saveAll(allSets);
   }

   /**
    * Looks the selected name up in a fresh load from the preferences; returns null when nothing is
    * selected or no stored set has that name, and the None row yields the None set because loadAll
    * always includes it.
    */
   private ROIAnnotationSet getSelectedSet() {
      String selectedName = this.list.getSelectedValue();
      if (selectedName != null) {
         List<ROIAnnotationSet> allSets = ROIAnnotationSet.loadAll();

         for (ROIAnnotationSet set : allSets) {
            if (set.getName().equals(selectedName)) {
               return set;
            }
         }
      }

      return null;
   }

   /**
    * Writes status text, such as errors from building the set editor, into the read-only field
    * beside the Done button.
    */
   public synchronized void showMessage(String message) {
      this.messageField.setText(message);
   }
}
