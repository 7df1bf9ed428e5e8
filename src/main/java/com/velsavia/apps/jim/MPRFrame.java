package com.velsavia.apps.jim;

import com.velsavia.geom3d.Cuboid;
import com.velsavia.image.BoundaryCondition;
import com.velsavia.image.ColourMapping;
import com.velsavia.image.ColourVolumeInterpolator;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.VolumeInterpolator;
import com.velsavia.platform.Platform;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ComponentUtils;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.PictureWriterThread;
import com.velsavia.util.UIScaling;
import com.velsavia.util.XMLFileChooser;
import com.velsavia.util.VelsaviaFormattedTextField;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.util.LinkedList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;

import org.jogamp.vecmath.Vector3f;

/**
 * The Multi-Planar Reconstruction Frame.
 * <p>
 * The Frame is made up of four panels. Three are used for MPR, and one used for a 3D image of the resampling axes.
 */
@SuppressWarnings("serial")
final class MPRFrame extends ImageOrganiserFrame
{
	private static final long maxIntValue = (long) Integer.MAX_VALUE;

	/** The size of the divider between the panels, in pixels. */
	private final static int dividerSize = UIScaling.scaleInt(3);

	/**
	 * Created once per class load from embedded image bytes and shared by every MPRFrame; paired
	 * with largeIcon so the platform can choose whichever size suits it.
	 */
	private static final Image smallIcon = Toolkit.getDefaultToolkit()
		.createImage(new byte[]{71, 73, 70, 56, 55, 97, 16, 0, 16, 0, -95, 2, 0, 0, 0, 0, -1, -5, 0, -1, -1, -1, -1,
		-1, -1, 44, 0, 0, 0, 0, 16, 0, 16, 0, 0, 2, 42, -124, -113, -87, 23, -85, -47, 32, 92, -13, 53, 20, -91,
		-47, -52, -126, -37, 125, -104, 56, 38, 23, 72, -90, -111, 73, -91, -37, -69, -70, 113, -121, 126, -75, 120,
		-37, 19, -25, 108, 121, -65, 40, 0, 0, 59});
	private static final Image largeIcon = Toolkit.getDefaultToolkit()
		.createImage(new byte[]{71, 73, 70, 56, 55, 97, 32, 0, 32, 0, -128, 2, 0, 0, 0, 0, -1, -5, 0, 44, 0, 0, 0,
		0, 32, 0, 32, 0, 0, 2, 103, -124, -113, -87, -53, -19, 15, -93, -100, 52, -123, 27, 106, -61, 7, -5, 60, 93,
		6, -72, 121, 101, 39, 113, -54, 23, -126, 36, -14, 126, 106, 71, -66, -16, 106, -103, 55, 30, -14, 22, 101,
		3, 4, -123, -66, 95, 17, -107, 58, 34, 119, -54, -31, 112, -93, 36, 26, 23, 65, 103, 47, 90, 101, 100, -93,
		-48, 41, 115, -39, -92, 2, -79, 98, -14, -79, 70, -52, 108, -67, 79, -108, 122, 84, 110, 127, 103, 48, 81,
		36, 38, 23, -22, 124, 118, 32, 43, -99, -41, -46, -89, 65, -104, 80, 0, 0, 59});

	/** The default interpolation type. */
	private final static InterpolationType defaultInterpolationType = InterpolationType.LINEAR;

	/** The interpolation type to always use, when creating a VolumeInterpolator or ColourVolumeInterpolator. */
	final static InterpolationType interpolationType = InterpolationType.LINEAR;

	/** The three dimension names for the number-of-pixels fields */
	final static String[] dimensionNames = { "columns", "rows", "slices" };

	/**
	 * Bound to Ctrl+PrintScreen below; it captures only the split pane holding the four view
	 * panels, not the controls.
	 */
	private final JMenuItem screenShotItem = new JMenuItem("Screen shot ...");

	/** the interpolation buttons */
	private final JRadioButton[] interpolationButtons = new JRadioButton[VolumeInterpolator.getImplementedInterpolationTypes().length];

	/** the labels for the pixel sizes */
	private final JLabel[] pixelSizeLabels = { new JLabel("Pixel width"),
											   new JLabel("Pixel height"),
											   new JLabel("Pixel depth") };

	/** the text fields for the pixel sizes */
	final VelsaviaFormattedTextField[] pixelSizeFields =
		new VelsaviaFormattedTextField[pixelSizeLabels.length];

	/** The fields for the number of columns, rows and slices. The array contains these in that order. */
	final VelsaviaFormattedTextField[] sampleCountFields =
		new VelsaviaFormattedTextField[dimensionNames.length];

	/** the parent Main Display Frame */
	final MainDisplayFrame mainDisplay;

	/** the three dimension panels */
	final MPRPanel[] panels =
		new MPRPanel[3];

	/** the three plane panel */
	final ThreePlanePanel threePlanePanel;

	/** the volume interpolator built from the image, or null if this wasn't possible. */
	VolumeInterpolator volumeInterpolator = null;

	/** the volume interpolator build from the overlay image, or null if this wasn't possible. */
	VolumeInterpolator overlayVolumeInterpolator = null;

	/** the colour volume interpolator built from the image, or null if this wasn't possible. */
	ColourVolumeInterpolator colourVolumeInterpolator = null;

	/** the colour volume interpolator built from the overlay image, or null if this wasn't possible. */
	ColourVolumeInterpolator overlayColourVolumeInterpolator = null;

	/** the slab geometry that defined the re-sampling volume */
	Cuboid resamplingVolume = null;

	/** the previous re-sampling volume. */
	Cuboid previousResamplingVolume = null;

	/** the slab geometry currently being displayed. */
	Cuboid previewVolume = null;

	/** a saved resampling volume geometry. */
	private Cuboid savedVolume = null;

	/** the colour mapping used in the view */
	ColourMapping colourMapping = null;

	/** the overlay's colour mapping used in the view */
	ColourMapping overlayColourMapping = null;

	/** the minimum FoV */
	double minFov;

	/** the overlay's minimum FoV */
	double overlayMinFov;

	/** the maximum FoV */
	double maxFov;

	/** the overlay's maximum FoV */
	double overlayMaxFov;

	/** flip the slices? */
	boolean flip;

	/** flip the overlay's slices? */
	private boolean overlayFlip;

	/** how to display complex values */
	ComplexMode complexMode;

	/** how to display the overlay's complex values */
	ComplexMode overlayComplexMode;

	/** the overlay's threshold */
	float threshold = 0.0F;

	/** whether the overlay is thresholded */
	boolean thresholdEnabled = false;

	/** a split pane to hold the dimension panels and three plane panel */
	private final JSplitPane splitPane;

	/** the reset button */
	private final JButton resetButton = new JButton("Reset");

	/** menu item for save geometry */
	private final JMenuItem saveGeometryItem = new JMenuItem("Save Geometry ...");

	/** menu item for load geometry */
	private final JMenuItem loadGeometryItem = new JMenuItem("Load Geometry ...");

	/** the XML file loadChooser */
	private XMLFileChooser loadChooser = null;

	/** the XML file saveChooser */
	private XMLFileChooser saveChooser = null;

	/** the view drawing thread. */
	private MPRFrame$DrawViewThread drawViewThread = null;

	/** the object used to synchronise starting the view drawing thread. */
	private Object drawLock = new Object();

	/**
	 * Creates an MPRFrame.
	 *
	 * @param mainDisplay the parent Main Display Frame.
	 */
	MPRFrame(final MainDisplayFrame mainDisplay)
	{
		// The window title carries the image title, so several MPR frames for different images can
		// be told apart.
		super(mainDisplay, "Multi-Planar Reconstruction (" + mainDisplay.getLabel() + ")", (String) null);
		this.mainDisplay = mainDisplay;

		// change the icons manually
		List<Image> icons = new LinkedList<Image>();
		icons.add(smallIcon);
		icons.add(largeIcon);
		this.setIconImages(icons);

		final Container contentPane = getContentPane();
		contentPane.setLayout(new GridBagLayout());

 		// Ctrl+S saves and Ctrl+L loads the resampling geometry. Both items are disabled whenever
 		// there is no resampling volume.
 		this.saveGeometryItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S,
																  InputEvent.CTRL_DOWN_MASK));
		this.saveGeometryItem.setToolTipText("Save the geometry of the resampling volume to a disk file");
		this.saveGeometryItem.addActionListener(new MPRFrame$SaveGeometryActionListener(this));

		this.loadGeometryItem.setMargin(ComponentUtils.NULL_INSETS);
		this.loadGeometryItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L,
																  InputEvent.CTRL_DOWN_MASK));
		this.loadGeometryItem.setToolTipText("Load the geometry of the resampling volume from a disk file");
		this.loadGeometryItem.addActionListener(new MPRFrame$LoadGeometryActionListener(this));

		this.screenShotItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_PRINTSCREEN,
																  InputEvent.CTRL_DOWN_MASK));
		this.screenShotItem.addActionListener(new MPRFrame$ScreenShotActionListener(this));

		JMenu menu = new JMenu("File");
		menu.setMnemonic(KeyEvent.VK_F);
		menu.add(saveGeometryItem);
		menu.add(loadGeometryItem);
		menu.add(screenShotItem);

		JMenuBar menuBar = new JMenuBar();
		menuBar.add(menu);
		this.setJMenuBar(menuBar);

		this.resetButton.setMargin(ComponentUtils.NULL_INSETS);
		this.resetButton.setToolTipText("Reset to the default resample volume");
		this.resetButton.addActionListener(new MPRFrame$ResetActionListener(this));

		ButtonGroup interpolationGroup = new ButtonGroup();
		final JPanel interpolationPanel = new JPanel();
		interpolationPanel.setBorder(new TitledBorder("Interpolation type"));
		interpolationPanel.setLayout(new GridBagLayout());
		// The index i is shared by the button array and the grid row. interpolationButtons is
		// sized from the same getImplementedInterpolationTypes() call, so every type gets a slot.
		int i = 0;
		final InterpolationType[] implementedInterpolationTypes = VolumeInterpolator.getImplementedInterpolationTypes();
		for (InterpolationType type : implementedInterpolationTypes)
		{
			this.interpolationButtons[i] = new JRadioButton(type.toString());
			// The action command must be a string that InterpolationType.getInstance() maps back
			// to the type, because getSelectedInterpolationType() decodes the selection through
			// it.
			this.interpolationButtons[i].setActionCommand(type.toShortString());
			this.interpolationButtons[i].setMargin(ComponentUtils.NULL_INSETS);
			this.interpolationButtons[i].setToolTipText("Select to use " + type.toString() + " interpolation");
			interpolationGroup.add(this.interpolationButtons[i]);
			GridBagConstrainer.constrain(interpolationPanel,
										 this.interpolationButtons[i],
										 0, i,
										 1, 1,
										 GridBagConstraints.HORIZONTAL,
										 GridBagConstraints.WEST,
										 1.0, 0.0,
										 0, 0,
										 0, 0);
			// If the default type is not among the implemented types, no button starts selected,
			// and getSelectedInterpolationType() falls back to the default anyway.
			if (type == MPRFrame.defaultInterpolationType)
			{
				this.interpolationButtons[i].setSelected(true);
			}
			i++;
		}

		// One listener is shared by all three pixel-size fields. It must work out from the event
		// source which axis was edited.
		MPRFrame$PixelSizeChangeListener pixelSizeChangeListener = new MPRFrame$PixelSizeChangeListener(this);

		final JPanel pixelSizePanel = new JPanel();
		pixelSizePanel.setBorder(new TitledBorder("Pixel sizes"));
		pixelSizePanel.setLayout(new GridBagLayout());
		final Insets fieldMargin = new Insets(0, 2, 0, 2);
		// The loop variable i is reused. pixelSizeFields and sampleCountFields are indexed
		// together in setResamplingVolume(), so both arrays must keep the same length (three).
		for (i = 0; i < this.pixelSizeFields.length; i++)
		{
			// Each field gets its own DecimalFormat instance rather than sharing one between
			// fields.
			DecimalFormat decimalFormat =  new DecimalFormat();
			VelsaviaFormattedTextField field = new VelsaviaFormattedTextField(decimalFormat);
			field.setToolTipText("<html>Edit to change the pixel size<br>in the resampled volume");
			this.pixelSizeFields[i] = field;
			this.pixelSizeFields[i].setColumns(4);
			this.pixelSizeFields[i].addActionListener(pixelSizeChangeListener);
			// On focus loss an edit is committed only if it parses; otherwise the field reverts to
			// its last valid value instead of keeping bad text.
			this.pixelSizeFields[i].setFocusLostBehavior(JFormattedTextField.COMMIT_OR_REVERT);
			this.pixelSizeFields[i].setMargin(fieldMargin);

			JLabel unitsLabel = new JLabel("mm");
			GridBagConstrainer.constrain(pixelSizePanel,
										 this.pixelSizeLabels[i],
										 0, i,
										 1, 1,
										 GridBagConstraints.NONE,
										 GridBagConstraints.WEST,
										 0.0, 0.0,
										 0, 0,
										 0, 0);
			GridBagConstrainer.constrain(pixelSizePanel,
										 this.pixelSizeFields[i],
										 1, i,
										 1, 1,
										 GridBagConstraints.HORIZONTAL,
										 GridBagConstraints.WEST,
										 1.0, 0.0,
										 0, 0,
										 0, 0);
			GridBagConstrainer.constrain(pixelSizePanel,
										 unitsLabel,
										 2, i,
										 1, 1,
										 GridBagConstraints.NONE,
										 GridBagConstraints.WEST,
										 0.0, 0.0,
										 0, 0,
										 0, 0);
        }

		MPRFrame$NSamplesChangeListener nSamplesChangeListener = new MPRFrame$NSamplesChangeListener(this);

		final JPanel nsamplesPanel = new JPanel();
		nsamplesPanel.setBorder(new TitledBorder("Numbers of pixels"));
		nsamplesPanel.setLayout(new GridBagLayout());
		for (i = 0; i < this.sampleCountFields.length; i++)
		{
			// The Integer initial value makes the field format and parse whole numbers only, which
			// suits sample counts.
			final VelsaviaFormattedTextField field = new VelsaviaFormattedTextField(Integer.valueOf(1));
			this.sampleCountFields[i] = field;
			this.sampleCountFields[i].setColumns(4);
			this.sampleCountFields[i].addActionListener(nSamplesChangeListener);
			this.sampleCountFields[i].setFocusLostBehavior(JFormattedTextField.COMMIT_OR_REVERT);
			this.sampleCountFields[i].setMargin(fieldMargin);
			this.sampleCountFields[i].setToolTipText("<html>Edit to change the number of " +
													 dimensionNames[i] + "\n" +
													 "in the resampled volume");

			GridBagConstrainer.constrain(nsamplesPanel,
										 new JLabel("Number of " + dimensionNames[i]),
										 0, i,
										 1, 1,
										 GridBagConstraints.NONE,
										 GridBagConstraints.WEST,
										 0.0, 0.0,
										 0, 0,
										 0, 0);
			GridBagConstrainer.constrain(nsamplesPanel,
										 this.sampleCountFields[i],
										 1, i,
										 1, 1,
										 GridBagConstraints.HORIZONTAL,
										 GridBagConstraints.WEST,
										 1.0, 0.0,
										 0, 0,
										 0, 0);
		}

		final JPanel resetPanel = new JPanel();
		resetPanel.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(resetPanel,
									 this.resetButton,
									 0, 0,
									 1, 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0,
									 0, 5);
		// The empty panel takes all the spare horizontal weight, so the Reset button stays pinned
		// to the left.
		GridBagConstrainer.constrain(resetPanel,
									 new JPanel(),
									 1, 0,
									 1, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0,
									 0, 0);

		final JPanel upperControlPanel = new JPanel();
		upperControlPanel.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(upperControlPanel,
									 interpolationPanel,
									 0, 0,
									 1, 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0,
									 0, 0);
		GridBagConstrainer.constrain(upperControlPanel,
									 pixelSizePanel,
									 1, 0,
									 1, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0,
									 0, 0);
		GridBagConstrainer.constrain(upperControlPanel,
									 nsamplesPanel,
									 2, 0,
									 1, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0,
									 0, 0);
		// A grid width of 0 equals GridBagConstraints.REMAINDER, so the reset row spans the full
		// width under the three control panels.
		GridBagConstrainer.constrain(upperControlPanel,
									 resetPanel,
									 0, 1,
									 0, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0,
									 0, 0);

		// Each panel gets its own setter instances, even where the arguments are the same. Axis 0,
		// 1 and 2 are the volume's x, y and z. The z setters are flipped because the panels show z
		// running in the -z direction, as the CentreMover vectors below also show.
		final MPRFrame$FoVSetter xFoVSetter = new MPRFrame$FoVSetter(this, 0, false);
		final MPRFrame$FoVSetter yFoVSetter1 = new MPRFrame$FoVSetter(this, 1, false);
		final MPRFrame$FoVSetter yFoVSetter2 = new MPRFrame$FoVSetter(this, 1, false);
		final MPRFrame$FoVSetter zFoVSetter1 = new MPRFrame$FoVSetter(this, 2, true);
		final MPRFrame$FoVSetter zFoVSetter2 = new MPRFrame$FoVSetter(this, 2, true);
		final MPRFrame$FoVSetter xFoVSetter2 = new MPRFrame$FoVSetter(this, 0, false);
		// Each panel rotates about the axis normal to its own plane. Panel 0 (x–y) turns about z,
		// panel 1 (z–y) about x, and panel 2 (x–z) about y.
		final MPRFrame$Rotator$AboutZAxis rotateZ = new MPRFrame$Rotator$AboutZAxis(this);
		final MPRFrame$Rotator$AboutXAxis rotateX = new MPRFrame$Rotator$AboutXAxis(this);
		final MPRFrame$Rotator$AboutYAxis rotateY = new MPRFrame$Rotator$AboutYAxis(this);

		// For panel 0, screen x is volume +x and screen y is volume +y.
		this.panels[0] =
			new MPRPanel(mainDisplay, this,
						 MPRPanel.redColour,
						 xFoVSetter,
						 yFoVSetter1,
						 rotateZ,
						 new MPRFrame$CentreMover(this, new Vector3f(1.0F, 0.0F, 0.0F), new Vector3f(0.0F, 1.0F, 0.0F))
			);
		// For panel 1, screen x maps to volume -z, which matches the flipped z FoV setter used as
		// its horizontal setter.
		this.panels[1] =
			new MPRPanel(mainDisplay, this,
						 MPRPanel.greenColour,
						 zFoVSetter1,
						 yFoVSetter2,
						 rotateX,
						 new MPRFrame$CentreMover(this, new Vector3f(0.0F, 0.0F, -1.0F), new Vector3f(0.0F, 1.0F, 0.0F))
			);
		// For panel 2, screen y maps to volume -z, which matches the flipped z FoV setter used as
		// its vertical setter.
		this.panels[2] =
			new MPRPanel(mainDisplay, this,
						 MPRPanel.blueColour,
						 xFoVSetter2,
						 zFoVSetter2,
						 rotateY,
						 new MPRFrame$CentreMover(this, new Vector3f(1.0F, 0.0F, 0.0F), new Vector3f(0.0F, 0.0F, -1.0F))
			);
		this.threePlanePanel = new ThreePlanePanel(mainDisplay, this);

		// The four views form a 2×2 grid: panels 0 and 1 on top, panel 2 and the 3D plane view
		// below. A resize weight of 0.5 splits extra space evenly at every divider.
		JSplitPane splitPaneLeft = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
												  true,
												  this.panels[0],
												  this.panels[1]);
		splitPaneLeft.setDividerSize(MPRFrame.dividerSize);
		splitPaneLeft.setResizeWeight(0.5);

		JSplitPane splitPaneRight = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
												   true,
												   this.panels[2],
												   this.threePlanePanel);
		splitPaneRight.setDividerSize(MPRFrame.dividerSize);
		splitPaneRight.setResizeWeight(0.5);

		this.splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
										true,
										splitPaneLeft,
										splitPaneRight);
		this.splitPane.setDividerSize(MPRFrame.dividerSize);
		this.splitPane.setResizeWeight(0.5);

		GridBagConstrainer.constrain(contentPane,
									 this.outputPanel,
									 0, 0,
									 2, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.NORTH,
									 1.0, 0.0,
									 0, 0,
									 0, 0);
		GridBagConstrainer.constrain(contentPane,
									 upperControlPanel,
									 0, 1,
									 2, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.NORTH,
									 1.0, 0.0,
									 0, 0,
									 0, 0);
		// Only the split pane has vertical weight, so it alone grows when the window is made
		// taller.
		GridBagConstrainer.constrain(contentPane,
									 this.splitPane,
									 0, 2,
									 2, 1,
									 GridBagConstraints.BOTH,
									 GridBagConstraints.CENTER,
									 1.0, 1.0,
									 0, 0,
									 0, 0);
		GridBagConstrainer.constrain(contentPane,
									 this.bottomPanel,
									 0, 3,
									 2, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.SOUTH,
									 1.0, 0.0,
									 0, 0,
									 0, 0);

		this.setActionDescription("Multi-planar reconstruction");
		this.doItButton.setText("Resample");
		this.doItButton.setToolTipText("Resample and create a new image");
		this.doneButton.setToolTipText("Finish with Multi-Planar Reconstruction");

		this.showStatus();
		// pack() must come before getSize(), because the position below depends on the packed
		// height.
		this.pack();

		// position the viewer to the right of the MainDisplayFrame, near the bottom of the screen.
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Point mainPos = mainDisplay.getLocation();
		Dimension mainSize = mainDisplay.getSize();

		Dimension frameSize = this.getSize();

		// The frame is placed flush against the right edge of the main display, with its bottom 40
		// pixels above the screen bottom. makeFullyVisible() then pulls it back if it runs off
		// screen.
		this.setLocation((int) (mainPos.getX() + mainSize.getWidth()),
						 (int) (screenSize.getHeight() - frameSize.getHeight() - 40));

		FrameUtils.makeFullyVisible(this);

	} // constructor


	/**
	 * Gets the resampling volume.
	 *
	 * @return The resampling volume.
	 */
	final Cuboid getResamplingVolume()
	{
		return this.resamplingVolume;
	}


	/**
	 * Sets the resampling volume
	 *
	 * @param resamplingVolume the resampling volume
	 */
	final void setResamplingVolume(final Cuboid resamplingVolume)
	{
		// Any preview is dropped, so the redraw shows the committed volume. The previous volume is
		// kept only until the draw thread finishes, which then sets it back to null.
		this.previewVolume = null;	// no longer previewing
		this.previousResamplingVolume = this.resamplingVolume;
		this.resamplingVolume = resamplingVolume;
		if (this.resamplingVolume != null)
		{
			// This assumes the Cuboid returns three pixel sizes and three sample counts, in
			// column, row, slice order.
			float[] pixSizes = this.resamplingVolume.getPixelSizes();
			int[] nSamples = this.resamplingVolume.getNSamples();
			for (int i = 0; i < this.pixelSizeFields.length; i++)
			{
				this.pixelSizeFields[i].setValue(pixSizes[i]);
				this.sampleCountFields[i].setValue(nSamples[i]);
			}
		}
		else	// no resample volume
		{
			// With no volume, all six fields are blanked rather than left showing stale numbers.
			for (VelsaviaFormattedTextField pixelSizeField : this.pixelSizeFields)
				pixelSizeField.setValue((Float) null);
			for (VelsaviaFormattedTextField sampleCountField : this.sampleCountFields)
				sampleCountField.setValue((Integer) null);
		}

		// Editing, reset, save, load and resampling all need both an interpolator (grey or colour)
		// and a volume. Load is disabled too, so it cannot create a first volume.
		boolean enable = (this.volumeInterpolator != null ||
						  this.colourVolumeInterpolator != null) &&
						 this.resamplingVolume != null;

		for (VelsaviaFormattedTextField pixelSizeField : this.pixelSizeFields)
			pixelSizeField.setEnabled(enable);
		for (VelsaviaFormattedTextField sampleCountField : this.sampleCountFields)
			sampleCountField.setEnabled(enable);
		this.resetButton.setEnabled(enable);
		this.saveGeometryItem.setEnabled(enable);
		this.loadGeometryItem.setEnabled(enable);
		this.doItButton.setEnabled(enable);

		// Starts a new draw thread, which cancels any draw still running.
		this.refreshView();
		this.mainDisplay.repaint();

	} // setResamplingVolume()


	/**
	 * Sets the preview volume, which is a temporary resampling volume that is displayed while the user modifies
	 * the plane geometry, leaving the actual resampling volume unaffected.
	 *
	 * @param previewVolume the preview volume.
	 */
	final void setPreviewVolume(final Cuboid previewVolume)
	{
		// This does not redraw. Callers must follow it with refreshView(), as the movers, rotators
		// and FoV setters do.
		this.previewVolume = previewVolume;

	} // setPreviewVolume()


	/** Save a screen shot of the MPR frame. */
	final void saveScreenShot()
	{
		try
		{
			// The constructor may ask the user for a file and can throw CancelledException or
			// IOException. The writing itself runs at minimum priority so the UI stays responsive.
			PictureWriterThread pictureWriterThread = new PictureWriterThread(this, this.splitPane, this.mainDisplay.getCurrentFileName());
			pictureWriterThread.setPriority(Thread.MIN_PRIORITY);
			pictureWriterThread.start();
		}
		catch (CancelledException e)
		{
			this.showStatus("cancelled");
		}
		catch (IOException e)
		{
			this.showStatus(e.getMessage());
			showError("screen capture failed: " + e.getMessage());
		}

	} // saveScreenShot()


    /**
	 * Sets the status text.
	 *
	 * @param status the new text to set in the text area, or null
	 *		if no status is given.
	 */
	@Override
	public final synchronized void showStatus(String status)
	{
		// Every status message is prefixed with "MPR:", and a null status leaves just the prefix.
		if (status != null)
		{
			this.statusText.setText("MPR: " + status);
		}
		else
			this.statusText.setText("MPR: ");
	}


	/** returns results for the Frame - a new multi-slice image. */
	@Override
	public final void doIt()
	{
		try
		{
			// The frame is disabled only while the worker is constructed, since that can open a
			// file chooser. The finally block re-enables it as soon as execute() returns, not when
			// resampling ends.
			this.setEnabled(false);

			// instantiate the worker
			MPRFrame$ResamplerWorker resamplerWorker = new MPRFrame$ResamplerWorker(this);

			// start the worker thread
			resamplerWorker.execute();

			// store the worker so that it can be cancelled if necessary
			addActionWorker(resamplerWorker);
		}
		catch (InvalidArgumentException iae)
		{
			this.showStatus("ERROR: could not resample - " + iae.getMessage());
			showError(iae.getMessage());
		}
		catch (InvalidImageException iie)
		{
			this.showStatus("ERROR: could not resample - " + iie.getMessage());
			showError(iie.getMessage());
		}
		catch (OutOfMemoryError error)
		{
			this.showStatus("ERROR: not enough memory");
			showError("not enough memory to create the resulting image");
		}
		finally
		{
			this.setEnabled(true);
		}

	} // doIt()


	/**
	 * Get the selected interpolation type.
	 *
	 * @return the interpolation type selected in this frame, or the default interpolation type.
	 */
	final InterpolationType getSelectedInterpolationType()
	{
		// The ButtonGroup allows at most one selected button, so the first selected one found is
		// the answer.
		for (JRadioButton interpolationButton : this.interpolationButtons)
		{
			if (interpolationButton.isSelected())
			{
				try
				{
					// getInstance() only fails if an action command no longer round-trips to a
					// type. In that case the loop falls through to the default.
					return InterpolationType.getInstance(interpolationButton.getActionCommand());
				}
				catch (InvalidArgumentException e)
				{
					// shouldn't happen
					assert false: e.getMessage();
				}
			}
		}
		return MPRFrame.defaultInterpolationType;

	} // getSelectedInterpolationType()


	/**
	 * Update the {@link VolumeInterpolator} or {@link ColourVolumeInterpolator} according to the current slice geometry
	 * and the image pixels.
	 */
	final void updateVolumeInterpolators()
	{
		// Both interpolators are cleared first, so after any failure below they stay null and the
		// controls end up disabled.
		synchronized (MPRFrame.this)
		{
			ViewableImage image = mainDisplay.getViewableImage();
			this.volumeInterpolator = null;
			this.colourVolumeInterpolator = null;
			if (image != null)
			{
				float pixelWidth = image.getPixelXSize();
				float pixelHeight = image.getPixelYSize();
				// When the image has no slice spacing set, a depth of 1 is used so the
				// interpolator still has a valid z spacing.
				float pixelDepth = 1.0F;	// default
				try
				{
					pixelDepth = image.getPixelZSize();
				}
				catch (ParameterNotSetException e)
				{
					// no action: use the default pixel depth
				}

				// check the number of dimensions
				if (image.getNDim() > 3)
				{
					mainDisplay.showError("MPR is not applicable to " +
										  image.getNDim() +
										  "-dimensional images");
					mainDisplay.showStatus("MPR is not applicable");
					showStatus("MPR not applicable");
					return;
				}

				try
				{
					PixelDataType pixelDataType = image.getPresentationPixelDataType();
					if (pixelDataType.isColourType())
					{
						// The colour path casts the pixels to byte[], so colour presentation types
						// must be stored as bytes.
						this.colourVolumeInterpolator =
							new ColourVolumeInterpolator((byte[]) image.getPix(),
														 pixelDataType,
														 image.getNCols(),
														 image.getNRows(),
														 image.getTotalNSlices(),
														 pixelWidth,
														 pixelHeight,
														 pixelDepth,
														 BoundaryCondition.FIXED,
														 Color.BLACK,
														 MPRFrame.interpolationType);
					}
					else	// non-colour image
					{
						this.volumeInterpolator =
							VolumeInterpolator.getInstance(image.getPix(),
														   pixelDataType,
														   image.getNCols(),
														   image.getNRows(),
														   image.getTotalNSlices(),
														   pixelWidth,
														   pixelHeight,
														   pixelDepth,
														   BoundaryCondition.FIXED,
														   Float.valueOf(0.0F),	// background value
														   MPRFrame.interpolationType);
					}
				}
				catch (InstantiationException e)
				{
					mainDisplay.showStatus(e.getMessage());
				}
			}
		}

		// determine if number-of-pixels and pixel-size fields are enabled
		boolean enable = (this.volumeInterpolator != null ||
						  this.colourVolumeInterpolator != null) &&
						 this.resamplingVolume != null;

		for (VelsaviaFormattedTextField pixelSizeField : this.pixelSizeFields)
		{
			if (this.volumeInterpolator == null &&
				this.colourVolumeInterpolator == null)
			{
				// clear the value
				pixelSizeField.setValue((Float) null);
			}
			// set whether enabled
			pixelSizeField.setEnabled(enable);
		}
		for (VelsaviaFormattedTextField sampleCountField : this.sampleCountFields)
		{
			if (this.volumeInterpolator == null &&
				this.colourVolumeInterpolator == null)
			{
				// clear the value
				sampleCountField.setValue((Integer) null);
			}
			// set whether enabled
			sampleCountField.setEnabled(enable);
		}
		this.resetButton.setEnabled(enable);
		this.saveGeometryItem.setEnabled(enable);
		this.loadGeometryItem.setEnabled(enable);
		this.doItButton.setEnabled(enable);

	} // updateVolumeInterpolators()


	/**
	 * Update the {@link VolumeInterpolator} or {@link ColourVolumeInterpolator} for the overlay image,
	 * according to the image geometry and the overlay image pixels.
	 */
	final void updateOverlayInterpolators()
	{
		// Both overlay interpolators are cleared first, so any early return below leaves no
		// overlay drawn.
		this.overlayVolumeInterpolator = null;
		this.overlayColourVolumeInterpolator = null;
		ViewableImage image = this.mainDisplay.getViewableImage();
		if (image != null && this.mainDisplay.imageOverlayDialog != null)
		{
			// Only the first overlay panel is ever used for MPR.
			if (this.mainDisplay.imageOverlayDialog.getPanelCount() > 0)
			{
				ImageOverlayDialog$OverlayImagePanel overlayImagePanel =
					this.mainDisplay.imageOverlayDialog.getPanel(0);

				final Object pix = overlayImagePanel.getPix();
				if (pix != null)
				{
					// local variables for the image dimensions
					final int nDim = image.getNDim();
					final int nCols = image.getNCols();
					final int nRows = image.getNRows();
					final int nSlices = image.getTotalNSlices();
					final float pixelXSize = image.getPixelXSize();
					final float pixelYSize = image.getPixelYSize();
					float pixelZSize = 1.0F;	// default
					try
					{
						pixelZSize = image.getPixelZSize();
					}
					catch (ParameterNotSetException e)
					{
						// do nothing - use the default pixel depth
					}

					// check that image and overlay image have same image geometry
					if (overlayImagePanel.getNDim() != nDim ||
						overlayImagePanel.getNCols() != nCols ||
						overlayImagePanel.getNRows() != nRows ||
						overlayImagePanel.getTotalNSlices() != nSlices ||
						overlayImagePanel.getPixelXSize() != pixelXSize ||
						overlayImagePanel.getPixelYSize() != pixelYSize)
					{
						return;
					}

					// check the number of dimensions
					if (overlayImagePanel.getNDim() > 3)
					{
						return;
					}

					try
					{
						final PixelDataType pixelDataType = overlayImagePanel.getPixelDataType();
						if (pixelDataType.isColourType())
						{
							this.overlayColourVolumeInterpolator =
								new ColourVolumeInterpolator((byte[]) pix,
															 pixelDataType,
															 nCols,
															 nRows,
															 nSlices,
															 pixelXSize,
															 pixelYSize,
															 pixelZSize,
															 BoundaryCondition.FIXED,
															 Color.BLACK,
															 MPRFrame.interpolationType);
						}
						else
						{
							this.overlayVolumeInterpolator = VolumeInterpolator.getInstance(pix,
																							pixelDataType,
																							nCols,
																							nRows,
																							nSlices,
																							pixelXSize,
																							pixelYSize,
																							pixelZSize,
																							BoundaryCondition.FIXED,
																							Float.valueOf(0.0F),
																							MPRFrame.interpolationType);
						}
					}
					catch (InstantiationException e)
					{
						this.mainDisplay.showError(e.getMessage());
						this.mainDisplay.showStatus(e.getMessage());
					}
				}
			}
		}

	} // updateOverlayInterpolators()


	/**
	 * Refresh the MPR view according to the current render parameters.
	 */
	final void refreshView()
	{
		// Re-applies the stored render state, which restarts drawing with the current volume and
		// interpolators.
		this.setRenderState(this.colourMapping,
							this.minFov,
							this.maxFov,
							this.flip,
							this.overlayColourMapping,
							this.overlayMinFov,
							this.overlayMaxFov,
							this.overlayFlip,
							this.threshold,
							this.thresholdEnabled,
							this.complexMode,
							this.overlayComplexMode);
	}


	/**
	 * Stores every render parameter on the frame, then starts a fresh draw thread that reads them.
	 * Parameters must be stored before the thread starts, or it would draw with the old values.
	 */
	final void setRenderState(final ColourMapping colourMapping,
							  final double minFov,
							  final double maxFov,
							  final boolean flip,
							  final ColourMapping overlayColourMapping,
							  final double overlayMinFov,
							  final double overlayMaxFov,
							  final boolean overlayFlip,
							  final float threshold,
							  final boolean thresholdEnabled,
							  final ComplexMode complexMode,
							  final ComplexMode overlayComplexMode)
	{
		// save the parameters
		this.colourMapping = colourMapping;
		this.minFov = minFov;
		this.maxFov = maxFov;
		this.flip = flip;
		this.overlayColourMapping = overlayColourMapping;
		this.overlayMinFov = overlayMinFov;
		this.overlayMaxFov = overlayMaxFov;
		this.overlayFlip = overlayFlip;
		this.threshold = threshold;
		this.thresholdEnabled = thresholdEnabled;
		this.complexMode = complexMode;
		this.overlayComplexMode = overlayComplexMode;

		// set the cursor to warn the user we're drawing
		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		for (MPRPanel panel : this.panels)
			panel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		// drawLock makes cancel-and-replace atomic, so two callers cannot both start threads.
		// cancel() only sets a flag, so the old thread may still be running when the new one
		// starts.
		synchronized (this.drawLock)
		{
			// cancel the previous drawing thread if it's still alive
			if (this.drawViewThread != null && drawViewThread.isAlive())
				this.drawViewThread.cancel();
			// start a new one
			this.drawViewThread = new MPRFrame$DrawViewThread(this);
			this.drawViewThread.setPriority(Thread.NORM_PRIORITY);
			this.drawViewThread.start();
		}

	} // setRenderState()


	/** Wait for the view to be drawn. */
	void waitForDrawing()
	{
		// This polls every 10 ms rather than joining, and ignores interrupts. It returns at once
		// if no draw has ever been started.
		while (this.drawViewThread != null && this.drawViewThread.isAlive())
		{
			try
			{
				Thread.sleep(10L);	// give up some of my time
			}
			catch (InterruptedException e)
			{
				// do nothing
			}
		}

	} // waitForDrawing()


	/**
	 * Set the min and max field of views and associated parameters for the three MPR panels.
	 *
	 * @param minFov			minimum field of view.
	 * @param maxFov			maximum field of view.
	 * @param flip			    whether to flip the MPR panels.
	 * @param overlayMinFov		the overlay's minimum field of view.
	 * @param overlayMaxFov		the overlay's maximum field of view.
	 * @param overlayFlip       whether to flip the overlay in the MPR panels.
 	 * @param threshold         the overlay threshold.
	 */
	synchronized void setViewParameters(final double minFov,
										final double maxFov,
										final boolean flip,
									    final double overlayMinFov,
										final double overlayMaxFov,
										final boolean overlayFlip,
									    final float threshold)
	{
		// Unlike setRenderState(), this pushes the values straight to the panels without starting
		// a draw thread. thresholdEnabled is left as it was.
		this.minFov = minFov;
		this.maxFov = maxFov;
		this.flip = flip;
		this.overlayMinFov = overlayMinFov;
		this.overlayMaxFov = overlayMaxFov;
		this.overlayFlip = overlayFlip;
		this.threshold = threshold;
		for (MPRPanel panel : this.panels)
		{
			panel.updateFoV(minFov, maxFov, flip,
							overlayMinFov, overlayMaxFov, overlayFlip, threshold, this.thresholdEnabled);
		}
		this.threePlanePanel.repaint();

	} // setViewParameters()


	/**
	 * Set the colour mapping for all the panels
	 *
	 * @param colourMapping the new colour mapping
	 * @param flip whether to set the panels flipped
	 */
	synchronized void setColourMapping(final ColourMapping colourMapping, final boolean flip)
	{
		// The panels update their own colouring, and no re-interpolation is started.
		this.colourMapping = colourMapping;
		this.flip = flip;
		for (MPRPanel panel : this.panels)
		{
			panel.setColourMapping(this.colourMapping, flip);
		}
		this.threePlanePanel.repaint();
	}


	/**
	 * Check whether the MPR view is currently being drawn.
	 *
	 * @return true if currently being drawn, otherwise false.
	 */
	boolean isDrawing()
	{
		return (this.drawViewThread != null && this.drawViewThread.isAlive());

	} // isDrawing()


    /**
	 * Shows or hides the MPRFrame. Before it is hidden, the parent MainDisplayFrame is told.
	 *
	 * @param visible If <code>true</code> the MPRFrame is shown,
	 *		otherwise it is hidden.
	 */
	@Override
	public void setVisible(final boolean visible)
	{
		// tell the parent MainDisplayFrame that the MPRFrame is being hidden
		if (! visible)
		{
			// The parent is told before the frame is actually hidden. This runs on every hide,
			// including when Done is pressed.
			this.mainDisplay.hideMpr();
		}
		super.setVisible(visible);

	} // setVisible()


	/**
	 * Save the current geometry of the re-sampling volume to an XML disk file
	 */
	final void saveGeometry()
	{
		// A chooser whose remembered directory has since been deleted is thrown away, so the new
		// one opens somewhere that exists.
		if (this.saveChooser != null && !this.saveChooser.getCurrentDirectory().exists())
		{
			this.saveChooser = null;
		}
		if (this.saveChooser == null)
		{
			this.saveChooser = new XMLFileChooser(true, (String) null);
			this.saveChooser.setDialogTitle("Save resampling volume goemetry to XML disk file");
		}

		int status = this.saveChooser.showSaveDialog(this);
		if (status == XMLFileChooser.APPROVE_OPTION)
		{
			File f = this.saveChooser.getSelectedFile();
			// Choosing a directory is reported to the user rather than attempting to open it as a
			// stream.
			if (f.isDirectory())
				this.mainDisplay.showError("bad XML file: directory selected");
			else	// the select file is not a directory
			{
				try(FileOutputStream os = new FileOutputStream(f);)
				{
					// resamplingVolume is non-null here, because the Save item and the load path
					// are only enabled when a volume exists.
					this.resamplingVolume.write(os);
					this.mainDisplay.showStatus("resampling geometry saved");
					try
            		{
                		// Permissions are applied after the content is written. Any failure, such
                		// as a file system without POSIX permissions, is ignored.
                		Files.setPosixFilePermissions(f.toPath(), Platform.DEFAULT_FILE_PERMISSIONS);
            		}
            		catch (Exception e)
            		{
						// set permissions on the best endeavour basis - ignore any exception
            		}
				}
				catch (IOException e)
				{
					this.showError(e.getMessage());
				}
			}
		}

	} // saveGeometry() method


	/**
	 * Load the geometry of the re-sampling volume from an XML disk file
	 */
	void loadGeometry()
	{
		if (this.loadChooser != null && !this.loadChooser.getCurrentDirectory().exists())
		{
			this.loadChooser = null;
		}
		if (this.loadChooser == null)
		{
			this.loadChooser = new XMLFileChooser(false, null);
			this.loadChooser.setDialogTitle("Load resampling volume goemetry from XML disk file");
		}

		int status = this.loadChooser.showOpenDialog(this);
		if (status == XMLFileChooser.APPROVE_OPTION)
		{
			File f = this.loadChooser.getSelectedFile();
			if (f != null)
			{
				try (FileInputStream is = new FileInputStream(f))
				{
					Cuboid newVolume;
					// The file is parsed into a new Cuboid. setResamplingVolume() then refills the
					// fields and redraws. Only IOException is caught here.
					newVolume = new Cuboid(is);
					this.setResamplingVolume(newVolume);
					this.showStatus("loaded resampling geometry");
				}
				catch (IOException e)
				{
					this.showError("couldn't load resampling volume geometry: " + e.getMessage());
				}
			}
		}

	} // loadGeometry() method

} // MPRFrame class
