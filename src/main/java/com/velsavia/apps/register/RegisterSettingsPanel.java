/*
 * Builds the settings column of the registration frame from six stacked sub-panels that all load
 * their starting state from one preferences node, and turns their current values into a background
 * worker when register() is called. register() takes one of three paths: header-based
 * registration, applying a transform read from a file, or a registration (full or
 * initial-transform-only) with fixed mask, cost function and an edge-matching mesh.
 * savePreferences and setDefaults forward to all six sub-panels, and errors are passed up to the
 * owning frame.
 */
package com.velsavia.apps.register;

import com.velsavia.apps.mask.MaskBitSet;
import com.velsavia.apps.mask.ThresholdMaskPanel;
import com.velsavia.geom3d.AffineTransform3D;
import com.velsavia.geom3d.AffineTransform3DParser;
import com.velsavia.geom3d.IndexedTriangleArray;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.io.UnsetFileException;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.PreferencesSettable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * Panel for the various sets of control within ImageRegistrationFrame.
 *
 */
class RegisterSettingsPanel extends JPanel implements PreferencesSettable
{
   /**
    * Panel allowing the user to select whether to calculate a transform, or apply an existing one.
    */
   final TransformSettingsPanel transformPanel;

   /**
    * Panel allowing the user to specify a mask on the fixed image.
    */
   private final ThresholdMaskPanel fixedMaskPanel;

   /** Panel allowing the user to specify the initial transform. */
   private TransformPanel targetPanel;

   /** Panel allowing the user to control processing options, such as high precision and whether only the
    * initial transform is applied.
    */
   private ProcessingOptionsPanel intensityPanel;

   /** Panel allowing the user to control the cost function used for registration, and whether to use edge matching. */
   private CostFunctionPanel costPanel;


   /**
    * Panel allowing the user to control output options, such as whether to create the half-way image and write the transform.
    */
   private OutputOptionsPanel samplingPanel;

   /** The owner GUI instance. */
   private final ImageRegistrationFrame owner;

   /**
    * Constructor.
    */
   RegisterSettingsPanel(final ImageRegistrationFrame owner)
   {
      super();
      this.owner = owner;
      // This single node is handed to each sub-panel constructor below, so they all read their
      // stored settings from the same place.
      final Preferences preferences = Preferences.userRoot().node("com/velsavia/apps/register");

      this.transformPanel = new TransformSettingsPanel(owner, preferences);

      this.fixedMaskPanel = new ThresholdMaskPanel(owner, preferences, false);
      this.fixedMaskPanel.setBorder(new TitledBorder("Fixed image mask"));
      this.intensityPanel = new ProcessingOptionsPanel(owner, preferences);
      this.targetPanel = new TransformPanel(preferences);
      this.costPanel = new CostFunctionPanel(owner, preferences, false);
      this.samplingPanel = new OutputOptionsPanel(owner, preferences);

      // Each child is added with width REMAINDER so it ends its row and row RELATIVE so it goes
      // under the previous one, which makes the order of these calls the top-to-bottom order on
      // screen. Horizontal fill with x weight 1.0 stretches each to full width, while y weight 0.0
      // keeps it at its natural height.
      this.setLayout(new GridBagLayout());
      GridBagConstrainer.constrain(this,
                                   this.transformPanel,
                                   GridBagConstraints.REMAINDER,
                                   GridBagConstraints.RELATIVE,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0,
                                   0, 0, 0, 0);
      GridBagConstrainer.constrain(this,
                                   this.fixedMaskPanel,
                                   GridBagConstraints.REMAINDER,
                                   GridBagConstraints.RELATIVE,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0,
                                   0, 0, 0, 0);
      GridBagConstrainer.constrain(this,
                                   this.targetPanel,
                                   GridBagConstraints.REMAINDER,
                                   GridBagConstraints.RELATIVE,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0,
                                   0, 0, 0, 0);
      GridBagConstrainer.constrain(this,
                                   this.intensityPanel,
                                   GridBagConstraints.REMAINDER,
                                   GridBagConstraints.RELATIVE,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0,
                                   0, 0, 0, 0);
      GridBagConstrainer.constrain(this,
                                   this.costPanel,
                                   GridBagConstraints.REMAINDER,
                                   GridBagConstraints.RELATIVE,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0,
                                   0, 0, 0, 0);
      GridBagConstrainer.constrain(this,
                                   this.samplingPanel,
                                   GridBagConstraints.REMAINDER,
                                   GridBagConstraints.RELATIVE,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0,
                                   0, 0, 0, 0);
      // The empty panel is the only child with a vertical weight and BOTH fill, so it takes up any
      // spare height and keeps the settings packed at the top.
      GridBagConstrainer.constrain(this,
                                   new JPanel(),
                                   GridBagConstraints.REMAINDER, GridBagConstraints.RELATIVE,
                                   1, 1,
                                   GridBagConstraints.BOTH,
                                   GridBagConstraints.WEST,
                                   1.0, 1.0, // expand to fill space
                                   0, 0, 0, 0);
   }

   /**
    * Sets the enabled state of the sub-panels; ignoreFixedImagePanels is only passed on to the
    * output options panel. The transform settings panel is touched only in the enabling branch
    * below.
    */
   public void setPanelEnabled(final boolean b,
                               final boolean ignoreFixedImagePanels)
   {
      this.fixedMaskPanel.setEnabled(b);
      this.targetPanel.setEnabled(b);
      this.intensityPanel.setEnabled(b);
      this.costPanel.setEnabled(b);
      this.samplingPanel.setOptionsEnabled(b, ignoreFixedImagePanels);
      // The calls above apply one blanket state, so order matters here: when enabling, these later
      // calls override it. With initial-transform-only ticked, high precision, the transform
      // settings, the fixed mask, the cost panel, the owner's multi-resolution box and its options
      // panel are switched off again; with it clear they all stay enabled.
      if (b)
      {
         final boolean fixedOnly = this.intensityPanel.isInitialTransformOnly();
         this.intensityPanel.highPrecisionCheckBox.setEnabled(!fixedOnly);
         this.transformPanel.setEnabled(!fixedOnly);
         this.fixedMaskPanel.setEnabled(!fixedOnly);
         this.costPanel.setEnabled(!fixedOnly);
         this.owner.multiResolutionCheckBox.setEnabled(!fixedOnly);
         this.owner.optionsPanel.setEnabled(!fixedOnly);
      }
   }

   /**
    * Calculate a registration.
    *
    * @throws InvalidArgumentException if one or more parameters are invalid.
    */
   void register() throws InvalidArgumentException
   {
      // These three inputs are read from the owner for every path, header-based or not.
      final WritableImage fixedImage = this.owner.getFixedImage();
      final ReadableImage[] imagesToRegister = this.owner.getImagesToRegister();
      final InterpolationType interpolationType = this.owner.getFinalInterpolationType();

      // Header registration wins outright: when ticked, none of the transform, mask, cost or
      // output settings below are read.
      if (this.transformPanel.isHeaderRegister()) // register images using headers
      {
         final HeaderRegisterWorker registrationWorker = new HeaderRegisterWorker(fixedImage, imagesToRegister, interpolationType, this.owner);
         this.owner.addActionWorker(registrationWorker);
         registrationWorker.execute();
      }
      else // registration (or transformation of images)
      {
         // Each local starts neutral (null, scale 1.0, no inversion) and each branch fills only
         // what it needs, so the rest reach the worker unchanged. For example, when a transform
         // file is applied, the mask, threshold, cost function, feature ROIs and mesh all stay
         // null.
         AffineTransform3D transform = null;
         float finalScale = (float)1.0;
         boolean invert = false;
         MaskBitSet maskBitSet = null;
         File maskROIFile = null;
         Double threshold = null;
         TransformParams initTrans = null;
         CostFunction costFunction = null;
         Float samplingScale = null;
         List featureROIs = null;
         IndexedTriangleArray fixedMesh = null;

         // A non-null parser means a transform file was read and is to be applied; null means a
         // registration is to be calculated. An unset or unreadable file throws
         // InvalidArgumentException here, leaving register() before any worker is built.
         AffineTransform3DParser parser = this.transformPanel.readTransform();
         if (parser != null) // a pre-calculated transform (to be applied)
         {
            transform = parser.getAffineTransform();
            // The intensity scale from the file replaces the default 1.0 passed to the worker.
            finalScale = parser.getIntensityScale();
            invert = this.transformPanel.isInvertTransform();
         }
         else
         {
            // for registrations we need to specify a mask for the fixed image
            maskBitSet = this.fixedMaskPanel.getBinaryMask();
            maskROIFile = this.fixedMaskPanel.getMaskROIFile();
            threshold = this.fixedMaskPanel.getThreshold();

            // In initial-transform-only mode the worker gets both the initial parameters and a
            // ready affine transform built from them, and samplingScale stays null; otherwise
            // transform stays null and the owner's sampling scale is supplied.
            if (this.intensityPanel.isInitialTransformOnly()) // initial transform only - no normal registration
            {
               initTrans = this.targetPanel.getTransform();
               transform = this.targetPanel.getTransform().toAffineTransform();
            }
            else // not initial transform only - do normal registration
            {
               initTrans = this.targetPanel.getTransform();

               samplingScale = this.owner.optionsPanel.getSamplingScale();
            }

            // The cost function and edge-matching ROIs are read in both registration modes,
            // including initial-transform-only.
            costFunction = this.costPanel.getCostFunction();
            // The nested tries turn each failure into an InvalidArgumentException, so callers deal
            // with one checked type: an image error from triangulation is wrapped by the inner
            // catch, while ROI read errors and an unset ROI file reach the outer catches.
            try
            {
               featureROIs = this.costPanel.getFeatureROIs();
               try
               {
                  // The fixed-image mesh is built here on the calling thread, with a null monitor,
                  // before any worker exists, so a fixed-image read error is reported straight
                  // away.
                  fixedMesh = RegisterWorker.triangulateAndMask(fixedImage, featureROIs, (MonitorWorker)null, false);
               }
               catch (InvalidImageException e)
               {
                  throw new InvalidArgumentException("error reading fixed image: " + e.getMessage(), e);
               }
            }
            catch (IOException e)
            {
               throw new InvalidArgumentException("could not read ROIs for edge matching: " + e.getMessage(), e);
            }
            catch (UnsetFileException e)
            {
               throw new InvalidArgumentException("the ROI file for edge matching is not set");
            }
         }

         // One worker type serves both the apply and the register paths; only the locals filled
         // above differ. Intensity rescaling, multi-resolution, high precision, half-way image and
         // transform writing are read from their controls at this moment.
         final RegisterWorker registrationWorker = new RegisterWorker(fixedImage,               // the template image
                                                                      imagesToRegister,        // the image to register
                                                                      initTrans,               // the initial tranform (or null)
                                                                      this.targetPanel.isRescaleIntensities(),
                                                                      this.owner.multiResolutionCheckBox.isSelected(),
                                                                      maskBitSet,
                                                                      maskROIFile,
                                                                      threshold,
                                                                      costFunction,
                                                                      featureROIs,
                                                                      fixedMesh,
                                                                      samplingScale,
                                                                      interpolationType,
                                                                      this.intensityPanel.isHighPrecisionSelected(),
                                                                      this.samplingPanel.isHalfWaySelected(),
                                                                      this.samplingPanel.isWriteTransformSelected(),
                                                                      true,
                                                                      transform, // the pre-calculated transform
                                                                      finalScale,
                                                                      invert,
                                                                      this.owner);
         this.owner.addActionWorker(registrationWorker);
         registrationWorker.execute();
      }
      // Shown on all three paths once the worker has been started, so it can appear before the
      // work ends; any exception above skips it.
      this.owner.showStatus("registration started ...");
   }

   /**
    * Saves preference information for the sub-panels.
    *
    * @param preferences the Preferences object that should hold the information for this panel.
    */
   @Override
   public void savePreferences(final Preferences preferences) throws InvalidArgumentException
   {
      // Each sub-panel writes into the node it is given; the transform settings panel's save is
      // empty, so its apply, invert and header choices are not stored.
      this.transformPanel.savePreferences(preferences);
      this.fixedMaskPanel.savePreferences(preferences);
      this.targetPanel.savePreferences(preferences);
      this.intensityPanel.savePreferences(preferences);
      this.costPanel.savePreferences(preferences);
      this.samplingPanel.savePreferences(preferences);
   }

   @Override
   public void setDefaults()
   {
      // For the transform settings panel this only unticks its three boxes; setSelected fires no
      // action event, so the listeners that hide the file selector and re-enable the owner's
      // controls do not run.
      this.transformPanel.setDefaults();
      this.fixedMaskPanel.setDefaults();
      this.targetPanel.setDefaults();
      this.intensityPanel.setDefaults();
      this.costPanel.setDefaults();
      this.samplingPanel.setDefaults();
   }

   @Override
   public void showError(final String message)
   {
      // Errors from this panel are shown by the owning frame rather than here.
      this.owner.showError(message);
   }
}
