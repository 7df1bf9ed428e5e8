package com.velsavia.util;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemListener;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * A panel that holds a boolean preference.
 * <p>
 * The preference indicates whether or not the different slices, or different contrasts, are
 * contiguous. Two radio buttons (with labels based on whichever of the above options applies)
 * are provided to set the preference.
 * <p>
 * Two public methods are provided to query the preference, depending on whether the preference
 * is for contiguous slices, or contiguous contrasts, or both.
 */
public class ContiguousPanel extends JPanel implements PreferencesSettable
   {
   /**
    * The name of the 'contiguous contrasts' preference.
    */
   public static final String CONTIGUOUS_CONTRASTS_PREFERENCE_NAME = "contiguousContrasts";

   /**
    * The default 'contiguous contrasts' state.
    */
   public static final boolean DEFAULT_CONTIGUOUS_CONTRASTS = false;

   /**
    * Used only to forward error messages in showError; never consulted for the preference itself.
    */
   private final PreferencesSettable parent;
   private final JRadioButton contiguousContrastsRadioButton;
   private final JRadioButton contiguousSlicesRadioButton;

   /**
    * Creates the panel.
    * <p>
    * The state of the buttons is set to the preset for the given {@link Preferences} object.
    *
    * @param contrastText the text that describes the contrast, e.g. Echo.
    * @param parent       the parent to which errors are reported.
    * @param prefs        Preferences node for obtaining the default preferences.
    */
   public ContiguousPanel(final String contrastText,
                          final PreferencesSettable parent,
                          final Preferences prefs)
      {
      super();
      this.parent = parent;

      // get the curent preferences
      boolean contiguousContrasts = prefs.getBoolean(CONTIGUOUS_CONTRASTS_PREFERENCE_NAME,
                                                     DEFAULT_CONTIGUOUS_CONTRASTS);

      // create the buttons
      this.contiguousContrastsRadioButton = new JRadioButton("Different " + contrastText + "s are contiguous in image");
      this.contiguousContrastsRadioButton.setToolTipText("Select if the " + contrastText + "s for one slice are" +
                                                               " contiguous in the image");
      this.contiguousSlicesRadioButton = new JRadioButton("Different slice locations are contiguous in image");
      this.contiguousSlicesRadioButton.setToolTipText("Select if the slices are contiguous in the image, with " +
                                                            "sequential " + contrastText + "s");

      // The group makes the two buttons mutually exclusive, so once one is selected exactly one
      // stays selected. getContiguousContrasts relies on this by returning the complement of the
      // slices button.
      final ButtonGroup buttonGroup = new ButtonGroup();
      buttonGroup.add(this.contiguousContrastsRadioButton);
      buttonGroup.add(this.contiguousSlicesRadioButton);
      this.contiguousContrastsRadioButton.setMargin(ComponentUtils.NULL_INSETS);
      this.contiguousSlicesRadioButton.setMargin(ComponentUtils.NULL_INSETS);
      // Both buttons are set explicitly because a ButtonGroup starts with none selected. Selecting
      // only one of them would leave the panel blank when that one's value is false.
      this.contiguousContrastsRadioButton.setSelected(contiguousContrasts);
      this.contiguousSlicesRadioButton.setSelected(!contiguousContrasts);

      // lay out the components
      this.setLayout(new GridBagLayout());
      // Both buttons sit in column 0, one per row. The filler in column 1 spans both rows and
      // alone has weightx 1.0, so it absorbs extra width and keeps the buttons left-aligned.
      GridBagConstrainer.constrain(this, this.contiguousContrastsRadioButton,
                                   0, 0, 1, 1,
                                   GridBagConstraints.NONE, GridBagConstraints.WEST,
                                   0.0, 0.0,
                                   0, 0, 0, 0);
      GridBagConstrainer.constrain(this, this.contiguousSlicesRadioButton,
                                   0, 1, 1, 1,
                                   GridBagConstraints.NONE, GridBagConstraints.WEST,
                                   0.0, 0.0,
                                   0, 0, 0, 0);
      // add a filler to take up the slack
      GridBagConstrainer.constrain(this, new JPanel(),
                                   1, 0, 1, 2,
                                   GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                   1.0, 0.0,
                                   0, 0, 0, 0);
      } // constructor

   /**
    * Finds out if the slices are contiguous in the image.
    *
    * @return true if the slices are contiguous in the image.
    */
   public boolean getContiguousSlices()
      {
      // The slices button is the single source of truth; the contrasts answer is derived from it.
      return this.contiguousSlicesRadioButton.isSelected();
      } // method getContiguousSlices

   /**
    * Finds out if the contrasts are contiguous in the image.
    * <p>
    * This is logically equivalent to:
    * <p>
    * <pre>
    * !this.getContiguousSlices()
    * </pre>
    *
    * @return true if the contrasts are contiguous in the image.
    */
   public boolean getContiguousContrasts()
      {
      return !this.getContiguousSlices();
      } // method getContiguousContrasts

   /**
    * Adds a listener to be notified when the the state of either of the radio buttons changes.
    *
    * @param listener the listener to add.
    */
   public void addItemListener(ItemListener listener)
      {
      // The same listener is added to both buttons, so one switch delivers two item events:
      // DESELECTED from one button and SELECTED from the other.
      this.contiguousContrastsRadioButton.addItemListener(listener);
      this.contiguousSlicesRadioButton.addItemListener(listener);
      } // method addItemListener

   /**
    * Sets the radio buttons to their default state.
    */
   @Override
   public void setDefaults()
      {
      this.contiguousContrastsRadioButton.setSelected(DEFAULT_CONTIGUOUS_CONTRASTS);
      this.contiguousSlicesRadioButton.setSelected(!DEFAULT_CONTIGUOUS_CONTRASTS);
      } // method setDefaults

   /**
    * Save the current radio button status as a preference.
    *
    * @param prefs Preferences node for saving the preferences.
    */
   @Override
   public void savePreferences(final Preferences prefs)
      {
      // Only the contrasts state is stored; the slices state is always its complement when the
      // panel is rebuilt.
      prefs.putBoolean(CONTIGUOUS_CONTRASTS_PREFERENCE_NAME, this.contiguousContrastsRadioButton.isSelected());
      } // method savePreferences

   /**
    * Sets up a viewer's configuration.
    *
    * @param contiguous true if the contrasts are contiguous; false or null selects contiguous slices.
    */
   public void setConfiguration(Boolean contiguous)
      {
      // A null argument is treated like false, and the null check comes first so unboxing never
      // throws.
      if (contiguous != null && contiguous)
         {
         // doClick acts like a user press, so action and item listeners on the buttons are
         // notified. Plain setSelected would not fire action listeners.
         this.contiguousContrastsRadioButton.doClick();
         }
      else
         {
         this.contiguousSlicesRadioButton.doClick();
         }
      } // method setConfiguration

   /**
    * Errors are not shown here but passed to the parent given at construction.
    */
   @Override
   public void showError(String msg)
      {
      this.parent.showError(msg);
      } // showError
   } // class ContiguousPanel
