/*
 * Shows one image in a window that can register with a master frame, so that slice, zoom, pan,
 * scroll and refresh changes can be copied between the master and its other frames. A change is
 * copied when the shared link state is LINKED_BIDIRECTIONAL, or when it is LINKED and the change
 * starts in the master. Each copy goes through a local-only method, so it does not spread a second
 * time. The frame also runs ROI work through the ROI toolkit dialog: creating, editing, masking,
 * painting and undoing ROIs, and handing long jobs to background workers while a task count blocks
 * closing. Tool frames are built on first use and reused, and closing or unloading first asks them
 * to close or checks that none is busy. The slave window geometry and the initial slice selection
 * are kept in user preferences.
 */
package com.velsavia.apps.jim;

import com.velsavia.apps.active.ROIPropagationFrame;
import com.velsavia.apps.algebra.AlgebraFrame;
import com.velsavia.apps.brainatrophy.BrainAtrophyFrame;
import com.velsavia.apps.brainfu.BrainFollowUpFrame;
import com.velsavia.apps.brain.BrainFinderFrame;
import com.velsavia.apps.cardiac.CardiacAnalysisFrame;
import com.velsavia.apps.cest.CestAnalysisFrame;
import com.velsavia.apps.cord.CordFinderFrame;
import com.velsavia.apps.cord.CordFollowUpFrame;
import com.velsavia.apps.diffusion.DiffusionAnalysisFrame;
import com.velsavia.apps.dynamic.DynamicAnalysisFrame;
import com.velsavia.apps.fitter.ImageFitterFrame;
import com.velsavia.apps.fuzzy.FuzzyConnectorFrame;
import com.velsavia.apps.mask.ImageMaskingFrame;
import com.velsavia.apps.mip.MipFrame;
import com.velsavia.apps.organise.ConcatenatorFrame;
import com.velsavia.apps.organise.DeMosaicFrame;
import com.velsavia.apps.organise.DimensionalityChanger;
import com.velsavia.apps.organise.ImageResamplerFrame;
import com.velsavia.apps.organise.Interleaver2;
import com.velsavia.apps.organise.SliceExtractorFrame;
import com.velsavia.apps.organise.ToComplexFrame;
import com.velsavia.apps.organise.ToRGBFrame;
import com.velsavia.apps.particle.ParticleAnalysisFrame;
import com.velsavia.apps.perfusion.DCEMRIFrame;
import com.velsavia.apps.perfusion.PerfusionAnalysisFrame;
import com.velsavia.apps.qfat.QFatFrame;
import com.velsavia.apps.register.ImageRegistrationFrame;
import com.velsavia.apps.register.TimeSeriesRegisterFrame;
import com.velsavia.apps.synthetic.ImageSynthesisFrame;
import com.velsavia.apps.uniformity.BiasFieldCorrectionFrame;
import com.velsavia.dicom.Uid;
import com.velsavia.filter.MorphologicalOperator;
import com.velsavia.geom3d.Cuboid;
import com.velsavia.geom3d.ImageDisplayFrame3D;
import com.velsavia.image.ColourMapping;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.imagedisplay.NoSliceSelectedException;
import com.velsavia.multisliceimage.roi.CanAddROIToFrame;
import com.velsavia.multisliceimage.roi.CombineMode;
import com.velsavia.multisliceimage.roi.ContourMode;
import com.velsavia.multisliceimage.roi.ContourROI;
import com.velsavia.multisliceimage.roi.ContourWorker;
import com.velsavia.multisliceimage.roi.DuplicateROIException;
import com.velsavia.multisliceimage.roi.EditableOutlineROI;
import com.velsavia.multisliceimage.roi.Handle;
import com.velsavia.multisliceimage.roi.InteractionType;
import com.velsavia.multisliceimage.roi.IrregularROI;
import com.velsavia.multisliceimage.roi.LinearROI;
import com.velsavia.multisliceimage.roi.LogicalOperationWorker;
import com.velsavia.multisliceimage.roi.LogicalOperator;
import com.velsavia.multisliceimage.roi.Marker;
import com.velsavia.multisliceimage.roi.MaskAction;
import com.velsavia.multisliceimage.roi.MaskMode;
import com.velsavia.multisliceimage.roi.MorphologicalOperationWorker;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIEditAction;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.multisliceimage.roi.ROIPreferencesDialog;
import com.velsavia.multisliceimage.roi.ROIState;
import com.velsavia.multisliceimage.roi.ROIStats;
import com.velsavia.multisliceimage.roi.RadialDivider;
import com.velsavia.multisliceimage.roi.RotatableROI;
import com.velsavia.multisliceimage.roi.StatsType;
import com.velsavia.platform.Platform;
import com.velsavia.util.Beep;
import com.velsavia.util.CancelledException;
import com.velsavia.util.FileUtils;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.ImageLoaderWorker;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.PictureWriterThread;
import com.velsavia.util.RecentImagesMenu;
import com.velsavia.util.UIScaling;
import com.velsavia.util.WindowGeometry;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.prefs.Preferences;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3i;

/**
 * A display frame that shows an image, and that may be linked to the MasterMainDisplayFrame.
 * <p>
 * This class performs the tasks necessary for:
 * <UL>
 *     <LI>displaying an image;
 *     <LI>selecting a slice;
 *     <LI>selecting ROIs;
 *     <LI>undoing an ROI action.
 * </UL>
 */
@SuppressWarnings("serial")
public class MainDisplayFrame extends ImageDisplayFrame
   implements CanAddROIToFrame
{
   /**
    * Default width of the display.
    */
   static final int DEFAULT_WIDTH = 384;

   /**
    * Default height of the display.
    */
   static final int DEFAULT_HEIGHT = 384;

   /**
    * Default geometry (scaled for the UI scaling).
    */
   public static final WindowGeometry defaultGeometry;

   /**
    * Default slice to be selected when an image is loaded.
    */
   public static final SelectedSlice defaultSlice = SelectedSlice.NONE;

   /**
    * The key used to retrieve and save the slave window geometry in the preferences.
    */
   private static final String SLAVE_GEOMETRY_KEY = "slaveWindowGeometry";

   /**
    * The key used to retrieve and save the initial slice selection in the preferences.
    */
   private static final String SELECTED_SLICE_KEY = "selectedSlice";

   /**
    * Disabled until an image is loaded: loadImage enables it and unloadImage disables it again, so
    * a screen shot always has an image display to capture. Ctrl+Print Screen triggers it through
    * the shared menu-extras listener set up in the constructor.
    */
   final JMenuItem screenShotItem =
      new JMenuItem("Screen shot ...");
   /**
    * Inserted into the View menu just before the overlay item. Its listener opens the
    * reference-image dialog, which is created once and then reused for the life of this frame.
    */
   final JMenuItem referenceImageItem =
      new JMenuItem(REFERENCE_IMAGE_TEXT);
   /**
    * Added at the end of the View menu. It is enabled and disabled together with any open
    * goto-slice dialog as images are loaded and unloaded.
    */
   final JMenuItem gotoSliceItem =
      new JMenuItem(GOTO_SLICE_TEXT);

   /**
    * Created on first use by openROIToolkit and kept afterwards. Most ROI editing methods return
    * early, or report "invalid action", while it is null or hidden, so its state gates nearly all
    * ROI work in this frame.
    */
   ROIToolkitDialog roiToolkit = null;
   /**
    * Non-null only while a multi-planar view exists: showMpr creates it and hideMpr clears it.
    * Contrast, colour, mask, load and unload changes push updates to it only while it is set.
    */
   MPRFrame mprFrame = null;
   /**
    * Created lazily by showReferenceImageDialog. After every slice move, load, unload or selection
    * refresh, it is asked to reposition its window so it follows the displayed slice.
    */
   ReferenceImageDisplayDialog referenceImageDialog = null;

   /**
    * Labels for the items built into the Organise, Process and Toolkits menus in the constructor.
    * Each item is handed one of the three menu listeners created there.
    */
   static final String REFERENCE_IMAGE_TEXT = "Reference Image";
   static final String GOTO_SLICE_TEXT = "Goto Slice ...";
   static final String SLICE_EXTRACTOR_TEXT = "Slice Extractor";
   static final String CONCATENATOR_TEXT = "Image Concatenator";
   static final String INTERLEAVER_TEXT = "Image Interleaver";
   static final String DIMENSIONALITY_TEXT = "Image Dimensionality Changer";
   static final String TO_RGB_TEXT = "To RGB";
   static final String TO_COMPLEX_TEXT = "To Complex";
   static final String DEMOSAIC_TEXT = "De-Mosaic";
   static final String RESAMPLER_TEXT = "Image Resampler";
   static final String MPR_TEXT = "Multi-Planar Reconstruction";
   static final String ROI_ANALYSIS_TEXT = "ROI Analysis";
   static final String ROI_PROPAGATION_TEXT = "ROI Propagation";
   static final String PARTICLE_TEXT = "Particle Analysis";
   static final String FUZZY_TEXT = "Fuzzy Connections";
   static final String MASKER_TEXT = "Masker";
   static final String ALGEBRA_TEXT = "Image Algebra";
   static final String FITTER_TEXT = "Image Least-Squares Fitter";
   static final String SYNTHESISER_TEXT = "Image Synthesiser";
   static final String DYNAMIC_TEXT = "Dynamic Analysis";
   static final String CEST_TEXT = "CEST Analysis";
   static final String MIP_TEXT = "Maximum Intensity Projection";
   static final String REGISTRATION_TEXT = "Image Registration";
   static final String TIME_SERIES_TEXT = "Time Series Registration";
   static final String UNIFORMITY_TEXT = "Uniformity Correction";
   static final String MOVIE_TEXT = "Movie";
   static final String DTI_TEXT = "DTI Analysis";
   static final String VIEWER_3D_TEXT = "3-D Viewer";
   static final String BRAIN_FINDER_TEXT = "Brain Finder";
   static final String BRAIN_FOLLOW_UP_TEXT = "Brain Follow-Up";
   static final String BRAIN_ATROPHY_TEXT = "Brain Atrophy";
   static final String CORD_FINDER_TEXT = "Cord Finder";
   static final String CORD_FOLLOW_UP_TEXT = "Cord Follow-Up";
   static final String PERFUSION_TEXT = "Brain Perfusion";
   static final String DCE_TEXT = "DCE-MRI";
   static final String CARDIAC_TEXT = "Cardiac Analysis";
   static final String QFAT_TEXT = "Quantitative Fat/Water Separation";

   /**
    * Each tool frame below starts null, is created by its show method on first use and is then
    * reused, so a tool keeps its settings between openings. setVisible(false) asks each open tool
    * to hide before this frame can close.
    */
   private GotoSliceDialog gotoSliceDialog = null;
   private SliceExtractorFrame sliceExtractorFrame = null;
   private ConcatenatorFrame concatenatorFrame = null;
   private Interleaver2 interleaverFrame = null;
   private DimensionalityChanger dimensionalityFrame = null;
   private ToRGBFrame rgbFrame = null;
   private ToComplexFrame complexFrame = null;
   private DeMosaicFrame deMosaicFrame = null;
   private ImageResamplerFrame resamplerFrame = null;
   private ImageMaskingFrame maskerFrame = null;
   private AlgebraFrame algebraFrame = null;
   private ImageFitterFrame fitterFrame = null;
   private ImageSynthesisFrame synthesisFrame = null;
   private ImageRegistrationFrame registrationFrame = null;
   private TimeSeriesRegisterFrame timeSeriesFrame = null;
   private ROIPropagationFrame roiPropagationFrame = null;
   private DynamicAnalysisFrame dynamicFrame = null;
   private CestAnalysisFrame cestFrame = null;
   private MipFrame mipFrame = null;
   private BiasFieldCorrectionFrame uniformityFrame = null;
   private ParticleAnalysisFrame particleFrame = null;
   FuzzyConnectorFrame fuzzyFrame = null;
   private BrainFinderFrame brainFinderFrame = null;
   private CordFinderFrame cordFinderFrame = null;
   private CordFollowUpFrame cordFollowUpFrame = null;
   private PerfusionAnalysisFrame perfusionFrame = null;
   private DCEMRIFrame dceFrame = null;
   /**
    * Static, so a single DTI frame and a single 3-D viewer are shared by all display frames, not
    * one per window; closing any display disposes the shared viewer.
    */
   static DiffusionAnalysisFrame diffusionFrame = null;
   static ImageDisplayFrame3D viewer3DFrame = null;
   CardiacAnalysisFrame cardiacFrame = null;
   QFatFrame qfatFrame = null;

   JMenu processMenu =
      new JMenu("Process");
   JMenu toolkitsMenu =
      new JMenu("Toolkits");

   // The ROI being created, or null if there is no ROI being created.
   ROI roiBeingCreated = null;
   // the class of the ROI being created.
   Class roiClassBeingCreated = null;
   // the interaction type of the interactive mode we are in
   InteractionType interactionType;
   /**
    * Read by readyCursors to choose the active cursor during ROI creation. cancelInteraction
    * resets it to false when it abandons an interaction.
    */
   boolean interactiveActive = false;
   /**
    * The handle and ROI of a drag in progress. flipRois clears both, so a drag does not carry on
    * with geometry that has just been flipped.
    */
   Handle dragHandle = null;
   ROI dragROI = null;
   // Set to the location of the seed point for the contour
   Point contourSeedPoint = null;
   Point pendingPoint = null;
   // Set to true while another task is working with the ROIs
   private boolean roiEditing = false;
   // Set to true while the user is picking an intensity from the image
   boolean pickingIntensity = false;
   // Set to true while the user is painting on an image
   boolean painting = false;
   /**
    * Counts ROI tasks begun by beginRoiTask and not yet ended. While it is above zero,
    * setVisible(false) refuses to close the frame and the ROI editing flag stays set.
    */
   private final AtomicInteger roiTaskCount = new AtomicInteger();
   // List of slices that have been masked, or null if not masked
   List<Integer> maskedSlices = null;
   // Original data of the masked slices
   private List<Object> maskedOriginals = null;
   // List of pixels that have been painted
   TreeSet<Pixel> paintedPixels = null;
   /**
    * The last used slave window geometry, loaded from Preferences in the static block.
    */
   private static WindowGeometry slaveGeometry;
   /**
    * The last used slice selection, loaded from Preferences in the static block.
    */
   private static SelectedSlice initialSlice;

   /**
    * Built from the control panel and placed at the right-hand end of the slice information panel.
    */
   final MinimiseButton minimiseButton;
   /**
    * Holds only a worker started in continuous preview mode, so that a later start or a cancel can
    * stop it. One-shot final contour workers are never stored here.
    */
   ContourWorker contourWorker = null;

   /**
    * The frame that last set the shared 3-D point. getPoint3d returns null for this frame, so only
    * the other frames show a linked cursor at that point.
    */
   private static MainDisplayFrame currentFrame = null;

   /**
    * Runs once when the class loads. It builds the default geometry from the UI-scaled size, then
    * replaces the slave geometry and initial slice with any values saved in preferences, falling
    * back to the defaults when they are missing or unreadable.
    */
   static
   {
      try
      {
         // The geometry string is the scaled width and height joined by an x. The scaled pair is
         // also passed as the fallback size.
         defaultGeometry = new WindowGeometry(Integer.toString(UIScaling.scaleInt(DEFAULT_WIDTH)) + "x"
                                              + Integer.toString(UIScaling.scaleInt(DEFAULT_HEIGHT)),
                                              UIScaling.scaleInt(DEFAULT_WIDTH),
                                              UIScaling.scaleInt(DEFAULT_HEIGHT));
      }
      catch (InvalidArgumentException e)
      {
         // A failure here would leave the final static default geometry unset, so it becomes an
         // error that stops class loading instead of a checked exception the initialiser cannot
         // throw.
         throw new InternalError(e.getMessage());
      }
      slaveGeometry = defaultGeometry;
      initialSlice = defaultSlice;
      // The setters below write to this same preferences node, so values they store are read back
      // here the next time the class loads.
      final Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/jim");
      final String geometryString = prefs.get(SLAVE_GEOMETRY_KEY, defaultGeometry.toString());
      try
      {
         // A stored string that cannot be parsed falls back to the default geometry instead of
         // failing class loading.
         slaveGeometry = new WindowGeometry(geometryString, DEFAULT_WIDTH, DEFAULT_HEIGHT);
      }
      catch (InvalidArgumentException e)
      {
         slaveGeometry = defaultGeometry;
      }
      // When nothing was saved, the default selection's own string form is parsed, so the result
      // is the default selection.
      initialSlice = SelectedSlice.parse(prefs.get(SELECTED_SLICE_KEY, defaultSlice.toString()));
   }

   /**
    * Returns the last used slave window geometry.
    *
    * @return the geometry.
    */
   public static WindowGeometry getSlaveGeometry()
   {
      return slaveGeometry;
   }

   /**
    * Sets the last used slave window geometry, and saves it in the preferences.
    *
    * @param geometry the geometry.
    */
   public static void setSlaveGeometry(WindowGeometry geometry)
   {
      // The static field changes at once for frames created later in this run; the preference
      // write keeps the value for the next run.
      slaveGeometry = geometry;
      // save the preference
      final Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/jim");
      prefs.put(SLAVE_GEOMETRY_KEY, slaveGeometry.toString());
   }

   /**
    * Returns the initial slice selection used by a MainDisplayFrame.
    *
    * @return the initial slice selection.
    */
   public static SelectedSlice getInitialSlice()
   {
      return initialSlice;
   }

   /**
    * Sets the initial slice selection, and saves it in the preferences.
    *
    * @param slice the initial slice selection.
    */
   public static void setInitialSlice(SelectedSlice slice)
   {
      // Frames created after this call start with the new selection in loadImage; the preference
      // write keeps it for the next run.
      initialSlice = slice;
      // save the preference
      final Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/jim");
      prefs.put(SELECTED_SLICE_KEY, slice.toString());
   }

   /**
    * Creates the main display with an optional parent MasterMainDisplayFrame.
    *
    * @param frame the optional parent MasterMainDisplayFrame.
    */
   public MainDisplayFrame(final MasterMainDisplayFrame frame)
   {
      // Uses the last saved slave geometry, no secondary geometry and a hidden slice information
      // panel.
      this(frame,
           slaveGeometry,
           (WindowGeometry) null,
           false);
   }

   /**
    * Creates the main display without a parent MasterMainDisplayFrame.
    *
    * @param geometry          the initial window geometry.
    * @param secondaryGeometry the secondary window geometry.
    */
   MainDisplayFrame(final WindowGeometry geometry,
                    final WindowGeometry secondaryGeometry)
   {
      // No master frame, so the new frame is neither registered nor placed over a parent.
      this((MasterMainDisplayFrame) null, geometry, secondaryGeometry, false /* slice panel off */);
   }

   /**
    * Creates the main display with an optional parent MasterMainDisplayFrame.
    *
    * @param frame               the optional parent MasterMainDisplayFrame.
    * @param geometry            the initial window geometry.
    * @param secondaryGeometry   the secondary window geometry.
    * @param sliceInfoCheckState true to turn on the slice information window initially, false to turn it off.
    */
   MainDisplayFrame(final MasterMainDisplayFrame frame,
                    final WindowGeometry geometry,
                    final WindowGeometry secondaryGeometry,
                    final boolean sliceInfoCheckState)
   {
      // A null geometry falls back to the last saved slave geometry.
      super(frame, geometry == null ? slaveGeometry : geometry);

      if (frame != null)
      {
         // The frame is registered with the master before the count is read. The title number is
         // one more than the master's frame count at that moment; frames without a master keep the
         // inherited sliceIndex value.
         frame.addFrame(this);
         sliceIndex = MasterMainDisplayFrame.frameCount.get() + 1;
      }

      super.setTitle("Jim (" + sliceIndex + ")");

      // initialize components
      controlPanel.buildLayout(this,
                        zoomInButton,
                        zoomOutButton,
                        zoomFullScaleButton);
      // A new child frame starts at the parent's slice window position.
      if (frame != null)
         setSliceScroll(parentFrame.getSliceScroll());

      // constrain and add components
      GridBagConstrainer.constrain(this.toolbarPanel,
                                   new LinkState$LinkStateButton$Main(this),
                                   GridBagConstraints.RELATIVE, 0, 1, 1,
                                   GridBagConstraints.NONE, GridBagConstraints.WEST,
                                   0.0, 0.0,
                                   0, 0, 0, 0);

      // RELATIVE places each toolbar button after the previous one, so the order is the link-state
      // button, then the ROI lock, then the linked-cursor button.
      GridBagConstrainer.constrain(toolbarPanel, new ROILockButton(this),
                                   GridBagConstraints.RELATIVE, 0, 1, 1,
                                   GridBagConstraints.NONE,
                                   GridBagConstraints.WEST,
                                   0.0, 0.0,
                                   0, 0, 0, 0);

      GridBagConstrainer.constrain(toolbarPanel, new CursorType$LinkedCursorButton(this),
                                   GridBagConstraints.RELATIVE, 0, 1, 1,
                                   GridBagConstraints.NONE,
                                   GridBagConstraints.WEST,
                                   0.0, 0.0,
                                   0, 0, 0, 0);

      // The inherited done button closes this display, so it is relabelled and given a matching
      // tooltip.
      doneButton.setText("Close");
      doneButton.setToolTipText("Close display");

      // Add structures to menus
      final MenuExtrasActionListener menuExtrasActionListener = new MenuExtrasActionListener(this);
      // One listener serves the reference-image, screen-shot and goto-slice items.
      referenceImageItem.addActionListener(menuExtrasActionListener);

      screenShotItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_PRINTSCREEN, InputEvent.CTRL_DOWN_MASK));
      screenShotItem.addActionListener(menuExtrasActionListener);
      screenShotItem.setEnabled(false);

      // insert the screen shot item before the Unload item (or at the end if there is none)
      int insIdx = 0;
      // Looks for the Unload item. getItem returns null for separators and non-item components,
      // hence the null check. If no Unload item is found the loop ends with the index equal to the
      // component count, which inserts at the end.
      for (final int n = fileMenu.getMenuComponentCount(); insIdx < n; insIdx++)
      {
         final JMenuItem item = fileMenu.getItem(insIdx);
         if (item != null && item.equals(unloadMenuItem))
            break;
      }
      fileMenu.insert(screenShotItem, insIdx);

      // insert the reference image item before the overlay item (or at the end if there is none)
      insIdx = 0;
      // Same search as for the File menu, here for the overlay item; without one the reference
      // image item goes at the end of the View menu.
      for (final int n = viewMenu.getMenuComponentCount(); insIdx < n; insIdx++)
      {
         final JMenuItem item = viewMenu.getItem(insIdx);
         if (item != null && item.equals(overlayMenuItem))
            break;
      }
      viewMenu.insert(referenceImageItem, insIdx);

      gotoSliceItem.addActionListener(menuExtrasActionListener);
      gotoSliceItem.setEnabled(false);
      viewMenu.add(gotoSliceItem);

      // Process and Toolkits items share this listener; the Organise items use their own listener
      // created next.
      final ToolsMenuActionListener toolsMenuActionListener = new ToolsMenuActionListener(this);

      final OrganiseMenuActionListener organiseMenuActionListener = new OrganiseMenuActionListener(this);
      final JMenu organiseMenu = new JMenu("Organise");
      organiseMenu.setMnemonic(KeyEvent.VK_O);
      final JMenuItem sliceExtractorItem = new JMenuItem(SLICE_EXTRACTOR_TEXT);
      sliceExtractorItem.addActionListener(organiseMenuActionListener);
      organiseMenu.add(sliceExtractorItem);
      final JMenuItem concatenatorItem = new JMenuItem(CONCATENATOR_TEXT);
      concatenatorItem.addActionListener(organiseMenuActionListener);
      organiseMenu.add(concatenatorItem);
      final JMenuItem interleaverItem = new JMenuItem(INTERLEAVER_TEXT);
      interleaverItem.addActionListener(organiseMenuActionListener);
      organiseMenu.add(interleaverItem);
      final JMenuItem dimensionalityItem = new JMenuItem(DIMENSIONALITY_TEXT);
      dimensionalityItem.addActionListener(organiseMenuActionListener);
      organiseMenu.add(dimensionalityItem);
      final JMenuItem rgbItem = new JMenuItem(TO_RGB_TEXT);
      rgbItem.addActionListener(organiseMenuActionListener);
      organiseMenu.add(rgbItem);
      final JMenuItem complexItem = new JMenuItem(TO_COMPLEX_TEXT);
      complexItem.addActionListener(organiseMenuActionListener);
      organiseMenu.add(complexItem);
      final JMenuItem deMosaicItem = new JMenuItem(DEMOSAIC_TEXT);
      deMosaicItem.addActionListener(organiseMenuActionListener);
      organiseMenu.add(deMosaicItem);

      organiseMenu.addSeparator();

      final JMenuItem resamplerItem = new JMenuItem(RESAMPLER_TEXT);
      resamplerItem.addActionListener(organiseMenuActionListener);
      organiseMenu.add(resamplerItem);
      final JMenuItem mprItem = new JMenuItem(MPR_TEXT);
      mprItem.addActionListener(organiseMenuActionListener);
      organiseMenu.add(mprItem);
      menuBar.add(organiseMenu);

      processMenu.setMnemonic(KeyEvent.VK_P);
      final JMenuItem particleItem = new JMenuItem(PARTICLE_TEXT);
      particleItem.addActionListener(toolsMenuActionListener);
      processMenu.add(particleItem);
      final JMenuItem fuzzyItem = new JMenuItem(FUZZY_TEXT);
      fuzzyItem.addActionListener(toolsMenuActionListener);
      processMenu.add(fuzzyItem);
      final JMenuItem maskerItem = new JMenuItem(MASKER_TEXT);
      maskerItem.addActionListener(toolsMenuActionListener);
      processMenu.add(maskerItem);

      processMenu.addSeparator();

      final JMenuItem algebraItem = new JMenuItem(ALGEBRA_TEXT);
      algebraItem.addActionListener(toolsMenuActionListener);
      processMenu.add(algebraItem);
      final JMenuItem fitterItem = new JMenuItem(FITTER_TEXT);
      fitterItem.addActionListener(toolsMenuActionListener);
      processMenu.add(fitterItem);
      final JMenuItem synthesiserItem = new JMenuItem(SYNTHESISER_TEXT);
      synthesiserItem.addActionListener(toolsMenuActionListener);
      processMenu.add(synthesiserItem);
      final JMenuItem uniformityItem = new JMenuItem(UNIFORMITY_TEXT);
      uniformityItem.addActionListener(toolsMenuActionListener);
      processMenu.add(uniformityItem);

      processMenu.addSeparator();

      final JMenuItem registrationItem = new JMenuItem(REGISTRATION_TEXT);
      registrationItem.addActionListener(toolsMenuActionListener);
      processMenu.add(registrationItem);
      final JMenuItem timeSeriesItem = new JMenuItem(TIME_SERIES_TEXT);
      timeSeriesItem.addActionListener(toolsMenuActionListener);
      processMenu.add(timeSeriesItem);
      final JMenuItem roiPropagationItem = new JMenuItem(ROI_PROPAGATION_TEXT);
      roiPropagationItem.addActionListener(toolsMenuActionListener);
      processMenu.add(roiPropagationItem);

      final JMenuItem dynamicItem = new JMenuItem(DYNAMIC_TEXT);
      dynamicItem.addActionListener(toolsMenuActionListener);
      processMenu.add(dynamicItem);
      final JMenuItem cestItem = new JMenuItem(CEST_TEXT);
      cestItem.addActionListener(toolsMenuActionListener);
      processMenu.add(cestItem);
      final JMenuItem mipItem = new JMenuItem(MIP_TEXT);
      mipItem.addActionListener(toolsMenuActionListener);
      processMenu.add(mipItem);

      menuBar.add(processMenu);

      toolkitsMenu.setMnemonic(KeyEvent.VK_T);

      final JMenuItem roiAnalysisItem = new JMenuItem(ROI_ANALYSIS_TEXT);
      roiAnalysisItem.addActionListener(toolsMenuActionListener);
      toolkitsMenu.add(roiAnalysisItem);
      toolkitsMenu.addSeparator();
      final JMenuItem brainFinderItem = new JMenuItem(BRAIN_FINDER_TEXT);
      brainFinderItem.addActionListener(toolsMenuActionListener);
      toolkitsMenu.add(brainFinderItem);
      final JMenuItem brainFollowUpItem = new JMenuItem(BRAIN_FOLLOW_UP_TEXT);
      brainFollowUpItem.addActionListener(toolsMenuActionListener);
      toolkitsMenu.add(brainFollowUpItem);
      final JMenuItem brainAtrophyItem = new JMenuItem(BRAIN_ATROPHY_TEXT);
      brainAtrophyItem.addActionListener(toolsMenuActionListener);
      toolkitsMenu.add(brainAtrophyItem);
      final JMenuItem cordFinderItem = new JMenuItem(CORD_FINDER_TEXT);
      cordFinderItem.addActionListener(toolsMenuActionListener);
      toolkitsMenu.add(cordFinderItem);
      final JMenuItem cordFollowUpItem = new JMenuItem(CORD_FOLLOW_UP_TEXT);
      cordFollowUpItem.addActionListener(toolsMenuActionListener);
      toolkitsMenu.add(cordFollowUpItem);
      toolkitsMenu.addSeparator();
      final JMenuItem perfusionItem = new JMenuItem(PERFUSION_TEXT);
      perfusionItem.addActionListener(toolsMenuActionListener);
      toolkitsMenu.add(perfusionItem);
      final JMenuItem dceItem = new JMenuItem(DCE_TEXT);
      dceItem.addActionListener(toolsMenuActionListener);
      toolkitsMenu.add(dceItem);
      toolkitsMenu.addSeparator();
      final JMenuItem cardiacItem = new JMenuItem(CARDIAC_TEXT);
      cardiacItem.addActionListener(toolsMenuActionListener);
      toolkitsMenu.add(cardiacItem);
      final JMenuItem qfatItem = new JMenuItem(QFAT_TEXT);
      qfatItem.addActionListener(toolsMenuActionListener);
      toolkitsMenu.add(qfatItem);
      toolkitsMenu.addSeparator();
      final JMenuItem movieItem = new JMenuItem(MOVIE_TEXT);
      movieItem.addActionListener(toolsMenuActionListener);
      toolkitsMenu.add(movieItem);
      final JMenuItem viewer3DItem = new JMenuItem(VIEWER_3D_TEXT);
      viewer3DItem.addActionListener(toolsMenuActionListener);
      toolkitsMenu.add(viewer3DItem);
      final JMenuItem dtiItem = new JMenuItem(DTI_TEXT);
      dtiItem.addActionListener(toolsMenuActionListener);
      toolkitsMenu.add(dtiItem);
      menuBar.add(toolkitsMenu);

      // Created after the menus and placed in the slice information panel behind an empty panel
      // that stretches horizontally, which pushes the button to the right-hand edge.
      minimiseButton = new MinimiseButton(controlPanel);

      // add a panel to put the minimise button on the right
      GridBagConstrainer.constrain(sliceInfoPanel,
                                   new JPanel(),
                                   GridBagConstraints.RELATIVE, 0, 1, 1,
                                   GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                   1.0, 0.0,
                                   0, 0, 0, 0);
      // Zero weight, no fill and EAST anchoring keep the button at its natural size at the right,
      // with a 2-pixel right inset.
      GridBagConstrainer.constrain(sliceInfoPanel,
                                   minimiseButton,
                                   GridBagConstraints.RELATIVE, 0, 1, 1,
                                   GridBagConstraints.NONE, GridBagConstraints.EAST,
                                   0.0, 0.0,
                                   0, 0, 0, 2);

      // add mouse listeners for creating and manipulating ROIs
      scrollableDisplay.getLayoutPanel().addMouseListener(new MainDisplayMouseListener(this));
      // The ROI listeners, the intensity-pick listener and the paint listener are all added to the
      // same layout panel, so every mouse event there reaches each of them in turn.
      scrollableDisplay.getLayoutPanel().addMouseMotionListener(new MainDisplayMouseMotionListener(this));
      // add listener for picking image intensity
      scrollableDisplay.getLayoutPanel().addMouseListener(new IntensityPickMouseListener(this));
      // add listener for painting
      scrollableDisplay.getLayoutPanel().addMouseMotionListener(new PaintMouseMotionListener(this));

      // Whether this panel is visible also decides isSlaveView, which returns its visibility.
      this.sliceInfoPanel.setVisible(sliceInfoCheckState);

      // Packed first so that getSize below gives the laid-out size used to place the window.
      pack();

      // position the window on the screen
      final Dimension size = this.getSize();
      // Without a parent the window is centred on the screen. With one it is centred over the
      // parent plus a small random offset, so several children opened in a row do not sit exactly
      // on top of each other.
      if (parentFrame == null)
         FrameUtils.centreComponent(this, (JFrame) null);
      else
      {
         final Point location = parentFrame.getLocation();
         final Dimension parentSize = parentFrame.getSize();
         // Math.random times 20, cast to int, gives 0 to 19, so the offset is -10 to 9 pixels. A
         // 384 by 384 window over an 800 by 600 parent at (100, 100) lands near x = 100 + 208 =
         // 308 and y = 100 + 108 = 208, each moved by up to 10 pixels.
         setLocation(location.x + (parentSize.width - size.width) / 2 + (int) (Math.random() * 20.0) - 10,
                     location.y + (parentSize.height - size.height) / 2 + (int) (Math.random() * 20.0) - 10);
      }

      // Added recursively, so key presses reach the image key listener from whichever child
      // component has focus.
      this.addKeyListenerRecursive(new ImageKeyListener(this), this);

      // Packed again after all components are in place. A supplied geometry then overrides the
      // computed location before makeFullyVisible is applied.
      this.pack();
      if (geometry != null)
         geometry.setLocation(this);
      FrameUtils.makeFullyVisible(this);

      // build the info viewer frame, which the Info button shows and unloading an image clears
      new BuildFrame(this, secondaryGeometry).run();

      // build the recent menu on the event dispatch thread
      SwingUtilities.invokeLater(
         new Runnable()
         {
            @Override
            public void run()
            {
               // The recent images menu, built by ImageDisplayFrame; index 1 puts that menu second
               // in the File menu.
               fileMenu.add(recentImagesMenu, 1);
            } // run()
         } // Runnable()
      ); // invokeLater
   } // MainDisplayFrame constructor


   /**
    * Sets the shared point, and refreshes the master and linked frames.
    *
    * @param point The point to set.
    * @param frame the frame that set the point.
    */
   static void setSharedPoint(final Point3d point, final MainDisplayFrame frame)
   {
      // Called once before the shared point changes and once after, so every other frame draws its
      // linked cursor with the old point and then with the new one.
      refreshLinkedPoint(frame);
      ImageDisplayFrame.sharedPoint = point;
      // Recorded so that getPoint3d returns null for the frame that set the point.
      currentFrame = frame;
      refreshLinkedPoint(frame);
   }

   /**
    * Every frame except the one that last set the shared point gets that point, so a frame does
    * not show a linked cursor for its own click.
    */
   @Override
   Point3d getPoint3d()
   {
      // if our frame is the current frame, return null
      if (this != currentFrame)
         return ImageDisplayFrame.sharedPoint;
      return null;
   }

   /**
    * Refreshes the shared point in the master frame and its linked frames, other than the given frame.
    */
   private static void refreshLinkedPoint(final MainDisplayFrame frame)
   {
      // Without a master frame nothing is drawn. The master and each visible linked frame other
      // than the given one draw the cursor straight onto their panel's graphics, not through a
      // repaint.
      if (Jim.mainFrame != null)
      {
         if (Jim.mainFrame != frame && Jim.mainFrame.getViewableImage() != null)
         {
            final Graphics g = Jim.mainFrame.scrollableDisplay.getLayoutPanel().getGraphics();
            Jim.mainFrame.getViewableImage().drawLinkedCursor(ImageDisplayFrame.sharedPoint, g);
            // Component.getGraphics returns null when the panel is not displayable, so a Graphics
            // is disposed only when one was obtained.
            if (g != null)
               g.dispose();
         }

         // refresh its linked frames
         for (final MainDisplayFrame linkedFrame : Jim.mainFrame.frames)
         {
            if (linkedFrame != null && linkedFrame.isVisible() && linkedFrame != frame)
            {
               final ViewableImage image = linkedFrame.getViewableImage();
               if (image != null)
               {
                  final Graphics g = linkedFrame.scrollableDisplay.getLayoutPanel().getGraphics();
                  image.drawLinkedCursor(ImageDisplayFrame.sharedPoint, g);
                  if (g != null)
                     g.dispose();
               }
            }
         }
      }
   }

   /**
    * Returns the slice window position (its first slice), as setSliceScroll takes it.
    */
   @Override
   int getSliceScroll()
   {
      // The first slice of the visible window, or 0 with no image, in the form setSliceScroll
      // takes.
      return viewableImage == null ? 0 : viewableImage.getWindowStart();
   }

   /**
    * Moves the slice window so its first slice becomes sliceValue, by shifting it by the
    * difference from the current start. For a window starting at 2, a value of 5 shifts it by 3.
    * With no image nothing happens.
    */
   void setSliceScroll(final int sliceValue)
   {
      if (viewableImage != null)
         viewableImage.shiftSlice(sliceValue - viewableImage.getWindowStart());
   }


   /**
    * Handles closing of the current MainDisplayFrame, if it is not running any ROI-related task.
    *
    * @param flag true to set the MainDisplayFrame visible, or false to close it.
    */
   @Override
   public void setVisible(final boolean flag)
   {
      // Only closing is guarded; making the frame visible goes straight to the superclass.
      if (!flag)
      {
         // A close is refused while ROI tasks begun through beginRoiTask are still running; the
         // user must stop them or wait.
         if (hasRoiTasks())
         {
            this.showError("background tasks are running. Stop these or wait for them to complete");
            showStatus("background tasks are running");
            return;
         }

         // close the slice extractor if open
         if (sliceExtractorFrame != null)
         {
            // Each tool is asked to hide. If it is still visible afterwards it declined, and this
            // frame stays open; tools already hidden by earlier steps stay hidden.
            sliceExtractorFrame.setVisible(false);
            if (sliceExtractorFrame.isVisible())
               return;
         }

         // close the concatenator if open
         if (concatenatorFrame != null)
         {
            concatenatorFrame.setVisible(false);
            if (concatenatorFrame.isVisible())
               return;
         }

         // close the interleaver if open
         if (interleaverFrame != null)
         {
            interleaverFrame.setVisible(false);
            if (interleaverFrame.isVisible())
               return;
         }

         // close the dimensionality changer if open
         if (dimensionalityFrame != null)
         {
            dimensionalityFrame.setVisible(false);
            if (dimensionalityFrame.isVisible())
               return;
         }

         // close the RGB converter if open
         if (rgbFrame != null)
         {
            rgbFrame.setVisible(false);
            if (rgbFrame.isVisible())
               return;
         }

         // close the complex converter if open
         if (complexFrame != null)
         {
            complexFrame.setVisible(false);
            if (complexFrame.isVisible())
               return;
         }

         // close the De-Mosaic converter if open
         if (deMosaicFrame != null)
         {
            deMosaicFrame.setVisible(false);
            if (deMosaicFrame.isVisible())
               return;
         }

         // close the resampler if open
         if (resamplerFrame != null)
         {
            resamplerFrame.setVisible(false);
            if (resamplerFrame.isVisible())
               return;
         }

         // if the particle analysis worker is running then don't close
         if (particleFrame != null && particleFrame.worker != null && !particleFrame.worker.isDone())
         {
            // The particle analysis frame itself is not closed here; only a running worker blocks
            // the close.
            JOptionPane.showMessageDialog(this,
                                          new String[]{
                                             "Particle analysis is in progress. ",
                                             "Cancel or wait for completion before quitting."
                                          });
            return;
         }

         // close the fuzzy connectedness if open
         if (fuzzyFrame != null)
         {
            fuzzyFrame.setVisible(false);
            if (fuzzyFrame.isVisible())
               return;
         }

         // close the masker if open
         if (maskerFrame != null)
         {
            maskerFrame.setVisible(false);
            if (maskerFrame.isVisible())
               return;
         }

         // close the algebra frame if open
         if (algebraFrame != null)
         {
            algebraFrame.setVisible(false);
            if (algebraFrame.isVisible())
               return;
         }

         // close the image fitter if open
         if (fitterFrame != null)
         {
            fitterFrame.setVisible(false);
            if (fitterFrame.isVisible())
               return;
         }

         // close the image synthesiser if open
         if (synthesisFrame != null)
         {
            synthesisFrame.setVisible(false);
            if (synthesisFrame.isVisible())
               return;
         }

         // close the uniformity if open
         if (uniformityFrame != null)
         {
            uniformityFrame.setVisible(false);
            if (uniformityFrame.isVisible())
               return;
         }

         // close the image registration if open
         if (registrationFrame != null)
         {
            registrationFrame.setVisible(false);
            if (registrationFrame.isVisible())
               return;
         }

         // close the time series registration if open
         if (timeSeriesFrame != null)
         {
            timeSeriesFrame.setVisible(false);
            if (timeSeriesFrame.isVisible())
               return;
         }

         // close the ROI propagation if open
         if (roiPropagationFrame != null)
         {
            roiPropagationFrame.setVisible(false);
            if (roiPropagationFrame.isVisible())
               return;
         }

         // close the dynamic analysis if open
         if (dynamicFrame != null)
         {
            dynamicFrame.setVisible(false);
            if (dynamicFrame.isVisible())
               return;
         }

         // close the CEST analysis if open
         if (cestFrame != null)
         {
            cestFrame.setVisible(false);
            if (cestFrame.isVisible())
               return;
         }

         // close the MIP if open
         if (mipFrame != null)
         {
            mipFrame.setVisible(false);
            if (mipFrame.isVisible())
               return;
         }

         // close the brain finder if open
         if (brainFinderFrame != null)
         {
            brainFinderFrame.setVisible(false);
            if (brainFinderFrame.isVisible())
               return;
         }

         // close the cord finder if open
         if (cordFinderFrame != null)
         {
            cordFinderFrame.setVisible(false);
            if (cordFinderFrame.isVisible())
               return;
         }

         // close the cord Follow-Up if open
         if (cordFollowUpFrame != null)
         {
            cordFollowUpFrame.setVisible(false);
            if (cordFollowUpFrame.isVisible())
               return;
         }

         // close the perfusion analysis if open
         if (perfusionFrame != null)
         {
            perfusionFrame.setVisible(false);
            if (perfusionFrame.isVisible())
               return;
         }

         // close the DCE-MRI if open
         if (dceFrame != null)
         {
            dceFrame.setVisible(false);
            if (dceFrame.isVisible())
               return;
         }

         // close the DTI analysis if open
         if (diffusionFrame != null)
         {
            diffusionFrame.setVisible(false);
            if (diffusionFrame.isVisible())
               return;
         }

         // close the ROI toolkit if open
         if (this.roiToolkit != null)
         {
            this.roiToolkit.setVisible(false);
            if (this.roiToolkit.isVisible())
               return;
         }

         // Unsaved ROIs stop the close here without a dialog, leaving the frame open.
         if (hasUnsavedRois())
            return;

         if (hasUnsavedEdits())
         {
            // Cancel, the second option, is the default button, so pressing Enter keeps the edits
            // and the frame.
            final Object[] options = {"Discard Edits", "Cancel"};
            final JOptionPane optionPane = new JOptionPane("Attention: Image has been edited",
                                                           JOptionPane.WARNING_MESSAGE,
                                                           JOptionPane.YES_NO_OPTION,
                                                           null,
                                                           options,
                                                           options[1]);

            final JDialog dialog = optionPane.createDialog(this, "Warning!");
            dialog.pack();
            dialog.setVisible(true);
            // A null value means the dialog was closed from its title bar. Both that and Cancel
            // keep the frame open; discarding clears the dirty flag so later checks no longer see
            // edits.
            if (optionPane.getValue() == null || ((String) optionPane.getValue()).equals(options[1]))
               // said cancel or just X'ed out
               return;
            if (getViewableImage() != null)
               getViewableImage().clearDirty();
         }

         // The 3-D viewer is static and shared, so closing any display disposes it.
         if (viewer3DFrame != null)
            viewer3DFrame.dispose();

         // remove this frame from the list of open image frames, if appropriate
         if (this.parentFrame != null && this.parentFrame instanceof MasterMainDisplayFrame)
            ((MasterMainDisplayFrame) this.parentFrame).removeFrameLater(this);

         RecentImagesMenu.removeMenu(recentImagesMenu);
      } // if (!flag)

      // Reached only when every check above has passed, or when flag is true.
      super.setVisible(flag);
   } // setVisible(boolean)


   /**
    * Returns false, leaving the image loaded, as soon as a running tool task or a refused prompt
    * blocks the unload. The checks run in order, and some tools are told about the unload as they
    * pass, before later checks that can still refuse.
    */
   @Override
   public boolean unloadImage()
   {
      if (this.getViewableImage() != null)
      {
         if (particleFrame != null)
         {
            // if the worker is running then don't unload
            if (particleFrame.worker != null && !particleFrame.worker.isDone())
            {
               Beep.boop();
               JOptionPane.showMessageDialog(this,
                                             new String[]{
                                                "Particle analysis is in progress. ",
                                                "Cancel or wait for completion before unloading image."
                                             });
               return false;
            }
            // Reached only when no particle worker is running; the particle tool is reset for the
            // image about to go.
            particleFrame.reset();
         }

         if (fuzzyFrame != null && fuzzyFrame.hasActionWorkers())
         {
            Beep.boop();
            JOptionPane.showMessageDialog(this,
                                          new String[]{
                                             "Fuzzy connections task is in progress. ",
                                             "Cancel or wait for completion before unloading image."
                                          });
            return false;
         }

         if (brainFinderFrame != null)
         {
            if (brainFinderFrame.hasActionWorkers())
            {
               Beep.boop();
               JOptionPane.showMessageDialog(this,
                                             new String[]{
                                                "Brain Finder is in progress. Cancel or wait for completion before unloading image."
                                             });
               return false;
            }
            brainFinderFrame.imageUnloaded();
         }

         // The brain follow-up frame is static on the master, so any display's unload is blocked
         // while it works; unlike the frames above, it is not told about the unload.
         if (MasterMainDisplayFrame.brainFUFrame != null)
         {
            if (MasterMainDisplayFrame.brainFUFrame.hasActionWorkers())
            {
               Beep.boop();
               JOptionPane.showMessageDialog(this,
                                             new String[]{
                                                "Brain Follow-Up is in progress. Cancel or wait for completion before unloading image."
                                             });
               return false;
            }
         }

         if (cordFinderFrame != null)
         {
            if (cordFinderFrame.hasActionWorkers())
            {
               Beep.boop();
               JOptionPane.showMessageDialog(this,
                                             new String[]{
                                                "Cord Finder is in progress. Cancel or wait for completion before unloading image."
                                             });
               return false;
            }
            cordFinderFrame.imageUnloaded();
         }

         if (cardiacFrame != null)
         {
            if (cardiacFrame.hasActionWorkers())
            {
               Beep.boop();
               JOptionPane.showMessageDialog(this,
                                             new String[]{
                                                "Cardiac Analysis is in progress. Cancel or wait for completion before unloading image."
                                             });
               return false;
            }
            cardiacFrame.unloadImage();
         }

         if (imageStatsDialog != null)
            imageStatsDialog.unloadImage();

         // YES_OPTION is the index of the first option, Discard ROIs. Any other answer, including
         // closing the dialog, cancels the unload; on discard the ROI editing flag is cleared.
         if (hasUnsavedRois())
         {
            Beep.boop();
            final Object[] options = new Object[]{"Discard ROIs", "Cancel Image Unload"};
            if (JOptionPane.showOptionDialog(this,
                                             new String[]{
                                                "ROIs have not been saved!"
                                             },
                                             "Image Load Query",
                                             JOptionPane.YES_NO_OPTION,
                                             JOptionPane.WARNING_MESSAGE,
                                             null, options,
                                             options[1])
               != JOptionPane.YES_OPTION)
               return false;
            this.setRoiEditing(false);
         }

         // The same query follows for image edits, after the ROI query; cancelling here still
         // leaves the ROI editing flag cleared if the ROI query was answered.
         if (hasUnsavedEdits())
         {
            Beep.boop();
            final Object[] options = new Object[]{"Discard image edits", "Cancel Image Unload"};
            if (JOptionPane.showOptionDialog(this,
                                             "Image has been edited!",
                                             "Image Load Query",
                                             JOptionPane.YES_NO_OPTION,
                                             JOptionPane.WARNING_MESSAGE,
                                             null,
                                             options,
                                             options[1])
               != JOptionPane.YES_OPTION)
               return false;
         }

         // Any ROI creation, painting or intensity picking is cancelled before the image goes
         // away.
         cancelInteraction();

         // reset status variables
         this.maskedSlices = null;
         // The mask undo record belongs to this image, so both of its lists are dropped together.
         this.maskedOriginals = null;

         this.screenShotItem.setEnabled(false);

         this.gotoSliceItem.setEnabled(false);
         if (this.gotoSliceDialog != null)
            this.gotoSliceDialog.setEnabled(false);

         // tell the ROI toolkit and tools that we've unloaded the image
         if (roiToolkit != null)
         {
            // Only when the ROI toolkit has been created are its displays refreshed and the
            // dependent tools told about the unload.
            roiToolkit.clearImage();
            refreshStats();
            refreshProfile();
            refreshHistogram();
            if (fitterFrame != null)
               fitterFrame.unloadImages();
            if (dynamicFrame != null)
               dynamicFrame.unloadImage();
            if (cestFrame != null)
               cestFrame.clearRoamingDialog();
            if (perfusionFrame != null)
               perfusionFrame.unloadImage();
            if (dceFrame != null)
               dceFrame.unloadImage();
            if (timeSeriesFrame != null)
               timeSeriesFrame.unloadImage();
            if (cardiacFrame != null)
               cardiacFrame.unloadImage();
         }

         try
         {
            // The finally block updates the buttons, the reference dialog and the MPR view whether
            // the superclass unload returns or throws.
            return super.unloadImage();
         }
         finally
         {
            controlPanel.updateButtonStates();
            if (this.referenceImageDialog != null)
               this.referenceImageDialog.positionWindow();
            if (this.mprFrame != null)
            {
               this.mprFrame.updateVolumeInterpolators();
               if (imageOverlayDialog != null)
                  this.mprFrame.updateOverlayInterpolators();
               this.refreshMprView();
            }
         } // try ... finally
      }
      // With no image there is nothing to unload, and the call counts as a success.
      return true;
   } // unloadImage()


   @Override
   public boolean loadImage(final ReadableImage image,
                            final ImageLoaderWorker imageLoader)
   {
      // The superclass result is returned at the end, but the slice, link and tool updates below
      // run whenever an image is present, whatever that result was.
      final boolean loadedOK = super.loadImage(image, imageLoader);

      final ViewableImage viewableImage = this.getViewableImage();

      if (viewableImage != null)
      {
         final int nSlices = viewableImage.getTotalNSlices();
         // Stays -1 for the NONE selection, which leaves no slice selected after loading unless
         // the master supplies one below.
         int nextSliceIndex = -1;
         switch (initialSlice)
         {
            case FIRST:
               nextSliceIndex = 0;
               break;
            case MIDDLE:
               // For a 9-slice image, MIDDLE selects index 4 and LAST selects index 8; FIRST
               // always selects 0.
               nextSliceIndex = nSlices / 2;
               break;
            case LAST:
               nextSliceIndex = nSlices - 1;
               break;
            default:
               break;
         }

         final LinkState linkState = LinkState$LinkStateButton$Main.getSharedState();

         // Relies on the master frame existing; a master with no image skips the copying below.
         final ViewableImage master = Jim.mainFrame.getViewableImage();

         // Copy settings of master if we are linking and not the master itself
         if (linkState.isLinked() && !(this instanceof MasterMainDisplayFrame) && master != null
             && master.getSelectedSlice() != null)
         {
            // The master's slice is clamped to this image's range: with the master on slice 12 and
            // this image having 10 slices, slice 9 is selected.
            final Integer i = master.getSelectedSlice(); // the master's slice selection
            if (i != null)
            {
               // go to the nearest slice in this frame
               if (i.intValue() >= nSlices)
                  nextSliceIndex = nSlices - 1;
               else
                  nextSliceIndex = i;

               // getSliceScroll returns the master's slice window position, so this copies that
               // position.
               this.setSliceScroll(Jim.mainFrame.getSliceScroll());
               // Zoom and the scroll position are copied too, so the new image opens with the
               // master's view.
               this.applyZoom(master.getZoom(), true);

               viewableImage.setDisplayRange(Jim.mainFrame.getScrollableDisplay().getScrollX(),
                                               Jim.mainFrame.getScrollableDisplay().getScrollY(),
                                               true);
            }
         }

         if (nextSliceIndex >= 0)
         {
            // applySlice, not showSlice, so that under bidirectional linking this frame also moves
            // the master and the other frames to the chosen slice.
            this.applySlice(Integer.valueOf(nextSliceIndex));
            if (this.infoViewerFrame != null && this.infoViewerFrame.isVisible())
               ((MainInfoViewerFrame) this.infoViewerFrame).showSliceInfo(nextSliceIndex,
                                                                          viewableImage.getDescription(nextSliceIndex));
         }
      }

      this.controlPanel.updateButtonStates();
      this.resetContrastSliders();

      if (viewableImage != null)
      {
         // The info viewer is updated only when the selected slice lies in the visible window.
         if (viewableImage.isSelectedInWindow())
         {
            Integer sliceNumber = viewableImage.getSelectedSlice();
            if (sliceNumber != null && infoViewerFrame != null && infoViewerFrame instanceof MainInfoViewerFrame)
               ((MainInfoViewerFrame) infoViewerFrame).showSliceInfo(sliceNumber.intValue(),
                                                                     viewableImage.getDescription(sliceNumber.intValue()));
         }

         if (this.roiToolkit != null)
            this.roiToolkit.onImageLoaded();

         this.screenShotItem.setEnabled(true);

         this.gotoSliceItem.setEnabled(true);
         if (this.gotoSliceDialog != null)
            this.gotoSliceDialog.setEnabled(true);

         if (this.mprFrame != null)
         {
            this.mprFrame.updateVolumeInterpolators();
            this.refreshMprView();
         }

         if (this.referenceImageDialog != null)
            this.referenceImageDialog.positionWindow();

         // report back to cardiac frame
         if (cardiacFrame != null)
            this.cardiacFrame.updateImageState();
      }

      return loadedOK;
   } // loadImage(ReadableImage, ImageLoaderWorker)

   /**
    * Overrides the post-load step with no action.
    */
   @Override
   public void doPostLoad()
   {
   } // doPostLoad()


   @Override
   ViewableImage createViewableImage(final ReadableImage img,
                                     final ImageLoaderWorker worker)
   {
      ViewableImage viewableImage = null;

      // A null image gives null. A load error, which is reported, and a cancelled load also leave
      // the result null.
      if (img == null)
         return null;

      // use the colour mapping and inversion setting from the colour scales menu
      try
      {
         // The new image takes its colour mapping and inversion from the current colour-scale menu
         // selection.
         viewableImage = new ViewableImage(img,
                                           worker,
                                           colourScalesMenu.getSelectedColourMapping(),
                                           colourScalesMenu.getInverted(),
                                           false,
                                           this);
      }
      catch (InvalidImageException e)
      {
         this.showError("cannot load image: " + e.getMessage());
         this.showStatus("cannot load image");
      }
      catch (CancelledException e)
      {
         this.showStatus("image load cancelled");
      }

      return viewableImage;
   } // createViewableImage(ReadableImage)


   /**
    * Null with no image, or when the image has no selected slice.
    */
   @Override
   public Integer getSelectedSlice()
   {
      final ViewableImage viewableImage = this.getViewableImage();
      if (viewableImage != null)
         return viewableImage.getSelectedSlice();
      else
         return null;
   } // getSelectedSlice()


   /**
    * Shows a particular slice in this frame and, if linked, in the master and the other linked frames.
    */
   final void applySlice(final Integer sliceIndex)
   {
      // Shows the slice here, then copies it to the other displays when linking applies.
      this.showSlice(sliceIndex);

      final LinkState linkState = LinkState$LinkStateButton$Main.getSharedState();
      // Linking applies when the shared state is LINKED_BIDIRECTIONAL, from any frame, or LINKED,
      // only from the master, so in plain LINKED a child's change stays local. The others are
      // moved with showSlice, so the change does not spread again.
      if (linkState == LinkState.LINKED_BIDIRECTIONAL || (linkState == LinkState.LINKED && this == Jim.mainFrame))
      {
         if (!(this instanceof MasterMainDisplayFrame))
            Jim.mainFrame.showSlice(sliceIndex);

         // Locks the master's frame list while iterating, so code that changes the list under the
         // same lock cannot alter it mid-loop.
         synchronized (Jim.mainFrame.frames) // avoid concurrent changes of frames
         {
            for (final MainDisplayFrame frame : Jim.mainFrame.frames)
            {
               if (frame != this)
                  frame.showSlice(sliceIndex);
            } // for
         } // synchronized
      } // if linked
   } // applySlice

   /**
    * Shows a particular slice in this frame only.
    */
   final void showSlice(final Integer sliceIndex)
   {
      final ViewableImage viewableImage = getViewableImage();
      if (viewableImage != null)
         try
         {
            // A NoSliceSelectedException from here is ignored and leaves the display as it was.
            viewableImage.setSelectedSlice(sliceIndex);

            this.updateMouseInfo(false);
            // cancel any ROI creation
            if (this.roiBeingCreated != null || this.roiClassBeingCreated != null)
               this.cancelInteraction();
         }
         catch (NoSliceSelectedException e)
         {
            // no need to do anything in this case.
         }
   } // showSlice(Integer)

   /**
    * Moves this frame to a slice index and, only if it actually moved and linking applies, moves
    * the master and the other frames with applySliceIndex. Returns whether this frame moved,
    * whatever happened in the others.
    */
   protected boolean setSliceIndex(final int nextSliceIndex)
   {
      final boolean hasChanged = applySliceIndex(nextSliceIndex);

      if (hasChanged)
      {
         final LinkState linkState = LinkState$LinkStateButton$Main.getSharedState();
         if (linkState == LinkState.LINKED_BIDIRECTIONAL || (linkState == LinkState.LINKED && this == Jim.mainFrame))
         {
            if (!(this instanceof MasterMainDisplayFrame))
               Jim.mainFrame.applySliceIndex(nextSliceIndex);

            if (hasChanged)
            {
               synchronized (Jim.mainFrame.frames) // avoid concurrent changes of frames
               {
                  for (final MainDisplayFrame frame : Jim.mainFrame.frames)
                  {
                     if (frame != this)
                        frame.applySliceIndex(nextSliceIndex);
                  } // for
               } // synchronized
            }
         }
      }

      return hasChanged;
   } // setSliceIndex(int)

   /**
    * Moves this frame to a slice index, and refreshes the display.
    *
    * @return true if the slice index could be applied, otherwise false.
    */
   final boolean applySliceIndex(final int index)
   {
      boolean hasChanged = false;

      final ViewableImage viewableImage = getViewableImage();

      // canShiftSlice takes a shift relative to the window start: with the window at 3 and index 7
      // the shift is 4. A shift that cannot be made leaves everything unchanged and returns false.
      if (viewableImage != null && viewableImage.canShiftSlice(index - viewableImage.getWindowStart()))
      {
         // The busy cursor set here is restored in the finally block even if a refresh throws.
         busyCursors();
         try
         {
            final Integer oldSliceIndex = viewableImage.getSelectedSlice();
            viewableImage.shiftSlice(index - viewableImage.getWindowStart());

            this.updateDisplay();
            final Integer newSliceIndex = viewableImage.getSelectedSlice();
            // If the selected slice has scrolled out of the window, it is moved to the window's
            // first slice.
            if (viewableImage.hasSelectedSlice() && !viewableImage.isSelectedInWindow())
               viewableImage.setSelectedSlice(viewableImage.getWindowStart());

            // Statistics, profiles and histograms are recomputed when there is no selected slice,
            // or when the selected slice changed; an unchanged selection skips them.
            if (viewableImage.hasSelectedSlice() && oldSliceIndex.equals(newSliceIndex))
            {
               // do nothing
            }
            else
            {
               if (profilesDialog != null && profilesDialog.isVisible())
                  viewableImage.updateProfileData(profilesDialog);
               if (imageStatsDialog != null && imageStatsDialog.isVisible())
                  imageStatsDialog.refreshStats();

               refreshStats();
               refreshProfile();
               refreshHistogram();
            }

            refreshSliceSelection();
            refreshStatsDisplay();
            updateMprContrast();
         }
         finally
         {
            controlPanel.updateButtonStates();
            if (this.referenceImageDialog != null)
               this.referenceImageDialog.positionWindow();
            this.refreshAll();
            this.updateMouseInfo(false);
            readyCursors();
            // The status is 1-based: a window from index 4 to 6 reads "displaying slices 5 to 7",
            // and a one-slice window at 0 reads "displaying slice 1".
            if (viewableImage.getWindowStart() == viewableImage.getWindowEnd())
               this.showStatus("displaying slice " + (viewableImage.getWindowStart() + 1));
            else
               this.showStatus("displaying slices " + (viewableImage.getWindowStart() + 1) + " to "
                               + (viewableImage.getWindowEnd() + 1));
         }

         hasChanged = true;
      }
      return hasChanged;
   } // applySliceIndex(int)


   /**
    * Refreshes the zoom controls, then the magnification link state that depends on them.
    */
   void refreshPosition()
   {
      super.updateZoomControls();

      // update the magnification link as well
      controlPanel.updateMagLinkState();
   } // refreshPosition()

   /**
    * After syncing its own scroll, this frame copies its scroll position to the master and the
    * other frames when linking applies, with the same rule as applySlice.
    */
   @Override
   void syncScrollPosition(boolean imageToPanel)
   {
      ViewableImage vi = this.getViewableImage();
      if (vi != null)
      {
         super.syncScrollPosition(imageToPanel);

         if (vi.hasSelectedSlice())
            this.controlPanel.updateButtonStates();

         // Named for the master, but these are this frame's own scroll values, which the master
         // and the other frames then take.
         double masterRx = this.getScrollableDisplay().getScrollX();
         double masterRy = this.getScrollableDisplay().getScrollY();
         LinkState linkState = LinkState$LinkStateButton$Main.getSharedState();
         if (linkState == LinkState.LINKED_BIDIRECTIONAL || (linkState == LinkState.LINKED && this == Jim.mainFrame))
         {
            if (!(this instanceof MasterMainDisplayFrame))
            {
               ViewableImage masterImg = Jim.mainFrame.getViewableImage();
               if (masterImg != null)
               {
                  // Listening is switched off while the copied scroll values and display range are
                  // set, and back on only after setDisplayRange, so the order of these calls
                  // matters.
                  Jim.mainFrame.getScrollableDisplay().setListening(false);
                  Jim.mainFrame.getScrollableDisplay().setScrollX(masterRx);
                  Jim.mainFrame.getScrollableDisplay().setScrollY(masterRy);

                  masterImg.setDisplayRange(masterRx, masterRy, imageToPanel);
                  Jim.mainFrame.getScrollableDisplay().setListening(true);
               }
            }

            synchronized (Jim.mainFrame.frames) // avoid concurrent changes of frames
            {
               for (MainDisplayFrame frame : Jim.mainFrame.frames)
               {
                  ViewableImage thatImg = frame.getViewableImage();
                  if (frame != this && thatImg != null)
                  {
                     frame.getScrollableDisplay().setListening(false);
                     frame.getScrollableDisplay().setScrollX(masterRx);
                     frame.getScrollableDisplay().setScrollY(masterRy);

                     thatImg.setDisplayRange(masterRx, masterRy, imageToPanel);
                     frame.getScrollableDisplay().setListening(true);
                  }
               }
            }
         }
      }
   }

   /**
    * A display counts as a slave view exactly when its slice information panel is shown.
    */
   @Override
   protected boolean isSlaveView()
   {
      return this.sliceInfoPanel.isVisible();
   } // isSlaveView()

   @Override
   protected boolean isAutoContrastEnabled()
   {
      return this.controlPanel.autoLinkButton.isSelected();
   } // isAutoContrastEnabled()

   /**
    * With auto-contrast linking on, the change is always forced. The contrast panel is disabled
    * while the image's contrast is locked, and the ROI statistics, profile and MPR contrast follow
    * the new settings.
    */
   @Override
   void applyContrast(final boolean forceChange)
   {
      super.applyContrast(forceChange || isAutoContrastEnabled());

      final ViewableImage viewableImage = this.getViewableImage();
      if (viewableImage != null)
         this.controlPanel.contrastPanel.setEnabled(!viewableImage.isContrastLocked());

      this.refreshStats();
      this.refreshProfile();
      this.updateMprContrast();
   } // applyContrast(boolean)


   /**
    * Overrides ImageDisplayFrame.resetContrastSliders() by also
    * enabling or disabling the contrast slider.
    */
   @Override
   protected void resetContrastSliders()
   {
      super.resetContrastSliders();

      double[] range = null;
      final ViewableImage viewableImage = this.getViewableImage();
      if (viewableImage != null)
         range = viewableImage.getDisplayRange();

      // No display range means nothing to adjust, so the panel is disabled; otherwise it follows
      // the image's contrast lock.
      if (range == null)
         this.controlPanel.contrastPanel.setEnabled(false);
      else
         this.controlPanel.contrastPanel.setEnabled(!viewableImage.isContrastLocked());
   } // resetContrastSliders()


   /**
    * Sets the range of the contrast adjustors in the contrast panel.
    *
    * @param min minimum slider value
    * @param max maximum slider value
    */
   @Override
   public void setWindowLevel(double min, double max)
   {
      final ViewableImage viewableImage = getViewableImage();
      if (viewableImage != null)
      {
         // Both sliders get the same range, typed by the image's presentation pixel data type.
         PixelDataType presentationPixelDataType = viewableImage.getPresentationPixelDataType();
         this.controlPanel.contrastPanel.contrastMinAdj.setRange(min, max, presentationPixelDataType);
         this.controlPanel.contrastPanel.contrastMaxAdj.setRange(min, max, presentationPixelDataType);
      }
   } // setWindowLevel(double, double)

   /**
    * Captures the screen to an image.
    */
   void captureScreen()
   {
      try
      {
         // The picture writer runs on its own thread at minimum priority, so the interface keeps
         // responding. Its constructor can throw CancelledException, reported as cancelled, or
         // IOException, reported as a failure, before any thread starts.
         final PictureWriterThread pictureWriterThread =
            new PictureWriterThread(this, this.getScrollableDisplay().getLayoutPanel(), this.getCurrentFileName());

         pictureWriterThread.setPriority(Thread.MIN_PRIORITY);
         pictureWriterThread.start();
      }
      catch (CancelledException cancelled)
      {
         this.showStatus("cancelled");
      }
      catch (IOException e)
      {
         this.showStatus(e.getMessage());
         this.showError("screen capture failed: " + e.getMessage());
      }
   } // captureScreen()


   /**
    * Shows the ReferenceImageDisplayDialog.
    */
   void showReferenceImageDialog()
   {
      try
      {
         busyCursors();
         // Created on first use and then reused; it is given the same preferences path that the
         // static setters use.
         if (this.referenceImageDialog == null)
            this.referenceImageDialog = new ReferenceImageDisplayDialog(this,
                                                                        "/com/velsavia/apps/jim");
         this.referenceImageDialog.setVisible(true);
      }
      finally
      {
         readyCursors();
      }
   } // showReferenceImageDialog()


   /**
    * Shows the "goto slice" dialog.
    */
   void showGotoSliceDialog()
   {
      try
      {
         busyCursors();
         // Created on first use and then reused; loadImage and unloadImage enable and disable it
         // along with its menu item.
         if (this.gotoSliceDialog == null)
            this.gotoSliceDialog = new GotoSliceDialog(this);
         this.gotoSliceDialog.setVisible(true);
      }
      finally
      {
         readyCursors();
      }
   } // showGotoSliceDialog()


   /**
    * Creates the tool on first use, restores it from minimised with setState(NORMAL), and shows
    * it. The other tool show methods follow the same pattern.
    */
   void showSliceExtractor()
   {
      if (this.sliceExtractorFrame == null)
         this.sliceExtractorFrame = new SliceExtractorFrame(this);
      this.sliceExtractorFrame.setState(Frame.NORMAL);
      this.sliceExtractorFrame.setVisible(true);
   }

   void showConcatenator()
   {
      if (this.concatenatorFrame == null)
         this.concatenatorFrame = new ConcatenatorFrame(this);
      this.concatenatorFrame.setState(Frame.NORMAL);
      this.concatenatorFrame.setVisible(true);
   }

   void showInterleaver()
   {
      if (this.interleaverFrame == null)
         this.interleaverFrame = new Interleaver2(this);
      this.interleaverFrame.setState(Frame.NORMAL);
      this.interleaverFrame.setVisible(true);
   }

   void showDimensionalityChanger()
   {
      if (this.dimensionalityFrame == null)
         this.dimensionalityFrame = new DimensionalityChanger(this);
      this.dimensionalityFrame.setState(Frame.NORMAL);
      this.dimensionalityFrame.setVisible(true);
   }

   void showRgbConverter()
   {
      if (this.rgbFrame == null)
         this.rgbFrame = new ToRGBFrame(this);
      this.rgbFrame.setState(Frame.NORMAL);
      this.rgbFrame.setVisible(true);
   }

   void showComplexConverter()
   {
      if (this.complexFrame == null)
         this.complexFrame = new ToComplexFrame(this);
      this.complexFrame.setState(Frame.NORMAL);
      this.complexFrame.setVisible(true);
   }

   void showDeMosaic()
   {
      if (this.deMosaicFrame == null)
         this.deMosaicFrame = new DeMosaicFrame(this);
      this.deMosaicFrame.setState(Frame.NORMAL);
      this.deMosaicFrame.setVisible(true);
   }

   void showResampler()
   {
      if (this.resamplerFrame == null)
         this.resamplerFrame = new ImageResamplerFrame(this);
      this.resamplerFrame.setState(Frame.NORMAL);
      this.resamplerFrame.setVisible(true);
   }

   /**
    * Unlike the other tools, the MPR interpolators are rebuilt on every show, the overlay ones
    * only when an overlay dialog exists, and the view is refreshed only with an image loaded.
    * Enabling the controls afterwards refreshes the MPR view again.
    */
   void showMpr()
   {
      if (this.mprFrame == null)
         this.mprFrame = new MPRFrame(this);

      this.mprFrame.updateVolumeInterpolators();
      if (this.imageOverlayDialog != null)
         this.mprFrame.updateOverlayInterpolators();

      final ViewableImage viewableImage = this.getViewableImage();
      if (viewableImage != null)
      {
         viewableImage.updateMPRCuboid();
         this.refreshMprView();
      }
      this.mprFrame.setVisible(true);
      this.setControlsEnabled(true);
   }

   /**
    * Drops the reference, so later updates skip the MPR and the next show builds a new frame. It
    * synchronises on the current frame, so mprFrame must be set when this is called.
    */
   void hideMpr()
   {
      synchronized (this.mprFrame)
      {
         this.mprFrame = null;
      } // sync
      // Disabling calls setSliceEnabled(false) only, without the MPR and statistics refreshes that
      // enabling does.
      this.setControlsEnabled(false);
   }

   void refreshMprView()
   {
      if (this.mprFrame != null)
      {
         mprFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
         // With no image, the MPR resampling volume is cleared with a null cuboid.
         if (this.getViewableImage() != null)
         {
            // copy the first overlay's parameters
            ColourMapping overlayColourMapping = null;
            double overlayContrastMin = 0.0;
            double overlayContrastMax = 0.0;
            boolean overlayInverseContrast = false;
            float overlayAlpha = 0.0F;
            boolean overlayIs16bit = false;

            // Only the first overlay panel is used, and only while the overlay dialog is visible.
            // Otherwise the overlay goes to the MPR with a null mapping, zero contrast limits,
            // zero opacity and 8-bit.
            if (this.imageOverlayDialog != null && this.imageOverlayDialog.isVisible()
                && this.imageOverlayDialog.getPanelCount() > 0)
            {
               ImageOverlayDialog$OverlayImagePanel overlayImagePanel = this.imageOverlayDialog.getPanel(0);
               overlayColourMapping = overlayImagePanel.getColourMapping();
               overlayContrastMin = overlayImagePanel.contrastPanel.contrastMinAdj.getValue();
               overlayContrastMax = overlayImagePanel.contrastPanel.contrastMaxAdj.getValue();
               overlayInverseContrast = overlayImagePanel.isInverted();
               overlayAlpha = overlayImagePanel.getOpacity();
               overlayIs16bit = overlayImagePanel.is16Bit();
            }

            // The primary image uses this frame's complex mode; the overlay always uses the
            // default complex mode.
            this.mprFrame.setRenderState(
               this.colourScalesMenu.getSelectedColourMapping(),
               this.controlPanel.contrastPanel.contrastMinAdj.getValue(),
               this.controlPanel.contrastPanel.contrastMaxAdj.getValue(),
               this.colourScalesMenu.getInverted(),
               overlayColourMapping, overlayContrastMin, overlayContrastMax, overlayInverseContrast, overlayAlpha, overlayIs16bit,
               this.complexMode, ComplexMode.DEFAULT_COMPLEX_MODE);
         } // something to view
         else
            this.mprFrame.setResamplingVolume((Cuboid) null);
      } // MPR frame exists
   } // refreshMprView()

   /**
    * A lighter update than refreshMprView: only the contrast limits, inversion and overlay
    * contrast and opacity are passed, not colour mappings or bit depth. Nothing happens without
    * both an MPR frame and an image.
    */
   void updateMprContrast()
   {
      if (this.mprFrame != null && this.getViewableImage() != null)
      {
         // copy the first overlay's parameters
         double overlayContrastMin = 0.0;
         double overlayContrastMax = 0.0;
         boolean overlayInverseContrast = false;
         float overlayAlpha = 0.0F;

         if (this.imageOverlayDialog != null && this.imageOverlayDialog.isVisible()
             && this.imageOverlayDialog.getPanelCount() > 0)
         {
            ImageOverlayDialog$OverlayImagePanel overlayImagePanel = this.imageOverlayDialog.getPanel(0);
            overlayContrastMin = overlayImagePanel.contrastPanel.contrastMinAdj.getValue();
            overlayContrastMax = overlayImagePanel.contrastPanel.contrastMaxAdj.getValue();
            overlayInverseContrast = overlayImagePanel.isInverted();
            overlayAlpha = overlayImagePanel.getOpacity();
         }

         this.mprFrame.setViewParameters(
            this.controlPanel.contrastPanel.contrastMinAdj.getValue(),
            this.controlPanel.contrastPanel.contrastMaxAdj.getValue(),
            this.colourScalesMenu.getInverted(),
            overlayContrastMin, overlayContrastMax, overlayInverseContrast, overlayAlpha);
      } // if there's something to view
   } // updateMprContrast()


   @Override
   public void showROIToolkit()
   {
      // Passing null opens or raises the toolkit without loading a file.
      openROIToolkit((String) null);
   } // showROIToolkit()

   /**
    * Opens the ROI toolkit, and optionally loads a file of ROIs.
    */
   void openROIToolkit(String roiFileName)
   {
      // Created, packed and shown once; later calls show it again if hidden and bring it to the
      // front.
      if (roiToolkit == null)  // we haven't created it yet
      {
         roiToolkit = new ROIToolkitDialog(this);
         roiToolkit.pack();
         roiToolkit.setVisible(true);
      }
      else
      {
         if (!roiToolkit.isVisible())
            roiToolkit.setVisible(true);
         roiToolkit.toFront();  // move forward of all other windows
      }

      // The file is loaded by a background worker after the toolkit is up.
      if (roiFileName != null)
         loadRois(new File(roiFileName));
   } // openROIToolkit()


   void showBrainFinder()
   {
      if (brainFinderFrame == null)
      {
         this.brainFinderFrame = new BrainFinderFrame(this);
         brainFinderFrame.pack();
      }
      this.brainFinderFrame.setState(Frame.NORMAL);
      this.brainFinderFrame.setVisible(true);

      // display the ROI toolkit
      this.showROIToolkit();
   } // showBrainFinder()


   void showBrainFollowUp()
   {
      // The brain follow-up and atrophy frames are static fields of the master frame and are built
      // on the master, so all displays share one instance whichever display opens it.
      if (MasterMainDisplayFrame.brainFUFrame == null)
      {
         MasterMainDisplayFrame.brainFUFrame = new BrainFollowUpFrame(Jim.mainFrame);
         MasterMainDisplayFrame.brainFUFrame.pack();
      }
      MasterMainDisplayFrame.brainFUFrame.setState(Frame.NORMAL);
      MasterMainDisplayFrame.brainFUFrame.setVisible(true);
   } // showBrainFollowUp()


   void showBrainAtrophy()
   {
      if (MasterMainDisplayFrame.brainAtrophyFrame == null)
      {
         MasterMainDisplayFrame.brainAtrophyFrame = new BrainAtrophyFrame(Jim.mainFrame);
         MasterMainDisplayFrame.brainAtrophyFrame.pack();
      }
      MasterMainDisplayFrame.brainAtrophyFrame.setState(Frame.NORMAL);
      MasterMainDisplayFrame.brainAtrophyFrame.setVisible(true);
   } // showBrainAtrophy()


   /**
    * Opens the Cord Finder frame.
    */
   void showCordFinder()
   {
      // Like the brain finder, the cord finder, cord follow-up, ROI propagation and cardiac tools
      // also open the ROI toolkit after showing themselves.
      if (cordFinderFrame == null)
      {
         this.cordFinderFrame = new CordFinderFrame(this);
         cordFinderFrame.pack();
      }
      this.cordFinderFrame.setState(Frame.NORMAL);
      this.cordFinderFrame.setVisible(true);

      // display the ROI toolkit
      this.showROIToolkit();
   } // showCordFinder()


   void showCordFollowUp()
   {
      if (cordFollowUpFrame == null)
      {
         this.cordFollowUpFrame = new CordFollowUpFrame(this);
         cordFollowUpFrame.pack();
      }
      this.cordFollowUpFrame.setState(Frame.NORMAL);
      this.cordFollowUpFrame.setVisible(true);

      // display the ROI toolkit
      this.showROIToolkit();
   }

   void showPerfusion()
   {
      if (this.perfusionFrame == null)
         this.perfusionFrame = new PerfusionAnalysisFrame(this);
      this.perfusionFrame.setState(Frame.NORMAL);
      this.perfusionFrame.setVisible(true);
   }

   void showDce()
   {
      if (this.dceFrame == null)
         this.dceFrame = new DCEMRIFrame(this);
      this.dceFrame.setState(Frame.NORMAL);
      this.dceFrame.setVisible(true);
   }

   void showParticle()
   {
      if (particleFrame == null)
         particleFrame = new ParticleAnalysisFrame(this);
      particleFrame.setState(Frame.NORMAL);
      particleFrame.setVisible(true);
   } // showParticle()


   void showFuzzy()
   {
      if (fuzzyFrame == null)
         fuzzyFrame = new FuzzyConnectorFrame(this);
      fuzzyFrame.setState(Frame.NORMAL);
      fuzzyFrame.setVisible(true);
   } // showFuzzy()


   void showMasker()
   {
      if (this.maskerFrame == null)
         this.maskerFrame = new ImageMaskingFrame(this);
      this.maskerFrame.setState(Frame.NORMAL);
      this.maskerFrame.setVisible(true);
   }

   void showAlgebra()
   {
      if (this.algebraFrame == null)
         this.algebraFrame = new AlgebraFrame(this);
      this.algebraFrame.setState(Frame.NORMAL);
      this.algebraFrame.setVisible(true);
   }

   void showFitter()
   {
      if (this.fitterFrame == null)
         this.fitterFrame = new ImageFitterFrame(this);
      this.fitterFrame.setState(Frame.NORMAL);
      this.fitterFrame.setVisible(true);
   }

   void showSynthesis()
   {
      if (synthesisFrame == null)
         synthesisFrame = new ImageSynthesisFrame(this);
      synthesisFrame.setState(Frame.NORMAL);
      synthesisFrame.setVisible(true);
   } // showSynthesis()

   void showDynamic()
   {
      if (this.dynamicFrame == null)
         this.dynamicFrame = new DynamicAnalysisFrame(this);
      this.dynamicFrame.setState(Frame.NORMAL);
      this.dynamicFrame.setVisible(true);
   }

   void showCest()
   {
      if (this.cestFrame == null)
         this.cestFrame = new CestAnalysisFrame(this);
      this.cestFrame.setState(Frame.NORMAL);
      this.cestFrame.setVisible(true);
   }


   void showMip()
   {
      if (this.mipFrame == null)
         this.mipFrame = new MipFrame(this);
      this.mipFrame.setState(Frame.NORMAL);
      this.mipFrame.setVisible(true);
   }

   void showRegistration()
   {
      if (this.registrationFrame == null)
         this.registrationFrame = new ImageRegistrationFrame(this);
      this.registrationFrame.setState(Frame.NORMAL);
      this.registrationFrame.setVisible(true);
   }

   void showTimeSeries()
   {
      if (this.timeSeriesFrame == null)
         this.timeSeriesFrame = new TimeSeriesRegisterFrame(this);
      this.timeSeriesFrame.setState(Frame.NORMAL);
      this.timeSeriesFrame.setVisible(true);
   }

   void showRoiPropagation()
   {
      if (this.roiPropagationFrame == null)
         this.roiPropagationFrame = new ROIPropagationFrame(this);
      this.roiPropagationFrame.setState(Frame.NORMAL);
      this.roiPropagationFrame.setVisible(true);

      // display the ROI toolkit
      this.showROIToolkit();
   }

   void showUniformity()
   {
      if (this.uniformityFrame == null)
         this.uniformityFrame = new BiasFieldCorrectionFrame(this);
      this.uniformityFrame.setState(Frame.NORMAL);
      this.uniformityFrame.setVisible(true);
   }

   void showCardiac()
   {
      if (cardiacFrame == null)
         this.cardiacFrame = new CardiacAnalysisFrame(this);
      this.cardiacFrame.setState(Frame.NORMAL);
      this.cardiacFrame.setVisible(true);

      // display the ROI toolkit
      this.showROIToolkit();
   }

   void showQfat()
   {
      if (this.qfatFrame == null)
         this.qfatFrame = new QFatFrame(this);
      this.qfatFrame.setState(Frame.NORMAL);
      this.qfatFrame.setVisible(true);
   }


   /**
    * Enables the slice selection components (see setSliceEnabled), also refreshing the MPR view
    * and statistics display.
    *
    * @param flag true to make the slice selection and information
    *             components enabled.
    */
   public void setControlsEnabled(boolean flag)
   {
      // Only enabling triggers the MPR and orthogonal-view refreshes; disabling just turns the
      // slice controls off.
      this.setSliceEnabled(flag);

      if (flag)
      {
         if (this.mprFrame != null)
            this.refreshMprView();

         if (this.orthogonalViewsDialog != null)
            this.refreshStatsDisplay();
      } // if
   } // setControlsEnabled(boolean);


   /**
    * Refreshes the slice display in this frame and, if linked, in the other linked frames.
    *
    * @param doHighQuality allow high quality scaling of image data.
    */
   @Override
   final void refreshSlice(final boolean doHighQuality)
   {
      // Same linking rule as applySlice; the other frames use setSliceLocal, so the refresh does
      // not spread again.
      setSliceLocal(doHighQuality); // do this frame first

      final LinkState sharedState = LinkState$LinkStateButton$Main.getSharedState();
      if (sharedState == LinkState.LINKED_BIDIRECTIONAL || (sharedState == LinkState.LINKED && this == Jim.mainFrame))
      {
         if (!(this instanceof MasterMainDisplayFrame))
            Jim.mainFrame.setSliceLocal(doHighQuality);

         synchronized (Jim.mainFrame.frames) // avoid concurrent changes of frames
         {
            for (final MainDisplayFrame frame : Jim.mainFrame.frames)
            {
               if (frame != this)
                  frame.setSliceLocal(doHighQuality);
            }
         } // synchronized
      }
   } // refreshSlice(boolean)

   /**
    * Refreshes the slice display of this frame only.
    *
    * @param doHighQuality allow high quality scaling of image data.
    */
   void setSliceLocal(final boolean doHighQuality)
   {
      // Calls the superclass directly, bypassing this class's linked override.
      super.refreshSlice(doHighQuality);
   } // setSliceLocal(boolean)


   /**
    * Moves only this frame, without linking, then redraws it with the superclass refresh, so
    * linked frames are neither moved nor refreshed.
    */
   void setSliceWithRefresh(final int sliceIdx, final boolean doHighQuality)
   {
      this.applySliceIndex(sliceIdx);
      super.refreshSlice(doHighQuality);
   }


   /**
    * Updates the display, via the master frame.
    */
   @Override
   public void updateDisplay()
   {
      // Every frame updates its own display, and a non-master frame also updates Jim.mainFrame.
      // The master, which does not override this, updates only itself, or the call would repeat
      // on itself without end.
      super.updateDisplay();
      if (Jim.mainFrame != this)
         Jim.mainFrame.updateDisplay();
   } // updateDisplay()

   public void setSliceOnMain(final int idx, final boolean doHighQuality)
   {
      Jim.mainFrame.setSliceOnMain(idx, doHighQuality);
   }

   /**
    * Adds a number of ROIs to this display window.
    *
    * @param rois a List of ROIs to be added to the viewable image.
    * @throws ROIException if the ROIs cannot be added.
    */
   @Override
   public void addROIs(final List<ROI> rois) throws ROIException
   {
      // show the ROI toolkit if necessary
      if (this.roiToolkit == null || !this.roiToolkit.isVisible())
         showROIToolkit();

      // A null or empty list only reports that nothing was added. One ROI goes through addROI with
      // its slice, field-of-view and mode checks; a longer list is added directly without those
      // checks.
      if (rois != null && rois.size() > 0)
      {
         if (rois.size() == 1)
            addROI(rois.get(0));
         else    // more than one ROI to add
         {
            if (this.isRoiEditing())
            {
               this.showError("another task is currently working with ROIs. You cannot add ROIs");
               this.roiToolkit.setStatus("ROI creation disabled");
               this.showStatus("ROI creation disabled");
               return;
            }
            ViewableImage viewableImage = this.getViewableImage();
            if (viewableImage == null)
            {
               this.showError("cannot add ROI: no image is loaded");
               this.roiToolkit.setStatus("no image is loaded");
               this.showStatus("no image is loaded");
               return;
            }

            try
            {
               busyCursors();

               // deselect other ROIs
               viewableImage.selectAll(false, this.roiToolkit.isEditMode());

               // add the ROIs
               for (ROI roi : rois)
                  try
                  {
                     // A duplicate ROI is skipped silently, and the loop goes on with the next one
                     // because the try sits inside the loop.
                     viewableImage.addROI(roi, true);
                  }
                  catch (DuplicateROIException e)
                  {
                     // nothing to do
                  }

               // The undo entry lists the whole input, including any duplicates that were skipped.
               this.roiToolkit.addUndoableAction(ROIEditAction.ADD, (List) null, rois);
               this.roiToolkit.setStatus("ROIs added");
               this.showStatus("ROIs added");
            }
            finally
            {
               // Runs whether or not adding threw, so the display and the busy cursor are always
               // restored.
               this.updateDisplay();
               refreshAll();
               readyCursors();
            }
         }
      }
      else
      {
         // nothing to do
         this.roiToolkit.setStatus("no ROIs added");
         this.showStatus("no ROIs added");
      }
   } // addROIs(List<ROI>)


   @Override
   public boolean addROI(ROI roi)
   {
      // A null undo ROI makes this a plain add, not an outline edit.
      return addRoiInternal(roi, null);
   } // addROI(ROI)

   /**
    * Adds the supplied ROI to the list of ROIs for the displayed image.
    * <p>
    * Returns true if the ROI was added, false if it wasn't.
    * <p>
    * If the undoROI argument is not null, then this is an EDIT_OUTLINE operation.
    *
    * @param roi     the ROI.
    * @param undoROI the undo ROI, or null to add the ROI.
    */
   boolean addRoiInternal(ROI roi, IrregularROI undoROI)
   {
      // show the ROI toolkit if necessary
      if (this.roiToolkit == null || !this.roiToolkit.isVisible())
         showROIToolkit();

      // Adding needs the toolkit's edit mode, no other running ROI task and a loaded image; each
      // failure reports itself and returns false.
      if (!this.roiToolkit.isEditMode())
      {
         showError("ROI Toolkit is in edit mode");
         this.roiToolkit.setStatus("ROI Toolkit is in edit mode");
         return false;
      }

      if (this.isRoiEditing())
      {
         showError("another task is currently working with ROIs. You cannot add an ROI");
         this.roiToolkit.setStatus("adding ROIs disabled");
         return false;
      }
      ViewableImage viewableImage = this.getViewableImage();
      if (viewableImage == null)
      {
         showError("cannot add ROI: no image is loaded");
         this.roiToolkit.setStatus("no image is loaded");
         return false;
      }
      boolean added = false;

      try
      {
         busyCursors();

         // deselect the others
         viewableImage.selectAll(false, this.roiToolkit.isEditMode());

         try
         {
            // if the ROI does not have a valid slice number, then assign one
            Integer sliceNumber = roi.getSlice();
            // An out-of-range slice is replaced by the selected slice: an ROI with slice -1 on a
            // 20-slice image with slice 5 selected goes to slice 5. With no selected slice, the
            // add is refused.
            if (sliceNumber.intValue() < 0 || sliceNumber.intValue() >= viewableImage.getTotalNSlices())
            {
               if (viewableImage.hasSelectedSlice())
                  sliceNumber = viewableImage.getSelectedSlice();

               if (sliceNumber == null)
               {
                  showError("select an image slice before adding an ROI");
                  this.roiToolkit.setStatus("select a slice");
                  return false;
               }
               roi.setSlice(sliceNumber);
            }

            // check the ROI is within the Field of View
            Rectangle2D.Double fov = new Rectangle2D.Double(0.0,
                                                            0.0,
                                                            viewableImage.getNCols(),
                                                            viewableImage.getNRows());
            Rectangle2D bounds = roi.getBoundingRectangle(viewableImage.getNCols(),
                                                          viewableImage.getNRows(),
                                                          viewableImage.getPixelXSize(),
                                                          viewableImage.getPixelYSize());
            // give a zero-sized bounding box a minimal size so that the intersection test works
            if (bounds.getWidth() == 0.0)
               bounds.setRect(bounds.getX(), bounds.getY(), Float.MIN_VALUE, bounds.getHeight());
            // Rectangle2D.intersects is false for a rectangle with zero width or height, so a
            // point or a straight horizontal or vertical line would otherwise always fail the
            // test; Float.MIN_VALUE gives it the smallest positive size.
            if (bounds.getHeight() == 0.0)
               bounds.setRect(bounds.getX(), bounds.getY(), bounds.getWidth(), Float.MIN_VALUE);

            // Any overlap with the image is enough, so an ROI partly outside the field of view is
            // still accepted.
            if (!fov.intersects(bounds))
               throw new ROIException("ROI is outside Field of View");

            LinkedList<ROI> rois = new LinkedList<ROI>();
            if (undoROI != null)
            {
               LinkedList<ROI> undoROIs = new LinkedList<ROI>();
               // The undo copy is cloned before set(roi) overwrites the outline, so undo restores
               // the old shape; the same undo ROI object, now holding the new outline, is then
               // re-added.
               undoROI.setSlice(sliceNumber);
               undoROIs.add(undoROI.clone());

               undoROI.set(roi);

               rois.add(undoROI);

               viewableImage.addROI(undoROI, true);

               this.roiToolkit.addUndoableAction(ROIEditAction.EDIT_OUTLINE, undoROIs, rois);
            }
            else
            {
               // add the ROI to the ROIs
               rois.add(roi);
               viewableImage.addROI(roi, true);

               // update the ROI toolkit
               this.roiToolkit.addUndoableAction(ROIEditAction.ADD, (List) null, rois);
            } // else
            // The display moves to the ROI's slice so that the new ROI is visible.
            this.applySliceIndex(sliceNumber.intValue());
            if (roi instanceof RotatableROI)
               this.showStatus(roi.getDescription() + " ROI added; drag handles to resize; shift-drag to rotate");
            else
               this.showStatus(roi.getDescription() + " ROI added; drag handles to reshape");

            // Reached only when nothing above threw; the finally block refreshes and restores the
            // cursor in every case.
            added = true;
         }
         catch (ROIException e)
         {
            this.showError("problem adding ROI: " + e.getMessage());
            this.showStatus("ROI not added");
         }
         catch (DuplicateROIException e)
         {
            this.showError("this slice contains an identical ROI; ROI not added");
            this.showStatus("ROI not added");
         }
      }
      finally
      {
         refreshAll();
         readyCursors();
      }

      return added;
   } // addRoiInternal(ROI, IrregularROI)


   /**
    * Swaps one set of ROIs for another as one undoable action: all undo ROIs are removed first,
    * then the redo ROIs added. Unlike addRoiInternal, it reports failures by throwing
    * ROIException.
    */
   @Override
   public void exchangeROIs(List<ROI> undoROIs,
                            List<ROI> redoROIs,
                            ROIEditAction action) throws ROIException
   {
      // show the ROI toolkit if necessary
      if (this.roiToolkit == null || !this.roiToolkit.isVisible())
         showROIToolkit();

      if (!this.roiToolkit.isEditMode())
      {
         showError("ROI Toolkit is in edit mode");
         throw new ROIException("ROI Toolkit is in edit mode");
      }

      if (this.isRoiEditing())
         throw new ROIException("another task is currently working with ROIs. You cannot change ROIs");
      ViewableImage viewableImage = this.getViewableImage();
      if (viewableImage == null)
         throw new ROIException("cannot change ROIs: no image is loaded");
      try
      {
         // deselect other ROIs
         viewableImage.selectAll(false, this.roiToolkit.isEditMode());

         // remove the original ROIs
         for (final ROI roi : undoROIs)
            viewableImage.removeROI(roi);

         // add the edited ROIs
         try
         {
            // The try encloses the whole loop, so a duplicate ends adding at that ROI; the undo
            // action is still recorded with the full redo list.
            for (final ROI roi : redoROIs)
            {
               viewableImage.addROI(roi, true);
               // A profile refresh is queued on the event dispatch thread for each ROI added.
               SwingUtilities.invokeLater(
                  new Runnable()
                  {
                     public void run()
                     {
                        MainDisplayFrame.this.refreshProfile();
                     }
                  });
            }
         }
         catch (DuplicateROIException e)
         {
            // nothing to do
         }

         // update the ROI toolkit
         this.roiToolkit.addUndoableAction(action, undoROIs, redoROIs);
         this.showStatus("ROIs changed");
      }
      finally
      {
         // The refresh is posted to the event queue, so it runs after this call returns, even when
         // an exception is thrown.
         SwingUtilities.invokeLater(
            new Runnable()
            {
               public void run()
               {
                  refreshAll();
               }
            });
      }
   } // exchangeROIs(List<ROI, List<ROI>, ROIEditAction)


   @Override
   public void previewROIs(final List<ROI> rois)
   {
      // Previews are drawn straight onto the panel's graphics and are not stored with the image;
      // passing null repaints the overlay, which removes them.
      if (this.isRoiEditing())
         showStatus("ROI creation disabled");
      else
      {
         final ViewableImage viewableImage = this.getViewableImage();
         if (viewableImage == null)
            showStatus("no image is loaded");
         else if (rois != null)
            viewableImage.drawROIs(this.getScrollableDisplay().getLayoutPanel().getGraphics(), rois);
         else // remove the preview ROIs
            viewableImage.repaintOverlay(this.getScrollableDisplay().getLayoutPanel().getGraphics());
      }
   } // previewROIs(List<ROI>)


   /**
    * Colours every selected ROI and every ROI sharing a group with one of them, so a group keeps
    * one colour when only part of it is selected. If A is selected and B shares its group
    * unselected, B is recoloured too; the TreeSet visits each group once.
    */
   void setColourOfSelected(final byte colour)
   {
      final ViewableImage viewableImage = this.getViewableImage();
      if (viewableImage != null)
      {
         List<ROI> selectedROIs = viewableImage.getAllSelectedROIs();
         if (selectedROIs.size() > 0)
         {
            final TreeSet<Uid> groupUids = new TreeSet<Uid>();
            for (ROI roi : selectedROIs)
            {
               roi.setUserColour(colour);
               Uid groupUid = roi.getGroupUid();
               if (groupUid != null)
                  groupUids.add(groupUid);
            }

            // now set the colour for the other ROIs that are in the same group
            for (Uid groupUid : groupUids)
               this.setColourForGroup(colour, groupUid);

            viewableImage.setROIsChanged(true);
            this.updateDisplay();
         }
      }
      else
         showStatus("no image is loaded");
   } // setColourOfSelected(byte)


   /**
    * Errors from getROIs are ignored; with no image nothing is changed.
    */
   private void setColourForGroup(final byte colour, final Uid uid)
   {
      try
      {
         final List<ROI> rois = getROIs();

         for (ROI roi : rois)
         {
            Uid groupUid = roi.getGroupUid();
            if (groupUid != null && groupUid.equals(uid))
               roi.setUserColour(colour);
         }
      }
      catch (ROIException e)
      {
         // nothing to do here
      }
   } // setColourForGroup()


   /**
    * Same group walk as for colours, here giving every ROI of the group the annotation; errors
    * from getROIs are ignored.
    */
   void setAnnotationForGroup(final String annotation, final Uid uid)
   {
      try
      {
         final List<ROI> rois = getROIs();

         for (ROI roi : rois)
         {
            Uid groupUid = roi.getGroupUid();
            if (groupUid != null && groupUid.equals(uid))
               roi.setAnnotation(annotation);
         }
      }
      catch (ROIException e)
      {
         // nothing to do here
      }
   } // setAnnotationForGroup()


   /**
    * Runs grouping on a background worker; a bad argument found while building the worker is
    * reported on the frame and the toolkit. Both branches set the toolkit's status, so the toolkit
    * must exist.
    */
   void groupSelectedRois()
   {
      if (this.getViewableImage() != null)
      {
         try
         {
            VOIGroupWorker worker = new VOIGroupWorker(this);
            this.showStatus("grouping ROIs ...");
            this.roiToolkit.setStatus("grouping ROIs ...");
            worker.execute();
         }
         catch (InvalidArgumentException e)
         {
            this.showError(e.getMessage());
            this.showStatus(e.getMessage());
            this.roiToolkit.setStatus(e.getMessage());
         }
      }
      else
      {
         this.showError("no ROIs to group");
         this.showStatus("no ROIs to group");
         this.roiToolkit.setStatus("no image is loaded");
      }
   } // groupSelectedRois()


   void undoAction(final UndoableAction action)
   {
      // The action's monitor is held for the whole undo, including the display refresh.
      synchronized (action)
      {
         final ROIEditAction actionName = action.getActionType();
         final ViewableImage viewableImage = this.getViewableImage();

         if (actionName == ROIEditAction.PAINT)
         {
            // The stored pixels hold the values to put back. The TreeSet refreshes each affected
            // slice once: pixels on slices 2, 2 and 5 refresh slices 2 and 5.
            final TreeSet<Pixel> changedPixels = action.getPixels();
            try
            {
               // get unique slices
               final TreeSet<Integer> sliceNumbers = new TreeSet<Integer>();
               for (Pixel pixel : changedPixels)
                  sliceNumbers.add(pixel.slice);

               // undo pixels
               viewableImage.setPixels(changedPixels, true);
               // refresh slices
               for (Integer sliceNumber : sliceNumbers)
                  viewableImage.refreshSlice(sliceNumber.intValue(), true, true);
            }
            catch (SliceOutOfRangeException e)
            {
               // nothing that we can do
            }
         }
         else // ROI-related action
         {
            // Deleted ROIs are those the action removed, and are restored; undeleted ROIs are
            // those it added, and are removed.
            final List<ROI> undoROIs = action.getDeletedROIs();
            final List<ROI> removeROIs = action.getUndeletedROIs();
            final Integer currentSliceNumber = viewableImage.getSelectedSlice();

            // Undo first removes what the action added, then restores what it removed, each on the
            // slice the ROI records.
            switch (actionName)
            {
               case ADD:
               case DELETE:
               case CUT:
               case PASTE:
               case ERASE:
               case JOIN:
               case GROUP:
               case MAKE_HOLLOW:
               case MORPHOLOGICAL_OP:
               case LOGICAL_OP:
                  // first remove the rois in the remove list
                  if (removeROIs != null)
                  {
                     for (int i = 0; i < removeROIs.size(); i++)
                     {
                        final ROI roi = removeROIs.get(i);
                        final int sliceNumber = roi.getSlice();
                        viewableImage.slices[sliceNumber].removeROI(roi);
                        viewableImage.refreshSlice(sliceNumber);
                     }
                  }

                  // then add the rois to undo
                  if (undoROIs != null)
                  {
                     for (int i = 0; i < undoROIs.size(); i++)
                     {
                        final ROI roi = undoROIs.get(i);
                        final int sliceNumber = roi.getSlice();

                        roi.setState(ROIState.NORMAL);
                        // A restored ROI on the currently selected slice comes back selected; on
                        // other slices it stays normal.
                        if (currentSliceNumber != null && currentSliceNumber.intValue() == sliceNumber)
                           roi.setState(ROIState.SELECTED);

                        try
                        {
                           // The restored ROI is added with this image's pixel size and the current
                           // deleted-ROI and annotation display settings.
                           viewableImage.slices[sliceNumber].addROI(roi,
                                                                    viewableImage.getPixelXSize(),
                                                                    viewableImage.getPixelYSize(),
                                                                    this.isShowingDeleted(),
                                                                    this.isShowingAnnotations());
                        }
                        catch (ROIException e)
                        {
                           // An add failure is only reported with assertions enabled; otherwise
                           // that ROI is skipped.
                           assert false : "in MainDisplayFrame.undoROIAction: " + e.getMessage();
                        }
                     }
                  }
                  break;

               // For in-place edits the ROI objects stay the same: each edited ROI gets the
               // geometry of its saved original by set(), matched by position. With two moved
               // ROIs, the first edited ROI takes the first original's geometry. Differing counts
               // refuse the undo.
               case MOVE:
               case FLIP:
               case ROTATE:
               case EDIT_OUTLINE:
               case SMOOTH:
                  // undo these operations by setting the edited ROIs back to the originals
                  if (removeROIs.size() != undoROIs.size())
                  {
                     this.showError("cannot undo " + actionName + ": number of original ROIs is not same as number of edited ROIs");
                     return;
                  }
                  for (int i = 0; i < removeROIs.size(); i++)
                  {
                     final ROI undoROI = undoROIs.get(i);
                     final ROI removeROI = removeROIs.get(i);
                     final int sliceIndex = undoROI.getSlice();
                     if (currentSliceNumber != null && currentSliceNumber.intValue() == sliceIndex)
                     {
                        // An ROI on the selected slice stays editable after undo, in outline-edit
                        // state for an outline edit; elsewhere it becomes normal.
                        if (actionName == ROIEditAction.EDIT_OUTLINE)
                           removeROI.setState(ROIState.EDIT_OUTLINE);
                        else
                           removeROI.setState(ROIState.EDITABLE);
                     }
                     else
                        removeROI.setState(ROIState.NORMAL);
                     removeROI.set(undoROI);
                     viewableImage.refreshSlice(sliceIndex);
                  }
                  break;

               default:
                  this.showError("cannot undo " + actionName + ": not implemented");
                  break;
            }
         }

         // refresh the display
         updateDisplay();
         refreshAll();
         refreshStatsDisplay();
      }

      // Not reached when the count check above refused the undo.
      this.showStatus(action.getActionType().toString() + " undone");
   } // undoAction(UndoableAction)


   @Override
   public JFrame getFrame()
   {
      return this;
   }


   @Override
   public boolean unloadROIs()
   {
      // Uses the toolkit as the dialog parent and asks before discarding changed ROIs.
      return unloadROIs(this.roiToolkit, false);
   } // unloadROIs()


   @Override
   public boolean unloadROIs(final boolean forceUnload)
   {
      return unloadROIs(this.roiToolkit, forceUnload);
   } // unloadROIs(boolean)


   @Override
   public boolean unloadROIs(final Component comp, final boolean forceUnload)
   {
      // Collects the active ROIs and those getDeletedROIs reports into one list to unlink.
      final List<ROI> allRois = new LinkedList<ROI>();
      final ViewableImage viewableImage = this.getViewableImage();
      if (viewableImage != null)
      {
         allRois.addAll(viewableImage.getROIs());
         allRois.addAll(viewableImage.getAllSliceROIs());
      }
      return unloadROIs(allRois, comp, forceUnload);
   } // unloadROIs(Component, boolean)


   /**
    * Unloads ROIs, giving the user the option to cancel if they have been changed.
    *
    * @param allRois     a List of ROIs to unload.
    * @param parent      the parent for dialog boxes (if any).
    * @param forceUnload true if we should unload without querying the user.
    * @return true if we have unloaded the ROIs.
    */
   @Override
   public boolean unloadROIs(final List<ROI> allRois, final Component parent, final boolean forceUnload)
   {
      // ROIs are unlinked only when the image has selected ROIs. The undo history is cleared in
      // every case except a cancel, even when there was nothing to unlink.
      if (this.hasSelectedRoiSlices())
      {
         if (!forceUnload && hasUnsavedRois())
         {
            final Object[] options = new Object[]{"Unload", "Cancel"};
            final JOptionPane optionPane =
               new JOptionPane("Attention: ROIs have been changed",
                               JOptionPane.WARNING_MESSAGE,
                               JOptionPane.YES_NO_OPTION,
                               null,
                               options,
                               options[1]);

            final JDialog dialog = optionPane.createDialog(parent, "Warning!");
            dialog.pack();
            dialog.setVisible(true);
            // A null value means the dialog was closed from its title bar; both that and Cancel
            // keep the ROIs.
            if (optionPane.getValue() == null || ((String) optionPane.getValue()).equals(options[1]))
               // said cancel or just X'ed out
               return false;
         }

         final ViewableImage viewableImage = this.getViewableImage();
         if (viewableImage != null)
         {
            for (ROI roi : allRois)
               viewableImage.unlinkROI(roi);
            updateDisplay();
            this.refreshAll();
         }
      }

      if (this.roiToolkit != null)
         roiToolkit.clearUndoActions();

      return true;
   } // unloadROIs(List<ROI>, Component, boolean)


   /**
    * The clipboard gets the selected ROI objects themselves; copyRois, by contrast, stores copies.
    */
   void cutRois()
   {
      final ViewableImage viewableImage = this.getViewableImage();
      if (viewableImage != null && this.roiToolkit != null
          && this.roiToolkit.isVisible())
      {
         if (!this.roiToolkit.isEditMode())
         {
            this.showError("ROI Toolkit is in edit mode");
            this.roiToolkit.setStatus("ROI Toolkit is in edit mode");
            return;
         }

         if (this.isRoiEditing())
         {
            this.showError("another task is currently working with ROIs. You cannot cut ROIs");
            this.showStatus("ROI cutting disabled");
            return;
         }
         final List<ROI> currentROIs = viewableImage.getAllSelectedROIs();
         if (currentROIs.size() > 0)
         {
            Jim.setRois(currentROIs);
            // deleteRois repeats the mode and busy checks and records its own DELETE action before
            // the CUT action is added.
            deleteRois();
            this.roiToolkit.addUndoableAction(ROIEditAction.CUT, currentROIs, (List) null);

            this.refreshAll();
            this.updateDisplay();
            this.showStatus("ROI(s) cut to clipboard");
         }
         else
         {
            Beep.boop();
            this.showStatus("no selected ROIs to cut");
         }
      }
      else
         this.showStatus("invalid action");
   } // cutRois()


   /**
    * Works on the current selection; with none selected it beeps and changes nothing.
    */
   void deleteRois()
   {
      final ViewableImage viewableImage = this.getViewableImage();
      if (viewableImage != null
          && this.roiToolkit != null
          && this.roiToolkit.isVisible())
      {
         if (!this.roiToolkit.isEditMode())
         {
            this.showError("ROI Toolkit is in edit mode");
            this.roiToolkit.setStatus("ROI Toolkit is in edit mode");
            return;
         }

         if (this.isRoiEditing())
         {
            this.showError("another task is currently working with ROIs. You cannot delete ROIs");
            this.showStatus("ROI deletion disabled");
            return;
         }
         final List<ROI> currentROIs = viewableImage.getAllSelectedROIs();
         if (currentROIs.size() > 0)
         {
            viewableImage.removeAllROIs();
            this.roiToolkit.addUndoableAction(ROIEditAction.DELETE, currentROIs, (List) null);
            this.refreshAll();
            this.updateDisplay();
            this.showStatus("ROI(s) deleted");
         }
         else
         {
            Beep.boop();
            this.showStatus("no selected ROIs to delete");
         }
      }
      else
         this.showStatus("invalid action");
   } // deleteRois()


   void copyRois()
   {
      final ViewableImage viewableImage = this.getViewableImage();
      if (viewableImage != null
          && this.roiToolkit != null
          && this.roiToolkit.isVisible())
      {
         final List<ROI> currentROIs = viewableImage.getAllSelectedROIs();
         if (currentROIs.size() > 0)
         {
            // The clipboard is emptied first, so a copy replaces its content instead of extending
            // it; copying with no selection leaves it empty.
            Jim.setRois((List) null);
            for (ROI roi : currentROIs)
               // add copies to the clipboard
               Jim.addRoi(roi.getCopy());
            this.showStatus("ROI(s) copied to clipboard");
         }
         else
         {
            Jim.setRois((List) null);
            this.showStatus("no ROIs to copy");
         }
      }
      else
      {
         Beep.boop();
         this.showStatus("invalid action");
      }
   } // copyRois()


   void selectAllRois()
   {
      final ViewableImage viewableImage = this.getViewableImage();
      if (viewableImage != null
          && this.roiToolkit != null
          && this.roiToolkit.isVisible())
      {
         // selectAll reports whether any ROI could be selected; the display refreshes only when a
         // selection results.
         if (viewableImage.selectAll(true, this.roiToolkit.isEditMode()))
         {
            if (viewableImage.getAllSelectedROIs().size() > 0)
            {
               this.refreshAll();
               this.updateDisplay();
               this.showStatus("selected all ROIs");
            }
         }
         else
            this.showStatus("no ROIs to select");
      }
      else
      {
         Beep.boop();
         this.showStatus("invalid action");
      }
   } // selectAllRois()


   void deselectAllRois()
   {
      final ViewableImage viewableImage = this.getViewableImage();
      if (viewableImage != null
          && this.roiToolkit != null
          && this.roiToolkit.isVisible())
      {
         // Deselection passes false for edit mode, whatever mode the toolkit is in.
         if (viewableImage.selectAll(false, false))
         {
            this.updateDisplay();
            this.refreshAll();
            this.showStatus("ROIs deselected");
         }
      }
      else
         this.showStatus("invalid action");
   } // deselectAllRois()


   void pasteRois()
   {
      final ViewableImage viewableImage = this.getViewableImage();
      if (viewableImage != null
          && this.roiToolkit != null
          && this.roiToolkit.isVisible())
      {
         // Pasting needs a non-empty clipboard, edit mode, no running ROI task and a selected
         // slice.
         if (Jim.getRois() != null && Jim.getRois().size() != 0)
         {
            if (!this.roiToolkit.isEditMode())
            {
               this.showError("ROI Toolkit is in view mode");
               this.roiToolkit.setStatus("ROI Toolkit is in view mode");
               return;
            }

            if (this.isRoiEditing())
            {
               this.showError("another task is currently working with ROIs. You cannot paste ROIs");
               this.showStatus("ROI paste disabled");
               return;
            }

            try
            {
               busyCursors();

               final Integer sliceNumber = viewableImage.getSelectedSlice();
               if (sliceNumber != null)
               {
                  List<ROI> addedROIs = null;
                  try
                  {
                     addedROIs = viewableImage.pasteROIsToSlice(Jim.getRois(), sliceNumber.intValue());
                  }
                  catch (ROIException e)
                  {
                     this.showError("problem pasting ROI: " + e.getMessage());
                     this.roiToolkit.setStatus("problem pasting ROI");
                  }
                  catch (CancelledException c)
                  {
                     // A cancelled paste still carries the ROIs added before cancelling, so they
                     // get an undo entry too.
                     addedROIs = c.getUserObject();
                  }

                  // update the list of ROIs
                  if (addedROIs != null && addedROIs.size() > 0)
                     this.roiToolkit.addUndoableAction(ROIEditAction.PASTE, (List) null, addedROIs);
               } // we have a selected slice
               else
               {
                  Beep.boop();
                  this.showStatus("you must select a slice to paste ROIs");
                  return;
               }

               // Refreshes through the linked refreshSlice, so linked displays redraw as well.
               refreshSlice(true);
               refreshAll();
               this.showStatus("ROI(s) pasted");
            }
            finally
            {
               readyCursors();
            }
         }
         else
         {
            Beep.boop();
            this.showStatus("no ROIs to paste");
         }
      }
      else
         this.showStatus("invalid action");
   } // pasteRois()


   void pasteRoisToAll()
   {
      final ViewableImage viewableImage = this.getViewableImage();
      if (viewableImage != null
          && this.roiToolkit != null
          && this.roiToolkit.isVisible())
      {
         if (Jim.getRois() != null && Jim.getRois().size() != 0)
         {
            if (!this.roiToolkit.isEditMode())
            {
               this.showError("ROI Toolkit is in edit mode");
               this.roiToolkit.setStatus("ROI Toolkit is in edit mode");
               return;
            }

            if (this.isRoiEditing())
            {
               this.showError("another task is currently working with ROIs. You cannot paste ROIs");
               this.showStatus("ROI paste disabled");
               return;
            }

            try
            {
               busyCursors();

               try
               {
                  // Pastes to every slice from 0 to the last, and one PASTE action covers all of
                  // them.
                  List<ROI> addedROIs = viewableImage.pasteROIsToSlices(Jim.getRois(), 0, viewableImage.getTotalNSlices() - 1);
                  // update the list of ROIs
                  if (addedROIs != null && addedROIs.size() > 0)
                     this.roiToolkit.addUndoableAction(ROIEditAction.PASTE, (List) null, addedROIs);
               }
               catch (ROIException e)
               {
                  this.showError("problem pasting ROI: " + e.getMessage());
               }

               this.updateDisplay();
               this.showStatus("ROI(s) pasted to all slices");
            }
            finally
            {
               refreshAll();
               readyCursors();
            }
         }
         else
         {
            Beep.boop();
            this.showStatus("no ROIs to paste");
         }
      }
      else
         this.showStatus("invalid action");
   } // pasteRoisToAll()


   void pasteRoisToRange()
   {
      final ViewableImage viewableImage = this.getViewableImage();
      if (viewableImage != null
          && this.roiToolkit != null
          && this.roiToolkit.isVisible())
      {
         if (Jim.getRois() != null && Jim.getRois().size() != 0)
         {
            if (!this.roiToolkit.isEditMode())
            {
               this.showError("ROI Toolkit is in edit mode");
               this.roiToolkit.setStatus("ROI Toolkit is in edit mode");
               return;
            }

            if (this.isRoiEditing())
            {
               this.showError("another task is currently working with ROIs. You cannot paste ROIs");
               this.showStatus("ROI paste disabled");
               return;
            }

            try
            {
               busyCursors();

               // present a dialog to the user to choose the slice numbers
               final SliceRangePanel sliceRangePanel = new SliceRangePanel(viewableImage);
               // Shows a slice range panel built from the image; only OK pastes.
               if (JOptionPane.showOptionDialog(this.roiToolkit,
                                                sliceRangePanel,
                                                "ROI paste slice range",
                                                JOptionPane.OK_CANCEL_OPTION,
                                                JOptionPane.QUESTION_MESSAGE,
                                                null,
                                                (Object[]) null,
                                                null)
                   == JOptionPane.OK_OPTION)
               {
                  int minPasteIndex = sliceRangePanel.getFirstSlice();
                  int maxPasteIndex = sliceRangePanel.getLastSlice();
                  // Only the upper bound is clamped: on a 10-slice image, a chosen range 3 to 15
                  // pastes to 3 to 9, and the status shows 4:10.
                  if (maxPasteIndex >= viewableImage.getTotalNSlices())
                     maxPasteIndex = viewableImage.getTotalNSlices() - 1;

                  try
                  {
                     final List<ROI> addedROIs = viewableImage.pasteROIsToSlices(Jim.getRois(),
                                                                                     minPasteIndex, maxPasteIndex);
                     // update the list of ROIs
                     if (addedROIs != null && addedROIs.size() > 0)
                        this.roiToolkit.addUndoableAction(ROIEditAction.PASTE, (List) null, addedROIs);
                  }
                  catch (ROIException e)
                  {
                     this.showError("problem pasting ROIs: " + e.getMessage());
                  }

                  this.updateDisplay();
                  this.showStatus("ROI(s) pasted to slices " + (minPasteIndex + 1) + ":" + (maxPasteIndex + 1));
               }
               else // they cancelled
               {
                  this.roiToolkit.setStatus("cancelled");
                  this.showStatus("cancelled");
               }
            }
            catch (CancelledException c)
            {
               this.roiToolkit.setStatus("cancelled");
               this.showStatus("cancelled");
            }
            finally
            {
               refreshAll();
               readyCursors();
            }
         }
         else
         {
            Beep.boop();
            this.showStatus("no ROIs to paste");
         }
      }
      else
         this.showStatus("invalid action");
   } // pasteRoisToRange()


   void groupRois()
   {
      final ViewableImage viewableImage = this.getViewableImage();
      if (viewableImage != null && this.roiToolkit != null
          && this.roiToolkit.isVisible())
      {
         final List<ROI> currentROIs = viewableImage.getAllSelectedROIs();
         // Grouping needs at least two ROIs; clones of the ungrouped state are saved first so
         // GROUP can be undone.
         if (currentROIs.size() > 1)
         {
            final List<ROI> oldROIs = new ArrayList<ROI>(currentROIs.size());
            // add copies
            for (ROI roi : currentROIs)
               oldROIs.add(roi.clone());

            ROI.group(currentROIs);

            this.roiToolkit.addUndoableAction(ROIEditAction.GROUP,
                                              oldROIs,
                                              currentROIs);
            this.refreshAll();
            this.showStatus("ROIs grouped");
         }
         else if (currentROIs.size() == 1)
            this.showStatus("only 1 ROI selected");
         else
            this.showStatus("no ROIs group");
      }
      else
      {
         Beep.boop();
         this.showStatus("invalid action");
      }
   } // groupRois()


   void ungroupRois()
   {
      final ViewableImage viewableImage = this.getViewableImage();
      if (viewableImage != null && this.roiToolkit != null && this.roiToolkit.isVisible())
      {
         final List<ROI> currentROIs = viewableImage.getAllSelectedROIs();
         if (currentROIs.size() > 0)
         {
            // ungroup returns how many ROIs it ungrouped; zero means none of the selection was in
            // a group.
            if (ROI.ungroup(currentROIs) > 0) // number ungrouped
            {
               this.refreshAll();
               this.showStatus("ROIs ungrouped");
            }
            else
               this.showStatus("no ROI groups selected");
         }
         else
            this.showStatus("no ROIs to ungroup");
      }
      else
      {
         Beep.boop();
         this.showStatus("invalid action");
      }
   } // ungroupRois()

   /**
    * Flips the selected ROIs.
    *
    * @param direction 0 for a horizontal flip, otherwise a vertical flip.
    */
   void flipRois(final int direction)
   {
      final ViewableImage viewableImage = this.getViewableImage();
      if (viewableImage != null && this.roiToolkit != null
          && this.roiToolkit.isVisible())
      {
         final List<ROI> currentROIs = viewableImage.getAllSelectedROIs();
         if (currentROIs.size() > 0)
         {
            // get the bounding box for all ROIs
            final Rectangle2D boundingBox = ROI.getBoundingRectangle(currentROIs,
                                                                     viewableImage.getNCols(),
                                                                     viewableImage.getNRows(),
                                                                     viewableImage.getPixelXSize(),
                                                                     viewableImage.getPixelYSize());
            // The flip centre is the middle of the box bounding all selected ROIs, passed through
            // transformPoint: a box from x 10 with width 20 centres at x 20.
            final Point2D.Double flipCentre =
               viewableImage.transformPoint(new Point2D.Double(boundingBox.getX() + boundingBox.getWidth() / 2.0,
                                                               boundingBox.getY() + boundingBox.getHeight() / 2.0));

            final List<ROI> oldROIs = new LinkedList<ROI>();

            for (ROI roi : currentROIs)
            {
               // add old ROIs as a copy
               oldROIs.add(roi.clone());
               // Each flipped ROI becomes editable unless it is already in outline-edit state.
               if (roi.getState() != ROIState.EDIT_OUTLINE)
                  roi.setState(ROIState.EDITABLE);
            }

            // flip the ROIs
            for (ROI roi : currentROIs)
               if (direction == 0) // horizontal flip
                  roi.flipHorizontal(flipCentre);
               else
                  roi.flipVertical(flipCentre);
            // update ROI Toolkit
            this.roiToolkit.addUndoableAction(ROIEditAction.FLIP,
                                              oldROIs,
                                              currentROIs);

            if (currentROIs.size() == 1)
               this.showStatus("ROI flipped");
            else
               this.showStatus("ROIs flipped");

            // disable any drags
            this.dragHandle = null;
            this.dragROI = null;

            this.refreshAll();
            this.updateDisplay();
         }
         else
            this.showStatus("no ROIs to flip");
      }
      else
         this.showStatus("invalid action");
   } // flipRois(int)

   MorphologicalOperationWorker morphWorker = null;

   void morphologicalOp(MorphologicalOperator.Op op)
   {
      final ViewableImage viewableImage = this.getViewableImage();
      if (viewableImage != null && this.roiToolkit != null
          && this.roiToolkit.isVisible())
      {
         // Only one morphological worker may run at a time; a second request while it works just
         // beeps.
         if (this.morphWorker != null && !morphWorker.isDone())
         {
            Beep.boop();
            showStatus("busy");
         }
         else
         {
            final List<ROI> currentROIs = viewableImage.getAllSelectedROIs();
            if (currentROIs.size() > 0)
            {
               // work out the applied dilation distance
               double dilation;
               // The distance is the preferred fraction times the mean pixel size: a fraction of
               // 0.5 with pixel sizes 0.8 and 1.2 gives 0.5, and erosion negates it to -0.5.
               dilation = ROIPreferencesDialog.getPreferredErodeDilateFraction() * (viewableImage.getPixelXSize() + viewableImage.getPixelYSize()) / 2.0f;
               if (op == MorphologicalOperator.Op.ERODE)
                  dilation *= -1.0;

               try
               {
                  busyCursors();
                  // The worker runs in the background, so the busy cursor covers only its start.
                  morphWorker = new MorphologicalOperationWorker(this, currentROIs, dilation);
                  morphWorker.execute();
               }
               finally
               {
                  readyCursors();
               }
            }
            else
            {
               Beep.boop();
               this.showStatus("no ROIs to " + op.toString());
            }

         }
      }
      else
         this.showStatus("invalid action");
   } // morphologicalOp(MorphologicalOperator.Op)

   LogicalOperationWorker logicalWorker = null;

   void logicalOp(LogicalOperator op)
   {
      final ViewableImage viewableImage = this.getViewableImage();
      if (viewableImage != null && this.roiToolkit != null
          && this.roiToolkit.isVisible())
      {
         if (logicalWorker != null && !logicalWorker.isDone())
         {
            Beep.boop();
            showStatus("busy");
         }
         else
         {
            final List<ROI> currentROIs = viewableImage.getAllSelectedROIs();
            // A logical operation combines ROIs, so at least two must be selected.
            if (currentROIs.size() > 1)
               try
               {
                  busyCursors();
                  logicalWorker = new LogicalOperationWorker(this, currentROIs, op);
                  logicalWorker.execute();
               }
               finally
               {
                  readyCursors();
               }
            else
            {
               Beep.boop();
               this.showStatus("select more than one ROI to " + op.toString());
            }

         }
      }
      else
         this.showStatus("invalid action");
   } // logicalOp(LogicalOperator)

   /**
    * Puts every selected ROI whose outline can be edited into outline-edit state. A beep is given
    * only when a single selected ROI cannot be edited; in a mixed selection other ROIs are passed
    * over.
    */
   void editOutlines()
   {
      ViewableImage vi = getViewableImage();

      if (vi != null && roiToolkit != null && roiToolkit.isVisible())
      {
         if (!roiToolkit.isEditMode())
         {
            this.showError("you can only edit ROI outlines when in Edit mode");
            this.roiToolkit.setStatus("change to edit mode to perform this action");
            return;
         }

         if (this.isRoiEditing())
         {
            this.showError("another task is currently working with ROIs. You cannot edit ROIs");
            this.showStatus("ROI creation disabled");
            return;
         }

         List<ROI> currentROIs = vi.getAllSelectedROIs();
         for (ROI roi : currentROIs)
         {
            if (roi instanceof EditableOutlineROI)
            {
               roi.setState(ROIState.EDIT_OUTLINE);
               roiToolkit.updateMenuState(vi, Jim.getRois());
               try
               {
                  busyCursors();
                  this.updateDisplay();
                  this.showStatus("click and drag handles; shift-click to delete; Ctrl-click to insert");
               }
               finally
               {
                  readyCursors();
               }
            }
            else if (currentROIs.size() == 1)
            {
               Beep.boop();
               this.showStatus("cannot edit the outline of " + roi.getDescription() + " ROIs");
            }
         }
      }
      else
         this.showStatus("invalid action");
   }   // editOutlines()

   void editAction(String cmd)
   {
      final ViewableImage viewableImage = this.getViewableImage();
      if (viewableImage != null
          && this.roiToolkit != null
          && this.roiToolkit.isVisible())
      {
         if (!this.roiToolkit.isEditMode())
         {
            this.showError("you can only modify ROIs when in Edit mode");
            this.roiToolkit.setStatus("change to edit mode to perform this action");
            return;
         }

         if (this.isRoiEditing())
         {
            this.showError("another task is currently working with ROIs. You cannot edit ROIs");
            this.showStatus("ROI change disabled");
            return;
         }

         List<ROI> currentROIs = viewableImage.getAllSelectedROIs();
         int nRois = currentROIs.size();
         if (nRois > 0)
         {
            // The command strings are Erase, Smooth Outline, WaistedJoin, MakeHollow and
            // SelectAcrossSlices; any other string does nothing.
            if (cmd.equals("Erase"))
            {
               // Erasing works on one irregular ROI at a time, which becomes the ROI being created
               // under the ERASE interaction.
               if (nRois == 1) // we can only erase one ROI at a time
               {
                  ROI roi = currentROIs.get(0);
                  if (roi instanceof IrregularROI)
                  {
                     interactionType = InteractionType.ERASE;
                     setRoiBeingCreated(roi);  // set up for erase
                     this.showStatus("click, hold and draw to erase; double-click to finish; Esc to cancel");
                  }
                  else
                  {
                     Beep.boop();
                     this.showStatus("can only use eraser with Irregular ROIs");
                  }
               }
               else
               {
                  Beep.boop();
                  this.showStatus("can only erase with one Irregular ROI selected");
               }
               refreshAll();
            }
            else if (cmd.equals("Smooth Outline"))
            {
               // Counts the irregular ROIs; with none there is nothing to smooth.
               int nIrregs = 0;
               for (ROI roi : currentROIs)
                  if (roi instanceof IrregularROI)
                     nIrregs++;

               if (nIrregs == 0)
               {
                  Beep.boop();
                  this.showStatus("invalid action");
                  return;
               }

               // Any interaction in progress is cancelled before outlines are smoothed.
               cancelInteraction();

               showStatus("smoothing in progress ... wait");

               // When the image has no slice spacing set, a spacing of 1 is used.
               float sliceSpacing = 1.0F;
               try
               {
                  sliceSpacing = viewableImage.getPixelZSize();
               }
               catch (ParameterNotSetException e)
               {
                  // no action: use the default slice spacing
               }
               for (ROI roi : currentROIs)
               {
                  if (roi instanceof IrregularROI)
                  {
                     IrregularROI irrROI = (IrregularROI) roi;
                     // Each irregular ROI is made convex in turn with the pixel and slice spacing;
                     // non-irregular ROIs in the selection are left alone.
                     irrROI.makeConvex(this, viewableImage.getPixelXSize(), viewableImage.getPixelYSize(),
                                       sliceSpacing);
                  }
               }
               refreshAll();
            }
            else if (nRois > 1 && (cmd.equals("WaistedJoin") || cmd.equals("MakeHollow")))
            {
               // clone the ROIs
               List<ROI> originals = new LinkedList<ROI>();
               // Clones form the undo record handed to exchangeROIs with the results, as one
               // undoable JOIN or MAKE_HOLLOW action.
               for (ROI roi : currentROIs)
                  originals.add(roi.clone());

               try
               {
                  if (cmd.equals("WaistedJoin"))
                  {
                     List<ROI> finals = viewableImage.joinROIs(originals);
                     exchangeROIs(originals, finals, ROIEditAction.JOIN);
                  }
                  else if (cmd.equals("MakeHollow"))
                  {
                     List<ROI> finals = viewableImage.makeHollowROI(originals);
                     exchangeROIs(originals, finals, ROIEditAction.MAKE_HOLLOW);
                  }
               }
               catch (ROIException e)
               {
                  this.showError(e.getMessage());
               }

               this.updateDisplay();
               refreshAll();
            }
            else if (cmd.equals("SelectAcrossSlices") && nRois > 0)
            {
               selectOverlapping(currentROIs);
            }
         }
         else
         {
            Beep.boop();
            this.showStatus("no ROIs selected");
         }
      }
      else
      {
         Beep.boop();
         this.showStatus("invalid action");
      }
   } // editAction()


   /**
    * Starts a worker that selects ROIs in adjacent slices overlapping the given ones. An empty
    * list only reports the requirement, which needs the toolkit to exist.
    */
   void selectOverlapping(List<ROI> undoROIs)
   {
      if (undoROIs.size() > 0)
      {
         new OverlappingROISelectorWorker(this, undoROIs).execute();
         this.showStatus("selecting overlapping ROIs in adjacent slices ...");
      }
      else
      {
         Beep.boop();
         this.showStatus("select one or more ROIs before selecting overlapping ROIs in adjacent slices");
         this.roiToolkit.setStatus("select one or more ROIs before selecting overlapping ROIs in adjacent slices");
      }
   } // selectOverlapping()


   /**
    * Selects ROIs in the selected slice using the fill character and edit mode; the slice is
    * redrawn only when the selection changes.
    */
   void fillSlice(int fillChar)
   {
      final ViewableImage viewableImage = this.getViewableImage();
      if (viewableImage != null && this.roiToolkit != null
          && this.roiToolkit.isVisible())
      {
         // only if there is a slice selected
         if (viewableImage.hasSelectedSlice())
         {
            // The slice is redrawn only when the selection changes; the toolkit state is
            // refreshed either way.
            if (viewableImage.selectROIsInSlice(fillChar, this.roiToolkit.isEditMode()))
               refreshSlice(true);
            refreshAll();
         }
         else
            this.showStatus("select a slice first");
      }
      else
         this.showStatus("invalid action");
   } // fillSlice()


   /**
    * Applies a mask to all slices that have ROIs.
    *
    * @param maskAction     the masking action.
    * @param threshold      threshold value for masking.
    * @param thresholdCombn how to combine the threshold and ROI.
    * @throws ROIException if there is no image displayed.
    */
   void maskAllSlices(final MaskAction maskAction,
                      final double threshold,
                      final CombineMode thresholdCombn)
      throws ROIException
   {
      final ViewableImage viewableImage = this.getViewableImage();
      if (viewableImage != null)
      {
         final int nTotalSlices = viewableImage.getTotalNSlices();
         // Each slice with at least one ROI is masked with all its ROIs; the slice number is read
         // from the first ROI.
         for (int i = 0; i < nTotalSlices; i++)
         {
            final List<ROI> slicesROIs = viewableImage.getROIsInSlice(i);
            if (slicesROIs.size() > 0) // there are ROIs for this slice
               this.maskImage(slicesROIs.get(0).getSlice(),
                              slicesROIs,
                              maskAction,
                              threshold,
                              thresholdCombn);
         }
      }
      else
         throw new ROIException("there is no image currently displayed");
   } // maskAllSlices()


   /**
    * Applies a mask to an image slice.
    *
    * @param sliceNumber    zero-based slice number of the slice to which to apply the mask.
    * @param rois           List of ROIs.
    * @param maskAction     the masking action.
    * @param threshold      threshold value for masking.
    * @param thresholdCombn how to combine the threshold and ROI.
    * @throws ROIException if there is no image or there are no ROIs.
    */
   @Override
   public void maskImage(final int sliceNumber,
                         final List<ROI> rois,
                         final MaskAction maskAction,
                         final double threshold,
                         final CombineMode thresholdCombn)
      throws ROIException
   {
      final ViewableImage viewableImage = this.getViewableImage();
      if (viewableImage != null)
      {
         if (rois != null && rois.size() > 0)
            try
            {
               // initialize if this is the first masking:
               if (this.maskedSlices == null || this.maskedOriginals == null)
               {
                  // The undo lists are created on the first mask and grow with each one until
                  // undoMask or an unload clears them; masking the same slice twice records it
                  // twice.
                  this.maskedSlices = new LinkedList<Integer>();
                  this.maskedOriginals = new LinkedList<Object>();
               }

               busyCursors();
               try
               {
                  // record the masked slice and its original data:
                  this.maskedSlices.add(Integer.valueOf(sliceNumber));
                  // The slice number and its pixel data go into matching positions of the two
                  // lists, so undoMask can put each slice's data back.
                  this.maskedOriginals.add(viewableImage.slices[sliceNumber].getPixelData());

                  final int nCols = viewableImage.getNCols();
                  final int nRows = viewableImage.getNRows();

                  // ROI.getStats is given a mask action and mask mode, and its return value is not
                  // used. The start index skips earlier whole slices: for 256 by 256 pixels and
                  // slice 3 it is 196608.
                  ROI.getStats(rois,
                               viewableImage.getPix(),
                               viewableImage.getPresentationPixelDataType(),
                               nCols,
                               nRows,
                               nCols * nRows * sliceNumber,
                               viewableImage.getPixelXSize(),
                               viewableImage.getPixelYSize(),
                               thresholdCombn,
                               maskAction,
                               MaskMode.HALF,
                               threshold,
                               this.complexMode);

                  // The slice is redrawn and the histogram recomputed because the pixel values
                  // have changed.
                  viewableImage.refreshSlice(sliceNumber, true, true);
                  viewableImage.computeHistogram();

                  // enable removal of the mask:
                  this.roiToolkit.undoButton.setEnabled(true);

                  if (this.mprFrame != null)
                  {
                     this.mprFrame.updateVolumeInterpolators();
                     this.refreshMprView();
                  }
               }
               catch (InvalidImageException e)
               {
                  throw new ROIException(e.getMessage(), e);
               }
            }
            finally
            {
               refreshAll();
               readyCursors();
            }

         else
            throw new ROIException("there are no ROIs in this slice");
      }
      else
         throw new ROIException("there is no image currently displayed");
   } // maskImage()


   /**
    * Undoes the mask operations.
    */
   void undoMask()
   {
      // Restores each recorded slice from its saved data in the order the masks were applied, then
      // clears the record and disables the undo button in finally, so that happens even after an
      // error.
      final ViewableImage viewableImage = this.getViewableImage();
      if (viewableImage != null)
      {
         try
         {
            busyCursors();

            if (this.maskedSlices != null)
            {
               // undo the mask on all the slices
               for (int i = 0; i < this.maskedSlices.size(); i++)
               {
                  final int sliceNumber = this.maskedSlices.get(i).intValue();
                  // reset the original image data
                  viewableImage.slices[sliceNumber].setPixelData(this.maskedOriginals.get(i));
                  viewableImage.slices[sliceNumber].invalidate();
                  viewableImage.refreshSlice(sliceNumber, true, false);
                  viewableImage.computeHistogram();
                  // Each restored slice is shown in turn, so the last one recorded ends up
                  // displayed.
                  applySliceIndex(sliceNumber);
               }
            }

            if (this.imageStatsDialog != null && this.imageStatsDialog.isVisible())
               this.imageStatsDialog.refreshStats();
         }
         catch (InvalidImageException e)
         {
            this.showStatus(e.getMessage());
            this.showError(e.getMessage());
         }
         finally
         {
            refreshAll();
            if (this.profilesDialog != null && this.profilesDialog.isVisible())
               viewableImage.updateProfileData(this.profilesDialog);
            if (this.mprFrame != null)
            {
               this.mprFrame.updateVolumeInterpolators();
               refreshMprView();
            }
            readyCursors();

            this.maskedSlices = null;
            this.maskedOriginals = null;

            // turn off capability to remove mask
            this.roiToolkit.undoButton.setEnabled(false);
         }
      }
      else
         Beep.boop();

   } // undoMask()


   @Override
   void applyPointSelection(Point pt, boolean isAltDown)
   {
      // Point clicks are ignored while an ROI is being created or the user is picking or painting.
      if (!this.isBusyWithRois())
      {
         final ViewableImage viewableImage = getViewableImage();
         if (viewableImage != null)
         {
            if (this.profilesDialog != null && this.profilesDialog.isVisible())
            {
               List<ROI> profileROIs = viewableImage.getProfileROIs();
               // A profile drag starts when Alt is held or no profile ROI exists yet.
               if (isAltDown || profileROIs == null || profileROIs.size() == 0)
                  viewableImage.startProfileDrag((int) pt.getX(), (int) pt.getY(),
                                               this.scrollableDisplay.getLayoutPanel(),
                                               this.profilesDialog);
            }

            // roaming makes sense only if no ROIs selected
            final List<ROI> roiList = viewableImage.getAllSelectedROIs();
            // Roaming graphs follow the cursor only while no ROI is selected.
            if (roiList == null || roiList.size() == 0)
               refreshRoamingGraphs();

            if (this.orthogonalViewsDialog != null)
            {
               List<ROI> histogramROIs = viewableImage.getProfileROIs();
               if (isAltDown || histogramROIs == null || histogramROIs.size() == 0)
                  viewableImage.updateCursorPosition(pt, this.scrollableDisplay.getLayoutPanel(), this.orthogonalViewsDialog);
            }
         }
      }
   } // applyPointSelection(Point, boolean)


   boolean hasSelectedRoiSlices()
   {
      final ViewableImage viewableImage = this.getViewableImage();
      return (viewableImage != null) && (viewableImage.hasSelectedROIs());
   } // hasSelectedRoiSlices()


   @Override
   public boolean hasCurrentROIs() throws ROIException
   {
      final ViewableImage viewableImage = this.getViewableImage();
      if (viewableImage == null)
         throw new ROIException("no image is loaded");
      else
         return viewableImage.getROICount() > 0;
   }


   @Override
   public List<ROI> getROIs() throws ROIException
   {
      final ViewableImage viewableImage = this.getViewableImage();
      if (viewableImage == null)
         throw new ROIException("no image is loaded");
      else
         return viewableImage.getROIs();
   }


   @Override
   public List<ROI> getROIs(int slice)
   {
      final ViewableImage viewableImage = this.getViewableImage();
      // An out-of-range slice or no image gives an empty list instead of an exception, unlike
      // getDeletedROIs(int).
      if (viewableImage != null && slice >= 0 && slice < viewableImage.getTotalNSlices())
         return viewableImage.slices[slice].getActiveROIs();
      else
         return new LinkedList<ROI>();
   }


   @Override
   public List<ROI> getDeletedROIs() throws ROIException
   {
      final ViewableImage viewableImage = this.getViewableImage();
      if (viewableImage == null)
         throw new ROIException("no image is loaded");
      else
         return viewableImage.getAllSliceROIs();
   }


   @Override
   public List<ROI> getDeletedROIs(int slice) throws ROIException
   {
      final ViewableImage viewableImage = this.getViewableImage();
      if (viewableImage == null)
         throw new ROIException("no image is loaded");
      else if (slice >= 0 && slice < viewableImage.getTotalNSlices())
         return viewableImage.slices[slice].getDeletedROIs();
      else
         throw new ROIException("invalid slice number: " + slice);
   }


   @Override
   public List<ROI> getSelectedROIs()
   {
      final ViewableImage viewableImage = this.getViewableImage();
      if (viewableImage == null)
         return new LinkedList<ROI>();
      else
         return viewableImage.getAllSelectedROIs();
   }


   /**
    * Null with no image; otherwise the image's ROIs encoded as bytes, with I/O errors passed on.
    */
   @Override
   public byte[] getROIOutput() throws IOException
   {
      final ViewableImage viewableImage = this.getViewableImage();
      if (viewableImage == null)
         return null;
      else
         return viewableImage.encodeROIs();
   }


   /**
    * This and the next two settings are false while the toolkit does not exist.
    */
   boolean isShowingAnnotations()
   {
      return roiToolkit != null && this.roiToolkit.isShowAnnotationOnImage();
   }


   boolean isShowingDeleted()
   {
      return roiToolkit != null && this.roiToolkit.isShowDeletedROIs();
   }


   /**
    * Is pixel snapping of new ROIs selected in the ROI toolkit?
    */
   boolean isPixelSnapEnabled()
   {
      return roiToolkit != null && this.roiToolkit.isPixelSnap();
   }


   /**
    * Are new ROIs linked to the other displays: are the displays linked and the ROIs locked?
    */
   boolean isRoiLinkEnabled()
   {
      // Both conditions are needed: linked displays and the ROI lock turned on.
      return LinkState$LinkStateButton$Main.getSharedState().isLinked() && ROILockButton.isLocked();
   }


   /**
    * Refreshes every ROI-dependent display; the toolkit's menu state and ROI count are updated
    * only when both an image and a toolkit exist.
    */
   void refreshAll()
   {
      this.refreshStats();
      this.refreshProfile();
      this.refreshHistogram();
      this.refreshStatsDisplay();
      this.refreshRoamingGraphs();

      final ViewableImage viewableImage = this.getViewableImage();
      if (viewableImage != null && roiToolkit != null)
      {
         roiToolkit.updateMenuState(viewableImage, Jim.getRois());
         roiToolkit.setStatus(Integer.toString(viewableImage.getROICount()) + " ROIs total");
      }
   } // refreshAll()


   /**
    * Refreshes the image statistics and the orthogonal views, where they are shown.
    */
   void refreshStatsDisplay()
   {
      if (this.imageStatsDialog != null && this.imageStatsDialog.isVisible())
         this.imageStatsDialog.refreshStats();
      if (this.orthogonalViewsDialog != null)
         this.refreshOrthogonalViews();
   } // refreshStatsDisplay()


   /**
    * Shows a crosshair cursor over the image while an ROI is being created, or the default cursor.
    *
    * @param flag true for the crosshair cursor.
    */
   void setCrosshairCursorFlag(final boolean flag)
   {
      this.scrollableDisplay.getLayoutPanel().setCursor(Cursor.getPredefinedCursor(flag ? Cursor.CROSSHAIR_CURSOR
                                                                                         : Cursor.DEFAULT_CURSOR));
   } // setCrosshairCursorFlag(boolean)


   /**
    * Shifts the displayed slices by a number of slices, and refreshes the display and controls.
    *
    * @param n the number of slices to shift by; negative to go back.
    */
   void shiftSlices(final int n)
   {
      final ViewableImage viewableImage = this.getViewableImage();
      // shiftSlice returns whether the window moved; nothing is refreshed when it did not.
      if (viewableImage != null && viewableImage.shiftSlice(n))
      {
         this.updateDisplay();
         this.refreshSliceSelection();
         this.controlPanel.updateButtonStates();
         this.refreshAll();
      }
   } // shiftSlices(int)


   /**
    * Gives all slices the magnification and scroll position of the selected slice.
    */
   void linkZoomAndScroll()
   {
      final ViewableImage viewableImage = this.getViewableImage();
      if (viewableImage != null && viewableImage.hasSelectedSlice())
      {
         // Zoom first, then the window position, both taken from the selected slice.
         viewableImage.syncZoom();
         viewableImage.syncWindow();
         this.updateDisplay();
         this.refreshPosition();
      }
   } // linkZoomAndScroll()


   /**
    * Shows the history of the selected ROI in the ROI toolkit's history dialog, or blanks it when
    * not exactly one ROI is selected.
    */
   void updateHistory()
   {
      final ViewableImage viewableImage = this.getViewableImage();
      if (this.roiToolkit != null)
      {
         // The history is shown only for exactly one selected ROI; zero or several blank it.
         final List<ROI> selectedROIs = (viewableImage == null) ? new LinkedList<ROI>() : viewableImage.getAllSelectedROIs();
         this.roiToolkit.showROIHistory(selectedROIs.size() == 1 ? selectedROIs.get(0) : (ROI) null);
      }
   } // updateHistory()


   /**
    * Shows the slice of the first of the given ROIs.
    *
    * @param rois the ROIs to jump to.
    */
   void jumpToROIs(final List<ROI> rois)
   {
      // Jumps through applySlice, so linked displays follow.
      if (rois != null && rois.size() > 0)
         this.applySlice(Integer.valueOf(rois.get(0).getSlice()));
      else
      {
         Beep.boop();
         this.showStatus("no ROIs to jump to");
      }
   } // jumpToROIs(List<ROI>)


   /**
    * Follows a change between the edit and view modes of the ROI toolkit: any interaction is
    * cancelled, the ROIs are deselected and the display is refreshed.
    */
   void toggleEditMode()
   {
      // Any interaction is cancelled and the ROIs deselected before the mode is reported, so
      // nothing stays half-created across the switch.
      final ViewableImage viewableImage = this.getViewableImage();
      if (viewableImage != null && this.roiToolkit != null)
      {
         this.cancelInteraction();
         viewableImage.selectAll(false, this.roiToolkit.isEditMode());
         this.updateDisplay();
         this.refreshAll();
         this.showStatus(this.roiToolkit.isEditMode() ? "edit mode" : "view mode");
      }
   } // toggleEditMode()


   /**
    * Ends an erase: the frame leaves the erase interaction, keeping the ROI as erased so far.
    */
   void endErase()
   {
      // Ends the erase by clearing the interaction type and the ROI being edited, then refreshes.
      this.interactionType = null;
      this.setRoiBeingCreated((ROI) null);
      this.refreshAll();
      this.showStatus("erase finished");
   } // endErase()


   void refreshStats()
   {
      // Runs only with a visible toolkit. Statistics come from the selected ROIs or, with none
      // selected, from all visible ones.
      if (this.roiToolkit != null && this.roiToolkit.isVisible())
      {
         ROIStats stats = null;

         final ViewableImage viewableImage = getViewableImage();
         if (viewableImage != null)
         {
            List<ROI> roiList = viewableImage.getAllSelectedROIs();
            if (roiList.size() == 0) // none selected
               roiList = viewableImage.getAllVisibleROIs();

            if (roiList.size() > 0)
            {
               final PixelDataType dataType = viewableImage.getPresentationPixelDataType();
               final float pixelXSize = viewableImage.getPixelXSize();
               final float pixelYSize = viewableImage.getPixelYSize();

               // sliceNumber stays set only if every ROI lies on the same slice: ROIs on slices 2,
               // 2 and 5 give null.
               Integer sliceNumber = roiList.get(0).getSlice();
               for (ROI roi : roiList)
                  if (sliceNumber != null && sliceNumber.intValue() != roi.getSlice())
                     sliceNumber = null;

               // now calculate the cumulative stats
               if (this.roiToolkit.isStatisticsShown())
                  {
                     final int nCols = viewableImage.getNCols();
                     final int nRows = viewableImage.getNRows();

                     final List<ROIStats> roiStats = new LinkedList<ROIStats>();
                     for (ROI roi : roiList)
                     {
                        // Each ROI's pixels start at its own slice's offset; null statistics are
                        // left out of the cumulative result.
                        final int startPixIndex = nCols * nRows * roi.getSlice();
                        final ROIStats thisStats = roi.getStats(viewableImage.getPix(),
                                                                dataType,
                                                                nCols,
                                                                nRows,
                                                                startPixIndex,
                                                                pixelXSize,
                                                                pixelYSize,
                                                                this.complexMode);
                        if (thisStats != null)
                           roiStats.add(thisStats);
                     }
                     stats = ROIStats.getCumulativeStats(roiStats, dataType);
                  }
               // stats is null when statistics are disabled; the toolkit still shows the ROI list.
               this.roiToolkit.updateStats(roiList,
                                           stats,
                                           sliceNumber,
                                           viewableImage.getDisplayRange(),
                                           pixelXSize,
                                           pixelYSize,
                                           dataType,
                                           this.complexMode);
               return;
            }
         } // we've found no ROIs

         // With no image or no ROIs the toolkit's statistics are cleared.
         this.roiToolkit.clearStats();
      } // if we have an ROI toolkit
   } // refreshStats()


   void refreshProfile()
   {
      // Updates the line profile only when the profile dialog is visible and exactly one selected
      // ROI is linear; every other case clears it.
      if (this.roiToolkit != null && this.roiToolkit.lineProfileDialog != null
          && this.roiToolkit.lineProfileDialog.isVisible())
      {
         final ViewableImage viewableImage = this.getViewableImage();
         if (viewableImage != null)
         {
            final List<ROI> roiList = viewableImage.getAllSelectedROIs();
            if (roiList.size() == 1)
            {
               ROI roi = roiList.get(0);
               final int nCols = viewableImage.getNCols();
               final int nRows = viewableImage.getNRows();
               final int startPixIndex = nCols * nRows * roi.getSlice();

               if (roi instanceof LinearROI)
               {
                  {
                     final PixelDataType dataType = viewableImage.getPresentationPixelDataType();
                     final Point2D[] profile = ((LinearROI) roi).getIntensityProfile(
                        viewableImage.getPix(), dataType,
                        nCols, nRows,
                        startPixIndex,
                        viewableImage.getPixelXSize(),
                        viewableImage.getPixelYSize(), this.complexMode);

                     this.roiToolkit.updateLineProfile(profile,
                                                       viewableImage.getDisplayRange(),
                                                       dataType,
                                                       this.complexMode);
                  }
                  return;
               }
            }
         }

         this.roiToolkit.clearLineProfile();
      }
   }


   void refreshHistogram()
   {
      if (this.roiToolkit != null && this.roiToolkit.isVisible())
      {
         final ViewableImage viewableImage = this.getViewableImage();
         if (viewableImage != null)
         {
            // Histogram of the one selected ROI, or of the only visible ROI when none is selected;
            // otherwise cleared with null.
            List<ROI> roiList = viewableImage.getAllSelectedROIs();
            if (roiList.size() == 0) // none selected
               roiList = viewableImage.getAllVisibleROIs();

            if (roiList.size() == 1)
            {
               ROI roi = roiList.get(0);
               this.roiToolkit.showHistogram(roi);
               return;
            }
         } // we've found no ROIs

         this.roiToolkit.showHistogram((ROI) null);
      } // if we have an ROI toolkit
   } // refreshHistogram()


   /**
    * Each visible roaming tool recomputes its response; hidden or unopened tools are skipped.
    */
   void refreshRoamingGraphs()
   {
      if (this.fitterFrame != null && this.fitterFrame.isVisible())
         this.fitterFrame.fitSelectedROIs(true);
      if (this.dynamicFrame != null && this.dynamicFrame.isVisible())
         this.dynamicFrame.updateRoamingResponse(true);
      if (this.cestFrame != null && this.cestFrame.isVisible())
         this.cestFrame.updateRoamingResponse(true);
      if (this.perfusionFrame != null && this.perfusionFrame.isVisible())
         this.perfusionFrame.updateRoamingResponse(true);
      if (this.dceFrame != null && this.dceFrame.isVisible())
         this.dceFrame.updateRoamingResponse(true);
      if (this.timeSeriesFrame != null && this.timeSeriesFrame.isVisible())
         this.timeSeriesFrame.updateRoamingResponse(true);
      if (this.cardiacFrame != null && this.cardiacFrame.isVisible())
         this.cardiacFrame.updateRoamingResponse(true);
   } // refreshRoamingGraphs()


   /**
    * Loads a file of ROIs.
    *
    * @param roiFile the file to load
    */
   void loadRois(final File roiFile)
   {
      // set off the worker thread to load the ROIs
      ROILoaderWorker roiLoader;
      try
      {
         // Loading runs in a background worker; a bad file argument is reported at once.
         roiLoader = new ROILoaderWorker(this, roiFile);
         roiLoader.execute();
      }
      catch (InvalidArgumentException e)
      {
         this.showError("problem loading ROIs: " + e.getMessage());
         this.roiToolkit.setStatus("problem loading ROIs");
      }
   }


   /**
    * Writes out a file of ROIs.
    *
    * @param roiFile        the file to write.
    * @param overwriteAll   true to write one file for each ROI colour, without asking before overwriting.
    * @param askForOverwite true to overwrite without asking the user.
    * @return the file that we write, or null if something went wrong or the user cancelled.
    */
   File saveRois(final File roiFile, boolean overwriteAll, boolean askForOverwite)
   {
      // check the file
      try
      {
         // getCanonicalPath is called only as a test: it throws for a name the system cannot
         // resolve, and its result is discarded.
         roiFile.getCanonicalPath();
      }
      catch (IOException e)
      {
         this.showError("invalid file name \"" + roiFile.getAbsolutePath() + "\": " + e.getMessage());
         this.roiToolkit.setStatus("save of ROIs failed");
         return null;
      }

      // With one file per colour, askForOverwite is forced true, which skips the existing-file
      // query below.
      if (overwriteAll)
         askForOverwite = true;

      boolean append = false;
      // check to see if we are overwriting a file
      if (!askForOverwite && roiFile.exists())
      {
         // In GCP mode the user may only overwrite or cancel; otherwise append is also offered.
         // showOptionDialog returns the chosen option's index, so 0 is Overwrite, 1 Append, and -1
         // for a closed dialog falls to the default and returns null.
         if (Platform.isGCPMode())
         {
            final Object[] options = {"Overwrite", "Cancel"};
            switch (JOptionPane.showOptionDialog(this.roiToolkit,
                                                 "Warning: ROI file " + roiFile.getName() + " already exists",
                                                 "Select an option",
                                                 JOptionPane.OK_CANCEL_OPTION,
                                                 JOptionPane.QUESTION_MESSAGE,
                                                 null,
                                                 options,
                                                 options[0]))
            {
               case JOptionPane.OK_OPTION:
                  break;
               default:
                  return null;
            }
         }
         else
         {
            final Object[] options = {"Overwrite", "Append", "Cancel"};
            switch (JOptionPane.showOptionDialog(this.roiToolkit,
                                                 "Warning: ROI file " + roiFile.getName() + " already exists",
                                                 "Select an option",
                                                 JOptionPane.YES_NO_OPTION,
                                                 JOptionPane.QUESTION_MESSAGE,
                                                 null,
                                                 options,
                                                 options[0]))
            {
               case 0:
                  break;
               case 1:
                  append = true;
                  break;
               default:
                  return null;
            }
         }
      }

      try
      {
         busyCursors();

         final ViewableImage viewableImage = this.getViewableImage();
         // Saves the active ROIs plus those getDeletedROIs would report.
         final List<ROI> rois = viewableImage.getROIs();
         rois.addAll(viewableImage.getAllSliceROIs());

         // add in the radial dividers
         if (this.cardiacFrame != null && this.cardiacFrame.isVisible())
         {
            int nTotalSlices = viewableImage.getTotalNSlices();
            boolean contiguousContrasts = this.cardiacFrame.getContiguousContrasts();
            try
            {
               int nDividers = this.cardiacFrame.getNSliceLocations();
               // For 12 slices and 3 dividers each divider covers 4 slices: with contiguous
               // contrasts divider 1 covers slices 4 to 7, otherwise slices 1, 4, 7 and 10.
               int nContrastsPerDivision = nTotalSlices / nDividers;
               for (int divIdx = 0; divIdx < nDividers; divIdx++)
               {
                  final RadialDivider divider = this.cardiacFrame.getRadialDividerForSlice(divIdx);
                  // only add a divider if it is visible on all its slices
                  boolean allVisible = true;
                  for (int i = 0; i < nContrastsPerDivision; i++)
                  {
                     int idx;
                     if (contiguousContrasts)
                        idx = divIdx * nContrastsPerDivision + i;
                     else
                        idx = i * nDividers + divIdx;

                     // A divider is saved only if visible on every slice it covers.
                     if (!divider.isVisible(i, viewableImage.getROIsInSlice(idx)))
                        allVisible = false;
                  }
                  if (allVisible)
                     rois.add(divider);
               }
            }
            catch (InvalidArgumentException e)
            {
               this.showError(e.getMessage());
               this.showStatus(e.getMessage());
               return null;
            }
         }

         // One file per colour value from 0 to 8, each holding only ROIs of that colour, with a
         // suffix such as _C3 in its name; colours without ROIs produce no file.
         if (overwriteAll) // create one file for each colour (add a suffix)
            for (byte colourMatch = 0; colourMatch < 9; colourMatch++)
            {
               final List<ROI> coloredRois = new LinkedList<ROI>();
               for (ROI roi : rois)
                  if (roi.getUserColour() == colourMatch)
                     coloredRois.add(roi);

               if (coloredRois.size() > 0)
               {
                  final String coloredFileName = FileUtils.addSuffix(roiFile.toString(), "_C" + Byte.toString(colourMatch));
                  final File coloredROIFile = new File(coloredFileName);
                  // Each stream is handed to its own background writer, which does the writing
                  // after this method returns.
                  final PrintStream roiOutputStream = new PrintStream(new FileOutputStream(coloredROIFile, append), true);
                  if (!append)
                     try
                     {
                        // Failure to set POSIX permissions is ignored, for example on file systems
                        // without them; permissions are set only on new, not appended, files.
                        Files.setPosixFilePermissions(coloredROIFile.toPath(), Platform.DEFAULT_FILE_PERMISSIONS);
                     }
                     catch (final Exception e)
                     {
                     }

                  new ROIWriterWorker(coloredRois,
                                      roiOutputStream,
                                      viewableImage.getSuggestedFileName(), overwriteAll, this).execute();
               }
            }
         else // write to a single ROI file
         {
            final PrintStream roiOutputStream = new PrintStream(new FileOutputStream(roiFile.toString(), append), true);
            if (!append)
               try
               {
                  Files.setPosixFilePermissions(roiFile.toPath(), Platform.DEFAULT_FILE_PERMISSIONS);
               }
               catch (final Exception e)
               {
               }

            final ROIWriterWorker roiWriter = new ROIWriterWorker(rois,
                                                                  roiOutputStream,
                                                                  viewableImage.getSuggestedFileName(), overwriteAll, this);

            // The changed flag is reset only when saving everything into one file, before the
            // write starts.
            if (!overwriteAll)
            {
               // reset the changed ROI flag
               viewableImage.setROIsChanged(false);
            }

            roiWriter.execute();
         }
         this.showStatus("save of ROIs in progress ...");
      }
      catch (IOException e)
      {
         this.showError("save of ROIs failed: " + e.getMessage());
         this.roiToolkit.setStatus("save of ROIs failed");
         return null;
      }
      finally
      {
         readyCursors();
      }

      // A returned file means the save has started, not that it has finished.
      return roiFile;
   } // saveRois(File, boolean, boolean)


   /**
    * Null unless an image is loaded and the cardiac frame is visible.
    */
   RadialDivider getRadialDivider(final int sliceIdx)
   {
      ViewableImage viewableImage = this.getViewableImage();
      if (viewableImage != null && this.cardiacFrame != null && this.cardiacFrame.isVisible())
         return this.cardiacFrame.getDividerForSlice(sliceIdx, viewableImage.getTotalNSlices());
      else
         return null;
   }


   /**
    * Queries before overwriting an existing file and offers to append; closing the dialog cancels.
    * The stream is then handed to a background statistics printer.
    */
   void writeStats(final File statsFile,
                   final StatsType statsType,
                   final boolean showRoiHeaders)
   {
      boolean append = false;
      // check to see if we are overwriting a file
      if (statsFile.exists())
      {
         final Object[] options = {"Overwrite", "Append", "Cancel"};
         switch (JOptionPane.showOptionDialog(this.roiToolkit,
                                              "Warning: Stats file " + statsFile.getName() + " already exists",
                                              "Select an option",
                                              JOptionPane.YES_NO_OPTION,
                                              JOptionPane.QUESTION_MESSAGE,
                                              null,
                                              options,
                                              options[0]))
         {
            case 0:
               append = false;
               break;
            case 1:
               append = true;
               break;
            default:
               return;
         }
      }

      try
      {
         busyCursors();

         PrintStream statsOutputStream = null;
         try
         {
            statsOutputStream = new PrintStream(new FileOutputStream(statsFile.getAbsolutePath(), append), true);
            if (!append)
               try
               {
                  Files.setPosixFilePermissions(statsFile.toPath(), Platform.DEFAULT_FILE_PERMISSIONS);
               }
               catch (final Exception e)
               {
               }
         }
         catch (IOException e)
         {
            this.showError("write of ROI stats failed: " + e.getMessage());
            this.roiToolkit.setStatus("write of ROI stats failed");
            this.showStatus("write of ROI stats failed");
            return;
         }

         // Defaults used without a toolkit. With one, the toolkit's choices replace them: total,
         // signal-to-noise and mode columns follow the extended statistics setting, and the axis
         // and bin-fraction columns also need ROI headers.
         boolean statsMean = true;
         boolean statsSD = true;
         boolean statsTotal = true;
         boolean statsSN = true;
         boolean statsMin = true;
         boolean statsMax = true;
         boolean statsArea = true;
         boolean statsPerimeter = true;
         boolean statsModeCount = false;
         boolean statsModeValue = true;
         boolean statsMajorAxis = false;
         boolean statsMinorAxis = false;
         boolean statsModBinFraction = false;
         if (this.roiToolkit != null)
         {
            statsMean = this.roiToolkit.detailsPanel.isWriteMean();
            statsSD = this.roiToolkit.detailsPanel.isWriteStddev();
            statsTotal = this.roiToolkit.isShowExtendedStats();
            statsSN = this.roiToolkit.isShowExtendedStats();
            statsMin = this.roiToolkit.detailsPanel.isWriteMin();
            statsMax = this.roiToolkit.detailsPanel.isWriteMax();
            statsArea = this.roiToolkit.detailsPanel.isWriteArea();
            statsPerimeter = this.roiToolkit.detailsPanel.isWritePerimeter();
            statsModeCount = this.roiToolkit.isShowExtendedStats();
            statsModeValue = this.roiToolkit.isShowExtendedStats();

            statsMajorAxis = showRoiHeaders && this.roiToolkit.isShowExtendedStats();
            statsMinorAxis = showRoiHeaders && this.roiToolkit.isShowExtendedStats();
            statsModBinFraction = showRoiHeaders && this.roiToolkit.isShowExtendedStats();
         }

         ROIStatsPrinterWorker statsPrinter = new ROIStatsPrinterWorker(this,
                                                                        this.getViewableImage(),
                                                                        statsOutputStream,
                                                                        statsType, statsMean,
                                                                        statsSD, statsTotal, statsSN,
                                                                        statsMin, statsMax, statsArea,
                                                                        statsPerimeter,
                                                                        statsModeCount, statsModeValue, statsMajorAxis, statsMinorAxis,
                                                                        statsModBinFraction, statsFile.getName());
         this.showStatus("write of ROI statistics in progress ...");
         statsPrinter.execute();
      }
      finally
      {
         readyCursors();
      }
   } // writeStats(File, StatsType, boolean)


   /**
    * Same overwrite, append or cancel query and stream setup as writeStats, here for ROI
    * intensities.
    */
   void writeIntensities(final File intensityFile)
   {
      boolean append = false;
      // check to see if we are overwriting a file
      if (intensityFile.exists())
      {
         final Object[] options = {"Overwrite", "Append", "Cancel"};
         switch (JOptionPane.showOptionDialog(this.roiToolkit,
                                              "Warning: Intensities file " + intensityFile.getName() + " already exists",
                                              "Select an option",
                                              JOptionPane.YES_NO_OPTION,
                                              JOptionPane.QUESTION_MESSAGE,
                                              null,
                                              options,
                                              options[0]))
         {
            case 0:
               append = false;
               break;
            case 1:
               append = true;
               break;
            default:
               return;
         }
      }

      try
      {
         busyCursors();

         PrintStream intensitiesOutputStream = null;
         try
         {
            intensitiesOutputStream = new PrintStream(new FileOutputStream(intensityFile.getAbsolutePath(), append), true);
            if (!append)
               try
               {
                  Files.setPosixFilePermissions(intensityFile.toPath(), Platform.DEFAULT_FILE_PERMISSIONS);
               }
               catch (final Exception e)
               {
               }
         }
         catch (IOException e)
         {
            this.showError("write of ROI intensities failed: " + e.getMessage());
            this.roiToolkit.setStatus("write of ROI intensities failed");
            this.showStatus("write of ROI intensities failed");
            return;
         }

         // Defaults used without a toolkit; with one, the header flag is read from the details
         // panel's standard-deviation setting and the offsets from the extended statistics
         // setting.
         boolean showHeader = true;
         boolean showROIOffsets = true;
         if (this.roiToolkit != null)
         {
            showHeader = this.roiToolkit.detailsPanel.isWriteStddev();
            showROIOffsets = this.roiToolkit.isShowExtendedStats();
         }

         ROIIntensitiesPrinterWorker intensitiesPrinter = new ROIIntensitiesPrinterWorker(this,
                                                                                          this.getViewableImage(),
                                                                                          intensitiesOutputStream,
                                                                                          showHeader, showROIOffsets, intensityFile.getName());
         this.showStatus("write of ROI intensities in progress ...");
         intensitiesPrinter.execute();
      }
      finally
      {
         readyCursors();
      }
   } // writeIntensities(File)


   /**
    * Same overwrite, append or cancel query and stream setup as writeStats, here for ROI
    * coordinates.
    */
   void writeCoordinates(final File coordinatesFile)
   {
      boolean append = false;
      // check to see if we are overwriting a file
      if (coordinatesFile.exists())
      {
         final Object[] options = {"Overwrite", "Append", "Cancel"};
         switch (JOptionPane.showOptionDialog(this.roiToolkit,
                                              "Warning: Coordinates file " + coordinatesFile.getName() + " already exists",
                                              "Select an option",
                                              JOptionPane.YES_NO_OPTION,
                                              JOptionPane.QUESTION_MESSAGE,
                                              null,
                                              options,
                                              options[0]))
         {
            case 0:
               append = false;
               break;
            case 1:
               append = true;
               break;
            default:
               return;
         }
      }

      try
      {
         busyCursors();

         PrintStream coordinatesOutputStream = null;
         try
         {
            coordinatesOutputStream = new PrintStream(new FileOutputStream(coordinatesFile.getAbsolutePath(), append), true);
            if (!append)
               try
               {
                  Files.setPosixFilePermissions(coordinatesFile.toPath(), Platform.DEFAULT_FILE_PERMISSIONS);
               }
               catch (final Exception e)
               {
               }
         }
         catch (IOException e)
         {
            this.showError("write of ROI coordinates failed: " + e.getMessage());
            this.roiToolkit.setStatus("write of ROI coordinates failed");
            this.showStatus("write of ROI coordinates failed");
            return;
         }

         ROICoordinatesPrinterWorker coordinatesPrinter = new ROICoordinatesPrinterWorker(this,
                                                                                          this.getViewableImage(),
                                                                                          coordinatesOutputStream,
                                                                                          coordinatesFile.getName());
         this.showStatus("write of ROI coordinatesin progress ...");
         coordinatesPrinter.execute();
      }
      finally
      {
         readyCursors();
      }
   } // writeCoordinates(File)


   /**
    * Run the ROI totaliser.
    */
   void runTotaliser()
   {
      // Runs the totaliser in a background worker; both branches set the toolkit's status, so the
      // toolkit must exist.
      final ViewableImage viewableImage = this.getViewableImage();
      if (viewableImage != null)
      {
         try
         {
            ROITotaliserWorker totaliser = new ROITotaliserWorker(this);
            this.showStatus("totaliser in progress ...");
            this.roiToolkit.setStatus("totaliser in progress ...");
            totaliser.execute();
         }
         catch (InvalidArgumentException e)
         {
            this.showError(e.getMessage());
            this.showStatus(e.getMessage());
            this.roiToolkit.setStatus(e.getMessage());
         }
      }
      else
      {
         this.showError("no ROIs to totalise");
         this.showStatus("no ROIs to totalise");
         this.roiToolkit.setStatus("no image is loaded");
      }
   } // runTotaliser()


   /**
    * Determines whether this display has ROIs that have been changed.
    *
    * @return true if there are ROIs that have been changed.
    */
   boolean hasUnsavedRois()
   {
      // Both selected ROIs and a change flag are needed, so changed ROIs with none selected return
      // false.
      final ViewableImage viewableImage = this.getViewableImage();
      return viewableImage != null
             && viewableImage.hasSelectedROIs()
             && viewableImage.hasChangedROIs();
   } // hasUnsavedRois()


   /**
    * Determines whether this display has unsaved edits to the image.
    *
    * @return true if edits have been made to the image data.
    */
   boolean hasUnsavedEdits()
   {
      final ViewableImage viewableImage = this.getViewableImage();
      return viewableImage != null
             && viewableImage.isDirty();
   } // hasUnsavedEdits()


   /**
    * Determines whether this display is busy creating an ROI,
    * picking image intensity, or painting image pixels.
    *
    * @return true if there is an ROI being created, or we are picking image intensity or painting,
    * false otherwise.
    */
   boolean isBusyWithRois()
   {
      // True in any creation, picking or painting mode; cancelInteraction clears all of these.
      return (this.roiBeingCreated != null ||
              this.roiClassBeingCreated != null ||
              this.pickingIntensity ||
              this.painting);
   } // isBusyWithRois()


   /**
    * Get the class of the ROI to be created, either from roiBeingCreated,
    * if it is not null, or roiClassBeingCreated.
    *
    * @return the Class of the ROI that we will create.
    */
   private Class currentRoiClass()
   {
      if (this.roiBeingCreated != null)
         return this.roiBeingCreated.getClass();
      else
         return this.roiClassBeingCreated;

   } // currentRoiClass()


   /**
    * Sets the ROI which is being created, or null if there is no ROI being
    * created, and sets the cursors appropriately.
    *
    * @param roi the ROI.
    */
   private void setRoiBeingCreated(ROI roi)
   {
      // The class is cleared first, so after this only roiBeingCreated describes the creation.
      this.roiClassBeingCreated = null;
      this.roiBeingCreated = roi;
      // A null ROI ends creation: normal cursors, no crosshair and the toolkit back out of its
      // busy state.
      if (roi == null)
         readyCursors();
      else
         setCustomCursor();
      this.controlPanel.updateButtonStates();
      final boolean isCreating = (roi != null);
      this.setCrosshairCursorFlag(isCreating);
      if (this.roiToolkit != null)
         this.roiToolkit.setBusyState(isCreating,
                                 this.getViewableImage(),
                                 Jim.getRois(),
                                 this.maskedSlices != null);
   } // setRoiBeingCreated(ROI)


   /**
    * Sets up for interactive creation of an ROI of a particular class.
    *
    * @param cls the class of the ROI being created.
    */
   void createRoiInteractive(final Class<? extends ROI> cls)
   {
      // Starting from a class, not an instance: roiBeingCreated is cleared and the class is kept
      // until the first click creates the ROI.
      this.roiBeingCreated = null;
      this.roiClassBeingCreated = cls;

      try
      {
         // Each ROI class provides getCreateInteractionType, found by reflection and invoked with
         // no arguments; the class object is passed as the target, which is ignored for a static
         // method. A missing or failing method becomes an InternalError.
         final Method getCreateMethod = cls.getDeclaredMethod("getCreateInteractionType", (Class[]) null);
         this.interactionType = (InteractionType)
            getCreateMethod.invoke(cls, (Object[]) null);
      }
      catch (final NoSuchMethodException e)
      {
         throw new InternalError("couldn't invoke getCreateInteractionType on " +
                                 cls.getSimpleName() + ": " + e.getMessage());
      }
      catch (final InvocationTargetException e)
      {
         throw new InternalError("couldn't invoke getCreateInteractionType on " +
                                 cls.getSimpleName() + ": " + e.getMessage());
      }
      catch (final IllegalAccessException e)
      {
         throw new InternalError("couldn't invoke getCreateInteractionType on " +
                                 cls.getSimpleName() + ": " + e.getMessage());
      }

      // set status message, based on the interaction type
      switch (this.interactionType)
      {
         // CLICK is accepted only for contour ROIs and markers; any other class with that type
         // raises an InternalError. The contour prompt depends on the toolkit's contour mode.
         case CLICK:
            if (cls.equals(ContourROI.class))
            {
               if (this.roiToolkit != null)
                  switch (this.roiToolkit.getContourMode())
                  {
                     case EDGE_SEEKING:
                        this.showStatus("click on an edge on the selected slice; Esc to cancel");
                        break;
                     case UNDER_MOUSE:
                     case FIXED:
                        this.showStatus("click on the selected slice at the contour start point; Esc to cancel");
                        break;
                     case MOUSE_MINUS_DELTA:
                        this.showStatus("click mouse in interior of hyperintense feature to be contoured; Esc to cancel");
                        break;
                     case MOUSE_PLUS_DELTA:
                        this.showStatus("click mouse in interior of hypointense feature to be contoured; Esc to cancel");
                        break;
                     default:
                        this.showStatus("unknown contour mode: " + this.roiToolkit.getContourMode());
                        break;
                  }
               break;
            }
            if (cls.equals(Marker.class))
            {
               this.showStatus("click on the image; Esc to cancel");
               break;
            }
            throw new InternalError("cannot handle ROI " + cls.getName() + " in createROIInteractive(ROI)");
         case CLICK_TYPE:
            this.showStatus("click on the image and type text; <Enter> to finish; Esc to cancel");
            break;
         case CLICK_DRAG:
            this.showStatus("click, hold and drag to define; Esc to cancel");
            break;
         case CLICK_OUTLINE:
            this.showStatus("click or trace points around the shape; Esc to cancel");
            break;
         case CLICK_POINTS:
            this.showStatus("click on points around the shape; Esc to cancel");
            break;
         default:
            this.showStatus("I can't help you: I don't know what your're trying to do");
            break;
      }

      this.setCustomCursor();

      this.controlPanel.updateButtonStates();
      this.setCrosshairCursorFlag(true);
      // The toolkit must exist here, since it is put into its busy state.
      this.roiToolkit.setBusyState(true,
                              this.getViewableImage(),
                              Jim.getRois(),
                              this.maskedSlices != null);
   } // createRoiInteractive(Class)


   /**
    * Sets the interactive mode to pick image intensity from the image.
    */
   void pickIntensity()
   {
      // Needs an image and the toolkit; the pick cursor is set on both windows and all ROIs are
      // deselected.
      this.setCursor(Platform.pickCursor);
      this.roiToolkit.setCursor(Platform.pickCursor);
      this.pickingIntensity = true;
      this.setCrosshairCursorFlag(true);
      this.getViewableImage().selectAll(false,
                                             this.roiToolkit.isEditMode());     // deselect all ROIs
      this.roiToolkit.setBusyState(true,
                              this.getViewableImage(),
                              Jim.getRois(),
                              this.maskedSlices != null);
      this.showStatus("click to pick intensity from image");
      this.roiToolkit.setStatus("click to pick intensity from image");
   } // pickIntensity()


   /**
    * Sets the interactive mode to paint on the image.
    */
   void startPaint()
   {
      this.setCursor(Platform.getPaintCursor(this.roiToolkit.getPenSize()));
      this.roiToolkit.setCursor(Platform.getPaintCursor(this.roiToolkit.getPenSize()));
      this.painting = true;
      // A fresh set records painted pixels, so cancelInteraction can put them back.
      this.paintedPixels = new TreeSet<Pixel>();
      this.setCrosshairCursorFlag(true);
      this.getViewableImage().selectAll(false,
                                             this.roiToolkit.isEditMode());     // deselect all ROIs
      this.roiToolkit.setBusyState(true,
                              this.getViewableImage(),
                              Jim.getRois(),
                              this.maskedSlices != null);
      this.showStatus("paint on image; double-click to finish; Esc to cancel");
      this.roiToolkit.setStatus("paint on image; double-click to finish; Esc to cancel");
   } // startPaint()


   /**
    * Cancels any interaction that is in progress.
    */
   void cancelInteraction()
   {
      final ViewableImage viewableImage = getViewableImage();
      // Does nothing unless an image is loaded and some creation, picking or painting mode is
      // active.
      if (viewableImage != null && this.isBusyWithRois())
      {
         interactiveActive = false;

         final Graphics g = this.getScrollableDisplay().getLayoutPanel().getGraphics();

         try
         {
            if (interactionType == InteractionType.CLICK)
            {
               // A running contour preview is cancelled and then waited for with get, which ends
               // in one of the caught exceptions.
               if (this.contourWorker != null && !this.contourWorker.isDone()) // cancel the contour worker
               {
                  this.contourWorker.cancel(true);
                  try
                  {
                     this.contourWorker.get();
                  }
                  catch (InterruptedException e)
                  {
                     this.showStatus("interrupted");
                  }
                  catch (CancellationException e)
                  {
                     this.showStatus("cancelled");
                  }
                  catch (ExecutionException e)
                  {
                     this.showStatus(e.getMessage());
                  }
               }
               viewableImage.clearInteraction(g);
            }
            else if (interactionType == InteractionType.CLICK_TYPE)
               viewableImage.typeText(this, g, (Point) null, false, (Character) null);
            else if (interactionType == InteractionType.CLICK_DRAG)
               viewableImage.clearInteraction(g);
            else if (interactionType == InteractionType.CLICK_OUTLINE)
               viewableImage.clearInteraction(g);
            else if (interactionType == InteractionType.CLICK_POINTS)
               viewableImage.clearInteraction(g);
            else if (interactionType == InteractionType.ERASE)
               viewableImage.eraseAlongPath(g, (Point) null, 0);
            // or we are painting
            else if (this.painting && paintedPixels != null)
            {
               try
               {
                  // get unique slices
                  final TreeSet<Integer> sliceNumbers = new TreeSet<Integer>();
                  // The painted pixels are written back with setPixels, then each affected slice
                  // is refreshed once: pixels on slices 3 and 3 refresh slice 3 only.
                  for (Pixel pixel : this.paintedPixels)
                     sliceNumbers.add(pixel.slice);

                  // undo our painted pixels
                  viewableImage.setPixels(this.paintedPixels, true);
                  // refresh slices
                  for (Integer sliceNumber : sliceNumbers)
                     viewableImage.refreshSlice(sliceNumber.intValue(), false, false);
               }
               catch (SliceOutOfRangeException e)
               {
                  // nothing that we can do
               }
            }
         }
         catch (ROIException e)
         {
         }
         catch (NoSliceSelectedException e)
         {
         }
         catch (CancelledException c)
         {
         }
         finally
         {
            // Every mode flag and cursor is reset in finally, whatever the cleanup above threw.
            if (g != null)
               g.dispose();
            this.updateDisplay();
            this.setRoiBeingCreated((ROI) null);
            roiClassBeingCreated = null;
            interactionType = null;
            this.painting = false;
            this.pickingIntensity = false;
            readyCursors();
            if (this.roiToolkit != null)
               readyCursors();
         }
         this.showStatus("action cancelled");
      }
   } // cancelInteraction()


   /**
    * Determines whether an interactive ROI creation is active in this frame.
    *
    * @return true if an interaction is active.
    */
   boolean isInteractiveActive()
   {
      return this.interactiveActive;
   } // isInteractiveActive()


   /**
    * Marks whether another task is working with the ROIs of this frame.
    *
    * @param flag true if a task is working with the ROIs,
    *             false when it has finished.
    */
   public void setRoiEditing(final boolean flag)
   {
      // With no image loaded the flag is left unchanged. Otherwise it is set under the image's
      // lock, and the toolkit is made busy, given no image or clipboard, or returned to its normal
      // state.
      final ViewableImage viewableImage = getViewableImage();
      if (viewableImage != null)
         synchronized (viewableImage)
         {
            this.roiEditing = flag;
            if (this.roiToolkit != null)
               if (flag)
                  this.roiToolkit.setBusyState(flag,
                                          null,
                                          null,
                                          this.maskedSlices != null);
               else
                  this.roiToolkit.setBusyState(flag,
                                          viewableImage,
                                          Jim.getRois(),
                                          this.maskedSlices != null);
         }
   } // setRoiEditing(boolean)


   /**
    * Is another task working with the ROIs?
    *
    * @return true if so.
    */
   boolean isRoiEditing()
   {
      return this.roiEditing;
   } // isRoiEditing()


   void beginRoiTask()
   {
      // The frame and its image both count tasks, and the editing flag is set on every begin.
      this.setRoiEditing(true);
      this.roiTaskCount.incrementAndGet();
      final ViewableImage viewableImage = this.getViewableImage();
      if (viewableImage != null)
         viewableImage.roiTaskCount.incrementAndGet();
   } // beginRoiTask()


   void endRoiTask()
   {
      // With two tasks begun the count goes 2 to 1 on the first end, still editing, then to 0 on
      // the second, which clears the editing flag.
      this.roiTaskCount.decrementAndGet();
      final ViewableImage viewableImage = this.getViewableImage();
      if (viewableImage != null)
         viewableImage.roiTaskCount.decrementAndGet();
      // The ROIs are given back to the user when the last task begun here has ended.
      if (!this.hasRoiTasks())
         this.setRoiEditing(false);
   } // endRoiTask()


   boolean hasRoiTasks()
   {
      return this.roiTaskCount.get() > 0;
   } // hasRoiTasks()

   /**
    * Shows the movie frame, offering to load the current image into it.
    */
   void showMovie()
   {
      // The movie frame is a static field of the master, created on first use by whichever display
      // asks.
      if (MasterMainDisplayFrame.movieFrame == null)
         MasterMainDisplayFrame.movieFrame = new MovieFrame(this);

      final ViewableImage viewableImage = getViewableImage();

      // The user is asked only when there is an image and the movie has no image, a different file
      // name, or this image has unsaved edits.
      if (viewableImage != null &&
          (MasterMainDisplayFrame.movieFrame.getViewableImage() == null ||
           (getCurrentFileName() != null && MasterMainDisplayFrame.movieFrame.getCurrentFileName() != null
            && !getCurrentFileName().equals(MasterMainDisplayFrame.movieFrame.getCurrentFileName()))
           || (viewableImage != null && viewableImage.isDirty()))
         )
      {
         // Yes loads this image into the movie; No shows the movie frame with what it already
         // holds; Cancel or closing the dialog leaves it hidden.
         switch (JOptionPane.showConfirmDialog(this, "Do you want to view the current image as a movie?"))
         {
            case JOptionPane.YES_OPTION:
               MasterMainDisplayFrame.movieFrame.setColourMapping(this.colourScalesMenu.getSelectedColourMapping(),
                                                                  this.colourScalesMenu.getInverted());
               try
               {
                  // The movie uses the same colour mapping and inversion as this display.
                  MasterMainDisplayFrame.movieFrame.setMovie(new ViewableMovie(viewableImage,
                                                                                (ImageLoaderWorker) null,
                                                                                this.colourScalesMenu.getSelectedColourMapping(),
                                                                                this.colourScalesMenu.getInverted(),
                                                                                MasterMainDisplayFrame.movieFrame),
                                                             getCurrentFileName(),
                                                             this.colourScalesMenu.getNativeColourMapping());
               }
               catch (final InvalidImageException e)
               {
                  this.showError("image could not be loaded: " + e.getMessage());
                  this.showStatus("image could not be loaded");
                  return;
               }
               catch (CancelledException c)
               {
                  this.showStatus("image load cancelled");
                  return;
               }
               break;

            case JOptionPane.NO_OPTION:
               break;

            default: // cancel/X: do nothing
               return;
         }
      }

      MasterMainDisplayFrame.movieFrame.setState(Frame.NORMAL);
      MasterMainDisplayFrame.movieFrame.setVisible(true);
      MasterMainDisplayFrame.movieFrame.repaint();
   } // showMovie()


   void showDiffusion()
   {
      if (diffusionFrame == null)
         diffusionFrame = new DiffusionAnalysisFrame(this);
      diffusionFrame.setState(Frame.NORMAL);
      diffusionFrame.setVisible(true);
   }


   /**
    * Show the 3-D viewer.
    */
   void show3DViewer()
   {
      // The 3-D viewer is shared by all displays and is built with the display that first opens
      // it.
      if (viewer3DFrame == null)
         viewer3DFrame = new ImageDisplayFrame3D(this);
      viewer3DFrame.setState(Frame.NORMAL);
      viewer3DFrame.setVisible(true);
   }

   void showDisclaimer()
   {
      new DisclaimerDialog(this);
   } // showDisclaimer()

   @Override
   public void setColourMapping(ColourMapping colourMapping, boolean invert)
   {
      // The MPR view gets the new contrast and mapping only when it exists.
      super.setColourMapping(colourMapping, invert);
      if (this.mprFrame != null)
      {
         this.updateMprContrast();
         this.mprFrame.setColourMapping(colourMapping, invert);
      }
   }

   /**
    * After image edits the display is redrawn, and any MPR view gets new overlay interpolators and
    * contrast.
    */
   public void onImageEdited()
   {
      this.updateDisplay();
      // update the mpr frame as well
      if (this.mprFrame != null)
      {
         mprFrame.updateOverlayInterpolators();
         updateMprContrast();
      }
   }

   public void onStatusChanged(String message)
   {
      // A status change also refreshes the ROI statistics.
      this.showStatus(message);
      this.refreshStats();
   } // onStatusChanged(String)

   /**
    * Brings the zoom controls, contrast sliders, status, particle apply button, info viewer and
    * reference dialog in line with the selected slice. The status is 1-based, so index 4 reads
    * "slice 5 selected", and is shown only when the slice lies in the window.
    */
   void refreshSliceSelection()
   {
      this.refreshPosition();

      this.resetContrastSliders();

      final ViewableImage viewableImage = this.getViewableImage();
      if (viewableImage != null)
      {
         viewableImage.repaintSelectedSlice();

         final boolean isSelectionShown = viewableImage.isSelectedInWindow();
         final Integer sliceNumber = viewableImage.getSelectedSlice();
         if (sliceNumber != null)
         {
            if (isSelectionShown)
               this.showStatus("slice " + (sliceNumber.intValue() + 1) + " selected");

            // The particle tool can only be applied while a slice is selected.
            if (particleFrame != null)
               particleFrame.applyButton.setEnabled(true);

            if (infoViewerFrame != null && infoViewerFrame.isVisible() && infoViewerFrame instanceof MainInfoViewerFrame)
               ((MainInfoViewerFrame) infoViewerFrame).showSliceInfo(sliceNumber.intValue(),
                                                                     viewableImage.getDescription(sliceNumber.intValue()));

            this.updateMprContrast();
         }
         else // no slice selected
         {
            this.showStatus("no slice selected");

            if (particleFrame != null)
               particleFrame.applyButton.setEnabled(false);

            if (infoViewerFrame != null && infoViewerFrame.isVisible() && infoViewerFrame instanceof MainInfoViewerFrame)
               ((MainInfoViewerFrame) infoViewerFrame).showSliceInfo(0,
                                                                     null);
         }

         if (this.referenceImageDialog != null && this.referenceImageDialog.isVisible())
            this.referenceImageDialog.positionWindow();
      }
   } // refreshSliceSelection()


   void refreshRoiToolkitState()
   {
      if (this.roiToolkit != null)
         this.roiToolkit.updateMenuState(this.getViewableImage(),
                                      Jim.getRois());
   }

   @Override
   public void readyCursors()
   {
      Cursor cursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
      // Cursor priority is picking, then an active interaction, then painting, then the create
      // cursor; outside these modes the default cursor is used.
      if (isBusyWithRois())
      {
         if (this.pickingIntensity)
            cursor = Platform.pickCursor;
         else if (isInteractiveActive())
            cursor = Platform.activeCursor;
         else if (this.painting)
            cursor = Platform.getPaintCursor(this.roiToolkit.getPenSize());
         else
            cursor = Platform.createCursor;
      }
      setCursor(cursor);
      if (this.roiToolkit != null)
         this.roiToolkit.setCursor(cursor);
   } // readyCursors()

   @Override
   public void busyCursors()
   {
      super.busyCursors();
      if (this.roiToolkit != null)
         this.roiToolkit.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
   } // busyCursors()

   @Override
   public void setCustomCursor()
   {
      super.setCustomCursor();
      if (this.roiToolkit != null)
         this.roiToolkit.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
   } // setCustomCursor()

   public void waitCursors()
   {
      // Same effect as busyCursors, with the superclass version called directly.
      super.busyCursors();
      if (this.roiToolkit != null)
         this.roiToolkit.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
   } // waitCursors()

   /**
    * Starts contouring from the mouse position (or the contour seed point).
    *
    * @param finalContour true if the contour should not be kept as a running preview.
    */
   final void startContouring(final boolean finalContour)
   {
      // Starts from the last mouse position; in the delta and fixed modes a stored seed point
      // replaces it.
      Point point = mousePoint;
      final ViewableImage viewableImage = getViewableImage();
      if (viewableImage != null && this.roiToolkit != null && this.roiToolkit.isVisible())
      {
         final ContourMode mode = this.roiToolkit.getContourMode();
         if ((mode == ContourMode.MOUSE_PLUS_DELTA || mode == ContourMode.MOUSE_MINUS_DELTA
              || mode == ContourMode.FIXED) && this.contourSeedPoint != null)
            point = this.contourSeedPoint;
         if (point != null)
         {
            try
            {
               final int slice = viewableImage.getSliceAt(point);
               final Point2D imagePoint = viewableImage.paneToPixelInSlice(point, Integer.valueOf(slice));
               // Pixel coordinates are truncated to whole pixels: a point at (12.7, 40.2) on slice
               // 3 seeds at (12, 40, 3).
               final Point3i seedPoint = new Point3i((int) imagePoint.getX(), (int) imagePoint.getY(), slice);
               if (this.contourWorker != null && !this.contourWorker.isDone())
               {
                  // A preview already running from the same seed is left alone; one from another
                  // seed is cancelled and waited for before the new one starts.
                  if (this.contourWorker.getSeedPoint().equals(seedPoint))
                     return;
                  this.contourWorker.cancel(true);
                  try
                  {
                     this.contourWorker.get();
                  }
                  catch (InterruptedException e)
                  {
                     this.showStatus("interrupted");
                  }
                  catch (CancellationException e)
                  {
                     this.showStatus("cancelled");
                  }
                  catch (ExecutionException e)
                  {
                     this.showStatus(e.getMessage());
                  }
               }
               // The overlay is repainted to remove the previous preview before the new worker
               // starts.
               viewableImage.repaintOverlay(this.scrollableDisplay.getLayoutPanel().getGraphics());
               boolean continuous = this.roiToolkit.isPreviewContours();
               if (finalContour)
                  continuous = false;
               try
               {
                  final ContourWorker worker = new ContourWorker(seedPoint, viewableImage, this.complexMode,
                                                                 this.roiToolkit.getContourMode(),
                                                                 this.roiToolkit.getContourLevel(),
                                                                 this.roiToolkit.getIntensityRelation(),
                                                                 this.roiToolkit.isPropagate3D(),
                                                                 this.roiToolkit.getPlusMinusSlices(),
                                                                 this.roiToolkit.getROIColour(),
                                                                 this.roiToolkit.isPixelSnap(),
                                                                 ROIPreferencesDialog.getPreferredSnapCentre(),
                                                                 this, continuous);
                  // Only a continuous preview is kept for later cancelling; a final contour ends
                  // the interaction straight away while its worker runs on.
                  if (continuous)
                     this.contourWorker = worker;
                  worker.execute();
                  if (!continuous)
                     cancelInteraction();
                  this.showStatus("contouring started ...");
                  return;
               }
               catch (InvalidImageException e)
               {
                  Beep.boop();
                  this.showStatus(e.getMessage());
                  this.showError(e.getMessage());
                  return;
               }
            }
            catch (SliceOutOfRangeException | NoSliceSelectedException e)
            {
               // With the mouse outside any slice, the preview is cleared and the user asked to
               // move inside.
               viewableImage.repaintOverlay(this.scrollableDisplay.getLayoutPanel().getGraphics());
               this.showStatus("move mouse inside an image slice");
               return;
            }
         }
         // Reached only when there is no point to start from.
         Beep.boop();
         this.showStatus("move mouse inside selected slice");
      }
      else
      {
         Beep.boop();
         this.showStatus("invalid action");
      }
   } // startContouring(boolean)

   /**
    * Zooms here, then copies the zoom to the master and the other frames under the same linking
    * rule as applySlice.
    */
   void applyZoom(float zoom, boolean redraw)
   {
      applyZoomLocal(zoom, redraw);
      final LinkState linkState = LinkState$LinkStateButton$Main.getSharedState();
      if (linkState == LinkState.LINKED_BIDIRECTIONAL || (linkState == LinkState.LINKED && this == Jim.mainFrame))
      {
         if (!(this instanceof MasterMainDisplayFrame))
            Jim.mainFrame.applyZoomLocal(zoom, redraw);

         synchronized (Jim.mainFrame.frames) // avoid concurrent changes of frames
         {
            for (MainDisplayFrame frame : Jim.mainFrame.frames)
            {
               if (frame != this)
                  frame.applyZoomLocal(zoom, redraw);
            }
         }
      }
   } // applyZoom(float, boolean)

   /**
    * Sets the zoom; when a redraw is asked for, the display updates under a busy cursor.
    */
   final void applyZoomLocal(float zoom, boolean redraw)
   {
      super.setZoom(zoom, redraw);
      if (redraw)
      {
         try
         {
            busyCursors();
            updateDisplay();
         }
         finally
         {
            readyCursors();
         }
      }
   } // applyZoomLocal(float, boolean)

   /**
    * Pans horizontally here, then copies the pan under the same linking rule as applySlice.
    */
   void applyPanX(float value)
   {
      applyPanXLocal(value);
      final LinkState linkState = LinkState$LinkStateButton$Main.getSharedState();
      if (linkState == LinkState.LINKED_BIDIRECTIONAL || (linkState == LinkState.LINKED && this == Jim.mainFrame))
      {
         if (!(this instanceof MasterMainDisplayFrame))
            Jim.mainFrame.applyPanXLocal(value);

         synchronized (Jim.mainFrame.frames) // avoid concurrent changes of frames
         {
            for (MainDisplayFrame frame : Jim.mainFrame.frames)
            {
               if (frame != this)
                  frame.applyPanXLocal(value);
            }
         }
      }
   } // applyPanX(float)

   /**
    * Pans by calling the superclass setHorizontalZoom.
    */
   final void applyPanXLocal(float value)
   {
      super.setHorizontalZoom(value);
   } // applyPanXLocal(float)

   /**
    * Pans vertically here, then copies the pan under the same linking rule as applySlice.
    */
   void applyPanY(float value)
   {
      applyPanYLocal(value);
      final LinkState linkState = LinkState$LinkStateButton$Main.getSharedState();
      if (linkState == LinkState.LINKED_BIDIRECTIONAL || (linkState == LinkState.LINKED && this == Jim.mainFrame))
      {
         if (!(this instanceof MasterMainDisplayFrame))
            Jim.mainFrame.applyPanYLocal(value);

         synchronized (Jim.mainFrame.frames) // avoid concurrent changes of frames
         {
            for (MainDisplayFrame frame : Jim.mainFrame.frames)
            {
               if (frame != this)
                  frame.applyPanYLocal(value);
            }
         }
      }
   } // applyPanY(float)

   final void applyPanYLocal(float value)
   {
      super.setVerticalZoom(value);
   } // applyPanYLocal(float)

   /**
    * Resets the view here, then in the master and the other frames under the same linking rule as
    * applySlice.
    */
   void resetView()
   {
      resetViewLocal();
      final LinkState linkState = LinkState$LinkStateButton$Main.getSharedState();
      if (linkState == LinkState.LINKED_BIDIRECTIONAL || (linkState == LinkState.LINKED && this == Jim.mainFrame))
      {
         if (!(this instanceof MasterMainDisplayFrame))
            Jim.mainFrame.resetViewLocal();

         synchronized (Jim.mainFrame.frames) // avoid concurrent changes of frames
         {
            for (MainDisplayFrame frame : Jim.mainFrame.frames)
            {
               if (frame != this)
                  frame.resetViewLocal();
            }
         }
      }
   } // resetView()

   final void resetViewLocal()
   {
      final ViewableImage viewableImage = getViewableImage();
      if (viewableImage != null)
      {
         try
         {
            busyCursors();
            // The reset view is zoom 1 with the display range at origin 0, 0.
            viewableImage.setZoom(1.0f, true);
            viewableImage.setDisplayRange(0.0d, 0.0d, true);
            refreshPosition();
            updateDisplay();
         }
         finally
         {
            readyCursors();
         }
      }
   } // resetViewLocal()
} // class MainDisplayFrame
