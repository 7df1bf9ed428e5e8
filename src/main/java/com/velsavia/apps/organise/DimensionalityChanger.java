/*
 * Provides a tool window for choosing whether output images should be 2-, 3- or 4-dimensional, and
 * builds the background worker that performs the change. The constructor restores the last
 * dimensionality from user preferences into a group of three radio buttons. createWorker reads the
 * selection, and when a single non-4-D image is to become 4-D it asks in a modal dialog for the
 * volume count and slice ordering. The chosen settings are written back to preferences only after
 * the worker has been constructed, so a cancelled dialog or a failing constructor leaves the
 * stored values unchanged. All settings share one per-user preferences node.
 */
package com.velsavia.apps.organise;

import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.imagedisplay.ImageViewer;
import com.velsavia.util.CancelledException;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

/**
 * A frame which allows users to change the dimensionality of images.
 */
public class DimensionalityChanger extends OrganiserToolFrame
{
   // Private constants
   /**
    * Preferences value key for dimensionality.
    */
   private static final String DIMENSIONALITY_KEY = "dimensionality";

   /**
    * Preferences value key for number of volumes in input image.
    */
   private static final String N_VOLUMES_KEY = "nVolumes";

   /**
    * Preferences value key for whether slices from different 4th dimensions are contiguous in the input image.
    */
   private static final String CONTIGUOUS_4TH_DIMENSION_KEY = "contiguous4thDimension";

   /**
    * The default dimensionality.
    */
   private static final int DEFAULT_DIMENSIONALITY = 3;

   /**
    * Bounds of the volume-count spinner, where the default of 1 is also the minimum. The stored
    * count is only ever written from that spinner's value, so it stays within 1 to 10000.
    */
   private static final int DEFAULT_N_VOLUMES = 1;
   private static final int MAX_N_VOLUMES     = 10000;

   /**
    * GUI Components
    */
   private final JRadioButton twoDimensionalButton,
         threeDimensionalButton,
         fourDimensionalButton;

   /**
    * Package-private convenience constructor for a frame with no associated viewer.
    */
   DimensionalityChanger()
   {
      this(null);
   }

   /**
    * Constructs a new Image Dimensionality Changer frame.
    *
    * @param viewer the ImageViewer to attach this frame to, or null if no associated existing ImageViewer.
    */
   public DimensionalityChanger(ImageViewer viewer)
   {
      super(viewer, "Image Dimensionality Changer");

      this.setIconImages(DimChangerIcons.getIcons());

      this.twoDimensionalButton = new JRadioButton("2-dimensional");
      this.threeDimensionalButton = new JRadioButton("3-dimensional");
      this.fourDimensionalButton = new JRadioButton("4-dimensional");

      // Grouping makes the three buttons mutually exclusive. Since the switch below always selects
      // one, and a selected radio button in a group is not deselected by clicking it again,
      // exactly one stays selected.
      ButtonGroup dimensionGroup = new ButtonGroup();
      dimensionGroup.add(this.twoDimensionalButton);
      dimensionGroup.add(this.threeDimensionalButton);
      dimensionGroup.add(this.fourDimensionalButton);

      this.twoDimensionalButton.setToolTipText("Create output images which are 2-dimensional");
      this.threeDimensionalButton.setToolTipText("Create output image(s) which are 3-dimensional");
      this.fourDimensionalButton.setToolTipText("Create output image(s) which are 4-dimensional");

      // Any stored value other than 2 or 3 selects the 4-D button. When nothing has been stored
      // yet, the default of 3 selects the 3-D button.
      switch (this.getDimensionality())
      {
         case 2:
            this.twoDimensionalButton.setSelected(true);
            break;
         case 3:
            this.threeDimensionalButton.setSelected(true);
            break;
         default:
            this.fourDimensionalButton.setSelected(true);
            break;
      }

      // The buttons go in column 0, rows 0 to 2. Each stretches horizontally with full weight, so
      // they fill the panel width and stay left-aligned.
      this.optionPanel.setBorder(new TitledBorder("Output image dimensionality"));
      // 2d radio button
      GridBagConstrainer.constrain(this.optionPanel,
                                   this.twoDimensionalButton,
                                   0, 0,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0,
                                   0, 0, 0, 0);

      // 3d radio button
      GridBagConstrainer.constrain(this.optionPanel,
                                   this.threeDimensionalButton,
                                   0, 1,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0,
                                   0, 0, 0, 0);

      // 4d radio button
      GridBagConstrainer.constrain(this.optionPanel,
                                   this.fourDimensionalButton,
                                   0, 2,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0,
                                   0, 0, 0, 0);

      // Sizes the frame to its components' preferred sizes once all of them have been added.
      this.pack();
   } // constructor

   /**
    * The node is looked up on each call, and node() creates it if it is absent. getInt falls back
    * to the default when the key is missing or its value cannot be read as an int.
    */
   private int getDimensionality()
   {
      Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/organise/DimChanger");
      return prefs.getInt(DIMENSIONALITY_KEY, DEFAULT_DIMENSIONALITY);
   } // getDimensionality()

   /**
    * Stores the value as given, with no range check; the only caller passes 2, 3 or 4.
    */
   private void setDimensionality(int nDimensions)
   {
      Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/organise/DimChanger");
      prefs.putInt(DIMENSIONALITY_KEY, nDimensions);
   } // setDimensionality()

   /**
    * Returns the volume count last accepted in the conversion dialog, or 1 if none has been saved.
    */
   private int getNVolumes()
   {
      Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/organise/DimChanger");
      return prefs.getInt(N_VOLUMES_KEY, DEFAULT_N_VOLUMES);
   } // getNVolumes()

   private void setNVolumes(int nVolumes)
   {
      Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/organise/DimChanger");
      prefs.putInt(N_VOLUMES_KEY, nVolumes);
   } // setNVolumes()

   /**
    * Defaults to false, which matches the initial value createWorker uses when no dialog is shown.
    */
   private boolean getContiguous4thDimension()
   {
      Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/organise/DimChanger");
      return prefs.getBoolean(CONTIGUOUS_4TH_DIMENSION_KEY, false);
   } // getContiguous4thDimension()

   private void setContiguous4thDimension(boolean isContiguous)
   {
      Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/organise/DimChanger");
      prefs.putBoolean(CONTIGUOUS_4TH_DIMENSION_KEY, isContiguous);
   } // setContiguous4thDimension()

   /**
    * Show a status string.
    *
    * @param message the status string to show. If null, reverts to blank.
    */
   @Override
   public synchronized void showStatus(String message)
   {
      // A null message leaves only the tool prefix, so the status line never shows the word null.
      if (message != null)
         this.statusText.setText("Dim Changer: " + message);
      else
         this.statusText.setText("Dim Changer: ");
   } // showStatus()

   /**
    * Decides the target dimensionality, collects the extra 4-D options when they are needed, and
    * returns a DimChangerWorker. It throws CancelledException when the user dismisses the dialog,
    * and in that case nothing is saved.
    */
   @Override
   MonitorWorker createWorker(final ReadableImage[] inputImages,
                              final OrganiserToolFrame owner,
                              final ImageViewer presenter,
                              final boolean twentyTwoBitFlag)
      throws CancelledException, InvalidArgumentException
   {
      {
         // find out the output dimensionality
         final int dimensionality = this.getDimensionalityChoice();


         // when a single non-4-D image is to become 4-D, ask how its slices form volumes
         Integer nVolumes = null;
         boolean contiguous4thDimension = false;
         // For example, one 3-D image with 4-D chosen opens the dialog. Two images, or a single
         // image that is already 4-D, skip it, so the worker receives a null nVolumes and false
         // for contiguity.
         if (inputImages.length == 1 && dimensionality == 4 && inputImages[0].getNDim() != 4)
         {
            // input image is not 4-d; how does the user wish to convert it into a 4-d image?
            int currValue = this.getNVolumes();
            // SpinnerNumberModel throws IllegalArgumentException if the initial value lies outside
            // the minimum and maximum. The stored count must therefore stay in the range 1 to
            // 10000.
            final JSpinner nVolumesSpinner = new JSpinner(new SpinnerNumberModel(currValue, DEFAULT_N_VOLUMES, MAX_N_VOLUMES, 1));

            // is the fourth dimension contiguous?
            boolean currContiguous4th = this.getContiguous4thDimension();
            final JCheckBox contiguous4thBox = new JCheckBox("Specify that slices from different 4th dimensions (normally time points) are contiguous in the input image.", currContiguous4th);

            // This local panel shadows the frame's optionPanel field and holds only the dialog's
            // contents.
            JPanel optionPanel = new JPanel(new GridBagLayout());

            // 0) label for number of volumes
            GridBagConstrainer.constrain(optionPanel,
                                         new JLabel("Number of 3-D volumes in input image:"),
                                         0, 0,
                                         1, 1,
                                         GridBagConstraints.NONE,
                                         GridBagConstraints.WEST,
                                         0.0, 0.0,
                                         0, 5, 0, 0);

            // 1) spinner for number of volumes
            GridBagConstrainer.constrain(optionPanel,
                                         nVolumesSpinner,
                                         1, 0,
                                         1, 1,
                                         GridBagConstraints.NONE,
                                         GridBagConstraints.WEST,
                                         0.0, 0.0,
                                         0, 0, 0, 0);

            // 2) filler panel
            GridBagConstrainer.constrain(optionPanel,
                                         new JPanel(),
                                         2, 0,
                                         1, 1,
                                         GridBagConstraints.HORIZONTAL,
                                         GridBagConstraints.WEST,
                                         1.0, 0.0,
                                         0, 0, 0, 0);

            // 3) checkbox for contiguous 4th dimension
            GridBagConstrainer.constrain(optionPanel,
                                         contiguous4thBox,
                                         0, 1,
                                         0, 1,
                                         GridBagConstraints.HORIZONTAL,
                                         GridBagConstraints.WEST,
                                         1.0, 0.0,
                                         0, 0, 0, 0);

            // showOptionDialog returns the index of the chosen option. "OK" at index 0 therefore
            // equals OK_OPTION, which is 0, while "Cancel" returns 1 and closing the window
            // returns CLOSED_OPTION, -1; both of these reach the cancel branch.
            String[] okCancel = new String[2];
            okCancel[0] = "OK";
            okCancel[1] = "Cancel";
            if (JOptionPane.showOptionDialog(this,
                                        optionPanel,
                                        "Specify the number of 3-D volumes",
                                        JOptionPane.OK_CANCEL_OPTION,
                                        JOptionPane.QUESTION_MESSAGE,
                                        null,
                                        okCancel,
                                        okCancel[0]) == JOptionPane.OK_OPTION)

            {
               // The model was built from int arguments, so its value is an Integer and the cast
               // holds.
               nVolumes = (Integer)nVolumesSpinner.getValue();
               contiguous4thDimension = contiguous4thBox.isSelected();
            }
            else
               throw new CancelledException("cancelled");
         } // if convert to 4d

         // The worker is built before any preference is written. If this constructor throws
         // InvalidArgumentException, the previously saved settings survive.
         MonitorWorker worker = new DimChangerWorker(inputImages,
                                                     null,
                                                     dimensionality,
                                                     nVolumes,
                                                     contiguous4thDimension,
                                                     owner,
                                                     presenter,
                                                     twentyTwoBitFlag);

         // Persists the selected dimensionality. Because one button is always selected, one of the
         // three branches always runs.
         if (this.twoDimensionalButton.isSelected())
            this.setDimensionality(2);
         else if (this.threeDimensionalButton.isSelected())
            this.setDimensionality(3);
         else if (this.fourDimensionalButton.isSelected())
            this.setDimensionality(4);
         // nVolumes is non-null only when the dialog was shown and accepted, so the volume
         // settings are saved only in that case.
         if (nVolumes != null)
         {
            this.setNVolumes(nVolumes.intValue());
            this.setContiguous4thDimension(contiguous4thDimension);
         }

         return worker;
      }
   } // createWorker()

   /**
    * Maps the selection to 2, 3 or 4, treating any state where neither the 2-D nor the 3-D button
    * is selected as 4-D.
    */
   private int getDimensionalityChoice()
   {
      if (this.twoDimensionalButton.isSelected())
         return 2;
      else if (this.threeDimensionalButton.isSelected())
         return 3;
      else // 4-d button selected
         return 4;
   } // getDimensionalityChoice()

   @Override
   String getProcessName()
   {
      return "dimensionality change";
   }

   @Override
   String getDoItText()
   {
      return "Change Dim";
   }

   @Override
   String getDoItToolTip()
   {
      return "Change the dimensionality of the input image(s)";
   }

   @Override
   String getDoneToolTip()
   {
      return "Finish with Dimensionality Changer";
   }

} // class DimensionalityChanger
