/*
 * A bordered Swing panel that offers one radio button for each CostFunction value and marks the
 * one matching the stored preference. When built with edge matching, it also adds a check box that
 * shows or hides a feature sub-panel holding an ROI file chooser and a time point spinner.
 * Otherwise all of those controls stay null, and every method checks for that before using them.
 * getCostFunction recovers the enum from the selected button's text, and savePreferences passes
 * it, together with the check box state, to CostFunction.saveSettings. EdgeMatchActionListener
 * reads the package-private owner, featurePanel and edgeMatchCheckBox fields to toggle the
 * sub-panel and repack the window.
 */
package com.velsavia.apps.register;

import com.velsavia.io.UnsetFileException;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIFileSelectionPanel;
import com.velsavia.util.ComponentUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.MultiContrastAnalysisFrame;
import com.velsavia.util.PreferencesSettable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.io.IOException;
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
import javax.swing.border.TitledBorder;

/**
 * A panel for controlling the cost function.
 */
public class CostFunctionPanel extends JPanel implements PreferencesSettable
   
   {
   /**
    * Filled in CostFunction.values() order, one button per value, so setDefaults can treat index 0
    * as the first cost function.
    */
   private final List<JRadioButton> 
                      radioButtons = new LinkedList<JRadioButton>();
   /**
    * Package-private so EdgeMatchActionListener can pack and repaint this window after showing or
    * hiding the feature panel.
    */
   final Window       owner;
   /**
    * Set only in the constructor, to the button that matched the stored preference, and never
    * changed by later clicks, so setDefaults restores that loaded choice; stays null if no value
    * matched.
    */
   private JRadioButton selectedRadioButton;
   /**
    * Null when the panel is built without edge matching; every method checks this field for null
    * before touching any edge-matching control.
    */
   final JCheckBox    edgeMatchCheckBox;
   /**
    * Built in the edge-matching branch only; getFeatureROIs reads from it only while the check box
    * is selected.
    */
   private final ROIFileSelectionPanel roiFileSelectionPanel;
   /**
    * Package-private so the listener can toggle its visibility; holds the ROI row and, beneath it,
    * the time point row.
    */
   final JPanel       featurePanel;
   private final JPanel       timePointPanel;
   /**
    * Allows whole numbers from 1 to 1000 in steps of 1, starting at 1.
    */
   private final JSpinner     timePointSpinner;
   
   /**
    * Constructor.
    * @param owner the owning window.
    * @param preferences the preferences store for this panel.
    * @param includeEdgeMatch include edge matching option.
    */
   public CostFunctionPanel(final Window owner,
                            final Preferences preferences,
                            final boolean includeEdgeMatch)
      {
      super();
      // Kept for the listener, which packs this window when the feature panel appears or
      // disappears.
      this.owner = owner;

      this.setBorder(new TitledBorder("Cost function"));

      this.setLayout(new GridBagLayout());

      // The edge-matching controls are final, so both branches must assign every one of them; the
      // else branch assigns null to each.
      if (includeEdgeMatch)
         {
         this.edgeMatchCheckBox = new JCheckBox("Include edge matching");
         // The check box starts from the stored edge-matching flag, falling back to unchecked when
         // none is stored.
         this.edgeMatchCheckBox.setSelected(CostFunction.loadEdgeMatching(preferences, false));
         this.edgeMatchCheckBox.setToolTipText("<html>Select if you want to include edge matching<br>" +
                                               " information in the cost function");
         // Clicking the box shows or hides featurePanel to match its new state and repacks the
         // owner so the window resizes.
         this.edgeMatchCheckBox.addActionListener(new EdgeMatchActionListener(this));

         this.featurePanel = new JPanel();
         this.featurePanel.setLayout(new GridBagLayout());
         this.timePointPanel = new JPanel();
         this.timePointPanel.setLayout(new GridBagLayout());
         // time point panel and control:
         this.timePointSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 1000, 1));
         GridBagConstrainer.constrain(this.timePointPanel,
                                      new JLabel("Time point at which ROIs are defined:"),
                                      0, 0,
                                      1, 1,
                                      0,
                                      GridBagConstraints.WEST,
                                      0D, 0D,
                                      0, 0, 0, 2);
         GridBagConstrainer.constrain(this.timePointPanel,
                                      this.timePointSpinner,
                                      1, 0,
                                      1, 1,
                                      0,
                                      GridBagConstraints.WEST,
                                      0D, 0D,
                                      0, 0, 0, 0);
         // An empty panel with horizontal fill and a weight of 1 takes the spare width of the row,
         // keeping the label and spinner packed to the left.
         GridBagConstrainer.constrain(this.timePointPanel,
                                      new JPanel(),
                                      2, 0,
                                      1, 1,
                                      GridBagConstraints.HORIZONTAL,
                                      GridBagConstraints.EAST,
                                      1D, 0D,
                                      0, 0, 0, 0);

         // feature file selection panel:
         if (owner instanceof MultiContrastAnalysisFrame)
            this.roiFileSelectionPanel = new ROIFileSelectionPanel((MultiContrastAnalysisFrame)owner,
                                              "contains the ROIs that outline the feature(s)");
         else
            this.roiFileSelectionPanel = new ROIFileSelectionPanel(null, "Feature(s)");
         // The ROI chooser built above receives the owner only when it is a
         // MultiContrastAnalysisFrame; any other window type gets null and a shorter description.
         GridBagConstrainer.constrain(this.featurePanel,
                                      new JLabel("Feature(s) ROI file:"),
                                       0, 0,
                                       1, 1,
                                       0,
                                       GridBagConstraints.WEST,
                                       0D, 0D,
                                       0, 0, 0, 4);
         GridBagConstrainer.constrain(this.featurePanel,
                                      this.roiFileSelectionPanel,
                                      1, 0,
                                      1, 1,
                                      GridBagConstraints.HORIZONTAL,
                                      GridBagConstraints.EAST,
                                      1D, 0D,
                                      0, 0, 0, 0);
         // The time point row goes beneath the ROI row inside the feature panel, so both are
         // hidden or shown together.
         GridBagConstrainer.constrain(this.featurePanel,
                                      this.timePointPanel,
                                      0, 1,
                                      0, 1,
                                      GridBagConstraints.HORIZONTAL,
                                      GridBagConstraints.WEST,
                                      1D, 0D,
                                      0, 0, 0, 0);
         }
      else
         {
         // Every edge-matching control is null here, which is why getTimePoint and getFeatureROIs
         // return null and setEnabled skips them.
         this.edgeMatchCheckBox = null;
         this.featurePanel = null;
         this.roiFileSelectionPanel = null;
         this.timePointPanel = null;
         this.timePointSpinner = null;
         }

      // The group makes the buttons mutually exclusive, so at most one cost function is selected
      // at a time.
      final ButtonGroup costFunctionGroup = new ButtonGroup();
      int gridy = 0;
      // Each value gets its own row at column 0; gridy ends one past the last button and is then
      // used for the edge-matching rows.
      for (CostFunction c : CostFunction.values())
         {
         // The label is c.toString(), which getCostFunction later matches to find the enum value
         // again.
         final JRadioButton b = new JRadioButton(c.toString());
         b.setToolTipText("Register using " + c.toString() + " as the cost function");
         b.setMargin(ComponentUtils.NULL_INSETS);
         this.radioButtons.add(b);
         costFunctionGroup.add(b);
         GridBagConstrainer.constrain(this,
                                      b,
                                      0, gridy,
                                      1, 1,
                                      GridBagConstraints.HORIZONTAL,
                                      GridBagConstraints.WEST,
                                      1D, 0D,
                                      0, 2, 0, 0);
         // The stored choice is reloaded on every pass and compared with each value; if none
         // matches, no button starts selected, and getCostFunction throws until the user picks
         // one.
         if (c == CostFunction.loadCostFunction(preferences, CostFunction.DEFAULT_COST_FUNCTION))
            {
            b.setSelected(true);
            // doClick also fires an action event on the button as well as selecting it.
            b.doClick();
            this.selectedRadioButton = b;
            }
         gridy++;
         }

      if (includeEdgeMatch)
         {
         // The feature panel starts visible only if the stored edge-matching flag was true, since
         // no click event runs at construction.
         this.featurePanel.setVisible(this.edgeMatchCheckBox.isSelected());
         // The check box takes the row after the last radio button, and the feature panel takes
         // the row after that.
         GridBagConstrainer.constrain(this,
                                      this.edgeMatchCheckBox,
                                      0, gridy++,
                                      0, 1,
                                      0,
                                      GridBagConstraints.WEST,
                                      0D, 0D,
                                      0, 0, 0, 0);
         GridBagConstrainer.constrain(this,
                                      this.featurePanel,
                                      0, gridy,
                                      0, 1,
                                      GridBagConstraints.HORIZONTAL,
                                      GridBagConstraints.WEST,
                                      1D, 0D,
                                      0, 0, 0, 0);
         }
      }

   /**
    * Walks the buttons in order and, for the first selected one, compares its text
    * case-insensitively with each value's toString; for example, a button labelled with
    * X.toString() returns X.
    */
   public CostFunction getCostFunction()
      {
      for (JRadioButton b : this.radioButtons)
         {
         if (b.isSelected())
            for (CostFunction c : CostFunction.values())
               {
               if (c.toString().equalsIgnoreCase(b.getText()))
                  {
                  return c;
                  }
               }
         }

      // Reached only when no button is selected, for instance when the stored choice matched none
      // of the values.
      throw new InternalError("could not get selected CostFunction from CostFunction.Panel");
      }

  /**
   * Gets the choice of ROIs to define any features.
   *
   * @return the list of feature ROIs, or null if "include edge matching"
   * was not selected.
   */
  List<ROI> getFeatureROIs()
             throws UnsetFileException, IOException
     {
     // the choice of ROIs from the ROI file selection panel
     if (this.edgeMatchCheckBox != null && this.edgeMatchCheckBox.isSelected())
       return this.roiFileSelectionPanel.getROIs();
     else
       return (List<ROI>)null;
     }

  /**
   * Returns the spinner value whether or not edge matching is checked; it is null only when the
   * panel was built without edge matching.
   */
  Integer getTimePoint()
     {
     if (this.timePointSpinner != null)
        {
        return (Integer)this.timePointSpinner.getValue();
        }
     else
        {
        return (Integer)null;
        }
     }

   /**
    * Called to set this panel into its default state.
    * <p>Called by the "Defaults" button.
    */
   @Override
   public void setDefaults() 
      {
      // Restores the button loaded from preferences, or the first cost function when none matched.
      if (this.selectedRadioButton != null) 
         this.selectedRadioButton.setSelected(true);
      else    // select first button
         this.radioButtons.get(0).setSelected(true);
      // Unchecks edge matching and hides the feature panel; unlike the listener, this path does
      // not repack the owner.
      if (this.edgeMatchCheckBox != null)
         {
         this.edgeMatchCheckBox.setSelected(false);
         this.featurePanel.setVisible(this.edgeMatchCheckBox.isSelected());
         }
      }
   
   /**
    * Called to allow the class to save its settings as application preferences.
    * @param prefs the preferences store to write to.
    */
   @Override
   public void savePreferences(final Preferences prefs)
      {
      // Throws InternalError through getCostFunction if no button is selected; the edge flag is
      // false when the check box does not exist.
      CostFunction.saveSettings(this.getCostFunction(),
                                this.edgeMatchCheckBox != null && this.edgeMatchCheckBox.isSelected(),
                                prefs);
      }

   /**
    * Called to display errors to the users.
    * @param message the error message (ignored).
    */
   @Override
   public void showError(String message)
      {
      // do nothing
      }

   /**
    * Enables or disables every radio button plus the check box and spinner; the spinner is
    * non-null whenever the check box is, because both are assigned in the same constructor branch.
    */
   @Override
   public void setEnabled(boolean flag)
      {
      super.setEnabled(flag);
      for (JRadioButton b : this.radioButtons)
         {
         b.setEnabled(flag);
         }
      if (this.edgeMatchCheckBox != null)
         {
         this.edgeMatchCheckBox.setEnabled(flag);
         this.timePointSpinner.setEnabled(flag);
         }
      }

   }
