/*
 * Shows one radio button per CostFunction constant in a single button group and preselects the one
 * stored in preferences. It maps the selected button back to its constant by comparing the button
 * text with each constant's description. The button chosen at construction is kept so setDefaults
 * can reselect it. savePreferences writes the current choice back through CostFunction.save.
 */
package com.velsavia.apps.diffeoregister;

import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.PreferencesSettable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

/**
 * The panel for selecting the cost function.
 */
class CostFunctionPanel extends JPanel implements PreferencesSettable
{
   /**
    * Buttons in the same order as CostFunction.values(); the ButtonGroup keeps at most one of them
    * selected.
    */
   private final List<JRadioButton> buttons = new LinkedList<JRadioButton>();
   final Window owner;

   /**
    * The button matching the stored preference when the panel was built; CostFunction.load returns
    * one of the constants, so this is set by the end of the constructor.
    */
   private JRadioButton defaultButton;

   /**
    * Prepares the cost function panel.
    *
    * @param prefs to read and store preferences from.
    */
   CostFunctionPanel(final Window owner, final Preferences prefs)
   {
      super();
      this.owner = owner;
      this.setBorder(new TitledBorder("Cost function"));
      this.setLayout(new GridBagLayout());

      Insets insets = new Insets(0, 0, 0, 0);
      ButtonGroup buttonGroup = new ButtonGroup();
      int row = 0;
      for (CostFunction function : CostFunction.values())
      {
         JRadioButton button = new JRadioButton(function.toString());
         button.setToolTipText("Register using " + function.toString() + " as the cost function");
         button.setMargin(insets);
         this.buttons.add(button);
         buttonGroup.add(button);
         GridBagConstrainer.constrain(this,
                                      button,
                                      0, row,
                                      1, 1,
                                      GridBagConstraints.HORIZONTAL,
                                      GridBagConstraints.WEST,
                                      1.0, 0.0,
                                      0, 2,
                                      0, 0);
         // The stored choice is loaded again on each pass; doClick also selects the button and
         // fires any action listeners on it.
         if (function == CostFunction.load(prefs, CostFunction.DEFAULT))
         {
            button.setSelected(true);
            button.doClick();
            this.defaultButton = button;
         }
         row++;
      }
   } // constructor

   /**
    * Gets the currently selected cost function.
    *
    * @return the currently selected cost function.
    */
   CostFunction getSelectedFunction()
   {
      for (JRadioButton button : this.buttons)
      {
         if (button.isSelected())
         {
            for (CostFunction lcf : CostFunction.values())
            {
               // Matching relies on the button text being the constant's description, set when the
               // button was created; case is ignored.
               if (lcf.toString().equalsIgnoreCase(button.getText()))
                  return lcf;
            }
         }
      }
      // Reached only when no button is selected, since a selected button's text always equals some
      // constant's description.
      throw new InternalError("could not get selected LocalCostFunction from LocalCostFunction.Panel");
   } // getSelectedFunction()


   @Override
   public void setDefaults()
   {
      if (this.defaultButton != null)
         this.defaultButton.setSelected(true);
      else
         this.buttons.get(0).setSelected(true);
   } // setDefaults()


   @Override
   public void savePreferences(Preferences prefs)
   {
      CostFunction.save(this.getSelectedFunction(), prefs);
   }


   @Override
   public void showError(String message)
   {
      // do nothing
   }

   @Override
   public void setEnabled(boolean enable)
   {
      super.setEnabled(enable);
      // JPanel.setEnabled does not pass down to child components, so each button is set
      // explicitly.
      for (JRadioButton button : buttons)
         button.setEnabled(enable);

   }

} // class CostFunctionPanel
