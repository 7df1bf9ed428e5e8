/*
 * Provides the Swing panel for entering a repeating rest/stimulus block phase and for showing an
 * existing one. The constructor builds two mutually exclusive radio buttons for which period comes
 * first and sets the initial choice from a user preference. It adds a row with a rest duration
 * field and a stimulus duration field, and labels both with scans or seconds according to the
 * units passed in. getPhase parses the field text by the inherited tUnits, saves the rest-first
 * choice back to the same preferences node, and builds the phase. setPhase does the reverse,
 * filling the controls from an existing phase.
 */
package com.velsavia.dynamic;

import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.LocaleIndependentFormats;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * A JPanel that allows specification of a RepeatingBlockPhase.
 *
 */
class Phase$RepeatingBlockPhase$RepeatingBlockPanel extends Phase$Panel
{
   /**
    * Key of the rest-first flag inside the preferences node. The constructor reads it and getPhase
    * writes it, so the last choice is the default next time.
    */
   private static final String REST_FIRST_PREFERENCE_NAME = "restFirst";

   /**
    * The default value for the rest first preference.
    */
   private static final boolean DEFAULT_REST_FIRST = true;

   // Private fields.
   private final JRadioButton restFirstButton = new JRadioButton("First period is rest");

   /**
    * getPhase reads only restFirstButton, so this button being selected means restFirst is false.
    */
   private final JRadioButton stimulusFirstButton = new JRadioButton("First period is stimulus");

   /**
    * Starts empty; the constructor's units switch sets it to "scans" or "seconds".
    */
   private JLabel restDurationUnitsLabel = new JLabel("");

   private JLabel stimulusDurationUnitsLabel = new JLabel("");

   private final JLabel restDurationLabel = new JLabel("Rest duration");

   private final JLabel stimulusDurationLabel = new JLabel("stimulus duration");

   /**
    * The 4 is the column-width hint for layout; it does not limit how many characters can be
    * typed.
    */
   private final JTextField restDurationField = new JTextField(4);

   private final JTextField stimulusDurationField = new JTextField(4);

   /**
    * Path of the preferences node under the user root. Both reading and writing use it, so panels
    * built with the same name share the stored choice.
    */
   private final String preferencesNodeName;

   /**
    * Sole constructor.
    *
    * @param phaseUnits           the units to use for phase specification.
    * @param preferencesNodeName the preferences node name in which to store preferences for this phase.
    */
   Phase$RepeatingBlockPhase$RepeatingBlockPanel(GLMCorrelates.TUnits phaseUnits, String preferencesNodeName)
   {
      super(phaseUnits);

      this.restFirstButton.setToolTipText("Select if a rest period comes first");
      this.stimulusFirstButton.setToolTipText("Select if a period of stimulus comes first");

      // read the preferences
      this.preferencesNodeName = preferencesNodeName;
      // Preferences.node creates the node if it does not exist yet, so a first run still works and
      // falls back to the default.
      Preferences prefs = Preferences.userRoot().node(this.preferencesNodeName);
      // Gives DEFAULT_REST_FIRST (true) when nothing has been stored yet, so a new user starts
      // with the rest button selected.
      boolean restFirst = prefs.getBoolean(REST_FIRST_PREFERENCE_NAME, DEFAULT_REST_FIRST);

      // Arrange the radio buttons at the top of the panel.
      ButtonGroup group = new ButtonGroup();
      // The ButtonGroup deselects one button when the other is selected. Exactly one is selected
      // just below, so getPhase always sees a definite choice.
      group.add(this.restFirstButton);
      group.add(this.stimulusFirstButton);
      if (restFirst)
         this.restFirstButton.setSelected(true);
      else
         this.stimulusFirstButton.setSelected(true);
      // Row of radio buttons: rest button in column 0, stimulus button in column 1, and a filler
      // in column 2.
      JPanel checkboxPanel = new JPanel();
      checkboxPanel.setLayout(new GridBagLayout());
      GridBagConstrainer.constrain(checkboxPanel, this.restFirstButton,
                                   0, 0,                   // gridx, gridy
                                   1, 1,                   // gridwidth, gridheight
                                   GridBagConstraints.NONE, GridBagConstraints.WEST,
                                   0.0, 0.0,               // weightx, weighty
                                   0, 0, 0, 5);
      GridBagConstrainer.constrain(checkboxPanel, stimulusFirstButton,
                                   1, 0,                   // gridx, gridy
                                   1, 1,                   // gridwidth, gridheight
                                   GridBagConstraints.NONE, GridBagConstraints.WEST,
                                   0.0, 0.0,               // weightx, weighty
                                   0, 0, 0, 0);
      // This empty filler panel has weightx 1.0 and fills horizontally, so it takes all extra
      // width and keeps the two buttons at the left.
      GridBagConstrainer.constrain(checkboxPanel, new JPanel(),
                                   2, 0,                   // gridx, gridy
                                   1, 1,                   // gridwidth, gridheight
                                   GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                   1.0, 0.0,               // weightx, weighty
                                   0, 0, 0, 0);

      // Arrange the duration fields in a panel in the main panel.
      JPanel rbPanel = new JPanel();
      // With gridx RELATIVE, each component goes just right of the one added before it. The order
      // of the constrain calls therefore sets the columns: label, field, units for rest, then the
      // same for stimulus.
      rbPanel.setLayout(new GridBagLayout());
      GridBagConstrainer.constrain(rbPanel, this.restDurationLabel,
                                   GridBagConstraints.RELATIVE, 0,   // gridx, gridy
                                   1, 1,                             // gridwidth, gridheight
                                   GridBagConstraints.NONE, GridBagConstraints.CENTER,
                                   0.0, 0.0,                         // weightx, weighty
                                   0, 20, 0, 2);
      // Only the two text fields have weightx 1.0, so extra width is split between them while the
      // labels keep their preferred size.
      GridBagConstrainer.constrain(rbPanel, this.restDurationField,
                                   GridBagConstraints.RELATIVE, 0,   // gridx, gridy
                                   1, 1,                             // gridwidth, gridheight
                                   GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
                                   1.0, 0.0,                         // weightx, weighty
                                   0, 0, 0, 2);
      GridBagConstrainer.constrain(rbPanel, this.restDurationUnitsLabel,
                                   GridBagConstraints.RELATIVE, 0,   // gridx, gridy
                                   1, 1,                             // gridwidth, gridheight
                                   GridBagConstraints.NONE, GridBagConstraints.CENTER,
                                   0.0, 0.0,                         // weightx, weighty
                                   0, 0, 0, 0);
      GridBagConstrainer.constrain(rbPanel, this.stimulusDurationLabel,
                                   GridBagConstraints.RELATIVE, 0,   // gridx, gridy
                                   1, 1,                             // gridwidth, gridheight
                                   GridBagConstraints.NONE, GridBagConstraints.CENTER,
                                   0.0, 0.0,                         // weightx, weighty
                                   0, 20, 0, 2);
      GridBagConstrainer.constrain(rbPanel, this.stimulusDurationField,
                                   GridBagConstraints.RELATIVE, 0,   // gridx, gridy
                                   1, 1,                             // gridwidth, gridheight
                                   GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
                                   1.0, 0.0,                         // weightx, weighty
                                   0, 0, 0, 2);
      GridBagConstrainer.constrain(rbPanel, this.stimulusDurationUnitsLabel,
                                   GridBagConstraints.RELATIVE, 0,   // gridx, gridy
                                   1, 1,                             // gridwidth, gridheight
                                   GridBagConstraints.NONE, GridBagConstraints.CENTER,
                                   0.0, 0.0,                         // weightx, weighty
                                   0, 0, 0, 0);

      // place the radio buttons and the duration panel in the main panel
      GridBagConstrainer.constrain(this.phaseSpecPanel, checkboxPanel,
                                   0, 0,                             // gridx, gridy
                                   1, 1,                             // gridwidth, gridheight
                                   GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
                                   1.0, 0.0,                         // weightx, weighty
                                   0, 0, 0, 0);
      // gridy RELATIVE places the duration row below the radio-button row. Its weighty of 1.0 with
      // BOTH fill gives it any extra height.
      GridBagConstrainer.constrain(this.phaseSpecPanel, rbPanel,
                                   0, GridBagConstraints.RELATIVE,   // gridx, gridy
                                   1, 1,                             // gridwidth, gridheight
                                   GridBagConstraints.BOTH, GridBagConstraints.CENTER,
                                   1.0, 1.0,                         // weightx, weighty
                                   0, 0, 0, 0);

      // set the units
      switch (phaseUnits)
      {
         // The units decide both the label text and, in getPhase, which parser is used: whole
         // numbers for scans, decimals for seconds.
         case SCAN:
            restDurationUnitsLabel.setText("scans");
            stimulusDurationUnitsLabel.setText("scans");
            // A tooltip starting with "<html>" is rendered by Swing as HTML.
            restDurationField.setToolTipText("<html>Enter the duration (number of scans) of the rest period");
            stimulusDurationField.setToolTipText("<html>Enter the duration (number of scans) of the stimulus period");
            break;
         case TIME:
            restDurationUnitsLabel.setText("seconds");
            stimulusDurationUnitsLabel.setText("seconds");
            restDurationField.setToolTipText("<html>Enter the duration (in seconds) for the rest period");
            stimulusDurationField.setToolTipText("<html>Enter the duration (in seconds) for the stimulus period");
            break;
         default:
            // Any other units value stops construction here, before the labels could be left
            // empty.
            throw new InternalError("unknown tUnits: " + phaseUnits);
      }

   } // Constructor


   /**
    * Checks the rest field before the stimulus field and throws InvalidArgumentException with a
    * message for the user at the first problem. Nothing is returned and no preference is saved
    * when a check fails.
    */
   @Override
   Phase$RepeatingBlockPhase getPhase()
      throws InvalidArgumentException
   {
      boolean restFirst = restFirstButton.isSelected();
      String restDurationStr = restDurationField.getText();
      String stimulusDurationStr = stimulusDurationField.getText();

      // Fetched before validation, but it is written only after both durations have parsed. A
      // failed attempt leaves the stored choice as it was.
      Preferences prefs = Preferences.userRoot().node(this.preferencesNodeName);

      switch (this.tUnits)
      {
         case SCAN:
            int restDuration;
            // Blank or whitespace-only text counts as missing, which gives a different message
            // from text that fails to parse.
            if (restDurationStr == null || restDurationStr.trim().isEmpty())
            {
               throw new InvalidArgumentException("enter the rest period duration");
            }
            else // check it's an integer
            {
               try
               {
                  // The text is trimmed first, so " 12 " gives 12, while "12.5" or "abc" throws
                  // NumberFormatException and reports the integer message.
                  restDuration = Integer.parseInt(restDurationStr.trim());
               }
               catch (NumberFormatException nfe)
               {
                  throw new InvalidArgumentException("enter an integer duration for the rest period");
               }
            }
            int stimulusDuration;
            if (stimulusDurationStr == null || stimulusDurationStr.trim().isEmpty())
            {
               throw new InvalidArgumentException("enter the stimulus period duration");
            }
            else // check it's an integer
            {
               try
               {
                  stimulusDuration = Integer.parseInt(stimulusDurationStr.trim());
               }
               catch (NumberFormatException nfe)
               {
                  throw new InvalidArgumentException("enter an integer duration for the stimulus period");
               }
            }
            prefs.putBoolean(REST_FIRST_PREFERENCE_NAME, restFirst);
            // The scan constructor takes (int, int, boolean), but the time constructor below takes
            // (boolean, float, float). Keep the argument order in mind when editing either call.
            return new Phase$RepeatingBlockPhase(restDuration, stimulusDuration, restFirst);
         case TIME:
            float restDurationFloat;
            if (restDurationStr == null || restDurationStr.trim().isEmpty())
            {
               throw new InvalidArgumentException("enter the rest period duration (in seconds)");
            }
            else // check it's a number
            {
               try
               {
                  // Float.parseFloat ignores leading and trailing whitespace itself, so no trim is
                  // needed here. Input such as "2.5" or "1e1" (10 seconds) is accepted.
                  restDurationFloat = Float.parseFloat(restDurationStr);
               }
               catch (NumberFormatException nfe)
               {
                  // Text that does not parse gets the same message as an empty field.
                  throw new InvalidArgumentException("enter the rest period duration (in seconds)");
               }
            }
            float stimulusDurationFloat;
            if (stimulusDurationStr == null || stimulusDurationStr.trim().isEmpty())
            {
               throw new InvalidArgumentException("enter the stimulus period duration (in seconds)");
            }
            else // check it's a number
            {
               try
               {
                  stimulusDurationFloat = Float.parseFloat(stimulusDurationStr);
               }
               catch (NumberFormatException nfe)
               {
                  throw new InvalidArgumentException("enter the stimulus period duration (in seconds)");
               }
            }
            prefs.putBoolean(REST_FIRST_PREFERENCE_NAME, restFirst);
            return new Phase$RepeatingBlockPhase(restFirst, restDurationFloat, stimulusDurationFloat);
         default:
            throw new InternalError("unknown TUnits: " + this.tUnits);
      }
   } // getPhase() method


   @Override
   void setPhase(Phase phase)
   {
      // The onset is applied through the superclass before the cast. A phase of another type
      // therefore sets the onset and then throws ClassCastException.
      super.setOnset(phase);
      Phase$RepeatingBlockPhase repPhase = (Phase$RepeatingBlockPhase)phase;

      // select which period comes first.
      if (repPhase.restFirst)
         restFirstButton.setSelected(true);
      else
         stimulusFirstButton.setSelected(true);

      switch (this.tUnits)
      {
         case SCAN:
            // The durations are cast to int, which drops any fraction, so 3.9 shows as "3".
            this.restDurationField.setText(Integer.toString((int)repPhase.restDuration));
            this.stimulusDurationField.setText(Integer.toString((int)repPhase.stimulusDuration));
            break;
         case TIME:
            // getPhase later reads this text back with Float.parseFloat when the units are TIME.
            this.restDurationField.setText(LocaleIndependentFormats.FOUR_DP_FORMAT.format(repPhase.restDuration));
            this.stimulusDurationField.setText(LocaleIndependentFormats.FOUR_DP_FORMAT.format(repPhase.stimulusDuration));
            break;
         default:
            throw new InternalError("unknown TUnits: " + this.tUnits);
      }
   } // setPhase() method

} // RepeatingBlockPanel class
