package com.velsavia.apps.register;

import com.velsavia.image.InvalidImageException;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MessageShower;
import com.velsavia.util.PreferencesSettable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.prefs.Preferences;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A panel for the registration options shared by the registration frames: the fractional
 * tolerance for convergence of the minimiser. A blank field leaves the choice to the
 * registration, which then uses its default tolerance.
 */
public class OptionsPanel extends JPanel implements PreferencesSettable
{
   /**
    * The preferences key for the fractional tolerance.
    */
   private static final String TOLERANCE_KEY = "fractionalTolerance";

   /**
    * The largest fractional tolerance allowed.
    */
   private static final float MAX_TOLERANCE = 0.05f;

   /**
    * For reporting errors.
    */
   private final MessageShower messageShower;

   private final JLabel toleranceLabel = new JLabel("Fractional tolerance:");
   private final JTextField toleranceField = new JTextField(8);

   /**
    * Creates the panel.
    *
    * @param messageShower for reporting errors.
    * @param preferences   the preferences from which the saved settings are read.
    */
   public OptionsPanel(final MessageShower messageShower, final Preferences preferences)
   {
      super();
      this.messageShower = messageShower;
      this.toleranceField.setText(preferences.get(TOLERANCE_KEY, ""));
      this.toleranceField.setToolTipText("<html>Set the fractional tolerance for convergence,<br>" +
                                         "greater than 0 and not greater than " + MAX_TOLERANCE + ".<br>" +
                                         "Leave blank to use the default.");

      this.setLayout(new GridBagLayout());
      GridBagConstrainer.constrain(this, this.toleranceLabel,
                                   0, 0, 1, 1,
                                   GridBagConstraints.NONE, GridBagConstraints.WEST,
                                   0.0, 0.0,
                                   0, 0, 0, 2);
      GridBagConstrainer.constrain(this, this.toleranceField,
                                   1, 0, 1, 1,
                                   GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                   1.0, 0.0,
                                   0, 0, 0, 0);
   }

   /**
    * Gets the fractional tolerance for convergence.
    *
    * @return the tolerance, or null if the field is blank (the registration's default is then used).
    * @throws InvalidArgumentException if the value is not a number greater than 0 and not greater than 0.05.
    */
   public Float getTolerance() throws InvalidArgumentException
   {
      final String text = this.toleranceField.getText().trim();
      if (text.length() == 0)
         return null;
      final float tolerance;
      try
      {
         tolerance = Float.parseFloat(text);
      }
      catch (NumberFormatException e)
      {
         throw new InvalidArgumentException("bad fractional tolerance value: " + text);
      }
      if (tolerance > MAX_TOLERANCE)
         throw new InvalidArgumentException("a tolerance of > " + MAX_TOLERANCE + " is not allowed");
      if (tolerance <= 0.0f)
         throw new InvalidArgumentException("the fractional tolerance must be greater than zero");
      return tolerance;
   }

   /**
    * Gets the value that the image registration window passes to its registration as the fractional
    * tolerance.
    *
    * @return the tolerance, or null if the field is blank.
    * @throws InvalidArgumentException if the value is not a valid tolerance.
    */
   public Float getSamplingScale() throws InvalidArgumentException
   {
      return this.getTolerance();
   }

   /**
    * Gets the value that the time-series registration window passes to its registration as the
    * fractional tolerance.
    *
    * @return the tolerance, or null if the field is blank.
    * @throws InvalidArgumentException if the value is not a valid tolerance.
    * @throws InvalidImageException declared for the time-series registration window, which catches it.
    */
   public Float getJBFThreshold() throws InvalidArgumentException, InvalidImageException
   {
      return this.getTolerance();
   }

   @Override
   public void setEnabled(final boolean enabled)
   {
      super.setEnabled(enabled);
      this.toleranceLabel.setEnabled(enabled);
      this.toleranceField.setEnabled(enabled);
   }

   @Override
   public void setDefaults()
   {
      this.toleranceField.setText("");
   }

   @Override
   public void savePreferences(final Preferences preferences) throws InvalidArgumentException
   {
      // The value is checked before it is stored.
      final Float tolerance = this.getTolerance();
      preferences.put(TOLERANCE_KEY, tolerance == null ? "" : tolerance.toString());
   }

   @Override
   public void showError(final String message)
   {
      this.messageShower.showError(message);
   }
}
