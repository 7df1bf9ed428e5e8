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
 * A panel for selecting options for output of registered images and transformations.
 */
public class OutputOptionsPanel extends JPanel implements PreferencesSettable
   {
   /**
    * Both keys are written to the store passed to the constructor and savePreferences. The
    * half-way key and default are public so other classes can read the same setting.
    */
   public static final String HALF_WAY_IMAGES_KEY = "halfWayImages";
   private static final String WRITE_TRANSFORM_KEY = "writeTransform";

   public static final boolean DEFAULT_HALF_WAY_IMAGES = false;
   private static final boolean DEFAULT_WRITE_TRANSFORM = false;

   /**
    * The owner is used only to display errors.
    */
   private final ImageRegistrationFrame owner;
   private final JCheckBox halfWayCheckBox = new JCheckBox("Create 'half-way' co-registered images");
   private final JCheckBox writeTransformCheckBox = new JCheckBox("Write transform to file");

   /**
    * Constructor.
    *
    * @param owner       the owning window, used for popping up error messages.
    * @param preferences the preferences store that the panel should use.
    */
   public OutputOptionsPanel(final ImageRegistrationFrame owner,
                             final Preferences preferences)
      {
      this.owner = owner;
      // initialise from preferences
      this.halfWayCheckBox.setSelected(preferences.getBoolean(HALF_WAY_IMAGES_KEY, DEFAULT_HALF_WAY_IMAGES));
      this.writeTransformCheckBox.setSelected(preferences.getBoolean(WRITE_TRANSFORM_KEY, DEFAULT_WRITE_TRANSFORM));

      this.halfWayCheckBox.setToolTipText("<html>Select to create registered fixed and moving images that are 'half-way'<br>" +
                                          "between the fixed and moving images. Half-way images have prefix hw.");
      this.writeTransformCheckBox.setToolTipText("Select if you want to write the transform to disk.");

      this.setBorder(new TitledBorder("Output"));

      this.setLayout(new GridBagLayout());
      // A RELATIVE row places each check box below the one added before it, so the order of these
      // calls sets the order on screen.
      GridBagConstrainer.constrain(this,
                                   this.halfWayCheckBox,
                                   0, GridBagConstraints.RELATIVE,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0,
                                   0, 0, 0, 0);
      GridBagConstrainer.constrain(this,
                                   this.writeTransformCheckBox,
                                   0, GridBagConstraints.RELATIVE,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0,
                                   0, 0, 0, 0);
      }

   /**
    * Gets the selected state of the half-way images checkbox.
    * @return true if the half-way images option is selected.
    */
   boolean isHalfWaySelected()
      {
      return this.halfWayCheckBox.isSelected();
      }

   /**
    * Gets the selected state of the write transform to disk checkbox.
    * @return true if the write transform to disk option is selected.
    */
   boolean isWriteTransformSelected()
      {
      return this.writeTransformCheckBox.isSelected();
      }

   /**
    * Sets whether the options in this panel are enabled.
    * @param writeTransFormFlag true to enable the write transform option.
    * @param halfWayFlag true to enable the half-way options.
    */
   public void setOptionsEnabled(final boolean writeTransFormFlag,
                                 final boolean halfWayFlag)
      {
      // The panel's own enabled state follows the write-transform flag only. The half-way check
      // box is switched separately and can be enabled while the panel itself is disabled.
      super.setEnabled(writeTransFormFlag);
      this.writeTransformCheckBox.setEnabled(writeTransFormFlag);
      this.halfWayCheckBox.setEnabled(halfWayFlag);
      }

  /**
   * Called to allow the class to save its settings as application preferences.
   *
   * @param prefs the preferences store to write to.
   */
   @Override
   public void savePreferences(final Preferences prefs)
      {
      // Nothing reaches the store until this runs; setDefaults changes only the check boxes.
      prefs.putBoolean(HALF_WAY_IMAGES_KEY, this.halfWayCheckBox.isSelected());
      prefs.putBoolean(WRITE_TRANSFORM_KEY, this.writeTransformCheckBox.isSelected());
      }

   /**
    * Called to set this panel into its default state.
    * <p>Called by the {@link ImageRegistrationFrame}'s "Defaults" button.
    */
   @Override
   public void setDefaults()
      {
      // Both defaults are false.
      this.halfWayCheckBox.setSelected(DEFAULT_HALF_WAY_IMAGES);
      this.writeTransformCheckBox.setSelected(DEFAULT_WRITE_TRANSFORM);
      }

   /**
    * Called to display errors to the users.
    *
    * @param message the error message.
    */
   @Override
   public void showError(String message)
      {
      this.owner.showError(message);
      }

   }
