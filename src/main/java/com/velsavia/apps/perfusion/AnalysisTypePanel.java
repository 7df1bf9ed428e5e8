package com.velsavia.apps.perfusion;

import com.velsavia.io.UnsetFileException;
import com.velsavia.multisliceimage.roi.ROIFileSelectionPanel;
import com.velsavia.util.ComponentUtils;
import com.velsavia.util.FileSelectionPanel;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.PreferencesSettable;
import com.velsavia.util.Util;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

/**
 * Provides a panel for the user to select the analysis type (ROI or pixel-by-pixel).
 */
class AnalysisTypePanel extends JPanel implements PreferencesSettable
{
   /**
    * The owning frame.
    */
   final PerfusionAnalysisFrame owner;

   /**
    * The pixel-by-pixel button.
    */
   JRadioButton pixelByPixelButton = new JRadioButton(AnalysisType.PIXEL_BY_PIXEL.toString());

   /**
    * The ROI button.
    */
   JRadioButton roiButton = new JRadioButton(AnalysisType.ROI.toString());

   /**
    * The ROI panel which is shown or hidden depending on the analysis type.
    */
   final JPanel roiPanel = new JPanel();

   /**
    * A panel for selecting the ROI file (for ROI analysis).
    */
   private final ROIFileSelectionPanel roiFileSelectionPanel;

   /**
    * A label for the reference image ROI file
    */
   private final JLabel roiFileLabel = new JLabel("Ref. tumour ROI file");

   /**
    * A panel for selecting the reference image ROI file (for ROI analysis).
    */
   private final ROIFileSelectionPanel refRoiFileSelectionPanel;

   /**
    * A label for the output AIF file
    */
   private final JLabel aifFileLabel = new JLabel("Output AIF File: ");

   /**
    * A panel for selecting the AIF output file (for ROI analysis).
    */
   private final FileSelectionPanel aifFileSelectionPanel;

   /**
    * Constructs an <code>AnalysisTypePanel</code>.
    *
    * @param owner    the parent frame that this sub-panel belongs to.
    * @param nodeName the name of the java.util.prefs.Preferences node to get the initial analysis type from.
    */
   AnalysisTypePanel(final PerfusionAnalysisFrame owner,
                     final String nodeName)
   {
      this.owner = owner;
      this.setBorder(new TitledBorder("Computation"));
      this.setLayout(new GridBagLayout());

      // group the buttons so that they work together:
      final ButtonGroup analysisTypeButtonGroup = new ButtonGroup();
      analysisTypeButtonGroup.add(this.pixelByPixelButton);
      analysisTypeButtonGroup.add(this.roiButton);
      final Insets canonicalInsets = ComponentUtils.NULL_INSETS;
      this.pixelByPixelButton.setMargin(canonicalInsets);
      this.roiButton.setMargin(canonicalInsets);

      this.pixelByPixelButton.setToolTipText("Select to analyse images pixel-by-pixel");
      this.roiButton.setToolTipText("Select to perform ROI analysis");

      final AnalysisTypeListener l = new AnalysisTypeListener(this);
      this.pixelByPixelButton.addActionListener(l);
      this.roiButton.addActionListener(l);

      // ROI panel
      this.roiFileSelectionPanel = new ROIFileSelectionPanel(this.owner,
                                                             "contains ROIs outlining pixels that are to be analysed");

      this.refRoiFileSelectionPanel = new ROIFileSelectionPanel(this.owner,
                                                                "contains ROIs outlining pixels that are to be analysed on the reference image");

      this.aifFileSelectionPanel = new FileSelectionPanel(this.owner,
                                                          new String[]{"aif"},
                                                          (ImageIcon) null,
                                                          "Arterial Input Function (AIF)",
                                                          "will be written with the AIF used (optional)",
                                                          false);

      // set the button defaults to the user's preference
      final Preferences preferences = Preferences.userRoot().node(nodeName);
      AnalysisType preferredAnalysisType;
      try
      {
         // The stored value is the enum's toString form, as written by savePreferences. A value
         // that fromString cannot parse falls back to the default type instead of failing
         // construction.
         preferredAnalysisType = AnalysisType.fromString(preferences.get("analysisType", AnalysisType.defaultType.toString()));
      }
      catch (InvalidArgumentException e)
      {
         preferredAnalysisType = AnalysisType.defaultType;
      }
      // The buttons are selected here with setSelected, which fires no action event, so the
      // listener never runs during construction. The ROI panel and the owner's output image panel
      // are therefore shown or hidden by hand to match the chosen type.
      switch (preferredAnalysisType)
      {
         case PIXEL_BY_PIXEL:
            this.pixelByPixelButton.setSelected(true);
            this.roiPanel.setVisible(false);
            // The owner's outputImageSelectionPanel must already exist when this panel is built,
            // or this line throws a NullPointerException.
            this.owner.outputImageSelectionPanel.setVisible(true);
            break;
         case ROI:
            this.roiButton.setSelected(true);
            this.roiPanel.setVisible(true);
            this.owner.outputImageSelectionPanel.setVisible(false);
            break;
         default:
            throw new InternalError("unexpected analysis type: " + preferredAnalysisType);
      }


      this.roiPanel.setLayout(new GridBagLayout());
      GridBagConstrainer.constrain(this.roiPanel,
                                   new JLabel("Tumour ROI file"),
                                   0,
                                   0,
                                   1,
                                   1,
                                   GridBagConstraints.NONE,
                                   GridBagConstraints.WEST,
                                   0,
                                   0,
                                   0,
                                   0,
                                   0,
                                   0);
      GridBagConstrainer.constrain(this.roiPanel,
                                   this.roiFileSelectionPanel,
                                   1,
                                   0,
                                   2,
                                   1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1,
                                   0,
                                   0,
                                   0,
                                   0,
                                   0);
      GridBagConstrainer.constrain(this.roiPanel,
                                   this.roiFileLabel,
                                   0,
                                   1,
                                   1,
                                   1,
                                   GridBagConstraints.NONE,
                                   GridBagConstraints.WEST,
                                   0,
                                   0,
                                   0,
                                   0,
                                   0,
                                   0);

      GridBagConstrainer.constrain(this.roiPanel,
                                   this.refRoiFileSelectionPanel,
                                   1,
                                   1,
                                   2,
                                   1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1,
                                   0,
                                   0,
                                   0,
                                   0,
                                   0);
      GridBagConstrainer.constrain(this.roiPanel,
                                   this.aifFileLabel,
                                   0,
                                   2,
                                   1,
                                   1,
                                   GridBagConstraints.NONE,
                                   GridBagConstraints.WEST,
                                   0,
                                   0,
                                   0,
                                   0,
                                   0,
                                   0);
      // REMAINDER lets the AIF selector run to the end of row 2, while the two ROI selectors above
      // span two columns.
      GridBagConstrainer.constrain(this.roiPanel,
                                   this.aifFileSelectionPanel,
                                   1,
                                   2,
                                   GridBagConstraints.REMAINDER,
                                   1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0,
                                   0.0,
                                   0,
                                   0,
                                   0,
                                   0);

      GridBagConstrainer.constrain(this,
                                   this.pixelByPixelButton,
                                   GridBagConstraints.RELATIVE,
                                   0,
                                   1,
                                   1,
                                   GridBagConstraints.NONE,
                                   GridBagConstraints.WEST,
                                   0,
                                   0,
                                   0,
                                   0,
                                   0,
                                   0);
      GridBagConstrainer.constrain(this,
                                   this.roiButton,
                                   GridBagConstraints.RELATIVE,
                                   0,
                                   1,
                                   1,
                                   GridBagConstraints.NONE,
                                   GridBagConstraints.WEST,
                                   0,
                                   0,
                                   0,
                                   0,
                                   0,
                                   0);
      // An empty filler panel with both weights 1 takes all spare space, keeping the two radio
      // buttons packed at the left of row 0.
      GridBagConstrainer.constrain(this,
                                   new JPanel(),
                                   GridBagConstraints.RELATIVE,
                                   0,
                                   1,
                                   1,
                                   GridBagConstraints.BOTH,
                                   GridBagConstraints.WEST,
                                   1,
                                   1,
                                   0,
                                   0,
                                   0,
                                   0);
      // The ROI panel fills the whole of row 1 beneath the buttons, so hiding it removes all ROI
      // inputs from view together.
      GridBagConstrainer.constrain(this,
                                   this.roiPanel,
                                   0,
                                   1,
                                   GridBagConstraints.REMAINDER,
                                   1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1,
                                   0,
                                   0,
                                   0,
                                   0,
                                   0);

   } // constructor

   @Override
   public void showError(final String message)
   {
      this.owner.showError(message);
   } // showError()

   /**
    * Gets the selected analysis type.
    *
    * @return one of the members of <code>AnalysisType</code>, representing the selected analysis type.
    */
   AnalysisType getAnalysisType()
   {
      // If neither button is selected, the default type is reported. The constructor always
      // selects one, so this only covers a group with no selection.
      AnalysisType rtn = AnalysisType.defaultType;
      if (this.pixelByPixelButton.isSelected())
         rtn = AnalysisType.PIXEL_BY_PIXEL;
      else if (this.roiButton.isSelected())
         rtn = AnalysisType.ROI;

      return rtn;
   } // getAnalysisType()

   /**
    * Sets the selected analysis type to the one specified.
    *
    * @param analysisType the analysis type (e.g. PIXEL_BY_PIXEL or ROI).
    */
   void setAnalysisType(final AnalysisType analysisType)
   {
      // doClick, unlike setSelected, fires the action listener, so the visibility changes run just
      // as for a user click.
      switch (analysisType)
      {
         case PIXEL_BY_PIXEL:
            this.pixelByPixelButton.doClick();
            break;
         case ROI:
            this.roiButton.doClick();
            break;
         default:
            throw new InternalError(analysisType + " is unimplemented");
      }
   } // setAnalysisType()

   /**
    * Sets the current sequence type.
    *
    * @param sequenceType the current sequence type.
    */
   void setSequenceType(final SequenceType sequenceType)
   {
      // Hide the reference ROI row first, so every sequence type other than SR, FLASH and IR
      // leaves it hidden; those three show it again.
      this.roiFileLabel.setVisible(false);
      this.refRoiFileSelectionPanel.setVisible(false);
      switch (sequenceType)
      {
         case SR:
         case FLASH:
         case IR:
            this.roiFileLabel.setVisible(true);
            this.refRoiFileSelectionPanel.setVisible(true);
            break;
         default:
            break;
      }
   } // setSequenceType()

   /**
    * Gets the currently entered ROI file path, as a string.
    *
    * @return the File path as a string, or <code>null</code> if this panel has not been set to ROI analysis.
    * @throws com.velsavia.io.UnsetFileException if the file path has not been set.
    * @throws java.io.IOException               if the canonical path cannot be determined.
    */
   String getRoiFilePath()
           throws UnsetFileException, IOException
   {
      // Null means either that the analysis is not ROI or that the selector returned no file.
      // getFile may throw UnsetFileException, as declared.
      if (this.getAnalysisType() == AnalysisType.ROI)
      {
         final File file = this.roiFileSelectionPanel.getFile();
         if (file != null)
            return file.getCanonicalPath();
      }
      return null;
   } // getRoiFilePath()

   /**
    * Gets the currently entered reference ROI file path, as a string.
    *
    * @return the File path as a string, or <code>null</code> if this panel has not been set to ROI analysis.
    * @throws com.velsavia.io.UnsetFileException if the file path has not been set.
    * @throws java.io.IOException               if the canonical path cannot be determined.
    */
   String getRefRoiFilePath()
           throws UnsetFileException, IOException
   {
      if (this.getAnalysisType() == AnalysisType.ROI)
      {
         final File file = this.refRoiFileSelectionPanel.getFile();
         if (file != null)
            return file.getCanonicalPath();
      }
      return null;
   } // getRefRoiFilePath()

   /**
    * Gets the currently entered AIF output file path, as a string.
    *
    * @return the File path as a string, or <code>null</code> if this panel has not been set to ROI analysis.
    * @throws com.velsavia.io.UnsetFileException if the file path has not been set.
    * @throws java.io.IOException               if the canonical path cannot be determined.
    */
   String getAifFilePath()
           throws UnsetFileException, IOException
   {
      if (this.getAnalysisType() == AnalysisType.ROI)
      {
         final File file = this.aifFileSelectionPanel.getFile();
         if (file != null)
            return file.getCanonicalPath();
      }
      return null;
   } // getAifFilePath()

   @Override
   public void setDefaults()
   {
      // doClick fires the action listener, so panel visibility follows the button state just as
      // for a user click.
      switch (AnalysisType.defaultType)
      {
         case PIXEL_BY_PIXEL:
            this.pixelByPixelButton.doClick();
            break;
         case ROI:
            this.roiButton.doClick();
            break;
         default:
            throw new InternalError("unexpected analysis type: " + AnalysisType.defaultType);
      }
   } // setDefaults()

   /**
    * Saves any preferences using a <code>java.util.prefs.Preferences</code> node.
    *
    * @param node the <code>java.util.prefs.Preferences</code> node in which to save the preferences.
    */
   @Override
   public void savePreferences(final Preferences node)
   {
      // The key and the toString form must match what the constructor reads back. With neither
      // button selected there is no valid type to store, so this fails with an error.
      if (this.pixelByPixelButton.isSelected())
         node.put("analysisType", AnalysisType.PIXEL_BY_PIXEL.toString());
      else if (this.roiButton.isSelected())
         node.put("analysisType", AnalysisType.ROI.toString());
      else
         throw new InternalError("unknown analysis type");
   } // savePreferences

   @Override
   public void setVisible(final boolean visible)
   {
      super.setVisible(visible);

      // Fields are cleared only when the panel ends up hidden and the user preference asks for it.
      // The two ROI files are cleared, but the AIF output path is kept.
      if (!visible && !this.isVisible() && Util.getPreferredClearInputFieldOnToolClose())
      {
         this.roiFileSelectionPanel.setFile((File) null);
         this.refRoiFileSelectionPanel.setFile((File) null);
      }
   } // setVisible()


} // class AnalysisTypePanel
