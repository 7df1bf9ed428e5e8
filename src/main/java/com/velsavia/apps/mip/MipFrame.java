package com.velsavia.apps.mip;

import com.velsavia.cinerecorder.FrameDataSource;
import com.velsavia.dicomdir.ImportedImage;
import com.velsavia.image.ColourMapping;
import com.velsavia.image.ImageFileChooser;
import com.velsavia.image.ImageSaveException;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InputImageSelectionPanel;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.movie.ExportMovieDialog;
import com.velsavia.movie.MovieExporter;
import com.velsavia.util.Beep;
import com.velsavia.util.CanLoadImage;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ChangeableContrast;
import com.velsavia.util.ColourMapActionListener;
import com.velsavia.util.ColourScalesMenu;
import com.velsavia.util.DoneButton;
import com.velsavia.util.DoneButtonActionListener;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.ImageLoaderWorker;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.MessageShower;
import com.velsavia.util.RecentImagesMenu;
import com.velsavia.util.UIScaling;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.prefs.Preferences;

import javax.media.protocol.FileTypeDescriptor;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * The main window to the Maximum Intensity Projection application.
 */
public class MipFrame extends JFrame
                      implements MovieExporter, CanLoadImage, ChangeableContrast, MessageShower
{
	/**
	 * All settings below are stored under this one user preferences node; the export movie dialog
	 * is given the same node path.
	 */
	private final static String PREFS_NODE_PATH = "com/velsavia/apps/mip";
	private final static String DEPTH_CUED_KEY = "depthCued";
	private final static String REVERSE_SLICES_KEY = "reverseSlices";
        private final static String SHOW_ORIENTATION_KEY = "showOrientation";
        private final static String TOP_VIEW_KEY = "topView";

	private static final boolean CONST_TRUE_A = true;
	private static final boolean CONST_TRUE_B = true;
	private static final boolean THUMBNAILS_DEPTH_CUED = false;
	private static final boolean CONST_FALSE_B = false;

	/** The default width that the image panel is drawn at, in pixels. */
	private final static int DEFAULT_WIDTH = UIScaling.scaleInt(512);

	/** The default height that the image panel is drawn at, in pixels. */
	private final static int DEFAULT_HEIGHT = UIScaling.scaleInt(512);

	/** The default size that the image panel is drawn at. */
	private final static Dimension DEFAULT_SIZE = new Dimension(DEFAULT_WIDTH, DEFAULT_HEIGHT);

	/** The default size that the thumbnail panels are drawn at. */
	private final static Dimension THUMBNAIL_SIZE = new Dimension(DEFAULT_WIDTH / 3,
																  DEFAULT_HEIGHT / 3);

	/** File menu items */
	private final JMenuItem saveAsItem = new JMenuItem("Save As ...");
	/**
	 * These start disabled; a successful loadImage enables them and unloadImage disables them
	 * again.
	 */
	private final JMenuItem exportMovieItem = new JMenuItem("Export Movie ...");
	private final JMenuItem unloadItem = new JMenuItem("Unload");

	/** The menu item for choosing the colour scale. */
	private final ColourScalesMenu colourScalesMenu;

	/** The panel in which the user can select an image to process. */
	final InputImageSelectionPanel imageSelectionPanel;

	/** The panel in which the generated MIP is shown. */
	final SelectablePanel mipPanel;

	/** The panel in which the top view is shown. */
	private final SelectablePanel topViewPanel;

	/** The panel in which the front view is shown. */
	private final SelectablePanel frontViewPanel;

	/** Set if pixel intensity depth cueing is to be used. */
	private final JCheckBox depthCuedBox = new JCheckBox("Depth cued");

	/** Set if slice order in MIP is to be reversed. */
	private final JCheckBox reverseSlicesBox = new JCheckBox("Reverse slice order");

	/** Set if the orientation glyph is to be shown. */
	private final JCheckBox showOrientationBox = new JCheckBox("Show orientation");

	/** starting x coordinate for drags. */
	Integer dragStartX = null;

	/** The status field. */
	private final JTextField statusField = new JTextField();

	/** The "Done" button. */
	private final DoneButton doneButton;

	/** The current colour mapping. */
	private ColourMapping colourMapping;

	/** Set if inverted colour map is used. */
	private boolean colourInverted;

	/** The image loader thread worker. */
	ImageLoaderWorker loadWorker = null;

	/** The save thread worker. */
	ImageSaveWorker saveWorker = null;

	/** The file chooser for loading images. */
	ImageFileChooser.LoadChooser fileChooser = null;

	/** The current image. */
	private WritableImage currentImage = null;

	/** Set when MipFrame is about to exit */
	boolean exiting = false;

	/** Export movie options dialog */
	ExportMovieDialog optionsDialog = null;

	/**
	 * Constructs a MipFrame.
	 */
	public MipFrame()
	{
		// A null parent makes the frame centre itself on the screen instead of sitting at (25,
		// 25).
		this((JFrame)null, DEFAULT_WIDTH, DEFAULT_HEIGHT);
	}

	/**
	 * Constructs a MipFrame, in the top left corner of the screen.
	 * @param parent the parent JFrame.
	 */
	public MipFrame(JFrame parent)
	{
		// The width and height are passed on, but the three-argument constructor ignores them;
		// panel sizes come from DEFAULT_SIZE and THUMBNAIL_SIZE.
		this(parent, DEFAULT_WIDTH, DEFAULT_HEIGHT);
	}

	/**
	 * Constructs a MipFrame, in the top left corner of the screen if a parent is given,
	 * otherwise centred on the screen.
	 * @param parent the parent JFrame.
	 * @param width the width (ignored).
	 * @param height the height (ignored).
	 */
	public MipFrame(JFrame parent, int width, int height)
	{
		// The order of setup matters. Checkbox states are read from preferences early, but they
		// are only applied at the end, once mipPanel and topViewPanel exist.
		super("Maximum Intensity Projection");

		// set the program icons
		this.setIconImages(MipIcons.getImages());

		// set up the menu bar
		MenuActionListener menuListener = new MenuActionListener(this);
		JMenuBar menuBar = new JMenuBar();

		// build the File menu
		JMenu fileMenu = new JMenu("File");
		fileMenu.setMnemonic(KeyEvent.VK_F);

		JMenuItem loadItem = new JMenuItem("Load ...");
		loadItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, InputEvent.CTRL_DOWN_MASK));
		loadItem.addActionListener(menuListener);
		fileMenu.add(loadItem);

		// add the recent images menu
		fileMenu.add(new RecentImagesMenu(this));

		fileMenu.addSeparator();

		saveAsItem.addActionListener(menuListener);
		saveAsItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK));
		saveAsItem.setEnabled(false);
		fileMenu.add(saveAsItem);

		exportMovieItem.addActionListener(menuListener);
		exportMovieItem.setEnabled(false);
		fileMenu.add(exportMovieItem);

		fileMenu.addSeparator();

		this.unloadItem.addActionListener(menuListener);
		this.unloadItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_U, InputEvent.CTRL_DOWN_MASK));
		this.unloadItem.setEnabled(false);
		fileMenu.add(this.unloadItem);

		menuBar.add(fileMenu);

		// make the colour scales menu
		this.colourScalesMenu = new ColourScalesMenu(new ColourMapActionListener(this));

		// user preferences to remember settings between sessions
		Preferences prefs = Preferences.userRoot().node(PREFS_NODE_PATH);

		// set up the option checkboxes from the stored settings
		this.depthCuedBox.setSelected(prefs.getBoolean(DEPTH_CUED_KEY, true));
		// Depth cueing is on when no preference is stored; reverse slices and show orientation are
		// off.
		this.depthCuedBox.addActionListener(new DepthCueListener(this));

		this.reverseSlicesBox.setSelected(prefs.getBoolean(REVERSE_SLICES_KEY, false));
		this.reverseSlicesBox.addActionListener(new ReverseSlicesListener(this));

		this.showOrientationBox.setSelected(prefs.getBoolean(SHOW_ORIENTATION_KEY, false));
		this.showOrientationBox.addActionListener(new ShowOrientationListener(this));

		// build the View menu
		JMenu viewMenu = new JMenu("View");
		viewMenu.setMnemonic(KeyEvent.VK_V);
		viewMenu.add(this.colourScalesMenu);

		// This is read after the menu is built, so a load before any colour change still has a
		// mapping and an inversion flag.
		this.colourMapping = this.colourScalesMenu.getSelectedColourMapping();
		this.colourInverted = this.colourScalesMenu.getInverted();

		menuBar.add(viewMenu);

		this.setJMenuBar(menuBar);

		// set up the panel in which the images will be shown
		this.imageSelectionPanel = new InputImageSelectionPanel(this, true);
		this.mipPanel = new SelectablePanel(this, "MIP", DEFAULT_SIZE);
		// decide if the top view should be selected in preferences
		boolean topViewSelected = prefs.getBoolean(TOP_VIEW_KEY, true);
		// The two thumbnails start in opposite selection states, from the stored view preference,
		// with the top view as the default.
		this.topViewPanel = new SelectablePanel(this, "Top View", THUMBNAIL_SIZE, CONST_TRUE_A, topViewSelected);
		this.frontViewPanel = new SelectablePanel(this, "Front View", THUMBNAIL_SIZE, CONST_TRUE_A, !topViewSelected);
		// put the top/front view panels in a button group so that only one can be selected
		ButtonGroup viewSelectGroup = new ButtonGroup();
		viewSelectGroup.add(this.topViewPanel.selectBox);
		viewSelectGroup.add(this.frontViewPanel.selectBox);

		// add a listener for when the user changes the input image
		this.imageSelectionPanel.addFileChangeCommitListener(new ImageSelectionListener(this));

		// add a listeners to move the MIP
		this.mipPanel.addMouseMotionListener(new MipDragListener(this));
		// MipDragListener rotates only while dragStartX is non-null.
		this.mipPanel.addMouseListener(new MipMouseListener(this));

		// build the main panel
		Container contentPane = this.getContentPane();
		contentPane.setLayout(new GridBagLayout());

		JPanel controlsPanel = new JPanel();
		controlsPanel.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(controlsPanel,
									 depthCuedBox,
									 0, 0,
									 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST,
									 0.0, 0.0, 0, 0,
									 0, UIScaling.scaleInt(10));
		GridBagConstrainer.constrain(controlsPanel,
									 reverseSlicesBox,
									 GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER,
									 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST,
									 0.0, 0.0, 0, 0,
									 0, UIScaling.scaleInt(10));
		GridBagConstrainer.constrain(controlsPanel,
									 showOrientationBox,
									 GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER,
									 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST,
									 0.0, 0.0, 0, 0,
									 0, UIScaling.scaleInt(10));
		// This empty filler panel has x-weight 1.0, so it takes the spare width and keeps the
		// checkboxes packed to the left.
		GridBagConstrainer.constrain(controlsPanel,
									 new JPanel(),
									 GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER,
									 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST,
									 1.0, 0.0, 0, 0,
									 0, 0);

		JPanel topPanel = new JPanel();
		topPanel.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(topPanel,
									 this.imageSelectionPanel,
									 0, 0,
									 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
									 1.0, 0.0, 0, 0,
									 0, 0);
		GridBagConstrainer.constrain(topPanel,
									 controlsPanel,
									 0, GridBagConstraints.RELATIVE,
									 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
									 1.0, 0.0, 0, 0,
									 0, 0);

		JPanel viewsPanel = new JPanel();
		viewsPanel.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(viewsPanel,
									 this.topViewPanel,
									 0, GridBagConstraints.RELATIVE,
									 1, 1,
									 GridBagConstraints.BOTH, GridBagConstraints.WEST,
									 1.0, 1.0, 0, 0,
									 0, 0);
		GridBagConstrainer.constrain(viewsPanel,
									 this.frontViewPanel,
									 0, GridBagConstraints.RELATIVE,
									 1, 1,
									 GridBagConstraints.BOTH, GridBagConstraints.WEST,
									 1.0, 1.0, 0, 0,
									 0, 0);

		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new GridBagLayout());
		// A weight of 3.0 against 1.0 for viewsPanel gives the MIP three quarters of any extra
		// width. For example, 400 spare pixels give 300 to the MIP and 100 to the thumbnails.
		GridBagConstrainer.constrain(mainPanel,
									 this.mipPanel,
									 0, 0,
									 1, 1,
									 GridBagConstraints.BOTH, GridBagConstraints.CENTER,
									 3.0, 1.0, 0, 0,
									 0, 0);
		GridBagConstrainer.constrain(mainPanel,
									 viewsPanel,
									 GridBagConstraints.RELATIVE, 0,
									 1, 1,
									 GridBagConstraints.BOTH, GridBagConstraints.CENTER,
									 1.0, 1.0, 0, 0,
									 0, 0);

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new GridBagLayout());
		this.doneButton = new DoneButton(this, "Done", "Finish with MIP");
		this.doneButton.addActionListener(new DoneButtonActionListener(this));
		GridBagConstrainer.constrain(buttonPanel,
									 this.statusField,
									 0, 0, 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
									 1.0, 0.0, 0, 0,
									 0, 0);
		GridBagConstrainer.constrain(buttonPanel,
									 this.doneButton,
									 GridBagConstraints.RELATIVE, 0, 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.EAST,
									 0.0, 0.0, 0, 0,
									 0, 2);

		GridBagConstrainer.constrain(contentPane,
									 topPanel,
									 0, GridBagConstraints.RELATIVE, 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
									 1.0, 0.0, 0, 0,
									 0, 0);
		GridBagConstrainer.constrain(contentPane,
									 mainPanel,
									 0, GridBagConstraints.RELATIVE, 1, 1,
									 GridBagConstraints.BOTH, GridBagConstraints.CENTER,
									 1.0, 1.0, 0, 0,
									 0, 0);
		GridBagConstrainer.constrain(contentPane, buttonPanel, 0, GridBagConstraints.RELATIVE,
									 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.SOUTH,
									 1.0, 0.0, 0, 0,
									 0, 0);

		// The frame is packed before getSize is read, because centring needs the real size. For
		// example, a 1920-wide screen and a 700-wide frame give x = 610.
		this.pack();
		Dimension screensize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension winSize = this.getSize();
		if (parent == null)
			this.setLocation(((screensize.width-winSize.width)/2),
							 ((screensize.height-winSize.height)/2));
		else
			this.setLocation(25, 25);

		// make sure that the frame is fully visible on the screen.
		FrameUtils.makeFullyVisible(this);

		// apply the show orientation & reverse slices settings from last time
		this.applyShowOrientation();
		// applyReverseSlices calls applyShowOrientation again, and if reverse order was stored it
		// unticks and disables the orientation box.
		this.applyReverseSlices();
		// showStatus always prefixes "MIP: ", so this leaves just that prefix showing.
		this.showStatus("");	// sets status to "MIP: "
	} // constructor

	/**
	 * Sets the projection direction of the MIP.
	 */
	void setView(Projection view)
	{
		// The newly chosen view is stored so the next session selects the same thumbnail. Any
		// other Projection value changes only the MIP, not the preference.
		Preferences prefs = Preferences.userRoot().node(PREFS_NODE_PATH);
		if (view == Projection.FRONT)
		{
			this.topViewPanel.setSelected(false);
			prefs.putBoolean(TOP_VIEW_KEY, false);
		}
		else if (view == Projection.TOP)
		{
			this.frontViewPanel.setSelected(false);
			prefs.putBoolean(TOP_VIEW_KEY, true);
		}
		this.mipPanel.setView(view);
	}

	/**
	 * Checks if a load is currently in progress.
	 *
	 * @return true if a load is currently in progress.
	 */
	@Override
	public boolean isLoadInProgress()
	{
		// A finished worker is cleared here, so a load counts as in progress only while its worker
		// exists and is not done.
		if (this.loadWorker == null || this.loadWorker.isDone())
		{
			this.loadWorker = null;
			return false;
		}
		return true;
	}


	/**
	 * Called by the ImageLoaderWorker just after an image
	 * is loaded. This will be done on the Event Dispatch Thread, so it
	 * can do Swing tasks.
	 */
	@Override
	public void doPostLoad()
	{
		// if possible, set the save filename to some sensible value, based on the input filename
		if (this.currentImage != null && !(this.currentImage instanceof ImportedImage))
		{
			// Imported images are skipped and keep whatever text the selection panel already
			// shows.
			String suggestedFileName = this.currentImage.getSuggestedFileName();
			if (suggestedFileName != null)
				this.imageSelectionPanel.setFileText(suggestedFileName);
		}
	}


	/**
	 * Starts the load thread for a image.
	 *
	 * @param image the image to load.
	 */
	public void startLoad(ReadableImage image)
	{
		// wait for any previous load to finish if it is still in progress
		if (this.loadWorker != null && !this.loadWorker.isDone())
			try
			{
				// This blocks the caller until the previous load ends, so two workers never set
				// currentImage together. Interruption and cancellation are ignored; an execution
				// failure is reported, but the new load still starts.
				this.loadWorker.get();
			}
			catch (InterruptedException ignored1)
			{
			}
			catch (CancellationException ignored)
			{
			}
			catch (ExecutionException e)
			{
				this.showError(e.getMessage());
			}

		// start the load in the thread
		try
		{
			// If the constructor throws CancelledException, no load starts and loadWorker keeps
			// the previous, finished worker.
			this.loadWorker = new ImageLoaderWorker(this, image);
			this.loadWorker.execute();
		}
		catch (CancelledException e)
		{
			this.showStatus(e.getMessage());
		}
	} // startLoad()

	/**
	 * Loads an image.
	 *
	 * @param toLoad the image to load.
	 * @param worker the thread which is loading the image
	 * @return true if the image was loaded successfully.
	 */
	@Override
	public boolean loadImage(ReadableImage toLoad, ImageLoaderWorker worker)
	{
		try
		{
			this.busyCursors();

			// This image is kept for its metadata and file name only; rendering below reads from
			// toLoad.
			this.currentImage = ImageUtils.getWritableImage(toLoad);
			this.currentImage.setSuggestedFileName(toLoad.getSuggestedFileName());

			// release the pixel data of the stored copy
			this.currentImage.disposeImageData();

			// The options are read once, so all three panels render with the same settings even if
			// a box changes during the load.
			boolean depthCued = this.isDepthCued();
			boolean reverseSlices = this.isReverseSlices();
			MipRenderer renderer = new MipRenderer(toLoad, InterpolationType.LINEAR);
			// Cancellation is checked between renders. The CancelledException lands in the catch
			// below, which clears currentImage and returns false.
			if (worker.isCancelled())
				throw new CancelledException();
			// first draw the main MIP for the correct rotation
			Projection projection = Projection.TOP;
			// The main view follows whichever thumbnail is selected, falling back to TOP.
			if (this.frontViewPanel.isSelected())
				projection = Projection.FRONT;
			this.mipPanel.showImage(renderer, depthCued, reverseSlices,
							   		this.colourMapping, this.colourInverted,
							   		projection);
			if (worker.isCancelled())
				throw new CancelledException();
			// now draw the top and front views
			this.topViewPanel.setShutter((Shutter)null);
			// Thumbnails always get the shutter reset and THUMBNAILS_DEPTH_CUED in the depth-cue position,
			// whatever the main view uses.
			this.topViewPanel.showImage(renderer, THUMBNAILS_DEPTH_CUED, reverseSlices,
							   		this.colourMapping, this.colourInverted,
							   		Projection.TOP);
			if (worker.isCancelled())
				throw new CancelledException();
			this.frontViewPanel.setShutter((Shutter)null);
			this.frontViewPanel.showImage(renderer, THUMBNAILS_DEPTH_CUED, reverseSlices,
							   		this.colourMapping, this.colourInverted,
							   		Projection.FRONT);

			// make the menu picks sensitive
			this.saveAsItem.setEnabled(true);
			this.exportMovieItem.setEnabled(true);
			this.unloadItem.setEnabled(true);

			return true;
		}
		catch (Throwable t)
		{
			// Any failure, including cancellation, shows an error dialog and leaves currentImage
			// null.
			this.showError(t.getMessage());
		}
		finally
		{
			// The cursors and frame enabling are restored on both the success path and the failure
			// path.
			this.readyCursors();
		}

		this.currentImage = null;
		return false;
	} // loadImage()

	/**
	 * Unloads any currently loaded image.
	 *
	 * @return true if the image was unloaded successfully.
	 */
	@Override
	public boolean unloadImage()
	{
		try
		{
			this.busyCursors();

			// This mirrors the end of loadImage and always returns true.
			this.mipPanel.clear();
			this.topViewPanel.clear();
			this.frontViewPanel.clear();

			// make the menu picks insensitive
			this.saveAsItem.setEnabled(false);
			this.exportMovieItem.setEnabled(false);
			this.unloadItem.setEnabled(false);

			this.currentImage = null;
			return true;
		}
		finally
		{
			this.readyCursors();
		}
	} // unloadImage()

	/**
	 * Executes all actions required prior to being made visible or invisible.
	 *
	 * @param visible true if the application is to be made visible, false if it
	 *                is to be hidden.
	 */
	@Override
	public void setVisible(boolean visible)
	{
		// Hiding the frame counts as exiting. If a save is still running, closing the dialog or
		// choosing "Cancel Exit" returns with the frame still shown; the other choice goes on to
		// hide it.
		if (!visible) // that is, the user is exiting
		{
			// check if we're in the middle of a save
			if (this.saveWorker != null && !this.saveWorker.isDone())
			{
				Object[] optionValues = {"Cancel Exit", "Cancel Save"};

				JOptionPane optionPane =
					new JOptionPane("MIP save is still in progress",
									JOptionPane.WARNING_MESSAGE,
									JOptionPane.YES_NO_OPTION,
									null, // no Icon
									optionValues,
									optionValues[0]);
				final JDialog dialog = optionPane.createDialog(this, "Warning!");
				dialog.pack();
				dialog.setVisible(true);

				if (optionPane.getValue() == null ||
					((String)optionPane.getValue()).equals(optionValues[0]))
					return; // cancel the exit
			}
			// This is reached only when the frame really hides; a cancelled exit leaves the menu
			// registered and exiting false.
			this.colourScalesMenu.deregister(); // no longer interested in Preferences changes
			this.exiting = true;
		}
		super.setVisible(visible);
	} // setVisible()

	/**
	 * Applies any changes due to the depth cued checkbox
	 */
	void applyDepthCued()
	{
		boolean showDepthCued = this.isDepthCued();

		// change the MIP
		this.mipPanel.setDepthCued(showDepthCued);

		// store the setting (as preferences) for next time
		Preferences prefs = Preferences.userRoot().node(PREFS_NODE_PATH);
		prefs.putBoolean(DEPTH_CUED_KEY, showDepthCued);
	} // applyDepthCued()

	/**
	 * Applies any changes due to the reverse slice order checkbox
	 */
	void applyReverseSlices()
	{
		boolean showReverseSlices = this.isReverseSlices();

		// change the MIP
		this.mipPanel.setReversed(showReverseSlices);
		this.topViewPanel.setReversed(showReverseSlices);

        // Can't show the orientation if the slice order is reversed
        this.showOrientationBox.setEnabled(!showReverseSlices);
        if (showReverseSlices)
            this.showOrientationBox.setSelected(false);
        // This is called so the glyph and the stored preference follow any forced untick above.
        this.applyShowOrientation();

		// store the setting (as preferences) for next time
		Preferences prefs = Preferences.userRoot().node(PREFS_NODE_PATH);
		prefs.putBoolean(REVERSE_SLICES_KEY, showReverseSlices);
	} // applyReverseSlices()

        /**
         * Applies any changes due to the show orientation checkbox
         */
        void applyShowOrientation()
        {
            boolean showOrientation = this.showOrientationBox.isSelected();

            // change the MIP
            this.mipPanel.setGlyphVisible(showOrientation);

            // store the setting (as preferences) for next time
            Preferences prefs = Preferences.userRoot().node(PREFS_NODE_PATH);
            prefs.putBoolean(SHOW_ORIENTATION_KEY, showOrientation);
        } // applyShowOrientation()

	/**
	 * Gets the current state of the depth cued checkbox.
	 * @return true if the MIP is to be shown using depth cueing, false otherwise.
	 */
	boolean isDepthCued()
	{
		return this.depthCuedBox.isSelected();
	}

	/**
	 * Gets the current state of the reverse slice order checkbox.
	 * @return true if the MIP is to be shown with the slices in reverse order, false otherwise.
	 */
	boolean isReverseSlices()
	{
		return this.reverseSlicesBox.isSelected();
	}

	/**
	 * Configures the viewing panel according to the given view.
	 */
	void viewPanelChanged(SelectablePanel viewPanel)
	{
		// The top thumbnail's shutter applies a forward transform to the MIP, and the front
		// thumbnail's applies the inverse. Any other panel changes nothing.
		Shutter shutter = viewPanel.getShutter();
		try
		{
			if (viewPanel == this.topViewPanel)
				this.mipPanel.applyTransform(shutter);
			else if (viewPanel == this.frontViewPanel)
				this.mipPanel.applyInverseTransform(shutter);
		}
		catch (InstantiationException e)
		{
			this.showError(e.getMessage());
		}
	}

	/**
	 * Sets the colour mapping for the MIP, and its thumbnails.
	 */
	@Override
	public void setColourMapping(ColourMapping newMap, boolean newInvert)
	{
		// The new mapping is kept in fields so later loads and exports use it too.
		this.colourMapping = newMap;
		this.colourInverted = newInvert;
		this.mipPanel.setColourMapping(this.colourMapping, this.colourInverted);
		this.topViewPanel.setColourMapping(this.colourMapping, this.colourInverted);
		this.frontViewPanel.setColourMapping(this.colourMapping, this.colourInverted);
	} // setColourMapping()


	/**
	 * Gets the parent window for a Frame Logger object.
	 */
	@Override
	public Window getParentWindow()
	{
		return this;
	}

	/**
	 * Sets all controlling frame cursors to the "busy" cursor (i.e. the "hourglass").
	 */
	@Override
	public void busyCursors()
	{
		// This disables the whole frame, so every call must be paired with readyCursors in a
		// finally block, as the load, unload and save methods do.
		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		this.setEnabled(false); // disable any frame activity whilst processing
	}

	/**
	 * Sets all controlling frame cursors to the "ready" cursor (i.e. the "default" cursor).
	 */
	@Override
	public void readyCursors()
	{
		this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		this.setEnabled(true); // re-enable frame activity
	}

	/**
	 * A utility method to show an error message dialog.
	 *
	 * @param message The message to show.
	 */
	@Override
	public void showError(String message)
	{
		Beep.boop();
		JOptionPane.showMessageDialog(this, "Error: " + message + ".",
									  "Error!", JOptionPane.ERROR_MESSAGE);
		this.showStatus("error: " + message);
	}

	/**
	 * A utility method to show an error message dialog.
	 *
	 * @param messages The message to show.
	 */
	@Override
	public void showError(String[] messages)
	{
		Beep.boop();
		// This changes the caller's array in place: the first entry gains "Error: " and the last
		// gains ".". A one-element array gets both, and an empty array throws
		// ArrayIndexOutOfBoundsException.
		messages[0] = "Error: " + messages[0];
		messages[messages.length-1] = messages[messages.length-1] + ".";
		JOptionPane.showMessageDialog(this, messages, "Error!", JOptionPane.ERROR_MESSAGE);
		// The status field shows only the first message, followed by " ...".
		this.showStatus("ERROR: " + messages[0] + " ...");
	}

	/**
	 * A utility method to show a error message dialog that has a
	 * "Don't show this error again" checkbox.
	 *
	 * @param message The message to show.
	 * @return true if the error message should be suppressed (not displayed) in future.
	 */
	@Override
	public boolean showSuppressibleError(String message)
	{
		return ImageOrganiserFrame.showSuppressibleError(this, message);
	}

	/**
	 * Sets the status field.
	 *
	 * @param message the message to set the status field to.
	 */
	@Override
	public synchronized void showStatus(String message)
	{
		// The prefix means the field never shows a bare message.
		this.statusField.setText("MIP: " + message);
	}

	/**
	 * Sets the colour mapping using auto contrast.
	 */
	@Override
	public void autoContrast()
	{
		// not used
	}

	/**
	 * Sets the contrast to be the same as that specified on the sliders.
	 */
	@Override
	public void setContrastFromSliders()
	{
		// not used
	}

	/**
	 * Sets the contrast to be the specified minimum and maximum values.
	 * @param min the minimum displayable level.
	 * @param max the maximum displayable level.
	 */
	@Override
	public void setContrast(double min, double max)
	{
		// not used
	}

	/**
	 * Gets the current MIP image.
	 *
	 * @return the current MIP image.
	 */
	MipRenderer getMipImage()
	{
		return this.mipPanel.getRenderer();
	}


	/**
	 * Get the colour scales menu.
	 *
	 * @return the colour scales menu.
	 */
	@Override
	public ColourScalesMenu getColourScalesMenu()
	{
		return this.colourScalesMenu;
	}

	/**
	 * Checks whether an image is loaded.
	 *
	 * @return true if an image is loaded.
	 */
	@Override
	public boolean isImageLoaded()
	{
		return this.mipPanel.hasImage();
	}

	/**
	 * Gets the current image, or null if none has been loaded yet.
	 *
	 * @return the current image, or null if none has been loaded yet.
	 */
	ReadableImage getImage()
	{
		return this.currentImage;
	}

	/**
	 * Gets the current buffered image, or null if none has been loaded yet.
	 *
	 * @return the current buffered image, or null if none has been loaded yet.
	 */
	BufferedImage getBufferedImage()
	{
		// This returns null when no MIP has been drawn.
		if (this.mipPanel.hasImage())
			return this.mipPanel.getImage();

		return null;
	}

	/**
	 * Showing the colour bar is not implemented.
	 */
	@Override
	public void showColourBar()
	{
		// not implemented
	}

	/**
	 * Chooses an image file. used when loading an image.
	 */
	void chooseImageFile()
	{
		// refresh image dir as a user might have added something externally
		if (this.fileChooser != null)
			if (!this.fileChooser.getCurrentDirectory().exists()) // the current directory no longer exists
				this.fileChooser = null;

		// create the JFileChooser dialog
		if (this.fileChooser == null)
			this.fileChooser = new ImageFileChooser.LoadChooser();
		else
			this.fileChooser.rescanCurrentDirectory();

		// if an image is already loaded,
		// make the current directory its parent directory
		if (this.currentImage != null)
		{
			// The chooser opens in the loaded image's folder only when the suggested name has a
			// parent path.
			String filename = this.currentImage.getSuggestedFileName();
			if (filename != null)
			{
				File parent = new File(filename).getParentFile();
				if (parent != null)
					this.fileChooser.setCurrentDirectory(parent);
			}
		}

		// show the dialog
		int returnVal = this.fileChooser.showDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION)
		{
			try
			{
				File file = this.fileChooser.getSelectedFile();
				// The load is started before the panel text is set, so if getReadableImage throws,
				// the panel keeps its old file name.
				this.startLoad(ImageUtils.getReadableImage(file));
				this.imageSelectionPanel.setFile(file); // set a valid filename in the image selection panel
			}
			catch (InvalidImageException e)
			{
				this.showError(e.getMessage());
			}
		}
		else // couldn't get a file to open
			this.showStatus("image load cancelled");

	} // chooseImageFile()

	/**
	 * Show the "Options" dialog for movies.
	 */
	void showOptionsDialog()
	{
		if (this.isImageLoaded())
		{
			// The dialog is created once and reused for later exports.
			if (this.optionsDialog == null)
				this.optionsDialog = new ExportMovieDialog(this, true, PREFS_NODE_PATH);
			this.optionsDialog.setLocationRelativeTo(this);
			this.optionsDialog.setVisible(CONST_TRUE_A);
		}
		else
		{
			this.showError("no MIP image is loaded");
		}
	} // showOptionsDialog()

	/**
	 * Export a MIP to a movie.
	 *
	 * @param movieFormat the movie format.
	 * @param loop        passed to the animated GIF writer.
	 * @param timeBetweenFrames the time between frames, in milliseconds.
	 * @param nFrames     the number of frames to generate.
	 * @param scale       the scaling to apply.
	 * @throws CancelledException if the write on the movie was cancelled by the user.
	 * @throws IOException        if there was an error when writing the movie file.
	 */
	@Override
	public void export(FileTypeDescriptor movieFormat,
					   boolean loop,
					   int timeBetweenFrames,
					   Integer nFrames,
					   float scale)
		throws CancelledException, IOException
	{
		// The settings are captured before the worker starts, so the movie matches the current
		// display.
		Projection projection = this.mipPanel.getView();
		boolean depthCued = this.isDepthCued();
		boolean reverseSlices = this.isReverseSlices();
		if (this.isImageLoaded())
		{
			// The lock is held only while the worker is built and queued, not until it finishes.
			synchronized (this.currentImage) // ensure that we get consistent image width, height
			{
				String suggestedFileName = this.currentImage.getSuggestedFileName();
				// Formats are matched by identity, so movieFormat must be one of the
				// FrameDataSource constants. Only GIF uses loop; any format other than GIF,
				// QuickTime or AVI just shows an error.
				if (movieFormat == FrameDataSource.GIF)
				{
					(new AnimatedGifWorker(this,
										   loop,
										   timeBetweenFrames,
										   scale,
										   nFrames,
										   projection,
										   depthCued,
										   reverseSlices,
										   this.colourMapping,
										   this.colourInverted,
										   suggestedFileName)).execute();
				}
				else if (movieFormat == FrameDataSource.QUICKTIME || movieFormat == FrameDataSource.AVI)
				{
					(new MovieWriter(this,
									 movieFormat,
									 timeBetweenFrames,
									 scale,
									 nFrames,
									 projection,
									 depthCued,
									 reverseSlices,
									 this.colourMapping,
									 this.colourInverted,
									 suggestedFileName)).execute();
				}
				else
				{
					this.showError("unimplemented movie export format: " + movieFormat);
				}
			}
		}
		else
		{
			this.showError("no MIP is loaded");
		}
	} // export()

	/**
	 * Save the MIP.
	 */
	final void saveImage()
		{
			// Only one save runs at a time; a second request is refused, not queued.
			if (this.saveWorker != null && !this.saveWorker.isDone())
			{
				this.showError("MIP is currently being saved - wait for completion");
				this.showStatus("MIP save already in progress");
				return;
			}

			try
			{
				// The busy cursor covers only creating and starting the worker; the method returns
				// before the save completes.
				this.busyCursors();

				// create and start a saver thread
				saveWorker = new ImageSaveWorker(this, this.mipPanel.getView(),
						this.mipPanel.getAngle(),
						this.isReverseSlices());
				saveWorker.execute();

				this.showStatus("image is being saved ...");

			}
			catch (ImageSaveException e)
			{
				// Both exceptions come from building the worker; saveWorker then keeps its
				// previous value.
				this.showError(e.getMessage());
				this.showStatus("image not saved: " + e.getMessage());
				return;
			}
			catch (CancelledException e)
			{
				this.showStatus("image save cancelled");
				return;
			}

			finally
			{
				this.readyCursors();
			}

		} // saveImage
} // class MipFrame
