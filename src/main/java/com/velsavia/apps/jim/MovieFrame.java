/*
 * Builds the movie display window on top of the image display frame. It adds playback buttons, a
 * Slices/Times contiguity choice, panels for slice count, current slice and start and end frames,
 * a speed control and a frame indicator. It also starts a MoviePlayerThread that advances the time
 * index. A movie is a flat run of slices addressed by a physical slice index and a time index, and
 * every conversion between the two branches on the Slices button. A frame whose parent is null or
 * a MainDisplayFrame becomes mainFrame; other frames join movieFrames. While linking is on, frame
 * changes, zoom, scrolling and cursor points made in mainFrame are passed to the frames in
 * movieFrames.
 */
package com.velsavia.apps.jim;

import com.velsavia.cinerecorder.FrameDataSource;
import com.velsavia.movie.ExportMovieDialog;
import com.velsavia.movie.MovieExporter;
import com.velsavia.image.ColourMapping;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.imagedisplay.NoSliceSelectedException;
import com.velsavia.multisliceimage.roi.DuplicateROIException;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.multisliceimage.roi.ROIFileChooser;
import com.velsavia.util.CancelledException;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.ImageLoaderWorker;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.SVG$Button;
import com.velsavia.util.UIScaling;
import com.velsavia.util.WindowGeometry;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.prefs.Preferences;

import javax.media.protocol.FileTypeDescriptor;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.jogamp.vecmath.Point3d;

/**
 * The main display frame for movies in Jim.
 */
public class MovieFrame extends ImageDisplayFrame implements MovieExporter
{
  /**
   * Resource paths of the playback button icons, each handed to SVG$Button together with the class
   * the path is resolved against.
   */
  private static final String startIconPath = "svg/Start.svg";
  private static final String stopIconPath = "svg/Stop.svg";
  private static final String reverseIconPath = "svg/Reverse.svg";
  private static final String yoyoIconPath = "svg/YoYo.svg";

  /**
   * Preferences key under /com/velsavia/apps/jim that holds the last saved movie window geometry as
   * a string.
   */
  private static final String windowDimensionKey = "movieWindowDimension";
  /**
   * Default window size before scaling; UIScaling.scaleInt is applied to both values wherever they
   * are used.
   */
  static final int defaultWidth = 384;
  static final int defaultHeight = 384;
  public static final WindowGeometry defaultGeometry =
          new WindowGeometry(UIScaling.scaleInt(defaultWidth), UIScaling.scaleInt(defaultHeight));
  /**
   * Starts as the default, is replaced in the static block below by the geometry saved in
   * preferences, and is changed later by setWindowGeometry.
   */
  private static WindowGeometry windowGeometry = defaultGeometry;

  static
  {
    // With no saved value, the default geometry's own string is read back. A saved string that
    // WindowGeometry rejects with InvalidArgumentException also leaves the default in place.
    String windowDimension = Preferences.userRoot().node("/com/velsavia/apps/jim").get(windowDimensionKey, defaultGeometry.toString());
    try
    {
      windowGeometry = new WindowGeometry(windowDimension, UIScaling.scaleInt(defaultWidth), UIScaling.scaleInt(defaultHeight));
    }
    catch (InvalidArgumentException e)
    {
      windowGeometry = defaultGeometry;
    }
  }

  /**
   * Assigned by every constructor call whose parent is null or a MainDisplayFrame. Linked zoom,
   * scroll, frame and cursor changes propagate only when they start in this frame.
   */
  static MovieFrame mainFrame = null;
  /**
   * Holds the frames not created as mainFrame. The constructor, getMovieFrames and setVisible each
   * synchronize on this list while changing or copying it.
   */
  final static List<MovieFrame> movieFrames = new LinkedList<>();
  /**
   * Counts frames added to movieFrames. Each such frame is numbered with the incremented count
   * plus one, so the first one is titled 2 after the main frame's 1.
   */
  public static final AtomicInteger frameCount = new AtomicInteger();

  /**
   * These labels double as the action commands that MovieFrame$MovieMenuActionListener compares
   * against, so changing one here needs the same change there.
   */
  private final static String loadMovieLabel = "Load Movie from Stack ...";
  private final static String loadRoisLabel = "Load ROIs ...";
  private final static String unloadRoisLabel = "Unload ROIs";
  private final JMenuItem loadMovieMenuItem = new JMenuItem(MovieFrame.loadMovieLabel);
  final JMenuItem exportMovieMenuItem = new JMenuItem("Export Movie ...");
  final JMenuItem loadRoisMenuItem = new JMenuItem(MovieFrame.loadRoisLabel);
  final JMenuItem unloadRoisMenuItem = new JMenuItem(MovieFrame.unloadRoisLabel);

  LoadStackDialog loadStackDialog = null;
  ExportMovieDialog exportDialog = null;

  /**
   * Set when a parentless frame is hidden through setVisible(false).
   */
  boolean primaryHidden = false; // true if the primary display has been hidden

  final SVG$Button reverseButton;
  final SVG$Button stopButton;
  final SVG$Button startButton;
  final SVG$Button yoyoButton;
  final NPhysicalSlicesControlPanel nPhysicalSlicesPanel; // the control panel for NPhysicalSlices
  final PhysicalSliceControlPanel physicalSlicePanel; // the control panel for the current slice
  final StartFrameControlPanel startFramePanel; // the start frame control panel
  final EndFrameControlPanel endFramePanel; // the the end frame control panel
  /**
   * Selected means slices are contiguous, so playback slice = time index × slice count + slice
   * index; otherwise playback slice = slice index × frame count + time index. With 3 slices and 4
   * frames, time 2 and slice 1 give 7 when slices are contiguous and 6 when times are.
   */
  final JRadioButton slicesButton = new JRadioButton("Slices");
  private final JRadioButton timesButton = new JRadioButton("Times");
  final SpeedControl speedControl;
  final MovieFrameIndicatorPanel indicatorPanel;
  /**
   * Created only after indicatorPanel and the status field exist, because its constructor calls
   * showStatus and disables the indicator. It is started as the constructor's last step.
   */
  final MovieFrame$MoviePlayerThread playerThread;

  /**
   * Kept between loads so the chooser keeps its directory. It is dropped when that directory no
   * longer exists, and also by unloadImage.
   */
  private ROIFileChooser roiFileChooser = null;


  /** The geometry for the movie windows */
  public static WindowGeometry getWindowGeometry()
  {
    return MovieFrame.windowGeometry;
  }


  public static void setWindowGeometry(WindowGeometry geometry)
  {
    // Saves the geometry string under the same key the static block reads, so the next class load
    // restores it.
    MovieFrame.windowGeometry = geometry;
    Preferences.userRoot().node("/com/velsavia/apps/jim").put(windowDimensionKey, geometry.toString());
  }


  /**
   * Creates a new MovieFrame display window.
   */
  MovieFrame(ImageDisplayFrame parentFrame)
  {
    // Passing windowGeometry rather than null means the other constructor also applies it through
    // geometry.setLocation near its end.
    this(parentFrame, MovieFrame.windowGeometry, false, null, null);
  }


  /**
   * Creates a new MovieFrame display window with the given geometry, info window state and image overlays.
   */
  MovieFrame(final ImageDisplayFrame parentFrame, final WindowGeometry geometry, final boolean showInfoWindow,
             final WindowGeometry infoWindowGeometry, final List<String> imageOverlays)
  {
    // A null geometry falls back to the saved window geometry; in that case the later setLocation
    // restore is skipped.
    super(parentFrame, geometry != null ? geometry : MovieFrame.windowGeometry);

    this.setIconImages(JMovieIcon.getIconImages());

    if (parentFrame == null || parentFrame instanceof MainDisplayFrame)
    {
      // The inherited sliceIndex serves here as the window number shown in the title; the main
      // movie frame is always number 1.
      this.sliceIndex = 1; // main movie frame
      MovieFrame.mainFrame = this;

      // for MovieFrame main display, allow spawning of windows
      this.interpolatedMenuItem.setSelected(MovieFrame.isInterpolationEnabled());
      final ImageDisplayFrame$MenuActionListener menuActionListener = new ImageDisplayFrame$MenuActionListener(this);
      final JMenuItem spawnMenuItem = new JMenuItem("Spawn", MovieFrame.spawnIcon);
      spawnMenuItem.addActionListener(menuActionListener);
      int spawnItemIndex;
      final int menuItemCount = this.fileMenu.getMenuComponentCount();
      // Searches for the Close item so that Spawn and a separator go just before it. getItem
      // returns null for separators, hence the null check. If Close is not found, the loop ends at
      // the item count and Spawn is appended at the end.
      for (spawnItemIndex = 0; spawnItemIndex < menuItemCount; spawnItemIndex++)
      {
        // find the close item
        final JMenuItem menuItem = this.fileMenu.getItem(spawnItemIndex);
        if (menuItem != null)
        {
          if (menuItem.equals(this.closeMenuItem))
          {
            break; // found it
          }
        }
      }
      this.fileMenu.insert(spawnMenuItem, spawnItemIndex);
      this.fileMenu.insertSeparator(spawnItemIndex + 1);

      // add the help menu to the main frame
      if (this.parentFrame == null)
      {
        JMenu helpMenu;
        helpMenu = new JMenu("Help");
        helpMenu.setMnemonic(KeyEvent.VK_H);
        final JMenuItem aboutMenuItem = new JMenuItem("About");
        aboutMenuItem.addActionListener(menuActionListener);
        helpMenu.add(aboutMenuItem);
        final JMenuItem disclaimerMenuItem = new JMenuItem("Disclaimer");
        disclaimerMenuItem.addActionListener(menuActionListener);
        helpMenu.add(disclaimerMenuItem);
        this.menuBar.add(Box.createHorizontalGlue());
        this.menuBar.add(helpMenu);
      }
    }
    else
    {
      // The add and the counter increment happen under the list lock, so the order of frames in
      // the list follows their numbers.
      synchronized (MovieFrame.movieFrames)
      {
        MovieFrame.movieFrames.add(this);
        this.sliceIndex = MovieFrame.frameCount.incrementAndGet() + 1;
      }
    }
    this.setTitle("Jim - The Movie (" + sliceIndex + ")");

    // A frame with a parent only closes itself, while the parentless frame's done button is
    // labelled as exiting the program.
    if (this.parentFrame != null)
    {
      this.doneButton.setText("Close");
      this.doneButton.setToolTipText("Close Movie");
    }
    else
    {
      this.doneButton.setText("Exit");
      this.doneButton.setToolTipText("Exit JMovie");
    }

    final MovieFrame$MovieMenuActionListener movieMenuActionListener = new MovieFrame$MovieMenuActionListener(this);
    this.exportMovieMenuItem.addActionListener(movieMenuActionListener);
    this.exportMovieMenuItem.setEnabled(false);
    int menuItemCount, i;
    menuItemCount = this.fileMenu.getMenuComponentCount();
    // Inserts Load Movie directly after the existing Load item. If there is no Load item, Load
    // Movie is never added to the menu.
    for (i = 0; i < menuItemCount; i++)
    {
      // find the load menu item
      final JMenuItem menuItem = this.fileMenu.getItem(i);
      if (menuItem != null)
      {
        if (menuItem.equals(this.loadMenuItem))
        {
          this.loadMovieMenuItem.addActionListener(movieMenuActionListener);
          this.fileMenu.insert(this.loadMovieMenuItem, i + 1);
          break;
        }
      }
    }
    // The count is read again because Load Movie may have been inserted. If Unload is found,
    // Export goes just before it; otherwise i ends equal to the count and Export is appended.
    menuItemCount = this.fileMenu.getMenuComponentCount();
    for (i = 0; i < menuItemCount; i++)
    {
      // find the unload menu item
      final JMenuItem menuItem = this.fileMenu.getItem(i);
      if (menuItem != null)
      {
        if (menuItem.equals(this.unloadMenuItem))
        {
          break;
        }
      }
    }
    this.fileMenu.insert(this.exportMovieMenuItem, i);

    // Both ROI items start disabled; setMovie and loadRois enable them once there is a movie or
    // loaded ROIs.
    this.loadRoisMenuItem.addActionListener(movieMenuActionListener);
    this.loadRoisMenuItem.setEnabled(false);
    this.unloadRoisMenuItem.addActionListener(movieMenuActionListener);
    this.unloadRoisMenuItem.setEnabled(false);
    int index;
    menuItemCount = this.viewMenu.getMenuComponentCount();
    // Finds the overlay item so the two ROI items can be placed directly after it, in
    // load-then-unload order.
    for (index = 0; index < menuItemCount; index++)
    {
      // find the overlays option
      final JMenuItem menuItem = this.viewMenu.getItem(index);
      if (menuItem != null)
      {
        if (menuItem.equals(this.overlayMenuItem))
        {
          break;
        }
      }
    }
    this.viewMenu.insert(this.loadRoisMenuItem, index + 1);
    this.viewMenu.insert(this.unloadRoisMenuItem, index + 2);

    // RELATIVE x appends each tool button to the right of the previous one on toolbar row 0. The
    // two link buttons are created here and not kept in fields.
    GridBagConstrainer.constrain(this.toolbarPanel,
                                 this.zoomInButton,
                                 GridBagConstraints.RELATIVE, 0,
                                 1, 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.WEST,
                                 0.0, 0.0,
                                 0, 0,
                                 0,
                                 0);
    GridBagConstrainer.constrain(this.toolbarPanel,
                                 this.zoomOutButton,
                                 GridBagConstraints.RELATIVE, 0,
                                 1, 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.WEST,
                                 0.0, 0.0,
                                 0, 0,
                                 0,
                                 0);
    GridBagConstrainer.constrain(this.toolbarPanel,
                                 this.zoomFullScaleButton,
                                 GridBagConstraints.RELATIVE, 0,
                                 1, 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.WEST,
                                 0.0, 0.0,
                                 0, 0,
                                 0,
                                 0);
    GridBagConstrainer.constrain(this.toolbarPanel,
                                 new LinkState$LinkStateButton$Movie(this),
                                 GridBagConstraints.RELATIVE, 0,
                                 1, 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.WEST,
                                 0.0, 0.0,
                                 0, 0,
                                 0,
                                 0);
    GridBagConstrainer.constrain(this.toolbarPanel,
                                 new CursorType$LinkedCursorButton(this),
                                 GridBagConstraints.RELATIVE, 0,
                                 1, 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.WEST,
                                 0.0, 0.0,
                                 0, 0,
                                 0,
                                 0);

    // build the button panel
    final JPanel buttonPanel = new JPanel();
    buttonPanel.setLayout(new GridBagLayout());
    // Empty panels with weightx 1.0 on both ends share the spare width equally, which keeps the
    // four playback buttons centred.
    GridBagConstrainer.constrain(buttonPanel,
                                 new JPanel(),
                                 0, 0,
                                 1, 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.CENTER,
                                 1.0, 0.0,
                                 0, 0,
                                 0,
                                 0);
    this.reverseButton = new SVG$Button(ControlPanel.class, MovieFrame.reverseIconPath, 16, 16, "Run the movie in reverse");
    GridBagConstrainer.constrain(buttonPanel,
                                 this.reverseButton,
                                 GridBagConstraints.RELATIVE, 0,
                                 1, 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.CENTER,
                                 0.0, 0.0,
                                 0, 0,
                                 0,
                                 0);
    this.stopButton = new SVG$Button(MovieFrame.class, MovieFrame.stopIconPath, 16, 16, "Stop the movie");
    GridBagConstrainer.constrain(buttonPanel,
                                 this.stopButton,
                                 GridBagConstraints.RELATIVE, 0,
                                 1, 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.CENTER,
                                 0.0, 0.0,
                                 0, 0,
                                 0,
                                 0);
    this.startButton = new SVG$Button(MovieFrame.class, MovieFrame.startIconPath, 16, 16, "Start the movie");
    GridBagConstrainer.constrain(buttonPanel,
                                 this.startButton,
                                 GridBagConstraints.RELATIVE, 0,
                                 1, 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.CENTER,
                                 0.0, 0.0,
                                 0, 0,
                                 0,
                                 0);
    this.yoyoButton = new SVG$Button(MovieFrame.class, MovieFrame.yoyoIconPath, 16, 16, "Yo-Yo");
    GridBagConstrainer.constrain(buttonPanel,
                                 this.yoyoButton,
                                 GridBagConstraints.RELATIVE, 0,
                                 1, 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.CENTER,
                                 0.0, 0.0,
                                 0, 0,
                                 0,
                                 0);
    GridBagConstrainer.constrain(buttonPanel,
                                 new JPanel(),
                                 GridBagConstraints.RELATIVE, 0,
                                 1, 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.CENTER,
                                 1.0, 0.0,
                                 0, 0,
                                 0,
                                 0);

    // slices/times buttons
    this.slicesButton.setToolTipText("Select if the slices are contiguous in the image file, with sequential time points");
    this.timesButton.setToolTipText("Select if the time points for one slice are contiguous in the image file");
    // Passes the current movie to the player thread again, which recomputes the slice and frame
    // counts and resets the time and slice indices to 0. If the movie's physical slice count
    // differs from its total, setMovie selects this button again.
    this.slicesButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        playerThread.setMovie(playerThread.movie);
      }
    });
    final ButtonGroup modeSelectionButtonGroup = new ButtonGroup();
    modeSelectionButtonGroup.add(this.slicesButton);
    modeSelectionButtonGroup.add(this.timesButton);
    this.slicesButton.setSelected(true);
    final JPanel slicesTimesRadioButtons = new JPanel();
    slicesTimesRadioButtons.setLayout(new GridBagLayout());
    GridBagConstrainer.constrain(slicesTimesRadioButtons,
                                 new JLabel("Contiguous"),
                                 0, 0,
                                 1, 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.CENTER,
                                 0.0, 0.0,
                                 0, 0,
                                 0,
                                 0);
    GridBagConstrainer.constrain(slicesTimesRadioButtons,
                                 this.slicesButton,
                                 1, 0,
                                 1, 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.CENTER,
                                 0.0, 0.0,
                                 0, 0,
                                 0,
                                 0);
    GridBagConstrainer.constrain(slicesTimesRadioButtons,
                                 this.timesButton,
                                 2, 0,
                                 1, 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.CENTER,
                                 0.0, 0.0,
                                 0, 0,
                                 0,
                                 0);

    // Each control panel receives this frame, and they must exist before the player thread is
    // built because its setMovie resets them.
    this.nPhysicalSlicesPanel = new NPhysicalSlicesControlPanel(this);
    this.physicalSlicePanel = new PhysicalSliceControlPanel(this);
    this.startFramePanel = new StartFrameControlPanel(this);
    this.endFramePanel = new EndFrameControlPanel(this);

    this.speedControl = new SpeedControl();
    this.indicatorPanel = new MovieFrameIndicatorPanel(this);

    final JPanel moviePanel = new JPanel();
    moviePanel.setLayout(new GridBagLayout());
    GridBagConstrainer.constrain(moviePanel,
                                 buttonPanel,
                                 0, 0,
                                 2, 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.CENTER,
                                 1.0, 0.0,
                                 0, 0,
                                 0,
                                 0);
    GridBagConstrainer.constrain(moviePanel,
                                 slicesTimesRadioButtons,
                                 0, GridBagConstraints.RELATIVE,
                                 2, 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.CENTER,
                                 0.0, 0.0,
                                 0, 0,
                                 0,
                                 0);
    GridBagConstrainer.constrain(moviePanel,
                                 this.nPhysicalSlicesPanel,
                                 0, GridBagConstraints.RELATIVE,
                                 1, 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.CENTER,
                                 1.0, 0.0,
                                 0, 0,
                                 0,
                                 0);
    GridBagConstrainer.constrain(moviePanel,
                                 this.physicalSlicePanel,
                                 1, GridBagConstraints.RELATIVE,
                                 1, 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.CENTER,
                                 1.0, 0.0,
                                 0, 0,
                                 0,
                                 0);
    GridBagConstrainer.constrain(moviePanel,
                                 this.startFramePanel,
                                 0, GridBagConstraints.RELATIVE,
                                 1, 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.CENTER,
                                 1.0, 0.0,
                                 0, 0,
                                 0,
                                 0);
    GridBagConstrainer.constrain(moviePanel,
                                 this.endFramePanel,
                                 1, GridBagConstraints.RELATIVE,
                                 1, 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.CENTER,
                                 1.0, 0.0,
                                 0, 0,
                                 0,
                                 0);
    GridBagConstrainer.constrain(moviePanel,
                                 this.speedControl,
                                 0, GridBagConstraints.RELATIVE,
                                 2, 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.CENTER,
                                 1.0, 0.0,
                                 0, 0,
                                 0,
                                 0);
    GridBagConstrainer.constrain(moviePanel,
                                 this.indicatorPanel,
                                 0, GridBagConstraints.RELATIVE,
                                 2, 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.CENTER,
                                 1.0, 0.0,
                                 0, 0,
                                 0,
                                 0);
    GridBagConstrainer.constrain(this.controlPanel,
                                 moviePanel,
                                 0, GridBagConstraints.RELATIVE,
                                 2, 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.CENTER,
                                 1.0, 0.0,
                                 0, 0,
                                 0,
                                 0);

    // Packs first so the computed frame size can be used to place the window.
    this.pack();
    final Dimension frameSize = this.getSize();
    if (this.parentFrame == null)
    {
      FrameUtils.centreComponent(this, (JFrame) null);
    }
    else
    {
      if (this.parentFrame instanceof MainDisplayFrame)
      {
        final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // A frame opened from a MainDisplayFrame sits an eighth of the spare screen space from the
        // top left. A 1920-wide screen and a 400-wide frame give x = 190.
        this.setLocation((screenSize.width - frameSize.width) / 8,
                         (screenSize.height - frameSize.height) / 8);
      }
      else
      {
        final Point parentLocation = this.parentFrame.getLocation();
        final Dimension parentSize = this.parentFrame.getSize();
        // A spawned frame is centred over its parent with a random offset of -10 to +9 pixels on
        // each axis, so successive spawns do not land exactly on top of one another.
        this.setLocation(parentLocation.x + (parentSize.width - frameSize.width) / 2 + (int) (Math.random() * 20.0) - 10,
                         parentLocation.y + (parentSize.height - frameSize.height) / 2 + (int) (Math.random() * 20.0) - 10);
      }
    }

    // for stepping through the frames with the N and P keys
    this.addKeyListenerRecursive(new MovieFrame$PagingKeyListener(this), this);

    // The player thread's constructor shows "ready" and disables the indicator. The playback
    // buttons stay disabled below until a movie is set.
    this.playerThread = new MovieFrame$MoviePlayerThread(this);
    this.playerThread.setPriority(Thread.NORM_PRIORITY);
    final MovieFrame$MovieButtonActionListener buttonActionListener =
            new MovieFrame$MovieButtonActionListener(this, this.playerThread);
    this.reverseButton.addActionListener(buttonActionListener);
    this.stopButton.addActionListener(buttonActionListener);
    this.startButton.addActionListener(buttonActionListener);
    this.yoyoButton.addActionListener(buttonActionListener);
    this.reverseButton.setEnabled(false);
    this.stopButton.setEnabled(false);
    this.startButton.setEnabled(false);
    this.yoyoButton.setEnabled(false);

    // The info viewer must exist before the possible doClick below opens it.
    this.infoViewerFrame = new InfoViewerFrame(this, infoWindowGeometry);

    // restore stored info if present
    this.pack();
    // A second pack covers the info viewer's addition; a supplied geometry then overrides the
    // position computed above.
    if (geometry != null)
    {
      geometry.setLocation(this);
    }
    if (showInfoWindow)
    {
      // Clicking the info button opens the window through the button's own handler, and only after
      // that is the saved info window position applied.
      this.infoButton.doClick();
      if (infoWindowGeometry != null)
      {
        infoWindowGeometry.setLocation(this.infoViewerFrame);
      }
    }

    FrameUtils.makeFullyVisible(this);

    // Each overlay path is loaded with its list position as overlay index. A load that fails or is
    // cancelled is reported, and the loop goes on to the next path.
    if (imageOverlays != null && imageOverlays.size() > 0)
    {
      showImageOverlay();
      ReadableImage image;
      for (int overlay = 0; overlay < imageOverlays.size(); overlay++)
      {
        try
        {
          image = ImageUtils.getReadableImage(imageOverlays.get(overlay));
          this.imageOverlayDialog.loadOverlay(image, overlay, (ImageLoaderWorker) null);
        }
        catch (InvalidImageException e)
        {
          this.imageOverlayDialog.showError("could not load overlay: " + e.getMessage());
        }
        catch (CancelledException e)
        {
          this.imageOverlayDialog.showStatus("image load cancelled");
        }
      } // for
    }

    // Until a movie is set, the started thread shows "no image loaded" and sleeps a second at a
    // time. Once a movie is set, it sleeps half a second at a time while paused.
    this.playerThread.start();
  }


  @Override
  int getSliceScroll() { return 1; }


  /**
   * Gets a list of the currently active movie frames (except for the first one).
   */
  static List<MovieFrame> getMovieFrames()
  {
    // Returns a copy taken under the lock, so callers can iterate while other threads add or
    // remove frames.
    final List<MovieFrame> movieFrameListCopy = new LinkedList<MovieFrame>();
    synchronized (MovieFrame.movieFrames)
    {
      movieFrameListCopy.addAll(MovieFrame.movieFrames);
    }
    return movieFrameListCopy;
  }


  @Override
  void setZoom(final float theZoom, final boolean centreZoom)
  {
    // Nothing happens without an image. Linked frames are updated only when the zoom actually
    // changed and this is mainFrame, so the spawned frames' own setZoom calls do not cascade
    // further.
    final ViewableImage image = this.getViewableImage();
    if (image != null)
    {
      final float oldZoom = image.getZoom();
      super.setZoom(theZoom, centreZoom);
      // only proceed with linked stuff if zoom has actually changed
      if (oldZoom != image.getZoom() &&
              LinkState$LinkStateButton$Movie.getSharedState().isLinked() &&
              this == MovieFrame.mainFrame)
      {
        for (MovieFrame frame : MovieFrame.movieFrames)
        {
          frame.setZoom(theZoom, centreZoom);
        }
      }
    }
  }


  @Override
  void syncScrollPosition(final boolean centreZoom)
  {
    final ViewableImage image = getViewableImage();
    if (image != null)
    {
      // The image's window centre and width are read before the superclass syncs; the display's
      // scroll X and Y are read after. Linked frames are updated only when the two pairs differ.
      final double windowCentreNum = image.getWindowCentre();
      final double windowWidthNum = image.getWindowWidth();
      super.syncScrollPosition(centreZoom);
      final double windowCentreAdj = this.scrollableDisplay.getScrollX();
      final double windowWidthAdj = this.scrollableDisplay.getScrollY();
      // only proceed with linked views if window has actually changed
      if (windowCentreNum != windowCentreAdj ||
              windowWidthNum != windowWidthAdj)
      {
        // if we are linking views together, pass on scrollbar information
        if (LinkState$LinkStateButton$Movie.getSharedState().isLinked() &&
                this == MovieFrame.mainFrame)
        {
          for (MovieFrame theFrame : MovieFrame.movieFrames)
          {
            theFrame.scrollableDisplay.setScrollX(windowCentreAdj);
            theFrame.scrollableDisplay.setScrollY(
                    windowWidthAdj);
            // Each linked frame then syncs itself. Because it is not mainFrame, its own call does
            // not pass the position on again.
            theFrame.syncScrollPosition(centreZoom);
          }
        }
      }
    }
  }


  /** The frame that most recently broadcast a point */
  private static MovieFrame pointOwner = null;


  /**
   * broadcast a point3d (x, y, slice) to all open windows.
   */
  static void broadcastPoint(final Point3d point3d,
                             final MovieFrame requestingFrame)
  {
    // previous cursor; erase it
    repaintLinkedFrames(requestingFrame);
    // The first repaint draws with the previous lastPoint3d, and the second with the new one
    // stored here. A null point is stored as well, and is used by updateMouseInfo to clear the
    // cursor.
    ImageDisplayFrame.lastPoint3d = point3d;
    pointOwner = requestingFrame;
    repaintLinkedFrames(requestingFrame);
  }


  /**
   * get the point3d
   */
  @Override
  Point3d getPoint3d()
  {
    // The frame that broadcast the point gets null, so only the other frames draw it as a linked
    // cursor.
    if (this != MovieFrame.pointOwner)
    {
      return lastPoint3d;
    }
    else
    {
      return null;
    }

  } // getPoint3d


  /**
   * Repaint any movie frames that are being spied upon.
   */
  private static void repaintLinkedFrames(final MovieFrame requestingFrame)
  {
    // When mainFrame broadcasts and has an image, the cursor is drawn in every other listed frame.
    // Any other requester draws in mainFrame first and then in every listed frame except itself.
    // Drawing uses the panel's Graphics directly rather than scheduling a repaint.
    if (requestingFrame == MovieFrame.mainFrame &&
            requestingFrame.getViewableImage() != null)
    {
      // for all spied on frames, turn off the old cursor, and pass on the new one
      for (MovieFrame frame : MovieFrame.movieFrames)
      {
        // only do it if the frame has been initialised and it is not the requesting frame
        if (frame == null || frame == requestingFrame)
        {
          continue;
        }
        final ViewableImage image = frame.getViewableImage();
        if (image != null)
        {
          image.drawLinkedCursor(ImageDisplayFrame.lastPoint3d,
                                 frame.scrollableDisplay.getLayoutPanel().getGraphics());
        }
      }
    }
    else
    {
      // not the main or not spied upon ..

      // if there is an image loaded in the main display frame, turn off its old cursor, and pass on the new one
      if (MovieFrame.mainFrame.getViewableImage() != null)
      {
        MovieFrame.mainFrame.getViewableImage().drawLinkedCursor(ImageDisplayFrame.lastPoint3d,
                                                             MovieFrame.mainFrame.scrollableDisplay.getLayoutPanel().getGraphics());
      }

      // for all other displayed frames, turn off the old cursor, and pass on the new one
      for (MovieFrame frame : MovieFrame.movieFrames)
      {
        // only do it if the frame has been initialised and it is not the requesting frame
        if (frame == null || frame == requestingFrame)
        {
          continue;
        }
        final ViewableImage image = frame.getViewableImage();
        if (image != null)
        {
          image.drawLinkedCursor(ImageDisplayFrame.lastPoint3d,
                                 frame.scrollableDisplay.getLayoutPanel().getGraphics());
        }
      }

    }

  } // repaintLinkedFrames


  /**
   * Show the dialog for loading a movie from a stack.
   */
  void showZoomDialog()
  {
    // The stack dialog is built on first use and then reused; unloadImage clears it so the next
    // movie gets a new one.
    if (this.loadStackDialog == null)
    {
      this.loadStackDialog = new LoadStackDialog(this);
    }
    this.loadStackDialog.setLocationRelativeTo(this);
    this.loadStackDialog.setVisible(true);
  }


  /**
   * Load ROIs.
   */
  void loadRois()
  {
    final ViewableImage image = this.getViewableImage();
    if (image != null)
    {
      // make sure the roiFileChooser points to an existing directory, or recreate it
      if (this.roiFileChooser != null && !this.roiFileChooser.getCurrentDirectory().exists())
      {
        this.roiFileChooser = null;
      }

      // if it does not point to an existing directory or has not been created, create it again
      if (this.roiFileChooser == null)
      {
        this.roiFileChooser = new ROIFileChooser(false, image.getSuggestedFileName());
      }
      else
      {
        this.roiFileChooser.rescanCurrentDirectory();
      }
      // Any reply other than approve, including closing the dialog, counts as a cancel.
      int reply = this.roiFileChooser.showDialog(this, "Load");
      if (reply != JFileChooser.APPROVE_OPTION)
      {
        this.showStatus("load of ROIs cancelled.");
        return;
      }
      File roiFile = this.roiFileChooser.getSelectedFile();
      if (!roiFile.exists())
      {
        this.showError("ROI file " + roiFile.toString() + " does not exist");
        this.showStatus("ROI file does not exist");
        return;
      }
      if (!roiFile.canRead())
      {
        this.showError("ROI file " + roiFile.toString() + " cannot be read");
        this.showStatus("ROI file cannot be read");
        return;
      }
      try
      {
        busyCursors();
        // Reading the ROI file takes the image's pixel sizes and its column and row counts.
        List<ROI> rois = ROI.getROIs(roiFile,
                                     image.getPixelXSize(),
                                     image.getPixelYSize(),
                                     image.getNCols(),
                                     image.getNRows());

        // remove any deleted ones
        Iterator<ROI> iter = rois.iterator();
        // Deleted ROIs are dropped before the time-point test and the count, so neither includes
        // them.
        while (iter.hasNext())
        {
          ROI roi = iter.next();
          if (roi.isDeleted())
          {
            iter.remove();
          }
        }

        int physicalSlice; // the physical slice for the current ROI

        // see whether the ROIs lie at more than one time point
        boolean multipleTimePoints = false;
        // Each ROI's time index comes from its slice, and the first ROI sets the reference value.
        // With contiguous slices and 3 slices, ROIs on slices 4 and 5 both fall at time 1, which
        // counts as a single time point. An empty list also leaves the flag false.
        int firstTimeIndex = -1;
        for (ROI roi : rois)
        {
          physicalSlice = roi.getSlice();
          int timeIndex;
          if (this.slicesButton.isSelected()) // slices contiguous
          {
            timeIndex = physicalSlice / this.getSliceCount();
          }
          else
          {
            timeIndex = physicalSlice % this.getFrameCount();
          }
          if (firstTimeIndex == -1)
          {
            firstTimeIndex = timeIndex;
            continue;
          }
          if (timeIndex != firstTimeIndex)
          {
            multipleTimePoints = true;
          }
        }

        // add the ROIs as they are
        if (multipleTimePoints)
        {
          // ROIs spread over several time points are added unchanged, and duplicates are skipped
          // without comment.
          for (ROI roi : rois)
          {
            try
            {
              image.addROI(roi, false);
            }
            catch (DuplicateROIException e)
            {
              ; // ignore the duplicate exception
            }
          } // for
        }
        else // all ROIs at one time point, so copy them to every time point
        {
          // copy each ROI to all time points at its physical slice
          for (ROI originalROI : rois)
          {
            // With contiguous slices, 3 slices and 4 frames, an ROI on slice 4 has slice index 1
            // and is copied to slices 1, 4, 7 and 10, one per time point.
            physicalSlice = originalROI.getSlice();
            int sliceIndex = -1;
            int timeIndex = -1;
            if (this.slicesButton.isSelected()) // slices contiguous
            {
              sliceIndex = physicalSlice % this.getSliceCount();
              timeIndex = physicalSlice / this.getSliceCount();
            }
            else
            {
              sliceIndex = physicalSlice / this.getFrameCount();
              timeIndex = physicalSlice % this.getFrameCount();
            }
            // now add the copies
            for (int ti = 0; ti < this.getFrameCount(); ti++)
            {
              // Each copy is a separate clone, so setting its slice changes neither the original
              // nor the other copies.
              ROI copyROI = originalROI.clone();
              // set the new slice number
              if (this.slicesButton.isSelected())
              {
                copyROI.setSlice(ti * this.getSliceCount() + sliceIndex);
              }
              else
              {
                copyROI.setSlice(sliceIndex * this.getFrameCount() + ti);
              }
              try
              {
                image.addROI(copyROI, false);
              }
              catch (DuplicateROIException e)
              {
                ; // ignore the duplicate exception
              }
            } // time loop
          } // ROI loop
        } // else

        // The count is the number of ROIs read from the file, not the number of copies added.
        int nROIs = rois.size();
        if (nROIs > 0)
        {
          if (nROIs == 1)
          {
            this.showStatus("one ROI loaded from " + roiFile.getName());
          }
          else
          {
            this.showStatus(Integer.toString(nROIs) + " ROIs loaded from " + roiFile.getName());
          }
          // Unload ROIs is enabled only when at least one ROI was read.
          this.unloadRoisMenuItem.setEnabled(true);
        }
        else
        {
          this.showError("no ROIs loaded from " + roiFile.getName());
          this.showStatus("no ROIs loaded");
        }
      }
      catch (IOException e)
      {
        this.showError("problem loading ROIs: " + e.getMessage());
        this.showStatus("problem loading ROIs");
      }
      catch (ROIException e)
      {
        this.showError("problem loading ROIs: " + e.getMessage());
        this.showStatus("problem loading ROIs");
      }
      finally
      {
        // Runs whether reading succeeded or threw, so the busy cursor never stays on. The early
        // returns above come before busyCursors and do not need this.
        this.updateDisplay();
        this.readyCursors();
      }
    } // if there is an image

  } // loadRois()


  /**
   * Unload ROIs.
   */
  void unloadRois()
  {
    final ViewableImage image = this.getViewableImage();
    if (image != null)
    {
      // Removes every ROI from the image and turns Load ROIs back on; the Unload ROIs item is left
      // as it is.
      image.clearAllROIs();
      this.updateDisplay();
      this.loadRoisMenuItem.setEnabled(true);
    }
  }


  /**
   * Opens the export dialog.
   */
  void showExportDialog()
  {
    final ViewableImage currentImage = this.getViewableImage();
    if (currentImage == null)
    {
      // Reports the missing movie instead of opening the dialog.
      this.showError("no movie is loaded");
    }
    else
    {
      if (this.exportDialog == null)
      {
        // The dialog is built once and reused; the path given is the same preferences node the
        // window geometry uses.
        this.exportDialog = new ExportMovieDialog(this, false, "/com/velsavia/apps/jim");
      }
      this.exportDialog.setLocationRelativeTo(this);
      this.exportDialog.setVisible(true);
    }

  } // showExportDialog


  /**
   * Write out the viewable images according to a dialog.
   */
  @Override
  public void export(final FileTypeDescriptor destinationFileType,
                     final boolean loopContinuously,
                     final int timeBetweenFrames,
                     final Integer nFrames,
                     final float scale)
          throws CancelledException, IOException
  {
    final ViewableImage image = this.getViewableImage();
    if (image != null)
    {
      synchronized (image)
      {
        // The format is matched by identity against the FrameDataSource constants. GIF goes to the
        // animated GIF writer, QuickTime and AVI go to the movie writer, and any other format is
        // reported as an error.
        if (destinationFileType == FrameDataSource.GIF) // need an animated GIF to be written
        {
          new AnimatedGIFWriterWorker(this, loopContinuously, timeBetweenFrames, scale, getCurrentFileName()).execute();
        }
        else if (destinationFileType == FrameDataSource.QUICKTIME || destinationFileType == FrameDataSource.AVI)
        {
          new MovieWriterWorker(this, destinationFileType, timeBetweenFrames, scale, getCurrentFileName()).execute();
        }
        else
        {
          this.showError("unimplemented movie export format: " + destinationFileType);
        }
      }
    }
    else
    {
      this.showError("no image is loaded");
    }

  } // export


  /** Show the disclaimer dialog */
  void showDisclaimer()
  {
    // for disclaimer option, show it again
    new DisclaimerDialog(this);
  }


  /** Set the play back frame  */
  void setPlaybackFrame(final int playbackFrame)
  {
    // Before the player thread exists during construction, the request is ignored.
    if (this.playerThread != null)
    {
      this.playerThread.setFrame(playbackFrame);
    }
  }


  /**
   * Shows a time frame of the movie, counting from one.
   *
   * @param frameNumber the frame number, counting from one.
   */
  void setCurrentFrame(final int frameNumber)
  {
    // Converts the one-based frame number to the zero-based index setSliceFrame expects.
    this.setSliceFrame(frameNumber - 1);
  }


  /** Set the slice/time frame */
  void setSliceFrame(int theSliceFrame)
  {
    // Keeps the current physical slice and combines it with the requested time frame. Only the
    // upper end is clamped here, and setFrame then clamps the result to 0 through total slices -
    // 1. With contiguous slices, 3 slices, slice 2 and frame 5, playback frame = 5 × 3 + 2 = 17.
    final int physicalSliceIndex = this.getCurrentSlice();
    final int totalFrames = this.getFrameCount();
    if (theSliceFrame >= totalFrames)
    {
      theSliceFrame = totalFrames - 1;
    }
    int playbackFrame = -1;
    if (this.slicesButton.isSelected()) // slices contiguous
    {
      playbackFrame = theSliceFrame * this.getSliceCount() + physicalSliceIndex;
    }
    else
    {
      playbackFrame = physicalSliceIndex * totalFrames + theSliceFrame;
    }
    if (this.playerThread != null)
    {
      this.playerThread.setFrame(playbackFrame);
    }
  } // setSliceFrame


  /** Get how many physical slices there are in this movie */
  @Override
  int getSliceCount()
  {
    // The slice count is whatever the panel holds, so setSliceCount must update the panel before
    // any conversion relies on it.
    return this.nPhysicalSlicesPanel.getValue();
  }


  /** Get how many time frames there are in this movie */
  @Override
  int getFrameCount()
  {
    final ViewableImage image = this.getViewableImage();
    if (image != null)
    {
      // Integer division: 25 slices over 3 physical slices gives 8 frames, and the leftover slice
      // belongs to no frame. With no image the count is 1.
      return image.getTotalNSlices() / this.getSliceCount();
    }
    else
    {
      return 1;
    }
  }


  @Override
  int getCurrentSlice()
  {
    return this.physicalSlicePanel.getValue();
  }


  /**
   * Get the current frame show in the movie
   */
  @Override
  int getCurrentFrame()
  {
    if (this.playerThread != null)
    {
      // Reads the player thread's volatile time index, which its run loop moves on while playing.
      return this.playerThread.timeIndex;
    }
    else
    {
      return 0;
    }
  }


  /**
   * Set the current time index.
   */
  void setTimeIndex(int theTimeIndex)
  {
    if (this.playerThread != null)
    {
      // Writes the player's index directly. Views are refreshed here only while paused; the run
      // loop itself updates only the indicator and the status.
      this.playerThread.timeIndex = theTimeIndex;
      if (this.playerThread.paused)
      {
        this.refreshViews();
      }
    }
  }


  /** Set the number of physical slices in this movie */
  void setSliceCount(int nPhysicalSlices)
  {
    this.nPhysicalSlicesPanel.setValue(nPhysicalSlices);
    if (this.playerThread.paused)
    {
      this.refreshViews();
    }
  }


  /** Set the physical slice  */
  void setPhysicalSlice(int sliceIndex)
  {
    // Clamps the slice to 0 through slice count - 1 before using it.
    if (sliceIndex < 0)
    {
      sliceIndex = 0;
    }
    if (sliceIndex >= this.getSliceCount())
    {
      sliceIndex = this.getSliceCount() - 1;
    }
    if (sliceIndex != this.physicalSlicePanel.getValue())
    {
      this.physicalSlicePanel.setValue(sliceIndex);
    }
    if (this.playerThread != null)
    {
      this.playerThread.sliceIndex = sliceIndex;
      int playbackSlice = -1;
      if (this.slicesButton.isSelected()) // slices contiguous
      {
        playbackSlice = this.playerThread.timeIndex * this.getSliceCount() + this.playerThread.sliceIndex;
      }
      else
      {
        playbackSlice = this.playerThread.sliceIndex * this.getFrameCount() + this.playerThread.timeIndex;
      }
      // The image's selected slice is set first. When the player's movie is this image, the
      // following setFrame finds that slice already selected and returns, so setFrame and
      // setPhysicalSlice stop calling each other.
      final ViewableImage image = this.getViewableImage();
      if (image != null)
      {
        try
        {
          image.setSelectedSlice(Integer.valueOf(playbackSlice));
          this.playerThread.setFrame(playbackSlice);
        }
        catch (NoSliceSelectedException e)
        {
          ; // ignore
        }
        if (this.playerThread.paused)
        {
          this.scrollableDisplay.getLayoutPanel().repaint();
          this.refreshViews();
        }
      }
    }
  }


  /**
   * Update the mouse info, profiles, image stats and orthogonal views.
   */
  final void refreshViews()
  {
    this.updateMouseInfo(false);
    // Profile data is refreshed only when that dialog is visible and a movie is loaded. Orthogonal
    // views are resynced only when their dialog is visible.
    if (this.profilesDialog != null && this.profilesDialog.isVisible() && this.playerThread.movie != null)
    {
      this.playerThread.movie.updateProfileData(this.profilesDialog);
    }
    if (this.imageStatsDialog != null && this.imageStatsDialog.isVisible())
    {
      this.imageStatsDialog.refreshStats();
    }
    if (this.orthogonalViewsDialog != null && this.orthogonalViewsDialog.isVisible())
    {
      this.syncLinkedImages();
    }
  }


  @Override
  boolean isSliceNavigable() { return this.slicesButton.isSelected(); }


  /**
   * Get the start index.
   */
  int getStartFrame()
  {
    return this.startFramePanel.getValue();
  }


  /**
   * Set the start index.
   */
  void setStartFrame(final int theStartFrame)
  {
    this.startFramePanel.setValue(theStartFrame);
  }


  /**
   * Get the end index.
   */
  int getEndFrame()
  {
    return this.endFramePanel.getValue();
  }


  /**
   * Set the end index.
   */
  void setEndFrame(final int theEndIndex)
  {
    this.endFramePanel.setValue(theEndIndex);
  }


  @Override
  public boolean loadImage(final ReadableImage readableImage,
                           final ImageLoaderWorker worker)
  {
    // Playback is paused and its buttons disabled before loading. Afterwards the player is given
    // the new image, which may be null if loading failed.
    this.playerThread.pause();
    this.startButton.setEnabled(false);
    this.reverseButton.setEnabled(false);
    this.yoyoButton.setEnabled(false);
    final boolean imageLoaded = super.loadImage(readableImage, worker);
    this.playerThread.setMovie((ViewableMovie) this.getViewableImage());
    return imageLoaded;
  }


  @Override
  public void doPostLoad()
  {
    final ViewableImage image = this.getViewableImage();
    // Play buttons follow whether an image is present; stop stays disabled because the player is
    // paused.
    this.reverseButton.setEnabled(image != null);
    this.stopButton.setEnabled(false);
    this.startButton.setEnabled(image != null);
    this.yoyoButton.setEnabled(image != null);
    this.indicatorPanel.setEnabled(image != null);
  }


  @Override
  void updateMouseInfo(final boolean plotCrossHairs)
  {
    final ViewableImage image = this.getViewableImage();
    if (image != null && this.playerThread != null)
    {
      // Reads the indices once and builds the playback slice with the same contiguity formula used
      // elsewhere; the label shows it one-based.
      final int sliceIndex = this.playerThread.sliceIndex;
      final int timeIndex = this.playerThread.timeIndex;
      int playbackSlice = -1;
      if (this.isSliceNavigable()) // slices contiguous
      {
        playbackSlice = this.getSliceCount() * timeIndex + sliceIndex;
      }
      else
      {
        playbackSlice = sliceIndex * this.getFrameCount() + timeIndex;
      }

      if (this.mousePoint != null)
      {
        final int xPaneCoord = (int) this.mousePoint.getX();
        final int yPaneCoord = (int) this.mousePoint.getY();
        try
        {
          // Converts the mouse position to pixel coordinates on the current slice, reads the
          // intensity there, and normalises the point for the linked cursor.
          final Point2D transformedPoint = image.checkedPaneToPixel(xPaneCoord, yPaneCoord, playbackSlice);
          final double xPixelCoord = transformedPoint.getX();
          final double yPixelCoord = transformedPoint.getY();
          final double intensity =
                  image.getValueAt(new Point2D.Double(xPixelCoord, yPixelCoord), playbackSlice, this.complexMode);
          final Point2D.Double normPoint = image.pixelToNormalized(new Point2D.Double(xPixelCoord, yPixelCoord));
          if (plotCrossHairs)
          {
            MovieFrame.broadcastPoint(new Point3d(normPoint.getX(), normPoint.getY(), playbackSlice), this);
          }
          if (this.isRealUnits())
          {
            this.setRealPointInfo(playbackSlice,
                                  normPoint.getX(),
                                  normPoint.getY(),
                                  intensity,
                                  image.getPresentationPixelDataType());
          }
          else
          {
            this.setPointInfo(playbackSlice,
                              (int) Math.floor(xPixelCoord),
                              (int) Math.floor(yPixelCoord),
                              intensity,
                              image.getPresentationPixelDataType());
          }
          this.sliceNumberLabel.setText(Integer.toString(playbackSlice + 1));
          // On success, returning here keeps the readouts from being cleared below.
          return;
        }
        catch (SliceOutOfRangeException | NoSliceSelectedException e)
        {
          this.sliceNumberLabel.setText(Integer.toString(playbackSlice + 1));
        }
      } // if mousePoint != null
      else // mousePoint is null
      {
        this.sliceNumberLabel.setText(Integer.toString(playbackSlice + 1));
      }

    }
    else
    {
      this.sliceNumberLabel.setText("");
    }
    // Reached with no image, no mouse point, or a failed conversion. The readouts are cleared, and
    // with crosshairs requested a null point is broadcast so linked cursors are erased.
    this.xLabel.setText("");
    this.yLabel.setText("");
    this.intensityLabel.setText("");
    if (plotCrossHairs)
    {
      MovieFrame.broadcastPoint(null, this);
    }
    if (this.imageStatsDialog != null)
    {
      this.imageStatsDialog.setPixelValue((Float) null);
    }

  } // updateMouseInfo


  @Override
  ViewableImage createViewableImage(final ReadableImage readableImage,
                                    final ImageLoaderWorker worker)
  {
    // An invalid image or a cancelled load is reported and null is returned, so callers must
    // handle a null image.
    ViewableMovie image = null;
    if (readableImage != null)
    {
      try
      {
        image =
                new ViewableMovie(readableImage,
                                  worker,
                                  this.colourScalesMenu.getSelectedColourMapping(),
                                  this.colourScalesMenu.getInverted(),
                                  this);
      }
      catch (InvalidImageException e)
      {
        this.showError("invalid input in file: " + e.getMessage());
      }
      catch (CancelledException e)
      {
        this.showStatus("image load cancelled");
      }
    }
    return image;
  }


  /**
   * Set a new ViewableMovie to be displayed.
   */
  void setMovie(final ViewableMovie movie,
                final String title,
                final ColourMapping nativeColourMapping)
  {
    // Pausing first stops the run loop from stepping a movie that is being replaced.
    this.playerThread.pause();
    this.setViewableImage(movie);
    this.setFileName(title);
    this.colourScalesMenu.setNativeColourMapping(nativeColourMapping);
    if (nativeColourMapping != null)
    {
      this.setColourMapping(nativeColourMapping, this.colourScalesMenu.getInverted());
    }

    final ViewableImage image = this.getViewableImage();
    if (image != null)
    {
      try
      {
        // Running out of memory while auto-contrasting or setting up the menus is reported as a
        // failed load. The zoom controls are updated in every case.
        autoContrast();
        this.resetContrastSliders();
        if (this.infoViewerFrame.isVisible())
        {
          this.infoViewerFrame.setInfoText(image.getTooltip(), image.getLabel());
        }
        this.reloadMenuItem.setEnabled(true);
        this.unloadMenuItem.setEnabled(true);
        this.saveAsMenuItem.setEnabled(true);
        this.zoomMenuItem.setEnabled(true);
      }
      catch (OutOfMemoryError e)
      {
        this.showError("not enough memory to display " + title);
        this.showStatus("load failed");
      }
      finally
      {
        this.updateZoomControls();
      }
    }

    this.playerThread.setMovie((ViewableMovie) image);
    this.reverseButton.setEnabled(image != null);
    this.stopButton.setEnabled(false);
    this.startButton.setEnabled(image != null);
    this.yoyoButton.setEnabled(image != null);
    this.indicatorPanel.setEnabled(image != null);
    // A movie whose physical slice count equals its total has one slice per frame. Otherwise
    // slices are taken as contiguous and frames = total / physical; 30 slices over 5 physical
    // slices gives 6 frames.
    if (image != null)
    {
      final int totalSlices = image.getTotalNSlices();
      final int nPhysicalSlices = image.getNSlices();
      this.nPhysicalSlicesPanel.reset();
      if (nPhysicalSlices == totalSlices)
      {
        this.setSliceCount(1);
        this.indicatorPanel.setNFrames(totalSlices);
        this.setSliceCount(1); // set twice!
      }
      else
      {
        this.slicesButton.setSelected(true);
        this.setSliceCount(nPhysicalSlices);
        this.indicatorPanel.setNFrames(totalSlices / nPhysicalSlices);
      }
    }
    else
    {
      // Because this comes after the player's setMovie(null), which set 0 frames, the indicator
      // ends with 1 frame.
      this.indicatorPanel.setNFrames(1);
    }

  } // setMovie


  @Override
  public void setWindowLevel(double minLimit, double maxLimit)
  {
    // With no image, the contrast sliders take their range as double values.
    PixelDataType pdt = PixelDataType.DOUBLE; // by default
    final ViewableImage viewableImage = this.getViewableImage();
    if (viewableImage != null)
    {
      pdt = viewableImage.getPresentationPixelDataType();
    }
    this.controlPanel.contrastPanel.contrastMinAdj.setRange(minLimit, maxLimit, pdt);
    this.controlPanel.contrastPanel.contrastMaxAdj.setRange(minLimit, maxLimit, pdt);
  }


  /**
   * Apply the selected colour mapping to this frame and to all the other movie frames.
   */
  void applyColourMapping()
  {
    // Each listed frame applies the mapping selected in its own colour menu, not the one selected
    // in this frame.
    this.setColourMapping(this.colourScalesMenu.getSelectedColourMapping(), this.colourScalesMenu.getInverted());
    for (MovieFrame frame : MovieFrame.movieFrames)
    {
      frame.setColourMapping(frame.colourScalesMenu.getSelectedColourMapping(), frame.colourScalesMenu.getInverted());
    }
  }


  @Override
  public boolean unloadImage()
  {
    // The reset runs only when the superclass actually unloaded an image, and the result is
    // returned to the caller either way.
    final boolean iUnloadedMovie = super.unloadImage();
    if (iUnloadedMovie)
    {
      this.playerThread.setMovie(null);
      this.exportMovieMenuItem.setEnabled(false);
      this.loadRoisMenuItem.setEnabled(false);
      this.unloadRoisMenuItem.setEnabled(false);
      // Clearing both means the next movie gets a new stack dialog and a file chooser built from
      // its own suggested file name.
      this.loadStackDialog = null; // in case another movie is loaded
      this.roiFileChooser = null; // in case another movie is loaded
      this.updateMouseInfo(false);
      return true;
    }
    return false;
  }


  /**
   * Show a status message on the status field.
   * This method can be called by background threads, so it is synchronized.
   */
  @Override
  public synchronized void showStatus(final String statusMsg)
  {
    // The synchronized lock is this frame's monitor, so it serialises only this frame's
    // synchronized calls.
    this.statusField.setText("Movie: " + statusMsg);

  } // showStatus


  @Override
  public void setVisible(final boolean visible)
  {
    // Hiding always pauses playback first. A parentless frame is only marked hidden. A frame whose
    // parent is a MovieFrame is removed from movieFrames so it no longer takes linked updates, and
    // showing it again does not add it back.
    if (!visible)
    {
      this.playerThread.pause();
      if (this.parentFrame == null)
      {
        this.primaryHidden = true;
      }
      else
      {
        if (this.parentFrame instanceof MovieFrame) // i.e not the main display frame
        {
          synchronized (movieFrames)
          {
            // remove this from the list of frames that the main frame is spying on
            final ListIterator<MovieFrame> iter = movieFrames.listIterator();
            while (iter.hasNext())
            {
              if ((iter.next()) == this)
              {
                iter.remove();
                break;
              }
            } // while
          } // synchronized
        }
      }
    }

    // The superclass is called for both showing and hiding, after any pause and removal above.
    super.setVisible(visible);

  }


}
