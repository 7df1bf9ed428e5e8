/*
 * Builds a titled Swing panel with one radio button per Fidelity constant and keeps the chosen
 * value in the buttons themselves. Each button carries its Fidelity as the "Fidelity" client
 * property, which getFidelity and setFidelity read back by scanning the panel's child components.
 * The first selection comes from the "fidelity" preference when a Preferences object is given, and
 * from Fidelity.DEFAULT otherwise. Listeners added through the panel are attached to every radio
 * button, so callers hear each button click.
 */
package com.velsavia.geom3d;

import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.PreferencesSettable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

/**
 * A Swing panel that allows the user to set the rendered object Fidelity.
 */
class Fidelity$Panel extends JPanel implements PreferencesSettable
{
   /**
    * Constructor for the panel which uses default parameter values.
    */
   Fidelity$Panel()
   {
      // A null Preferences makes the other constructor skip the preference lookup and select
      // Fidelity.DEFAULT.
      this((Preferences)null);
   }

   /**
    * Constructor for the panel, using the specified Preferences object to initialise Preference-dependent
    * options.
    *
    * @param prefs The Preferences object.
    */
   Fidelity$Panel(Preferences prefs)
   {
      super();
      this.setLayout(new GridBagLayout());
      this.setBorder(new TitledBorder("Surface fidelity"));

      ButtonGroup fidelityButtonGroup = new ButtonGroup();

      Fidelity fidelity = Fidelity.DEFAULT;
      if (prefs != null)
      {
         try
         {
            // The stored text must match a constant's name() ignoring case, so "high" selects
            // HIGH. An absent key yields DEFAULT.name(). An unknown value throws, which leaves
            // fidelity at DEFAULT.
            fidelity = Fidelity.getInstance(prefs.get("fidelity", Fidelity.DEFAULT.name()));
         }
         catch (InvalidArgumentException e)
         {
            // no problem
         }
      }

      for (Fidelity fid : Fidelity.values())
      {
         JRadioButton b = new JRadioButton(fid.toString());
         b.setToolTipText("Set the surface rendered fidelity to " + fid.toString());
         b.putClientProperty("Fidelity", fid);    // associate the Fidelity object with this button
         GridBagConstrainer.constrain(this,
                                      b,
                                      GridBagConstraints.RELATIVE,
                                      0,
                                      1,
                                      1,
                                      GridBagConstraints.NONE,
                                      GridBagConstraints.CENTER,
                                      0.0,
                                      0.0,
                                      0,
                                      0,
                                      0,
                                      0);
         // The filler JPanel added after each button is not a JRadioButton, so the component scans
         // in the methods below skip it.
         GridBagConstrainer.constrain(this,
                                      new JPanel(), // stretchy dummy JPanel
                                      GridBagConstraints.RELATIVE,
                                      0,
                                      1,
                                      1,
                                      GridBagConstraints.HORIZONTAL,
                                      GridBagConstraints.CENTER,
                                      1.0,
                                      0.0,
                                      0,
                                      0,
                                      0,
                                      0);
         // The ButtonGroup makes the buttons mutually exclusive, so at most one is selected and
         // getFidelity's first match is the only one.
         fidelityButtonGroup.add(b);
         if (fid == fidelity) // match
         {
            b.setSelected(true);  // ensure that it is selected
         }
      }

   }

   /**
    * Returns the client property of the selected radio button. If no button is selected, it falls
    * back to Fidelity.DEFAULT.
    */
   Fidelity getFidelity()
   {
      for (int i = 0; i < this.getComponentCount(); i++)
      {
         if (this.getComponent(i) instanceof JRadioButton)
         {
            JRadioButton b = (JRadioButton)this.getComponent(i);
            if (b.isSelected())
               return (Fidelity)b.getClientProperty("Fidelity");
         }
      }

      return Fidelity.DEFAULT;
   }

   /**
    * Selects the first button holding the identical constant, and the ButtonGroup clears the
    * previous one. A null or unmatched argument changes nothing.
    */
   void setFidelity(Fidelity desiredFidelity)
   {
      for (int i = 0; i < this.getComponentCount(); i++)
      {
         if (this.getComponent(i) instanceof JRadioButton)
         {
            JRadioButton b = (JRadioButton)this.getComponent(i);
            Fidelity buttonFidelity = (Fidelity)b.getClientProperty("Fidelity");
            if (buttonFidelity == desiredFidelity)
            {
               b.setSelected(true);
               break;
            }
         }
      }
   }

   /**
    * Registers the same listener on every radio button. Adding it twice registers it twice, so it
    * would then fire twice per click.
    */
   public void addActionListener(ActionListener listener)
   {
      for (int i = 0; i < this.getComponentCount(); i++)
      {
         if (this.getComponent(i) instanceof JRadioButton)
         {
            JRadioButton b = (JRadioButton)this.getComponent(i);
            b.addActionListener(listener);
         }
      }
   }

   public void removeActionListener(ActionListener listener)
   {
      for (int i = 0; i < this.getComponentCount(); i++)
      {
         if (this.getComponent(i) instanceof JRadioButton)
         {
            JRadioButton b = (JRadioButton)this.getComponent(i);
            b.removeActionListener(listener);
         }
      }
   }

   @Override
   public void showError(String msg)
   {
   }

   @Override
   public void setDefaults()
   {
      // Only reselects the DEFAULT button; stored preferences are not touched here.
      this.setFidelity(Fidelity.DEFAULT);
   }

   @Override
   public void savePreferences(Preferences prefs)
   {
   }
}
