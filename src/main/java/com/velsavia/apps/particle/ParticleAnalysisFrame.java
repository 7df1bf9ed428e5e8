/*
 * Builds a Swing frame that gathers particle-analysis settings (an intensity expression, a complex
 * mode, 2-D or 3-D connectivity, hole filling, edge-contact and size-based selection, spatial
 * filters and optional ROI outline output) and exposes them through package-private getters to the
 * listeners and to ParticleWorker. The constructor restores each control from the Preferences node
 * "com/velsavia/apps/particle". The expression getter, getComplexMode and the boolean getters
 * write the current value back to that node as they read it. The frame runs standalone, with an
 * input image panel and no Preview or Apply to All buttons, or attached to an ImageViewer. The
 * fields worker, previewResults, pendingSegmentation and closed are shared between the listeners,
 * reset and setVisible, where closing either blocks a busy standalone frame or offers to apply an
 * unapplied preview by starting a new worker.
 */
package com.velsavia.apps.particle;

import com.velsavia.filter.SpatialFilter;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.InputImageSelectionPanel;
import com.velsavia.imagedisplay.DisplayableImage;
import com.velsavia.imagedisplay.ImageViewer;
import com.velsavia.io.UnsetFileException;
import com.velsavia.multisliceimage.roi.ROIFileSelectionPanel;
import com.velsavia.util.Beep;
import com.velsavia.util.ComponentUtils;
import com.velsavia.util.DoneButton;
import com.velsavia.util.DoneButtonActionListener;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MessageShower;
import com.velsavia.util.Util;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * A frame for analysing particles in an image.
 */
public final class ParticleAnalysisFrame extends JFrame implements MessageShower
{
	// constants
    private static final String EXPRESSION_KEY = "expression";
    /**
     * Preference keys under the node "com/velsavia/apps/particle". Renaming one loses the value
     * users have already saved.
     */
    private static final String CONNECT_3D_KEY = "connect3D";
    private static final String FILL_HOLES_KEY = "fillHoles";
    private static final String DELETE_EDGE_CONTACT_KEY = "deleteEdgeContact";
    private static final String SELECT_BIGGER_THAN_KEY = "selectBiggerThan";
    private static final String SELECT_SMALLER_THAN_KEY = "selectSmallerThan";
    private static final String SELECT_BIGGEST_KEY = "selectBiggest";
    private static final String SELECT_SMALLEST_KEY = "selectSmallest";
    /**
     * Read with getInt in the constructor to fill the pixel-count field, falling back to
     * DEFAULT_SIZE_THRESHOLD[0] when nothing is stored.
     */
    private static final String PIXELS_KEY = "nPixels";
    /**
     * Read with getInt in the constructor to fill the particle-count field, falling back to
     * DEFAULT_N_PARTICLES.
     */
    private static final String PARTICLES_KEY = "nParticles";
    private static final String OUTPUT_ROIS_KEY = "outputROIs";
    private static final String MORPHOLOGICAL_OPS_KEY = "nMorphologicalOps";
    private static final boolean[] DEFAULT_CONNECT = {false, false, false, false, false, false, false};
    /**
     * Only element 0 is read, as the default pixel threshold of 1 when no value is stored under
     * PIXELS_KEY.
     */
    private static final int[] DEFAULT_SIZE_THRESHOLD = {1, 1};
    private static final boolean DEFAULT_SELECT = false;
    /**
     * Default particle count of 1 shown in the particles field when no value is stored under
     * PARTICLES_KEY.
     */
    private static final int DEFAULT_N_PARTICLES = 1;

    /**
     * Each label below is set as both the button text and its action command, so the single
     * ParticleSegmentListener shared by Preview, Apply and Apply to All receives the label of the
     * button that fired.
     */
    static final String PREVIEW_LABEL = "Preview";
    static final String APPLY_LABEL = "Apply";
    static final String APPLY_TO_ALL_LABEL = "Apply to All";
 	/**
 	 * Each row is {expression text, plain description}: column 0 becomes a menu item's text and
 	 * its action command, and column 1 completes its tooltip, so the row {"LT 50", "less than 50"}
 	 * yields the tooltip "Selects intensities that are less than 50".
 	 */
 	static final String[][] EXAMPLE_EXPRESSIONS = new String[][]{
 	{"GE 100", "greater than or equal to 100"},
 	{"GE 100 && LE 200", "between 100 and 200 inclusive"},
 	{"LT 50", "less than 50"},
 	{"LT 50 || GT 100", "less than 50 or greater than 100"},
 	};
    
	// variables
    VolumeMask[] previewResults = null;
    /**
     * Package-private so ExampleExpressionListener can write the chosen example into it;
     * getIntensityExpression parses whatever text it holds.
     */
    final JTextField expressionField;
    private final List<JRadioButton> complexModeButtons;
    final InputImageSelectionPanel inputImagePanel; // null when attached to an image viewer
    private final JRadioButton twoDimButton;
	private final JRadioButton threeDimButton;
	private final JCheckBox fillHolesBox;
	private final JCheckBox deleteEdgeContactBox;
	private final JCheckBox selectBiggerThanBox;
	private final JCheckBox selectSmallerThanBox;
	private final JTextField pixelsField;
	private final JCheckBox selectBiggestBox;
	private final JCheckBox selectSmallestBox;
	private final JTextField particlesField;
    private final SpatialFilterPanel spatialFilterPanel;
    /**
     * The constructor enables roiFileSelectionPanel to match this box's saved state, and
     * setVisible reads the file from that panel only while the box is ticked.
     */
    final JCheckBox outputRoisBox;
    final ROIFileSelectionPanel roiFileSelectionPanel;
    private final JTextField statusField;
    private final JButton previewButton;
	public final JButton applyButton;
	public final JButton applyAllButton;
    private final DoneButton doneButton;

    /**
     * Replaced each time a run starts; reset cancels it if unfinished, and setVisible checks
     * isDone to decide whether a standalone frame may close.
     */
    public ParticleWorker worker = null;

    /**
     * Null selects standalone mode; the title, the input panel, the Preview and Apply to All
     * buttons, the placement on screen and the busy-close check all branch on it.
     */
    final ImageViewer multiSliceImage;
    /**
     * Settings handed to the worker when a preview is applied from the close dialog; cleared once
     * that worker has been built.
     */
    ParticleSettings pendingSegmentation = null;
    /**
     * Set to true whenever the frame is hidden through setVisible(false) past the busy check;
     * nothing in this class sets it back to false.
     */
    boolean closed = false;

	/**
	 * A constructor for use with a simple stand-alone particle analysis frame.
	 */
	public ParticleAnalysisFrame()
	{
		// Passing null selects standalone mode, so inputImagePanel is created and applyAllButton
		// stays null.
		this(null);
	} // standalone particle analysis frame

	/**
	 * A constructor for use with an ImageViewer frame.
	 */
	public ParticleAnalysisFrame(ImageViewer multiSliceImage)
	{
	    super("Particle Analysis");
	    // The viewer's slice number goes into the title so that frames attached to different
	    // viewers can be told apart.
	    if (multiSliceImage != null)
		    this.setTitle("Particle Analysis (" + multiSliceImage.getSliceNumber() + ")");
        this.setIconImages(AppIcons.getIconImages());
	    this.multiSliceImage = multiSliceImage;

        Container contentPane = this.getContentPane();
        contentPane.setLayout(new GridBagLayout());

        // Stays null in attached mode; that null is checked later to decide whether an input
        // section goes at the top of the content pane.
        JPanel inputPanel = null;
        if (this.multiSliceImage == null)
        {
            inputPanel = new JPanel();
            inputPanel.setLayout(new GridBagLayout());
            inputPanel.setBorder(BorderFactory.createTitledBorder("Input image"));
            this.inputImagePanel = new InputImageSelectionPanel(this);
            GridBagConstrainer.constrain(inputPanel,
                    this.inputImagePanel,
                    0, GridBagConstraints.RELATIVE,
                    1, 1,
                    GridBagConstraints.HORIZONTAL,
                    GridBagConstraints.NORTHWEST,
                    1.0, 0.0,
                    0, 0, 0, 0);
        }
        else
        {
            // The field is final, so it has to be assigned in both branches; callers test it for
            // null before use.
            this.inputImagePanel = null;
        }

        // The same node path is repeated in every getter that saves a value; changing it here
        // without changing them splits reads and writes across two nodes.
        final Preferences preferences = Preferences.userRoot().node("com/velsavia/apps/particle");

        // intensity expression
        JPanel expressionPanel = new JPanel();
        expressionPanel.setLayout(new GridBagLayout());
        expressionPanel.setBorder(new TitledBorder("Intensity selection"));

        // set up the example expressions menu
        ExampleExpressionListener mel = new ExampleExpressionListener(this);
		JMenuBar menuBar = new JMenuBar();
		JMenu menu = new JMenu("Example expressions");
		menu.setMnemonic('E');
		for (int i = 0; i < ParticleAnalysisFrame.EXAMPLE_EXPRESSIONS.length; i++)
		{
			JMenuItem menuItem = new JMenuItem(ParticleAnalysisFrame.EXAMPLE_EXPRESSIONS[i][0]);
			menuItem.setActionCommand(ParticleAnalysisFrame.EXAMPLE_EXPRESSIONS[i][0]);
			menuItem.addActionListener(mel);
			menu.add(menuItem);
            menuItem.setToolTipText("Selects intensities that are " + ParticleAnalysisFrame.EXAMPLE_EXPRESSIONS[i][1]);
		}
		menuBar.add(menu);
		this.setJMenuBar(menuBar);

		// Zero columns leaves the width entirely to the layout, which gives this field weight 1.0
		// so it absorbs the panel's spare width.
		this.expressionField = new JTextField(0);
		this.expressionField.setToolTipText("Enter an intensity expression here");
		// see if there is a saved intensity expression in the user preferences
		IntensityExpression expression = this.loadSavedExpression();
		if (expression != null)
			this.expressionField.setText(expression.toString());

		GridBagConstrainer.constrain(expressionPanel,
				new JLabel("Expression:"),
				0, 0,
				1, 1,
				GridBagConstraints.NONE,
				GridBagConstraints.WEST,
				0.0, 0.0,
				0, 0, 0, 5);
		GridBagConstrainer.constrain(expressionPanel,
				this.expressionField,
				1, 0,
				1, 1,
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.WEST,
				1.0, 0.0,
				0, 0, 0, 0);

		// select complex mode
		GridBagConstrainer.constrain(expressionPanel,
				new JLabel("ComplexMode:"),
				0, 1,
				1, 1,
				GridBagConstraints.NONE,
				GridBagConstraints.WEST,
				0.0, 0.0,
				0, 0, 0, 5);
		ButtonGroup complexModeButtonGroup = new ButtonGroup();
		// Starts at 1 because row 0 holds the expression label and field; each mode's button takes
		// the next row in column 1, in ComplexMode.values() order, beside the "ComplexMode:" label
		// on row 1.
		int complexModeButtonRow = 1;
		// Whichever mode this returns starts selected; the ButtonGroup then keeps at most one
		// button selected, which getComplexMode relies on.
		ComplexMode preferredComplexMode = ComplexMode.getPreferredMode(preferences);
		this.complexModeButtons = new ArrayList<>(4);
		for (ComplexMode mode : ComplexMode.values())
		{
			// The button text must stay mode.toString(), because getComplexMode maps the selected
			// button back to a mode with ComplexMode.getInstance(button.getText()).
			JRadioButton modeButton = new JRadioButton(mode.toString());
			modeButton.setToolTipText("<html>Click to select the " + mode + " of the image<br><b>Applies to Complex images only</b>");
			this.complexModeButtons.add(modeButton);
			complexModeButtonGroup.add(modeButton);
			if (mode == preferredComplexMode)
				modeButton.setSelected(true);
			GridBagConstrainer.constrain(expressionPanel,
					modeButton,
					1, complexModeButtonRow++,
					GridBagConstraints.REMAINDER, 1,
					GridBagConstraints.NONE,
					GridBagConstraints.WEST,
					0.0, 0.0,
					0, 0, 0, 5);
		}


        // connectivity
        ButtonGroup b1 = new ButtonGroup();
        this.twoDimButton = new JRadioButton("2-Dimensions");
        b1.add(this.twoDimButton);
        this.twoDimButton.setToolTipText("Connect particles in 2 dimensions");
        this.threeDimButton = new JRadioButton("3-Dimensions");
        b1.add(this.threeDimButton);
        this.threeDimButton.setToolTipText("Connect particles in 3 dimensions");
        // With no stored value the default false selects 2-Dimensions; the ButtonGroup keeps
        // exactly one of the two buttons selected.
        if (preferences.getBoolean(CONNECT_3D_KEY, false))
            this.threeDimButton.setSelected(true);
        else
	        this.twoDimButton.setSelected(true);
	    
	    this.fillHolesBox = new JCheckBox("Fill holes");
        this.fillHolesBox.setToolTipText("Tick to fill in particles that have a hole in");
	    this.fillHolesBox.setSelected(preferences.getBoolean(FILL_HOLES_KEY, false));

        JPanel connectivityPanel = new JPanel();
        connectivityPanel.setBorder(new TitledBorder("Connectivity"));
        connectivityPanel.setLayout(new GridBagLayout());
        GridBagConstrainer.constrain(connectivityPanel,
                                     new JLabel("Connect in:  "),
                                     0, 0,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(connectivityPanel,
                                     this.twoDimButton,
                                     1, 0,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(connectivityPanel,
                                     this.threeDimButton,
                                     1, 1,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(connectivityPanel,
                                     this.fillHolesBox,
                                     2, 0,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.NORTH,
                                     0.0, 0.0,
                                     0, 0, 0, 0);
	    // Empty filler below Fill holes, so that column keeps its two-row shape.
	    GridBagConstrainer.constrain(connectivityPanel,
			                         new JPanel(),
	                                 2, 1,
	                                 1, 1,
	                                 GridBagConstraints.NONE,
	                                 GridBagConstraints.NORTH,
	                                 0.0, 0.0,
	                                 0, 0, 0, 0);
	    // This filler spans both rows with weight 1.0 in each direction and so takes all spare
	    // space, keeping the labels and buttons packed at the left.
	    GridBagConstrainer.constrain(connectivityPanel,
			                         new JPanel(),
	                                 3, 0,
	                                 1, 2,
	                                 GridBagConstraints.BOTH,
	                                 GridBagConstraints.CENTER,
	                                 1.0, 1.0,
	                                 0, 0, 0, 0);

	    // delete particles according to properties
		JPanel selectionPanel = new JPanel();
		selectionPanel.setBorder(BorderFactory.createTitledBorder("Particle selection"));
		selectionPanel.setLayout(new GridBagLayout());

		// Starts disabled and is enabled below only when a saved biggest or smallest tick is
		// restored; after that the CheckBoxEnabler attached to those boxes is wired to it.
		this.particlesField = new JTextField(4);
		this.particlesField.setEnabled(false);

		// select on edge proximity
		JPanel edgePanel = new JPanel();
		edgePanel.setBorder(BorderFactory.createTitledBorder("Edge contact"));
		edgePanel.setLayout(new GridBagLayout());
		this.deleteEdgeContactBox = new JCheckBox("Delete particles that contact edge of image");
		this.deleteEdgeContactBox.setToolTipText("Tick to remove particles that touch the edge of the field of view");
		this.deleteEdgeContactBox.setSelected(preferences.getBoolean(DELETE_EDGE_CONTACT_KEY, false));
        GridBagConstrainer.constrain(edgePanel,
                                     this.deleteEdgeContactBox,
                                     0, 0,
                                     1, 1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     1.0, 0.0,
                                     0, 0, 0, 0);

	    // select on particle size
	    JPanel thresholdSizePanel = new JPanel();
	    thresholdSizePanel.setBorder(BorderFactory.createTitledBorder("Max/min particle size"));
	    thresholdSizePanel.setLayout(new GridBagLayout());
	    // select on extremes of particle size
	    JPanel extremeSizePanel = new JPanel();
	    extremeSizePanel.setBorder(BorderFactory.createTitledBorder("Biggest/smallest particles"));
	    extremeSizePanel.setLayout(new GridBagLayout());

	    // max/min particle size
	    this.selectBiggerThanBox = new JCheckBox("Select only particles bigger than");
	    this.selectSmallerThanBox = new JCheckBox("Select only particles smaller than");
	    this.pixelsField = new JTextField(4);
	    this.selectBiggerThanBox.setToolTipText("Tick to select only particles bigger than N pixels");
	    this.selectSmallerThanBox.setToolTipText("Tick to select only particles smaller than N pixels");
		this.pixelsField.setToolTipText("Enter an integer number of pixels");
		// With nothing stored this yields DEFAULT_SIZE_THRESHOLD[0], so the field shows "1".
		int pixelsThreshold = preferences.getInt(PIXELS_KEY, ParticleAnalysisFrame.DEFAULT_SIZE_THRESHOLD[0]);
		this.pixelsField.setText(Integer.toString(pixelsThreshold));
	    // The enabler is attached as an ActionListener, and setSelected fires no ActionEvent, so
	    // restoring the saved ticks below does not reach it; the if-blocks that follow apply its
	    // effect by hand.
	    CheckBoxEnabler pixelsEnabler = new CheckBoxEnabler(selectBiggerThanBox, selectSmallerThanBox, pixelsField);
	    selectBiggerThanBox.addActionListener(pixelsEnabler);
	    selectSmallerThanBox.addActionListener(pixelsEnabler);
        this.selectBiggerThanBox.setSelected(preferences.getBoolean(SELECT_BIGGER_THAN_KEY, ParticleAnalysisFrame.DEFAULT_SELECT));
        this.selectSmallerThanBox.setSelected(preferences.getBoolean(SELECT_SMALLER_THAN_KEY, ParticleAnalysisFrame.DEFAULT_SELECT));
	    // The two size boxes are kept mutually exclusive without a ButtonGroup, so both may be
	    // unticked. If both were saved as ticked, this first block clears "smaller than", the
	    // second test then sees false, and "bigger than" wins.
	    if (this.selectBiggerThanBox.isSelected())
        {
       			this.selectSmallerThanBox.setSelected(false);
       			this.pixelsField.setEnabled(true);
        }
        if (this.selectSmallerThanBox.isSelected())
        {
	        this.selectBiggerThanBox.setSelected(false);
            this.pixelsField.setEnabled(true);
        }

	    GridBagConstrainer.constrain(thresholdSizePanel,
			                         this.selectBiggerThanBox,
	                                 0, 0,
	                                 1, 1,
	                                 GridBagConstraints.NONE,
	                                 GridBagConstraints.WEST,
	                                 0.0, 0.0,
	                                 0, 0, 0, 0);
	    GridBagConstrainer.constrain(thresholdSizePanel,
			                         this.selectSmallerThanBox,
	                                 0, 1,
	                                 1, 1,
	                                 GridBagConstraints.NONE,
	                                 GridBagConstraints.WEST,
	                                 0.0, 0.0,
	                                 0, 0, 0, 0);
	    GridBagConstrainer.constrain(thresholdSizePanel,
			                         new JLabel("# pixels in a particle"),
	                                 1, 0,
	                                 1, 1,
	                                 GridBagConstraints.NONE,
	                                 GridBagConstraints.WEST,
	                                 0.0, 0.0,
	                                 0, 0, 0, 0);
        GridBagConstrainer.constrain(thresholdSizePanel,
                                     this.pixelsField,
                                     2, 0,
                                     1, 1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     1.0, 0.0,
                                     0, 0, 0, 0);
        // Filler with weight 1.0 in column 3 soaks up spare width so the pixel field and its label
        // stay at the left.
        GridBagConstrainer.constrain(thresholdSizePanel,
                                     new JPanel(),
                                     3, 0,
                                     1, 1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     1.0, 0.0,
                                     0, 0, 0, 0);

        // Stacks the edge, threshold and extreme-size sections in rows 0 to 2 of the selection
        // panel.
        GridBagConstrainer.constrain(selectionPanel,
                                     edgePanel,
                                     0, 0,
                                     1, 1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     1.0, 0.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(selectionPanel,
                                     thresholdSizePanel,
                                     0, 1,
                                     1, 1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     1.0, 0.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(selectionPanel,
                                     extremeSizePanel,
                                     0, 2,
                                     1, 1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     1.0, 0.0,
                                     0, 0, 0, 0);

	    this.selectBiggestBox = new JCheckBox("Select only biggest particles");
	    this.selectSmallestBox = new JCheckBox("Select only smallest particles");
        this.selectBiggestBox.setToolTipText("Tick to select only the biggest N particles");
	    this.selectSmallestBox.setToolTipText("Tick to select only the smallest N particles");
		this.particlesField.setToolTipText("Enter an integer number of particles");
		// With nothing stored this yields DEFAULT_N_PARTICLES, so the field shows "1".
		int particlesThreshold = preferences.getInt(PARTICLES_KEY, ParticleAnalysisFrame.DEFAULT_N_PARTICLES);
		this.particlesField.setText(Integer.toString(particlesThreshold));
	    // Same pairing as the size-threshold boxes: either tick is expected to enable the shared
	    // particle-count field.
	    CheckBoxEnabler particleEnabler = new CheckBoxEnabler(this.selectBiggestBox,
			                                                  this.selectSmallestBox,
			                                                  this.particlesField);
	    this.selectBiggestBox.addActionListener(particleEnabler);
	    this.selectSmallestBox.addActionListener(particleEnabler);
        this.selectBiggestBox.setSelected(preferences.getBoolean(SELECT_BIGGEST_KEY, ParticleAnalysisFrame.DEFAULT_SELECT));
        this.selectSmallestBox.setSelected(preferences.getBoolean(SELECT_SMALLEST_KEY, ParticleAnalysisFrame.DEFAULT_SELECT));
	    // Same tie-break as above: if both were saved as ticked, "biggest" is kept and "smallest"
	    // is cleared.
	    if (this.selectBiggestBox.isSelected())
        {
       			this.selectSmallestBox.setSelected(false);
       			this.particlesField.setEnabled(true);
        }
        if (this.selectSmallestBox.isSelected())
        {
	        this.selectBiggestBox.setSelected(false);
            this.particlesField.setEnabled(true);
        }
	    GridBagConstrainer.constrain(extremeSizePanel,
			                         this.selectBiggestBox,
	                                 0, 0,
	                                 1, 1,
	                                 GridBagConstraints.NONE,
	                                 GridBagConstraints.WEST,
	                                 0.0, 0.0,
	                                 0, 0, 0, 0);
	    GridBagConstrainer.constrain(extremeSizePanel,
			                         this.selectSmallestBox,
	                                 0, 1,
	                                 1, 1,
	                                 GridBagConstraints.NONE,
	                                 GridBagConstraints.WEST,
	                                 0.0, 0.0,
	                                 0, 0, 0, 0);
	    GridBagConstrainer.constrain(extremeSizePanel,
			                         new JLabel("# particles"),
	                                 1, 0,
	                                 1, 1,
	                                 GridBagConstraints.NONE,
	                                 GridBagConstraints.WEST,
	                                 0.0, 0.0,
	                                 0, 0, 0, 0);
        GridBagConstrainer.constrain(extremeSizePanel,
                                     this.particlesField,
                                     2, 0,
                                     1, 1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     1.0, 0.0,
                                     0, 0, 0, 0);
        // Filler that takes the spare width of the extreme-size panel, as in the threshold panel.
        GridBagConstrainer.constrain(extremeSizePanel,
                                     new JPanel(),
                                     3, 0,
                                     1, 1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     1.0, 0.0,
                                     0, 0, 0, 0);

        // spatial filtering
        this.spatialFilterPanel = new SpatialFilterPanel(this);

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new GridBagLayout());

        // status display
		this.statusField = new JTextField();
		// Read-only; text reaches it only through showStatus, which adds the "Particle: " prefix.
		this.statusField.setEditable(false);
		this.statusField.setBackground(Color.white);
		// Called before the buttons exist, which works because showStatus touches only
		// statusField.
		this.showStatus("");

		// One listener instance is shared by the three action buttons and tells them apart by
		// action command.
		ParticleSegmentListener segListener = new ParticleSegmentListener(this);
        this.previewButton = new JButton(ParticleAnalysisFrame.PREVIEW_LABEL);
        this.previewButton.setMargin(ComponentUtils.NULL_INSETS);
        this.previewButton.setActionCommand(ParticleAnalysisFrame.PREVIEW_LABEL);
        this.previewButton.setToolTipText("Calculate and preview the result");
        this.previewButton.addActionListener(segListener);

        this.applyButton = new JButton(ParticleAnalysisFrame.APPLY_LABEL);
	    this.applyButton.setMargin(ComponentUtils.NULL_INSETS);
	    this.applyButton.setActionCommand(ParticleAnalysisFrame.APPLY_LABEL);
	    this.applyButton.setToolTipText("Calculate and apply the result permanently");
	    this.applyButton.addActionListener(segListener);

	    // Apply to All is built only in attached mode; setEnabled and the layout below test
	    // multiSliceImage before touching it, since the field is null otherwise.
	    if (this.multiSliceImage != null)
	    {
			this.applyAllButton = new JButton(ParticleAnalysisFrame.APPLY_TO_ALL_LABEL);
			this.applyAllButton.setMargin(ComponentUtils.NULL_INSETS);
			this.applyAllButton.setActionCommand(ParticleAnalysisFrame.APPLY_TO_ALL_LABEL);
			this.applyAllButton.setToolTipText("Apply permanently to all slices");
			this.applyAllButton.addActionListener(segListener);
		}
		else
			this.applyAllButton = null;

        // output options
	    this.roiFileSelectionPanel = new ROIFileSelectionPanel(this, "will contain the outputted particle outlines", false);
	    this.outputRoisBox = new JCheckBox("Output particle outlines to ROI file");
        this.outputRoisBox.setToolTipText("Select to output outlines of the particles to an ROI file");
		// The listener is registered before the saved tick is restored, but setSelected fires no
		// ActionEvent, so the next line syncs the file panel's enabled state directly.
		this.outputRoisBox.addActionListener(new RoiOutputListener(this));
		this.outputRoisBox.setSelected(preferences.getBoolean(OUTPUT_ROIS_KEY, false));
		this.roiFileSelectionPanel.setEnabled(this.outputRoisBox.isSelected());

		JPanel outputPanel = new JPanel();
		outputPanel.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(outputPanel,
			this.outputRoisBox,
			0, 0,
			1, 1,
			GridBagConstraints.NONE,
			GridBagConstraints.WEST,
			0.0, 0.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(outputPanel,
			this.roiFileSelectionPanel,
			0, 1,
			1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST,
			1.0, 1.0, // ensure any resizing expands the file selection panel only
			0, 0, 0, 0);
        
		// Done button
		this.doneButton = new DoneButton(this, "Done", "Finish with Particle Analysis");
		// DoneButtonActionListener receives this frame and is the path by which Done closes it.
		this.doneButton.addActionListener(new DoneButtonActionListener(this));

		// The status field takes column 0 with weight 1.0; the buttons sit at fixed columns 1 to
		// 4, so in standalone mode only Apply (2) and Done (4) appear and columns 1 and 3 stay
		// empty.
		GridBagConstrainer.constrain(buttonPanel,
			this.statusField,
			0, 0,
			1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST,
			1.0, 0.0,
			0, 0, 0, 0);
		// Preview is still created in standalone mode and toggled by setEnabled, but it is only
		// placed on screen when attached to a viewer.
		if (this.multiSliceImage != null)
	        GridBagConstrainer.constrain(buttonPanel,
	            previewButton,
	            1, 0,
	            1, 1,
	            GridBagConstraints.NONE,
	            GridBagConstraints.EAST,
	            0.0, 0.0,
	            0, 0, 0, 0);
		GridBagConstrainer.constrain(buttonPanel,
			applyButton,
			2, 0,
			1, 1,
			GridBagConstraints.NONE,
			GridBagConstraints.EAST,
			0.0, 0.0,
			0, 0, 0, 0);
		if (this.multiSliceImage != null)
	        GridBagConstrainer.constrain(buttonPanel,
	            applyAllButton,
	            3, 0,
	            1, 1,
	            GridBagConstraints.NONE,
	            GridBagConstraints.EAST,
	            0.0, 0.0,
	            0, 0, 0, 0);
        GridBagConstrainer.constrain(buttonPanel,
            doneButton,
            4, 0,
            1, 1,
            GridBagConstraints.NONE,
            GridBagConstraints.EAST,
            0.0, 0.0,
            0, 0, 0, 2);

		// now add the panels into the frame
        if (inputPanel != null)
            GridBagConstrainer.constrain(contentPane,
                    inputPanel,
                    0, GridBagConstraints.RELATIVE,
                    1, 1,
                    GridBagConstraints.HORIZONTAL,
                    GridBagConstraints.NORTHWEST,
                    1.0, 0.0,
                    0, 0, 0, 0);
		// Each section uses GridBagConstraints.RELATIVE for y, so the order of these calls is the
		// top-to-bottom order: input (standalone only), expression, connectivity, spatial filter,
		// selection, output, buttons.
		GridBagConstrainer.constrain(contentPane,
			                         expressionPanel,
	                                 0, GridBagConstraints.RELATIVE,
	                                 1, 1,
	                                 GridBagConstraints.HORIZONTAL,
	                                 GridBagConstraints.NORTHWEST,
	                                 1.0, 0.0,
	                                 0, 0, 0, 0);
        GridBagConstrainer.constrain(contentPane,
                                     connectivityPanel,
                                     0, GridBagConstraints.RELATIVE,
                                     1, 1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.NORTHWEST,
                                     1.0, 0.0,
                                     0, 0, 0, 0);
	    // The only section with weighty 1.0 and fill BOTH, so when the frame grows taller all
	    // extra height goes to the spatial filter panel.
	    GridBagConstrainer.constrain(contentPane,
			                         spatialFilterPanel,
	                                 0, GridBagConstraints.RELATIVE,
	                                 1, 1,
	                                 GridBagConstraints.BOTH,
	                                 GridBagConstraints.CENTER,
	                                 1.0, 1.0,
	                                 0, 0, 0, 0);
		GridBagConstrainer.constrain(contentPane,
			                         selectionPanel,
	                                 0, GridBagConstraints.RELATIVE,
	                                 1, 1,
	                                 GridBagConstraints.HORIZONTAL,
	                                 GridBagConstraints.NORTHWEST,
	                                 1.0, 0.0,
	                                 0, 0, 0, 0);
	    GridBagConstrainer.constrain(contentPane,
			                         outputPanel,
		                             0, GridBagConstraints.RELATIVE,
		                             1, 1,
		                             GridBagConstraints.HORIZONTAL,
		                             GridBagConstraints.NORTHWEST,
		                             1.0, 0.0,
		                             0, 0, 0, 0);
		GridBagConstrainer.constrain(contentPane,
			                         buttonPanel,
	                                 0, GridBagConstraints.RELATIVE,
	                                 1, 1,
	                                 GridBagConstraints.HORIZONTAL,
	                                 GridBagConstraints.SOUTH,
	                                 1.0, 0.0,
	                                 0, 0, 0, 0);

		// pack must run first, because the centring below needs the frame's final packed size.
		this.pack();
		Dimension scSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension frameSize = this.getSize();
        // Standalone frames are centred: on a 1920x1080 screen a 600x800 frame goes to
        // ((1920-600)/2, (1080-800)/2) = (660, 140). Attached frames go to (25, 25).
        if (this.multiSliceImage == null)
    		this.setLocation((scSize.width - frameSize.width) / 2, (scSize.height - frameSize.height) / 2);
		else
			this.setLocation(25,25);
		// Runs after the location is set, so it can adjust both the centred and the fixed
		// position.
		FrameUtils.makeFullyVisible(this); // make sure it's on-screen
		this.showStatus("");

	} // constructor


	/**
	 * Returns the intensity expression parsed from the expression field.
	 * Also saves the expression.
	 * @throws InvalidArgumentException if the expression is invalid.
	 */
	IntensityExpression getIntensityExpression()
		throws InvalidArgumentException
	{
		try
		{
			// The expression is saved only after it parses, so an invalid entry never overwrites
			// the stored one. The stored form is expression.toString(), which loadSavedExpression
			// parses back on the next start.
			IntensityExpression expression = IntensityExpression.parse(this.expressionField.getText());
			this.saveExpression(expression);

			return expression;
		}
		catch (ParseException e)
		{
			// The ParseException detail is dropped; callers only see this fixed hint pointing to
			// the Example expressions menu.
			throw new InvalidArgumentException("invalid intensity expression - see examples for help");
		}
	} // getIntensityExpression()


    /**
     * Loads a previously saved intensity expression from preferences.
     * @return the expression, or null if none found in preferences or the stored expression was invalid.
     */
    private IntensityExpression loadSavedExpression()
    {
        Preferences preferences = Preferences.userRoot().node("com/velsavia/apps/particle");
        IntensityExpression expression = null;
        // The empty default means a missing key skips parsing and returns null, and a parse
        // failure is swallowed so it also yields null.
        String expressionString = preferences.get(EXPRESSION_KEY, "");
        if (expressionString.length() > 0)
		{
	        try
	        {
		        expression = IntensityExpression.parse(expressionString);
	        }
	        catch (ParseException e) {}
		}

        return expression;
    } // loadSavedExpression


    /**
     * Saves the given intensity expression.
     * @param expression the expression to save.
     */
    private void saveExpression(IntensityExpression expression)
    {
        Preferences preferences = Preferences.userRoot().node("com/velsavia/apps/particle");
        // Stores the toString form rather than the raw field text, so what is restored is whatever
        // IntensityExpression produces for the parsed value.
        preferences.put(EXPRESSION_KEY, expression.toString());
    } // saveExpression


	/**
	 * Returns the chosen complex mode.
	 * This saves the preference to disk.
	 * @return the complex mode specified in the complex mode radio buttons,
	 *         or MAGNITUDE if none of the buttons are selected (though this should never happen).
	 */
	ComplexMode getComplexMode()
	{
		// Each call saves the selected mode as a preference through ComplexMode.savePreferences,
		// so simply reading the setting persists it.
		for (JRadioButton button : this.complexModeButtons)
			if (button.isSelected())
			{
				ComplexMode mode = ComplexMode.getInstance(button.getText());
				Preferences preferences = Preferences.userRoot().node("com/velsavia/apps/particle");
				ComplexMode.savePreferences(mode, preferences);

				return mode;
			}

		// The assert only fires when assertions are enabled; otherwise no selection falls through
		// to MAGNITUDE without any message.
		assert(false) : "no button selected";
		return ComplexMode.MAGNITUDE;
	} // getComplexMode


	/**
	 * Returns the connectivity flag.
     * Also saves the preference to the disk.
	 * @return true if the three-dimensional button is selected.
	 */
	boolean is3D()
	{
		// Reading this flag also stores it under CONNECT_3D_KEY, so the constructor restores
		// whatever connectivity was last read, not whatever was last clicked.
		boolean is3D = this.threeDimButton.isSelected();
		Preferences preferences = Preferences.userRoot().node("com/velsavia/apps/particle");
		preferences.putBoolean(CONNECT_3D_KEY, is3D);

		return is3D;
	} // is3D


	/**
	 * Returns the fill particles flag.
	 * Also saves the preference to the disk.
	 * @return true if the fill particles checkbox was ticked.
	 */
	boolean isFillHoles()
	{
		// Saved under FILL_HOLES_KEY on every read, like the other flag getters.
		boolean fillHoles = this.fillHolesBox.isSelected();
		Preferences preferences = Preferences.userRoot().node("com/velsavia/apps/particle");
		preferences.putBoolean(FILL_HOLES_KEY, fillHoles);

		return fillHoles;
	} // isFillHoles


	/**
	 * Returns the delete particles that contact the edge flag.
	 * Also saves the preference to the disk.
	 * @return true if the delete edge contact checkbox was ticked.
	 */
	boolean isDeleteEdgeContact()
	{
		// Saved under DELETE_EDGE_CONTACT_KEY on every read.
		boolean deleteEdgeContact = this.deleteEdgeContactBox.isSelected();
		Preferences preferences = Preferences.userRoot().node("com/velsavia/apps/particle");
		preferences.putBoolean(DELETE_EDGE_CONTACT_KEY, deleteEdgeContact);

		return deleteEdgeContact;
	} // isDeleteEdgeContact


	/**
	 * Returns the select particles bigger than flag.
	 * Also saves the preference to the disk.
	 * @return true if the select particles bigger than checkbox was ticked.
	 */
	boolean isSelectBiggerThan()
	{
		// Saved under SELECT_BIGGER_THAN_KEY; the constructor then resolves a stored pair of true
		// values in favour of this flag.
		boolean selectBiggerThan = this.selectBiggerThanBox.isSelected();
		Preferences preferences = Preferences.userRoot().node("com/velsavia/apps/particle");
		preferences.putBoolean(SELECT_BIGGER_THAN_KEY, selectBiggerThan);

		return selectBiggerThan;
	} // isSelectBiggerThan


	/**
	 * Returns the select particles smaller than flag.
	 * Also saves the preference to the disk.
	 * @return true if the select particles smaller than checkbox was ticked.
	 */
	boolean isSelectSmallerThan()
	{
		// Saved under SELECT_SMALLER_THAN_KEY on every read.
		boolean selectSmallerThan = this.selectSmallerThanBox.isSelected();
		Preferences preferences = Preferences.userRoot().node("com/velsavia/apps/particle");
		preferences.putBoolean(SELECT_SMALLER_THAN_KEY, selectSmallerThan);

		return selectSmallerThan;
	} // isSelectSmallerThan


	/**
	 * Returns the size threshold parameter.
	 * @return the size threshold parameter entered in the text field.
	 */
	int getPixelThreshold()
    throws InvalidArgumentException
	{
		int pixelThreshold;
        try
        {
            // Trimming lets " 25 " parse as 25, while "", "2.5" or "abc" raise
            // NumberFormatException, which becomes InvalidArgumentException quoting the trimmed
            // text. No range check is applied here, so 0 or negative values come through
            // unchanged.
            pixelThreshold = Integer.parseInt(this.pixelsField.getText().trim());
        }
        catch (NumberFormatException e)
        {
            throw new InvalidArgumentException("invalid # particles: " + this.pixelsField.getText().trim());
        }

		return pixelThreshold;
	} // getPixelThreshold


	/**
	 * Returns the select biggest particles flag.
	 * Also saves the preference to the disk.
	 * @return true if the select biggest checkbox was ticked.
	 */
	boolean isSelectBiggest()
	{
		// Saved under SELECT_BIGGEST_KEY; the constructor resolves a stored pair of true values in
		// favour of this flag.
		boolean selectBiggest = this.selectBiggestBox.isSelected();
		Preferences preferences = Preferences.userRoot().node("com/velsavia/apps/particle");
		preferences.putBoolean(SELECT_BIGGEST_KEY, selectBiggest);

		return selectBiggest;
	} // isSelectBiggest


	/**
	 * Returns the select smallest particles flag.
	 * Also saves the preference to the disk.
	 * @return true if the select smallest checkbox was ticked.
	 */
	boolean isSelectSmallest()
	{
		// Saved under SELECT_SMALLEST_KEY on every read.
		boolean selectSmallest = this.selectSmallestBox.isSelected();
		Preferences preferences = Preferences.userRoot().node("com/velsavia/apps/particle");
		preferences.putBoolean(SELECT_SMALLEST_KEY, selectSmallest);

		return selectSmallest;
	} // isSelectSmallest


	/**
	 * Returns the number of particles to be selected.
	 * @return the number of particles entered in the text field.
	 */
	int getParticleCount()
    throws InvalidArgumentException
	{
		int nParticles;
		try
        {
            // Same parsing as getPixelThreshold: the trimmed text must be a whole int, otherwise
            // InvalidArgumentException is thrown; no range check is applied.
            nParticles = Integer.parseInt(this.particlesField.getText().trim());
        }
        catch (NumberFormatException e)
        {
            throw new InvalidArgumentException("invalid number of particles: " + this.particlesField.getText().trim());
        }

		return nParticles;
	} // getParticleCount


	/**
	 * Returns a list of spatial processing filters.
	 * @return a list of spatial processing filters.
	 */
	List<SpatialFilter> getSpatialFilters()
	{
		// Delegates to the panel; this frame keeps no copy of the filter list.
		return this.spatialFilterPanel.getSpatialFilters();
	} // getSpatialFilters

	/**
	 * Do a reset on the frame.
	 * <p>
	 * If a segmentation is in progress then this will be cancelled.
	 */
	public void reset()
	{
		// Only an unfinished worker is cancelled. cancel(false) asks it to stop without
		// interrupting it, and the get call that follows collects its outcome; all three
		// exceptions get can raise are ignored because the result is thrown away.
		if (this.worker != null && !this.worker.isDone())
		{
		    this.worker.cancel(false);
	        try
	        {
			    this.worker.get();
	        }
	        catch (InterruptedException e) {}
	        catch (ExecutionException e) {}
	        catch (CancellationException e) {}
		}
	    // Clearing this means a later close will not offer to apply a preview that reset has
	    // discarded.
	    this.previewResults = null;
		this.showStatus("");
	} // reset()


	/**
	 * Sets the visibility of the frame.
	 * If setting visible to false (i.e. bringing the frame down),
	 * offers to apply any preview that has not yet been applied.
	 *
	 * @param visible the new visibility flag of the frame.
	 */
	@Override
	public void setVisible(boolean visible)
	{
		// message and messages are rebuilt in each branch that shows a dialog; the leader line
		// goes first, followed by the detail lines.
		final String PANEL_TITLE = "Particle analysis is busy";
        String leaderMessage;
        List<String> message = new ArrayList<>();
        List<String> messages;

        // don't allow a stand-alone frame to be closed while analysis is in progress
        if (this.multiSliceImage == null)
        {
	        // Only standalone frames are blocked. Returning before super.setVisible leaves the
	        // frame open, and closed stays unchanged.
	        if (!visible && this.worker != null && !this.worker.isDone())
			{
		        leaderMessage = "Particle analysis is in progress.";
				message.add("Cancel or wait for completion.");
		        messages = new ArrayList<>();
		        messages.add(leaderMessage); messages.addAll(message);
		        JOptionPane.showMessageDialog(this,
		                messages.toArray(),
		                PANEL_TITLE,
		                JOptionPane.WARNING_MESSAGE);
				return;
			}
		}

		if (!visible)
		{
			// if there are pending segmentation results, give the user a chance to save them
			if (this.previewResults != null)
			{
                // Reached only when hiding with a pending preview, in either mode.
                leaderMessage = "Attention:";
                message.add("Preview has not been applied, and will be");
                message.add("lost if you quit Particle Analysis.");
                messages = new ArrayList<>();
                messages.add(leaderMessage); messages.addAll(message);

				final String APPLY_LABEL = "Apply";
                final String QUIT_LABEL = "Quit without Applying";
                final String WARN_TITLE = "Warning!";
                final String[] options = {APPLY_LABEL, QUIT_LABEL};
                // With custom options, getValue returns the chosen label, or null when the dialog
                // is closed without a choice. Null fails the test below and so takes the apply
                // branch, just as "Apply" does.
                JOptionPane opPane = new JOptionPane(messages.toArray(),
                        JOptionPane.ERROR_MESSAGE,
                        JOptionPane.OK_CANCEL_OPTION,
                        null, // icon
                        options, // button labels
                        options[0]); // default button
                JDialog dialog = opPane.createDialog(this, WARN_TITLE);
				dialog.pack();
                dialog.setVisible(true);

				// Passed to ParticleWorker as its last argument, so the run started here is an
				// apply rather than a preview.
				boolean applyNow = true;
				if (opPane.getValue() != null && !((String)opPane.getValue()).equals(APPLY_LABEL))
				{
                    // "Quit without Applying" drops the preview. In attached mode,
                    // setSelectedSlice is then called for each index from 0 to nSlices-1; with no
                    // displayable image no slice is touched.
                    this.previewResults = null;
					// reset the preview slices to their original values
					if (this.multiSliceImage != null)
					{
						DisplayableImage cache = this.multiSliceImage.getDisplayableImage();
						if (cache != null)
						{
							int nSlices = cache.getTotalNSlices();
							for (int slice = 0; slice < nSlices; slice++)
								cache.setSelectedSlice(slice);
						}
					}
				}
				else // we have not cancelled
				{
					// Stays null unless the output box is ticked, in which case getFile may throw
					// UnsetFileException or IOException before any worker is built.
					File roiFile = null;

					try
					{
						// get the output ROI file (if relevant)
						if (this.outputRoisBox.isSelected())
							roiFile = this.roiFileSelectionPanel.getFile();
						// The same pending settings fill two constructor parameters. If this call
						// or getFile throws, the catch blocks return before super.setVisible, so
						// the frame stays open and both pendingSegmentation and previewResults are
						// kept for another attempt.
						this.worker = new ParticleWorker(this,
							                             this.multiSliceImage,
							                             this.pendingSegmentation,
							                             this.pendingSegmentation,
							                             roiFile,
							                             applyNow);
						// Cleared only after the worker has been built, so a failed construction
						// leaves the settings in place for a retry.
						this.pendingSegmentation = null;
						this.worker.execute();
						this.showStatus("applying" + " ...");
					}

					catch (InvalidArgumentException e)
					{
						// The message goes both to a modal dialog and to the status line.
						this.showError("couldn't segment image: " + e.getMessage());
						this.showStatus("" + e.getMessage());
						return;
					}

					catch (UnsetFileException sFEx)
					{
						// An unset ROI file and an IOException from getFile lead to the same
						// prompt and the same early return.
						this.showError("select an ROI file name for output");
						this.showStatus("select ROI file");
						return;
					}

					catch (IOException sFEx)
					{
						this.showError("select an ROI file name for output");
						this.showStatus("select ROI file");
						return;
					}
				} // end if
			} // end if we have results

			// In attached mode the viewer's markers are switched back on whenever the frame
			// closes, whether or not a preview was pending.
			if (this.multiSliceImage != null)
				this.multiSliceImage.setMarkersVisible(true);

            // Set before super.setVisible(false), so it is already true by the time the frame is
            // actually hidden.
            this.closed = true; // update the close flag
		} // end if we are making the frame invisible
		super.setVisible(visible);
		// The isVisible check confirms that the frame really went down. Clearing the file panels
		// depends on the global preference; inputImagePanel is null in attached mode, so only the
		// ROI file is cleared there.
		if (!visible && !this.isVisible())
        {
			if (Util.getPreferredClearInputFieldOnToolClose())
            {
				if (this.inputImagePanel != null)
	                this.inputImagePanel.setFile(null);
	            this.roiFileSelectionPanel.setFile(null);
			}
        }

        // VisibilityRunnable is queued to run later on the event thread, after this show has been
        // processed.
        if (visible)
            SwingUtilities.invokeLater(new VisibilityRunnable(this));
	} // setVisible

    /**
	 * Makes the parent frame busy.
	 */
	@Override
	public void busyCursors()
	{
		// Goes through the overridden setEnabled, so only the action buttons are disabled; the
		// settings controls stay editable while the frame is busy.
		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		this.setEnabled(false);
	} // busyCursors


	/**
	 * Resets the cursors of the parent frame.
	 */
	@Override
	public void readyCursors()
	{
		this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		this.setEnabled(true);
	} // readyCursors


	/**
	 * Enables/disables this window.
	 * @param flag the new enabled state.
	 */
	@Override
	public void setEnabled(boolean flag)
	{
		// super.setEnabled is never called, so the frame itself stays enabled and this toggles
		// only the buttons. applyAllButton is null in standalone mode, hence the guard on
		// multiSliceImage.
		this.previewButton.setEnabled(flag);
		this.applyButton.setEnabled(flag);
		if (this.multiSliceImage != null)
		{
			this.applyAllButton.setEnabled(flag);
		}
		this.doneButton.setEnabled(flag);
	} // setEnabled


	/**
	 * For displaying an error (modal) dialog (with an 'Error:' prefix and a beep sound).
	 * @param message the message to display.
	 */
	@Override
	public void showError(String message)
	{
		// Beeps, shows a modal dialog, then echoes the message to the status line: "bad value"
		// appears as "Error: bad value." in the dialog and "Particle: error: bad value" in the
		// status field.
		Beep.boop();
		JOptionPane.showMessageDialog(this,
			 "Error: " + message + ".",
			 "Error!",
			 JOptionPane.ERROR_MESSAGE);

		this.showStatus("error: " + message);
	} // end showError


	/**
	 * For displaying an error (modal) dialog (with an 'Error:' prefix and a beep sound).
	 * @param message the message to display.
	 */
	@Override
	public void showError(String[] message)
	{
		Beep.boop();
		// Edits the caller's array in place: the first line gets the prefix and the last gets a
		// full stop, so a one-element array gets both. An empty array throws here, at index 0.
		message[0] = "Error: " + message[0];
		message[message.length - 1] = message[message.length - 1] + ".";
		JOptionPane.showMessageDialog(this,
			message,
			"Error!",
			JOptionPane.ERROR_MESSAGE);

		// message[0] already carries the "Error: " prefix, so {"bad"} ends up in the status field
		// as "Particle: ERROR: Error: bad. ...".
		this.showStatus("ERROR: " + message[0] + " ...");
	} // end showError


	/**
	 * Shows a suppressible error message.
	 * @param message the message to be shown.
	 */
	@Override
	public boolean showSuppressibleError(String message)
	{
		// Delegates to the ImageOrganiserFrame helper with this frame as the dialog owner and
		// returns its boolean unchanged.
		return ImageOrganiserFrame.showSuppressibleError(this, message);
	} // showSuppressibleError


	/**
	 * Gets a reference to the parent Component of this frame.
	 */
	@Override
	public Window getParentWindow()
	{
		// The frame is its own parent window, so callers of this MessageShower place their dialogs
		// over it.
		return this;
	} // getParentWindow()


	/**
	 * Shows a status message in the status field.
	 */
	@Override
	public synchronized void showStatus(String message)
	{
		// Every status message gets the "Particle: " prefix, including the empty one set at
		// startup and by reset.
		this.statusField.setText("Particle: " + message);
	} // showStatus

} // class ParticleAnalysisFrame
