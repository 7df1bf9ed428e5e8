/*
 * Builds a titled panel of four registration settings: an intra-subject check box, and spinners
 * for integration time steps, maximum iterations per resolution and maximum samples per dimension.
 * Each setting is seeded from preferences and clamped into its spinner's range before the spinner
 * is built. Each label and spinner pair is placed in a small GridBagLayout sub-panel, and these
 * sub-panels are stacked in one column. The getters read the spinners' current values,
 * savePreferences writes them under the same keys the constructor reads, setDefaults restores the
 * built-in values, and error messages are handed to the parent frame.
 */
package com.velsavia.apps.diffeoregister;

import com.velsavia.apps.register.ImageRegistrationFrame;
import com.velsavia.math.FourierTransform;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.PreferencesSettable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerListModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

/**
 * The GUI panel which collects the data for matching the fidelity of the deformation to the
 * image data.
 */
class FidelityPanel extends JPanel implements PreferencesSettable
{
   // preferences keys for the GUI elements
   private static final String
           KEY_INTRA_SUBJECT = "intraSubject",
           KEY_TIME_STEPS = "nTimeSteps",
           KEY_MAX_SAMPLES = "maxNSamples",
           KEY_MAX_ITER = "maxIter";

   // defaults
   private static final boolean DEFAULT_INTRA_SUBJECT = false;

   /**
    * Frame that receives the messages passed to showError.
    */
   private final ImageRegistrationFrame parent;

   private final JCheckBox intraSubjectBox = new JCheckBox("Intra-subject registration");

   /**
    * Labels are kept as fields so setEnabled can disable them together with their spinners.
    */
   private final JLabel timeStepsLabel = new JLabel("Number of integration time steps:"),

           maxSamplesLabel = new JLabel("Max. number of samples in any dimension:"),

           maxIterLabel = new JLabel("Max. number of iterations at each resolution:");

   /**
    * Spinner values are Integer objects, which the getters unbox by casting.
    */
   private final JSpinner timeStepsSpinner, maxSamplesSpinner, maxIterSpinner;

   public FidelityPanel(ImageRegistrationFrame parent, Preferences preferences)
   {
      this.parent = parent;

      // get default (or previous) values from preferences
      int nTimeSteps = preferences.getInt(KEY_TIME_STEPS, 16);
      // Time steps are clamped in this order: raised to at least 2, odd counts rounded up by one,
      // then capped at 64. A stored 7 becomes 8, and a stored 65 becomes 66 and then 64, so the
      // result is always even and lies on the spinner's grid of 2 to 64 in steps of 2.
      if (nTimeSteps < 2)
         nTimeSteps = 2;
      if (nTimeSteps % 2 != 0)
         nTimeSteps++;
      if (nTimeSteps > 64)
         nTimeSteps = 64;
      // The stored sample count is passed through FourierTransform.nextPowerOfTwo, then clamped to
      // 32..256, the span of the spinner's list.
      int maxNSamples = FourierTransform.nextPowerOfTwo(preferences.getInt(KEY_MAX_SAMPLES, 256));
      if (maxNSamples < 32)
         maxNSamples = 32;
      if (maxNSamples > 256)
         maxNSamples = 256;
      // Falls back to 100 iterations when nothing is stored.
      int maxIter = preferences.getInt(KEY_MAX_ITER, 100);

      // Iterations are clamped to 12..1000, the same bounds as the spinner model below, because
      // SpinnerNumberModel rejects an initial value outside its minimum and maximum.
      if (maxIter < 12)
         maxIter = 12;
      if (maxIter > 1000)
         maxIter = 1000;

      // get size list
      List<Integer> maxSamplesList = new LinkedList<Integer>();
      // Holds the list entry equal to the clamped sample count, so that entry can be selected in
      // the spinner.
      Integer currentMaxN = null;
      // Builds the list 32, 64, 128, 256 by doubling; n is unboxed and boxed again on each step.
      for (Integer n = 32; n <= 256; n *= 2)
      {
         Integer integer = n;
         maxSamplesList.add(integer);
         // Compares int values, because maxNSamples is an int and n is unboxed for the comparison.
         if (n == maxNSamples)
            currentMaxN = integer;
      }

      // A step of 2 keeps values stepped in the spinner even, matching the clamping above.
      this.timeStepsSpinner = new JSpinner(new SpinnerNumberModel(nTimeSteps, 2, 64, 2));
      this.maxSamplesSpinner = new JSpinner(new SpinnerListModel(maxSamplesList));
      // SpinnerListModel starts at its first element, so the stored size is selected explicitly.
      this.maxSamplesSpinner.setValue(currentMaxN);
      this.maxIterSpinner = new JSpinner(new SpinnerNumberModel(maxIter, 12, 1000, 1));

      // Falls back to false when no entry is stored.
      intraSubjectBox.setSelected(preferences.getBoolean(KEY_INTRA_SUBJECT, DEFAULT_INTRA_SUBJECT));

      // build GUI.
      this.setBorder(new TitledBorder("Registration fidelity"));
      this.setLayout(new GridBagLayout());

      // The html prefix lets the br tag split the tooltip over two lines.
      this.intraSubjectBox.setToolTipText("<html>Select if this is a registration of multiple<br>" +
                                          "scans of the same subject.");
      this.timeStepsLabel.setToolTipText("Set the number of integration time steps of the velocity field.");
      this.timeStepsSpinner.setToolTipText("Set the number of integration time steps of the vector field.");
      this.maxSamplesLabel.setToolTipText("<html>Set the maximum number of samples in any dimension<br>" +
                                          "for the final registration.");
      this.maxSamplesSpinner.setToolTipText("<html>Set the maximum number of samples in any dimension<br>" +
                                            "of the velocity field for the final registration.");
      this.maxIterLabel.setToolTipText("<html>Set the maximum number of registration iterations at each image resolution.");
      this.maxIterSpinner.setToolTipText("<html>Set the maximum number of registration iterations at each image resolution.");

      // Each label and spinner pair has its own sub-panel, so the spinner sits in the same row
      // just after its label.
      JPanel timeStepsPanel = new JPanel();
      timeStepsPanel.setLayout(new GridBagLayout());
      GridBagConstrainer.constrain(timeStepsPanel,
                                   this.timeStepsLabel,
                                   0, GridBagConstraints.RELATIVE,
                                   1, 1,
                                   GridBagConstraints.NONE,
                                   GridBagConstraints.WEST,
                                   0.0, 0.0,
                                   0, 0,
                                   0, 0);
      GridBagConstrainer.constrain(timeStepsPanel,
                                   this.timeStepsSpinner,
                                   GridBagConstraints.RELATIVE, 0,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0,
                                   0, 5,
                                   0, 0);
      JPanel maxIterPanel = new JPanel();
      maxIterPanel.setLayout(new GridBagLayout());
      GridBagConstrainer.constrain(maxIterPanel,
                                   this.maxIterLabel,
                                   0, GridBagConstraints.RELATIVE,
                                   1, 1,
                                   GridBagConstraints.NONE,
                                   GridBagConstraints.WEST,
                                   0.0, 0.0,
                                   0, 0,
                                   0, 0);
      GridBagConstrainer.constrain(maxIterPanel,
                                   this.maxIterSpinner,
                                   GridBagConstraints.RELATIVE, 0,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0,
                                   0, 5,
                                   0, 0);
      JPanel maxSamplesPanel = new JPanel();
      maxSamplesPanel.setLayout(new GridBagLayout());
      GridBagConstrainer.constrain(maxSamplesPanel,
                                   this.maxSamplesLabel,
                                   0, GridBagConstraints.RELATIVE,
                                   1, 1,
                                   GridBagConstraints.NONE,
                                   GridBagConstraints.WEST,
                                   0.0, 0.0,
                                   0, 0,
                                   0, 0);
      GridBagConstrainer.constrain(maxSamplesPanel,
                                   this.maxSamplesSpinner,
                                   GridBagConstraints.RELATIVE, 0,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0,
                                   0, 5,
                                   0, 0);
      // The check box and the three sub-panels are stacked one per row in a single column, in this
      // order.
      GridBagConstrainer.constrain(this,
                                   this.intraSubjectBox,
                                   0, GridBagConstraints.RELATIVE,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0,
                                   0, 0,
                                   0, 0);
      GridBagConstrainer.constrain(this,
                                   timeStepsPanel,
                                   0, GridBagConstraints.RELATIVE,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0,
                                   0, 0,
                                   0, 0);
      GridBagConstrainer.constrain(this,
                                   maxIterPanel,
                                   0, GridBagConstraints.RELATIVE,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0,
                                   0, 0,
                                   0, 0);
      GridBagConstrainer.constrain(this,
                                   maxSamplesPanel,
                                   0, GridBagConstraints.RELATIVE,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0,
                                   0, 0,
                                   0, 0);
   } // constructor

   /**
    * Returns true if the registration is intra-subject.
    */
   boolean isIntraSubject()
   {
      return this.intraSubjectBox.isSelected();
   }

   /**
    * Gets the maximum number of iterations allowed at any resolution step.
    */
   int getMaxIter()
   {
      // The cast holds because the SpinnerNumberModel was built from int values and so holds
      // Integers.
      return (Integer) this.maxIterSpinner.getValue();
   }

   /**
    * Gets the number of integration (time) steps.
    */
   int getTimeSteps()
   {
      return (Integer) this.timeStepsSpinner.getValue();
   }

   /**
    * Gets the maximum number of samples in any dimension.
    */
   int getMaxSamples()
   {
      // The list model holds only the Integer entries built in the constructor, so the cast holds.
      return (Integer) this.maxSamplesSpinner.getValue();
   }


   /**
    * JPanel.setEnabled does not pass down to child components, so the check box and every label
    * and spinner are set explicitly.
    */
   @Override
   public void setEnabled(boolean enable)
   {
      super.setEnabled(enable);
      intraSubjectBox.setEnabled(enable);
      timeStepsLabel.setEnabled(enable);
      timeStepsSpinner.setEnabled(enable);
      maxIterLabel.setEnabled(enable);
      maxIterSpinner.setEnabled(enable);
      maxSamplesLabel.setEnabled(enable);
      maxSamplesSpinner.setEnabled(enable);
   }


   /**
    * Writes under the same keys the constructor reads, so the next panel built from these
    * preferences starts from these values.
    */
   @Override
   public void savePreferences(Preferences preferences)
   {
      preferences.putBoolean(KEY_INTRA_SUBJECT, this.intraSubjectBox.isSelected());
      preferences.putInt(KEY_TIME_STEPS, this.getTimeSteps());
      preferences.putInt(KEY_MAX_ITER, this.getMaxIter());
      preferences.putInt(KEY_MAX_SAMPLES, this.getMaxSamples());
   }

   @Override
   public void setDefaults()
   {
      intraSubjectBox.setSelected(DEFAULT_INTRA_SUBJECT);
      // These match the constructor's fallback values. 256 is boxed to an Integer equal to a list
      // entry, so SpinnerListModel accepts it.
      timeStepsSpinner.setValue(16);
      maxIterSpinner.setValue(100);
      maxSamplesSpinner.setValue(256);
   }

   @Override
   public void showError(String message)
   {
      // Forwarded to the parent frame.
      this.parent.showError(message);
   }
} // class FidelityPanel
