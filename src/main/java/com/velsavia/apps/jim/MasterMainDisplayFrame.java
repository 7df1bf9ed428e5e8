package com.velsavia.apps.jim;

import com.velsavia.apps.brainatrophy.BrainAtrophyFrame;
import com.velsavia.apps.brainfu.BrainFollowUpFrame;
import com.velsavia.apps.convert.DicomSendFrame;
import com.velsavia.apps.convert.QueryRetrieveFrame;
import com.velsavia.apps.convert.StorageServerFrame;
import com.velsavia.apps.fuzzy.FuzzyConnector;
import com.velsavia.image.ColourMapping;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.util.CancelledException;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.ImageLoaderWorker;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.UIScaling;
import com.velsavia.util.WindowGeometry;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.prefs.Preferences;

import javax.swing.Box;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The top level Jim frame, from which further MainDisplayFrames can be 'spawned'.
 * <p>
 * When the display state is linked, spawned frames take over the slice, zoom and contrast
 * settings of this frame when a new image is loaded.
 */
public final class MasterMainDisplayFrame extends MainDisplayFrame
{
  private static final String mprLabel = "MPR";
  private static final String orthoLabel = "Ortho";
  private static final String statsLabel = "Stats";
  private static final String referenceLabel = "Reference";
  /**
   * Default frame size in unscaled pixels; every use passes it through UIScaling.scaleInt.
   */
  private static final int defaultWidth = 512;
  private static final int defaultHeight = 512;
  // static fields:
  private static final String windowGeometryKey = "windowGeometry";
  public final static WindowGeometry defaultGeometry;
  final static String[] launcherNames;
  final static String launcherNamesText;
  private static final String preferencesLabel = "Preferences ...";
  static final String storageServerLabel = "DICOM Storage Server ...";
  static final String sendLabel = "DICOM Send ...";

  static
  {
    try
    {
      // The geometry spec is built from the scaled size. For example, if scaleInt gave 768 for
      // 512, the spec would be "768x768".
      defaultGeometry = new WindowGeometry(Integer.toString(UIScaling.scaleInt(defaultWidth)) + "x" + Integer.toString(UIScaling.scaleInt(defaultHeight)),
                                           UIScaling.scaleInt(defaultWidth), UIScaling.scaleInt(defaultHeight));
    }
    catch (InvalidArgumentException e)
    {
      // The spec is built from two integers, so a parse failure is not expected. It becomes an
      // InternalError because the final field must be assigned or class loading must fail.
      throw new InternalError(e.getMessage());
    }

    // This list is used only for help text. The Fuzzy entry uses the class simple name so it
    // matches the name the constructor tests when launching.
    launcherNames = new String[] {"Algebra", "BrainFinder", "BrainFU", "BrainAtrophy", "Cardiac", "Converter", "StorageServer", "QueryRetrieve", "Anonymise", "CordFinder", "CordFU",
                                  "DiffusionFitter", "Dynamic", "Fitter", FuzzyConnector.class.getSimpleName(), "Masker", "SliceExtractor", "Concatenator", "Interleaver", "DimChanger",
                                  "DeMosaic", "Resample", "ROIPropagate", "MIP", "Particle", "Perfusion", "DCEMRI", "RawConverter", "PictureConverter", "Register", "TSRegister",
                                  "Unicorr", "MPR", "Ortho", "Stats", "Reference"};
    // Sorting uses case-sensitive String order, so "DCEMRI" sorts before "DeMosaic" ('C' comes
    // before 'e').
    Arrays.sort(launcherNames); // in order
    StringBuilder builder = new StringBuilder();
    // Joins the names with "; " and no trailing separator, e.g. "Algebra; Anonymise; BrainAtrophy;
    // ...".
    for (int i = 0; i < launcherNames.length; i++)
    {
      builder.append(launcherNames[i]);
      if (i != launcherNames.length - 1)
        builder.append("; ");
    }
    launcherNamesText = builder.toString();
  }

  /**
   * Only addFrame increments this, and nothing shown here decrements it, so it counts frames ever
   * added rather than frames currently open.
   */
  public static final AtomicInteger frameCount = new AtomicInteger(); // an atomic counter of the number of frames added

  // static fields for shared frames:
  static MovieFrame movieFrame = null;
  static BrainFollowUpFrame brainFUFrame = null;
  static BrainAtrophyFrame brainAtrophyFrame = null;

  private static WindowGeometry windowGeometry; // the prevailing window geometry for all new Jim windows

  // initialize fields that depend on preferences:
  static
  {
    // Start from the default so the field is set even before the preferences are read.
    windowGeometry = defaultGeometry; // default
    // A missing key returns the default's own string, which parses back to the default size.
    String geometryString = Preferences.userRoot().node("/com/velsavia/apps/jim").get(windowGeometryKey, defaultGeometry.toString());
    try
    {
      windowGeometry = new WindowGeometry(geometryString, UIScaling.scaleInt(defaultWidth), UIScaling.scaleInt(defaultHeight));
    }
    catch (InvalidArgumentException e)
    {
      // A malformed stored geometry falls back to the default instead of failing class loading.
      windowGeometry = defaultGeometry;
    }
  }

  // private fields:
  private final JMenuItem storageServerItem = new JMenuItem(storageServerLabel);

  private final JMenuItem sendItem = new JMenuItem(sendLabel);

  private StorageServerFrame storageServerFrame = null;

  private DicomSendFrame sendFrame = null;

  /**
   * Set only at the end of setVisible(false), once the quit has hidden this frame.
   */
  boolean closing = false; // are we closing down all frames?

  /**
   * A list of MainDisplayFrame objects that are 'spawned' from this one.
   */
  public final List<MainDisplayFrame> frames = new LinkedList<MainDisplayFrame>();

  /**
   * Get the window geometry.
   */
  public static WindowGeometry getWindowGeometry()
  {
    return windowGeometry;
  }

  /**
   * Set the MainDisplayFrame window geometry and store it in the preferences.
   *
   * @param windowGeometry the desired window geometry.
   */
  public static void setWindowGeometry(WindowGeometry windowGeometry)
  {
    MasterMainDisplayFrame.windowGeometry = windowGeometry;
    // Stored under the same key that is read at class load, so later sessions start with this
    // geometry.
    Preferences.userRoot().node("/com/velsavia/apps/jim").put(windowGeometryKey, MasterMainDisplayFrame.windowGeometry.toString());
  }

  /**
   * Master Constructor.
   *
   * @param windowGeometry     the window geometry.
   * @param showInfoViewer     whether the info frame is to be shown at startup.
   * @param infoWindowGeometry the window geometry for window.
   * @param imageNames         the names of any overlay image(s) to load.
   * @param colourMappingNames the names of the colour mappings of any overlay image(s) to load.
   * @param enableControls     whether the control panel is enabled or not.
   * @param launchers          a list of the launcher names.
   */
  MasterMainDisplayFrame(WindowGeometry windowGeometry,
                         boolean showInfoViewer,
                         WindowGeometry infoWindowGeometry,
                         List<String> imageNames,
                         List<String> colourMappingNames,
                         boolean enableControls,
                         List<String> launchers)
  {
    // A null geometry means use the prevailing geometry held in the static field.
    super(windowGeometry == null ? MasterMainDisplayFrame.windowGeometry : windowGeometry, infoWindowGeometry);

    sliceIndex = 1;

    // add specific menu items to those already defined in parent class:

    // set up the menu items:
    ImageDisplayFrame$MenuActionListener menuActionListener = new ImageDisplayFrame$MenuActionListener(this);
    // Hiding this frame is handled as quitting Jim (see setVisible), so the item is labelled Exit.
    closeMenuItem.setText("Exit");
    closeMenuItem.setToolTipText("Exit Jim");
    MasterMainDisplayFrame$MasterMenuActionListener masterMenuActionListener = new MasterMainDisplayFrame$MasterMenuActionListener(this);
    // File menu:
    storageServerItem.addActionListener(masterMenuActionListener);
    sendItem.addActionListener(masterMenuActionListener);
    // spawn menu item:
    JMenuItem spawnMenuItem = new JMenuItem("Spawn", spawnIcon);
    spawnMenuItem.addActionListener(menuActionListener);

    // add the master menu items to the file menu:
    Component[] fileMenuComponents = fileMenu.getMenuComponents();
    // i is one past the current component's index in the live menu, including items already
    // inserted. The loop walks a snapshot array, so inserted items are never visited.
    int i = 0;
    for (Component component : fileMenuComponents)
    {
      i++;
      // Storage server and send go directly after the DICOM query item. i is advanced past each
      // insertion so later positions stay correct.
      if (component.equals(dicomQueryMenuItem))
      {
        fileMenu.add(storageServerItem, i);
        i++;
        fileMenu.add(sendItem, i);
        i++;
      }

      if (component.equals(closeMenuItem))
      {
        // Spawn takes close's slot, pushing close to i, and the separator at i lands between them.
        // For example, if close is at 5, the result is spawn 5, separator 6, close 7.
        fileMenu.insert(spawnMenuItem, i - 1);
        fileMenu.insertSeparator(i);
      }
    }

    // initiate interpolation option:
    interpolatedMenuItem.setSelected(isInterpolationEnabled());

    // set up master colour options menu:
    JMenuItem displayCharacteristicMenuItem = new JMenuItem("Display Characteristics ...");
    colourScalesMenu.add(displayCharacteristicMenuItem);
    displayCharacteristicMenuItem.addActionListener(new MasterMainDisplayFrame$DisplayCharacteristicActionListener(this));

    // set up master tools menu:
    toolkitsMenu.addSeparator();

    JMenuItem preferencesItem = new JMenuItem(preferencesLabel);
    preferencesItem.addActionListener(new MasterMainDisplayFrame$MasterToolsMenuActionListener(this));
    toolkitsMenu.add(preferencesItem);

    // set up help menu, at the right of the menu bar:
    JMenu helpMenu = new JMenu("Help");
    helpMenu.setMnemonic(KeyEvent.VK_H);
    JMenuItem aboutItem = new JMenuItem("About");
    aboutItem.addActionListener(menuActionListener);
    helpMenu.add(aboutItem);
    JMenuItem disclaimerItem = new JMenuItem("Disclaimer");
    disclaimerItem.addActionListener(menuActionListener);
    helpMenu.add(disclaimerItem);
    helpMenu.addSeparator();
    JMenuItem errorConsoleItem = new JMenuItem("Error Console");
    errorConsoleItem.addActionListener(menuActionListener);
    helpMenu.add(errorConsoleItem);
    // The glue takes the spare width, pushing Help to the right end of the menu bar.
    menuBar.add(Box.createHorizontalGlue());
    menuBar.add(helpMenu);

    this.controlPanel.setMinimised(enableControls);

    // Pack first so the frame has its size before the geometry positions it.
    this.pack();

    // set geometry for image frame
    if (windowGeometry != null)
      windowGeometry.setLocation(this);

    if (showInfoViewer)
    {
      // The info viewer is opened the same way as a user click, on the event thread as a click is:
      // its text is set there, so showing it on the thread that makes this frame could deadlock.
      SwingUtilities.invokeLater(this.infoButton::doClick);
      if (infoWindowGeometry != null)
        infoWindowGeometry.setLocation(this.infoViewerFrame);
    }

    FrameUtils.makeFullyVisible(this);

    // load any overlay images:
    if (imageNames != null && imageNames.size() > 0)
    {
      // The overlay dialog is shown before the loop, which then loads into imageOverlayDialog.
      this.showImageOverlay();
      // y is both the overlay slot and the index of its colour mapping name. Missing names leave
      // that overlay's mapping unchanged; extra names are ignored.
      for (int y = 0; y < imageNames.size(); y++)
        try
        {
          ReadableImage overlay = ImageUtils.getReadableImage(imageNames.get(y));
          this.imageOverlayDialog.loadOverlay(overlay, y, null);
          if (colourMappingNames != null && colourMappingNames.size() > y)
          {
            String colourMappingName = colourMappingNames.get(y);
            ColourMapping colourMapping = null;
            try
            {
              // An unknown mapping name is ignored, leaving colourMapping null so no mapping is
              // applied.
              colourMapping = ColourMapping.getKnownInstance(colourMappingName);
            }
            catch (InvalidArgumentException e)
            {
            }
            if (colourMapping != null)
              this.imageOverlayDialog.setColourMapping(colourMapping, y);
          }
        }
        catch (InvalidImageException e)
        {
          // A failed or cancelled load is reported, and the loop goes on with the next overlay.
          this.imageOverlayDialog.showError("could not load overlay: " + e.getMessage());
        }
        catch (CancelledException e)
        {
          this.imageOverlayDialog.showStatus("image load cancelled");
        }
    }

    // launch any requested dialogs:
    for (String launchername : launchers)
    {
      // launchers must not be null. Names match case-insensitively. An unmatched name trips the
      // assert only when assertions are enabled; otherwise it is ignored.
      if (launchername.equalsIgnoreCase("Anonymise"))
        this.showImageAnonymiser();
      else if (launchername.equalsIgnoreCase("Algebra"))
        this.showAlgebra();
      else if (launchername.equalsIgnoreCase("BrainFinder"))
        this.showBrainFinder();
      else if (launchername.equalsIgnoreCase("BrainFU"))
        this.showBrainFollowUp();
      else if (launchername.equalsIgnoreCase("BrainAtrophy"))
        this.showBrainAtrophy();
      else if (launchername.equalsIgnoreCase("Cardiac"))
        this.showCardiac();
      else if (launchername.equalsIgnoreCase("Concatenator"))
        this.showConcatenator();
      else if (launchername.equalsIgnoreCase("Converter"))
        this.showImageConverter();
      else if (launchername.equalsIgnoreCase("CordFinder"))
        this.showCordFinder();
      else if (launchername.equalsIgnoreCase("CordFU"))
        this.showCordFollowUp();
      else if (launchername.equalsIgnoreCase("DCEMRI"))
        this.showDce();
      else if (launchername.equalsIgnoreCase("DeMosaic"))
        this.showDeMosaic();
      else if (launchername.equalsIgnoreCase("DimChanger"))
        this.showDimensionalityChanger();
      else if (launchername.equalsIgnoreCase("DiffusionFitter"))
        this.showDiffusion();
      else if (launchername.equalsIgnoreCase("Dynamic"))
        this.showDynamic();
      else if (launchername.equalsIgnoreCase("Fitter"))
        this.showFitter();
      else if (launchername.equalsIgnoreCase(FuzzyConnector.class.getSimpleName()))
        this.showFuzzy();
      else if (launchername.equalsIgnoreCase("Interleaver"))
        this.showInterleaver();
      else if (launchername.equalsIgnoreCase("Masker"))
        this.showMasker();
      else if (launchername.equalsIgnoreCase("Particle"))
        this.showParticle();
      else if (launchername.equalsIgnoreCase("Perfusion"))
        this.showPerfusion();
      else if (launchername.equalsIgnoreCase("QFat"))
        this.showQfat();
      else if (launchername.equalsIgnoreCase("QueryRetrieve"))
        this.showFormatConverter();
      else if (launchername.equalsIgnoreCase("ROIPropagate"))
        this.showRoiPropagation();
      else if (launchername.equalsIgnoreCase("RawConverter"))
        this.showRawDataConverter();
      else if (launchername.equalsIgnoreCase("PictureConverter"))
        this.showPictureConverter();
      else if (launchername.equalsIgnoreCase("Register"))
        this.showRegistration();
      else if (launchername.equalsIgnoreCase("Resample"))
        this.showResampler();
      else if (launchername.equalsIgnoreCase("SliceExtractor"))
        this.showSliceExtractor();
      else if (launchername.equalsIgnoreCase("StorageServer"))
        this.showStorageServer();
      else if (launchername.equalsIgnoreCase("TSRegister"))
        this.showTimeSeries();
      else if (launchername.equalsIgnoreCase("Unicorr"))
        this.showUniformity();
      else if (launchername.equalsIgnoreCase("MIP"))
        this.showMip();
      else if (launchername.equalsIgnoreCase("MPR"))
        this.showMpr();
      else if (launchername.equalsIgnoreCase("Ortho"))
        this.showOrthogonalViews();
      else if (launchername.equalsIgnoreCase("Stats"))
        this.showImageStats();
      else if (launchername.equalsIgnoreCase("Reference"))
        this.showReferenceImageDialog();
      else assert false : "launching " + launchername + " is not implemented";
    }
  }

  /**
   * Set enable state for menus on this MainDisplayFrame. The DICOM storage server and send
   * items are given the opposite state.
   *
   * @param enable the enable state passed to the parent class.
   */
  @Override
  public void setMenusEnabled(boolean enable)
  {
    super.setMenusEnabled(enable);
    storageServerItem.setEnabled(!enable);
    sendItem.setEnabled(!enable);
  }

  /**
   * Returns true if a 'send' is already in progress.
   */
  public final boolean isSendInProgress()
  {
    // False while the send frame has never been opened.
    return sendFrame != null && sendFrame.isSending();
  }

  /**
   * Show the display characteristics dialog.
   */
  final void showDisplayCharacteristics()
  {
    DisplayCharacteristicsDialog displayCharacteristicDialog = new DisplayCharacteristicsDialog(this);
    displayCharacteristicDialog.setVisible(true);
  }

  /**
   * Show the storage server frame.
   */
  final void showStorageServer()
  {
    // Created on first use and then reused, so later calls only show the existing frame.
    if (this.storageServerFrame == null)
      this.storageServerFrame = new StorageServerFrame();
    this.storageServerFrame.setVisible(true);
  }

  /**
   * Show the send frame.
   */
  final void showSend()
  {
    // Created once with this frame as its owner and reused afterwards.
    if (this.sendFrame == null)
      this.sendFrame = new DicomSendFrame(this);
    this.sendFrame.setVisible(true);
  }

  /**
   * Refresh colour mappings for ALL frames.
   */
  void refreshColourMappings()
  {
    // Refreshes this frame, then each spawned frame from its own menu's selection, then the shared
    // movie frame.
    setColourMapping(colourScalesMenu.getSelectedColourMapping(), colourScalesMenu.getInverted());
    synchronized (this.frames)
    {
      for (MainDisplayFrame frame : this.frames)
        frame.setColourMapping(frame.colourScalesMenu.getSelectedColourMapping(), frame.colourScalesMenu.getInverted());
    }
    if (MasterMainDisplayFrame.movieFrame != null)
      MasterMainDisplayFrame.movieFrame.applyColourMapping();
  } // refreshColourMappings()

  /**
   * Return a copy of the list of frames spawned from this one.
   */
  public List<MainDisplayFrame> getFrameList()
  {
    // The copy is taken under the list lock, so callers can iterate it without holding the lock
    // while frames are added or removed.
    List<MainDisplayFrame> allFrames = new LinkedList<MainDisplayFrame>();

    synchronized (this.frames)
    {
      allFrames.addAll(this.frames);
    }
    return allFrames;
  } // getFrameList

  /**
   * Add a new frame and increment the frame count.
   *
   * @param aFrame the frame to add.
   */
  public void addFrame(MainDisplayFrame aFrame)
  {
    // The list and the counter change together under the lock that FrameRemover also takes.
    synchronized (this.frames)
    {
      this.frames.add(aFrame);
      MasterMainDisplayFrame.frameCount.incrementAndGet();
    }
  } // addFrame

  /**
   * Removes and disposes of a frame later, on the event dispatching thread.
   */
  void removeFrameLater(MainDisplayFrame theFrame)
  {
    // Deferred to the event dispatching thread, where FrameRemover must run.
    SwingUtilities.invokeLater(new FrameRemover(this, theFrame));
  }

  /**
   * Load a read only image.
   *
   * @param image         the image to be loaded.
   * @param loaderWorker  the image loader worker, if any.
   * @return true if the image was successfully loaded.
   */
  @Override
  public boolean loadImage(ReadableImage image, ImageLoaderWorker loaderWorker)
  {
    // The linked settings are pushed to spawned frames only after a successful, non-null load.
    boolean success = super.loadImage(image, loaderWorker);
    if (image != null && success)
    {
      if (LinkState$LinkStateButton$Main.getSharedState().isLinked())
      {
        ViewableImage mainViewableImage = this.getViewableImage();
        Integer mainSlice = mainViewableImage.getSelectedSlice();
        int mainSliceScroll = this.getSliceScroll();
        synchronized (this.frames)
        {
          for (MainDisplayFrame frame : this.frames)
          {
            // Every spawned frame gets the master's slice scroll position, including frames with no image
            // yet.
            frame.setSliceScroll(mainSliceScroll);
            ViewableImage frameViewableImage = frame.getViewableImage();
            if (frameViewableImage != null)
            { // has image been loaded yet?
              // Frames with an image take the master's slice, zoom and window centre/width.
              frame.showSlice(mainSlice);
              frameViewableImage.setZoom(mainViewableImage.getZoom(), true);
              frameViewableImage.setDisplayRange(mainViewableImage.getWindowCentre(), mainViewableImage.getWindowWidth(), true);
              frame.repaint();
            } // if main image loaded
          } // for all frames
        } // synchronized(frames)
      }
      // A loaded image can now be sent, so an open send frame is re-enabled. unloadImage reverses
      // this.
      if (this.sendFrame != null)
        this.sendFrame.enableSend();
    }
    return success;
  }

  /**
   * Unload the image being viewed.
   *
   * @return true if the image was successfully unloaded.
   */
  @Override
  public boolean unloadImage()
  {
    if (super.unloadImage())
    {
      if (this.sendFrame != null)
        this.sendFrame.disableSend();
      return true;
    }
    else // image not unloaded
      return false;
  }

  /**
   * Reset all views.
   */
  public void resetAllViews()
  {
    this.resetViewLocal();
    for (MainDisplayFrame frame : this.frames)
      frame.resetViewLocal();
  } // resetAllViews()

  /**
   * Synchronize the slices being viewed on all Frames.
   *
   * @param newSliceNumber the slice number to view
   * @param repaint        if true the displays will be repainted if the slice number was changed.
   */
  public void repaintSlices(int newSliceNumber, boolean repaint)
  {
    // This frame is updated first, then every spawned frame with the same slice number.
    this.refreshSlice(newSliceNumber, repaint);
    for (MainDisplayFrame frame : this.frames)
      frame.refreshSlice(newSliceNumber, repaint);
  } // repaintSlices

  /**
   * Set the visibility of this component.
   *
   * @param visibility if false, asks the user to confirm the quit operation and hides the other Jim frames first.
   */
  @Override
  public void setVisible(boolean visibility)
  {
    if (!visibility) // if we are trying to quit Jim
    {
      // "Cancel" is the default option, so the safe choice is preselected.
      String[] options = {"Quit anyway", "Cancel"};

      if (this.isSendInProgress())
      {
        JOptionPane confirmOptionPane = new JOptionPane(new String[]{"Attention: an image is being sent to a DICOM server.",
                                                                     "Quitting will abort the send."}, JOptionPane.WARNING_MESSAGE,
                                                        JOptionPane.YES_NO_OPTION, null, options, options[1]);
        JDialog confirmDialog = confirmOptionPane.createDialog(this, "Warning!");
        confirmDialog.pack();
        confirmDialog.setVisible(true);
        Object buttonClicked = confirmOptionPane.getValue();
        // Closing the dialog without choosing returns null, which counts as Cancel. The cast holds
        // because the options are Strings.
        if (buttonClicked == null || ((String) buttonClicked).equals(options[1]))
          return;
      }

      // check if conversion being done:
      boolean conversionInProgress = false;

      // this one
      if (imageConverterDialog != null && imageConverterDialog.hasActionWorkers())
        conversionInProgress = true;
      if (rawDataConverterDialog != null && rawDataConverterDialog.hasActionWorkers())
        conversionInProgress = true;
      if (pictureConverterDialog != null && pictureConverterDialog.hasActionWorkers())
        conversionInProgress = true;

      // others:
      synchronized (frames)
      {
        for (MainDisplayFrame frame : frames)
        {
          if (frame.imageConverterDialog != null && frame.imageConverterDialog.hasActionWorkers())
            conversionInProgress = true;
          if (frame.rawDataConverterDialog != null && frame.rawDataConverterDialog.hasActionWorkers())
            conversionInProgress = true;
          if (frame.pictureConverterDialog != null && frame.pictureConverterDialog.hasActionWorkers())
            conversionInProgress = true;
        }
      }

      // for the movie frame:
      if (movieFrame != null)
      {
        if (movieFrame.imageConverterDialog != null && movieFrame.imageConverterDialog.hasActionWorkers())
          conversionInProgress = true;
        if (movieFrame.rawDataConverterDialog != null && movieFrame.rawDataConverterDialog.hasActionWorkers())
          conversionInProgress = true;
        if (movieFrame.pictureConverterDialog != null && movieFrame.pictureConverterDialog.hasActionWorkers())
          conversionInProgress = true;
      }

      // for all other movie frames:
      List<MovieFrame> movieFrames = MovieFrame.getMovieFrames();
      for (MovieFrame frame : movieFrames)
      {
        // Null entries in the movie frame list are skipped.
        if (frame != null)
        {
          if (frame.imageConverterDialog != null && frame.imageConverterDialog.hasActionWorkers())
            conversionInProgress = true;
          if (frame.rawDataConverterDialog != null && frame.rawDataConverterDialog.hasActionWorkers())
            conversionInProgress = true;
          if (frame.pictureConverterDialog != null && frame.pictureConverterDialog.hasActionWorkers())
            conversionInProgress = true;
        }
      }
      if (conversionInProgress)
      {
        JOptionPane confirmOptionPane = new JOptionPane(new String[]{"Attention: image conversion is in progress.",
                                                                     "Quitting will abort the conversion."}, JOptionPane.WARNING_MESSAGE, JOptionPane.YES_NO_OPTION, null, options, options[1]);
        JDialog confirmDialog = confirmOptionPane.createDialog(this, "Warning!");
        confirmDialog.pack();
        confirmDialog.setVisible(true);
        Object buttonClicked = confirmOptionPane.getValue();
        if (buttonClicked == null || ((String) buttonClicked).equals(options[1]))
          return;
      }

      // if we are here, we are quitting. Set all other frames invisible, but don't dispose:
      if (this.storageServerFrame != null)
      {
        // Each frame is asked to hide in turn. If one stays visible, the quit stops and this frame
        // stays shown, but frames already hidden stay hidden.
        this.storageServerFrame.setVisible(visibility);
        if (this.storageServerFrame.isVisible()) // if it's asked to stay open
          return;
      }

      QueryRetrieveFrame queryRetrieverFrame = QueryRetrieveFrame.getInstance();
      if (queryRetrieverFrame != null)
      {
        queryRetrieverFrame.setVisible(visibility);
        if (queryRetrieverFrame.isVisible()) // if it's asked to stay open
          return;
      }

      if (sendFrame != null)
      {
        sendFrame.setVisible(visibility);
        if (sendFrame.isVisible()) // if it's asked to stay open
          return;
      }

      if (MasterMainDisplayFrame.brainFUFrame != null)
      {
        MasterMainDisplayFrame.brainFUFrame.setVisible(false);
        if (MasterMainDisplayFrame.brainFUFrame.isVisible())
          return;
      }
      if (MasterMainDisplayFrame.brainAtrophyFrame != null)
      {
        MasterMainDisplayFrame.brainAtrophyFrame.setVisible(false);
        if (MasterMainDisplayFrame.brainAtrophyFrame.isVisible())
          return;
      }

      synchronized (this.frames)
      {
        for (MainDisplayFrame frame : this.frames)
        {
          frame.setVisible(visibility);
          if (frame.isVisible()) // if it's asked to stay open
            return;
        }
      }

      // if we get here, then all has gone well
    } // if we are aiming to quit

    // Showing goes straight to the parent. When hiding, closing is set only if this frame actually
    // ended up hidden.
    super.setVisible(visibility);
    if (!visibility && !this.isVisible()) // if we are aiming to quit and the application is now hidden
      closing = true;
  } // setVisible()

  /**
   * Update the statistics for all ROIs.
   */
  void updateRoiStatistics()
  {
    // Stats are refreshed for this frame's own ROI toolkit, then each spawned frame refreshes its own.
    this.refreshStats();

    synchronized (this.frames)
    {
      for (MainDisplayFrame frame : this.frames)
        frame.refreshStats();
    } // synchronized frames
  }

} // class MasterMainDisplayFrame
