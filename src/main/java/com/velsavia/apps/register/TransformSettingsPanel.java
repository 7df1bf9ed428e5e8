package com.velsavia.apps.register;

import com.velsavia.geom3d.AffineTransform3DParser;
import com.velsavia.io.UnsetFileException;
import com.velsavia.util.FileSelectionPanel;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.PreferencesSettable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * Panel for choosing whether to apply a pre-calculated transform or to register using the image headers.
 */
class TransformSettingsPanel extends JPanel implements PreferencesSettable
{
   /** The owner GUI instance. */
   private final ImageRegistrationFrame owner;

   /** Selects whether to apply a pre-calculated transform. */
   final JCheckBox applyTransformBox = new JCheckBox("Apply a pre-calculated transform");

   /** To select a pre-calculated transform file. */
   final FileSelectionPanel transformFileSelector;

   /** Invert the transform before applying it. */
   final JCheckBox invertBox = new JCheckBox("Invert the pre-calculated transform");

   /** Flag to use information in the header to register the images. */
   final JCheckBox headerBox = new JCheckBox("Register using information in the image header");

   /**
    * Constructor.
    */
   public TransformSettingsPanel(final ImageRegistrationFrame owner,
                                 final Preferences preferences)
   {
      super();
      this.owner = owner;
      // The selector offers files with the "rtp" extension.
      this.transformFileSelector = new FileSelectionPanel(owner,
                                                          new String[]{"rtp"},
                                                          (ImageIcon)null,
                                                          "Affine transform parameters",
                                                          "contains the transform parameters",
                                                          true);

      this.setLayout(new GridBagLayout());
      this.applyTransformBox.setToolTipText("Select to apply a pre-calculated transform");
      this.invertBox.setToolTipText("<html>Select if the pre-calculated transform is<br>" +
                                    "to be inverted before application");
      this.headerBox.setToolTipText("<html>Select to use positional information in the image headers<br>" +
                                    "to align the image(s) to the fixed images");
      // The four controls sit in rows 0 to 3 of a single column. Only the first row has a right
      // inset of 10.
      GridBagConstrainer.constrain(this,
                                   this.applyTransformBox,
                                   0, 0,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0,
                                   0, 0, 0, 10);
      GridBagConstrainer.constrain(this,
                                   this.transformFileSelector,
                                   0, 1,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0,
                                   0, 0, 0, 0);
      GridBagConstrainer.constrain(this,
                                   this.invertBox,
                                   0, 2,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0,
                                   0, 0, 0, 0);
      GridBagConstrainer.constrain(this,
                                   this.headerBox,
                                   0, 3,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0,
                                   0, 0, 0, 0);
      // The file selector stays hidden until the apply box is ticked. ApplyTransformListener then
      // shows or hides it.
      this.transformFileSelector.setVisible(false);
      // The two listeners keep "apply a transform" and "register using headers" from both being
      // selected.
      this.applyTransformBox.addActionListener(new ApplyTransformListener(this, owner));
      this.headerBox.addActionListener(new HeaderRegisterListener(this, owner));
   }

   /**
    * Should a pre-calculated transform be applied?
    *
    * @return true if a pre-calculated transform should be applied.
    */
   boolean isApplyTransform()
   {
      return this.applyTransformBox.isSelected();
   }

   /**
    * Should the pre-calculated transform be inverted before it is applied?
    *
    * @return true if the pre-calculated transform should be inverted.
    */
   boolean isInvertTransform()
   {
      return this.invertBox.isSelected();
   }

   /**
    * Should the registration be based on header information alone?
    *
    * @return true if the user said that images should be registered in their header information.
    */
   boolean isHeaderRegister()
   {
      return this.headerBox.isSelected();
   }

   /**
    * Reads the specified transform.
    *
    * @return The AffineTransform3DParser object, or null if no transform is to be applied.
    * @throws InvalidArgumentException if the transform file is not set or cannot be read.
    */
   AffineTransform3DParser readTransform()
      throws InvalidArgumentException
   {
      // This returns null when the apply box is not ticked, and also when the selector yields a
      // null file.
      if (this.applyTransformBox.isSelected()) // if we are to apply a transform (i.e. not to calculate one)
      {
         try
         {
            final File transformFile = this.transformFileSelector.getFile();
            if (transformFile != null)
            {
               final FileInputStream fis = new FileInputStream(transformFile);
               return new AffineTransform3DParser(fis);
            }
         }
         catch (UnsetFileException e)
         {
            // FileNotFoundException is a subclass of IOException, so its catch must come before
            // the IOException catch.
            throw new InvalidArgumentException("set the transform file to apply");
         }
         catch (FileNotFoundException e)
         {
            throw new InvalidArgumentException("transform file not found");
         }
         catch (IOException e)
         {
            throw new InvalidArgumentException("could not read transform file: " + e.getMessage());
         }
         catch (ParseException e)
         {
            // This is java.text.ParseException, raised for a transform file whose contents cannot
            // be parsed.
            throw new InvalidArgumentException("could not read transform: " + e.getMessage());
         }
      }
      return (AffineTransform3DParser)null;
   }

   @Override
   public void setEnabled(final boolean b)
   {
      // JPanel.setEnabled does not pass down to child components, so each control is set
      // explicitly.
      super.setEnabled(b);
      this.applyTransformBox.setEnabled(b);
      this.transformFileSelector.setEnabled(b);
      this.invertBox.setEnabled(b);
      this.headerBox.setEnabled(b);
   }

   /**
    * Nothing is stored, so these choices reset to the defaults each time.
    */
   @Override
   public void savePreferences(final Preferences preferences)
   {
   }

   @Override
   public void setDefaults()
   {
      this.applyTransformBox.setSelected(false);
      this.invertBox.setSelected(false);
      this.headerBox.setSelected(false);
   }

   @Override
   public void showError(final String message)
   {
      this.owner.showError(message);
   }
}
