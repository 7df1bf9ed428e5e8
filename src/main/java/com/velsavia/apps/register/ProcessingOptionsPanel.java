package com.velsavia.apps.register;

import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.PreferencesSettable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * A panel for selecting processing options for image registration.
 */
class ProcessingOptionsPanel extends JPanel implements PreferencesSettable
   {
   /**
    * Only the high-precision choice is persisted. The initial-transform-only box always starts
    * unchecked.
    */
   private static final String HIGH_PRECISION_KEY = "highPrecisionFinalRegistration";
   static final boolean DEFAULT_HIGH_PRECISION = false;

   private final ImageRegistrationFrame owner;
   private final JCheckBox initialTransformCheckBox = new JCheckBox("Apply initial transform only");
   /**
    * Package-visible so other classes in the package can reach the check box directly.
    */
   final JCheckBox highPrecisionCheckBox = new JCheckBox("High-precision final registration");

   /**
    * Constructor.
    *
    * @param owner       the owning window, used for popping up error messages.
    * @param preferences the preferences store that the panel should use.
    */
   public ProcessingOptionsPanel(final ImageRegistrationFrame owner,
                                 final Preferences preferences)
      {
      this.owner = owner;

      this.initialTransformCheckBox.setToolTipText("<html>Select if you want to apply the starting guess transform<br>" +
                                                   "without performing a registration");
      this.highPrecisionCheckBox.setSelected(preferences.getBoolean(HIGH_PRECISION_KEY, DEFAULT_HIGH_PRECISION));
      this.highPrecisionCheckBox.setToolTipText("Select for a final registration with linear interpolation");

      this.setBorder(new TitledBorder("Processing options"));

      this.setLayout(new GridBagLayout());
      GridBagConstrainer.constrain(this,
                                   this.initialTransformCheckBox,
                                   0, GridBagConstraints.RELATIVE,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0,
                                   0, 0, 0, 0);
      GridBagConstrainer.constrain(this,
                                   this.highPrecisionCheckBox,
                                   0, GridBagConstraints.RELATIVE,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0,
                                   0, 0, 0, 0);

      // The listener is attached after the initial state is set, so building the panel does not
      // trigger it.
      this.initialTransformCheckBox.addActionListener(new InitialTransformActionListener(this, owner));
      }

   /**
    * Gets the selected state of the apply initial transform only checkbox.
    * @return true if the initial transform only option is selected.
    */
   boolean isInitialTransformOnly()
      {
      return this.initialTransformCheckBox.isSelected();
      }

   /**
    * Gets the selected state of the high precision checkbox.
    * @return true if the high precision option is selected.
    */
   boolean isHighPrecisionSelected()
      {
      return this.highPrecisionCheckBox.isSelected();
      }

   /**
    * Sets the enabled state of the components in this panel.
    * @param flag true to enable the components.
    */
   @Override
   public void setEnabled(final boolean flag)
      {
      // JPanel.setEnabled does not cascade, so both check boxes are switched explicitly.
      super.setEnabled(flag);
      this.initialTransformCheckBox.setEnabled(flag);
      this.highPrecisionCheckBox.setEnabled(flag);
      }

   /**
    * Called to allow the class to save its settings as application preferences.
    * @param prefs the preferences store to write to.
    */
   @Override
   public void savePreferences(final Preferences prefs)
      {
      prefs.putBoolean(HIGH_PRECISION_KEY, this.highPrecisionCheckBox.isSelected());
      }

   /**
    * Called to set this panel into its default state.
    * <p>Called by the {@link ImageRegistrationFrame}'s "Defaults" button.
    */
   @Override
   public void setDefaults()
      {
      // setSelected fires no action event, so clearing this box here does not run
      // InitialTransformActionListener.
      this.initialTransformCheckBox.setSelected(false);
      this.highPrecisionCheckBox.setSelected(DEFAULT_HIGH_PRECISION);
      }

   /**
    * Called to display errors to the users.
    * @param message the error message.
    */
   @Override
   public void showError(String message)
      {
      this.owner.showError(message);
      }

   }
