package com.velsavia.apps.jim;

import com.velsavia.apps.anonymise.AnonymiserFrame;
import com.velsavia.apps.convert.ImageConverterFrame;
import com.velsavia.apps.convert.QueryRetrieveFrame;
import com.velsavia.apps.picture.PictureConverterFrame;
import com.velsavia.apps.rawconvert.RawConverterFrame;
import com.velsavia.imagedisplay.DisplayableImage;
import com.velsavia.imagedisplay.ImageViewer;
import com.velsavia.imagedisplay.NoSliceSelectedException;
import com.velsavia.dicom.Modality;
import com.velsavia.dicomdir.ImportedImage;
import com.velsavia.image.ColourMapping;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.ImageFileChooser;
import com.velsavia.image.ImageSaveException;
import com.velsavia.image.InputImageSelectionPanel;
import com.velsavia.image.IntensityPreset;
import com.velsavia.image.IntensityPresetsMenu;
import com.velsavia.image.InvalidColourMappingException;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.RenderingInterpolationType$RenderingInterpolationTypeButton;
import com.velsavia.image.WritableImage;
import com.velsavia.multisliceimage.roi.Marker;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.platform.Platform;
import com.velsavia.platform.Platform;
import com.velsavia.io.UnsetImageException;
import com.velsavia.util.Beep;
import com.velsavia.util.CanLoadImage;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ChangeableContrast;
import com.velsavia.util.ColourMapActionListener;
import com.velsavia.util.ColourScalesMenu;
import com.velsavia.util.DoneButton;
import com.velsavia.util.FixedSizeLabel;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.ImageLoaderWorker;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.MessageShower;
import com.velsavia.util.RecentImagesMenu;
import com.velsavia.util.SVG;
import com.velsavia.util.SVG$Button;
import com.velsavia.util.WindowGeometry;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jogamp.vecmath.Point3d;

/**
 * Generic frame for displaying an image.
 */
public abstract class ImageDisplayFrame extends JFrame
        implements ImageViewer, CanLoadImage, ChangeableContrast, MessageShower
{
	/** Preference name key for interpolated display of main frame. */
	private static final String interpolationPrefKey = "interpolation";

	/** Preference name key for interpolated display of slave frame(s). */
	private static final String slaveInterpolationPrefKey = "slaveInterpolation";

	public static final boolean ENABLED = false;

	/** Maximum zoom. */
	final static float MAX_ZOOM = 40.0f;

	/** Minimum zoom. */
	final static float MIN_ZOOM = 0.1f;

	/** Zoom step multiple. */
	final static float ZOOM_STEP = 1.2f;

	/** Icon for spawn button. */
	private static final String SPAWN_ICON_PATH = "svg/Spawn.svg";
	/** Icon for spawn button. */
	protected static final Icon spawnIcon = SVG.getIcon(ImageDisplayFrame.class, SPAWN_ICON_PATH, 16, 16);

	/* Menu entry text. */
	/** Load menu entry. */
	public static final String LOAD_TEXT = "Load ...";
	/** Reload menu entry. */
	static final String RELOAD_TEXT = "Reload";
	/** Image converter menu entry. */
	static final String IMAGE_CONVERTER_TEXT = "Image Converter ...";
	/** Raw data converter menu entry. */
	static final String RAW_DATA_CONVERTER_TEXT = "Raw Data Converter ...";
	/** Picture converter menu entry. */
	static final String PICTURE_CONVERTER_TEXT = "Picture Converter ...";
	/** DICOM query and retrieve menu entry. */
	static final String DICOM_QUERY_TEXT = "DICOM Query/Retrieve ...";
	/** Image anonymiser menu entry. */
	static final String ANONYMISER_TEXT = "Image Anonymiser ...";
	/** Save as menu entry. */
	public static final String SAVE_AS_TEXT = "Save As ...";
	/** Manage Fast Saves menu entry. */
	static final String MANAGE_FAST_SAVES_TEXT = "Manage Fast Save Lists ...";
	/** unload menu entry. */
	public static final String UNLOAD_TEXT = "Unload";
	/** spawn menu entry. */
	static final String SPAWN_TEXT = "Spawn";
	/** file manager menu entry. */
	static final String FILE_MANAGER_TEXT = "File Manager ...";
	/** exit menu entry. */
	static final String EXIT_TEXT = "Exit";
	/** close menu entry. */
	static final String CLOSE_TEXT = "Close";
	/** profiles menu entry. */
	static final String PROFILES_TEXT = "Profiles";
	/** ortho views menu entry. */
	private static final String ORTHO_VIEWS_TEXT = "Ortho Views";
	/** overlay image menu entry. */
	static final String OVERLAY_IMAGE_TEXT = "Overlay Image";
	/** image statistics menu entry. */
	static final String IMAGE_STATS_TEXT = "Image Stats";
	/** complex mode menu entry. */
	static final String COMPLEX_MODE_TEXT = "Complex Mode";
	/** CT intensity presets menu entry. */
	static final String CT_INTENSITY_PRESETS_TEXT = "CT Intensity Presets";
	/** Interpolated display menu entry. */
	static final String INTERPOLATED_TEXT = "Interpolated";
	/** Zoom menu entry. */
	static final String ZOOM_TEXT = "Zoom ...";
	/** help menu entry. */
	static final String HELP_TEXT = "Help";
	/** about menu entry. */
	static final String ABOUT_TEXT = "About";
	/** disclaimer menu entry. */
	static final String DISCLAIMER_TEXT = "Disclaimer";
	/** error console menu entry. */
	static final String ERROR_CONSOLE_TEXT = "Error Console";

	/* Toolbar icons. */
	/** zoom in button. */
	private static final String MAG_PLUS_ICON_PATH = "svg/MagPlus.svg";
	/** zoom out button. */
	private static final String MAG_MINUS_ICON_PATH = "svg/MagMinus.svg";
	/** zoom full scale button. */
	private static final String MAG_FULL_SCALE_ICON_PATH = "svg/MagFullScale.svg";

	/**
	 * Shared 3D point.
	 */
	static Point3d lastPoint3d = null;

	/** Overlay colour. */
	static final Color overlayColour = Color.CYAN;

	/** Get a 3D point in the image. */
	abstract Point3d getPoint3d();

	/** Updates the frame; subclasses may refine it. */
	void updateFrame()
	{
		this.updateDisplay();
	}

	/** Interpolation setting for the main image display frame. */
	private static boolean interpolationEnabled = false;

	/** Interpolation setting for the slave image display frame(s). */
	private static boolean slaveInterpolationEnabled = false;

	/**
	 * Returns true if interpolation is enabled for the main image display frame.
	 * The setting is read from permanent storage (the Preferences class).
	 */
	public static boolean isInterpolationEnabled()
	{
		// Returns the value cached in the static initializer and updated by the setter; the
		// preference store is not read again on each call.
		return interpolationEnabled;
	}

	/**
	 * Returns true if interpolation is enabled for slave image display frames (if any).
	 * The setting is read from permanent storage (the Preferences class).
	 */
	public static boolean isSlaveInterpolationEnabled()
	{
		return slaveInterpolationEnabled;
	}

	/**
	 * Sets the interpolation state.
	 *
	 * @param state	if true, interpolation is enabled, otherwise it is disabled.
	 */
	public static void setInterpolationEnabled(boolean state)
	{
		// store in permanent storage
		Preferences.userRoot().node("/com/velsavia/apps/jim").putBoolean(interpolationPrefKey, state);
		// The cached field is updated after the preference is written, so later calls to the
		// getter see the new value without reading storage.
		interpolationEnabled = state;
	}

	/**
	 * Sets the interpolation state.
	 *
	 * @param state	if true, slave interpolation is enabled, otherwise it is disabled.
	 */
	public static void setSlaveInterpolationEnabled(boolean state)
	{
		// store in permanent storage
		Preferences.userRoot().node("/com/velsavia/apps/jim").putBoolean(slaveInterpolationPrefKey, state);
		// Same pattern as the main setting: persist first, then update the cached value that the
		// getter returns.
		slaveInterpolationEnabled = state;
	}

	/**
	 * Runs once, when the class loads, before any frame is built. A missing key reads as false, so
	 * a fresh user profile starts with interpolation off.
	 */
	static
	{
		/*
		 * Read the interpolation setting from the preferences.
		 */
		Preferences userPrefs = Preferences.userRoot().node("/com/velsavia/apps/jim");
		interpolationEnabled = userPrefs.getBoolean(interpolationPrefKey, false);
		slaveInterpolationEnabled = userPrefs.getBoolean(slaveInterpolationPrefKey, false);
	}

	/**
	 * Current complex display mode, initialised from the preferred mode.
	 */
	public ComplexMode complexMode = ComplexMode.getPreferredMode(
		Preferences.userRoot().node("/com/velsavia/apps/jim"));

	/** Toolbar panel for the frame: units button, image selection panel and interpolation button. */
	protected final JPanel toolbarPanel = new JPanel();

	/** Control panel for the frame. */
	protected final ControlPanel controlPanel;

	/** Panel for the slice information. */
	protected final JPanel sliceInfoPanel = new JPanel();

	/** The required aspect ratio for the display panes. */
	PaneAspectRatio paneAspectRatio;

	/**
	 * The position of the mouse (if available). Used to update the intensity information.
	 */
	protected Point mousePoint = null;

	/** Scroll start point. */
	Point2D scrollStartPoint = null;

	/** Zoom start point. */
	Point2D zoomStartPoint = null;

	/** The panel for selecting input image. */
	final InputImageSelectionPanel imageSelectionPanel;

	/** The scrollable display. */
	final ScrollableDisplay scrollableDisplay;

	/** Zoom In toolbar button. */
	final SVG$Button zoomInButton = new SVG$Button(ImageDisplayFrame.class,
												   MAG_PLUS_ICON_PATH,
												   16,
												   16,
												   "Zoom in");
	/** Zoom Out toolbar button. */
	final SVG$Button zoomOutButton = new SVG$Button(ImageDisplayFrame.class,
													MAG_MINUS_ICON_PATH,
													16,
													16,
													"Zoom out");
	/** No Zoom (full scale) button. */
	final SVG$Button zoomFullScaleButton = new SVG$Button(ImageDisplayFrame.class,
														  MAG_FULL_SCALE_ICON_PATH,
														  16,
														  16,
														  "No zoom");
	/** interpolationButton button. */
	final RenderingInterpolationType$RenderingInterpolationTypeButton interpolationButton =
		new RenderingInterpolationType$RenderingInterpolationTypeButton(this);

	/** Units button. */
	private final UnitsButton unitsButton;

	/** The label for the slice number. */
	protected final JLabel sliceNumberLabel = new FixedSizeLabel("99999", Color.BLACK);

	/** The label for the x-coordinate. */
	protected final JLabel xLabel = new FixedSizeLabel("-1234.56", Color.BLACK);

	/** The label for the y-coordinate. */
	protected final JLabel yLabel = new FixedSizeLabel("-1234.56", Color.BLACK);

	/** The label for the intensity or luminance. */
	protected final JLabel intensityLabel = new FixedSizeLabel("12345678910", Color.BLACK);

	/** units label for x. */
	private final JLabel xUnitsLabel = new JLabel(UnitsButton.getUnitsLabel());

	/** units label for y. */
	private final JLabel yUnitsLabel = new JLabel(UnitsButton.getUnitsLabel());

	/** Prefix for the intensity label. */
	private static final String INTENSITY_PREFIX = "Intensity=";
	/** Prefix for the luminance label. */
	private static final String LUMINANCE_PREFIX = "Luminance=";
	/** Prefix for the real part label. */
	private static final String REAL_PART_PREFIX = "Real part=";
	/** Prefix for the imaginary part label. */
	private static final String IMAGINARY_PART_PREFIX = "Imaginary part=";
	/** Prefix for the magnitude label. */
	private static final String MAGNITUDE_PREFIX = "Magnitude=";
	/** Prefix for the phase label. */
	private static final String PHASE_PREFIX = "Phase=";

	/** The label for the intensity caption. */
	private final JLabel intensityCaptionLabel = new JLabel(INTENSITY_PREFIX);

	/** Panel for the bottom buttons. */
	protected final JPanel bottomPanel = new JPanel();

	/** The status field. */
	final JTextField statusField = new JTextField();

	/**
	 * The done button.
	 */
	final DoneButton doneButton;

	/** Info (?) button. */
	protected final InfoButton infoButton = new InfoButton(this);

	/* The menu bar and menus. */
	/** The menu bar. */
	final JMenuBar menuBar = new JMenuBar();
	/** The File menu. */
	final JMenu fileMenu = new JMenu("File");
	/** The View menu. */
	final JMenu viewMenu = new JMenu("View");

	/* Menu items. */
	/** Load menu item. */
	protected final JMenuItem loadMenuItem = new JMenuItem(LOAD_TEXT);

	/** Reload menu item. */
	protected final JMenuItem reloadMenuItem = new JMenuItem(RELOAD_TEXT);

	/** Recently loaded images menu. */
	protected final RecentImagesMenu recentImagesMenu;

	/** image converter menu item. */
	final JMenuItem imageConverterMenuItem = new JMenuItem(IMAGE_CONVERTER_TEXT);

	/** raw data converter menu item. */
	final JMenuItem rawDataConverterMenuItem = new JMenuItem(RAW_DATA_CONVERTER_TEXT);

	/** picture converter menu item. */
	final JMenuItem pictureConverterMenuItem = new JMenuItem(PICTURE_CONVERTER_TEXT);

	/** DICOM query and retrieve menu item. */
	protected final JMenuItem dicomQueryMenuItem = new JMenuItem(DICOM_QUERY_TEXT);

	/** Image anonymiser menu item. */
	protected final JMenuItem anonymiserMenuItem = new JMenuItem(ANONYMISER_TEXT);

	/** save as menu item. */
	final JMenuItem saveAsMenuItem = new JMenuItem(SAVE_AS_TEXT);

	/** manage Fast Saves menu item. */
	final JMenuItem manageFastSavesMenuItem = new JMenuItem(MANAGE_FAST_SAVES_TEXT);

	/** unload menu item. */
	final JMenuItem unloadMenuItem = new JMenuItem(UNLOAD_TEXT);

	/** file manager menu item. */
	final JMenuItem fileManagerMenuItem = new JMenuItem(FILE_MANAGER_TEXT);

	/** Exit/close menu item. */
	JMenuItem closeMenuItem = null;

	/** Profiles menu item. */
	final JMenuItem profilesMenuItem = new JMenuItem(PROFILES_TEXT);

	/** Ortho views menu item. */
	final JMenuItem orthoViewsMenuItem = new JMenuItem(ORTHO_VIEWS_TEXT);

	/** Overlay image menu item. */
	final JMenuItem overlayMenuItem = new JMenuItem(OVERLAY_IMAGE_TEXT);

	/** Image statistics menu item. */
	final JMenuItem imageStatsMenuItem = new JMenuItem(IMAGE_STATS_TEXT);

	/** Colour bar menu item. */
	final JMenuItem colourBarMenuItem = new JMenuItem("Colour Bar");

	/** Colour scales menu. */
	final ColourScalesMenu colourScalesMenu;

	/** CT intensity presets menu. */
	private final IntensityPresetsMenu intensityPresetsMenu;

	/** Zoom ... menu item. */
	final JMenuItem zoomMenuItem = new JMenuItem(ZOOM_TEXT);

	/** Worker for saving the image. */
	ImageSaverWorker imageSaverWorker = null;

	/** Info viewer frame. */
	InfoViewerFrame infoViewerFrame = null;

	/** image converter frame. */
	ImageConverterFrame imageConverterDialog = null;

	/** raw data converter frame. */
	RawConverterFrame rawDataConverterDialog = null;

	/** picture converter frame. */
	PictureConverterFrame pictureConverterDialog = null;

	/** Ortho views dialog. */
	OrthogonalViewsDialog orthogonalViewsDialog = null;

	/** Profiles dialog. */
	ProfilesDialog profilesDialog = null;

	/** Image overlay dialog. */
	ImageOverlayDialog imageOverlayDialog = null;

	/** Image statistics dialog. */
	ImageStatsDialog imageStatsDialog = null;

	/** Colour bar dialog. */
	ColourBarDialog colourBarDialog = null;

	/** Image anonymiser frame. */
	static AnonymiserFrame anonymiserDialog = null;

	/**
	 * The name of the current file.
	 */
	String currentFileName = null;

	/** File chooser, so we remember which directories we've had a look in. */
	ImageFileChooser.LoadChooser fileChooser = null;

	/**
	 * The displayed image, or null if none is loaded.
	 */
	ViewableImage viewableImage = null;

	/**
	 * Lock for the viewableImage reference.
	 */
	private final Object imageLock = new Object();

	/**
	 * The parent frame, or null if we don't have one.
	 */
	ImageDisplayFrame parentFrame;

	/**
	 * The point shared by the linked display frames, in normalized coordinates and slice, or null
	 * if none has been set. It is set through MainDisplayFrame.setSharedPoint.
	 */
	static Point3d sharedPoint = null;

	/**
	 * Index reported by getSliceNumber().
	 */
	Integer sliceIndex = Integer.valueOf(1);

	/**
	 * Reference to the latest ImageLoaderWorker task.
	 */
	private ImageLoaderWorker imageLoaderWorker = null;

	/** Interpolation menu item. */
	JCheckBoxMenuItem interpolatedMenuItem = new JCheckBoxMenuItem(INTERPOLATED_TEXT,
																   slaveInterpolationEnabled);

	/**
	 * Constructor for when we have no parent frame.
	 *
	 * @param geometry image appearance for starting only
	 */
	ImageDisplayFrame(final WindowGeometry geometry)
	{
		this(null, geometry);
	}

	/**
	 * Constructor for when we have a parent frame.
	 *
	 * @param parent   parent frame that has spawned us.
	 * @param geometry image appearance for starting only
	 */
	ImageDisplayFrame(final ImageDisplayFrame parent, final WindowGeometry geometry)
	{
		// "Jim" is the window title for both top-level frames and spawned frames.
		super("Jim");

		this.parentFrame = parent;

		this.setIconImages(JimIcon.getImages());
		this.statusField.setEditable(false);
		this.statusField.setBackground(Color.white);
		// The status field must exist before this call. It does, because field initialisers run
		// before the constructor body. With a null message the field shows the bare "Jim:" prefix.
		this.clearStatus();

		// panel for selecting the input image
		this.imageSelectionPanel = new InputImageSelectionPanel(this, true);
		this.imageSelectionPanel.setToolTipText("Edit to load a new file");
		this.imageSelectionPanel.addFileChangeCommitListener(new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent e)
			{
				try
				{
					// Committing an edit in the selection panel loads that image through setImage.
					// setImage waits for any earlier load to finish and then runs the new one on a
					// worker thread.
					ImageDisplayFrame.this.setImage(ImageDisplayFrame.this.imageSelectionPanel.getReadableImage());
				}
				catch (UnsetImageException uie)
				{
					// An unset image only updates the status line; no error dialog is shown.
					ImageDisplayFrame.this.showStatus(uie.getMessage());
				}
				catch (InvalidImageException iie)
				{
					// An invalid image is reported both in a dialog and in the status line.
					ImageDisplayFrame.this.showError(iie.getMessage());
					ImageDisplayFrame.this.showStatus(iie.getMessage());
				}
			}
		});

		// One listener instance is shared by all the File and View menu items added below.
		ImageDisplayFrame$MenuActionListener menuActionListener = new ImageDisplayFrame$MenuActionListener(this);
		ColourMapActionListener colourMapActionListener = new ColourMapActionListener(this);

		/* Create the file menu. */
		this.fileMenu.setMnemonic(KeyEvent.VK_F);

		// Load
		this.loadMenuItem.addActionListener(menuActionListener);
		this.loadMenuItem.setAccelerator(KeyStroke.getKeyStroke(
			KeyEvent.VK_L, InputEvent.CTRL_DOWN_MASK));
		this.fileMenu.add(this.loadMenuItem);

		// Reload
		this.reloadMenuItem.addActionListener(menuActionListener);
		this.reloadMenuItem.setAccelerator(KeyStroke.getKeyStroke(
			KeyEvent.VK_R, InputEvent.CTRL_DOWN_MASK));
		this.fileMenu.add(this.reloadMenuItem);
		// Reload stays disabled until an image is loaded. loadImage enables it and unloadImage
		// disables it again.
		this.reloadMenuItem.setEnabled(false);

		// Recently loaded images list
		this.recentImagesMenu = new RecentImagesMenu(this);
		this.fileMenu.add(this.recentImagesMenu);

		// Image converter
		this.imageConverterMenuItem.addActionListener(menuActionListener);
		this.fileMenu.add(this.imageConverterMenuItem);

		// Raw data converter
		this.rawDataConverterMenuItem.addActionListener(menuActionListener);
		this.fileMenu.add(this.rawDataConverterMenuItem);

		// Picture converter
		this.pictureConverterMenuItem.addActionListener(menuActionListener);
		this.fileMenu.add(this.pictureConverterMenuItem);

		this.fileMenu.addSeparator();

		// DICOM Query/Retrieve
		this.dicomQueryMenuItem.addActionListener(menuActionListener);
		this.fileMenu.add(this.dicomQueryMenuItem);

		this.fileMenu.addSeparator();

		// Image Anonymiser
		this.anonymiserMenuItem.addActionListener(menuActionListener);
		this.fileMenu.add(this.anonymiserMenuItem);

		// save as menu item
		this.saveAsMenuItem.addActionListener(menuActionListener);
		this.saveAsMenuItem.setAccelerator(KeyStroke.getKeyStroke(
			KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK));
		// Save As must be in the menu before setFastSaves runs, because fast-save items are
		// inserted directly after it. If Save As is not found, the insert position stays 0 and the
		// items go to the top of the menu.
		this.fileMenu.add(this.saveAsMenuItem);
		// Saving needs an image, so this item starts disabled and follows the load and unload
		// state.
		this.saveAsMenuItem.setEnabled(false);

		// add the Fast Saves associated with the current Fast Save file set.
		this.setFastSaves(FastSaveFileSet.getCurrentSet());

		// manage Fast Save lists menu item
		this.manageFastSavesMenuItem.addActionListener(menuActionListener);
		this.fileMenu.add(this.manageFastSavesMenuItem);

		// separator
		this.fileMenu.addSeparator();

		// pop the unload menu item into the File menu
		this.unloadMenuItem.addActionListener(menuActionListener);
		this.unloadMenuItem.setAccelerator(KeyStroke.getKeyStroke(
			KeyEvent.VK_U, InputEvent.CTRL_DOWN_MASK));
		// Like reload and save, unload is enabled only while an image is loaded.
		this.unloadMenuItem.setEnabled(false); // disable if no image is loaded
		this.fileMenu.add(this.unloadMenuItem);

		// pop the file manager menu item into the File menu
		this.fileManagerMenuItem.addActionListener(menuActionListener);
		this.fileManagerMenuItem.setAccelerator(KeyStroke.getKeyStroke(
			KeyEvent.VK_M, InputEvent.CTRL_DOWN_MASK));
		this.fileMenu.add(this.fileManagerMenuItem);

		// separator
		this.fileMenu.addSeparator();

		// Quit/Close
		if (this.parentFrame == null)
		{
			// A top-level frame (no parent) offers Exit; a spawned frame offers Close.
			this.closeMenuItem =
				new JMenuItem(EXIT_TEXT);
		}
		else
		{
			this.closeMenuItem =
				new JMenuItem(CLOSE_TEXT);
		}
		// Alt+F4 is bound to the same item whether it reads Exit or Close.
		this.closeMenuItem.setAccelerator(KeyStroke.getKeyStroke(
			KeyEvent.VK_F4, InputEvent.ALT_DOWN_MASK));
		this.closeMenuItem.addActionListener(menuActionListener);
		this.fileMenu.add(this.closeMenuItem);

		this.menuBar.add(this.fileMenu); // add File menu to menu bar

		/* Create the view menu. */
		this.viewMenu.setMnemonic(KeyEvent.VK_V);

		// profiles menu item
		this.profilesMenuItem.addActionListener(menuActionListener);
		this.viewMenu.add(this.profilesMenuItem);

		// ortho views menu item
		this.orthoViewsMenuItem.addActionListener(menuActionListener);
		this.viewMenu.add(this.orthoViewsMenuItem);

		// overlay image menu item
		this.overlayMenuItem.addActionListener(menuActionListener);
		this.viewMenu.add(this.overlayMenuItem);

		// image statistics menu item
		this.imageStatsMenuItem.addActionListener(menuActionListener);
		this.viewMenu.add(this.imageStatsMenuItem);

		// separator
		this.viewMenu.addSeparator();

		// create the colour scales menu
		this.colourScalesMenu = new ColourScalesMenu(colourMapActionListener);
		this.viewMenu.add(this.colourScalesMenu);

		// colour bar menu item
		this.colourBarMenuItem.addActionListener(colourMapActionListener);
		this.viewMenu.add(this.colourBarMenuItem);

		// CT intensity presets menu
		this.intensityPresetsMenu = new IntensityPresetsMenu(this);
		this.viewMenu.add(this.intensityPresetsMenu);

		JMenu complexModeMenu = new JMenu(COMPLEX_MODE_TEXT);
		ButtonGroup complexModeGroup = new ButtonGroup();
		for (ComplexMode cm : ComplexMode.values())
		{
			JRadioButtonMenuItem menuItem = new JRadioButtonMenuItem(cm.toString());
			menuItem.addActionListener(new ComplexModeActionListener(this, cm));
			complexModeMenu.add(menuItem);
			complexModeGroup.add(menuItem);
			// complexMode was set by its field initialiser before this loop runs, so exactly one
			// radio item starts selected.
			if (cm == this.complexMode)
			{
				menuItem.setSelected(true);
			}
		}
		this.viewMenu.add(complexModeMenu);

		// horizontal separator
		this.viewMenu.addSeparator();

		// interpolation menu item
		this.interpolatedMenuItem.addActionListener(menuActionListener);
		this.viewMenu.add(this.interpolatedMenuItem);

		// pane aspect ratio menu item (for setting the image size)
		JMenu disPaneAspectRatioMenu = new JMenu("Pane Shape");
		ButtonGroup disPaneAspectRatioGroup = new ButtonGroup();
		PaneAspectRatio[] ratios = PaneAspectRatio.getRatios();
		JRadioButtonMenuItem menuItem = null;
		for (int i = 0; i < ratios.length; i++)
		{
			menuItem = new JRadioButtonMenuItem(ratios[i].toString());
			menuItem.addActionListener(new ImageDisplayFrame$PaneShapeActionListener(this, ratios[i]));
			disPaneAspectRatioMenu.add(menuItem);
			disPaneAspectRatioGroup.add(menuItem);
			// If no ratio equals the default, no item is selected and paneAspectRatio stays null.
			if (this.parentFrame == null) // top-level frame
			{
				// set the default aspect ratio choice
				if (ratios[i].equals(PaneAspectRatio.defaultRatio))
				{
					menuItem.setSelected(true);
					this.paneAspectRatio = ratios[i];
				}
			}
			else // this is a frame spawned from a top-level frame
			{
				// set this to the aspect ratio chosen by the parent frame
				if (ratios[i].equals(this.parentFrame.getPaneAspectRatio()))
				{
					menuItem.setSelected(true);
					// A spawned frame copies the parent's current shape. If the parent's ratio
					// matches none in the list, the field stays null.
					this.paneAspectRatio = this.parentFrame.getPaneAspectRatio();
				}
			}
		}
		this.viewMenu.add(disPaneAspectRatioMenu);

		// Zoom menu item
		this.zoomMenuItem.addActionListener(menuActionListener);
		// Zoom ... needs an image; loadImage enables it and unloadImage disables it.
		this.zoomMenuItem.setEnabled(false);
		this.viewMenu.add(this.zoomMenuItem);

		this.menuBar.add(this.viewMenu); // add View menu to menu bar

		this.setJMenuBar(this.menuBar);

		/*
		 * Create the scrollable display.
		 */
		this.scrollableDisplay = new ScrollableDisplay(this, geometry);

		/*
		 * Now fill up the contentPane Panel using a GridBag layout.
		 */
		GridBagLayout gridBag = new GridBagLayout();
		this.controlPanel = new ControlPanel(this);

		// toolbar
		this.toolbarPanel.setLayout(gridBag);

		// units button
		this.unitsButton = new UnitsButton(this);
		// The interpolation button's initial state follows the menu item, which was built from the
		// slave interpolation preference.
		this.interpolationButton.setEnabled(this.interpolatedMenuItem.isSelected());

		// layout
		GridBagConstrainer.constrain(this.toolbarPanel,
									 this.unitsButton,
									 0,
									 0,
									 1,
									 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.WEST,
									 0.0,
									 0.0,
									 0,
									 0,
									 0,
									 0);
		// A horizontal weight of 1.0 makes the selection panel take all spare toolbar width. The
		// units and interpolation buttons keep their natural size.
		GridBagConstrainer.constrain(this.toolbarPanel,
									 this.imageSelectionPanel,
									 GridBagConstraints.RELATIVE,
									 0,
									 1,
									 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.WEST,
									 1.0,
									 0.0,
									 0,
									 0,
									 0,
									 1);
		GridBagConstrainer.constrain(this.toolbarPanel,
									 this.interpolationButton,
									 GridBagConstraints.RELATIVE,
									 0,
									 1,
									 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.WEST,
									 0.0,
									 0.0,
									 0,
									 2,
									 0,
									 2);

		// register for events
		this.zoomInButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				zoomIn();
			}
		});
		this.zoomOutButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				zoomOut();
			}
		});
		this.zoomFullScaleButton.addActionListener(
			new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent actionEvent)
				{
					// The field is copied into a local because a loader can replace or clear it.
					// The null check and the calls below must see the same object.
					ViewableImage theImage = viewableImage;
					if (theImage != null)
					{
						setZoom(1.0f, isSlaveView());
						// A display range of (0, 0) centres the view. In MouseZoomListener the
						// centre is computed as position / nCols - 0.5, so an image-centred window
						// gives 0.
						theImage.setDisplayRange(0.0, 0.0, isSlaveView());
					}
				}
			}
		);

		/*
		 * Make Done button.
		 */
		this.doneButton = new DoneButton(this, "Exit", "Exit Jim");

		/*
		 * Now set up the display panel with label and image.
		 */
		JPanel displayPanel = new JPanel();
		displayPanel.setLayout(gridBag);

		// Weights of 1.0 in both directions let the scrollable display absorb all resizing. The
		// control panel only stretches vertically and stays on the east side.
		GridBagConstrainer.constrain(displayPanel,
									 this.scrollableDisplay,
									 0,
									 0,
									 1,
									 1,
									 GridBagConstraints.BOTH,
									 GridBagConstraints.WEST,
									 1.0,
									 1.0,
									 0,
									 0,
									 0,
									 0);
		GridBagConstrainer.constrain(displayPanel,
									 this.controlPanel,
									 GridBagConstraints.RELATIVE,
									 0,
									 1,
									 1,
									 GridBagConstraints.VERTICAL,
									 GridBagConstraints.EAST,
									 0.0,
									 1.0,
									 0,
									 0,
									 0,
									 0);

		/*
		 * Now Panel for intensity label and caption.
		 */
		this.sliceInfoPanel.setLayout(gridBag);
		this.sliceNumberLabel.setForeground(Color.black);
		this.xLabel.setForeground(Color.black);
		this.yLabel.setForeground(Color.black);
		this.intensityLabel.setForeground(Color.black);
		GridBagConstrainer.constrain(this.sliceInfoPanel,
									 new JLabel("Slice"),
									 0,
									 0,
									 1,
									 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.WEST,
									 0.0,
									 1.0,
									 0,
									 0,
									 0,
									 2);
		GridBagConstrainer.constrain(this.sliceInfoPanel,
									 this.sliceNumberLabel,
									 GridBagConstraints.RELATIVE,
									 0,
									 1,
									 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.WEST,
									 0.0,
									 0.0,
									 0,
									 0,
									 0,
									 10);
		GridBagConstrainer.constrain(this.sliceInfoPanel,
									 new JLabel("x="),
									 GridBagConstraints.RELATIVE,
									 0,
									 1,
									 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.WEST,
									 0.0,
									 0.0,
									 0,
									 0,
									 0,
									 2);
		GridBagConstrainer.constrain(this.sliceInfoPanel,
									 this.xLabel,
									 GridBagConstraints.RELATIVE,
									 0,
									 1,
									 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.WEST,
									 0.0,
									 0.0,
									 0,
									 0,
									 0,
									 2);
		GridBagConstrainer.constrain(this.sliceInfoPanel,
									 this.xUnitsLabel,
									 GridBagConstraints.RELATIVE,
									 0,
									 1,
									 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.WEST,
									 0.0,
									 0.0,
									 0,
									 0,
									 0,
									 10);
		GridBagConstrainer.constrain(this.sliceInfoPanel,
									 new JLabel("y="),
									 GridBagConstraints.RELATIVE,
									 0,
									 1,
									 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.WEST,
									 0.0,
									 0.0,
									 0,
									 0,
									 0,
									 2);
		GridBagConstrainer.constrain(this.sliceInfoPanel,
									 this.yLabel,
									 GridBagConstraints.RELATIVE,
									 0,
									 1,
									 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.WEST,
									 0.0,
									 0.0,
									 0,
									 0,
									 0,
									 2);
		GridBagConstrainer.constrain(this.sliceInfoPanel,
									 this.yUnitsLabel,
									 GridBagConstraints.RELATIVE,
									 0,
									 1,
									 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.WEST,
									 0.0,
									 0.0,
									 0,
									 0,
									 0,
									 10);
		GridBagConstrainer.constrain(this.sliceInfoPanel,
									 this.intensityCaptionLabel,
									 GridBagConstraints.RELATIVE,
									 0,
									 1,
									 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.WEST,
									 0.0,
									 1.0,
									 0,
									 0,
									 0,
									 2);
		GridBagConstrainer.constrain(this.sliceInfoPanel,
									 this.intensityLabel,
									 GridBagConstraints.RELATIVE,
									 0,
									 1,
									 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.WEST,
									 1.0,
									 0.0,
									 0,
									 0,
									 0,
									 2);

		/*
		 * Panel to contain the standard buttons (Done etc.)
		 */
		this.bottomPanel.setLayout(gridBag);

		GridBagConstrainer.constrain(this.bottomPanel,
									 this.statusField,
									 0,
									 0,
									 1,
									 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.WEST,
									 1.0,
									 0.0,
									 0,
									 0,
									 0,
									 5);
		GridBagConstrainer.constrain(this.bottomPanel,
									 this.infoButton,
									 GridBagConstraints.RELATIVE,
									 0,
									 1,
									 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.CENTER,
									 0.0,
									 0.0,
									 0,
									 0,
									 0,
									 20);
		GridBagConstrainer.constrain(this.bottomPanel,
									 this.doneButton,
									 GridBagConstraints.RELATIVE,
									 0,
									 1,
									 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.EAST,
									 0.0,
									 0.0,
									 0,
									 0,
									 0,
									 2);

		/*
		 * Now set up the top level panel.
		 */
		Container cp = this.getContentPane();
		cp.setLayout(gridBag);
		GridBagConstrainer.constrain(cp,
									 this.toolbarPanel,
									 0,
									 0,
									 1,
									 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.NORTHWEST,
									 0.0,
									 0.0,
									 1,
									 1,
									 1,
									 1);
		GridBagConstrainer.constrain(cp,
									 displayPanel,
									 0,
									 GridBagConstraints.RELATIVE,
									 1,
									 1,
									 GridBagConstraints.BOTH,
									 GridBagConstraints.WEST,
									 1.0,
									 1.0,
									 1,
									 1,
									 1,
									 1);
		GridBagConstrainer.constrain(cp,
									 this.sliceInfoPanel,
									 0,
									 GridBagConstraints.RELATIVE,
									 1,
									 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.SOUTHWEST,
									 1.0,
									 0.0,
									 1,
									 1,
									 1,
									 1);
		GridBagConstrainer.constrain(cp,
									 this.bottomPanel,
									 0,
									 GridBagConstraints.RELATIVE,
									 1,
									 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.SOUTHWEST,
									 1.0,
									 0.0,
									 1,
									 1,
									 1,
									 1);

		/*
		 * Now register for mouse events.
		 */
		this.scrollableDisplay.getLayoutPanel().addMouseListener(new ImageDisplayFrame$ImageDisplayMouseListener(this));
		this.scrollableDisplay.getLayoutPanel().addMouseMotionListener(new ImageDisplayFrame$ImageDisplayMouseMotionListener(this));
		this.scrollableDisplay.getLayoutPanel().addMouseWheelListener(new ImageDisplayFrame$MouseZoomListener(this));
		// A second pair of listeners handles zoom and scroll. AWT delivers each event to every
		// registered listener, so these run alongside the point-selection listeners above.
		this.scrollableDisplay.getLayoutPanel().addMouseListener(new ImageDisplayFrame$ImageZoomScrollMouseListener(this));
		this.scrollableDisplay.getLayoutPanel().addMouseMotionListener(new ImageDisplayFrame$ImageZoomScrollMouseMotionListener(this));

		// The listener is attached to the frame and every nested component, so zoom and scroll
		// keys work wherever focus sits. Components added after construction do not receive it.
		addKeyListenerRecursive(new ImageDisplayFrame$ZoomScrollKeyListener(this),
								this);

		// mousePoint is still null here, so this blanks the slice, x, y and intensity labels.
		this.updateMouseInfo(false);
	}

	/** Adds a key listener to a component and all its children. */
	static void addKeyListenerRecursive(KeyListener kl, Container cont)
	{
		cont.addKeyListener(kl);
		for (Component child : cont.getComponents())
		{
			// Buttons are skipped entirely, not just their children. Keys typed while a button has
			// focus are therefore not treated as zoom or scroll keys.
			if (child instanceof Container && !(child instanceof AbstractButton))
			{
				addKeyListenerRecursive(kl, (Container) child);
			}
			// The LayoutPanel that shows the image is a Canvas, not a container, and a click on
			// the image gives it the focus.
			else if (!(child instanceof Container))
			{
				child.addKeyListener(kl);
			}
		}
	}

	/**
	 * Returns this frame.
	 *
	 * @return this frame.
	 */
	@Override
	public JFrame getFrame()
	{
		return this;
	}

	/**
	 * Returns the label of this display: its number, as shown in its title and in the titles of
	 * the windows that belong to it.
	 *
	 * @return the label.
	 */
	String getLabel()
	{
		return String.valueOf(this.sliceIndex);
	}

	/**
	 * Returns the slice index.
	 *
	 * @return the slice index.
	 */
	@Override
	public Integer getSliceNumber()
	{
		return this.sliceIndex;
	}

	// keep this around so as not to double instantiate
	private static AboutDialog aboutDialog = null;
	private static Object aboutDialogLock = new Object();

	/**
	 * Shows the About Jim dialog.
	 *
	 * @param parent the parent ImageDisplayFrame.
	 */
	static void showAboutDialog(final ImageDisplayFrame parent)
	{
		// One dialog is shared by all frames. The lock stops two callers from each creating one.
		// The dialog's parent is whichever frame first asked for it.
		synchronized (aboutDialogLock)
		{
			if (aboutDialog == null)
			{
				aboutDialog = new AboutDialog(parent, Jim.license);
			}
			aboutDialog.setVisible(true);
		}
	}

	/**
	 * Closes the about dialog.
	 */
	static void closeAboutDialog()
	{
		synchronized (aboutDialogLock)
		{
			// After this, the next showAboutDialog builds a fresh dialog.
			aboutDialog = null;
		}
	}

	/**
	 * Returns true if there is an image loaded.
	 *
	 * @return true if there is an image loaded.
	 */
	@Override
	public boolean isImageLoaded()
	{
		synchronized (this.imageLock)
		{
			return this.viewableImage != null;
		}
	}

	/**
	 * Returns the viewable image.
	 *
	 * @return the viewable image (or null if one not loaded).
	 */
	public ViewableImage getViewableImage()
	{
		// This read is not locked, so callers should copy the result once. A loader may replace
		// the reference between two reads.
		return this.viewableImage;
	}

	/**
	 * Returns the viewable image.
	 *
	 * @return the viewable image (or null if one not loaded).
	 */
	@Override
	public ReadableImage getImage()
	{
		return this.getViewableImage();
	}

	/**
	 * Sets the viewable image reference.
	 *
	 * @param v the new viewable image
	 */
	public void setViewableImage(final ViewableImage v)
	{
		synchronized (this.imageLock)
		{
			this.viewableImage = v;
		}
	}

	/**
	 * Returns the number of slices in the loaded image.
	 *
	 * @return the number of image slices (1 if no image loaded).
	 */
	int getSliceCount()
	{
		synchronized (this.imageLock)
		{
			if (viewableImage != null)
			{
				// imageLock is reentrant, so getSliceCount can be called while getCurrentSlice or
				// getCurrentFrame already holds it.
				return viewableImage.getNSlices();
			}
			return 1;
		}
	}

	/**
	 * Returns the number of frames in the loaded image.
	 *
	 * @return the number of image frames (1 if no image loaded).
	 */
	int getFrameCount()
	{
		synchronized (this.imageLock)
		{
			if (viewableImage != null)
			{
				return viewableImage.getNFrames();
			}
			return 1;
		}
	}

	/**
	 * Returns the current slice number (0-based).
	 * <p>
	 * If there is no loaded image, this will always return 0.
	 *
	 * @return the current slice number (0-based).
	 */
	int getCurrentSlice()
	{
		synchronized (this.imageLock)
		{
			if (viewableImage != null)
			{
				Integer selectedSlice = viewableImage.getSelectedSlice();
				if (selectedSlice != null)
				{
					// The selected index counts slices across all frames, as frame * nSlices +
					// slice. With 20 slices, index 45 gives slice 5 here and frame 2 in
					// getCurrentFrame.
					return selectedSlice.intValue() % getSliceCount();
				}
			}
			return 0;
		}
	}

	/**
	 * Returns the current frame number (0-based).
	 * <p>
	 * If there is no loaded image or no frame selected, this will always return 0.
	 *
	 * @return the current frame number (0-based).
	 */
	int getCurrentFrame()
	{
		synchronized (this.imageLock)
		{
			if (viewableImage != null)
			{
				Integer selectedSlice = viewableImage.getSelectedSlice();
				if (selectedSlice != null)
				{
					// Integer division gives the frame part of the combined index; see
					// getCurrentSlice.
					return selectedSlice.intValue() / getSliceCount();
				}
			}
			return 0;
		}
	}

	/**
	 * Whether slice and frame selection are enabled.
	 *
	 * @return true.
	 */
	boolean isSliceNavigable()
	{
		return true;
	}

	/**
	 * Displays an image in a scratch image display dialog.
	 *
	 * @param overlay the image to display.
	 */
	@Override
	public void setOverlayImage(ReadableImage overlay)
	{
		// A new dialog is built on every call, and no reference to it is kept here.
		new ScratchImageDisplayDialog(this, overlay);
	}

	/**
	 * Returns the current rectangle for this image (pane coordinates).
	 *
	 * @return the current rectangle for this image pane coordinates, or null if no image is loaded.
	 */
	Rectangle getImageBounds()
	{
		synchronized (this.imageLock)
		{
			if (viewableImage != null)
			{
				return viewableImage.getCurrentRectangle();
			}
		}

		return null;
	}

	/**
	 * Sets the colour scale and inverted state for the current image.
	 * Passing a null colour mapping selects the native colour map in the menu.
	 *
	 * @param newColourMapping the new colour mapping to use.
	 * @param invertedState    whether the colour scale should be inverted.
	 */
	@Override
	public void setColourMapping(ColourMapping newColourMapping, boolean invertedState)
	{
		if (newColourMapping == null)
		{
			// A null mapping only selects the native entry in the menu. The image itself is left
			// unchanged, because the block below is skipped.
			this.colourScalesMenu.setNativeColourMappingSelected();
		}
		else
		{
			this.colourScalesMenu.setSelectedColourMapping(newColourMapping);
		}
		this.colourScalesMenu.setInverted(invertedState);

		if (this.colourBarDialog != null)
		{
			// The colour bar is passed the mapping even when it is null.
			this.colourBarDialog.setColourMapping(newColourMapping, invertedState);
			this.colourBarDialog.repaint();
		}

		if (newColourMapping != null)
		{
			ViewableImage theImage = this.viewableImage;
			if (theImage != null)
			{
				// The cursor is restored in finally, so an exception from the image cannot leave
				// the frame showing busy.
				this.busyCursors();
				try
				{
					theImage.setColourMapping(newColourMapping, invertedState);
					this.syncLinkedImages();
					this.scrollableDisplay.getLayoutPanel().repaint();
				}
				finally
				{
					this.readyCursors();
				}
			}
		}
	}

	/**
	 * Sets the complex display mode.
	 *
	 * @param complexMode we want to set the mode to.
	 */
	void setComplexMode(ComplexMode complexMode)
	{
		// The mode is stored even when no image or a non-complex image is loaded, so later loads
		// and the intensity label use it.
		this.complexMode = complexMode;

		ViewableImage theImage = this.viewableImage;
		// Only complex data needs recomputing. For other types the mode just changes how later
		// values are labelled.
		if (theImage != null && theImage.getPresentationPixelDataType().isComplex())
		{
			this.busyCursors();
			try
			{
				// need to update stats for all slices
				int nSlices = theImage.getTotalNSlices();
				// Every slice of every frame is refreshed so that per-slice statistics reflect the
				// new mode before the histogram is rebuilt.
				for (int s = 0; s < nSlices; s++)
				{
					theImage.refreshSlice(s, true, false);
				}
				theImage.computeHistogram();

				// need to update min and max in contrast adjusters
				double minPixelValue = theImage.getMinPixelValue(this.complexMode);
				double maxPixelValue = theImage.getMaxPixelValue(this.complexMode);
				PixelDataType theType = theImage.getPresentationPixelDataType();

				// The adjuster ranges must be set before setContrast below, because setContrast
				// takes its absolute bounds from contrastMinAdj.
				this.controlPanel.contrastPanel.contrastMinAdj.setRange(minPixelValue, maxPixelValue, theType);
				this.controlPanel.contrastPanel.contrastMaxAdj.setRange(minPixelValue, maxPixelValue, theType);

				// The window is recomputed for all slices, because the old window was chosen for
				// values in the previous mode.
				theImage.autoWindow(true);
				double[] newDisplayRange = theImage.getDisplayRange();
				this.setContrast(newDisplayRange[0], newDisplayRange[1]);

				theImage.updateRangeForMode(this.colourScalesMenu.getInverted(), this.complexMode);

				this.scrollableDisplay.getLayoutPanel().repaint();
				// Phase and magnitude read as nouns ("image phase displayed"); real and imaginary
				// get the word "part".
				if (complexMode == ComplexMode.PHASE || complexMode == ComplexMode.MAGNITUDE)
				{
					this.showStatus("image " + complexMode + " displayed");
				}
				else
				{
					this.showStatus("image " + complexMode + " part displayed");
				}
			}
			catch (InvalidImageException iie)
			{
				this.showStatus(iie.getMessage());
				this.showError(iie.getMessage());
			}
			finally
			{
				this.readyCursors();
			}
		}
	}

	/**
	 * Set zoom for image display.
	 *
	 * @param zoom the zoom factor: 1.0 shows the image 1:1.
	 * @param all  passed on to the image when setting its zoom.
	 */
	void setZoom(float zoom, boolean all)
	{
		ViewableImage theImage = this.viewableImage;
		if (theImage != null)
		{
			if (zoom > MAX_ZOOM)
			{
				// An out-of-range zoom is clamped by calling this method once more with the limit,
				// for example 50 becomes 40. The clamped call passes isSlaveView() instead of the
				// all argument.
				this.setZoom(MAX_ZOOM, this.isSlaveView());
			}
			else if (zoom < MIN_ZOOM)
			{
				this.setZoom(MIN_ZOOM, this.isSlaveView());
			}
			else
			{
				theImage.setZoom(zoom, all);
				if (theImage.hasSelectedSlice())
				{
					this.refreshSlice(true);
				}
				else
				{
					this.updateDisplay();
				}
				if (this.profilesDialog != null && this.profilesDialog.isVisible())
				{
					theImage.updateProfileData(this.profilesDialog);
				}
				// The zoom is read back from the image for the status message, instead of reusing
				// the requested value.
				zoom = theImage.getZoom();

				this.updateZoomControls();
				// Float products such as 1.2 * (1 / 1.2) may not land exactly on 1.0, so a small
				// tolerance band counts as full size.
				if (zoom > 0.9999 && zoom < 1.0001)
				{
					this.showStatus("image shown full size");
				}
				else
				{
					this.showStatus("zoomed " + LocaleIndependentFormats.TWO_DP_PERCENTAGE_FORMAT.format(zoom));
				}
			}
		}
	}

	/**
	 * Zoom in with predefined zoom increment.
	 */
	void zoomIn()
	{
		// Each step multiplies by 1.2: 1.0, then 1.2, then 1.44. setZoom clamps the result at
		// MAX_ZOOM.
		this.zoomByFactor(ZOOM_STEP);
	}

	/**
	 * Zoom in by a given increment.
	 *
	 * @param factor the factor to zoom in by, should be > 1.0f
	 */
	void zoomByFactor(float factor)
	{
		synchronized (this.imageLock)
		{
			if (this.viewableImage != null)
			{
				// imageLock is reentrant, so setZoom and the calls it makes can take it again
				// while it is held here.
				this.setZoom(this.viewableImage.getZoom() * factor, this.isSlaveView());
			}
		}
	}

	/**
	 * Zoom out with predefined zoom increment.
	 */
	void zoomOut()
	{
		this.zoomByInverseFactor(ZOOM_STEP);
	}

	/**
	 * Zoom out by a given increment.
	 *
	 * @param factor the factor to zoom out by, should be > 1.0f
	 */
	void zoomByInverseFactor(float factor)
	{
		synchronized (this.imageLock)
		{
			if (this.viewableImage != null)
			{
				// check that we're not making the image disappear
				Rectangle currentRectangle = this.viewableImage.getCurrentRectangle();
				if (currentRectangle != null)
				{
					// This raises the factor for small rectangles so that each step shrinks the
					// rectangle by about one pane pixel or more. For width 3 the minimum is 4/3 ≈
					// 1.33, which replaces 1.2; for width 100 it is 1.01, so 1.2 is kept. The
					// height check can raise the factor further.
					if (factor <= (currentRectangle.getWidth() + 1.0) / currentRectangle.getWidth())
					{
						factor = (float) ((currentRectangle.getWidth() + 1.0) / currentRectangle.getWidth());
					}
					if (factor <= (currentRectangle.getHeight() + 1.0) / currentRectangle.getHeight())
					{
						factor = (float) ((currentRectangle.getHeight() + 1.0) / currentRectangle.getHeight());
					}
				}

				// A result below MIN_ZOOM is clamped to MIN_ZOOM by setZoom.
				this.setZoom(this.viewableImage.getZoom() / factor, this.isSlaveView());
			}
		}
	}

	/**
	 * Update the zoom controls.
	 */
	void updateZoomControls()
	{
		synchronized (this.imageLock)
		{
			if (viewableImage == null)
			{
				// With no image, zoom buttons and scrolling are all off. Only the image-loaded
				// branch turns them back on.
				this.zoomInButton.setEnabled(false);
				this.zoomOutButton.setEnabled(false);
				this.zoomFullScaleButton.setEnabled(false);
				this.scrollableDisplay.setScrollEnabled(false);
			}
			else
			{
				boolean selectedSlice = viewableImage.hasSelectedSlice();
				boolean zoomLinked = viewableImage.isZoomUniform();
				boolean windowLinked = viewableImage.isWindowUniform();
				float zoom = viewableImage.getZoom();

				// scrolling is allowed if we're looking at a single slice or the window is uniform
				this.scrollableDisplay.setScrollEnabled(selectedSlice || windowLinked);

				// Step buttons disable one step before a limit would be crossed. At zoom 35, 35 *
				// 1.2 = 42 ≥ 40 disables zoom in; at 0.11, 0.11 / 1.2 ≈ 0.092 < 0.1 disables zoom
				// out.
				if (selectedSlice || zoomLinked)
				{
					// selected slice, or zoom is uniform - enable zoom in / out buttons
					this.zoomInButton.setEnabled(zoom * ZOOM_STEP < MAX_ZOOM);
					this.zoomOutButton.setEnabled(zoom / ZOOM_STEP > MIN_ZOOM);
				}
				else
				{
					// disable zooming in / out and scrolling
					this.zoomInButton.setEnabled(false);
					this.zoomOutButton.setEnabled(false);
					this.scrollableDisplay.setScrollEnabled(false); // nb - overrides setScrollEnabled above
				}

				// Full scale is always allowed while an image is loaded, even when stepwise zoom
				// is not.
				this.zoomFullScaleButton.setEnabled(true);

				// The scroll bars can only stand for one window position. They are synced only
				// when a single slice is selected, or when zoom and window are uniform across
				// slices.
				if (selectedSlice || (zoomLinked && windowLinked))
				{
					Rectangle currentRectangle = viewableImage.getCurrentRectangle();
					if (currentRectangle != null)
					{
						// The image's window centre and window width getters supply the x and y
						// scroll positions here, matching syncScrollPosition.
						this.scrollableDisplay.setViewport(viewableImage.getNCols(),
														   viewableImage.getNRows(),
														   (int) currentRectangle.getWidth(),
														   (int) currentRectangle.getHeight(),
														   viewableImage.getWindowCentre(),
														   viewableImage.getWindowWidth(),
														   false);
					}
					else
					{
						// no displayed slice
						this.scrollableDisplay.resetScroll();
					}
				}
			}
		}
	}

	/**
	 * Returns the name of the current file.
	 *
	 * @return the name of the file containing the image, the image's suggested file name if none was set,
	 * or null if no image is loaded.
	 */
	public String getCurrentFileName()
	{
		synchronized (this.imageLock)
		{
			if (this.viewableImage != null)
			{
				// A stored file name takes priority. The image's suggested name is used only when
				// no name has been set.
				if (this.currentFileName != null)
				{
					return this.currentFileName;
				}
				else
				{
					return this.viewableImage.getSuggestedFileName();
				}
			}
			return null;
		}
	}

	/**
	 * Returns true if a slice is visible, as defined by the ViewableImage.
	 *
	 * @return true if slice data should be recorded.
	 */
	@Override
	public boolean isRecording()
	{
		// A local copy keeps the null check and the call on the same object if a loader swaps the
		// image.
		ViewableImage theImage = viewableImage;
		return (theImage != null && theImage.isSliceVisible());
	}

	/**
	 * Set our file name.
	 *
	 * @param fileName the name of the file containing the image.
	 */
	protected void setFileName(String fileName)
	{
		// The text field and the stored name are kept in step, so getCurrentFileName returns what
		// the panel shows.
		this.imageSelectionPanel.setFileText(fileName);
		this.currentFileName = fileName;
	}

	/**
	 * Disables or re-enables the menus and controls that load, save or close.
	 *
	 * @param disable if true, disables, otherwise enables.
	 */
	void setMenusEnabled(boolean disable)
	{
		// The argument means "disable": true turns the items off.
		this.loadMenuItem.setEnabled(!disable);
		this.reloadMenuItem.setEnabled(!disable);
		this.recentImagesMenu.setEnabled(!disable);
		this.imageConverterMenuItem.setEnabled(!disable);
		this.rawDataConverterMenuItem.setEnabled(!disable);
		this.pictureConverterMenuItem.setEnabled(!disable);
		this.dicomQueryMenuItem.setEnabled(!disable);
		this.unloadMenuItem.setEnabled(!disable);
		this.saveAsMenuItem.setEnabled(!disable);
		Component[] fileMenuComponents = this.fileMenu.getMenuComponents();
		for (Component component : fileMenuComponents)
		{
			// Fast-save items are found by type, because their number depends on the current Fast
			// Save set.
			if (component instanceof FastSaveFileSet.FastSaveMenuItem)
			{
				component.setEnabled(!disable);
			}
		}
		// The anonymiser, Manage Fast Saves, File Manager and the whole View menu are not affected
		// by this method.
		this.closeMenuItem.setEnabled(!disable);
		this.doneButton.setEnabled(!disable);
		this.imageSelectionPanel.setEnabled(!disable);
	}

	/**
	 * Gets the scrollable display.
	 *
	 * @return the scrollable display (not null).
	 */
	ScrollableDisplay getScrollableDisplay()
	{
		return this.scrollableDisplay;
	}

	/**
	 * Clears the status display field.
	 */
	private void clearStatus()
	{
		this.showStatus(null);
	}

	/**
	 * Print a message to the status text.
	 *
	 * @param message message to print.
	 */
	@Override
	synchronized public void showStatus(String message)
	{
		// A null message leaves just the "Jim:" prefix. The method is synchronized on the frame,
		// so workers and the UI cannot interleave writes.
		if (message != null)
		{
			this.statusField.setText("Jim: " + message);
		}
		else
		{
			this.statusField.setText("Jim:");
		}
	}

	/**
	 * Shows an error message in a dialog.
	 *
	 * @param message message to print.
	 */
	@Override
	public void showError(String message)
	{
		Beep.boop();
		JOptionPane.showMessageDialog(this,
									  "Error: " + message + ".",
									  "Error!",
									  JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Shows a multi-line error message in a dialog.
	 *
	 * @param lines multiline message to print.
	 */
	@Override
	public void showError(String[] lines)
	{
		Beep.boop();
		// The caller's array is changed in place. With a one-line array, that line gets both the
		// prefix and the trailing period. An empty array throws ArrayIndexOutOfBoundsException.
		lines[0] = "Error: " + lines[0];
		lines[lines.length - 1] = lines[lines.length - 1] + ".";
		JOptionPane.showMessageDialog(this,
									  lines,
									  "Error!",
									  JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Show a suppressible error message.
	 *
	 * @param message message to print.
	 * @return the result of ImageOrganiserFrame.showSuppressibleError.
	 */
	@Override
	public boolean showSuppressibleError(String message)
	{
		return ImageOrganiserFrame.showSuppressibleError(this, message);
	}

	/**
	 * Show a note.
	 *
	 * @param message message to print.
	 */
	void showNote(String message)
	{
		Beep.boop();
		JOptionPane.showMessageDialog(this,
									  "Note: " + message + '.',
									  "Note!",
									  JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Returns the parent window.
	 *
	 * @return the parent window.
	 */
	@Override
	public Window getParentWindow()
	{
		return this;
	}

	/**
	 * Update information about the current mouse position.
	 *
	 * @param broadcast if true, broadcast mouse location to main and slave image displays.
	 */
	void updateMouseInfo(boolean broadcast)
	{
		ViewableImage theImage = this.viewableImage;
		// mousePoint is null while the pointer is outside the display, which sends control
		// straight to the clearing code below.
		if (theImage != null && this.mousePoint != null)
		{
			int x = (int) this.mousePoint.getX();
			int y = (int) this.mousePoint.getY();
			try
			{
				int theSlice = theImage.getSliceAt(this.mousePoint);
				// Slices are shown 1-based, so internal slice 0 is displayed as "1".
				this.sliceNumberLabel.setText(Integer.toString(theSlice + 1));

				// translate the mouse position from pane coordinates to the pixel
				Point2D pixel = theImage.checkedPaneToPixel(x, y, Integer.valueOf(theSlice));
				// The pixel position is fractional. Pixel-unit display floors it below, while
				// real-unit display uses the normalized position.
				double pixelX = pixel.getX();
				double pixelY = pixel.getY();
				double intensity = theImage.getValueAt(new Point2D.Double(pixelX, pixelY),
													   theSlice,
													   this.complexMode);
				Point2D.Double norm = theImage.pixelToNormalized(new Point2D.Double(pixelX, pixelY));

				if (broadcast)
				{
					MainDisplayFrame.setSharedPoint(new Point3d(norm.getX(),
																norm.getY(),
																theSlice),
													(MainDisplayFrame) this);
				}

				// The units choice decides which formatter runs. Real units show normalized
				// coordinates to two decimal places; pixel units show whole pixel indices.
				if (this.isRealUnits())
				{
					this.setRealPointInfo(theSlice,
										  norm.getX(),
										  norm.getY(),
										  intensity,
										  theImage.getPresentationPixelDataType());
				}
				else
				{
					// Flooring maps any point inside a pixel to that pixel's index. For example,
					// 12.7 becomes 12, which setPointInfo displays as 13.
					this.setPointInfo(theSlice,
									  (int) Math.floor(pixelX),
									  (int) Math.floor(pixelY),
									  intensity,
									  theImage.getPresentationPixelDataType());
				}
				// Both exceptions mean the pointer is not over a slice. Control falls through to
				// clear the coordinate and intensity fields.
				return; // don't go on to wipe out the slice number below
			}
			catch (SliceOutOfRangeException soore)
			{
				// carry on...
			}
			catch (NoSliceSelectedException noss)
			{
				// carry on...
			}
		}

		// either the image is not loaded, or the mouse position is not available
		if (theImage == null ||
			this.scrollableDisplay.getLayoutPanel().getLayout().getPaneCount() != 1)
		{
			// With several panes laid out, no single slice applies, so the slice field is blanked.
			// With exactly one pane, the selected slice is still shown.
			this.sliceNumberLabel.setText("");
		}
		else
		{
			Integer theSlice = theImage.getSelectedSlice();
			if (theSlice != null)
			{
				this.sliceNumberLabel.setText(Integer.toString(theSlice.intValue() + 1));
			}
		}
		this.xLabel.setText("");
		this.yLabel.setText("");
		this.intensityLabel.setText("");

		if (broadcast)
		{
			MainDisplayFrame.setSharedPoint(null, (MainDisplayFrame) this);
		}

		if (this.imageStatsDialog != null)
		{
			// The cast picks the Float overload; null tells the stats dialog there is no current
			// pixel value.
			this.imageStatsDialog.setPixelValue((Float) null);
		}
	}

	/**
	 * Sets the position displayed in the information fields to a specified value.
	 *
	 * @param slice     slice number
	 * @param x         x coordinate (in pixels)
	 * @param y         y coordinate (in pixels)
	 * @param intensity the intensity
	 * @param pdt       associated pixel data type, used for formatting
	 */
	void setPointInfo(int slice,
					  int x, int y, double intensity,
					  PixelDataType pdt)
	{
		this.sliceNumberLabel.setText(Integer.toString(slice + 1));
		// Coordinates are shown 1-based, so pixel 0 appears as "1".
		this.xLabel.setText(Integer.toString(x + 1));
		this.yLabel.setText(Integer.toString(y + 1));
		this.setIntensityInfo(intensity, pdt);
	}

	/**
	 * Sets the position displayed in the information fields to a specified value.
	 *
	 * @param slice     slice number
	 * @param x         x coordinate (real units)
	 * @param y         y coordinate (real units)
	 * @param intensity the intensity
	 * @param pdt       associated pixel data type, used for formatting
	 */
	void setRealPointInfo(int slice, double x, double y, double intensity, PixelDataType pdt)
	{
		this.sliceNumberLabel.setText(Integer.toString(slice + 1));
		this.xLabel.setText(LocaleIndependentFormats.TWO_DP_FORMAT.format(x));
		this.yLabel.setText(LocaleIndependentFormats.TWO_DP_FORMAT.format(y));
		this.setIntensityInfo(intensity, pdt);
	}

	/**
	 * Sets the intensity displayed in the information fields to a specified value.
	 *
	 * @param intensity the intensity
	 * @param pdt       associated pixel data type, used for formatting
	 */
	private void setIntensityInfo(final double intensity,
								  final PixelDataType pdt)
	{
		if (Double.isNaN(intensity))
		{
			// NaN is shown as text and cleared in the stats dialog instead of being formatted as a
			// number.
			this.intensityLabel.setText("Not-a-Number");
			if (imageStatsDialog != null)
			{
				imageStatsDialog.setPixelValue((Float) null);
			}
		}
		else
		{
			// The order of checks matters. Colour types are tested first, then FLOAT and DOUBLE,
			// then complex. Anything left is treated as an integer type and shown with no decimal
			// places.
			if (pdt.isColourType())
			{
				this.intensityCaptionLabel.setText(LUMINANCE_PREFIX);
				this.intensityLabel.setText(LocaleIndependentFormats.NO_DP_FORMAT.format(intensity));
			}
			else if (pdt == PixelDataType.FLOAT || pdt == PixelDataType.DOUBLE)
			{
				this.intensityCaptionLabel.setText(INTENSITY_PREFIX);
				this.intensityLabel.setText(LocaleIndependentFormats.FOUR_DP_EXP_FORMAT.format(intensity));
			}
			else if (pdt.isComplex())
			{
				switch (this.complexMode)
				{
					case REAL:
						this.intensityCaptionLabel.setText(REAL_PART_PREFIX);
						this.intensityLabel.setText(LocaleIndependentFormats.FOUR_DP_EXP_FORMAT.format(intensity));
						break;
					case IMAGINARY:
						this.intensityCaptionLabel.setText(IMAGINARY_PART_PREFIX);
						this.intensityLabel.setText(LocaleIndependentFormats.FOUR_DP_EXP_FORMAT.format(intensity));
						break;
					case MAGNITUDE:
						this.intensityCaptionLabel.setText(MAGNITUDE_PREFIX);
						this.intensityLabel.setText(LocaleIndependentFormats.FOUR_DP_EXP_FORMAT.format(intensity));
						break;
					case PHASE:
						this.intensityCaptionLabel.setText(PHASE_PREFIX);
						// Phase gets fixed four decimals with a radian suffix, while the other
						// complex parts use exponent format.
						this.intensityLabel.setText(LocaleIndependentFormats.FOUR_DP_FORMAT.format(intensity) + " rad.");
						break;
					// An unlisted mode leaves the caption and value as they were.
					default:
						break;
				}
			}
			else // other integer types
			{
				this.intensityCaptionLabel.setText(INTENSITY_PREFIX);
				this.intensityLabel.setText(LocaleIndependentFormats.NO_DP_FORMAT.format(intensity));
			}
			if (imageStatsDialog != null)
			{
				// The value is narrowed to float for the stats dialog, so double data loses
				// precision there.
				imageStatsDialog.setPixelValue(Float.valueOf((float) intensity));
			}
		}
	}

	/**
	 * Sets the image units labels.
	 *
	 * @param units the new units.
	 */
	void setUnitsLabels(final String units)
	{
		this.xUnitsLabel.setText(units);
		this.yUnitsLabel.setText(units);
		ViewableImage theImage = this.viewableImage;
		// Profile data carries units, so a visible profiles dialog is refreshed to match.
		if (theImage != null && this.profilesDialog != null && this.profilesDialog.isVisible())
		{
			theImage.updateProfileData(this.profilesDialog);
		}
	}

	/**
	 * Returns true if real units are selected.
	 *
	 * @return true if real units are selected, otherwise image units are selected.
	 */
	boolean isRealUnits()
	{
		// The units choice is a static setting on UnitsButton, so every frame reports the same
		// answer.
		return UnitsButton.isMmSelected();
	}

	/**
	 * Choose a file to load.
	 */
	void chooseFile()
	{
		// A chooser whose directory no longer exists is thrown away, and a fresh chooser is built.
		if (this.fileChooser != null && !this.fileChooser.getCurrentDirectory().exists())
		{
			this.fileChooser = null;
		}

		if (this.fileChooser == null)
		{
			this.fileChooser = new ImageFileChooser.LoadChooser();
		}
		else
		{
			// A kept chooser is rescanned so files created since the last use appear.
			this.fileChooser.rescanCurrentDirectory();
		}

		ViewableImage theImage = this.viewableImage;
		if (theImage != null)
		{
			String theFileName = theImage.getSuggestedFileName();
			if (theFileName != null)
			{
				File theTitle = new File(theFileName);
				File parentFile = theTitle.getParentFile();
				// Start in the directory of the current image when its name has a parent part.
				// Otherwise the chooser keeps its previous directory.
				if (parentFile != null)
				{
					this.fileChooser.setCurrentDirectory(parentFile);
				}
			}
		}

		// Any result other than approve, including closing the dialog, counts as a cancel.
		int returnVal = this.fileChooser.showDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION)
		{
			this.loadFile(this.fileChooser.getSelectedFile());
		}
		else
		{
			this.showStatus("image load cancelled");
		}
	}

	/**
	 * Shows the colour bar dialog.
	 */
	@Override
	public void showColourBar()
	{
		try
		{
			this.busyCursors();

			// The dialog is created once and reused; later calls just show it and refresh its
			// range.
			if (colourBarDialog == null)
			{
				this.colourBarDialog = new ColourBarDialog(this);
			}
			this.colourBarDialog.setVisible(true);

			ViewableImage theImage = this.viewableImage;
			if (theImage != null)
			{
				double[] displayRange = theImage.getDisplayRange();
				// A null display range means the image has not been windowed yet, so the colour
				// bar keeps its current range.
				if (displayRange != null)
				{
					this.colourBarDialog.setRange(displayRange[0],
												  displayRange[1],
												  theImage.getPresentationPixelDataType(),
												  complexMode);
				}
			}
			this.colourBarDialog.repaint();
		}
		finally
		{
			this.readyCursors();
		}
	}

	/**
	 * Shows the image converter dialog.
	 */
	void showImageConverter()
	{
		// getInstance hands back a shared converter, so repeated calls do not stack up windows.
		ImageConverterFrame.getInstance(this).setVisible(true);
	}

	/**
	 * Shows the raw converter dialog.
	 */
	void showRawDataConverter()
	{
		if (this.rawDataConverterDialog == null)
		{
			this.rawDataConverterDialog =
				new RawConverterFrame(this);
		}
		this.rawDataConverterDialog.setVisible(true);
	}

	/**
	 * Shows the picture converter dialog.
	 */
	void showPictureConverter()
	{
		if (this.pictureConverterDialog == null)
		{
			this.pictureConverterDialog =
				new PictureConverterFrame(this);
		}
		this.pictureConverterDialog.setVisible(true);
	}

	/**
	 * Shows the DICOM query and retrieve frame.
	 */
	void showFormatConverter()
	{
		QueryRetrieveFrame.getInstance(this).setVisible(true);
	}

	/**
	 * Shows the image anonymiser frame.
	 */
	void showImageAnonymiser()
	{
		// The anonymiser field is static, so one frame is shared by all display frames. Its parent
		// is the first frame that opened it.
		if (anonymiserDialog == null)
		{
			anonymiserDialog = new AnonymiserFrame(this);
		}
		anonymiserDialog.setVisible(true);
	}

	/**
	 * Save an image using a separate "worker" thread.
	 *
	 * @param initialFileName initial file name for the saved image, or null to prompt for file name.
	 * @param fileType        type of file to save image to.
	 * @param fastSave        if true (and fast saves are logged), the image's suggested file name is passed to the worker.
	 */
	void saveImage(final String initialFileName,
						   final Class<? extends WritableImage> fileType,
						   final boolean fastSave)
	{
		// Only one save may run per frame; a second request is refused until the worker reports
		// done.
		if (this.imageSaverWorker != null &&
			!this.imageSaverWorker.isDone())
		{
			this.showError("image is currently being saved - wait for completion");
			this.showStatus("image save already in progress");
			return;
		}

		try
		{
			this.busyCursors();
			ViewableImage theImage = this.viewableImage;
			// A fast save, when fast saves are to be logged, passes the image's suggested name to
			// the worker to log; otherwise null is passed there.
			this.imageSaverWorker
				= new ImageSaverWorker<>(this, // parent is this
										 initialFileName, // init name
										 fileType, // file type
										 (fastSave && FastSaveFileSet.isLoggingEnabled() ?
										  theImage.getSuggestedFileName() : // fast save, use previous filename
										  null));
			this.imageSaverWorker.execute();
			this.showStatus("image is being saved ...");
		}
		catch (ImageSaveException ise)
		{
			this.showError(ise.getMessage());
			this.showStatus("image not saved: " + ise.getMessage());
		}
		catch (CancelledException ce)
		{
			this.showStatus("image save cancelled");
		}
		finally
		{
			// The busy cursor only covers starting the worker; the save itself continues in the
			// background.
			this.readyCursors();
		}
	}

	/**
	 * Set up the Fast Save menu items.
	 *
	 * @param fastSaveFiles set of Fast Save files.
	 */
	void setFastSaves(FastSaveFileSet fastSaveFiles)
	{
		Component[] menuComponents = this.fileMenu.getMenuComponents();

		int menuPosition = 0;

		// first find the Save As... menu item, remove old fast saves, and set the menu position
		for (int m = menuComponents.length - 1; m >= 0; m--)
		{
			if (menuComponents[m].equals(saveAsMenuItem))
			{
				menuPosition = m + 1;
			}

			if (menuComponents[m] instanceof FastSaveFileSet.FastSaveMenuItem)
			{
				this.fileMenu.remove(menuComponents[m]);
			}
		}

		List<FastSaveFileSet.FastSaveFile> fileArray = fastSaveFiles.getFiles();
		for (FastSaveFileSet.FastSaveFile file : fileArray)
		{
			FastSaveFileSet.FastSaveMenuItem menuItem = new FastSaveFileSet.FastSaveMenuItem(file);
			menuItem.addActionListener(
				new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						// Fast saves pass the item's file name and format, so no dialog is
						// shown; if logging is on, the worker is also given the image's suggested name to log.
						saveImage(menuItem.getFileName(),
								  menuItem.getFormat(),
								  true); // fast save
					}
				}
			);
			// Inserting at an increasing position keeps the items in the order returned by
			// getFiles, directly after Save As.
			this.fileMenu.add(menuItem, menuPosition);
			menuPosition++; // add any later fast saves after this one
		}
	}

	/**
	 * Show the Manage Fast Saves dialog.
	 */
	void showManageFastSaves()
	{
		new FastSaveFileSet.ManageFastSavesDialog(this).setVisible(true);
	}

	/**
	 * Loads an image from a file.
	 *
	 * @param file File object containing image, or null.
	 */
	void loadFile(final File file)
	{
		if (file != null)
		{
			// A real file is always reloaded, even if it is already shown, because reload is true.
			this.loadFromPath(file.toString(),
							  true,
							  true,
							  null);
		}
		else
		{
			// A null file runs the load path with no path, which only unloads the current image.
			this.loadFromPath((String) null, false, false, null);
		}
	}

	/**
	 * Load a new image from a path.
	 *
	 * @param path      the path to the new image
	 * @param reload    if false, do not load if an image is already loaded with this path.
	 * @param beep      passed on to the image loader worker.
	 * @param fieldName the required field name, or null.
	 */
	public void loadFromPath(final String path,
							 final boolean reload,
							 final boolean beep,
							 final String fieldName)
	{
		String currentName = this.getCurrentFileName();
		// An identical path is skipped only when reload is false and an image is already loaded.
		if (!reload &&
			this.viewableImage != null &&
			currentName != null &&
			currentName.equals(path))
		{
			// the named image is already loaded: don't reload it
			return;
		}

		// unloadImage in this class always returns true. An override returning false stops the
		// load before anything is changed.
		if (!this.unloadImage())
		{
			return;
		}

		if (path != null)
		{
			this.showStatus("loading from " + path);
		}

		if (this.imageLoaderWorker != null && !this.imageLoaderWorker.isDone())
		{
			// try to wait for the last task to complete
			try
			{
				// get() blocks the calling thread until the earlier load finishes, so two loads
				// never run at once. An interrupted or cancelled load is ignored.
				this.imageLoaderWorker.get();
			}
			catch (InterruptedException | CancellationException ie)
			{
				// ignore
			}
			catch (ExecutionException ee)
			{
				this.showError(ee.getMessage());
			}
		}

		try
		{
			this.busyCursors();

			if (path != null)
			{
				File imageFile = new File(path);
				// Choosing a directory does not load anything. It becomes user.dir, which
				// openFileManager later prefers over the home directory.
				if (imageFile.isDirectory() && imageFile.exists())
				{
					System.setProperty("user.dir", imageFile.getAbsolutePath());
					this.showStatus(imageFile + " is a directory");
				}
				else
				{
					imageLoaderWorker = new ImageLoaderWorker(this,
															  imageFile,
															  beep,
															  fieldName);
					// The frame is unloaded again just before the worker starts, clearing anything
					// set while waiting for the previous load.
					if (this.unloadImage())
					{
						imageLoaderWorker.execute();
					}
				}
			}
		}
		catch (FileNotFoundException fnfe)
		{
			this.showError(fnfe.getMessage());
		}
		catch (CancelledException ce)
		{
			this.showStatus("image load cancelled");
		}
		catch (OutOfMemoryError ome)
		{
			this.showError("not enough memory to load image");
		}
		finally
		{
			this.readyCursors();
		}
	}

	/**
	 * Sets this frame's image from a ReadableImage, using a worker thread.
	 *
	 * @param image the image to display.
	 */
	@Override
	public void setImage(final ReadableImage image)
	{
		// try to wait for the last task to complete
		if (this.imageLoaderWorker != null && !this.imageLoaderWorker.isDone())
		{
			// As in loadFromPath, the earlier load is awaited first. Unlike loadFromPath, no
			// unload is done here before the new worker starts.
			try
			{
				this.imageLoaderWorker.get();
			}
			catch (InterruptedException | CancellationException ie)
			{
				// ignore
			}
			catch (ExecutionException ee)
			{
				this.showError(ee.getMessage());
			}
		}
		try
		{
			this.imageLoaderWorker =
				new ImageLoaderWorker(this,
									  image);
			this.imageLoaderWorker.execute();
		}
		catch (CancelledException ce)
		{
			this.showStatus(ce.getMessage());
		}
	}

	/**
	 * Unload the currently loaded image.
	 *
	 * @return true.
	 */
	@Override
	public boolean unloadImage()
	{
		this.infoViewerFrame.showNoImage();

		// An empty name clears both the selection panel text and the stored file name.
		this.setFileName("");

		this.clearProfiles();
		if (this.profilesDialog != null)
		{
			this.profilesDialog.unloadImage();
		}

		this.closeOrthogonalViews();

		// Only the reference swap is locked; the dialog and menu updates around it run unlocked.
		synchronized (this.imageLock) // protect the viewableImage reference
		{
			this.viewableImage = null;
		}

		if (this.imageStatsDialog != null && this.imageStatsDialog.isVisible())
		{
			this.imageStatsDialog.refreshStats();
		}

		// This must run after the reference is cleared, so that the sliders take their no-image
		// branch.
		this.resetContrastSliders(); // reset the contrast adjusters
		this.updateZoomControls();

		// disable reload, unload and save menu items
		this.reloadMenuItem.setEnabled(false);
		this.unloadMenuItem.setEnabled(false);
		this.saveAsMenuItem.setEnabled(false);

		// disable any fast saves
		Component[] fileMenuComponents = this.fileMenu.getMenuComponents();
		for (Component component : fileMenuComponents)
		{
			if (component instanceof FastSaveFileSet.FastSaveMenuItem)
			{
				component.setEnabled(false);
			}
		}

		// disable zoom menu item
		this.zoomMenuItem.setEnabled(false);

		// re-enable colourmap menu
		this.colourScalesMenu.setEnabled(true);

		// update the coordinates displayed at the bottom
		this.updateMouseInfo(false);

		// reset inverted state for colour
		this.colourScalesMenu.setInverted(false);

		// clean up canvas
		this.scrollableDisplay.getLayoutPanel().repaint();
		this.showStatus("no image loaded");

		// A GC request after dropping the image lets large pixel buffers be reclaimed before the
		// next load.
		Runtime.getRuntime().gc();
		return true;
	}

	/**
	 * Returns true if a load image task is currently in progress in a background thread.
	 *
	 * @return true if a load image task is currently in progress in a background thread.
	 */
	@Override
	public boolean isLoadInProgress()
	{
		// A worker that is still running means a load is in progress.
		if (this.imageLoaderWorker != null && !this.imageLoaderWorker.isDone())
		{
			return true;
		}

		// image loader no longer running
		this.imageLoaderWorker = null;
		return false;
	}

	/**
	 * Opens a native file manager rooted at the current directory, or, if that doesn't exist, the home directory.
	 */
	void openFileManager()
	{
		// The home directory is the fallback; user.dir is preferred when it exists and may have
		// been set by choosing a directory to load.
		File directory = new File(System.getProperty("user.home"));

		String userDirString = System.getProperty("user.dir");
		if (userDirString != null)
		{
			File userDir = new File(userDirString).getAbsoluteFile(); // try to use user.dir
			if (userDir.exists())
			{
				directory = userDir; // use that
			}
		}

		// Each command is tried in turn. exec throws IOException when the program cannot be
		// started, and that moves on to the next one. A program that starts and then fails still
		// counts as success.
		if (Platform.CURRENT.requiresElevation())
		{
			String[] linuxFileManagers = new String[]{"dolphin",
													  "nautilus",
													  "thunar",
													  "konqueror",
													  "xfe"};
			// try to run them in turn, until one works
			for (String linuxFileManager : linuxFileManagers)
			{
				try
				{
					Runtime.getRuntime().exec(new String[]{linuxFileManager, directory.toString()});
					return;
				}
				catch (IOException ioe)
				{
					// try the next one
				}
			}
		}

		// try desktop integration
		if (Desktop.isDesktopSupported())
		{
			try
			{
				// Desktop integration is tried when no command above could be started, or when
				// elevation is not required.
				Desktop.getDesktop().open(directory);
				return;
			}
			catch (IOException ioe)
			{
				// try next option
			}
		}

		// give up
		this.showError("launching a File Manager is not supported on your computer");
	}

	/**
	 * Loads an image into this frame, as loadImage does.
	 *
	 * @param image        the image to load.
	 * @param loaderWorker the image loader worker.
	 * @throws CancelledException if the loading process was cancelled.
	 */
	@Override
	public void loadImage2(ReadableImage image, ImageLoaderWorker loaderWorker) throws CancelledException
	{
		this.loadImage(image, loaderWorker);
	}

	/**
	 * Returns true if an image is loaded and has a selected slice.
	 *
	 * @return true if an image is loaded and has a selected slice.
	 */
	@Override
	public boolean isImageLoaded2()
	{
		ViewableImage theImage = viewableImage;
		return (theImage != null && theImage.hasSelectedSlice());
	}

	/**
	 * If we have a slider, then enable or disable it.
	 * In general, we don't, so this does nothing.
	 *
	 * @param enabled if true, then enable, otherwise disable.
	 */
	@Override
	public void setSliceEnabled(boolean enabled)
	{
	}

	/**
	 * Load image based on given ReadableImage.
	 * This will be called by ImageLoaderWorker.
	 *
	 * @param image  the ReadableImage to be displayed.
	 * @param worker the loading worker.
	 * @return true if loading succeeded.
	 */
	@Override
	public boolean loadImage(final ReadableImage image, ImageLoaderWorker worker)
	{
		boolean status = true;

		try
		{
			this.busyCursors();

			// A null image returns false; the finally block still restores the cursor and
			// repaints.
			if (image == null)
			{
				return false;
			}

			// check for native colour map
			ColourMapping nativeColourMapping = null;
			try
			{
				// A broken native colour map is ignored and the image loads without one.
				nativeColourMapping = image.getNativeColourMapping();
			}
			catch (InvalidColourMappingException icme)
			{
				// carry on...
			}

			// The native mapping is recorded even when it is null, so a previous image's native
			// map is cleared.
			this.colourScalesMenu.setNativeColourMapping(nativeColourMapping);
			if (nativeColourMapping != null)
			{
				this.setColourMapping(nativeColourMapping,
									  this.colourScalesMenu.getInverted());
			}

			// The whole setup runs under the image lock. Calls below such as setContrast take the
			// same lock again, which is allowed because Java monitors are reentrant.
			synchronized (this.imageLock)
			{
				/*
				 * Create the appropriate type of viewable image.
				 */
				this.viewableImage = this.createViewableImage(image,
															  worker);
				if (this.viewableImage == null)
				{
					return false;
				}

				this.autoContrast();

				/*
				 * If an intensity preset was selected, then use it.
				 */
				IntensityPreset ip = this.intensityPresetsMenu.getSelectedIntensityPreset();
				// An intensity preset applies only to CT images, a multi-slice one being read as
				// enhanced CT. It replaces the window that autoContrast has just set.
				if (ip != null && (this.viewableImage.getModality() == Modality.COMPUTED_TOMOGRAPHY ||
								   this.viewableImage.getModality() == Modality.ENHANCED_COMPUTED_TOMOGRAPHY))
				{
					this.setContrast(ip.getMin(), ip.getMax());
				}

				if (this.infoViewerFrame != null && this.infoViewerFrame.isVisible())
				{
					this.infoViewerFrame.setInfoText(this.viewableImage.getTooltip(),
													 this.viewableImage.getLabel());
				}

				// enable reload, unload and save menu items
				this.reloadMenuItem.setEnabled(true);
				this.unloadMenuItem.setEnabled(true);
				this.saveAsMenuItem.setEnabled(true);

				// enable any fast saves
				Component[] fileMenuComponents = this.fileMenu.getMenuComponents();
				for (Component component : fileMenuComponents)
				{
					if (component instanceof FastSaveFileSet.FastSaveMenuItem)
					{
						component.setEnabled(true);
					}
				}

				// enable zoom menu item
				this.zoomMenuItem.setEnabled(true);

				// disable colourmap menu for colour images
				if (this.viewableImage.getPresentationPixelDataType().isColourType())
				{
					// Colour images carry their own colours, so the colour scale menu is locked
					// until unloadImage re-enables it.
					this.colourScalesMenu.setEnabled(false);
				}

				if (image instanceof ImportedImage)
				{
					// Imported images are handed to the selection panel. Other images get their
					// suggested name as the file name.
					this.imageSelectionPanel.loadImage(image, worker);
				}
				else
				{
					// non-imported images get a file name...
					this.setFileName(image.getSuggestedFileName());
				}

				this.scrollableDisplay.requestFocus();
			}
		}
		catch (OutOfMemoryError oome)
		{
			this.showError("not enough memory; contact support for information about how to increase the amount of memory available to Jim");
			this.showStatus("not enough memory to display image");
			status = false;
		}
		catch (Throwable t)
		{
			// Any other failure, including runtime errors from subclasses, is printed, shown to
			// the user and reported as a false return.
			t.printStackTrace();
			this.showError(t.getMessage());
			status = false;
		}
		finally
		{
			// finally also runs for the early returns above, so zoom controls, cursor and repaint
			// are updated whatever the outcome.
			this.updateZoomControls();
			this.readyCursors();
			this.scrollableDisplay.getLayoutPanel().repaint();
		}

		return status;
	}

	/**
	 * Returns the colour scales menu.
	 *
	 * @return the colour scales menu.
	 */
	@Override
	public ColourScalesMenu getColourScalesMenu()
	{
		return this.colourScalesMenu;
	}

	/**
	 * Automatically sets the contrast for the image.
	 */
	@Override
	public void autoContrast()
	{
		ViewableImage theImage = this.viewableImage;
		if (theImage != null)
		{
			boolean applyToAll = this.isAutoContrastEnabled();

			// The whole image is windowed first. Its resulting range is then pushed to the sliders
			// and colour bar.
			theImage.autoWindow(applyToAll);
			double[] newDisplayRange = theImage.getDisplayRange();

			/*
			 * Update the contrast sliders and the colour bar.
			 */
			this.setContrast(newDisplayRange[0], newDisplayRange[1]);
		}
	}

	/**
	 * Returns true if auto contrast can be applied to all slices.
	 *
	 * @return true if auto contrast can be applied to all slices.
	 */
	boolean isAutoContrastEnabled()
	{
		return true;
	}

	/**
	 * Sets the new contrast for an image.
	 *
	 * @param min the new minimum value for the display range.
	 * @param max the new maximum value for the display range.
	 */
	@Override
	public void setContrast(final double min, final double max)
	{
		synchronized (this.imageLock)
		{
			ViewableImage theImage = this.viewableImage;
			if (theImage != null)
			{
				PixelDataType pdt = theImage.getPresentationPixelDataType();
				// Both absolute bounds come from the min adjuster. setComplexMode gives both
				// adjusters the same range.
				double absoluteMin = this.controlPanel.contrastPanel.contrastMinAdj.getMinValue();
				double absoluteMax = this.controlPanel.contrastPanel.contrastMinAdj.getMaxValue();

				/* Setup the contrast adjusters. */
				this.controlPanel.contrastPanel.reset(absoluteMin,
													  absoluteMax,
													  min,
													  max,
													  pdt);
				this.controlPanel.contrastPanel.setEnabled(true);

				/* Setup the viewable slices. */
				theImage.setRangeInSlices(min, max, this.isAutoContrastEnabled());

				if (this.colourBarDialog != null)
				{
					this.colourBarDialog.setRange(min,
												  max,
												  pdt,
												  this.complexMode);
					this.colourBarDialog.repaint();
				}
			}
		}
	}

	/**
	 * Create a viewable image from a given ReadableImage.
	 *
	 * @param image       the readable image.
	 * @param imageLoader the imageLoaderWorker.
	 * @return the ViewableImage, or null if a problem occurred.
	 */
	abstract ViewableImage createViewableImage(ReadableImage image, ImageLoaderWorker imageLoader);

	/**
	 * Gets the slice scroll position, as setSliceScroll takes it.
	 *
	 * @return the slice scroll position.
	 */
	abstract int getSliceScroll();

	/**
	 * Reset the contrast sliders to the displayed range.
	 */
	protected void resetContrastSliders()
	{
		synchronized (this.imageLock)
		{
			if (this.viewableImage != null)
			{
				// A null display range means the image has not been windowed yet.
				double[] displayRange = this.viewableImage.getDisplayRange();
				if (displayRange == null)
				{
					/* not been ranged yet - disable stuff */
					this.controlPanel.contrastPanel.setEnabled(false);
					// The auto-contrast button stays usable so the user can produce a first
					// window.
					this.controlPanel.contrastPanel.autoContrastButton.setEnabled(true);
					if (this.colourBarDialog != null)
					{
						this.colourBarDialog.refreshPanel();
					}
				}
				else
				{
					// The range is applied to all slices only when no single slice is selected.
					this.viewableImage.setRangeInSlices(displayRange[0],
														displayRange[1],
														!this.viewableImage.hasSelectedSlice());
					this.controlPanel.contrastPanel.contrastMinAdj.setValue(displayRange[0]);
					this.controlPanel.contrastPanel.contrastMaxAdj.setValue(displayRange[1]);
					this.controlPanel.contrastPanel.setEnabled(true);
				}
			}
			else
			{
				// With no image, the adjusters get a neutral 0 to 1 scale and a null data type.
				this.controlPanel.contrastPanel.reset(0.0, 1.0, 0.0, 0.0, (PixelDataType) null);
				this.controlPanel.contrastPanel.setEnabled(false);
			}
		}
	}

	/**
	 * Passes a horizontal step to the scrollable display.
	 *
	 * @param z the step.
	 */
	void setHorizontalZoom(float z)
	{
		this.scrollableDisplay.setHorizontalZoom(z);
	}

	/**
	 * Passes a vertical step to the scrollable display.
	 *
	 * @param z the step.
	 */
	void setVerticalZoom(float z)
	{
		this.scrollableDisplay.setVerticalZoom(z);
	}

	/**
	 * Sync the viewable image scroll position to the scroll bar positions.
	 *
	 * @param all sync all slices and frames.
	 */
	void syncScrollPosition(boolean all)
	{
		ViewableImage theImage = this.viewableImage;
		if (theImage != null)
		{
			// The window centre and width getters hold the image's x and y scroll position here;
			// see updateZoomControls.
			double oldX = theImage.getWindowCentre();
			double oldY = theImage.getWindowWidth();
			double newX = this.scrollableDisplay.getScrollX();
			double newY = this.scrollableDisplay.getScrollY();

			// Exact comparison: any change, however small, triggers a redraw, and an unchanged
			// position skips all the work.
			if (newX != oldX || newY != oldY)
			{
				theImage.setDisplayRange(newX, newY, all);

				// A single-slice change repaints only that slice. Changes to all slices, or with
				// no selected slice, need the full display update.
				if (!all && theImage.hasSelectedSlice())
				{
					this.refreshDisplay();
				}
				else
				{
					this.updateDisplay();
				}
				if (this.profilesDialog != null && this.profilesDialog.isVisible())
				{
					theImage.updateProfileData(this.profilesDialog);
				}
			}
		}
	}

	/**
	 * Returns true if this is a slave view.
	 *
	 * @return true if this is a slave view.
	 */
	protected boolean isSlaveView()
	{
		return false; // overridden by slave frames
	}

	/**
	 * Deselects all ROIs and repaints the display.
	 *
	 * @param frameIsActive if true, also refresh the image statistics.
	 */
	@Override
	public void setMarkersVisible(final boolean frameIsActive)
	{
		synchronized (this.imageLock)
		{
			if (this.viewableImage != null)
			{
				// Only the deselect needs the lock; the repaint and stats refresh run outside it.
				this.viewableImage.deselectAllROIs();
			}
		}
		this.scrollableDisplay.getLayoutPanel().repaint();
		if (frameIsActive && this.imageStatsDialog != null)
		{
			this.imageStatsDialog.refreshStats();
		}
	}

	/**
	 * Utility method to force an immediate update of the display.
	 */
	@Override
	public void updateDisplay()
	{
		// A full update repaints the whole layout panel and refreshes the image statistics.
		this.setMarkersVisible(true);
	}

	/**
	 * Utility method to force an immediate refresh of the selected slice.
	 */
	@Override
	public void refreshDisplay()
	{
		this.refreshSlice(true);
	}

	/**
	 * Utility method to force an immediate refresh of the display of the selected slice.
	 *
	 * @param refreshImage if true, also refresh the image (if there is a selected slice)
	 */
	void refreshSlice(boolean refreshImage)
	{
		synchronized (this.imageLock)
		{
			// The selected slice is read directly from the field while the lock is held.
			if (this.viewableImage != null && this.viewableImage.selectedSlice != null)
			{
				this.refreshSlice(this.viewableImage.selectedSlice.intValue(),
								  refreshImage);
			}
		}
	}

	/**
	 * Utility method to immediately refresh a slice drawing.
	 *
	 * @param sliceNo      slice number to update.
	 * @param refreshImage if true, also refresh the image
	 */
	void refreshSlice(int sliceNo, boolean refreshImage)
	{
		synchronized (this.imageLock)
		{
			if (this.viewableImage != null)
			{
				if (refreshImage)
				{
					// The slice is re-rendered before the repaint, so the repaint draws the new
					// pixels.
					this.viewableImage.refreshSlice(sliceNo);
				}
				Rectangle paneRect = this.viewableImage.sliceRectangle(Integer.valueOf(sliceNo));
				// A null rectangle means the slice is not laid out on screen, so nothing is
				// repainted.
				if (paneRect != null)
				{
					this.scrollableDisplay.getLayoutPanel().repaint(paneRect);
				}
			}
		}
	}

	/**
	 * Show the profiles.
	 */
	void showProfiles()
	{
		try
		{
			this.busyCursors();

			// The dialog is reused while open; onProfilesClosed drops the reference, so the next
			// call builds a new one.
			if (this.profilesDialog == null)
			{
				this.profilesDialog = new ProfilesDialog(this);
			}
			this.profilesDialog.setVisible(true);
			ViewableImage theImage = this.viewableImage;
			if (theImage != null)
			{
				theImage.updateProfileData(this.profilesDialog);
				this.refreshDisplay();
			}
		}
		finally
		{
			this.readyCursors();
		}
	}

	/**
	 * Method called when the profiles dialog is closed.
	 */
	void onProfilesClosed()
	{
		this.profilesDialog = null;
	}

	/**
	 * Show the ortho views.
	 */
	void showOrthogonalViews()
	{
		try
		{
			this.busyCursors();

			if (this.orthogonalViewsDialog == null)
			{
				this.orthogonalViewsDialog = new OrthogonalViewsDialog(this);
			}
			this.orthogonalViewsDialog.setVisible(true);
			ViewableImage theImage = this.viewableImage;
			if (theImage != null && theImage.hasSelectedSlice())
			{
				this.refreshSlice(false);
				this.syncLinkedImages();
			}
		}
		finally
		{
			this.readyCursors();
		}
	}

	/**
	 * Hand-over method when the orthogonal views dialog is closed.
	 */
	void onOrthogonalViewsClosed()
	{
		this.orthogonalViewsDialog = null;
	}

	/**
	 * Sync all of the image positions which are linked. Will loop through the other
	 * Main frames, or other Movie frames.
	 */
	void syncLinkedImages()
	{
		// This frame's ortho views are refreshed first, whatever the link state.
		this.refreshOrthogonalViews();

		ViewableImage theImage = this.viewableImage;
		if (theImage != null)
		{
			Point2D.Double cursorPos = theImage.getCursorPosition();

			if (this instanceof MainDisplayFrame)
			{
				// With a bidirectional link any Main frame pushes its cursor to the others. With a
				// one-way link only Jim.mainFrame does.
				LinkState linkState = LinkState$LinkStateButton$Main.getSharedState();
				if (linkState == LinkState.LINKED_BIDIRECTIONAL ||
					(linkState == LinkState.LINKED && this == Jim.mainFrame))
				{
					// A MasterMainDisplayFrame does not push to Jim.mainFrame here; other Main
					// frames do.
					if (!(this instanceof MasterMainDisplayFrame))
					{
						ViewableImage mainFrameImage = Jim.mainFrame.getViewableImage();
						if (mainFrameImage != null)
						{
							mainFrameImage.setCursorPosition(cursorPos);
							Jim.mainFrame.refreshOrthogonalViews();
						}
					}

					// The shared frame list is locked while it is iterated, so frames cannot be
					// added or removed mid-loop.
					synchronized (Jim.mainFrame.frames)
					{
						for (MainDisplayFrame otherFrame : Jim.mainFrame.frames)
						{
							theImage = otherFrame.getViewableImage();
							if (otherFrame != this && theImage != null)
							{
								theImage.setCursorPosition(cursorPos);
								otherFrame.refreshOrthogonalViews();
							}
						}
					}
				}
			}
			else if (this instanceof MovieFrame)
			{
				// Movie frames use their own shared link state, separate from the Main frames.
				if (LinkState$LinkStateButton$Movie.getSharedState() == LinkState.LINKED)
				{
					if (this == MovieFrame.mainFrame)
					{
						if (this != MovieFrame.mainFrame)
						{
							// sync this to the "main" Movie frame
							ViewableImage mainFrameImage = MovieFrame.mainFrame.getViewableImage();
							if (mainFrameImage != null)
							{
								mainFrameImage.setCursorPosition(cursorPos);
								MovieFrame.mainFrame.refreshOrthogonalViews();
							}
						}

						// now sync all of the other Movie frames
						for (MovieFrame otherFrame : MovieFrame.getMovieFrames())
						{
							// Each other Movie frame with an image takes the cursor position and
							// refreshes its ortho views.
							theImage = otherFrame.getViewableImage();
							if (otherFrame != this && theImage != null)
							{
								theImage.setCursorPosition(cursorPos);
								otherFrame.refreshOrthogonalViews();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Refreshes the orthogonal views, if the dialog exists and an image is loaded.
	 */
	void refreshOrthogonalViews()
	{
		if (this.orthogonalViewsDialog != null)
		{
			ViewableImage theImage = this.viewableImage;
			if (theImage != null)
			{
				theImage.refreshOrthogonalViews(true);
			}
		}
	}

	/**
	 * Clears the Ortho Views dialog.
	 */
	void closeOrthogonalViews()
	{
		if (this.orthogonalViewsDialog != null)
		{
			// Ortho views are cleared, not closed. The dialog stays open, and the selected slice
			// is redrawn without re-rendering.
			this.orthogonalViewsDialog.clear();
			this.orthogonalViewsDialog.repaintViews();
		}
		this.refreshSlice(false);
	}

	/**
	 * Show the image overlay dialog.
	 */
	protected void showImageOverlay()
	{
		try
		{
			this.busyCursors();

			if (this.imageOverlayDialog == null)
			{
				this.imageOverlayDialog = new ImageOverlayDialog(this);
			}
			this.imageOverlayDialog.setVisible(true);
		}
		finally
		{
			this.readyCursors();
		}
	}

	/**
	 * Set the image overlay.
	 * Ensures that the overlay dialog is visible before setting the overlay.
	 *
	 * @param image  the image to use for the overlay.
	 * @param worker the loading worker.
	 */
	public void loadOverlay(ReadableImage image, ImageLoaderWorker worker)
		throws CancelledException
	{
		// showImageOverlay creates the dialog if needed, so the field is non-null on the next
		// line.
		this.showImageOverlay();
		this.imageOverlayDialog.loadOverlay(image, worker);
	}

	/**
	 * Hand-over method called when the image overlay dialog is closed.
	 */
	void onImageOverlayClosed()
	{
		// Closing the overlay re-syncs linked images so they drop any overlay-dependent view.
		this.imageOverlayDialog = null;
		this.syncLinkedImages();
	}

	/**
	 * Show the image statistics dialog.
	 */
	void showImageStats()
	{
		try
		{
			this.busyCursors();

			if (this.imageStatsDialog == null)
			{
				this.imageStatsDialog = new ImageStatsDialog(this);
			}
			// Statistics are refreshed before the dialog is shown, so it never opens with stale
			// values.
			this.imageStatsDialog.refreshStats();
			this.imageStatsDialog.setVisible(true);
		}
		finally
		{
			this.readyCursors();
		}
	}

	/**
	 * Sync all of the profiles which are linked. Will loop through the other
	 * Main frames, or other Movie frames.
	 */
	void syncProfiles()
	{
		if (this.profilesDialog != null && this.profilesDialog.isVisible())
		{
			this.repaintProfiles();
			// Other frames take the orientation before the position, so the position is read in
			// the right orientation.
			int currentOrientation = this.profilesDialog.getOrientation();

			ViewableImage theImage = this.viewableImage;
			if (theImage != null)
			{
				Point2D.Double profilePos = theImage.getProfileLocation();

				if (this instanceof MainDisplayFrame)
				{
					LinkState linkState = LinkState$LinkStateButton$Main.getSharedState();
					if (linkState == LinkState.LINKED_BIDIRECTIONAL ||
						(linkState == LinkState.LINKED && this == Jim.mainFrame))
					{
						// As in syncLinkedImages, a MasterMainDisplayFrame does not push to
						// Jim.mainFrame.
						if (!(this instanceof MasterMainDisplayFrame))
						{
							ViewableImage mainFrameImage = Jim.mainFrame.getViewableImage();
							if (mainFrameImage != null && Jim.mainFrame.profilesDialog != null)
							{
								// set the orientation first and then the new profile position
								Jim.mainFrame.profilesDialog.setOrientation(currentOrientation);
								mainFrameImage.setDragPoint(profilePos);
								Jim.mainFrame.repaintProfiles();
							}
						}

						synchronized (Jim.mainFrame.frames)
						{
							for (MainDisplayFrame otherFrame : Jim.mainFrame.frames)
							{
								theImage = otherFrame.getViewableImage();
								if (otherFrame != this && theImage != null && otherFrame.profilesDialog != null)
								{
									// set the orientation first and then the new profile position
									otherFrame.profilesDialog.setOrientation(currentOrientation);
									theImage.setDragPoint(profilePos);
									otherFrame.repaintProfiles();
								}
							}
						}
					}
				}
				else if (this instanceof MovieFrame)
				{
					if (LinkState$LinkStateButton$Movie.getSharedState() == LinkState.LINKED)
					{
						if (this == MovieFrame.mainFrame)
						{
							if (this != MovieFrame.mainFrame)
							{
								// sync this to the "main" Movie frame
								ViewableImage mainFrameImage = MovieFrame.mainFrame.getViewableImage();
								if (mainFrameImage != null && MovieFrame.mainFrame.profilesDialog != null)
								{
									MovieFrame.mainFrame.profilesDialog.setOrientation(currentOrientation);
									mainFrameImage.setDragPoint(profilePos);
									MovieFrame.mainFrame.repaintProfiles();
								}
							}

							// now sync all of the other Movie frames
							for (MovieFrame otherFrame : MovieFrame.getMovieFrames())
							{
								theImage = otherFrame.getViewableImage();
								// Each other Movie frame with an open profiles dialog takes the
								// orientation, then the position, then repaints its profiles.
								if (otherFrame != this && theImage != null && otherFrame.profilesDialog != null)
								{
									otherFrame.profilesDialog.setOrientation(currentOrientation);
									theImage.setDragPoint(profilePos);
									otherFrame.repaintProfiles();
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Updates the profile data and repaints the selected slice.
	 */
	void repaintProfiles()
	{
		ViewableImage theImage = this.getViewableImage();
		if (this.profilesDialog != null && theImage != null)
		{
			// Only the selected slice's rectangle is repainted, not the whole layout.
			theImage.updateProfileData(this.profilesDialog);
			Integer selectedSlice = theImage.getSelectedSlice();
			if (selectedSlice != null)
			{
				Rectangle paneRect = theImage.sliceRectangle(selectedSlice);
				if (paneRect != null)
				{
					this.scrollableDisplay.getLayoutPanel().repaint(paneRect);
				}
			}
		}
	}

	/**
	 * End the current profile.
	 */
	void clearProfiles()
	{
		ViewableImage theImage = this.viewableImage;
		if (theImage != null)
		{
			// endProfile is given the possibly-null profiles dialog along with the layout panel.
			theImage.endProfile(this.scrollableDisplay.getLayoutPanel(), this.profilesDialog);
		}
	}

	/**
	 * Add the current profile to a given layout panel.
	 *
	 * @param panel  the panel to add the profile to
	 * @param dialog the profiles dialog.
	 */
	void addProfileToPanel(final LayoutPanel panel,
						   final ProfilesDialog dialog)
	{
		ViewableImage theImage = this.viewableImage;
		if (theImage != null)
		{
			theImage.updateProfile(panel, dialog);
		}
	}

	/**
	 * Sets a profile position at a given offset.
	 *
	 * @param current the layout panel.
	 * @param offset  the offset.
	 * @param dialog  the profiles dialog.
	 */
	void addProfileAtOffset(final LayoutPanel current,
		final double offset, final ProfilesDialog dialog)
	{
		ViewableImage theImage = viewableImage;
		if (theImage != null)
		{
			theImage.setProfilePosition(current,
										offset,
										dialog);
		}
	}

	/**
	 * Shows the zoom dialog.
	 */
	void showZoomDialog()
	{
		ViewableImage theImage = this.viewableImage;
		if (theImage != null)
		{
			float zoom = theImage.getZoom();
			// The current zoom is offered as a percentage; zoom 2.5 appears as "250%".
			String defaultString = Math.round(zoom * 100.0f) + "%";
			String zoomString = (String) JOptionPane.showInputDialog(this,
																	 "Enter the zoom factor (e.g. 250% or 2.5):",
																	 "Image Zoom",
																	 JOptionPane.QUESTION_MESSAGE,
																	 (Icon) null,
																	 (Object[]) null,
																	 defaultString);
			if (zoomString != null)
			{
				float scaleFactor = 1.0f;
				String numberString;
				// "250%" gives the token "250" times 0.01, so 2.5; "2.5" is used as is.
				// StringTokenizer skips leading delimiters, so "%50" gives 0.5. A lone "%" has no
				// token and is rejected.
				if (zoomString.indexOf('%') != -1)
				{
					StringTokenizer st = new StringTokenizer(zoomString, "%");
					try
					{
						numberString = st.nextToken();
						scaleFactor = 0.01f;
					}
					catch (NoSuchElementException nsee)
					{
						this.showError("invalid percentage zoom factor: " + zoomString);
						return;
					}
				}
				else
				{
					numberString = zoomString;
				}
				try
				{
					Float z = Float.valueOf(numberString);
					// Zero and negative values go through the same error message as unparseable
					// text.
					if (z <= 0.0f)
					{
						throw new NumberFormatException("must be positive");
					}
					// Values outside 0.1 to 40 are clamped by setZoom, not rejected.
					this.setZoom(z.floatValue() * scaleFactor, this.isSlaveView());
				}
				catch (NumberFormatException nfe)
				{
					this.showError("invalid zoom factor: " + zoomString);
				}
			}
		}
		else
		{
			this.showError("no image is loaded");
		}
	}

	/**
	 * Sets the contrast based on the current settings of the contrast adjusters.
	 */
	@Override
	public void setContrastFromSliders()
	{
		ViewableImage theImage = this.viewableImage;
		// With no image, applyToAll is false and applyContrast does nothing.
		boolean applyToAll = theImage != null &&
							 (!theImage.hasSelectedSlice() || this.isAutoContrastEnabled());
		this.applyContrast(applyToAll);
		this.syncLinkedImages();
	}

	/**
	 * Applies the contrast from the contrast adjusters to the image.
	 *
	 * @param applyToSlices passed to the image; if true, the whole display is updated.
	 */
	void applyContrast(boolean applyToSlices)
	{
		ViewableImage theImage = viewableImage;
		if (theImage != null)
		{
			boolean hasSelectedSlice = theImage.hasSelectedSlice();
			// The busy cursor is shown only for multi-slice updates; a single selected slice
			// redraws quickly.
			if (!hasSelectedSlice)
			{
				this.busyCursors();
			}
			// The colour bar and the image both read the adjuster values, so they always show the
			// same range.
			theImage.setRangeInSlices(this.controlPanel.contrastPanel.contrastMinAdj.getValue(),
									  this.controlPanel.contrastPanel.contrastMaxAdj.getValue(),
									  applyToSlices);
			if (this.colourBarDialog != null)
			{
				this.colourBarDialog.setRange(this.controlPanel.contrastPanel.contrastMinAdj.getValue(),
											  this.controlPanel.contrastPanel.contrastMaxAdj.getValue(),
											  theImage.getPresentationPixelDataType(),
											  this.complexMode);
				this.colourBarDialog.repaint();
			}
			// Changes to all slices need the full update; a single-slice change only refreshes the
			// selected slice.
			if (applyToSlices)
			{
				this.updateDisplay();
			}
			else
			{
				this.refreshDisplay();
			}
			if (this.profilesDialog != null && this.profilesDialog.isVisible())
			{
				theImage.updateProfileData(this.profilesDialog);
			}
			if (this.imageStatsDialog != null && this.imageStatsDialog.isVisible())
			{
				this.imageStatsDialog.refreshStats();
			}
			if (!hasSelectedSlice)
			{
				this.readyCursors();
			}
		}
	}

	/**
	 * Minimises or restores the control panel.
	 *
	 * @param state passed to the control panel's setMinimised.
	 */
	public void setControlPanelEnabled(boolean state)
	{
		// The state is passed straight through: true minimises the panel.
		controlPanel.setMinimised(state);
	}

	/**
	 * Returns a marker for the current mouse position.
	 *
	 * @return the Marker corresponding to the current position.
	 * @throws ROIException if the mouse is not inside a slice pane,
	 *                      or the mouse is not over the image.
	 */
	@Override
	public Marker getMarker()
		throws ROIException
	{
		ViewableImage theImage = this.viewableImage;
		if (theImage != null && this.mousePoint != null)
		{
			try
			{
				// Any of the three failures (no image or pointer, outside a slice, outside the
				// window) becomes a ROIException with its own message.
				int sliceNo = theImage.getSliceAt(this.mousePoint);
				Point2D pointInSlice = theImage.pointToNormalizedInSlice(this.mousePoint,
																		 Integer.valueOf(sliceNo));
				Marker marker = new Marker(pointInSlice.getX(),
										   pointInSlice.getY());
				// The marker holds normalized coordinates within the slice plus the 0-based slice
				// number.
				marker.setSlice(sliceNo);
				return marker;
			}
			catch (NoSliceSelectedException nosse)
			{
				throw new ROIException("mouse is not inside the slice");
			}
			catch (SliceOutOfRangeException soore)
			{
				throw new ROIException("mouse is not inside the display window");
			}
		}
		throw new ROIException("mouse is not inside the display");
	}

	/**
	 * Applies a single point selection at the given position in pane coordinates.
	 *
	 * @param p       the latest point in pane coordinates
	 * @param dragged unused
	 */
	void applyPointSelection(final Point p, final boolean dragged)
	{
		ViewableImage theImage = this.viewableImage;
		if (theImage != null)
		{
			// Profile dragging and the ortho-view cursor are each updated only while their dialog
			// exists; the dragged flag is not used.
			if (this.profilesDialog != null)
			{
				theImage.startProfileDrag((int) p.getX(),
										  (int) p.getY(),
										  this.scrollableDisplay.getLayoutPanel(),
										  this.profilesDialog);
			}
			if (this.orthogonalViewsDialog != null)
			{
				theImage.updateCursorPosition(p,
											  this.scrollableDisplay.getLayoutPanel(),
											  this.orthogonalViewsDialog);
			}
		}
	}

	/**
	 * Returns the current pane aspect ratio.
	 *
	 * @return the current pane aspect ratio.
	 */
	PaneAspectRatio getPaneAspectRatio()
	{
		return paneAspectRatio;
	}

	/**
	 * Sets the pane aspect ratio.
	 *
	 * @param pane the required display pane aspect ratio.
	 */
	void setPaneAspectRatio(PaneAspectRatio pane)
	{
		this.paneAspectRatio = pane;
		// The image is re-laid out on the same panel with the new shape, then the zoom controls
		// and scroll bars follow.
		LayoutPanel layoutPanel = this.scrollableDisplay.getLayoutPanel();

		this.scrollableDisplay.getLayoutPanel().repaint();

		// if there is an image loaded, then set its display layout to the new panel
		ViewableImage theImage = viewableImage;
		if (theImage != null)
		{
			theImage.setLayout(layoutPanel);
		}

		this.updateZoomControls();
	}

	/**
	 * Returns true if the interpolated menu item is selected.
	 *
	 * @return true if interpolated menu item is selected.
	 */
	boolean isInterpolatedSelected()
	{
		return this.interpolatedMenuItem.isSelected();
	}

	/**
	 * Sets the "ready" cursor.
	 */
	@Override
	public void readyCursors()
	{
		this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

	/**
	 * Sets the "busy" cursor.
	 */
	@Override
	public void busyCursors()
	{
		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	/**
	 * Sets a custom mouse pointer.
	 */
	void setCustomCursor()
	{
		this.setCursor(Platform.CUSTOM_CURSOR);
	}

	/**
	 * Changes the mouse to a text pointer.
	 */
	void setTextCursor()
	{
		this.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
	}

	/**
	 * Make the frame hidden/unhidden as appropriate.
	 *
	 * @param vis if true, make the window visible.
	 */
	@Override
	public void setVisible(boolean vis)
	{
		// Only hiding runs the checks and cleanup below; showing goes straight to the superclass.
		if (!vis) // if trying to hide ...
		{
			// Check to see if the save task is still running
			if (this.imageSaverWorker != null && !this.imageSaverWorker.isDone())
			{
				// the save task is still running; ask the user if they really want to exit
				Object[] options =
					{
						"Cancel Exit",
						"Cancel Save"
					};
				// "Cancel Exit" is the default. Closing the warning gives a null value, which is
				// treated the same way.
				JOptionPane optionPane = new JOptionPane(
					"Image save is still in progress",
					JOptionPane.WARNING_MESSAGE,
					JOptionPane.YES_NO_OPTION,
					(Icon) null, // icon
					options, // option strings
					options[0]); // default option
				JDialog dialog = optionPane.createDialog(this, "Warning!");
				dialog.pack();
				dialog.setVisible(true);
				// Only "Cancel Save" continues with the hide.
				if (optionPane.getValue() == null ||
					((String) optionPane.getValue()).equals(options[0])) // the default option
				{
					// do nothing
					return;
				}
			}

			if (!this.unloadImage())
			{
				return;
			}

			if (this.imageConverterDialog != null)
			{
				this.imageConverterDialog.setVisible(vis);
				// If a converter is still visible after being asked to hide, this frame stays open
				// and the remaining dialogs are left alone.
				if (this.imageConverterDialog.isVisible())
					return;
			}

			if (this.rawDataConverterDialog != null)
			{
				this.rawDataConverterDialog.setVisible(vis);
				if (this.rawDataConverterDialog.isVisible())
					return;
			}

			if (this.pictureConverterDialog != null)
			{
				this.pictureConverterDialog.setVisible(vis);
				if (this.pictureConverterDialog.isVisible())
					return;
			}

			if (this.infoViewerFrame != null)
			{
				this.infoViewerFrame.setVisible(vis);
			}

			if (this.profilesDialog != null)
			{
				this.profilesDialog.setVisible(vis);
			}

			if (this.imageOverlayDialog != null)
			{
				this.imageOverlayDialog.setVisible(vis);
			}

			if (this.imageStatsDialog != null)
			{
				this.imageStatsDialog.setVisible(vis);
			}

			if (this.orthogonalViewsDialog != null)
			{
				this.orthogonalViewsDialog.setVisible(vis);
			}

			// The menus are deregistered only once every check above has let the hide go ahead.
			this.colourScalesMenu.deregister();
			this.intensityPresetsMenu.deregister();
		}

		super.setVisible(vis);

		if (vis)
		{
			// Focus is requested on a later event cycle, after the window has actually been shown.
			SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					scrollableDisplay.requestFocus();
				}
			});
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public DisplayableImage getDisplayableImage()
	{
		return getViewableImage();
	}
}
